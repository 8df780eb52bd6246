/*
 * Supplies a two-tab filter drop-down: tab 0 picks a video type and tab 1 picks a platform for
 * that type. getView builds each tab as a SingleGridView of Pair entries through
 * createSingleGridView, which also keeps them in cateView and platView. Picking a type looks up
 * the matching platform list in Config, refills platView with it and reports the choice to the
 * OnFilterDoneListener; picking a platform only reports. platView has to exist before a type is
 * clicked, because the type handler writes into it. Initial tab titles reflect the first type and
 * the first bangumi platform.
 */
package com.pridaria.scumv.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.baiiu.filter.adapter.MenuAdapter;
import com.baiiu.filter.adapter.SimpleTextAdapter;
import com.baiiu.filter.interfaces.OnFilterDoneListener;
import com.baiiu.filter.interfaces.OnFilterItemClickListener;
import com.baiiu.filter.typeview.SingleGridView;
import com.baiiu.filter.util.UIUtil;
import com.baiiu.filter.view.FilterCheckedTextView;
import com.pridaria.scumv.R;
import com.pridaria.scumv.bean.Pair;
import com.pridaria.scumv.bean.VideoPlatform;
import com.pridaria.scumv.global.Config;
import com.pridaria.scumv.global.Constant;

import java.util.ArrayList;
import java.util.List;

public class VideoDropMenuAdapter implements MenuAdapter {
    private final Context mContext;
    /**
     * Called with the tab position, a prefixed title string and the chosen Pair's value.
     */
    private OnFilterDoneListener onFilterDoneListener;

    /**
     * Both grids are built in createSingleGridView; the type grid's click handler rewrites
     * platView's items, which links the two tabs.
     */
    private SingleGridView<Pair> cateView;
    private SingleGridView<Pair> platView;

    public VideoDropMenuAdapter(Context context, OnFilterDoneListener onFilterDoneListener) {
        this.mContext = context;
        this.onFilterDoneListener = onFilterDoneListener;
    }

    @Override
    public int getMenuCount() {
        // Fixed at two tabs; getView and getMenuTitle handle positions 0 and 1.
        return 2;
    }

    /**
     * Initial titles only. Position 0 gets a fixed type label, and any other position gets the
     * name of the first bangumi platform, so an empty bangumi list makes get(0) throw.
     */
    @Override public String getMenuTitle(int position) {
        if(position == 0)
            return "分类: 动漫";
        else
            return "平台: " + Config.bangumiPlatformList.get(0).getName();
    }

    @Override
    public int getBottomMargin(int position) {
        // No space is reserved below either drop-down panel.
        return 0;
    }

    @Override public View getView(final int position, FrameLayout parentContainer) {
        // This existing child is only returned when the position is neither 0 nor 1, since those
        // cases replace it with a new grid; getChildAt gives null when the index is out of range.
        View view = parentContainer.getChildAt(position);

        switch (position) {
            case 0:
                //cate list
                final List<Pair> pairList = new ArrayList<>();
                // Each Pair holds the display label as its key and the type constant as a decimal
                // string as its value; the click handler compares these strings to choose a
                // platform list.
                pairList.add(new Pair(mContext.getString(R.string.nav_bangumi), Integer.toString(Constant.VideoTypeBangumi)));
                pairList.add(new Pair(mContext.getString(R.string.nav_tv), Integer.toString(Constant.VideoTypeTv)));
                pairList.add(new Pair(mContext.getString(R.string.nav_movie), Integer.toString(Constant.VideoTypeMovie)));
                pairList.add(new Pair(mContext.getString(R.string.nav_varity), Integer.toString(Constant.VideoTypeVariety)));

                view = createSingleGridView(position, pairList);

                break;

            case 1:
                //video platform
                final List<Pair> platList = new ArrayList<>();
                // The platform tab always starts with the bangumi list, which matches the bangumi
                // default shown in the tab title.
                for (VideoPlatform v : Config.bangumiPlatformList)
                    platList.add(new Pair(v.getName(), v.getKey()));

                view = createSingleGridView(position, platList);

                break;
        }

        return view;
    }

    /**
     * Builds a single-choice grid for position 0 (types) or any other position (platforms). Both
     * grids show each Pair's key with the same padding, centring and cell background, and differ
     * only in their click handler. The new grid is also stored in cateView or platView.
     */
    private View createSingleGridView(final int position, List<Pair> pairList) {
        if(position == 0) {
            cateView = new SingleGridView<Pair>(mContext)
                    .adapter(new SimpleTextAdapter<Pair>(null, mContext) {

                        @Override
                        public String provideText(Pair s) {
                            return s.getKey();
                        }

                        @Override
                        protected void initCheckedTextView(FilterCheckedTextView checkedTextView) {
                            checkedTextView.setPadding(0, UIUtil.dp(context, 3), 0, UIUtil.dp(context, 3));
                            checkedTextView.setGravity(Gravity.CENTER);
                            checkedTextView.setBackgroundResource(R.drawable.selector_filter_grid);
                        }
                    })
                    .onItemClick(new OnFilterItemClickListener<Pair>() {
                        @Override
                        public void onItemClick(Pair item) {
                            //change platform list
                            List<VideoPlatform> list = null;
                            // Matches on the string form of the type constants, so the Pair values
                            // built in getView must use the same Integer.toString form.
                            if(item.getValue().equals(Integer.toString(Constant.VideoTypeBangumi)))
                                list = Config.bangumiPlatformList;
                            else if(item.getValue().equals(Integer.toString(Constant.VideoTypeTv)))
                                list = Config.tvPlatformList;
                            else if(item.getValue().equals(Integer.toString(Constant.VideoTypeMovie)))
                                list = Config.moviePlatformList;
                            else if(item.getValue().equals(Integer.toString(Constant.VideoTypeVariety)))
                                list = Config.varietyPlatformList;

                            // Rebuilds platform Pairs with the name as the displayed key and the
                            // platform key as the value, then replaces platView's items so the
                            // platform tab lists the chosen type's platforms.
                            final List<Pair> platList = new ArrayList<>();
                            for (VideoPlatform v : list)
                                platList.add(new Pair(v.getName(), v.getKey()));
                            platView.setList(platList, 0);

                            // Reported with the captured tab position (0 here), a type-prefixed
                            // title and the type constant string.
                            onFilterDoneListener.onFilterDone(position, "分类: " + item.getKey(), item.getValue());
                        }
                    });
            cateView.setList(pairList, 0);

            return cateView;
        } else {
            platView = new SingleGridView<Pair>(mContext)
                    .adapter(new SimpleTextAdapter<Pair>(null, mContext) {

                        @Override
                        public String provideText(Pair s) {
                            return s.getKey();
                        }

                        @Override
                        protected void initCheckedTextView(FilterCheckedTextView checkedTextView) {
                            checkedTextView.setPadding(0, UIUtil.dp(context, 3), 0, UIUtil.dp(context, 3));
                            checkedTextView.setGravity(Gravity.CENTER);
                            checkedTextView.setBackgroundResource(R.drawable.selector_filter_grid);
                        }
                    })
                    .onItemClick(new OnFilterItemClickListener<Pair>() {
                        @Override
                        public void onItemClick(Pair item) {
                            // Reports the captured tab position, a platform-prefixed title and the
                            // platform key as the value.
                            onFilterDoneListener.onFilterDone(position, "平台: " + item.getKey(), item.getValue());
                        }
                    });
            platView.setList(pairList, 0);

            return platView;
        }
    }
}
