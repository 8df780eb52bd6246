// Stand-in for GSYVideoPlayer's GSYBaseVideoPlayer: keeps the touch and audio settings; there is no
// real fullscreen window. It decodes and draws no video.
package com.shuyu.gsyvideoplayer.video.base;

import android.content.Context;
import android.util.AttributeSet;

public abstract class GSYBaseVideoPlayer extends GSYVideoView {
    /**
     * These are only stored here; GSYVideoPlayer uses them for swipe gestures and for releasing on
     * audio-focus loss.
     */
    protected boolean mIsTouchWiget;
    protected boolean mIsTouchWigetFull;
    protected boolean mReleaseWhenLossAudio;
    protected float mSeekRatio;

    public GSYBaseVideoPlayer(Context context) {
        super(context);
    }

    public GSYBaseVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsTouchWiget(boolean isTouchWiget) {
        mIsTouchWiget = isTouchWiget;
    }

    public void setIsTouchWigetFull(boolean isTouchWigetFull) {
        mIsTouchWigetFull = isTouchWigetFull;
    }

    public void setReleaseWhenLossAudio(boolean releaseWhenLossAudio) {
        mReleaseWhenLossAudio = releaseWhenLossAudio;
    }

    public void setSeekRatio(float seekRatio) {
        mSeekRatio = seekRatio;
    }

    /** 不开新窗口，返回本播放器 */
    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        return this;
    }
}
