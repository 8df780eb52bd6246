/*
 * Plays one live stream and overlays chat messages (danmaku) from the matching platform. The live
 * id, platform and title come from the launching intent. A tagged request fetches the stream info,
 * which picks the player engine and supplies the url and any headers. A handler loop on the main
 * thread samples the play position every few seconds and reloads the stream when it stops moving.
 * An exit broadcast closes the play-report segment and finishes the activity, and onDestroy tears
 * down the loop, receiver, chat client, reporter and player.
 */
package com.pridaria.scumv.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.pridaria.scumv.R;
import com.pridaria.scumv.bean.StreamInfo;
import com.pridaria.scumv.danmaku.BilibiliDanmakuClient;
import com.pridaria.scumv.danmaku.DanmakuClient;
import com.pridaria.scumv.danmaku.DouyinDanmakuClient;
import com.pridaria.scumv.danmaku.DouyuDanmakuClient;
import com.pridaria.scumv.danmaku.HuyaDanmakuClient;
import com.pridaria.scumv.global.Action;
import com.pridaria.scumv.global.Constant;
import com.pridaria.scumv.global.RequestUrl;
import com.pridaria.scumv.util.Encryption;
import com.pridaria.scumv.util.PlayEventReporter;
import com.pridaria.scumv.util.RequestManager;
import com.pridaria.scumv.widget.VideoPlayController;
import com.shuyu.aliplay.AliPlayerManager;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.player.SystemPlayerManager;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView;

import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.exo2.Exo2PlayerManager;

public class LivePlayActivity extends Activity {

    private static final String TAG = "LIVE_PLAY";
    /**
     * Milliseconds between stall checks. With STALL_COUNT_LIMIT at 3, a reload needs three checks
     * in a row without progress, so about 15 seconds of frozen position.
     */
    private static final int STALL_CHECK_INTERVAL = 5000;
    private static final int STALL_COUNT_LIMIT = 3;
    private final Handler stallHandler = new Handler(Looper.getMainLooper());
    /**
     * Position seen at the previous check. It is -1 until the first check, so the first sample
     * while playing always counts as progress.
     */
    private long lastPosition = -1;
    private int stallCount = 0;
    /**
     * The reporter reads play state through this listener. It counts as playing only while the
     * controller exists and is in CURRENT_STATE_PLAYING.
     */
    private final PlayEventReporter playEventReporter = new PlayEventReporter(new PlayEventReporter.PlayStateListener() {
        @Override
        public boolean isPlaying() {
            return mMediaController != null && mMediaController.getCurrentState() == GSYVideoView.CURRENT_STATE_PLAYING;
        }
    });

    // Periodically checks whether the live stream has stalled
    private final Runnable stallChecker = new Runnable() {
        @Override
        public void run() {
            checkStall();
            // The runnable reposts itself after each check, so the loop runs until onDestroy
            // removes all callbacks from stallHandler.
            stallHandler.postDelayed(this, STALL_CHECK_INTERVAL);
        }
    };

    private String liveId;
    private String platform;

    private VideoPlayController mMediaController;

    /**
     * Holds at most one client, chosen by platform in onCreate. It stays null when no platform
     * matches, which onDestroy checks.
     */
    private DanmakuClient danmakuClient;

