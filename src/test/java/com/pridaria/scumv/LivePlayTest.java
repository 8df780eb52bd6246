/*
 * Plays a live room whose stream never advances and checks how a stall is handled. Playback must
 * start, the stall toast must appear only between 15 and 25 s of frame time, and playback must
 * resume. The backend's history must then list the room first, with type 7. Frames are paused, so
 * advanceFrames controls the clock.
 */
package com.pridaria.scumv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridaria.scumv.activity.LivePlayActivity;
import com.pridaria.scumv.global.RequestUrl;
import com.pridaria.scumv.widget.VideoPlayController;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LivePlayTest {

    @Before
    public void pauseFrames() {
        // DanmakuView asks for frame after frame; unpaused, Robolectric runs them without end in one idle
        // call. Paused, a frame comes only as the clock moves.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void playsReloadsFrozenStreamAndKeepsHistory() throws Exception {
        VideoInfoTest.newUser();
        Intent in = new Intent().putExtra("id", "9999").putExtra("platform", "douyu").putExtra("title", "画面不动的直播间");
        ActivityController<LivePlayActivity> c = Robolectric.buildActivity(LivePlayActivity.class, in).setup();
        VideoPlayController p = c.get().findViewById(R.id.video_player);
        DanmakuTest.waitFrames("playing", () -> p.getCurrentState() == GSYVideoView.CURRENT_STATE_PLAYING);
        // The player manager is a singleton, so this reads the buffering of the current stream.
        assertEquals(100, GSYVideoManager.instance().getBufferedPercentage());
        // the playlist never grows, so the position stops at 2 s; the third stuck check (5 s apart) reloads,
        // which is 15 to 25 s after the start
        DanmakuTest.advanceFrames(15000);
        // Nothing before 15 s, since the third stuck check cannot have come yet.
        assertFalse(ShadowToast.showedToast("直播卡顿，正在重连"));
        DanmakuTest.advanceFrames(10000);
        assertTrue(ShadowToast.showedToast("直播卡顿，正在重连"));
        DanmakuTest.waitFrames("playing again", () -> p.getCurrentState() == GSYVideoView.CURRENT_STATE_PLAYING);
        c.pause().stop().destroy();

        // RequestUrlTest.send returns the reply's data text, here a JSON array whose first element
        // is read.
        JsonObject h = JsonParser.parseString(RequestUrlTest.send(RequestUrl.getHistoryList(7, 10, 0), null))
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("9999", h.get("vid").getAsString());
        assertEquals("douyu", h.get("platform").getAsString());
        assertEquals(7, h.get("type").getAsInt());
    }
}
