// Stand-in for PagerBottomTabStrip's PageNavigationView: a row of equal-width icon-and-text tabs.
package me.majiajie.pagerbottomtabstrip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PageNavigationView extends LinearLayout {

    public PageNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public MaterialBuilder material() {
        return new MaterialBuilder();
    }

    public class MaterialBuilder {
        private final List<Object[]> items = new ArrayList<>();

        public MaterialBuilder addItem(int drawableRes, String title, int checkedColor) {
            items.add(new Object[]{drawableRes, title, checkedColor});
            return this;
        }

        public NavigationController build() {
            final NavigationController controller = new NavigationController();
            removeAllViews();
            for (int i = 0; i < items.size(); i++) {
                LinearLayout tab = new LinearLayout(getContext());
                tab.setOrientation(VERTICAL);
                tab.setGravity(Gravity.CENTER);
                ImageView icon = new ImageView(getContext());
                icon.setImageResource((Integer) items.get(i)[0]);
                TextView title = new TextView(getContext());
                title.setText((String) items.get(i)[1]);
                title.setTextSize(12);
                title.setGravity(Gravity.CENTER);
                int size = (int) (24 * getResources().getDisplayMetrics().density);
                tab.addView(icon, new LayoutParams(size, size));
                tab.addView(title);
                addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
                controller.addTab(icon, title, (Integer) items.get(i)[2]);
                final int index = i;
                tab.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        controller.select(index);
                    }
                });
            }
            controller.select(0);
            return controller;
        }
    }
}
