/*
 * One subtitle cue: content text that applies between the from and to times, exposed read-only
 * through getters.
 */
package com.pridaria.scumv.adapter;

public class VideoSubtitle {
    private float from;
    private String content;
    private float to;

    public String getContent() {
        return content;
    }

    public float getFrom() {
        return from;
    }

    public float getTo() {
        return to;
    }
}
