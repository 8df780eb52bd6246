/*
 * A compact video entry with an id, platform, title, image and extra string, held in VideoInfo's
 * related list. It is Serializable so it can be written as part of a serialized VideoInfo.
 */
package com.pridaria.scumv.bean;

import java.io.Serializable;

public class VideoListItem implements Serializable {
    private String id, platform, title, image, extra;

    public String getExtra() {
        return extra;
    }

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
}
