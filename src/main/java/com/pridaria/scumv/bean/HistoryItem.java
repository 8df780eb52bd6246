/*
 * One watch-history record: which video it is (vid, platform, type), the episode reached and a
 * last-watched value. A nested ContentInfo holds the cover, title, nickname and avatar strings for
 * display. All fields are private and read through getters only.
 */
package com.pridaria.scumv.bean;

public class HistoryItem {
    private String vid, platform;
    private int type, episode, last_watched_at;
    private ContentInfo content_info;

    public String getVid() {
        return vid;
    }

    public String getPlatform() {
        return platform;
    }

    public int getType() {
        return type;
    }

    public int getEpisode() {
        return episode;
    }

    public int getLast_watched_at() {
        return last_watched_at;
    }

    public ContentInfo getContent_info() {
        return content_info;
    }

    /**
     * Static nested, so a ContentInfo can exist without any enclosing HistoryItem instance.
     */
    public static class ContentInfo {
        private String cover, title, nickname, avatar;

        public String getCover() {
            return cover;
        }

        public String getTitle() {
            return title;
        }

        public String getNickname() {
            return nickname;
        }

        public String getAvatar() {
            return avatar;
        }
    }
}
