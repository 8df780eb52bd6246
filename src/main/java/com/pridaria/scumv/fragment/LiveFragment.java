/*
 * Shows a paged grid of live rooms, filtered by platform and by a parent/child category chosen in
 * a DropDownMenu. The fragment is itself the OnFilterDoneListener given to LiveDropMenuAdapter, so
 * onFilterDone updates platKey, pid and cid and then reloads. getData(true) runs at start, on
 * pull-to-refresh and after each filter choice, and getData(false) appends a page when the grid is
 * scrolled near its end. offset, hasMore and isLoading are shared between these paths, and the
 * swipe-refresh spinner doubles as the indicator that a fresh load is running.
 */
package com.pridaria.scumv.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.baiiu.filter.DropDownMenu;
import com.baiiu.filter.interfaces.OnFilterDoneListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridaria.scumv.R;
import com.pridaria.scumv.activity.LivePlayActivity;
import com.pridaria.scumv.adapter.AdapterCallback;
import com.pridaria.scumv.adapter.LiveDropMenuAdapter;
import com.pridaria.scumv.adapter.LiveListAdapter;
import com.pridaria.scumv.bean.LiveListItem;
import com.pridaria.scumv.global.Config;
import com.pridaria.scumv.global.RequestUrl;
import com.pridaria.scumv.util.RequestManager;

import java.util.ArrayList;
import java.util.List;

public class LiveFragment extends Fragment implements OnFilterDoneListener {

    public static final String TAG = "live";
    private SwipeRefreshLayout swipeRefreshView;
    private DropDownMenu filterView;
    private RecyclerView listView;

    private List<LiveListItem> list = new ArrayList<>();
    /**
     * platKey is set to the first configured platform in initView; empty pid and cid mean no
     * category filter.
     */
    private String platKey = "";
    private String pid = "";
    private String cid = "";
    private LiveListAdapter mAdapter;
    /**
     * offset is the index of the next page's first item; limit is the page size the server is
     * asked for and the threshold for detecting the last page.
     */
    private int offset = 0;
    private final int limit = 20;
    private boolean hasMore = true;
    private boolean isLoading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live, container, false);
        swipeRefreshView = view.findViewById(R.id.mFilterContentView);
        filterView = view.findViewById(R.id.filterDropDownView);
        listView = view.findViewById(R.id.list);

        initView();
        return view;
    }

    private void initView() {
        // Passing this makes onFilterDone receive every menu selection.
        filterView.setMenuAdapter(new LiveDropMenuAdapter(getContext(), Config.livePlatformList, this));
        // The first load, made before any menu choice, uses the first configured platform.
        platKey = Config.livePlatformList.get(0).getKey();
        GridLayoutManager manager = new GridLayoutManager(getContext(), LiveListAdapter.RowNum);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        listView.setLayoutManager(manager);
        mAdapter = new LiveListAdapter(getContext(), list);
        listView.setAdapter(mAdapter);
        mAdapter.setAdapterCallback(new AdapterCallback() {
            @Override
            public void onItemClick(View v, int i) {
                String id = list.get(i).getId();
                // The platform is taken from the current filter rather than from the clicked item.
                String plat = platKey;
                String title = list.get(i).getTitle();

                Intent intent = new Intent(getActivity(), LivePlayActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("platform", plat);
                intent.putExtra("title", title);
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int i) {

            }

            @Override
            public void onPositionChanged(int i) {

            }
        });
        swipeRefreshView.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets to the first page; getData(true) clears the list and sets offset to 0 as
                // well.
                offset = 0;
                getData(true);
            }
        });

        // 监听下拉触底事件
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // While a fresh load shows the refresh spinner, no append starts, so a first page
                // is never followed at once by a second request with the same offset.
                if (swipeRefreshView.isRefreshing() || !isSlideToBottom()) {
                    return;
                }

                if (!hasMore) {
                    Toast.makeText(getContext(), "没有更多数据了....", Toast.LENGTH_SHORT).show();
                    return;
                }
                getData(false);
            }
        });

        getData(true);
    }

    @Override
    public void onFilterDone(int position, String title, String value) {
        filterView.setPositionIndicatorText(position, title);
        if (position == 0) {
            // A new platform has its own categories, so the category tab text and both ids are
            // reset to "all".
            filterView.setPositionIndicatorText(1, "分类: 全部");
            platKey = value;
            cid = "";
            pid = "";
        } else {
            // Category values are "pid&cid": "12&34" gives pid 12 and cid 34, while a value
            // without "&" such as "" splits to one part and clears both ids.
            String[] arr = value.split("&");
            if (arr.length < 2) {
                cid = "";
                pid = "";
            } else {
                pid = arr[0];
                cid = arr[1];
            }
        }
        // Reloads from offset 0 with the new filter, then closes the open menu panel.
        getData(true);
        filterView.close();
    }

    /**
     * clearFlag true starts over at offset 0 and shows the refresh spinner; false appends the next
     * page and is ignored while a load is pending.
     */
    private void getData(final boolean clearFlag) {
        if (clearFlag) {
            list.clear();
            mAdapter.notifyDataSetChanged();
            offset = 0;
            swipeRefreshView.setRefreshing(true);
        } else {
            if (isLoading) {
                return;
            }
        }
        isLoading = true;
        final String tag = "get_live_list";
        RequestManager.cancelRequest(tag);
        // The request carries the current platform, category ids and paging window, e.g. limit 20
        // and offset 40 for the third page.
        RequestManager.get(tag, RequestUrl.getAllLiveListUrl(platKey, pid, cid, limit, offset),
                new RequestManager.HttpListener() {
            @Override
            public void onSuccess(Object response) {
                List<LiveListItem> resList = new ArrayList<>();
                String result = (String) response;
                Gson gson = new Gson();
                resList = gson.fromJson(result, new TypeToken<List<LiveListItem>>(){}.getType());
                list.addAll(resList);
                if (clearFlag) {
                    mAdapter.notifyDataSetChanged();
                } else {
                    // offset is advanced only below, so it still marks where the new rows begin,
                    // e.g. 40 rows shown and 20 more inserted at positions 40 to 59.
                    mAdapter.notifyItemRangeInserted(offset, resList.size());
                }
                // Fewer than 20 rows means no further page: 20 returned moves offset 0 to 20,
                // while 7 returned sets hasMore false.
                if (resList.size() < limit) {
                    hasMore = false;
                } else {
                    hasMore = true;
                    offset += limit;
                }
                isLoading = false;
                swipeRefreshView.setRefreshing(false);
            }

            @Override
            public void onFailure(int errorType, String msg) {
                isLoading = false;
                swipeRefreshView.setRefreshing(false);
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reply that comes after the view is gone would update it, or toast without a context.
        RequestManager.cancelRequest("get_live_list");
    }

    /**
     * Same threshold as the grid in the bangumi list: the visible extent plus the scroll offset
     * plus 100 pixels must reach the total scroll range.
     */
    protected boolean isSlideToBottom() {
        return listView.computeVerticalScrollExtent() + listView.computeVerticalScrollOffset() + 100
                >= listView.computeVerticalScrollRange();
    }
}
