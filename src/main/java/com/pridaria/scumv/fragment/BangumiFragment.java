/*
 * Shows a paged grid of bangumi-type videos, filtered by platform and by category. onCreateView
 * registers MessageReceiver for the two filter-change broadcast actions, and initView builds the
 * collapsible filter header, the grid and the first load. Filter state lives in filterMap:
 * addCateFilterView fills it with the platform key and each category's first option, and each
 * broadcast overwrites entries and then calls getData(true). getData builds its request from
 * filterMap, offset and limit, and appends the next page when the list is scrolled near its end.
 * requestSeq lets only the newest request's reply touch the list, and onDestroyView unregisters
 * the receiver and cancels the request tag.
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

public class BangumiFragment extends Fragment {
    private MessageReceiver mMessageReceiver;
    private RecyclerView listView;
    private DropDownView dropDownView;
    private AVLoadingIndicatorView loading;
    private View loadingPanel;
    private List<VideoListItem> list = new ArrayList<>();
    private VideoListAdapter mAdapter;
    /**
     * Incremented by every getData call; a reply is applied only if the sequence number captured
     * at send time still equals this value.
     */
    private int requestSeq = 0;
    private LinearLayout platFilterView;
    private LinearLayout cateFilterView;
    private TextView filterCtrlTv;
    private IconicsImageView filterCtrlImg;
    private View collapsedView;
    private View expandedView;
    /**
     * Holds the key "platform" plus one entry per category key, and is sent whole with every list
     * request.
     */
    private HashMap<String, String> filterMap = new HashMap<>();

    /**
     * Paging state shared by getData and the scroll listener: offset is the index of the next
     * page's first item, and isLoading blocks a second append while one is in flight.
     */
    private int offset = 0;
    private final int limit = 24;
    private boolean hasMore = true;
    private boolean isLoading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_library, container, false);
        listView = view.findViewById(R.id.list);
        dropDownView = view.findViewById(R.id.drop_down_view);

        loading = view.findViewById(R.id.loading);
        loadingPanel = view.findViewById(R.id.loading_panel);

        // 注册广播接收器
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Action.BangumiPlatformChangeAction);
        filter.addAction(Action.BangumiCateChangeAction);
        // Paired with the unregisterReceiver call in onDestroyView.
        getActivity().registerReceiver(mMessageReceiver, filter);

        initView();
        return view;
    }

    private void initView() {
        // Header and expanded panel are inflated without a parent because DropDownView is handed
        // them as its own header and expanded views.
        collapsedView = LayoutInflater.from(getContext()).inflate(R.layout.collapse_header, null, false);
        expandedView = LayoutInflater.from(getContext()).inflate(R.layout.collapse_expand, null, false);
        dropDownView.setHeaderView(collapsedView);
        dropDownView.setExpandedView(expandedView);
        filterCtrlTv = collapsedView.findViewById(R.id.filter_ctrl);
        filterCtrlImg = collapsedView.findViewById(R.id.filter_image);
        platFilterView = expandedView.findViewById(R.id.plat_filter);
        cateFilterView = expandedView.findViewById(R.id.cate_filter);
        // Keeps the header's text and arrow icon in step with whether the filter panel is open.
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

        // Column count comes from VideoListAdapter.RowNum, so the grid and the adapter agree on
        // row width.
        GridLayoutManager manager = new GridLayoutManager(getContext(), VideoListAdapter.RowNum);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        listView.setLayoutManager(manager);
        // getData adds to this same list and then calls the adapter's notify methods.
        mAdapter = new VideoListAdapter(getContext(), list);
        listView.setAdapter(mAdapter);

        // 列表点击事件
        mAdapter.setAdapterCallback(new AdapterCallback() {
            @Override
            public void onItemClick(View v, int i) {
                // Position i indexes straight into list; the detail screen receives the item's id
                // and platform, plus the bangumi type constant.
                String id = list.get(i).getId();
                String plat = list.get(i).getPlatform();
                Intent intent = new Intent(getActivity(), VideoInfoActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("platform", plat);
                intent.putExtra("type", Constant.VideoTypeBangumi);
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View v, int i) {

            }

            @Override
            public void onPositionChanged(int i) {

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
                // Scroll callbacks arrive many times per gesture, so this check stops them from
                // queueing further page requests while one is pending.
                if (isLoading) {
                    return;
                }
                if (isSlideToBottom()) {
                    if (!hasMore) {
                        Toast.makeText(getContext(), "没有更多数据了....", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    getData(false);
                }
            }
        });

        // 展示 平台 筛选
        FilterView platFilter = new FilterView(getContext());
        platFilter.setVideoPlatform(Config.bangumiPlatformList, Constant.VideoTypeBangumi);
        platFilterView.addView(platFilter);

        // Must run before getData(true): it puts the platform key into filterMap, and without it
        // filterMap.get("platform") would return null for the first request.
        addCateFilterView(0);
        getData(true);
    }

    // 拉取数据
    private void getData(final boolean clearFlag) {
        // A fresh load empties the grid, shows the loading panel and restarts at offset 0; it
        // skips the isLoading check, so a filter change always replaces an in-flight load.
        if (clearFlag) {
            list.clear();
            mAdapter.notifyDataSetChanged();
            // 显示加载框
            loading.show();
            loadingPanel.setVisibility(View.VISIBLE);
            offset = 0;
        } else {
            if (isLoading) {
                return;
            }
        }
        isLoading = true;
        // Example: a page load is sent as seq 3, then a filter change sends seq 4; when the reply
        // for seq 3 arrives, 3 != 4 and it is dropped, so rows for the old filter never mix in.
        final int seq = ++requestSeq;
        final String tag = "get_bangumi_list";
        RequestManager.cancelRequest(tag);
        RequestManager.get(tag, RequestUrl.getVideoListUrl(Constant.VideoTypeBangumi,
                filterMap.get("platform"), filterMap, limit, offset), new RequestManager.HttpListener() {
            @Override
            public void onSuccess(Object response) {
                if (seq != requestSeq) {
                    // 不是最近一次请求，忽略
                    return;
                }
                List<VideoListItem> resList = new ArrayList<>();
                String result = (String) response;
                Gson gson = new Gson();
                // The response body is a JSON array of VideoListItem objects.
                resList = gson.fromJson(result, new TypeToken<List<VideoListItem>>(){}.getType());
                list.addAll(resList);
                if (clearFlag) {
                    mAdapter.notifyDataSetChanged();
                } else {
                    // offset is still the start index of the new rows here because it is advanced
                    // only below; e.g. with 24 rows shown and offset 24, a page of 24 is inserted
                    // at positions 24 to 47.
                    mAdapter.notifyItemRangeInserted(offset, resList.size());
                }
                // A short page marks the end: 24 returned moves offset from 0 to 24 and keeps
                // hasMore; 10 returned sets hasMore false and leaves offset unchanged.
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
            public void onFailure(int errorType, String msg) {
                if (seq != requestSeq) {
                    return;
                }
                isLoading = false;
                loading.hide();
                loadingPanel.setVisibility(View.GONE);
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * True within 100 pixels of the end: extent 1200 plus offset 1750 plus 100 gives 3050, which
     * is at least a range of 3000.
     */
    protected boolean isSlideToBottom() {
        return listView.computeVerticalScrollExtent() + listView.computeVerticalScrollOffset() + 100
                >= listView.computeVerticalScrollRange();
    }

    /**
     * Resets every filter to the defaults of the platform at platPos, discarding the earlier
     * platform's category choices, and rebuilds one FilterView row per category.
     */
    private void addCateFilterView(int platPos) {
        filterMap.clear();
        cateFilterView.removeAllViews();
        List<VideoPlatform.VideoCategory> cates = Config.bangumiPlatformList.get(platPos).getCategorys();
        filterMap.put("platform", Config.bangumiPlatformList.get(platPos).getKey());
        for (int i = 0; i < cates.size(); i ++) {
            FilterView cateFilter = new FilterView(getContext());
            cateFilter.setContent(cates.get(i), Constant.VideoTypeBangumi);
            cateFilterView.addView(cateFilter);
            // Each category starts on its first option, so that category list must not be empty.
            filterMap.put(cates.get(i).getKey(), cates.get(i).getList().get(0).getKey());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here matches the registration in onCreateView, so each created view
        // registers the receiver exactly once.
        getActivity().unregisterReceiver(mMessageReceiver);
        RequestManager.cancelRequest("get_bangumi_list");
    }

    /**
     * Turns filter broadcasts into state changes: a platform change rebuilds the categories before
     * reloading, and a category change edits one filterMap entry before reloading.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case Action.BangumiPlatformChangeAction:
                    // If the extra is absent, the first platform is used.
                    int pos = intent.getIntExtra("position", 0);
                    addCateFilterView(pos);
                    getData(true);
                    break;
                case Action.BangumiCateChangeAction:
                    String key = intent.getStringExtra("key");
                    String value = intent.getStringExtra("value");
                    // Overwrites only this category's entry; the platform and the other categories
                    // keep their values.
                    filterMap.put(key, value);
                    getData(true);
                    break;
            }
        }
    }
}
