/*
 * Checks the home page. MainActivity's index fragment must show five sections with known titles
 * and tiles, and a pull to refresh must rebuild them rather than append. Tapping a live tile or a
 * video tile must start the matching screen with its id, platform and title or type.
 */
package com.pridaria.scumv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pridaria.scumv.activity.LivePlayActivity;
import com.pridaria.scumv.activity.MainActivity;
import com.pridaria.scumv.activity.VideoInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Job 4: the home page. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void homeShowsSectionsRefreshesAndOpensTiles() throws Exception {
        MainActivity main = Screens.main();
        View page = main.getSupportFragmentManager().findFragmentByTag("index").getView();
        ViewGroup content = page.findViewById(R.id.content);
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipe_layout);
        // Also waits for the spinner to stop, so the refresh checked below starts from rest.
        Ui.waitUntil("the sections", () -> content.getChildCount() == 5 && !swipe.isRefreshing());
        Screens.layout(main);
        String text = Ui.text(content);
        for (String s : new String[]{"正在直播\n", "斗鱼直播间 1\n", "热门番剧\n", "星辰旅人\n", "好剧推荐", "院线电影", "综艺精选"}) {
            assertTrue(text, text.contains(s));
        }

        // Pull to refresh: the page is rebuilt from a new answer, not added to.
        View first = content.getChildAt(0);
        // No swipe gesture is simulated. The listener is read from SwipeRefreshLayout's private
        // field and called directly.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        assertTrue(swipe.isRefreshing());
        Ui.waitUntil("the refresh", () -> !swipe.isRefreshing());
        assertEquals(5, content.getChildCount());
        // The count is the same but the first view is new, so the sections were replaced. The
        // equal text below shows the same data came back.
        assertNotSame(first, content.getChildAt(0));
        Screens.layout(main);
        assertEquals(text, Ui.text(content));

        Screens.click(main, "斗鱼直播间 1");
        Intent live = Screens.started(main, LivePlayActivity.class);
        assertEquals("100001 douyu 斗鱼直播间 1", live.getStringExtra("id") + " " + live.getStringExtra("platform")
                + " " + live.getStringExtra("title"));
        Screens.click(main, "星辰旅人");
        Intent video = Screens.started(main, VideoInfoActivity.class);
        assertEquals("b1001 bilibili 1", video.getStringExtra("id") + " " + video.getStringExtra("platform")
                + " " + video.getIntExtra("type", 0));
    }
}
