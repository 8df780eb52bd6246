/*
 * A user profile with an id, email, nickname, intro, message count and accumulated play time, read
 * through getters.
 */
package com.pridaria.scumv.bean;

public class UserInfo {
    private int id, play_time, message_count;
    private String email, nickname, intro;

    public int getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getNickname() {
        return nickname;
    }

    public int getPlay_time() {
        return play_time;
    }

    /**
     * Treats play_time as seconds and truncates to whole hours: 7199 gives 1 and 7200 gives 2.
     */
    public int getPlayTimeHour() {
        return play_time / 3600;
    }

    public String getIntro() {
        return intro;
    }

    public int getMessageCount() {
        return message_count;
    }
}
