// Stand-in for DropDownView (com.anthonyfdev.dropdownview): a header that shows or hides an expanded view
// over a dimmed space.
package com.anthonyfdev.dropdownview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class DropDownView extends LinearLayout {
    private final FrameLayout header, container;
    private final View emptySpace;
    private boolean expanded;
    private DropDownListener listener;

    public DropDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_ddv_drop_down, this);
        header = findViewById(R.id.drop_down_header);
        container = findViewById(R.id.drop_down_container);
        emptySpace = findViewById(R.id.empty_drop_down_space);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DropDownView);
        container.setBackgroundColor(a.getColor(R.styleable.DropDownView_containerBackgroundColor,
                getResources().getColor(R.color.dDVColorPrimary)));
        emptySpace.setBackgroundColor(a.getColor(R.styleable.DropDownView_overlayColor,
                getResources().getColor(R.color.dDVTransparentGray)));
        a.recycle();
        header.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(!expanded);
            }
        });
        emptySpace.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(false);
            }
        });
    }

    public void setHeaderView(View view) {
        header.removeAllViews();
        header.addView(view);
    }

    public void setExpandedView(View view) {
        container.removeAllViews();
        container.addView(view);
    }

    public void setDropDownListener(DropDownListener listener) {
        this.listener = listener;
    }

    /**
     * Expanding and collapsing here only switch visibility at once, whereas the DropDownView
     * library animates the container and the overlay.
     */
    private void setExpanded(boolean expand) {
        expanded = expand;
        container.setVisibility(expand ? VISIBLE : GONE);
        emptySpace.setVisibility(expand ? VISIBLE : GONE);
        if (listener == null) return;
        if (expand) listener.onExpandDropDown();
        else listener.onCollapseDropDown();
    }

    public interface DropDownListener {
        void onExpandDropDown();

        void onCollapseDropDown();
    }
}
