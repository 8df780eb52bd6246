/*
 * Builds the account page: a user header with login state and an unread-message badge, shortcuts
 * to messages and the video collection, a logout button, and two horizontal rows of recent video
 * and live history. Login state is read from Config each time. showLoginInfo redraws the header
 * and showHistory reloads the rows; both run after a login broadcast and after logout, while
 * onResume runs showHistory alone. The two rows are filled by separate requests, and each reply
 * rebuilds one list and then calls updateHistoryVisibility to show or hide the sections. The lists
 * belong to the fragment, are shared with their adapters, and the adapters are notified after each
 * change.
 */
package com.pridaria.scumv.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;
import com.pridaria.scumv.R;
import com.pridaria.scumv.activity.LivePlayActivity;
import com.pridaria.scumv.activity.LoginActivity;
import com.pridaria.scumv.activity.MessageActivity;
import com.pridaria.scumv.activity.VideoCollectionActivity;
import com.pridaria.scumv.activity.VideoInfoActivity;
import com.pridaria.scumv.adapter.AdapterCallback;
import com.pridaria.scumv.adapter.LiveHistoryAdapter;
import com.pridaria.scumv.adapter.VideoHistoryAdapter;
import com.pridaria.scumv.bean.HistoryItem;
import com.pridaria.scumv.bean.LivePlayHisory;
import com.pridaria.scumv.bean.UserInfo;
import com.pridaria.scumv.bean.VideoPlayHisory;
import com.pridaria.scumv.global.Action;
import com.pridaria.scumv.global.Config;
import com.pridaria.scumv.global.Constant;
import com.pridaria.scumv.global.RequestUrl;
import com.pridaria.scumv.util.Cache;
import com.pridaria.scumv.util.RequestManager;

