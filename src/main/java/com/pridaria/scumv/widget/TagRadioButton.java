/*
 * A RadioButton styled as a plain text tag, with no background or radio circle and a text color
 * that differs when checked.
 */
package com.pridaria.scumv.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RadioButton;

import com.pridaria.scumv.R;

public class TagRadioButton extends RadioButton {

    public TagRadioButton(Context context) {
        super(context);

        setBackground(null);
        // An empty StateListDrawable draws nothing, which hides the radio circle while the button
        // still checks.
        setButtonDrawable(new StateListDrawable());
        // Padding values are raw pixels, not dp.
        setPadding(15, 10, 15, 10);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextColor(createTagColor(getResources().getColor(R.color.tag_checked), getResources().getColor(R.color.tag_unchecked)));
    }

    private int getPixelsFromDp(int size) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return size * metrics.densityDpi / 160;
    }

    /**
     * ColorStateList uses the first state set that matches, and the empty set matches any state,
     * so it must come last or checked buttons would get the normal color.
     */
    private static ColorStateList createTagColor(int checkedColor, int normalColor) {
        int[] colors = {checkedColor, normalColor};
        int[][] states = new int[2][];
        states[0] = new int[]{android.R.attr.state_checked};// { checked }
        states[1] = new int[0]; // default

        return new ColorStateList(states, colors);
    }
}
