/*
 * Shows one titled section of feeds as a grid whose column count depends on the section's
 * orientation.
 */
package com.pridaria.scumv.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridaria.scumv.R;
import com.pridaria.scumv.adapter.SectionAdapter;
import com.pridaria.scumv.bean.Section;

public class SectionView extends LinearLayout {
    private TextView titleTv;
    private RecyclerView recyclerView;

    private SectionAdapter mAdapter;

    public SectionView(Context context) {
        super(context);

        LayoutInflater mInflater = LayoutInflater.from(context);
        // Passing this with attachToRoot false keeps the layout's own layout params when it is
        // added below.
        View view = mInflater.inflate(R.layout.section_view, this, false);
        addView(view);

        titleTv = view.findViewById(R.id.title);
        recyclerView = view.findViewById(R.id.list);
    }

    /**
     * The index argument is not read here.
     */
    public void setContent(Section sec, int index) {
        int column = 2;
        if (sec.isVertical()) {
            // Vertical sections get three columns, and the others get two.
            column = 3;
        }
        GridLayoutManager manager = new GridLayoutManager(getContext(), column) {
            @Override
            public boolean canScrollVertically() {
                // Returning false keeps the grid from scrolling by itself, so it only lays out its
                // items.
                return false;
            }
        };
        manager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(manager);
        mAdapter = new SectionAdapter(getContext(), sec.getFeeds(), sec.isVertical());
        recyclerView.setAdapter(mAdapter);

        titleTv.setText(sec.getTitle());
    }
}
