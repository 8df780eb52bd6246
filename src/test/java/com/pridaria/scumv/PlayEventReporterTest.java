/*
 * Checks PlayEventReporter against the server's record of play events, read back through
 * VideoInfoTest.json. In the first test, a segment starts without a token so its first start
 * fails. The token is saved before the retry, and the retry succeeds. A second reporter that never
 * has a token gives up, which is seen through its private current segment via VideoInfoTest.field.
 * The second test ends a segment before its start is answered and checks the time and duration
 * that still reach the server.
 */
package com.pridaria.scumv;

import static com.pridaria.scumv.VideoInfoTest.field;
import static com.pridaria.scumv.VideoInfoTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pridaria.scumv.global.RequestUrl;
import com.pridaria.scumv.util.Cache;
import com.pridaria.scumv.util.PlayEventReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayEventReporterTest {

    @Test
    public void failedStartIsRetriedOnceThenGivenUp() throws Exception {
        // The new user's token is deleted right away, so the reporter's first start goes out
        // without it.
        String token = VideoInfoTest.newUser();
        Cache.deleteUserToken();
        PlayEventReporter reporter = new PlayEventReporter(() -> true);
        reporter.startSegment("bilibili", 1, "b1002", 2, "b1002e2");
        // the first start is refused (not logged in); the retry goes out with the token saved meanwhile
        Cache.saveUserToken(token);
        // watched_episode becomes 2, the episode passed to startSegment, only once a start has
        // been accepted.
        Ui.waitUntil("the retried start", () -> watched() == 2);
        reporter.endSegment();

        Cache.deleteUserToken();
        PlayEventReporter failing = new PlayEventReporter(() -> true);
        failing.startSegment("bilibili", 1, "b1002", 3, "b1002e3");
        // The segment object is fetched once and then polled directly, so the checks below read
        // that same segment even if current changes.
        Object segment = field(failing, "current");
        Ui.waitUntil("given up", () -> (Boolean) field(segment, "abandoned"));
        assertTrue((Boolean) field(segment, "startRetried"));
    }

    @Test
    public void endDuringStartIsSentWithCappedTime() throws Exception {
        VideoInfoTest.newUser();
        PlayEventReporter reporter = new PlayEventReporter(() -> true);
        reporter.startSegment("bilibili", 1, "b1002", 1, "b1002e1");
        // The 42 reported here comes back below as a duration of 42000, a factor of 1000.
        reporter.updateDuration(42);
        // one 300 s gap, and the end comes before the start is answered
        ShadowSystemClock.advanceBy(Duration.ofSeconds(300));
        reporter.endSegment();
        // Waits for any non-zero play_time first, so the exact values below are read only after
        // the end has been recorded.
        Ui.waitUntil("the end", () -> json(RequestUrl.getUserInfoUrl(), null).get("play_time").getAsInt() > 0);
        assertEquals(120, json(RequestUrl.getUserInfoUrl(), null).get("play_time").getAsInt());
        assertEquals(42000, json(RequestUrl.getVideoStreamUrl(1, "bilibili", "b1002", "b1002e1", 1), null).get("duration").getAsInt());
    }

    private static int watched() {
        return json(RequestUrl.getVideoInfoUrl(1, "bilibili", "b1002"), null).get("watched_episode").getAsInt();
    }
}
