// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer: plain controls (title, play/pause, time,
// progress) over the stand-in play clock. It decodes and draws no video.
package com.shuyu.gsyvideoplayer.video;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.R;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

import java.util.Locale;

public class StandardGSYVideoPlayer extends GSYBaseVideoPlayer {
    // 在 init 中赋值（父类构造时），因此不能带初始值
    private TextView mTitleTextView;
    private TextView mCurrentTimeTextView;
    private TextView mTotalTimeTextView;
    private SeekBar mProgressBar;
    private ImageView mStartButton;
    private View mLoadingProgressBar;

    public StandardGSYVideoPlayer(Context context, Boolean fullFlag) {
        // fullFlag is ignored here; the library uses it to mark a player as the fullscreen copy.
        super(context);
    }

    public StandardGSYVideoPlayer(Context context) {
        super(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        mTitleTextView = findViewById(R.id.title);
        mCurrentTimeTextView = findViewById(R.id.current);
        mTotalTimeTextView = findViewById(R.id.total);
        mProgressBar = findViewById(R.id.progress);
        mStartButton = findViewById(R.id.start);
        mLoadingProgressBar = findViewById(R.id.loading);
        mStartButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentState == CURRENT_STATE_PLAYING) {
                    onVideoPause();
                    if (mVideoAllCallBack != null) mVideoAllCallBack.onClickStop(mUrl);
                } else if (mCurrentState == CURRENT_STATE_PAUSE) {
                    onVideoResume();
                    if (mVideoAllCallBack != null) mVideoAllCallBack.onClickResume(mUrl);
                } else if (mUrl != null && mCurrentState != CURRENT_STATE_PREPAREING) {
                    if (mVideoAllCallBack != null) mVideoAllCallBack.onClickStartIcon(mUrl);
                    startPlayLogic();
                }
            }
        });
        findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof Activity) ((Activity) getContext()).onBackPressed();
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.play_controller_video;
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    @Override
    protected void updateUi() {
        mTitleTextView.setText(mTitle);
        mCurrentTimeTextView.setText(time(mPosition));
        mTotalTimeTextView.setText(time(mLength));
        mProgressBar.setProgress(mLength > 0 ? (int) (mPosition * 100 / mLength) : 0);
        mProgressBar.setSecondaryProgress(mBuffered);
        mStartButton.setImageResource(mCurrentState == CURRENT_STATE_PLAYING
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        mLoadingProgressBar.setVisibility(mCurrentState == CURRENT_STATE_PREPAREING ? VISIBLE : GONE);
    }

    private static String time(long ms) {
        long s = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }
}
