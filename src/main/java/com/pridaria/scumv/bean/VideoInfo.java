/*
 * Full details of one video: its identity (id, platform, type), display data (title, image, tags,
 * description, status), the user's collected flag and watched episode, its episode list, related
 * VideoListItem entries and a map of extra strings. Only watchedEpisode and collected have
 * setters, so those are the two values a caller can change after the object is filled. ArrayList,
 * HashMap, VideoEpisode and VideoListItem are all serializable, so the whole object graph can be
 * written.
 */
package com.pridaria.scumv.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoInfo implements Serializable {
    private String id, platform, title, image, tags, description;
    private int type, status, watched_episode;
    private boolean collected;
    private ArrayList<VideoEpisode> episodes;
    private ArrayList<VideoListItem> related;
    private HashMap<String, String> extras;

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getPlatform() {
        return platform;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public int getStatus() {
        return status;
    }

    public String getTags() {
        return tags;
    }

    public String getDescription() {
        return description;
    }

    public boolean getCollected() {
        return collected;
    }

    public ArrayList<VideoEpisode> getEpisodes() {
        return episodes;
    }

    public ArrayList<VideoListItem> getRelated() {
        return related;
    }

    public HashMap<String, String> getExtras() {
        return extras;
    }

    public int getWatchedEpisode() {
        return watched_episode;
    }

    /**
     * Stored as given, with no check against the size of the episode list.
     */
    public void setWatchedEpisode(int episode) {
        watched_episode = episode;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    /**
     * Inner, non-static class holding a reference to its VideoInfo, so serializing a VideoEpisode
     * also writes the enclosing VideoInfo.
     */
    public class VideoEpisode implements Serializable {
        private int episode;
        private String id, title;

        public int getEpisode() {
            return episode;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }
}
