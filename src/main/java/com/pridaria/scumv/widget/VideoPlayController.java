/*
 * Extends the GSY standard video player with a comment overlay (DanmakuView), an on/off switch for
 * it and a subtitle text view. init wires the switch to the overlay's setVisible, so flipping the
 * switch clears and hides comments or lets new ones in. startDanmaku shows both views, turns the
 * overlay on and starts its frame loop, and stopDanmaku stops it and hides the overlay.
 */
package com.pridaria.scumv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.pridaria.scumv.R;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

public class VideoPlayController extends StandardGSYVideoPlayer {
    private DanmakuView danmakuView;
    private SwitchCompat danmakuSwitch;

    public VideoPlayController(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public VideoPlayController(Context context) {
        super(context);
    }

    public VideoPlayController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // The views are looked up after super.init has built the layout from getLayoutId, so they
        // exist only if play_controller_video contains them.
        danmakuView = findViewById(R.id.danmaku_view);
        danmakuSwitch = findViewById(R.id.danmaku_switch);
        danmakuSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (danmakuView != null) {
                    // Turning the switch off clears all comments in the view and makes it ignore
                    // new ones until it is switched on again.
                    danmakuView.setVisible(isChecked);
                }
            }
        });
    }

    /** 启动弹幕 */
    public void startDanmaku() {
        if (danmakuView != null) {
            danmakuView.setVisibility(VISIBLE);
            danmakuView.setVisible(true);  // 确保弹幕可见
            danmakuView.start();
        }
        if (danmakuSwitch != null) {
            danmakuSwitch.setVisibility(VISIBLE);
            // setChecked calls the listener only when the state changes; setVisible(true) above
            // makes the overlay on in either case.
            danmakuSwitch.setChecked(true);  // 显式设初始状态
        }
    }

    /** 停止弹幕 */
    public void stopDanmaku() {
        if (danmakuView != null) {
            danmakuView.stop();
            // The switch is left as it is; only the overlay is stopped and hidden.
            danmakuView.setVisibility(GONE);
        }
    }

    /** 添加弹幕 */
    public void addDanmaku(String text) {
        if (danmakuView != null) danmakuView.addDanmaku(text);
    }

    /** 添加弹幕（带颜色） */
    public void addDanmaku(String text, int color) {
        if (danmakuView != null) danmakuView.addDanmaku(text, color);
    }

    /** 开关弹幕显示 */
    public void toggleDanmaku() {
        if (danmakuSwitch != null && danmakuSwitch.getVisibility() == VISIBLE) {
            // Going through setChecked lets the switch listener update the overlay, so the switch
            // and the overlay stay in step.
            danmakuSwitch.setChecked(!danmakuSwitch.isChecked());
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.play_controller_video;
    }

    @Override
    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean actionBarState, boolean statusBarState) {
        VideoPlayController gsyVideoPlayer = (VideoPlayController) super.startWindowFullscreen(context, actionBarState, statusBarState);
        return gsyVideoPlayer;
    }

    public void showSubtitle(String text) {
        // The subtitle view is looked up on every call rather than kept in a field.
        TextView subtitle = findViewById(R.id.subtitle);
        subtitle.setText(text);
    }
}
