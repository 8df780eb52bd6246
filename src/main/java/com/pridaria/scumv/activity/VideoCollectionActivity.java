/*
 * Shows the user's collected videos as a paged list fetched from the server, filtered by a video
 * type and a sort order. Two FilterView rows offer the choices, and filter changes come back as
 * broadcasts. MessageReceiver handles these by updating type or sort and reloading from the first
 * page. Scrolling near the bottom requests the next page, and tapping an item opens
 * VideoInfoActivity. The list, offset, hasMore and isLoading fields are shared between the scroll
 * listener, getData and its response callbacks.
 */
package com.pridaria.scumv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaeger.library.StatusBarUtil;
import com.mikepenz.iconics.view.IconicsImageView;
import com.pridaria.scumv.R;
import com.pridaria.scumv.adapter.AdapterCallback;
import com.pridaria.scumv.adapter.VideoCollectionAdapter;
import com.pridaria.scumv.bean.LocalFilter;
import com.pridaria.scumv.bean.Pair;
import com.pridaria.scumv.bean.VideoCollectionItem;
import com.pridaria.scumv.global.Action;
import com.pridaria.scumv.global.Constant;
import com.pridaria.scumv.global.RequestUrl;
import com.pridaria.scumv.util.RequestManager;
import com.pridaria.scumv.widget.FilterView;

import java.util.ArrayList;
import java.util.List;

