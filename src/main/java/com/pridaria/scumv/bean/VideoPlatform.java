/*
 * A video platform with a key, a display name and a list of VideoCategory entries. Each category
 * has its own key, name and list of LivePlatform.ChildCategory children, so video and live
 * platforms share one child type. VideoDropMenuAdapter shows name as the label and sends key as
 * the filter value.
 */
package com.pridaria.scumv.bean;

import java.util.List;

public class VideoPlatform {
    private String key, name;
    private List<VideoCategory> categorys;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public List<VideoCategory> getCategorys() {
        return categorys;
    }

    /**
     * Inner class, so each category is tied to an enclosing VideoPlatform instance.
     */
    public class VideoCategory {
        private String key, name;
        private List<LivePlatform.ChildCategory> list;

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public List<LivePlatform.ChildCategory> getList() {
            return list;
        }
    }
}
