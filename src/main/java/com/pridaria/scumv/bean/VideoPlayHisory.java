/*
 * A mutable record of one watched video, with a setter for every field so entries can be built in
 * the app. VideoHistoryAdapter shows watched as the episode reached, for example 3 as 看到第3集. type
 * and watched read 0 until set.
 */
package com.pridaria.scumv.bean;

/**
 * A recently watched video as shown in the profile page's history strip.
 */
public class VideoPlayHisory {
    /**
     * All four strings start null; VideoHistoryAdapter shows the placeholder when image is null or
     * empty.
     */
    private String id, platform, title, image;
    private int type, watched;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getWatched() {
        return watched;
    }

    public void setWatched(int watched) {
        this.watched = watched;
    }
}
