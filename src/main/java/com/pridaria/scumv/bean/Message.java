/*
 * A getter-only message record; create_time is read through getCreateTime, and type and status are
 * ints that read 0 when unset.
 */
package com.pridaria.scumv.bean;

/**
 * A user message. An empty uri means the message links nowhere.
 */
public class Message {
    private String text, create_time, uri;
    private int type, status;

    public String getText() {
        return text;
    }

    public String getCreateTime() {
        return create_time;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public String getUri() {
        return uri;
    }
}
