/*
 * Search results grouped by platform: each group carries the platform key and name plus a list of
 * ListItem hits, each with an id, image, platform, title and extra string. The getters use camel
 * case, while the fields keep their underscored names.
 */
package com.pridaria.scumv.bean;

import java.util.List;

public class SearchResultItem {
    private String platform_key, platform_name;
    private List<ListItem> list;

    public String getPlatformKey() {
        return platform_key;
    }

    public String getPlatformName() {
        return platform_name;
    }

    public List<ListItem> getList() {
        return list;
    }

    /**
     * Inner class, so each hit is bound to an enclosing SearchResultItem instance.
     */
    public class ListItem {
        private String id, image, platform, title, extra;

        public String getId() {
            return id;
        }

        public String getImage() {
            return image;
        }

        public String getPlatform() {
            return platform;
        }

        public String getTitle() {
            return title;
        }

        public String getExtra() {
            return extra;
        }
    }
}
