/*
 * Robolectric tests of VideoPlayActivity and CodecProbe against the test backend and its media.
 * play fetches the video info and starts the activity, and playing blocks until the player reports
 * PLAYING on a given URL. The tests then check subtitles, play-event reporting, moving on to the
 * next episode, parsing pages and choosing between hardware and software decoding. Private state
 * is read through VideoInfoTest.field, and the decode choice is read from GSYVideoManager options
 * and the activity's codec_cache_v4 preferences.
 */
package com.pridaria.scumv;

import static com.pridaria.scumv.VideoInfoTest.field;
import static com.pridaria.scumv.VideoInfoTest.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pridaria.scumv.activity.VideoPlayActivity;
import com.pridaria.scumv.bean.VideoInfo;
import com.pridaria.scumv.global.RequestUrl;
import com.pridaria.scumv.util.CodecProbe;
import com.pridaria.scumv.widget.VideoPlayController;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayTest {

    @Test
    public void playsWithSubtitlesNextEpisodeAndPlayEvents() throws Exception {
        // Play events are stored for the logged-in user, which is what lets resumeAt read them
        // back later.
        VideoInfoTest.newUser();
        ActivityController<VideoPlayActivity> c = play(1, "bilibili", "b1001");
        VideoPlayActivity a = c.get();
        VideoPlayController p = playing(a, "/media/b1001/1/");
        // the stand-in gives the media only with the backend's Referer
        assertEquals(100, GSYVideoManager.instance().getBufferedPercentage());
        // After a hardware-decoded start, the cached value for this video is 2. The soft-decode
        // cases below expect 1.
        assertEquals(2, codecCache(a, "b1001"));
        Ui.waitUntil("the subtitles", () -> ((List<?>) field(a, "subtitles")).size() == 3);
        TextView subtitle = a.findViewById(R.id.subtitle);
        // The clock is moved in steps: after 1 s the first cue is shown, and after 5 s in total
        // the second cue is shown.
        Ui.advance(1000);
        assertEquals("《星辰旅人》第1集 字幕1", subtitle.getText().toString());
        Ui.advance(4000);
        assertEquals("《星辰旅人》第1集 字幕2", subtitle.getText().toString());

        // the heartbeat task (due every 60 s) run now: it reports the position, which the backend offers back
        // as the resume point
        Object segment = field(field(a, "playEventReporter"), "current");
        // The heartbeat field is filled in only once the start event has been handled, so it is
        // checked before it is run by hand.
        Ui.waitUntil("the start event", () -> field(segment, "heartbeat") != null);
        // The position is read before the heartbeat runs, so the value sent to the backend is
        // exactly this one.
        int at = (int) p.getCurrentPositionWhenPlaying();
        ((Runnable) field(segment, "heartbeat")).run();
        Ui.waitUntil("the heartbeat", () -> resumeAt(1) == at);

        // episode 1 lasts 12 s
        for (int i = 0; i < 15 && !ShadowToast.showedToast("正在播放下一集...."); i++) Ui.advance(1000);
        assertTrue(ShadowToast.showedToast("正在播放下一集...."));
        playing(a, "/media/b1001/2/");
        assertEquals("第2集", p.getTitleTextView().getText().toString());
        Ui.advance(3000);
        // This position after 3 s of episode 2 is what the end event must report.
        int end = (int) p.getCurrentPositionWhenPlaying();
        // Destroying the activity is what sends the end event for episode 2.
        c.pause().stop().destroy();
        // the end of episode 2 reaches the backend
        assertTrue(end > 0);
        Ui.waitUntil("the end event", () -> resumeAt(2) == end);
        // The backend's watched_episode moves to the episode whose end was reported.
        assertEquals(2, json(RequestUrl.getVideoInfoUrl(1, "bilibili", "b1001"), null).get("watched_episode").getAsInt());
    }

    @Test
    public void parsesPagesAndSoftDecodesTenBit() throws Exception {
        // need_parse: the page goes to the parse endpoint, whose url is played
        ActivityController<VideoPlayActivity> c = play(2, "tencent", "t3001");
        playing(c.get(), "/media/t3001/1/index.m3u8");
        // a page that holds no video: the failed parse is shown and no longer holds back the next episode
        Method parse = VideoPlayActivity.class.getDeclaredMethod("parseVideoUrl", String.class, String.class, int.class, String.class, HashMap.class);
        parse.setAccessible(true);
        Field loading = VideoPlayActivity.class.getDeclaredField("loading");
        loading.setAccessible(true);
        // loading is set to true first, so the assertion below proves that the failure clears it.
        loading.set(c.get(), true);
        parse.invoke(c.get(), "tencent", RequestUrl.getPageIndex(), 2, "第2集", null);
        Ui.waitUntil("the parse failure", () -> ShadowToast.showedToast("解析失败"));
        assertFalse((Boolean) loading.get(c.get()));
        c.pause().stop().destroy();

        c = play(1, "iqiyi", "q2001");
        playing(c.get(), "/media/q2001/1/");
        // q2001's segment is one that is10Bit accepts (see codecProbeReadsSps), so this video
        // starts in software decoding with the IJK player.
        assertTrue(softDecode());
        assertEquals(IjkPlayerManager.class, PlayerFactory.getPlayManager().getClass());
        assertEquals(1, codecCache(c.get(), "q2001"));
    }

    @Test
    public void hardDecodeFailingAfterPrepareRetriesSoft() {
        ActivityController<VideoPlayActivity> c = play(1, "bilibili", "b1001");
        VideoPlayController p = playing(c.get(), "/media/b1001/1/");
        // b1001 starts with hardware decoding: no mediacodec option is set to 0.
        assertFalse(softDecode());
        // the hardware decoder prepared, then fails: 8 s after the start the watchdog plays again in soft decode
        ((VideoAllCallBack) field(p, "mVideoAllCallBack")).onPlayError(String.valueOf(field(p, "mUrl")));
        Ui.advance(8000);
        assertTrue(softDecode());
        // The retry stores 1 for this video, the same value as the software-decoded q2001.
        assertEquals(1, codecCache(c.get(), "b1001"));
    }

    private static boolean softDecode() {
        boolean soft = false;
        for (VideoOptionModel o : GSYVideoManager.instance().getOptionModelList()) {
            // The |= keeps the result true once a matching option is seen. No mediacodec option at
            // all counts as hardware decoding.
            soft |= o.getName().equals("mediacodec") && o.getValueInt() == 0;
        }
        return soft;
    }

    @Test
    public void codecProbeReadsSps() throws Exception {
        HashMap<String, String> referer = new HashMap<>();
        referer.put("Referer", "http://tv.example/");
        // Both probes send the backend's Referer, and the q2001 probe reads a segment directly
        // instead of a playlist.
        int[] hd = CodecProbe.probe("http://tv.example/media/b1001/1/index.m3u8", referer);
        int[] ten = CodecProbe.probe("http://tv.example/media/q2001/1/seg1.ts", referer);
        assertArrayEquals(new int[]{100, 31, 8, 1280, 720}, hd);
        assertArrayEquals(new int[]{110, 40, 10, 1920, 1080}, ten);
        // a master playlist: its first variant's playlist leads to the segment
        try (MockWebServer master = new MockWebServer()) {
            // The variant line is an absolute URL on the media host, so the probe must follow it
            // off this server to the media playlist and then the segment.
            master.enqueue(new MockResponse().setBody("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1280000\n"
                    + "http://tv.example/media/b1001/1/index.m3u8\n"));
            assertArrayEquals(hd, CodecProbe.probe(master.url("/master.m3u8").toString(), referer));
        }
        assertFalse(CodecProbe.is10Bit(hd));
        assertTrue(CodecProbe.is10Bit(ten));
        // refused without the Referer: nothing known, which counts as 8-bit
        assertNull(CodecProbe.probe("http://tv.example/media/q2001/1/index.m3u8", null));
        assertFalse(CodecProbe.is10Bit(null));
    }

    private static ActivityController<VideoPlayActivity> play(int type, String platform, String id) {
        // The extras match what VideoInfoActivity sends. Position 0 is the first episode, because
        // position is the episode number minus one. setup() runs create, start and resume.
        VideoInfo info = new Gson().fromJson(RequestUrlTest.send(RequestUrl.getVideoInfoUrl(type, platform, id), null), VideoInfo.class);
        Intent in = new Intent().putExtra("video_info", info).putExtra("position", 0);
        return Robolectric.buildActivity(VideoPlayActivity.class, in).setup();
    }

    private static VideoPlayController playing(Activity a, String url) {
        VideoPlayController p = a.findViewById(R.id.video_player);
        // Both the state and the URL are checked, so a player still playing the previous episode
        // does not satisfy the wait.
        Ui.waitUntil("playing " + url, () -> p.getCurrentState() == GSYVideoView.CURRENT_STATE_PLAYING
                && String.valueOf(field(p, "mUrl")).contains(url));
        return p;
    }

    private static int resumeAt(int episode) {
        // Always reads b1001 of bilibili, with episode ids built as b1001e plus the number. The
        // backend's duration field is taken as the resume point.
        return json(RequestUrl.getVideoStreamUrl(1, "bilibili", "b1001", "b1001e" + episode, episode), null).get("duration").getAsInt();
    }

    private static int codecCache(Activity a, String vid) {
        // Returns the value of the first key containing /vid/. The iteration order of getAll() is
        // unspecified, so more than one match gives any one of them, and no match gives 0.
        for (Map.Entry<String, ?> e : a.getSharedPreferences("codec_cache_v4", 0).getAll().entrySet()) {
            if (e.getKey().contains("/" + vid + "/")) return (Integer) e.getValue();
        }
        return 0;
    }
}
