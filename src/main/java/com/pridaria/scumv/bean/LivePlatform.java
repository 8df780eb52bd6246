/*
 * Describes a live platform with a key, a name and a two-level category tree in which each
 * Categorys holds a list of ChildCategory entries. addDefaultCategory puts a catch-all entry at
 * the front of that tree.
 */
package com.pridaria.scumv.bean;

import java.util.ArrayList;
import java.util.List;

public class LivePlatform {
    private String key, name;
    private List<Categorys> categorys;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public List<Categorys> getCategorys() {
        return categorys;
    }

    /**
     * Inner, non-static class, so each instance belongs to an enclosing LivePlatform;
     * addDefaultCategory can create one directly because it runs inside that instance.
     */
    public class Categorys {
        private String key, name;
        private List<ChildCategory> list;

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public List<ChildCategory> getChilds() {
            return list;
        }
    }

    public class ChildCategory {
        private String key, name;

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Inserts at index 0 a category whose key is empty and whose single child also has an empty
     * key, so the first choice carries empty keys. It needs categorys to be non-null and mutable,
     * and calling it twice adds two such entries.
     */
    public void addDefaultCategory() {
        Categorys cate = new Categorys();
        cate.key = "";
        cate.name = "默认";
        ChildCategory child = new ChildCategory();
        child.key = "";
        child.name = "全部";
        cate.list = new ArrayList<LivePlatform.ChildCategory>();
        cate.list.add(child);
        categorys.add(0, cate);
    }
}
