/*
 * One collected video as VideoCollectionAdapter displays it: title, cover image, last-update text,
 * status code and watched and total episode counts, plus id and platform.
 */
package com.pridaria.scumv.bean;

import java.io.Serializable;

public class VideoCollectionItem implements Serializable {
    private String id, platform, image, title, last_update;
    /**
     * VideoCollectionAdapter reads status as 0, 1 or other, and a total_episode of 0 makes its
     * progress 0.
     */
    private int status, total_episode, watched_episode;

    public String getId() {
        return id;
    }

    public String getPlatform() {
        return platform;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public int getStatus() {
        return status;
    }

    public int getTotalEpisode() {
        return total_episode;
    }

    public int getWatchedEpisode() {
        return watched_episode;
    }

    public String getLastUpdate() {
        return last_update;
    }
}
