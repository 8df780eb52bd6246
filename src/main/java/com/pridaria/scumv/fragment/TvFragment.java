/*
 * Shows the TV video library as a paged grid whose contents follow the platform and category
 * filters picked in a drop-down panel. onCreateView finds the views, registers a receiver for
 * platform and category change broadcasts, then calls initView, which wires the drop-down, grid,
 * scroll listener and filter views, selects platform 0 and starts the first load. getData is the
 * one loading path: a reset load empties the list and starts at offset 0, while scrolling near the
 * bottom appends the next page. filterMap, offset, hasMore, isLoading and requestSeq are shared by
 * the scroll listener, the receiver and the request callbacks.
 */
package com.pridaria.scumv.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anthonyfdev.dropdownview.DropDownView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.iconics.view.IconicsImageView;
import com.pridaria.scumv.R;
import com.pridaria.scumv.activity.VideoInfoActivity;
import com.pridaria.scumv.adapter.AdapterCallback;
import com.pridaria.scumv.adapter.VideoListAdapter;
import com.pridaria.scumv.bean.VideoListItem;
import com.pridaria.scumv.bean.VideoPlatform;
import com.pridaria.scumv.global.Action;
import com.pridaria.scumv.global.Config;
import com.pridaria.scumv.global.Constant;
import com.pridaria.scumv.global.RequestUrl;
import com.pridaria.scumv.util.RequestManager;
import com.pridaria.scumv.widget.FilterView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 电视
 */
public class TvFragment extends Fragment {
    private RecyclerView listView;
    private View expandedView;
    private View collapsedView;
    private View loadingPanel;
    private DropDownView dropDownView;
    private LinearLayout platFilterView;
    private LinearLayout cateFilterView;
    private TextView filterCtrlTv;
    private IconicsImageView filterCtrlImg;
    private AVLoadingIndicatorView loading;
    private VideoListAdapter mAdapter;
    /**
     * The adapter is given this same list instance, so every change here must be followed by a
     * notify call on mAdapter.
     */
    private List<VideoListItem> list = new ArrayList<VideoListItem>();

    /**
     * Bumped by each getData call; callbacks holding an older number discard their result.
     */
    private int requestSeq = 0;
    /**
     * Query parameters for the list request: a "platform" entry plus one entry per category key,
     * rebuilt by addCateFilterView and updated by category broadcasts.
     */
    private HashMap<String, String> filterMap = new HashMap<>();
    /**
     * Start index of the next page; it only advances after a full page arrives.
     */
    private int offset = 0;
    private final int limit = 24;
    private boolean hasMore = true;
    /**
     * True while a list request is outstanding; the scroll listener and append loads back off
     * while it is set.
     */
    private boolean isLoading = false;

