/*
 * Shows a paged list of messages from the server, loading the first page on start and more pages
 * when the list is scrolled near its bottom. getData asks for `limit` items starting at `offset`,
 * appends the parsed page to the list the adapter was built on, and tells the adapter which range
 * was inserted. isLoading stops overlapping requests, and hasMore stops further requests once a
 * short page arrives. Tapping a message opens its uri through Config.jump unless the uri is empty.
 */
package com.pridaria.scumv.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaeger.library.StatusBarUtil;
import com.pridaria.scumv.R;
import com.pridaria.scumv.adapter.AdapterCallback;
import com.pridaria.scumv.adapter.MessageAdapter;
import com.pridaria.scumv.bean.Message;
import com.pridaria.scumv.global.Config;
import com.pridaria.scumv.global.RequestUrl;
import com.pridaria.scumv.util.RequestManager;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends AppCompatActivity {
    /**
     * Set at the start of getData and cleared in both request callbacks; the scroll listener and
     * getData both check it.
     */
    private boolean isLoading = false; //是否正在加载中
    private boolean hasMore = true; //是否还有更多数据

    private RecyclerView listView;
    private MessageAdapter mAdapter;
    private List<Message> list = new ArrayList<>();
    /**
     * Server index of the next page's first item; it advances by limit only after a full page,
     * e.g. a first page of 10 items moves it to 10, while a page of 4 leaves it unchanged.
     */
    private int offset = 0;
    private final int limit = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorAccent));

        listView = findViewById(R.id.list);

        initView();
    }

    private void initView() {
        LinearLayoutManager llm = new LinearLayoutManager(this);
        listView.setLayoutManager(llm);

        // The adapter holds this same list instance, so the addAll in onSuccess is what makes new
        // rows appear; the field must not be reassigned.
        mAdapter = new MessageAdapter(this, list);
        listView.setAdapter(mAdapter);

        // 分页加载更多
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // onScrolled fires many times per gesture, so the isLoading check keeps each event
                // near the bottom from starting a request; once hasMore is false, the toast
                // repeats for each such event.
                if (!isLoading && isSlideToBottom()) {
                    if (!hasMore) {
                        Toast.makeText(MessageActivity.this, "没有更多数据了....", Toast.LENGTH_SHORT).show();
                    } else {
                        getData();
                    }
                }
            }
        });

        mAdapter.setAdapterCallback(new AdapterCallback() {
            @Override
            public void onItemClick(View view, int position) {
                String uri = list.get(position).getUri();
                // A message whose uri is the empty string does nothing when tapped.
                if (uri.equals("")) return;
                Config.jump(uri, MessageActivity.this);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }

            @Override
            public void onPositionChanged(int position) {

            }
        });

        getData();
    }

    protected boolean isSlideToBottom() {
        // Near the bottom means the visible extent plus the scrolled offset come within 100 scroll
        // units of the full range, e.g. extent 1200 + offset 700 + 100 = 2000 >= range 2000 is
        // true.
        return listView.computeVerticalScrollExtent() + listView.computeVerticalScrollOffset() + 100
                >= listView.computeVerticalScrollRange();
    }

    private void getData() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        String tag = "get_message_list";
        // Drops any pending request with the same tag before sending a new one.
        RequestManager.cancelRequest(tag);
        RequestManager.get(tag, RequestUrl.getMessageListUrl(limit, offset), new RequestManager.HttpListener() {
            @Override
            public void onSuccess(Object result) {
                List<Message> resList = new ArrayList<>();
                String res = (String) result;
                Gson gson = new Gson();
                resList = gson.fromJson(res, new TypeToken<List<Message>>(){}.getType());
                list.addAll(resList);
                // The insert position uses offset, which equals the list's old size as long as
                // every earlier page was full.
                mAdapter.notifyItemRangeInserted(offset, resList.size());
                // A page shorter than limit marks the end; offset is not advanced.
                if (resList.size() < limit) {
                    hasMore = false;
                } else {
                    hasMore = true;
                    offset += limit;
                }
                isLoading = false;
            }

            @Override
            public void onFailure(int type, String error) {
                // offset and hasMore are unchanged on failure, so the next scroll to the bottom
                // asks for the same page again.
                isLoading = false;
                Toast.makeText(MessageActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
