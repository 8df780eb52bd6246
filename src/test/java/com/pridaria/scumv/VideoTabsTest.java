/*
 * Robolectric tests of the four pages of the video tab in MainActivity. The first test switches to
 * each page, waits for its list, opens the first video, filters by another platform and by area,
 * and checks each count. The second test flips pages so that views are dropped and rebuilt, then
 * counts the registered platform-change receivers and rebuilds the tab's own view. The third test
 * checks the filter query that RequestUrl.getVideoListUrl builds. main is set by each test before
 * waitFor and open use it.
 */
package com.pridaria.scumv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.pridaria.scumv.activity.MainActivity;
import com.pridaria.scumv.activity.VideoInfoActivity;
import com.pridaria.scumv.global.RequestUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/** Job 6: the bangumi, TV, movie and variety pages of the video tab. */
@RunWith(RobolectricTestRunner.class)
public class VideoTabsTest {
    private MainActivity main;

    @Test
    public void eachPageFiltersPagesAndOpensVideos() {
        main = Screens.main();
        Screens.click(main, "视频");
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Each entry is the "id platform type" string that open returns for the first video of
        // page i.
        String[] first = {"b1001 bilibili 1", "t3001 tencent 2", "m4001 tencent 3", "v5001 mgtv 4"};
        String[] other = {"爱奇艺", "优酷", "爱奇艺", "优酷"}, otherKey = {"iqiyi", "youku", "iqiyi", "youku"};
        // Parallel arrays indexed by page: the unfiltered count, the count on the other platform,
        // and the count on that platform and Japan together.
        int[] all = {24, 6, 6, 5}, onOther = {5, 5, 5, 3}, japanese = {3, 2, 2, 1};
        for (int i = 0; i < 4; i++) {
            pager.setCurrentItem(i, false);
            // The layout pass after switching pages lets the page's fragment build its view, which
            // getView below then returns.
            Screens.layout(main);
            View page = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(i).getView();
            RecyclerView list = page.findViewById(R.id.list);
            waitFor(page, list, all[i]);
            assertEquals(first[i], open(list));
            if (i == 0) {
                // bilibili has 32 bangumi: 24, then 8 more at the end of the grid.
                list.scrollBy(0, 100000);
                // Trace: scrolling far past the end triggers loading the next page, and 24 plus 8
                // gives the awaited 32.
                waitFor(page, list, 32);
            }
            Screens.click(main, page, "展开筛选");
            Screens.click(main, page, other[i]);
            waitFor(page, list, onOther[i]);
            Screens.click(main, page, "日本");
            waitFor(page, list, japanese[i]);
            Screens.click(main, page, "隐藏筛选");
            // The leading id is dropped because it differs per platform, leaving platform and
            // type. For example, page 1 must give "youku 2".
            assertEquals(otherKey[i] + " " + (i + 1), open(list).replaceFirst("^\\S+ ", ""));
        }
    }

    @Test
    public void pagesBuiltAgainKeepOneReceiverAndShow() {
        main = Screens.main();
        Screens.click(main, "视频");
        ViewPager pager = main.findViewById(R.id.viewpager);
        // to the last page and back, twice: each page's view is dropped and built again
        for (int i : new int[]{3, 0, 3, 0}) {
            pager.setCurrentItem(i, false);
            Screens.layout(main);
        }
        // only the first page and its neighbour have a view now, and each view one receiver
        String[] pages = {"bangumi", "tv", "movie", "variety"};
        for (int i = 0; i < 4; i++) {
            int n = 0;
            for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                if (w.getIntentFilter().hasAction("com.pridaria.scumv." + pages[i] + ".platform.change")) n++;
            }
            // ViewPager keeps one page on each side of the current one, so at page 0 only bangumi
            // and tv have views. A count of 2 would mean that a rebuilt view left its old receiver
            // registered.
            assertEquals(pages[i], i < 2 ? 1 : 0, n);
        }
        // the video tab's own view built again: its new pager holds the page shown
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment video = fm.findFragmentByTag("video");
        // Detaching and reattaching with commitNow destroys and recreates the tab's view at once,
        // giving it a new ViewPager.
        fm.beginTransaction().detach(video).commitNow();
        fm.beginTransaction().attach(video).commitNow();
        Screens.layout(main);
        ViewPager rebuilt = video.getView().findViewById(R.id.viewpager);
        // The view of page 0 must sit in the new pager. If it were still attached to the dropped
        // one, nothing would show.
        assertSame(rebuilt, ((FragmentPagerItemAdapter) rebuilt.getAdapter()).getPage(0).getView().getParent());
    }

    private void waitFor(View page, RecyclerView list, int n) {
        View loading = page.findViewById(R.id.loading_panel);
        // The count and the hidden loading panel are both required, so a list that still holds the
        // previous results while reloading is not taken as done.
        Ui.waitUntil(n + " videos", () -> list.getAdapter().getItemCount() == n && loading.getVisibility() == View.GONE);
        Screens.layout(main);
    }

    private String open(RecyclerView list) {
        // Clicking the first item must start VideoInfoActivity, which Screens.started checks.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent i = Screens.started(main, VideoInfoActivity.class);
        return i.getStringExtra("id") + " " + i.getStringExtra("platform") + " " + i.getIntExtra("type", 0);
    }

    @Test
    public void filterStringSkipsThePlatformAndJoinsWithBars() {
        HashMap<String, String> map = new HashMap<>();
        map.put("platform", "bilibili");
        // Trace: with only the platform in the map, the filter parameter is empty, because the
        // platform is sent on its own.
        assertEquals("", filter(map));
        map.put("area", "jp");
        assertEquals("area:jp", filter(map));
        map.put("year", "2024");
        assertEquals(new HashSet<>(Arrays.asList("area:jp", "year:2024")),
                new HashSet<>(Arrays.asList(filter(map).split("\\|", -1))));
    }

    private static String filter(HashMap<String, String> map) {
        // Type 1, page size 24 and offset 0 are fixed, and only the filter parameter of the built
        // URL is read back.
        return Uri.parse(RequestUrl.getVideoListUrl(1, "bilibili", map, 24, 0)).getQueryParameter("filter");
    }
}
