// Stand-in for DropDownMenu's FilterCheckedTextView (com.baiiu.filter): the checked item is drawn in
// the accent colour.
package com.baiiu.filter.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.CheckedTextView;

public class FilterCheckedTextView extends CheckedTextView {

    public FilterCheckedTextView(Context context) {
        super(context);
        TypedValue accent = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{accent.data, Color.DKGRAY}));
    }
}
