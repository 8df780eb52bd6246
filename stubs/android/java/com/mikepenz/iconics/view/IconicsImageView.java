// Stand-in for Android-Iconics' IconicsImageView: shows an IconicsDrawable named by setIcon or iiv_icon.
package com.mikepenz.iconics.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.Iconics;
import com.mikepenz.iconics.IconicsDrawable;

public class IconicsImageView extends AppCompatImageView {
    private String icon;
    private int color = Color.BLACK;

    static {
        // Iconics finds fonts through define_font_ strings in the app's R, which the given R lacks
        Iconics.registerFont(new FontAwesome());
    }

    public IconicsImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconicsImageView);
        color = a.getColor(R.styleable.IconicsImageView_iiv_color, color);
        // Only iiv_color and iiv_icon are read here; Iconics also honours attributes such as
        // iiv_size and iiv_padding.
        String name = a.getString(R.styleable.IconicsImageView_iiv_icon);
        a.recycle();
        if (name != null) setIcon(name);
    }

    public void setIcon(String name) {
        icon = name;
        setImageDrawable(new IconicsDrawable(getContext(), name).color(color));
    }

    public void setColor(int color) {
        this.color = color;
        if (icon != null) setIcon(icon);
    }
}
