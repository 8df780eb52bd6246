/*
 * A read-only holder for one room, with getters only and no setters or constructor; its fields are
 * filled only by code that writes fields directly, and online reads 0 when unset.
 */
package com.pridaria.scumv.bean;

/**
 * One live room in a platform's room list.
 */
public class LiveListItem {
    private String id, title, nickname, cover, avatar;
    private int online;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getNickname() {
        return nickname;
    }

    public String getCover() {
        return cover;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getOnline() {
        return online;
    }
}