    private MessageReceiver mMessageReceiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Exo2 is the default engine on Lollipop and later. playVideo may replace it once the
        // stream info names a player type.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PlayerFactory.setPlayManager(Exo2PlayerManager.class);
        }
        GSYVideoType.setRenderType(GSYVideoType.SUFRACE);
        setContentView(R.layout.activity_video_play);

        mMediaController = findViewById(R.id.video_player);
        mMediaController.getTitleTextView().setVisibility(View.VISIBLE);
        mMediaController.setIsTouchWigetFull(false);
        mMediaController.setIsTouchWiget(false);

        // playVideo must run first because it fills liveId and platform from the intent, which the
        // reporter segment and the platform branch below read. The stream request itself completes
        // later.
        playVideo();
        playEventReporter.startSegment(platform, Constant.VideoTypeLive, liveId, 0, null);
        stallHandler.postDelayed(stallChecker, STALL_CHECK_INTERVAL);
        mMessageReceiver = new MessageReceiver();
        // Not exported, so broadcasts from other apps do not reach it. It is unregistered in
        // onDestroy.
        ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter(Action.ExitPlayAction), ContextCompat.RECEIVER_NOT_EXPORTED);

        // "douyu" must match exactly, ignoring case, while the others match as substrings of the
        // lowercased platform, so "bilibili" picks the Bilibili client. The first match wins and
        // only one client is started.
        if(platform != null) {
            if( platform.equalsIgnoreCase("douyu")) {
                startDouyuDanmaku();
            }else if(platform.toLowerCase().contains("huya")) {
                startHuyaDanmaku();
            }else if(platform.toLowerCase().contains("bili")) {
                startBilibiliDanmaku();
            }else if(platform.toLowerCase().contains("douyin")) {
                startDouyinDanmaku();
            }
        }


    }

    private void startDouyuDanmaku() {
        // Each start method turns on the controller's danmaku layer before the client starts. It
        // then forwards only the text of each chat, dropping the nickname.
        mMediaController.startDanmaku();
        danmakuClient = new DouyuDanmakuClient(liveId, new DouyuDanmakuClient.DanmakuListener() {
            @Override
            public void onChat(String nickname, String content) {
                mMediaController.addDanmaku(content);
            }

            @Override
            public void onConnect() {
                Toast.makeText(getApplicationContext(), "弹幕已连接", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
        danmakuClient.start();
    }

    private void startHuyaDanmaku() {
        mMediaController.startDanmaku();
        danmakuClient = new HuyaDanmakuClient(liveId, new HuyaDanmakuClient.DanmakuListener() {
            @Override
            public void onChat(String nickname, String content) {
                mMediaController.addDanmaku(content);
            }

            @Override
            public void onConnect() {
                Toast.makeText(getApplicationContext(), "弹幕已连接", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
        danmakuClient.start();
    }

    private void startBilibiliDanmaku() {
        mMediaController.startDanmaku();
        danmakuClient = new BilibiliDanmakuClient(liveId, new BilibiliDanmakuClient.DanmakuListener() {
            @Override
            public void onChat(String nickname, String content) {
                mMediaController.addDanmaku(content);
            }

            @Override
            public void onConnect() {
                Toast.makeText(getApplicationContext(), "弹幕已连接", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
        danmakuClient.start();
    }

    private void startDouyinDanmaku() {
        mMediaController.startDanmaku();
        // Unlike the other clients, the Douyin client also receives this activity as a Context.
        danmakuClient = new DouyinDanmakuClient(this, liveId, new DouyinDanmakuClient.DanmakuListener() {
            @Override
            public void onChat(String nickname, String content) {
                mMediaController.addDanmaku(content);
            }

            @Override
            public void onConnect() {
                Toast.makeText(getApplicationContext(), "弹幕已连接", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
        danmakuClient.start();
    }

    private void playVideo() {
        Intent intent = getIntent();
        liveId = intent.getStringExtra("id");
        platform = intent.getStringExtra("platform");
        String title = intent.getStringExtra("title");
        // The tag lets onDestroy cancel this request. checkStall also calls this method to reload,
        // which reads the same intent extras again.
        RequestManager.get("get_live_stream", RequestUrl.getLiveStreamUrl(platform, liveId), new RequestManager.HttpListener() {
            @Override
            public void onSuccess(Object data) {
                String result = (String)data;
                Gson gson = new Gson();
                StreamInfo streamInfo = gson.fromJson(result, StreamInfo.class);

                // Type 1 selects the system player, 2 Ijk, 3 Exo2 and 4 Ali; any other value falls
                // back to Ijk. Below Lollipop, Ijk is used whatever the type, so type 0 or 5 also
                // ends up on Ijk.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if(streamInfo.getPlayerType() == 1) {
                        PlayerFactory.setPlayManager(SystemPlayerManager.class);
                    }else if(streamInfo.getPlayerType() == 2){
                        PlayerFactory.setPlayManager(IjkPlayerManager.class);
                    }
                    else if(streamInfo.getPlayerType() == 3){
                        PlayerFactory.setPlayManager(Exo2PlayerManager.class);
                    }
                    else if(streamInfo.getPlayerType() == 4){
                        PlayerFactory.setPlayManager(AliPlayerManager.class);
                    }else {
                        PlayerFactory.setPlayManager(IjkPlayerManager.class);
                    }
                }else {
                    PlayerFactory.setPlayManager(IjkPlayerManager.class);
                }
                try {
                    String playurl = streamInfo.getUrl();
                    // The url from the response goes through Encryption.desEncrypt before
                    // playback. An exception there or in setUp lands in the catch, which shows a
                    // toast instead of playing.
                    playurl = Encryption.desEncrypt(playurl);
                    if(streamInfo.getHeaders() == null) {
                        mMediaController.setUp(
                                playurl, false, title);
                    }else {
                        HashMap<String,String> headers = new HashMap<>();
                        for(Map.Entry<String,String> entry: streamInfo.getHeaders().entrySet()){
                            // Each header value is stored with one leading space before its text;
                            // for example, a value "abc" is passed as " abc".
                            headers.put(entry.getKey(), " " +entry.getValue());
                        }
                        mMediaController.setUp(playurl, false, null, headers, title);
                    }
                    mMediaController.startPlayLogic();
                }catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "播放异常，请联系管理员！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int errorType, String message) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Callbacks are removed first so the stall loop cannot call playVideo after the player is
        // released below.
        stallHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mMessageReceiver);
        if (danmakuClient != null) {
            danmakuClient.stop();
            danmakuClient = null;
        }
        mMediaController.stopDanmaku();
        playEventReporter.release();
        mMediaController.release();
        RequestManager.cancelRequest("get_live_stream");

    }

    /**
     * Runs on every tick of stallChecker and reloads the stream once the position has failed to
     * advance for STALL_COUNT_LIMIT checks in a row while playing.
     */
    private void checkStall() {
        if (mMediaController == null) {
            return;
        }

        int playState = mMediaController.getCurrentState();
        long position = mMediaController.getCurrentPositionWhenPlaying();

        // Any state other than playing resets the count and moves the baseline, so only a freeze
        // during continuous playing is counted.
        if (playState != GSYVideoView.CURRENT_STATE_PLAYING) {
            stallCount = 0;
            lastPosition = position;
            return;
        }

        if (position > lastPosition) {
            stallCount = 0;
        } else if (lastPosition > 0) {
            stallCount++;
        }
        lastPosition = position;

        if (stallCount >= STALL_COUNT_LIMIT) {
            // The count is reset before reloading, so another full run of stuck checks is needed
            // before the next reload. The current media player is released before playVideo sets
            // up again.
            stallCount = 0;
            Log.w(TAG, "position stuck, reload live stream");
            Toast.makeText(getApplicationContext(), "直播卡顿，正在重连", Toast.LENGTH_SHORT).show();
            GSYVideoManager.instance().releaseMediaPlayer();
            playVideo();
        }
    }

    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // 内容扩展到状态栏区域

                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // 隐藏导航栏和状态栏，内容会扩充到StatusBar和NavigationBar区域，交互操作会被第一次点击清屏事件取代

                | View.SYSTEM_UI_FLAG_FULLSCREEN// 全屏模式，状态栏将会隐藏，注意与WindowManager.LayoutParams.FLAG_FULLSCREEN的区别

                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 隐藏虚拟按键，内容不会扩充

                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); // 沉浸模式，交互不会被清屏事件取代，拉出状态栏显示一段时间后消失
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume so the full-screen flags are set again each time the activity
        // comes back to the foreground.
        hideSystemUI();
    }

    public class MessageReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch(action){
                case Action.ExitPlayAction:
                    // The reporter's segment is closed before finishing. onDestroy then releases
                    // the reporter.
                    playEventReporter.endSegment();
                    finish();
                    break;
                default:
                    break;
            }
        }

    }
}
