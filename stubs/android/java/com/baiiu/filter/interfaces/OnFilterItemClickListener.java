// Stand-in for DropDownMenu's OnFilterItemClickListener (com.baiiu.filter): an item was tapped.
package com.baiiu.filter.interfaces;

public interface OnFilterItemClickListener<T> {
    void onItemClick(T item);
}