public class VideoCollectionActivity extends AppCompatActivity {
    private RecyclerView listView;
    /**
     * Backing list handed to the adapter in initView, so item positions in the adapter index
     * straight into this list.
     */
    private List<VideoCollectionItem> list = new ArrayList<>();
    private VideoCollectionAdapter mAdapter;
    private IconicsImageView backBtn;
    private LinearLayout typeFilterView;
    private LinearLayout sortFilterView;
    /**
     * Start index of the next page to request; it advances by limit only after a full page
     * arrives.
     */
    private int offset = 0;
    private final int limit = 10;
    private boolean hasMore = true;
    private boolean isLoading = false;
    /**
     * Becomes true after the first successful response, so onResume reloads only on later returns
     * and not on the resume that follows onCreate's own first load.
     */
    private boolean loaded = false;
    private int type;
    /**
     * 1 and 2 match the two sort options built in initView, in that order.
     */
    private int sort = 1;
    private MessageReceiver mMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_collection);

        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorAccent));

        backBtn = findViewById(R.id.back);
        typeFilterView = findViewById(R.id.type_filter);
        sortFilterView = findViewById(R.id.sort_filter);
        listView = findViewById(R.id.list);

        mMessageReceiver = new VideoCollectionActivity.MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Action.VideoFilterChangeAction);
        // Registered before initView builds the filter rows and unregistered in onDestroy.
        registerReceiver(mMessageReceiver, filter);
        initView();
    }

    private void initView() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //加载配置
        LinearLayoutManager llm = new LinearLayoutManager(this);
        listView.setLayoutManager(llm);
        mAdapter = new VideoCollectionAdapter(this, list);
        listView.setAdapter(mAdapter);
        mAdapter.setAdapterCallback(new AdapterCallback() {
            @Override
            public void onItemClick(View view, int position) {
                String id = list.get(position).getId();
                String plat = list.get(position).getPlatform();
                Intent intent = new Intent(VideoCollectionActivity.this, VideoInfoActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("platform", plat);
                // Passes the type filter that is current at tap time.
                intent.putExtra("type", type);
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }

            @Override
            public void onPositionChanged(int position) {

            }
        });

        //设置滚动监听
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // onScrolled fires many times per gesture, so isLoading keeps a page request from
                // being sent again while one is pending. Once hasMore is false, every scroll event
                // near the bottom shows the toast again.
                if (!isLoading) {
                    if (isSlideToBottom()) {
                        if (!hasMore) {
                            Toast.makeText(VideoCollectionActivity.this, "没有更多数据了....", Toast.LENGTH_SHORT).show();
                        } else {
                            getData(false);
                        }
                    }
                }
            }
        });
        LocalFilter typeFilter = new LocalFilter();
        typeFilter.setTitle("类型:");
        List<Pair> typeList = new ArrayList<>();
        typeList.add(new Pair("动漫", "" + Constant.VideoTypeBangumi));
        typeList.add(new Pair("电视剧", "" + Constant.VideoTypeTv));
        typeList.add(new Pair("电影", "" + Constant.VideoTypeMovie));
        typeList.add(new Pair("综艺", "" + Constant.VideoTypeVariety));
        typeFilter.setList(typeList);
        // Defaults to the first entry of typeList. The receiver maps child position 0 to this same
        // constant.
        type = Constant.VideoTypeBangumi;
        FilterView fv = new FilterView(this);
        // The second argument is 0 here and 1 for the sort row, the same pos values the receiver
        // uses to tell the type row from the sort row.
        fv.setLocalContent(typeFilter, 0);
        typeFilterView.addView(fv);
        LocalFilter sortFilter = new LocalFilter();
        sortFilter.setTitle("排序:");
        List<Pair> sortList = new ArrayList<>();
        sortList.add(new Pair("最近收藏", "1"));
        sortList.add(new Pair("最新更新", "2"));
        sortFilter.setList(sortList);
        FilterView fv2 = new FilterView(this);
        fv2.setLocalContent(sortFilter, 1);
        sortFilterView.addView(fv2);

        // Initial load from offset 0.
        getData(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (loaded) {
            getData(true);
        }
    }

    private void getData(boolean clearFlag) {
        // A full reload skips the isLoading check. It resets paging and relies on cancelling the
        // tagged request below, so a reply for an older filter is not appended.
        if (clearFlag) {
            list.clear();
            mAdapter.notifyDataSetChanged();
            offset = 0;
            hasMore = true;
        } else {
            if (isLoading) {
                return;
            }
        }
        isLoading = true;
        String tag = "get_collect_list";
        // Every page request shares this tag, so at most one is pending at a time.
        RequestManager.cancelRequest(tag);
        RequestManager.get(tag, RequestUrl.getCollectVideoUrl(type, sort, limit, offset), new RequestManager.HttpListener() {
            @Override
            public void onSuccess(Object o) {
                List<VideoCollectionItem> resList = new ArrayList<>();
                String result = (String) o;
                Gson gson = new Gson();
                resList = gson.fromJson(result, new TypeToken<List<VideoCollectionItem>>() {
                }.getType());
                list.addAll(resList);
                loaded = true;
                if (clearFlag) {
                    mAdapter.notifyDataSetChanged();
                } else {
                    // offset has not yet been advanced, so it still equals the index of the first
                    // new item. For example, with 10 items already shown and offset 10, 10 new
                    // items are inserted at positions 10 to 19.
                    mAdapter.notifyItemRangeInserted(offset, resList.size());
                }
                // A short page means the end. For example, 7 results leave offset unchanged and
                // set hasMore to false. A full page of exactly 10 advances offset and allows one
                // more request, which may return nothing.
                if (resList.size() < limit) {
                    hasMore = false;
                } else {
                    hasMore = true;
                    offset += limit;
                }
                isLoading = false;
            }

            @Override
            public void onFailure(int errorType, String message) {
                // Clearing the flag lets the next scroll to the bottom retry; offset and hasMore
                // are left unchanged.
                isLoading = false;
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected boolean isSlideToBottom() {
        // True when the visible part is within 100 pixels of the content end. For example, with
        // range 2000, extent 800 and offset 1150, 800 + 1150 + 100 = 2050 ≥ 2000, so the next page
        // loads.
        return listView.computeVerticalScrollExtent() + listView.computeVerticalScrollOffset() + 100 >= listView.computeVerticalScrollRange();
    }

    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only VideoFilterChangeAction is added to the filter in onCreate, so this is the only
            // case handled.
            switch (action) {
                case Action.VideoFilterChangeAction:
                    int pos = intent.getIntExtra("position", 0);
                    int childPos = intent.getIntExtra("child_position", 0);
                    if (pos == 0) {
                        // Child positions follow the order of typeList in initView. Any other
                        // value leaves type unchanged but still triggers the reload.
                        if (childPos == 0) {
                            type = Constant.VideoTypeBangumi;
                        } else if (childPos == 1) {
                            type = Constant.VideoTypeTv;
                        } else if (childPos == 2) {
                            type = Constant.VideoTypeMovie;
                        } else if (childPos == 3) {
                            type = Constant.VideoTypeVariety;
                        }
                    } else if (pos == 1) {
                        // Any child position other than 0 selects sort 2.
                        if (childPos == 0) {
                            sort = 1;
                        } else {
                            sort = 2;
                        }
                    }
                    // A change to either filter restarts paging from offset 0 with the updated
                    // type and sort.
                    getData(true);
                    break;
            }
        }
    }
}
