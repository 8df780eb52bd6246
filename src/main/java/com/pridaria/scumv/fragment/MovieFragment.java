/*
 * Shows a paged grid of movies from the server and lets the user narrow it by platform and
 * category. onCreateView finds the views and registers a receiver for filter broadcasts. initView
 * then builds the filter panel, fills filterMap with the first platform's defaults and starts the
 * first load. getData builds its URL from filterMap, limit and offset and appends parsed items to
 * list, which the adapter shares, and scrolling near the bottom asks for the next page. A platform
 * or category broadcast rewrites filterMap and reloads from offset zero, and requestSeq makes
 * replies to replaced requests drop out.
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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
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

public class MovieFragment extends Fragment {
    private RecyclerView listView;

    private LinearLayout platFilterView, cateFilterView;
    private  DropDownView dropDownView;
    private  AVLoadingIndicatorView loading;
    private  View loadingPanel;
    private IconicsImageView filterCtrlImg;
    private TextView filterCtrlTv;
    /**
     * Shared with mAdapter and changed only in place (clear and addAll), so the adapter always
     * reads this same list; click positions index straight into it.
     */
    private List<VideoListItem> list = new ArrayList<>();
    private VideoListAdapter mAdapter;
    private View collapsedView;
    private View expandedView;

    /**
     * Raised by every getData call; each callback keeps the value from its own call and returns
     * early unless it still matches, so only the newest request can touch list, offset or the
     * spinner.
     */
    private int requestSeq = 0;
    /**
     * Holds "platform" plus one entry per category key with the chosen option key.
     * addCateFilterView rebuilds it, category broadcasts overwrite single entries, and the whole
     * map goes into the request URL.
     */
    private  HashMap<String, String> filterMap = new HashMap<>();
    /**
     * Start index of the next page. It grows by limit only after a full page and is reset to 0 by
     * a clearing load; for example, two full pages give 48.
     */
    private  int offset = 0;
    private  final int limit = 24;

    /**
     * Turns false once a page comes back shorter than limit; onScrolled then shows a toast instead
     * of requesting more.
     */
    private  boolean hasMore = true;
    /**
     * True from the start of a request until its reply. It blocks scroll-triggered loads, but a
     * clearing load ignores it and replaces the pending request.
     */
    private  boolean isLoading = false;

    private MessageReceiver mMessageReceiver;

    public MovieFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_library, container, false);
        listView = view.findViewById(R.id.list);
        dropDownView = view.findViewById(R.id.drop_down_view);
        loading = view.findViewById(R.id.loading);
        loadingPanel = view.findViewById(R.id.loading_panel);

        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Action.MoviePlatformChangeAction);
        filter.addAction(Action.MovieCateChangeAction);
        // Registered on the activity and removed again in onDestroyView. RECEIVER_NOT_EXPORTED
        // keeps other apps from sending these actions.
        ContextCompat.registerReceiver(getActivity(), mMessageReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Must run after the views above are found, because it wires them and starts the first
        // request.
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

        // A vertical grid with VideoListAdapter.RowNum items per row.
        GridLayoutManager manager = new GridLayoutManager(getContext(), VideoListAdapter.RowNum);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(manager);

        mAdapter = new VideoListAdapter(getContext(), list);
        listView.setAdapter(mAdapter);
        mAdapter.setAdapterCallback(new AdapterCallback() {

            @Override
            public void onItemClick(View view, int position) {
                // The adapter was built on this same list, so the adapter position is a valid list
                // index; the type sent is always the movie type.
                String id = list.get(position).getId();
                String plat = list.get(position).getPlatform();
                Intent intent = new Intent(getActivity(), VideoInfoActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("platform", plat);
                intent.putExtra("type", Constant.VideoTypeMovie);
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }

            @Override
            public void onPositionChanged(int position) {

            }
        });

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Runs on every scroll callback while near the bottom, so isLoading is what keeps
                // a second page request from starting while one is pending; once hasMore is false,
                // each such callback shows the toast again.
                if (!isLoading && isSlideToBottom()) {
                    if (!hasMore) {
                        Toast.makeText(getContext(), "没有更多数据了....", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    getData(false);
                }
            }
        });

        FilterView platFilter = new FilterView(getContext());
        platFilter.setVideoPlatform(Config.moviePlatformList, Constant.VideoTypeMovie);
        platFilterView.addView(platFilter);

        // Position 0 is the default platform. This must come before getData(true) so that
        // filterMap already holds the platform and category defaults when the URL is built.
        addCateFilterView(0);

        getData(true);
    }

    /**
     * With clearFlag true, empties the list, shows the spinner and restarts at offset 0 even while
     * a request is pending. With false, appends the next page and does nothing if a load is
     * already running.
     */
    private void getData(boolean clearFlag) {
        if (clearFlag) {
            list.clear();
            mAdapter.notifyDataSetChanged();
            loading.show();
            loadingPanel.setVisibility(View.VISIBLE);
            offset = 0;
        } else {
            if (isLoading) {
                return;
            }
        }
        isLoading = true;
        final int seq = ++requestSeq;
        String tag = "get_movie_list";
        // All movie list requests share one tag, so cancelling here leaves at most one pending;
        // the seq check covers any reply already on its way.
        RequestManager.cancelRequest(tag);
        // The platform is passed on its own and also stays inside filterMap.
        RequestManager.get(tag, RequestUrl.getVideoListUrl(Constant.VideoTypeMovie, filterMap.get("platform"), filterMap, limit, offset), new RequestManager.HttpListener() {
            @Override
            public void onSuccess(Object o) {
                // ignore responses of superseded requests
                if (seq != requestSeq) {
                    return;
                }
                List<VideoListItem> resList = new ArrayList<>();
                String result = (String)o;
                Gson gson = new Gson();
                resList = gson.fromJson(result, new TypeToken<List<VideoListItem>>() {}.getType());
                // When not clearing, offset equals the number of items held before this page. For
                // example, 24 items are held at offset 24 and a page of 24 is inserted at 24–47,
                // after which offset becomes 48.
                list.addAll(resList);
                if (clearFlag) {
                    mAdapter.notifyDataSetChanged();
                } else {
                    mAdapter.notifyItemRangeInserted(offset, resList.size());
                }
                // A short page ends paging and leaves offset where it was; for example, 10 items
                // against a limit of 24 sets hasMore false. A full page moves offset to the next
                // page.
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
                // A failure leaves list, offset and hasMore unchanged, so the next scroll to the
                // bottom asks for the same page again.
                if (seq != requestSeq) {
                    return;
                }
                isLoading = false;
                loading.hide();
                loadingPanel.setVisibility(View.GONE);
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * True when the visible bottom edge is within 100 px of the end of the content. For example,
     * extent 1000 + offset 900 + 100 = 2000 meets a range of 2000.
     */
    protected boolean isSlideToBottom() {
        if (listView.computeVerticalScrollExtent() + listView.computeVerticalScrollOffset() + 100
                >= listView.computeVerticalScrollRange()) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the category rows for platform platPos. filterMap is cleared first so no keys from
     * the previous platform remain, and each category defaults to its first option, so every
     * category list needs at least one option.
     */
    private void addCateFilterView(int platPos) {
        filterMap.clear();
        cateFilterView.removeAllViews();
        List<VideoPlatform.VideoCategory> cates = Config.moviePlatformList.get(platPos).getCategorys();
        filterMap.put("platform", Config.moviePlatformList.get(platPos).getKey());
        for (int i = 0; i < cates.size(); i++) {
            FilterView cateFilter = new FilterView(getContext());
            cateFilter.setContent(cates.get(i), Constant.VideoTypeMovie);
            cateFilterView.addView(cateFilter);
            filterMap.put(cates.get(i).getKey(), cates.get(i).getList().get(0).getKey());
        };
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver and the pending list request are both ended here, so neither can reach this
        // fragment after its view is gone.
        getActivity().unregisterReceiver(mMessageReceiver);
        RequestManager.cancelRequest("get_movie_list");
    }

    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Action.MoviePlatformChangeAction: {
                    // A missing extra means position 0, and an index outside moviePlatformList is
                    // ignored without reloading.
                    int pos = intent.getIntExtra("position", 0);
                    if (pos < 0 || pos >= Config.moviePlatformList.size()) {
                        break;
                    }
                    addCateFilterView(pos);
                    getData(true);
                    break;
                }
                case Action.MovieCateChangeAction: {
                    // Replaces a single category choice, keeps the platform and other choices, and
                    // reloads from the first page.
                    String key = intent.getStringExtra("key");
                    String value = intent.getStringExtra("value");
                    filterMap.put(key, value);
                    getData(true);
                    break;
                }
            }
        }
    }
}
