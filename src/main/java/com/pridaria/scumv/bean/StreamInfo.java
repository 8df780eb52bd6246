/*
 * Describes a playable stream: its URL, a type string, duration, player type, whether subtitles
 * exist, whether the URL needs parsing, and HTTP headers as name/value pairs. Segment is a
 * settable url and duration pair that this class itself never holds.
 */
package com.pridaria.scumv.bean;

import java.util.HashMap;

public class StreamInfo {
    private String url, type;
    private int duration, player_type;
    private boolean subtitle, need_parse;
    private HashMap<String, String> headers;

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public int getDuration() {
        return duration;
    }

    public boolean getSubtitle() {
        return subtitle;
    }

    public boolean getNeedParse() {
        return need_parse;
    }

    public int getPlayerType() {
        return player_type;
    }

    /**
     * Inner, non-static class, so creating a Segment needs a StreamInfo instance, as in
     * streamInfo.new Segment().
     */
    public class Segment {
        private int duration;
        private String url;

        public String getUrl() {
            return url;
        }

        public int getDuration() {
            return duration;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }
    }
}
