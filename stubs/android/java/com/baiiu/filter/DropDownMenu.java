// Stand-in for DropDownMenu (com.baiiu.filter): a tab row above the content; tapping tab i shows panel i
// over the content.
package com.baiiu.filter;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baiiu.filter.adapter.MenuAdapter;
import com.baiiu.filter.util.UIUtil;

public class DropDownMenu extends LinearLayout {
    private final LinearLayout tabs;
    private final FrameLayout panel;
    private int current = -1;

    public DropDownMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        tabs = new LinearLayout(context);
        panel = new FrameLayout(context);
        panel.setBackgroundColor(Color.WHITE);
        panel.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View content = getChildAt(0);
        removeView(content);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, UIUtil.dp(getContext(), 44)));
        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(content, new FrameLayout.LayoutParams(-1, -1));
        frame.addView(panel, new FrameLayout.LayoutParams(-1, -2));
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void setMenuAdapter(MenuAdapter adapter) {
        for (int i = 0; i < adapter.getMenuCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getMenuTitle(i));
            tab.setGravity(Gravity.CENTER);
            tabs.addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == current) close();
                    else show(position);
                }
            });
            View view = adapter.getView(i, panel);
            view.setVisibility(GONE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2);
            lp.bottomMargin = adapter.getBottomMargin(i);
            panel.addView(view, lp);
        }
    }

    /**
     * Panels switch at once here, whereas the baiiu DropDownMenu plays a show animation on the
     * panel.
     */
    private void show(int position) {
        current = position;
        for (int i = 0; i < panel.getChildCount(); i++)
            panel.getChildAt(i).setVisibility(i == position ? VISIBLE : GONE);
        panel.setVisibility(VISIBLE);
    }

    public void setPositionIndicatorText(int position, String text) {
        ((TextView) tabs.getChildAt(position)).setText(text);
    }

    /**
     * Closing hides the panel at once here, whereas the baiiu DropDownMenu plays a dismiss
     * animation first.
     */
    public void close() {
        current = -1;
        panel.setBackgroundColor(Color.WHITE);
        panel.setVisibility(GONE);
    }
}
