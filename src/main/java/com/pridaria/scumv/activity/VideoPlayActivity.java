/*
 * Plays a series' episodes one after another in a full-screen player, starting from the index
 * passed in the intent. For that episode it requests stream info, either plays the decrypted URL
 * directly or first fetches the page and posts it to a parse endpoint, and then starts the player.
 * Before starting, m3u8 sources are probed on a worker thread, and a per-URL preference cache
 * records the choice: 1 for soft decoding, 2 for hard. On the hard path, an 8-second watchdog
 * switches once to ijk soft decoding. Completion advances to the next episode, guarded by the
 * loading flag, and progress callbacks feed the play-time reporter and the subtitle overlay.
 */
package com.pridaria.scumv.activity;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridaria.scumv.R;
import com.pridaria.scumv.adapter.VideoSubtitle;
import com.pridaria.scumv.bean.StreamInfo;
import com.pridaria.scumv.bean.VideoInfo;
import com.pridaria.scumv.global.RequestUrl;
import com.pridaria.scumv.util.CodecProbe;
import com.pridaria.scumv.util.Encryption;
import com.pridaria.scumv.util.PlayEventReporter;
import com.pridaria.scumv.util.RequestManager;
import com.pridaria.scumv.widget.VideoPlayController;
import com.shuyu.aliplay.AliPlayerManager;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.player.SystemPlayerManager;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.exo2.Exo2PlayerManager;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoPlayActivity extends Activity {

    private static final String TAG = "VIDEO_PLAY_ACTIVITY";

    private VideoPlayController mMediaController;

    /**
     * Index into videoInfo's episode list for the episode now playing; onAutoComplete increments
     * it and onBackPressed reports that episode back.
     */
    private int pos=0;
    /**
     * Start offset in milliseconds, taken from the stream info's duration field; startPlay seeks
     * to 10 s before it when that is positive.
     */
    private int resumePosition;

    /**
     * Set when an automatic advance begins and cleared when the next stream request or parse
     * resolves, so repeated completion callbacks cannot advance twice.
     */
    private boolean loading;

    //10bit 兜底：硬解黑屏/无画面 -> 自动切 ijk 软解重试一次（每次播放最多一次）
    private boolean softRetried = false;

    //播放过程中异常（黑屏类问题或播放异常），用于决定是否切 ijk 软解重试
    private boolean playError = false;

    //硬解看门狗：起播 8 秒后已有缓冲却仍无画面，判定硬解黑屏
    private final Handler watchdogHandler = new Handler(Looper.getMainLooper());

    /**
     * Read from the intent and may be null; playVideo then shows a toast and finishes the
     * activity.
     */
    private VideoInfo videoInfo;

    //字幕
    private List<VideoSubtitle> subtitles = new ArrayList<>();

    //播放上报计时器（按剧集分段计算播放时长）
    private final PlayEventReporter playEventReporter = new PlayEventReporter(
            new PlayEventReporter.PlayStateListener() {
                @Override
                public boolean isPlaying() {
                    // Lets the reporter count time only while the player is in the playing state,
                    // not while it is paused or buffering.
                    return mMediaController != null
                            && mMediaController.getCurrentState() == GSYVideoView.CURRENT_STATE_PLAYING;
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The episode index defaults to 0; an out-of-range value is rejected in playVideo, not
        // here.
        pos = getIntent().getIntExtra("position", 0);
        videoInfo = (VideoInfo) getIntent().getSerializableExtra("video_info");

        // Hard-decode options are applied before the view exists; startPlay replaces them on every
        // play to match the decode path chosen.
        GSYVideoManager.instance().setOptionModelList(buildOptions(false));
        GSYVideoType.setRenderType(GSYVideoType.SUFRACE);

        setContentView(R.layout.activity_video_play);

        mMediaController = findViewById(R.id.video_player);
        mMediaController.getTitleTextView().setVisibility(View.VISIBLE);
        mMediaController.setIsTouchWigetFull(false);
        mMediaController.setIsTouchWiget(true);
        //监听
        mMediaController.setVideoAllCallBack(new VideoAllCallBack() {
            @Override
            public void onStartPrepared(String url, Object... objects) {
            }

            @Override
            public void onPrepared(String url, Object... objects) {
                // A segment starts only if none is open and the index is valid, so a second
                // prepare for the same episode does not restart timing.
                if (!playEventReporter.isActive() && videoInfo != null && videoInfo.getEpisodes() != null
                        && pos < videoInfo.getEpisodes().size()) {
                    VideoInfo.VideoEpisode episode = videoInfo.getEpisodes().get(pos);
                    playEventReporter.startSegment(videoInfo.getPlatform(), videoInfo.getType(),
                            videoInfo.getId(), episode.getEpisode(), episode.getId());
                }
            }

            @Override
            public void onClickStartIcon(String url, Object... objects) {
            }

            @Override
            public void onClickStartError(String url, Object... objects) {
            }

            @Override
            public void onClickStop(String url, Object... objects) {
            }

            @Override
            public void onClickStopFullscreen(String url, Object... objects) {
            }

            @Override
            public void onClickResume(String url, Object... objects) {
            }

            @Override
            public void onClickResumeFullscreen(String url, Object... objects) {
            }

            @Override
            public void onClickSeekbar(String url, Object... objects) {
            }

            @Override
            public void onClickSeekbarFullscreen(String url, Object... objects) {
            }

            @Override
            public void onAutoComplete(String url, Object... objects) {
                // Drops completion callbacks that arrive while the next episode is still loading.
                if (loading) {
                    return;
                }
                // The finished episode's segment is closed before pos changes, so its time is
                // charged to the right episode.
                playEventReporter.endSegment();
                loading = true;
                // Example: with 10 episodes and pos 9, only the last-episode toast is shown and
                // nothing else plays.
                if ((pos + 1) == videoInfo.getEpisodes().size()) {
                    Toast.makeText(VideoPlayActivity.this.getApplicationContext(), "已经看到最后一集....", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(VideoPlayActivity.this.getApplicationContext(), "正在播放下一集....", Toast.LENGTH_SHORT).show();
                    pos = pos + 1;
                    // The old player is released before playVideo requests the next stream, so the
                    // next setUp starts from a fresh player.
                    GSYVideoManager.instance().releaseMediaPlayer();
                    playVideo();
                }
            }

            @Override
            public void onComplete(String url, Object... objects) {
            }

            @Override
            public void onEnterFullscreen(String url, Object... objects) {
            }

            @Override
            public void onQuitFullscreen(String url, Object... objects) {
            }

            @Override
            public void onQuitSmallWidget(String url, Object... objects) {
            }

            @Override
            public void onEnterSmallWidget(String url, Object... objects) {
            }

            @Override
            public void onTouchScreenSeekVolume(String url, Object... objects) {
            }

            @Override
            public void onTouchScreenSeekPosition(String url, Object... objects) {
            }

            @Override
            public void onTouchScreenSeekLight(String url, Object... objects) {
            }

            @Override
            public void onPlayError(String url, Object... objects) {
                // Read by the watchdog in startPlay; an error on the hard path triggers the
                // soft-decode retry even if playback had started.
                playError = true;
                Toast.makeText(VideoPlayActivity.this.getApplicationContext(), "播放异常，请联系管理员！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onClickStartThumb(String url, Object... objects) {
            }

            @Override
            public void onClickBlank(String url, Object... objects) {
            }

            @Override
            public void onClickBlankFullscreen(String url, Object... objects) {
            }
        });
        //进度回调：累计播放时长 + 字幕
        mMediaController.setGSYVideoProgressListener(new GSYVideoProgressListener() {
            @Override
            public void onProgress(long progress, long secProgress, long currentPosition, long duration) {
                // The player reports milliseconds, but the reporter takes whole seconds, e.g.
                // 65400 ms becomes 65.
                playEventReporter.updateDuration(currentPosition / 1000);
                String subtitle = getSubtitle(currentPosition);
                mMediaController.showSubtitle(subtitle);
            }
        });
        mMediaController.setSeekRatio(10);
        mMediaController.setReleaseWhenLossAudio(false);
        playVideo();
    }

    private void playVideo() {
        // Guards every later get(pos); an empty list, a null list or an index outside 0..size-1
        // ends the activity.
        if (videoInfo==null || videoInfo.getEpisodes()==null || videoInfo.getEpisodes().isEmpty()
                || pos<0 || pos>=videoInfo.getEpisodes().size()){
            Toast.makeText(getApplicationContext(), "暂无剧集，无法播放", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        final VideoInfo.VideoEpisode episode = videoInfo.getEpisodes().get(pos);
        //获取视频播放地址
        RequestManager.get(TAG, RequestUrl.getVideoStreamUrl(videoInfo.getType(), videoInfo.getPlatform(), videoInfo.getId(), episode.getId(), episode.getEpisode()), new RequestManager.HttpListener() {
            @Override
            public void onSuccess(Object response) {
                String jsonData = (String) response;
                Log.i("PlayUrl", jsonData);
                Gson gson = new Gson();
                // The response is cast straight to String and parsed into StreamInfo, and the URL,
                // player type, start offset, headers and flags all come from it.
                final StreamInfo streamInfo = gson.fromJson(jsonData, StreamInfo.class);

                String playurl = streamInfo.getUrl();
                String title = episode.getTitle();

                // Player type 1 uses the system player, 2 ijk, 3 Exo2 and 4 Ali, and any other
                // value falls back to ijk. Below Lollipop, ijk is always used. startPlay can still
                // force ijk later for soft decoding.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (streamInfo.getPlayerType() == 1){
                        PlayerFactory.setPlayManager(SystemPlayerManager.class);
                    }else if (streamInfo.getPlayerType() == 2){
                        PlayerFactory.setPlayManager(IjkPlayerManager.class);
                    }else if (streamInfo.getPlayerType() == 3){
                        PlayerFactory.setPlayManager(Exo2PlayerManager.class);
                    }else if (streamInfo.getPlayerType() == 4){
                        PlayerFactory.setPlayManager(AliPlayerManager.class);
                    }else {
                        PlayerFactory.setPlayManager(IjkPlayerManager.class);
                    }
                }else {
                    PlayerFactory.setPlayManager(IjkPlayerManager.class);
                }

                resumePosition = streamInfo.getDuration();
                try {
                    // If decryption throws, the exception is printed and the undecrypted URL is
                    // played as received.
                    playurl = Encryption.desEncrypt(playurl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.i("PlayUrl", playurl);

                // When no parse is needed, loading is cleared here. Otherwise it is cleared in the
                // parse callbacks, once playback starts or the parse fails.
                if (!streamInfo.getNeedParse()){ //不需要二次解析
                    playVideo(playurl, streamInfo.getHeaders(), episode.getEpisode(), title);
                    loading = false;
                } else {
                    parseVideoUrl(videoInfo.getPlatform(), playurl, episode.getEpisode(), episode.getTitle(), streamInfo.getHeaders());
                }

                //字幕
                subtitles = new ArrayList<>();
                // subtitles is reset to empty just before this, so lines from the previous episode
                // never show while this request is pending or after it fails.
                if (streamInfo.getSubtitle()){
                    //获取视频字幕
                    RequestManager.get(TAG, RequestUrl.getVideoSubtitleUrl(videoInfo.getType(), videoInfo.getPlatform(), videoInfo.getId(), episode.getId(), episode.getEpisode()), new RequestManager.HttpListener() {
                        @Override
                        public void onSuccess(Object response) {
                            List<VideoSubtitle> resList = new ArrayList<>();
                            String jsonData = (String) response;
                            Gson gson = new Gson();
                            // The whole list replaces the field in one assignment; getSubtitle
                            // reads whichever list is current on each progress tick.
                            resList = gson.fromJson(jsonData, new TypeToken<List<VideoSubtitle>>() { }.getType());
                            subtitles = resList;
                        }

                        @Override
                        public void onFailure(int statusCode, String error_msg) {
                            Toast.makeText(VideoPlayActivity.this.getApplicationContext(), "获取视频字幕失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                // Clears loading so a later completion can try to advance again.
                loading = false;
                Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Two-step resolution: fetches the page body at getUrl with the stream headers, posts that
     * body with the platform to the parse endpoint, and plays the decrypted URL it returns. A
     * failure at either step clears loading and shows the error message.
     */
    private void parseVideoUrl(String plat, String getUrl, final int episode, final String title, final HashMap<String, String> headers) {
        RequestManager.getBody(TAG, getUrl, headers, new RequestManager.HttpListener() {
            @Override
            public void onSuccess(Object response) {
                String htmlData = (String) response;
                Log.i("html", htmlData);

                // The inner request uses its own tag rather than TAG, so it is tracked separately
                // from the activity's other requests.
                RequestManager.post("video_parse", RequestUrl.getVideoParseUrl(), RequestUrl.getVideoParseParams(plat, htmlData), new RequestManager.HttpListener() {
                    @Override
                    public void onSuccess(Object response) {
                        String jsonData = (String) response;
                        Log.i("PlayUrl", jsonData);
                        Gson gson = new Gson();
                        StreamInfo streamInfo = gson.fromJson(jsonData, StreamInfo.class);
                        String playurl = streamInfo.getUrl();

                        try {
                            playurl = Encryption.desEncrypt(playurl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.i("PlayUrl", playurl);

                        // Uses the headers from the parse response, not the ones used to fetch the
                        // page.
                        VideoPlayActivity.this.playVideo(playurl, streamInfo.getHeaders(), episode, title);
                        loading = false;
                    }

                    @Override
                    public void onFailure(int statusCode, String error_msg) {
                        loading = false;
                        Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override
            public void onFailure(int statusCode, String error_msg) {
                loading = false;
                Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private String getVideoConcatFile(List<StreamInfo.Segment> urlList) {
        String resConcatFile = "";
        try {
            File concatFile = File.createTempFile("ScumTV", ".ffconcat", getCacheDir());
            FileOutputStream outputStream = new FileOutputStream(concatFile);

            outputStream.write("ffconcat version 1.0\r\n".getBytes());

            for (StreamInfo.Segment seg : urlList) {
                String playurl = seg.getUrl();
                String urlItem = "file '" + playurl + "'\r\n";
                // Segment durations are in milliseconds and written as seconds, e.g. 4500 becomes
                // "duration 4.5".
                String durationItem = "duration " + (float)seg.getDuration() / 1000 + "\r\n";
                outputStream.write(urlItem.getBytes());
                outputStream.write(durationItem.getBytes());
            }

            outputStream.flush();
            outputStream.close();
            resConcatFile = concatFile.getAbsolutePath();
            // The temp file is only marked for deletion when the VM exits, so it stays available
            // to the player while the app runs.
            concatFile.deleteOnExit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If writing fails, resConcatFile is still empty and the result is just the scheme prefix.
        return "file://" + resConcatFile;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending watchdog checks are removed first so none runs against a released player.
        watchdogHandler.removeCallbacksAndMessages(null);
        playEventReporter.release();
        mMediaController.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only from the playing state; no resume is issued in onResume.
        if (mMediaController != null && mMediaController.getCurrentState() == GSYVideoView.CURRENT_STATE_PLAYING) {
            mMediaController.onVideoPause();
        }
    }

    @Override
    public void onBackPressed() {
        // Returns the current episode number to the caller when the index is valid; otherwise the
        // result is left unset.
        if (videoInfo != null && videoInfo.getEpisodes() != null && pos < videoInfo.getEpisodes().size()) {
            VideoInfo.VideoEpisode episode = videoInfo.getEpisodes().get(pos);
            Intent resultIntent = new Intent();
            resultIntent.putExtra("episode", episode.getEpisode());
            setResult(RESULT_OK, resultIntent);
        }
        super.onBackPressed();
    }

    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        // Re-applied on every resume; the sticky immersive flag lets swiped-in bars hide again by
        // themselves.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUI();
    }

    //构建 ijk 播放参数；softDecode=true 为 10bit 软解兜底（关硬解、开多线程解码 + 跳环路滤波）
    private List<VideoOptionModel> buildOptions(boolean softDecode) {
        List<VideoOptionModel> list = new ArrayList<>();
        list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "safe", 0));
        //concat拼接
        list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "protocol_whitelist", "async,cache,crypto,file,http,https,ijkhttphook,ijkinject,ijklivehook,ijklongurl,ijksegment,ijktcphook,pipe,rtp,tcp,tls,udp,ijkurlhook,data"));
        //每次都重新请求
        list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1));
        //精确seek
        list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1));
        if (softDecode) {
            //多线程解码，按核数限 2~6
            int threads = Math.max(2, Math.min(6, Runtime.getRuntime().availableProcessors()));
            // The thread count follows the cores, clamped to 2..6: 8 cores give 6, 4 give 4 and 1
            // gives 2.
            list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_CODEC, "threads", threads));
            list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0));
            list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1));
            list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48));
            list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_CODEC, "fast", 1));
            // 加大缓冲，短暂抖动时靠缓冲兜底
            list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", 30000));
            list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 1));
        }
        return list;
    }

    /**
     * 起播入口：m3u8 源先探测编码，10bit 且硬件不支持（非 TV 设备）时走 ijk 软解兜底。
     * 探测结果按 codecKey 缓存（1=软解，2=硬解），免重复探测。
     */
    private void playVideo(final String playurl, final HashMap<String, String> headers, final int episode, final String title) {
        // Both flags are reset per play request, so each new URL can have one soft retry of its
        // own.
        softRetried = false;
        playError = false;
        // The key groups URLs by host and leading path, so one probe result covers other files
        // from the same source.
        final String host = codecKey(playurl);
        int cached = codecCache(host);
        // Cached 1 goes straight to soft decoding, and cached 2 or a non-m3u8 URL goes straight to
        // hard decoding; only an uncached m3u8 is probed.
        if (cached == 1) {
            startPlay(playurl, headers, episode, title, true);
            return;
        }
        if (cached == 2 || !playurl.contains(".m3u8")) {
            startPlay(playurl, headers, episode, title, false);
            return;
        }
        // The probe runs on a separate thread so the main thread is not blocked while it inspects
        // the stream.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int[] probe = CodecProbe.probe(playurl, headers);
                boolean is10Bit = CodecProbe.is10Bit(probe);
                boolean hwSupport = is10Bit && CodecProbe.hardwareSupports(probe);
                // Soft decoding is chosen only for a 10-bit source the hardware cannot decode, and
                // never on TV-type devices, which keep hardware decoding.
                boolean softDecode = is10Bit && !hwSupport && !isTvDevice();
                if (is10Bit) {
                    Log.i(TAG, "10bit source, soft=" + softDecode + ", hwSupport=" + hwSupport + ", tv=" + isTvDevice()
                            + (probe == null ? "" : ", size=" + probe[3] + "x" + probe[4]));
                }
                // A null probe is not cached, so that source is probed again on its next play and
                // meanwhile plays on the hard path.
                if (probe != null) {
                    // 探测有结果才记缓存
                    saveCodecCache(host, softDecode ? 1 : 2);
                }
                // startPlay is posted back to the UI thread because it configures and starts the
                // player view.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startPlay(playurl, headers, episode, title, softDecode);
                    }
                });
            }
        }).start();
    }

    private void startPlay(String playurl, HashMap<String, String> headers, int episode, String title, boolean softDecode) {
        // Soft decoding forces ijk regardless of the player type from the stream info, since the
        // soft-decode options are ijk options.
        if (softDecode) {
            PlayerFactory.setPlayManager(IjkPlayerManager.class);
        }
        // The option list is rebuilt on every start, so a soft retry adds the decoder options and
        // a later hard play drops them.
        GSYVideoManager.instance().setOptionModelList(buildOptions(softDecode));

        if (headers==null) {
            mMediaController.setUp(playurl, false, title);
        } else {
            // Each header value is copied with a single leading space added before being handed to
            // the player.
            HashMap<String, String> headerPase = new HashMap<>();
            for (Map.Entry<String, String> entry : headers.entrySet()){
                headerPase.put(entry.getKey(), " "+entry.getValue());
            }
            mMediaController.setUp(playurl, false, null, headerPase, title);
        }
        // Example: a start offset of 25000 ms seeks to 15000 ms, while 8000 ms gives a negative
        // value and playback starts from 0.
        if (resumePosition-10*1000 > 0) {
            mMediaController.setSeekOnStart(resumePosition-10*1000);
        }
        mMediaController.startPlayLogic();

        // 硬解路径安装看门狗：若已有缓冲却无画面（或播放出错），视作硬解黑屏 -> 切 ijk 软解重试
        watchdogHandler.removeCallbacksAndMessages(null);
        // The handler is cleared just before this, so only the watchdog for the latest start can
        // fire. Soft plays and plays after a retry get no watchdog.
        if (!softDecode && !softRetried) {
            // This check fires 8 s after start, prepared or not, since a hard decoder can prepare
            // and still show no picture. It returns quietly when there is no error and either
            // playback has begun or nothing is buffered yet. A retry happens only when an error
            // was seen, or data is buffered but the position is still 0.
            watchdogHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Exits if a retry has already happened for this URL since the check was
                    // posted.
                    if (softRetried) {
                        return;
                    }
                    boolean started = mMediaController.getCurrentPositionWhenPlaying() > 0;
                    int buffered = GSYVideoManager.instance().getBufferedPercentage();
                    if (!playError && (started || buffered <= 0)) {
                        return;
                    }
                    softRetried = true;
                    Log.w(TAG, "hard decode stalled, retry with ijk soft decode, buffered="
                            + buffered);
                    // The cache is written as soft before replaying, so the replay's cache lookup
                    // routes this source straight to soft decoding.
                    saveCodecCache(codecKey(playurl), 1);
                    playVideo(playurl, headers, episode, title);
                }
            }, 8000);
        }
    }

    //当前设备是否为电视/盒子（TV 类 10bit 源不主动切软解）
    private boolean isTvDevice() {
        // A device counts as TV if it declares the leanback feature or its UI mode is television.
        if (getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)) {
            return true;
        }
        UiModeManager uiMode = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        return uiMode != null && uiMode.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
    }

    //按主机 + 前3段 path（不含 query）生成缓存键
    private static String codecKey(String url) {
        // Example: host h with path /a/b/c/d.m3u8?x=1 gives "h/a/b/c". The query is dropped and
        // only the first three non-empty path parts are kept.
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            // A URL without a host, or one URI cannot parse, gives an empty key; the cache methods
            // then neither read nor write it.
            if (host == null) {
                return "";
            }
            String path = uri.getPath();
            if (path == null) {
                return host;
            }
            StringBuilder sb = new StringBuilder(host);
            int seg = 0;
            // Empty parts from leading or doubled slashes are skipped and do not count toward the
            // three.
            for (String p : path.split("/")) {
                if (p.isEmpty()) {
                    continue;
                }
                sb.append('/').append(p);
                if (++seg >= 3) {
                    break;
                }
            }
            return sb.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private int codecCache(String host) {
        // An empty or null key reads as 0, which is the same result as no entry.
        if (host == null || host.isEmpty()) {
            return 0;
        }
        return getSharedPreferences("codec_cache_v4", MODE_PRIVATE).getInt(host, 0);
    }

    private void saveCodecCache(String host, int value) {
        if (host == null || host.isEmpty()) {
            return;
        }
        // apply() writes asynchronously, so the value is visible to later reads in this process
        // immediately.
        getSharedPreferences("codec_cache_v4", MODE_PRIVATE).edit().putInt(host, value).apply();
    }

    private String getSubtitle(long ms) {
        // Returns an empty string when no subtitles are loaded, so showSubtitle gets a blank line
        // rather than stale text.
        if (subtitles.isEmpty()) {
            return "";
        }
        for (int i=0; i<subtitles.size(); i++) {
            // Cue times are treated as seconds and scaled to milliseconds. Example: for a cue from
            // 2 to 5, positions 2000 to 5000 ms match, both ends included. The first matching cue
            // in list order wins.
            int startTime = (int)subtitles.get(i).getFrom()*1000;
            int endTime = (int)subtitles.get(i).getTo()*1000;
            if (ms >= startTime && ms <= endTime) {
                return subtitles.get(i).getContent();
            }
        }
        return "";
    }
}
