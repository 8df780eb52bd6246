/*
 * Drives VideoCollectionActivity against the backend. A fresh user collects five videos by direct
 * requests, four of them with a played episode. The list is then checked for order under two
 * sorts, for the percentage text and bar colour of each row, for rows clearing when the type
 * filter changes, and for the intent a row tap starts. The 2000dp-high screen qualifier gives
 * every row room to be a child view, which all the child-count checks rely on.
 */
package com.pridaria.scumv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridaria.scumv.activity.VideoCollectionActivity;
import com.pridaria.scumv.activity.VideoInfoActivity;
import com.pridaria.scumv.global.RequestUrl;
import com.pridaria.scumv.util.Cache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** VideoCollectionActivity: a fresh user's collection, its filters, progress bands and links. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CollectionTest {

    /** Collects the video and, when episode > 0, plays that episode. */
    private static void collect(String platform, int type, String id, int episode) {
        // Collecting must answer with data null. The play event's answer is not checked; it only
        // sets how far the user got.
        assertEquals("null", RequestUrlTest.send(RequestUrl.getVideoCollectUrl(), RequestUrl.getVideoCollectParams(platform, id, type, true)));
        if (episode > 0) RequestUrlTest.send(RequestUrl.getPlayEventUrl(), RequestUrl.getPlayStartParams(platform, type, id, episode, id + "e" + episode));
    }

    private static String title(RecyclerView rv, int i) {
        return ((TextView) rv.getChildAt(i).findViewById(R.id.title)).getText().toString();
    }

    /** The colour of a progress drawable's bar. */
    private static int band(Drawable d) {
        // Takes the progress layer's clip, then its gradient colour. A drawable with any other
        // layering fails with a ClassCastException.
        Drawable bar = ((ClipDrawable) ((LayerDrawable) d).findDrawableByLayerId(android.R.id.progress)).getDrawable();
        return ((GradientDrawable) bar).getColor().getDefaultColor();
    }

    /** Taps option n of the filter row inside the container. */
    private static void pick(View row, int n) {
        RadioGroup rg = row.findViewById(R.id.filter_group);
        // n counts from 0, so 1 is the second option.
        rg.getChildAt(n).performClick();
    }

    @Test
    public void filtersProgressBandsAndDetails() throws Exception {
        Cache.saveUserToken(LoginTest.token(RegisterTest.newUser("col")));
        collect("bilibili", 1, "b1001", 5);          // 5/24 = 20%
        collect("iqiyi", 1, "q2001", 3);             // 3/12 = 25%
        collect("bilibili", 1, "bilibili_1_01", 6);  // 50%
        collect("bilibili", 1, "bilibili_1_02", 9);  // 75%
        // Episode 0 sends no play event. This type-2 video stays out of the four rows of the
        // default list.
        collect("tencent", 2, "t3001", 0);
        VideoCollectionActivity a = Robolectric.buildActivity(VideoCollectionActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.list);
        // Replies come back through the main looper, so the test polls instead of checking at
        // once.
        Ui.waitUntil("the collection", () -> rv.getChildCount() == 4);

        // sort 1: last collected first
        String[] titles = {"示例番剧 02", "示例番剧 01", "青空物语", "星辰旅人"};
        int[] progress = {75, 50, 25, 20};
        int[] bands = {R.drawable.progress_success, R.drawable.progress_info, R.drawable.progress_warning, R.drawable.progress_danger};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], title(rv, i));
            ProgressBar bar = rv.getChildAt(i).findViewById(R.id.progress);
            assertEquals(progress[i], bar.getProgress());
            assertEquals(progress[i] + "%", ((TextView) rv.getChildAt(i).findViewById(R.id.progress_num)).getText().toString());
            // Compared by colour because each lookup yields a new drawable. The title is the
            // message, so a failure names its row.
            assertEquals(titles[i], band(a.getDrawable(bands[i])), band(bar.getProgressDrawable()));
        }

        // sort 2: last updated first
        pick(a.findViewById(R.id.sort_filter), 1);
        // The row count stays 4 across sorts, so a changed first title shows the new answer has
        // arrived.
        Ui.waitUntil("the sort", () -> rv.getChildCount() == 4 && title(rv, 0).equals("星辰旅人"));
        assertEquals("示例番剧 02", title(rv, 1));
        assertEquals("青空物语", title(rv, 3));

        // type 2 (电视剧): the old rows go before the answer comes
        pick(a.findViewById(R.id.type_filter), 1);
        // the filter's broadcast alone, so no answer can come in before the check
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Laid out so the cleared adapter shows up as zero child views.
        Screens.layout(a);
        assertEquals("rows shown before the answer", 0, rv.getChildCount());
        Ui.waitUntil("the tv series", () -> rv.getChildCount() == 1 && title(rv, 0).equals("长河落日"));
        rv.getChildAt(0).performClick();
        Intent i = Screens.started(a, VideoInfoActivity.class);
        // The tapped row's id, platform and type.
        assertEquals("t3001 tencent 2", i.getStringExtra("id") + " " + i.getStringExtra("platform") + " " + i.getIntExtra("type", 0));
    }
}
