/*
 * Shows the details of one video, fetched from the server by the id, platform and type in the
 * launching intent, and lets the user play episodes, open related videos and collect or uncollect
 * the video. onCreate binds the views, and initView wires the grids and buttons and then calls
 * getData. getData fills the shared info, playHistoryEpisode and the two adapter lists.
 * updatePlayText keeps the play button and the episode highlights in step with the last watched
 * episode. It runs after loading, on resume, and when the player returns a result under
 * REQUEST_PLAY.
 */
package com.pridaria.scumv.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.mikepenz.iconics.view.IconicsImageView;
import com.pridaria.scumv.R;
import com.pridaria.scumv.adapter.AdapterCallback;
import com.pridaria.scumv.adapter.EpisodeListAdapter;
import com.pridaria.scumv.adapter.EpisodeListAllAdapter;
import com.pridaria.scumv.adapter.VideoListAdapter;
import com.pridaria.scumv.bean.VideoInfo;
import com.pridaria.scumv.bean.VideoListItem;
import com.pridaria.scumv.global.RequestUrl;
import com.pridaria.scumv.util.RequestManager;
import com.pridaria.scumv.util.Tool;
import com.pridaria.scumv.widget.BlurTransformation;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class VideoInfoActivity extends AppCompatActivity {

    private LinearLayout contentView;
    private AVLoadingIndicatorView loadingView;

    private ImageView blurCover;
    private ImageView cover;
    private TextView titleTv;
    private TextView platTv;
    private TextView statusTv;

    private TextView extraOneKey;
    private TextView extraOneValue;
    private TextView extraTwoKey;
    private TextView extraTwoValue;
    private TextView descTv;

    private RelativeLayout titleBar;
    private RecyclerView episodeListView;
    private RecyclerView relatedListView;
    private LinearLayout relatedView;
    /**
     * Inline grid adapter over episodeList, which holds the episodes newest first.
     */
    private EpisodeListAdapter mAdapter;
    /**
     * Adapter for the full-list dialog, built from info on the first "view all" tap and then
     * reused, so its sort order is kept between openings.
     */
    private EpisodeListAllAdapter adapter;
    private VideoListAdapter relatedAdapter;

    private AppCompatButton playTextBtn;
    private AppCompatButton collectBtn;
    private AppCompatButton uncollectBtn;
    private IconicsImageView backBtn;
    /**
     * Null until the full-list dialog is first opened; updatePlayText checks it before refreshing
     * the dialog adapter.
     */
    private Dialog episodeDialog;

    /**
     * Read from the intent in getData with 0 as default and used to build the info URL.
     */
    private int type;
    /**
     * Null until the info request succeeds; the play button and updatePlayText test for that case.
     */
    private VideoInfo info;
    /**
     * One-based number of the last watched episode, with 0 meaning none; the player position is
     * this value minus one.
     */
    private int playHistoryEpisode = 0;

    /**
     * Backing list of mAdapter, filled once in getData with a reversed copy of info's episodes.
     */
    private ArrayList<VideoInfo.VideoEpisode> episodeList = new ArrayList<>();
    private ArrayList<VideoListItem> relatedList = new ArrayList<>();

    /**
     * Request code that marks results coming back from VideoPlayActivity in onActivityResult.
     */
    private static final int REQUEST_PLAY = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_info);

        // Makes the status bar translucent, so the layout draws under it and the title bar is
        // pushed down in initView.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        loadingView = findViewById(R.id.loading);
        contentView = findViewById(R.id.video_info);
        blurCover = findViewById(R.id.blur_cover);
        cover = findViewById(R.id.cover);
        titleTv = findViewById(R.id.title);
        platTv = findViewById(R.id.platform);
        statusTv = findViewById(R.id.status);
        extraOneKey = findViewById(R.id.extra_one_key);
        extraOneValue = findViewById(R.id.extra_one_value);
        extraTwoKey = findViewById(R.id.extra_two_key);
        extraTwoValue = findViewById(R.id.extra_two_value);
        descTv = findViewById(R.id.description);
        titleBar = findViewById(R.id.title_bar);
        episodeListView = findViewById(R.id.episode_list);
        relatedListView = findViewById(R.id.related_list);
        relatedView = findViewById(R.id.related_view);
        playTextBtn = findViewById(R.id.start);
        collectBtn = findViewById(R.id.collect);
        uncollectBtn = findViewById(R.id.uncollect);
        backBtn = findViewById(R.id.back);

        // initView also starts the network load, so all views must be bound before this call.
        initView();
    }

    private void initView() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Pushes the title bar down by one thirty-second of the screen height to clear the
        // translucent status bar, for example 1920 / 32 = 60 px of top margin.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        int height = wm.getDefaultDisplay().getHeight();
        height = height / 32;
        layoutParams.setMargins(0,height,0,0);

        // Vertical scrolling is turned off so the episode grid does not scroll on its own.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, EpisodeListAdapter.RowNum) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        episodeListView.setLayoutManager(gridLayoutManager);
        mAdapter = new EpisodeListAdapter(this, episodeList);
        episodeListView.setAdapter(mAdapter);
        mAdapter.setAdapterCallback(new AdapterCallback() {
            @Override
            public void onItemClick(View v, int position) {
                // episodeList is reversed relative to info's episodes, so grid positions count
                // from the newest episode.
                int episodeCnt = info.getEpisodes().size();

                // With more than 16 episodes, the cell at position 15 opens the full list instead
                // of playing. With exactly 16, position 15 plays index 0.
                if (episodeCnt > 16 && position == 15) {
                    // 查看全部
                    episodeDialog = new Dialog(VideoInfoActivity.this, R.style.Theme_Light_Dialog);
                    LayoutInflater inflater = LayoutInflater.from(VideoInfoActivity.this);
                    final View view = inflater.inflate(R.layout.episode_dialog, null);
                    Window dialogWindow = episodeDialog.getWindow();
                    dialogWindow.setGravity(Gravity.BOTTOM);
                    dialogWindow.setWindowAnimations(R.style.dialogStyle);
                    dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    // The dialog is full width and 400 dp tall, anchored to the bottom of the
                    // screen.
                    lp.height = Tool.dip2px(getApplicationContext(), 400);
                    dialogWindow.setAttributes(lp);
                    episodeDialog.setContentView(view);
                    RecyclerView episodeListView = view.findViewById(R.id.episode_list);
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(VideoInfoActivity.this, EpisodeListAllAdapter.RowNum);
                    episodeListView.setLayoutManager(gridLayoutManager);
                    // The adapter is created once, so a later opening reuses it with the sort
                    // order the user last chose.
                    if (adapter == null) {
                        adapter = new EpisodeListAllAdapter(VideoInfoActivity.this, info);
                    }
                    // The history is pushed on every opening, because updatePlayText refreshes
                    // this adapter only while the dialog is showing.
                    adapter.setPlayHistory(playHistoryEpisode);
                    episodeListView.setAdapter(adapter);

                    final TextView ascTv = view.findViewById(R.id.sort_asc_tv);
                    final TextView descTv = view.findViewById(R.id.sort_desc_tv);
                    final IconicsImageView ascIcon = view.findViewById(R.id.sort_asc_icon);
                    final IconicsImageView descIcon = view.findViewById(R.id.sort_desc_icon);
                    LinearLayout ascll = view.findViewById(R.id.sort_asc);
                    LinearLayout descll = view.findViewById(R.id.sort_desc);
                    // The accent colour marks whichever sort direction the adapter is currently
                    // using.
                    if (!adapter.isSortAsc()) {
                        ascIcon.setColor(getResources().getColor(R.color.textColorGray));
                        ascTv.setTextColor(getResources().getColor(R.color.textColorGray));
                        descIcon.setColor(getResources().getColor(R.color.colorAccent));
                        descTv.setTextColor(getResources().getColor(R.color.colorAccent));
                    } else {
                        ascIcon.setColor(getResources().getColor(R.color.colorAccent));
                        ascTv.setTextColor(getResources().getColor(R.color.colorAccent));
                        descIcon.setColor(getResources().getColor(R.color.textColorGray));
                        descTv.setTextColor(getResources().getColor(R.color.textColorGray));
                    }
                    ascll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the direction that is already active does nothing, so
                            // sortChange only runs on a real switch.
                            if (adapter.isSortAsc()) return;
                            adapter.sortChange();
                            adapter.notifyDataSetChanged();
                            ascIcon.setColor(getResources().getColor(R.color.colorAccent));
                            ascTv.setTextColor(getResources().getColor(R.color.colorAccent));
                            descIcon.setColor(getResources().getColor(R.color.textColorGray));
                            descTv.setTextColor(getResources().getColor(R.color.textColorGray));
                        }
                    });
                    descll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!adapter.isSortAsc()) return;
                            adapter.sortChange();
                            adapter.notifyDataSetChanged();
                            ascIcon.setColor(getResources().getColor(R.color.textColorGray));
                            ascTv.setTextColor(getResources().getColor(R.color.textColorGray));
                            descIcon.setColor(getResources().getColor(R.color.colorAccent));
                            descTv.setTextColor(getResources().getColor(R.color.colorAccent));
                        }
                    });

                    episodeDialog.show();
                } else {
                    // 跳转播放
                    int episodeIndex = episodeCnt - position - 1;
                    Intent intent = new Intent(getApplicationContext(), VideoPlayActivity.class);
                    intent.putExtra("position", episodeIndex);
                    intent.putExtra("video_info", info);
                    // Started for a result so the watched episode can come back through
                    // onActivityResult.
                    startActivityForResult(intent, REQUEST_PLAY);
                }
            }

            @Override
            public void onItemLongClick(View v, int position) {

            }

            @Override
            public void onPositionChanged(int cnt) {

            }
        });

        // The related grid also has vertical scrolling turned off.
        GridLayoutManager rGridLayoutManager = new GridLayoutManager(this, VideoListAdapter.RowNum) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        rGridLayoutManager.setSmoothScrollbarEnabled(true);
        relatedListView.setLayoutManager(rGridLayoutManager);
        relatedAdapter = new VideoListAdapter(this, relatedList);
        relatedListView.setAdapter(relatedAdapter);
        relatedAdapter.setAdapterCallback(new AdapterCallback() {
            @Override
            public void onItemClick(View v, int position) {
                // Reads from info.getRelated() rather than relatedList. Both hold the same items
                // in the same order because relatedList is filled directly from it.
                String id = info.getRelated().get(position).getId();
                String plat = info.getRelated().get(position).getPlatform();
                Intent intent = new Intent(getApplicationContext(), VideoInfoActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("platform", plat);
                intent.putExtra("type", info.getType());
                // Opens the related video in a new instance of this activity and finishes the
                // current one, so the back stack does not grow with each hop.
                startActivity(intent);
                finish();
            }

            @Override
            public void onItemLongClick(View v, int position) {

            }

            @Override
            public void onPositionChanged(int cnt) {

            }
        });

        playTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (info == null || info.getEpisodes() == null || info.getEpisodes().size() == 0) {
                    Toast.makeText(VideoInfoActivity.this, "暂无剧集，无法播放", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(getApplicationContext(), VideoPlayActivity.class);
                intent.putExtra("video_info", info);
                // With no history, playback starts at index 0. Otherwise the one-based episode
                // becomes a zero-based index, so watched episode 3 gives position 2.
                if (playHistoryEpisode == 0) {
                    intent.putExtra("position", 0);
                } else {
                    intent.putExtra("position", playHistoryEpisode - 1);
                }
                startActivityForResult(intent, REQUEST_PLAY);
            }
        });

        collectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collectVideo(true);
            }
        });

        uncollectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collectVideo(false);
            }
        });

        getData();
    }

    /**
     * Loads the video details and fills every part of the screen from the single response.
     */
    private void getData() {
        String id = getIntent().getStringExtra("id");
        String platform = getIntent().getStringExtra("platform");
        type = getIntent().getIntExtra("type",0);

        String tag = "get_video_info";
        // Cancels any request still pending under the same tag before issuing a new one.
        RequestManager.cancelRequest(tag);
        RequestManager.get(tag, RequestUrl.getVideoInfoUrl(type, platform, id), new RequestManager.HttpListener() {
            @Override
            public void onSuccess(Object response) {
                // The response is expected to be the raw JSON body as a String, which Gson maps
                // onto VideoInfo.
                String body = (String) response;
                Gson gson = new Gson();
                info = gson.fromJson(body, VideoInfo.class);

                // Seeds the play history from the server before updatePlayText runs at the end of
                // this callback.
                playHistoryEpisode = info.getWatchedEpisode();

                // The same image is loaded twice: blurred into the background and plain into the
                // cover.
                Picasso.with(VideoInfoActivity.this).load(info.getImage()).transform(new BlurTransformation(getApplicationContext())).into(blurCover);
                Picasso.with(VideoInfoActivity.this).load(info.getImage()).into(cover);
                titleTv.setText(info.getTitle());
                platTv.setText(info.getPlatform());
                // Status 0 and -1 have their own labels; any other value shows the finished label.
                if (info.getStatus() == 0) {
                    statusTv.setText("连载中");
                } else if (info.getStatus() == -1) {
                    statusTv.setText("未知");
                } else {
                    statusTv.setText("已完结");
                }

                // Exactly one of the two collect buttons is visible, matching the collected flag
                // from the server.
                if (info.getCollected()) {
                    collectBtn.setVisibility(View.GONE);
                    uncollectBtn.setVisibility(View.VISIBLE);
                } else {
                    uncollectBtn.setVisibility(View.GONE);
                    collectBtn.setVisibility(View.VISIBLE);
                }

                // The two full-width spaces indent the first line of the description.
                descTv.setText("　　" + info.getDescription());
                int cnt = 0;
                // The first extra fills slot one and every later extra overwrites slot two. With
                // three entries, the third one ends up shown, depending on the map's iteration
                // order.
                for (Map.Entry<String, String> e : info.getExtras().entrySet()) {
                    String key = e.getKey();
                    String value = e.getValue();
                    if (cnt == 0) {
                        extraOneKey.setText(key +"：");
                        extraOneValue.setText(value);
                    } else {
                        extraTwoKey.setText(key +"：");
                        extraTwoValue.setText(value);
                    }
                    cnt++;
                }

                if (info.getEpisodes() != null) {
                    // Reverses a clone rather than info's own list, because the tap handler and
                    // the player index into info's episodes in their original order.
                    List<VideoInfo.VideoEpisode> list = (List<VideoInfo.VideoEpisode>) info.getEpisodes().clone();
                    Collections.reverse(list); // 倒序数据
                    episodeList.addAll(list);
                    mAdapter.notifyDataSetChanged();
                }

                // The related section is hidden only when the list is null; an empty list leaves
                // it visible with no items.
                if (info.getRelated() != null) {
                    relatedView.setVisibility(View.VISIBLE);
                    relatedList.addAll(info.getRelated());
                    relatedAdapter.notifyDataSetChanged();
                } else {
                    relatedView.setVisibility(View.GONE);
                }

                updatePlayText();
                contentView.setVisibility(View.VISIBLE);
                // The content is revealed and the spinner hidden only on success; on failure only
                // a toast is shown.
                loadingView.hide();
            }

            @Override
            public void onFailure(int code, String msg) {
                Toast.makeText(VideoInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends a collect request when flag is true and an uncollect request when it is false, using
     * the platform, id and type from the loaded info.
     */
    private void collectVideo(final boolean flag) {
        String tag = "collect_video";
        RequestManager.post(tag, RequestUrl.getVideoCollectUrl(), RequestUrl.getVideoCollectParams(info.getPlatform(), info.getId(), info.getType(), flag), new RequestManager.HttpListener() {
            @Override
            public void onSuccess(Object response) {
                String msg;
                // The buttons are swapped only after the server confirms, so a failed request
                // leaves them as they were.
                if (flag) {
                    msg = "收藏成功";
                    collectBtn.setVisibility(View.GONE);
                    uncollectBtn.setVisibility(View.VISIBLE);
                } else {
                    msg = "取消收藏成功";
                    uncollectBtn.setVisibility(View.GONE);
                    collectBtn.setVisibility(View.VISIBLE);
                }
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int code, String msg) {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the player that carry data are used; an episode of 0 or a missing
        // extra leaves the history unchanged.
        if (requestCode == REQUEST_PLAY && resultCode == RESULT_OK && data != null) {
            int episode = data.getIntExtra("episode", 0);
            if (episode > 0) {
                playHistoryEpisode = episode;
                updatePlayText();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the button on each return to the screen. Before the data loads, info is null
        // and the button stays disabled.
        updatePlayText();
    }

    /**
     * Enables the play button only when episodes exist, and dims it to 40% opacity otherwise. With
     * a history it labels the button with the episode number and marks that episode in the grids.
     */
    private void updatePlayText() {
        boolean hasEpisodes = info != null && info.getEpisodes() != null && !info.getEpisodes().isEmpty();
        playTextBtn.setEnabled(hasEpisodes);
        playTextBtn.setAlpha(hasEpisodes ? 1f : 0.4f);

        // Without loaded info or a watched episode, the button keeps its layout text and the grids
        // are left untouched.
        if (info == null || playHistoryEpisode == 0) {
            return;
        }
        playTextBtn.setText("第" + playHistoryEpisode + "集");

        mAdapter.setPlayHistory(playHistoryEpisode);
        mAdapter.notifyDataSetChanged();

        // The dialog adapter is refreshed only while it is showing; otherwise it gets the history
        // the next time the dialog opens.
        if(null != episodeDialog && episodeDialog.isShowing()) {
            adapter.setPlayHistory(playHistoryEpisode);
            adapter.notifyDataSetChanged();
        }
    }
}
