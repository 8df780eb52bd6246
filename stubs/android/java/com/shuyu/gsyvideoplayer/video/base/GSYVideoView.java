// Stand-in for GSYVideoPlayer's GSYVideoView: fetches the URL (HLS playlists are parsed for their
// length) and keeps a play clock; it decodes and draws no video.
package com.shuyu.gsyvideoplayer.video.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

import java.io.File;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.ByteString;

public abstract class GSYVideoView extends FrameLayout {
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PLAYING_BUFFERING_START = 3;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected int mCurrentState = CURRENT_STATE_NORMAL;
    protected String mUrl;
    protected String mTitle;
    protected Map<String, String> mMapHeadData;
    protected long mSeekOnStart;
    protected VideoAllCallBack mVideoAllCallBack;
    protected GSYVideoProgressListener mGSYVideoProgressListener;
    // 播放位置与可播放长度（ms），长度 <0 表示未知（非 HLS）
    protected long mPosition;
    protected long mLength;
    protected int mBuffered;
    private boolean live;
    private long lastSeq;
    private int targetSec;
    // release/重新起播后丢弃旧请求的结果
    private int session;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (mCurrentState != CURRENT_STATE_PLAYING) return;
            // Position moves one second per main-thread tick instead of following a decoder clock,
            // so it keeps advancing even while the network stalls.
            mPosition += 1000;
            if (mLength >= 0 && mPosition > mLength) mPosition = mLength;
            if (mGSYVideoProgressListener != null) {
                mGSYVideoProgressListener.onProgress(mLength > 0 ? mPosition * 100 / mLength : 0, mBuffered, mPosition, Math.max(mLength, 0));
            }
            if (!live && mLength >= 0 && mPosition >= mLength) {
                mCurrentState = CURRENT_STATE_AUTO_COMPLETE;
                updateUi();
                if (mVideoAllCallBack != null) mVideoAllCallBack.onAutoComplete(mUrl);
                return;
            }
            updateUi();
            handler.postDelayed(this, 1000);
        }
    };

    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            load(false);
        }
    };

    public GSYVideoView(Context context) {
        super(context);
        init(context);
    }

    public GSYVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        View.inflate(context, getLayoutId(), this);
    }

    public abstract int getLayoutId();

    /** 刷新控件（标题、时间、进度） */
    protected void updateUi() {
    }

    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        return setUp(url, cacheWithPlay, null, null, title);
    }

    public boolean setUp(String url, boolean cacheWithPlay, File cachePath, Map<String, String> mapHeadData, String title) {
        // cacheWithPlay and cachePath are ignored, so nothing is cached; GSYVideoPlayer uses them
        // to cache the stream while playing.
        mUrl = url;
        mTitle = title;
        mMapHeadData = mapHeadData;
        updateUi();
        return true;
    }

    public void setSeekOnStart(long seekOnStart) {
        mSeekOnStart = seekOnStart;
    }

    public void setVideoAllCallBack(VideoAllCallBack videoAllCallBack) {
        mVideoAllCallBack = videoAllCallBack;
    }

    public void setGSYVideoProgressListener(GSYVideoProgressListener listener) {
        mGSYVideoProgressListener = listener;
    }

    public void startPlayLogic() {
        stop();
        GSYVideoManager.instance().setCurrentPlayer(this);
        mCurrentState = CURRENT_STATE_PREPAREING;
        updateUi();
        if (mVideoAllCallBack != null) mVideoAllCallBack.onStartPrepared(mUrl);
        load(true);
    }

    // 后台线程请求地址，结果回到主线程
    private void load(final boolean first) {
        final int s = session;
        final String url = mUrl;
        final Map<String, String> headers = mMapHeadData;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                String playlist = null;
                try {
                    Request.Builder builder = new Request.Builder().url(url);
                    if (headers != null) {
                        for (Map.Entry<String, String> e : headers.entrySet()) {
                            builder.header(e.getKey(), e.getValue() == null ? "" : e.getValue().trim());
                        }
                    }
                    try (Response response = CLIENT.newCall(builder.build()).execute()) {
                        ok = response.isSuccessful();
                        if (ok && response.body().source().rangeEquals(0, ByteString.encodeUtf8("#EXTM3U"))) {
                            playlist = response.body().string();
                        }
                    }
                } catch (Exception e) {
                    Log.w("GSYVideoView", "open " + url + " failed: " + e);
                }
                final boolean success = ok;
                final String text = playlist;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (s == session) loaded(first, success, text);
                    }
                });
            }
        }).start();
    }

    private void loaded(boolean first, boolean ok, String playlist) {
        if (ok && playlist != null) {
            try {
                parse(playlist);
            } catch (RuntimeException e) {
                ok = false;
            }
        }
        if (!ok) {
            if (!first) {
                handler.postDelayed(refresher, targetSec * 1000L);
                return;
            }
            mCurrentState = CURRENT_STATE_ERROR;
            updateUi();
            if (mVideoAllCallBack != null) mVideoAllCallBack.onPlayError(mUrl);
            return;
        }
        // Buffering jumps straight to 100 once the URL answers; the library reports the decoder's
        // real buffer level instead.
        mBuffered = 100;
        if (live) handler.postDelayed(refresher, targetSec * 1000L);
        if (!first) return;
        // With no playlist the length is unknown (-1), so the clock runs until pause or release
        // and never auto-completes; the library takes the duration from the decoder.
        if (playlist == null) mLength = -1;
        if (mVideoAllCallBack != null) mVideoAllCallBack.onPrepared(mUrl);
        // 起播位置只用一次
        mPosition = mSeekOnStart > 0 ? mSeekOnStart : 0;
        mSeekOnStart = 0;
        mCurrentState = CURRENT_STATE_PLAYING;
        updateUi();
        handler.postDelayed(ticker, 1000);
    }

    // 累加 #EXTINF 时长；每个分片（媒体序号 + 下标）只计一次
    private void parse(String playlist) {
        long seq = 0;
        int index = 0;
        boolean end = false;
        for (String line : playlist.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                seq = Long.parseLong(line.substring(22).trim());
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                targetSec = Integer.parseInt(line.substring(22).trim());
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                end = true;
            } else if (line.startsWith("#EXTINF:")) {
                String d = line.substring(8).split(",")[0].trim();
                if (seq + index > lastSeq) {
                    lastSeq = seq + index;
                    mLength += Math.round(Double.parseDouble(d) * 1000);
                }
                index++;
            }
        }
        live = !end;
    }

    // 停止计时和刷新，清空上一次播放
    private void stop() {
        session++;
        handler.removeCallbacks(ticker);
        handler.removeCallbacks(refresher);
        mPosition = 0;
        mLength = 0;
        mBuffered = 0;
        live = false;
        lastSeq = -1;
        targetSec = 5;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public long getCurrentPositionWhenPlaying() {
        return mPosition;
    }

    public int getBufferedPercentage() {
        return mBuffered;
    }

    public void onVideoPause() {
        if (mCurrentState != CURRENT_STATE_PLAYING) return;
        handler.removeCallbacks(ticker);
        mCurrentState = CURRENT_STATE_PAUSE;
        updateUi();
    }

    public void onVideoResume() {
        if (mCurrentState != CURRENT_STATE_PAUSE) return;
        mCurrentState = CURRENT_STATE_PLAYING;
        updateUi();
        handler.postDelayed(ticker, 1000);
    }

    public void release() {
        stop();
        mCurrentState = CURRENT_STATE_NORMAL;
        updateUi();
    }
}
