/*
 * Holds a configuration payload: a version number, the live platform list and four video platform
 * lists, one per video type; getters only, no setters.
 */
package com.pridaria.scumv.bean;

import java.util.List;

public class ConfigParam {
    private int version;
    private List<LivePlatform> live;
    private List<VideoPlatform> bangumi, tv, movie, variety;

    public int getVersion() {
        return version;
    }

    public List<LivePlatform> getLive() {
        return live;
    }

    public List<VideoPlatform> getBangumi() {
        return bangumi;
    }

    public List<VideoPlatform> getTv() {
        return tv;
    }

    public List<VideoPlatform> getMovie() {
        return movie;
    }

    public List<VideoPlatform> getVariety() {
        return variety;
    }
}
