/*
 * Shows the variety-show video library as a paged grid filtered by a platform and per-category
 * choices set in a drop-down panel. onCreateView finds the views, registers a receiver for variety
 * platform and category broadcasts, and calls initView, which sets up the drop-down, grid, scroll
 * listener and filter views, selects platform 0 and starts the first load. getData handles both
 * reset loads, which empty the list and start at offset 0, and append loads triggered by scrolling
 * near the bottom. The scroll listener, receiver and request callbacks share filterMap, offset,
 * hasMore, isLoading and requestSeq.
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
 * 综艺
 */
public class VarietyFragment extends Fragment {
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
     * Shared by reference with mAdapter, so each change is followed by a notify call.
     */
    private List<VideoListItem> list = new ArrayList<VideoListItem>();

    /**
     * Incremented per getData call so stale callbacks can recognise themselves and return.
     */
    private int requestSeq = 0;
    /**
     * Request filters: "platform" plus one key per category, rebuilt on a platform change and
     * patched on a category change.
     */
    private HashMap<String, String> filterMap = new HashMap<>();
    /**
     * Index of the first item of the next page; it grows by limit only after a full page.
     */
    private int offset = 0;
    private final int limit = 24;
    private boolean hasMore = true;
    /**
     * Set while a request is in flight; append loads and the scroll listener skip while it is
     * true.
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
        filter.addAction(Action.VarietyPlatformChangeAction);
        filter.addAction(Action.VarietyCateChangeAction);
        // Bound to the activity and not exported, so only this app's broadcasts reach it.
        // onDestroyView unregisters it from that activity.
        ContextCompat.registerReceiver(getActivity(), mMessageReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Must follow the lookups above, since initView ends in getData, which uses loading and
        // loadingPanel.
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

        // Switches the header text and arrow icon to match whether the filter panel is open.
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
                // Indexes the shared list, so it relies on list and adapter being kept in step.
                String id = list.get(position).getId();
                String plat = list.get(position).getPlatform();
                Intent intent = new Intent(getActivity(), VideoInfoActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("platform", plat);
                intent.putExtra("type", Constant.VideoTypeVariety);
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
                // Prevents a second append load and the end-of-data toast while a page is still
                // loading.
                if (isLoading)
                    return;
                if (isSlideToBottom()) {
                    // With no more data, this toast repeats on each scroll event near the bottom.
                    if (!hasMore) {
                        Toast.makeText(getContext(), "没有更多数据了....", Toast.LENGTH_SHORT).show();
                    } else {
                        getData(false);
                    }
                }
            }
        });

        FilterView platFilter = new FilterView(getContext());
        platFilter.setVideoPlatform(Config.varietyPlatformList, Constant.VideoTypeVariety);
        platFilterView.addView(platFilter);
        // Fills filterMap with platform 0's key and category defaults; getData reads it, so this
        // call comes first.
        this.addCateFilterView(0);
        this.getData(true);
    }

    private void getData(final boolean clearFlag) {
        // Reset loads proceed even if a request is pending; that request is cancelled and its late
        // result dropped by the sequence check.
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
        // Copied into the callbacks to compare against requestSeq when the response arrives.
        final int seq = ++this.requestSeq;
        String requestTag = "get_variety_list";
        // Cancelling by tag leaves at most one list request for this fragment outstanding.
        RequestManager.cancelRequest(requestTag);
        RequestManager.get(requestTag, RequestUrl.getVideoListUrl(Constant.VideoTypeVariety, filterMap.get("platform"), this.filterMap, this.limit, this.offset), new RequestManager.HttpListener() {
            @Override
            public void onSuccess(Object o) {
                // A newer getData call has started since this request, so its result would be out
                // of date and is skipped.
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
                    // offset is still the start of this page here. Example: offset 48 and 5 new
                    // items report positions 48 to 52 as inserted.
                    mAdapter.notifyItemRangeInserted(offset, resList.size());
                }
                // Fewer than limit items ends paging. Example: 24 items move offset from 0 to 24;
                // a later page of 7 sets hasMore false and leaves offset at 24.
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
     * True when extent plus scroll offset comes within 100 units of the range. Example: range
     * 3000, extent 900, offset 2050 gives 3050 >= 3000, so true; offset 1950 gives 2950, so false.
     */
    protected boolean isSlideToBottom() {
        if (listView.computeVerticalScrollExtent() + listView.computeVerticalScrollOffset()
                + 100 >= listView
                .computeVerticalScrollRange())
            return true;
        return false;
    }

    /**
     * Rebuilds the category filters for a platform: clears filterMap and the category container,
     * then adds a FilterView per category of that platform.
     */
    private void addCateFilterView(int platPos) {
        this.filterMap.clear();
        this.cateFilterView.removeAllViews();
        // platPos has to be a valid index into Config.varietyPlatformList; callers pass 0 or a
        // bounds-checked position.
        List<VideoPlatform.VideoCategory> cates = Config.varietyPlatformList.get(platPos).getCategorys();
        filterMap.put("platform", Config.varietyPlatformList.get(platPos).getKey());
        for (int i = 0; i < cates.size(); i++) {
            FilterView cateFilter = new FilterView(getContext());
            cateFilter.setContent(cates.get(i), Constant.VideoTypeVariety);
            cateFilterView.addView(cateFilter);
            // The default for each category is its first entry's key.
            filterMap.put(cates.get(i).getKey(), cates.get(i).getList().get(0).getKey());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration made on the same activity in onCreateView.
        getActivity().unregisterReceiver(mMessageReceiver);
        // Cancels any outstanding list request under this fragment's tag.
        RequestManager.cancelRequest("get_variety_list");
    }

    /**
     * Maps variety filter broadcasts to filterMap updates and a reset load.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case Action.VarietyPlatformChangeAction:
                    // Without the extra the position is 0; out-of-range positions are ignored.
                    int pos = intent.getIntExtra("position", 0);
                    if (pos < 0 || pos >= Config.varietyPlatformList.size())
                        break;
                    // Choosing a platform discards all category selections before reloading.
                    addCateFilterView(pos);
                    getData(true);
                    break;
                case Action.VarietyCateChangeAction:
                    String key = intent.getStringExtra("key");
                    String value = intent.getStringExtra("value");
                    // Replaces just this category's value; the platform and other categories
                    // remain, and the list reloads from offset 0.
                    filterMap.put(key, value);
                    getData(true);
                    break;
            }
        }
    }
}