    private MessageReceiver mMessageReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_library, container, false);

        listView = view.findViewById(R.id.list);
        dropDownView = view.findViewById(R.id.drop_down_view);
        loading = view.findViewById(R.id.loading);
        loadingPanel = view.findViewById(R.id.loading_panel);

        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Action.TvPlatformChangeAction);
        filter.addAction(Action.TvCateChangeAction);
        // Registered on the activity and not exported, so other apps cannot deliver these actions.
        // onDestroyView unregisters it from the same activity.
        ContextCompat.registerReceiver(getActivity(), mMessageReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // initView needs the views found above, since it ends by calling getData, which shows the
        // loading indicator and panel.
        initView();
        return view;
    }

    private void initView() {
        collapsedView = LayoutInflater.from(getContext()).inflate(R.layout.collapse_header, null, false);
        expandedView = LayoutInflater.from(getContext()).inflate(R.layout.collapse_expand, null, false);
        dropDownView.setHeaderView(collapsedView);
        dropDownView.setExpandedView(expandedView);

        filterCtrlTv = collapsedView.findViewById(R.id.filter_ctrl);
        filterCtrlImg = collapsedView.findViewById(R.id.filter_image);
        platFilterView = expandedView.findViewById(R.id.plat_filter);
        cateFilterView = expandedView.findViewById(R.id.cate_filter);

        // Keeps the header's label and arrow icon in step with the drop-down's expanded or
        // collapsed state.
        dropDownView.setDropDownListener(new DropDownView.DropDownListener() {
            @Override
            public void onExpandDropDown() {
                filterCtrlTv.setText("隐藏筛选");
                filterCtrlImg.setIcon("faw-angle-up");
            }

            @Override
            public void onCollapseDropDown() {
                filterCtrlTv.setText("展开筛选");
                filterCtrlImg.setIcon("faw-angle-down");
            }
        });

        GridLayoutManager manager = new GridLayoutManager(getContext(), VideoListAdapter.RowNum);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        listView.setLayoutManager(manager);
        mAdapter = new VideoListAdapter(getContext(), list);
        listView.setAdapter(mAdapter);
        mAdapter.setAdapterCallback(new AdapterCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes the shared list directly, so it matches the adapter only
                // while list and adapter stay in sync.
                String id = list.get(position).getId();
                String plat = list.get(position).getPlatform();
                Intent intent = new Intent(getActivity(), VideoInfoActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("platform", plat);
                intent.putExtra("type", Constant.VideoTypeTv);
                startActivity(intent);
            }

            @Override
            public void onPositionChanged(int position) {

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scroll events keep firing during a load; returning early avoids both a duplicate
                // request and the end-of-data toast.
                if (isLoading)
                    return;
                if (isSlideToBottom()) {
                    // Once hasMore is false, the toast is shown on every scroll event that lands
                    // near the bottom.
                    if (!hasMore) {
                        Toast.makeText(getContext(), "没有更多数据了....", Toast.LENGTH_SHORT).show();
                    } else {
                        getData(false);
                    }
                }
            }
        });

        FilterView platFilter = new FilterView(getContext());
        platFilter.setVideoPlatform(Config.tvPlatformList, Constant.VideoTypeTv);
        platFilterView.addView(platFilter);
        // Must run before getData, because it fills filterMap with platform 0's key and its
        // category defaults, which the request URL is built from.
        this.addCateFilterView(0);
        this.getData(true);
    }

    private void getData(final boolean clearFlag) {
        // A reset load runs even while another request is pending; the older one is cancelled
        // below and its result is ignored through requestSeq.
        if (clearFlag) {
            this.list.clear();
            mAdapter.notifyDataSetChanged();
            loading.show();
            loadingPanel.setVisibility(View.VISIBLE);
            this.offset = 0;
        } else {
            if (isLoading)
                return;
        }
        this.isLoading = true;
        // Captured per request so the callbacks can tell whether a newer getData call has started
        // since.
        final int seq = ++this.requestSeq;
        String requestTag = "get_tv_list";
        // Only one request under this tag is kept alive at a time.
        RequestManager.cancelRequest(requestTag);
        // The URL combines the platform key, the full filterMap (which also holds the platform
        // entry), the page size and the current offset.
        RequestManager.get(requestTag, RequestUrl.getVideoListUrl(Constant.VideoTypeTv, filterMap.get("platform"), this.filterMap, this.limit, this.offset), new RequestManager.HttpListener() {
            @Override
            public void onSuccess(Object o) {
                // 请求发出之后调动刷新动作前，又发出了下一个请求，跳过用户看到的为最后一次请求结果
                if (seq != requestSeq)
                    return;
                String result = (String) o;
                Gson gson = new Gson();
                List<VideoListItem> resList = gson.fromJson(result, new TypeToken<List<VideoListItem>>() {
                }.getType());
                list.addAll(resList);
                if (clearFlag) {
                    mAdapter.notifyDataSetChanged();
                } else {
                    // offset still holds this page's start index here, because it moves forward
                    // only below. With offset 24 and 10 items returned, positions 24 to 33 are
                    // reported as inserted.
                    mAdapter.notifyItemRangeInserted(offset, resList.size());
                }
                // A short page marks the end. Example: the first page returns 24 items, so offset
                // becomes 24; the next returns 10, so hasMore turns false and offset stays at 24.
                if (resList.size() < limit) {
                    hasMore = false;
                } else {
                    hasMore = true;
                    offset += limit;
                }
                isLoading = false;
                loading.hide();
                loadingPanel.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int errorType, String message) {
                if (seq != requestSeq)
                    return;
                isLoading = false;
                loading.hide();
                loadingPanel.setVisibility(View.GONE);
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * True when the visible end is within 100 scroll units of the total range. Example: range
     * 2000, extent 800, offset 1150 gives 2050 >= 2000, so true; offset 1050 gives 1950, so false.
     */
    protected boolean isSlideToBottom() {
        if (listView.computeVerticalScrollExtent() + listView.computeVerticalScrollOffset()
                + 100 >= listView
                .computeVerticalScrollRange())
            return true;
        return false;
    }

    /**
     * Resets every filter for a new platform: clears filterMap and the category views, then adds
     * one FilterView per category of that platform.
     */
    private void addCateFilterView(int platPos) {
        this.filterMap.clear();
        this.cateFilterView.removeAllViews();
        // platPos must be a valid index into Config.tvPlatformList; initView passes 0 and the
        // receiver checks bounds first.
        List<VideoPlatform.VideoCategory> cates = Config.tvPlatformList.get(platPos).getCategorys();
        filterMap.put("platform", Config.tvPlatformList.get(platPos).getKey());
        for (int i = 0; i < cates.size(); i++) {
            FilterView cateFilter = new FilterView(getContext());
            cateFilter.setContent(cates.get(i), Constant.VideoTypeTv);
            cateFilterView.addView(cateFilter);
            // Each category starts on its first entry's key.
            filterMap.put(cates.get(i).getKey(), cates.get(i).getList().get(0).getKey());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration on the same activity in onCreateView.
        getActivity().unregisterReceiver(mMessageReceiver);
        // Drops any pending list request under this fragment's tag once its views are gone.
        RequestManager.cancelRequest("get_tv_list");
    }

    /**
     * Turns filter broadcasts into filterMap changes followed by a reset load.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case Action.TvPlatformChangeAction:
                    // A missing extra means platform 0; an index outside the list is ignored and
                    // nothing reloads.
                    int pos = intent.getIntExtra("position", 0);
                    if (pos < 0 || pos >= Config.tvPlatformList.size())
                        break;
                    // A platform change throws away all category choices and reloads from offset
                    // 0.
                    addCateFilterView(pos);
                    getData(true);
                    break;
                case Action.TvCateChangeAction:
                    String key = intent.getStringExtra("key");
                    String value = intent.getStringExtra("value");
                    // Overwrites only this one category, keeping the platform and the other
                    // categories, then reloads from offset 0.
                    filterMap.put(key, value);
                    getData(true);
                    break;
            }
        }
    }
}
