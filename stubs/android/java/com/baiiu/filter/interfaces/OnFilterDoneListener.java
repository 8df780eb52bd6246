// Stand-in for DropDownMenu's OnFilterDoneListener (com.baiiu.filter): a filter was picked.
package com.baiiu.filter.interfaces;

public interface OnFilterDoneListener {
    void onFilterDone(int position, String title, String urlValue);
}