import java.util.ArrayList;
import java.util.List;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class MyFragment extends Fragment {

    public static final String TAG = "my";
    private RoundedImageView avatar;
    private TextView userNameTv;
    private TextView descTv;
    private LinearLayout videoCollect;
    private LinearLayout messageList;
    private LinearLayout exitBtn;
    private LinearLayout exitView;
    /**
     * historyView wraps both rows, while videoHistoryView and liveHistoryView each wrap one;
     * showHistory and updateHistoryVisibility decide which are visible.
     */
    private LinearLayout historyView, videoHistoryView, liveHistoryView;
    private RecyclerView videoListView, liveListView;

    private MessageReceiver mMessageReceiver;
    /**
     * Both lists are shared with their adapters and are only cleared and refilled in place.
     */
    private List<VideoPlayHisory> videoList = new ArrayList<>();
    private List<LivePlayHisory> liveList = new ArrayList<>();
    private VideoHistoryAdapter videoAdapter;
    private LiveHistoryAdapter liveAdapter;
    /**
     * The badge last made by showLoginInfo, or null until one is made; it is hidden before every
     * header redraw.
     */
    private Badge messageBadge;

    public MyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        avatar = view.findViewById(R.id.avatar);
        userNameTv = view.findViewById(R.id.user_name);
        descTv = view.findViewById(R.id.desc);
        videoCollect = view.findViewById(R.id.video_collect);
        messageList = view.findViewById(R.id.message_list);
        exitBtn = view.findViewById(R.id.exit);
        exitView = view.findViewById(R.id.exit_view);
        historyView = view.findViewById(R.id.history_view);
        videoHistoryView = view.findViewById(R.id.video_history_view);
        liveHistoryView = view.findViewById(R.id.live_history_view);
        videoListView = view.findViewById(R.id.video_list);
        liveListView = view.findViewById(R.id.live_list);

        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Action.UserLoginAction);
        // Listens for the login broadcast so the header and history refresh after LoginActivity
        // finishes. It is removed in onDestroyView.
        ContextCompat.registerReceiver(getContext(), mMessageReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // initView draws only the header; the history rows are first loaded by onResume.
        initView();
        return view;
    }

    private void initView() {

        showLoginInfo();

        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder normalDialog =
                        new AlertDialog.Builder(getContext());
                normalDialog.setTitle("退出登录");
                normalDialog.setMessage("你确定要退出登录吗？");
                normalDialog.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The token and user info are cleared before the redraw so that
                                // isLogin reads false; showHistory then empties both rows and
                                // hides the history panel without sending requests.
                                Cache.deleteUserToken();
                                Config.setUserInfo(null);
                                showLoginInfo();
                                showHistory();
                            }
                        });
                normalDialog.setNegativeButton("关闭",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                normalDialog.show();
            }
        });

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the login screen only when logged out; when logged in, tapping the avatar
                // does nothing.
                if (!Config.isLogin()) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        messageList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message and collection shortcuts both need a login and otherwise only show a
                // toast.
                if (Config.isLogin()) {
                    Intent intent = new Intent(getActivity(), MessageActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                }
            }
        });

        videoCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Config.isLogin()) {
                    Intent intent = new Intent(getActivity(), VideoCollectionActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Each RecyclerView gets its own layout manager, because one LayoutManager cannot be
        // attached to two RecyclerViews.
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        videoListView.setLayoutManager(llm);

        videoAdapter = new VideoHistoryAdapter(getContext(), videoList);
        videoListView.setAdapter(videoAdapter);
        videoAdapter.setAdapterCallback(new AdapterCallback() {
            @Override
            public void onItemClick(View view, int position) {
                String id = videoList.get(position).getId();
                String plat = videoList.get(position).getPlatform();
                // The type comes from the history record, so the detail screen opens with whatever
                // type that entry had.
                int type = videoList.get(position).getType();
                Intent intent = new Intent(getContext(), VideoInfoActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("platform", plat);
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

        LinearLayoutManager llm2 = new LinearLayoutManager(getContext());
        llm2.setOrientation(LinearLayoutManager.HORIZONTAL);
        liveListView.setLayoutManager(llm2);

        liveAdapter = new LiveHistoryAdapter(getContext(), liveList);
        liveListView.setAdapter(liveAdapter);
        liveAdapter.setAdapterCallback(new AdapterCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // A live entry opens the player directly with its id, platform and title.
                Intent intent = new Intent(getContext(), LivePlayActivity.class);
                intent.putExtra("id", liveList.get(position).getId());
                intent.putExtra("platform", liveList.get(position).getPlatform());
                intent.putExtra("title", liveList.get(position).getTitle());
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }

            @Override
            public void onPositionChanged(int position) {

            }
        });

    }

    /**
     * Called from onResume, from the login broadcast and after logout. Both rows are emptied at
     * once so entries from the previous state never stay on screen while new replies are pending.
     * When logged out, the panel is hidden and nothing is requested; when logged in, both requests
     * go out.
     */
    private void showHistory() {
        // Replies still due from an earlier call belong to the earlier login state.
        RequestManager.cancelRequest("get_video_history");
        RequestManager.cancelRequest("get_live_history");
        videoList.clear();
        liveList.clear();
        videoAdapter.notifyDataSetChanged();
        liveAdapter.notifyDataSetChanged();
        if (!Config.isLogin()) {
            historyView.setVisibility(View.GONE);
            return;
        }
        // The panel is shown before any reply arrives, and updateHistoryVisibility may hide it
        // again once the replies are in.
        historyView.setVisibility(View.VISIBLE);
        getVideoHistory();
        getLiveHistory();
    }

    private void getVideoHistory() {
        RequestManager.get("get_video_history", RequestUrl.getRecentlyWatchHistory(), new RequestManager.HttpListener() {
            @Override
            public void onSuccess(Object o) {
                String result = (String)o;
                Gson gson = new Gson();
                List<HistoryItem> data = gson.fromJson(result, new TypeToken<List<HistoryItem>>() {}.getType());
                // The list is rebuilt from this reply alone, so a reply replaces the row's
                // contents rather than adding to them.
                videoList.clear();
                if (data != null) {
                    for (HistoryItem item : data) {
                        if (item.getContent_info() == null) {
                            continue;
                        }
                        // entries with a nickname are live rooms, not videos
                        if (item.getType() != Constant.VideoTypeLive && item.getContent_info().getNickname() == null) {
                            VideoPlayHisory videoItem = new VideoPlayHisory();
                            videoItem.setId(item.getVid());
                            videoItem.setPlatform(item.getPlatform());
                            videoItem.setType(item.getType());
                            videoItem.setImage(item.getContent_info().getCover());
                            videoItem.setTitle(item.getContent_info().getTitle());
                            videoItem.setWatched(item.getEpisode());
                            videoList.add(videoItem);
                        }

                    }
                }
                videoAdapter.notifyDataSetChanged();
                updateHistoryVisibility();
            }

            @Override
            public void onFailure(int errorType, String message) {
                // On failure the list stays as showHistory cleared it, so the video row ends up
                // hidden.
                updateHistoryVisibility();
            }
        });
    }

    private void getLiveHistory() {
        // Asks for the live type with the arguments 10 and 0. Unlike the video reply, entries here
        // are filtered only by content info, not by type or nickname.
        RequestManager.get("get_live_history", RequestUrl.getHistoryList(Constant.VideoTypeLive, 10, 0), new RequestManager.HttpListener() {
            @Override
            public void onSuccess(Object o) {
                String result = (String)o;
                Gson gson = new Gson();
                List<HistoryItem> data = gson.fromJson(result, new TypeToken<List<HistoryItem>>() {}.getType());
                liveList.clear();
                if (data != null) {
                    for (HistoryItem item : data) {
                        if (item.getContent_info() == null) {
                            continue;
                        }
                        LivePlayHisory liveItem = new LivePlayHisory();
                        liveItem.setId(item.getVid());
                        liveItem.setPlatform(item.getPlatform());
                        liveItem.setTitle(item.getContent_info().getTitle());
                        liveItem.setCover(item.getContent_info().getCover());
                        liveItem.setAvatar(item.getContent_info().getAvatar());
                        liveItem.setNickname(item.getContent_info().getNickname());
                        liveList.add(liveItem);
                    }
                }
                liveAdapter.notifyDataSetChanged();
                updateHistoryVisibility();
            }

            @Override
            public void onFailure(int errorType, String message) {
                updateHistoryVisibility();
            }
        });
    }

    /**
     * Replies can arrive after the fragment is detached, so nothing is changed then. For example,
     * 3 videos and no live entries show the video row, hide the live row and keep the panel; with
     * both lists empty, the panel is hidden.
     */
    private void updateHistoryVisibility() {
        if (!isAdded()) {
            return;
        }
        videoHistoryView.setVisibility(videoList.isEmpty() ? View.GONE : View.VISIBLE);
        liveHistoryView.setVisibility(liveList.isEmpty() ? View.GONE : View.VISIBLE);
        historyView.setVisibility(videoList.isEmpty() && liveList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void showLoginInfo() {
        // The old badge is hidden first, so a count from an earlier login does not remain after
        // logout or once the count reaches zero.
        if (messageBadge != null) {
            messageBadge.hide(false);
        }
        if (Config.isLogin()) {
            // A true isLogin is taken to mean that Config.userInfo and its info are set.
            UserInfo user = Config.userInfo.getInfo();
            descTv.setText("您已累计观看" + user.getPlayTimeHour() + "小时");
            userNameTv.setText(user.getNickname());
            avatar.setImageResource(R.drawable.avatar_login);
            // A badge exists only for a positive count; each redraw binds a new QBadgeView to
            // messageList and replaces the stored reference.
            if (user.getMessageCount() > 0) {
                messageBadge = new QBadgeView(getContext()).bindTarget(messageList)
                        .setBadgeNumber(user.getMessageCount())
                        .setBadgeTextColor(getResources().getColor(R.color.textWhite))
                        .setBadgeBackgroundColor(getResources().getColor(R.color.colorDanger))
                        .setBadgeGravity(Gravity.END | Gravity.CENTER_VERTICAL)
                        .setGravityOffset(15, 0, true)
                        .setOnDragStateChangedListener(new Badge.OnDragStateChangedListener() {
                            @Override
                            public void onDragStateChanged(int dragState, Badge badge, View targetView) {
                                // dragging the badge away marks the messages as read
                                if (dragState == STATE_SUCCEED) {
                                    readMessages();
                                }
                            }
                        });
            }
            exitView.setVisibility(View.VISIBLE);
        } else {
            descTv.setText(R.string.login_desc);
            userNameTv.setText("请登录");
            avatar.setImageResource(R.drawable.avatar_no_login);
            exitView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends one GET to the message-read URL and ignores the reply body; only a failure is shown,
     * as a toast. The count stored in the user info is not changed here.
     */
    private void readMessages() {
        RequestManager.get("read_messge", RequestUrl.getMessageReadUrl(), new RequestManager.HttpListener() {
            @Override
            public void onSuccess(Object o) {
            }

            @Override
            public void onFailure(int errorType, String message) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so each created view registers once and
        // unregisters once.
        getActivity().unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads both history rows every time the fragment resumes, for example after returning
        // from another activity.
        showHistory();
    }

    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Action.UserLoginAction: {
                    // After a login, the header is redrawn and both history rows are reloaded for
                    // the new login state.
                    showLoginInfo();
                    showHistory();
                    break;
                }
            }
        }
    }
}
