/*
 * A mutable record of one watched room, with a setter for every field so the app can build entries
 * itself.
 */
package com.pridaria.scumv.bean;

/**
 * A recently watched live room as shown in the profile page's history strip.
 */
public class LivePlayHisory {
    /**
     * All six strings start null; LiveHistoryAdapter shows a placeholder image when cover or
     * avatar is null or empty.
     */
    private String id, platform, title, cover, avatar, nickname;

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

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
