// Stand-in for PagerBottomTabStrip's NavigationController: keeps the selected tab and reports taps.
package me.majiajie.pagerbottomtabstrip;

import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.majiajie.pagerbottomtabstrip.listener.OnTabItemSelectedListener;

public class NavigationController {
    private final List<ImageView> icons = new ArrayList<>();
    private final List<TextView> titles = new ArrayList<>();
    private final List<Integer> colors = new ArrayList<>();
    private final List<OnTabItemSelectedListener> listeners = new ArrayList<>();
    private int selected = -1;

    void addTab(ImageView icon, TextView title, int checkedColor) {
        icons.add(icon);
        titles.add(title);
        colors.add(checkedColor);
    }

    public void addTabItemSelectedListener(OnTabItemSelectedListener listener) {
        listeners.add(listener);
    }

    /**
     * Package-private here; the library offers a public setSelect for choosing a tab from code.
     */
    void select(int index) {
        int old = selected;
        if (index == old) {
            for (OnTabItemSelectedListener l : listeners) l.onRepeat(index);
            return;
        }
        selected = index;
        for (int i = 0; i < icons.size(); i++) {
            int color = i == index ? colors.get(i) : Color.GRAY;
            icons.get(i).setColorFilter(color);
            titles.get(i).setTextColor(color);
        }
        if (old >= 0) {
            for (OnTabItemSelectedListener l : listeners) l.onSelected(index, old);
        }
    }
}
