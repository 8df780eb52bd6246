/*
 * Tests the chat overlay of live rooms. For each of four platform rooms, LivePlayActivity must
 * connect, show chat in DanmakuView, hide and restore it through the switch, and report a refused
 * room in a toast. Separately, line colours and a client stopped before connecting are checked.
 * Private state is read through VideoInfoTest.field. With frames paused, waitFrames and
 * advanceFrames move the clock 15 ms at a time so drawing proceeds.
 */
package com.pridaria.scumv;

import static com.pridaria.scumv.VideoInfoTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.pridaria.scumv.activity.LivePlayActivity;
import com.pridaria.scumv.danmaku.DouyuDanmakuClient;
import com.pridaria.scumv.widget.DanmakuView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DanmakuTest {

    @Before
    public void pauseFrames() {
        // DanmakuView asks for frame after frame; unpaused, Robolectric runs them without end in one idle
        // call. Paused, a frame comes only as the clock moves.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void chatReachesTheScreenOnEveryPlatform() {
        String[][] rooms = {{"douyu", "100001"}, {"huya", "200001"}, {"bili", "300001"}, {"douyin", "400001"}};
        for (String[] room : rooms) {
            String plat = room[0];
            // Cleared for each platform, so the connect toast checked below is this room's.
            ShadowToast.reset();
            ActivityController<LivePlayActivity> c = open(plat, room[1]);
            DanmakuView view = c.get().findViewById(R.id.danmaku_view);
            waitFrames(plat + " connected", () -> ShadowToast.showedToast("弹幕已连接"));
            waitFrames(plat + " chat", () -> lines(view).size() >= 2);
            // lines lists active items first, so index 0 is the first shown line.
            assertEquals(plat, "主播晚上好！", lines(view).get(0));
            // the switch hides the lines and shows the new ones again
            View sw = c.get().findViewById(R.id.danmaku_switch);
            sw.performClick();
            assertFalse(view.isDanmakuVisible());
            // Hiding empties both the shown and the waiting lines.
            assertEquals(0, lines(view).size());
            sw.performClick();
            assertTrue(view.isDanmakuVisible());
            waitFrames(plat + " chat again", () -> lines(view).size() >= 1);
            // Destroyed so its client stops before the next room opens.
            c.pause().stop().destroy();

            // a refused room: the client's error is shown
            c = open(plat, "404");
            // valueOf guards against null, which the latest toast text is until a toast appears.
            waitFrames(plat + " error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("弹幕连接"));
            c.pause().stop().destroy();
        }
    }

    @Test
    public void lineColoursStayAndTransparentOnesTurnWhite() {
        DanmakuView view = new DanmakuView(RuntimeEnvironment.getApplication());
        view.addDanmaku("红", Color.RED);
        view.addDanmaku("无色", Color.TRANSPARENT);
        // Both lines are read from pendingItems, as no frame runs on this unattached view.
        List<?> items = (List<?>) field(view, "pendingItems");
        assertEquals(Color.RED, field(items.get(0), "color"));
        assertEquals(Color.WHITE, field(items.get(1), "color"));
    }

    @Test
    public void stopBeforeTheSocketOpensLeavesNothingRunning() throws Exception {
        List<String> events = new ArrayList<>();
        // stop comes right after start, before the socket can open.
        DouyuDanmakuClient stopped = new DouyuDanmakuClient("100001", listener("stopped", events));
        stopped.start();
        stopped.stop();
        // a second client to the same server: once it is connected, the stopped one has had its answer
        DouyuDanmakuClient other = new DouyuDanmakuClient("100001", listener("other", events));
        other.start();
        Ui.waitUntil("the other client", () -> events.contains("other connected"));
        // The real-time sleep gives the network threads time to answer the stopped client too. The
        // clock step then runs whatever they posted to the main thread.
        Thread.sleep(300);
        Ui.advance(10);
        other.stop();
        assertFalse(events.toString(), events.contains("stopped connected"));
        // stop must leave no heartbeat executor and no socket behind.
        assertNull(field(stopped, "heartbeatExecutor"));
        assertNull(field(stopped, "webSocket"));
    }

    private static DouyuDanmakuClient.DanmakuListener listener(String name, List<String> events) {
        return new DouyuDanmakuClient.DanmakuListener() {
            public void onChat(String nickname, String content) {}
            public void onConnect() { events.add(name + " connected"); }
            public void onError(String message) { events.add(name + " " + message); }
        };
    }

    /** Ui.waitUntil while frames are paused: each round moves the clock one frame, so pending layout passes run. */
    static void waitFrames(String what, BooleanSupplier condition) {
        // The clock moves 15 ms before every check, so each poll is one frame.
        Ui.waitUntil(what, () -> {
            Ui.advance(15);
            return condition.getAsBoolean();
        });
    }

    /** Ui.advance frame by frame: a pending layout pass holds back other tasks until the next frame. */
    static void advanceFrames(long ms) {
        // For example, ms = 40 advances 15, 15 and then 10.
        for (long t = 0; t < ms; t += 15) Ui.advance(Math.min(15, ms - t));
    }

    private static ActivityController<LivePlayActivity> open(String platform, String id) {
        Intent in = new Intent().putExtra("id", id).putExtra("platform", platform).putExtra("title", "直播间");
        return Robolectric.buildActivity(LivePlayActivity.class, in).setup();
    }

    /** Texts of the shown lines, then of those waiting for a track. */
    private static List<String> lines(DanmakuView view) {
        List<String> out = new ArrayList<>();
        for (String list : new String[]{"activeItems", "pendingItems"}) {
            for (Object item : (List<?>) field(view, list)) out.add((String) field(item, "text"));
        }
        return out;
    }
}
