/*
 * Builds one titled row of tag buttons in a RadioGroup, one button per item of a list, and
 * broadcasts an Intent whenever the user picks a different button. Each of the four setters fills
 * the row, selects the first button and then installs a listener. The button index of the choice
 * is the link back to the list. For platforms and categories, the tag picks which of four actions
 * is sent. For local and search filters, the row's own position is sent along with the chosen
 * index.
 */
package com.pridaria.scumv.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pridaria.scumv.R;
import com.pridaria.scumv.bean.LocalFilter;
import com.pridaria.scumv.bean.VideoPlatform;
import com.pridaria.scumv.global.Action;
import com.pridaria.scumv.global.Constant;

import java.util.List;

public class FilterView extends LinearLayout {
    private TextView titleTv;
    private RadioGroup rg;

    public FilterView(Context context) {
        super(context);

        LayoutInflater mInflater = LayoutInflater.from(context);
        // Inflated without a parent, so the root layout's XML size attributes are not applied
        // before addView.
        View view = mInflater.inflate(R.layout.filter_view, null);
        addView(view);

        titleTv = view.findViewById(R.id.title);
        rg = view.findViewById(R.id.filter_group);
    }

    /**
     * The tag selects the action: bangumi, movie, TV or variety platform change.
     */
    public void setVideoPlatform(List<VideoPlatform> list, final int tag) {
        titleTv.setText("平台:");
        for (int i = 0; i < list.size(); i++) {
            TagRadioButton rb = new TagRadioButton(getContext());
            rb.setId(View.generateViewId());
            rb.setText(list.get(i).getName());
            // Buttons are added in list order, so a button index equals the list index of its
            // platform.
            rg.addView(rb);
        }

        // The first button is checked before the listener is set, so setting up the row sends no
        // broadcast.
        rg.check(rg.getChildAt(0).getId());
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Intent mIntent = null;
                if(tag == Constant.VideoTypeBangumi) {
                    mIntent = new Intent(Action.BangumiPlatformChangeAction);
                } else if(tag == Constant.VideoTypeMovie) {
                    mIntent = new Intent(Action.MoviePlatformChangeAction);
                } else if(tag == Constant.VideoTypeTv) {
                    mIntent = new Intent(Action.TvPlatformChangeAction);
                } else if(tag == Constant.VideoTypeVariety) {
                    mIntent = new Intent(Action.VarietyPlatformChangeAction);
                }

                // Maps the checked view id back to its index; with three platforms, picking the
                // third sends position 2.
                int pos = rg.indexOfChild(rg.findViewById(checkedId));
                mIntent.putExtra("position", pos);

                getContext().sendBroadcast(mIntent);
            }
        });
    }

    /**
     * Button order follows list order, so a button index selects its category.
     */
    public void setContent(final VideoPlatform.VideoCategory cate, final int tag) {
        // Buttons show the category items' names, and the listener sends both the category key and
        // the chosen item's key.
        titleTv.setText(cate.getName() + ":");
        for (int i = 0; i < cate.getList().size(); i++) {
            TagRadioButton rb = new TagRadioButton(getContext());
            rb.setId(View.generateViewId());
            rb.setText(cate.getList().get(i).getName());
            rg.addView(rb);
        }

        // Selected before the listener exists, so the default first item is not broadcast.
        rg.check(rg.getChildAt(0).getId());
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Intent mIntent = null;
                if(tag == Constant.VideoTypeBangumi) {
                    mIntent = new Intent(Action.BangumiCateChangeAction);
                } else if(tag == Constant.VideoTypeMovie) {
                    mIntent = new Intent(Action.MovieCateChangeAction);
                } else if(tag == Constant.VideoTypeTv) {
                    mIntent = new Intent(Action.TvCateChangeAction);
                } else if(tag == Constant.VideoTypeVariety) {
                    mIntent = new Intent(Action.VarietyCateChangeAction);
                }

                int pos = rg.indexOfChild(rg.findViewById(checkedId));
                mIntent.putExtra("key", cate.getKey());
                // The index of the checked button reads the matching item of the category list, so
                // this works only while buttons are added in list order.
                mIntent.putExtra("value", cate.getList().get(pos).getKey());

                getContext().sendBroadcast(mIntent);
            }
        });
    }

    /**
     * The pos argument is the index of this row among the filter rows; it is sent back so a
     * receiver knows which row changed.
     */
    public void setLocalContent(LocalFilter localFilter, final int pos) {
        titleTv.setText(localFilter.getTitle());
        for (int i = 0; i < localFilter.getList().size(); i++) {
            TagRadioButton rb = new TagRadioButton(getContext());
            rb.setId(View.generateViewId());
            // These buttons show each item's key rather than a name.
            rb.setText(localFilter.getList().get(i).getKey());
            rg.addView(rb);
        }

        rg.check(rg.getChildAt(0).getId());
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Intent mIntent = new Intent(Action.VideoFilterChangeAction);
                mIntent.putExtra("position", pos);
                int childPosition = rg.indexOfChild(rg.findViewById(checkedId));
                // Along with the row position, the index of the picked button is sent as
                // child_position.
                mIntent.putExtra("child_position", childPosition);
                getContext().sendBroadcast(mIntent);
            }
        });
    }

    /**
     * Same as setLocalContent, but the broadcast uses the search filter action so the search
     * screen receives it instead.
     */
    public void setSearchContent(LocalFilter localFilter, final int pos) {
        titleTv.setText(localFilter.getTitle());
        for (int i = 0; i < localFilter.getList().size(); i++) {
            TagRadioButton rb = new TagRadioButton(getContext());
            rb.setId(View.generateViewId());
            rb.setText(localFilter.getList().get(i).getKey());
            rg.addView(rb);
        }

        rg.check(rg.getChildAt(0).getId());
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Intent mIntent = new Intent(Action.SearchFilterChangeAction);
                mIntent.putExtra("position", pos);
                int childPosition = rg.indexOfChild(rg.findViewById(checkedId));
                mIntent.putExtra("child_position", childPosition);
                getContext().sendBroadcast(mIntent);
            }
        });
    }
}
