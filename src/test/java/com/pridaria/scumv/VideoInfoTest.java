/*
 * Robolectric tests of the video details screen against the test backend. A logged-in user with
 * one recorded play event opens VideoInfoActivity, and the test checks the shown details, the
 * capped episode grid and its full-list dialog, collecting, resuming play and opening a related
 * video. A second test drives EpisodeListAdapter directly with generated episode lists. The static
 * helpers cell, newUser, json and field are also used by VideoPlayTest, which imports json and
 * field.
 */
package com.pridaria.scumv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridaria.scumv.activity.VideoInfoActivity;
import com.pridaria.scumv.adapter.EpisodeListAdapter;
import com.pridaria.scumv.bean.VideoInfo;
import com.pridaria.scumv.global.RequestUrl;
import com.pridaria.scumv.util.Cache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class VideoInfoTest {

    @Test
    public void showsDetailsEpisodesCollectAndHistory() throws Exception {
        // The play event below and the collect calls need a logged-in user, so this comes first.
        newUser();
        // a play event of episode 5 is the user's history
        RequestUrlTest.send(RequestUrl.getPlayEventUrl(), RequestUrl.getPlayStartParams("bilibili", 1, "b1001", 5, "b1001e5"));
        Intent in = new Intent().putExtra("id", "b1001").putExtra("platform", "bilibili").putExtra("type", 1);
        Activity a = Robolectric.buildActivity(VideoInfoActivity.class, in).setup().get();
        TextView play = a.findViewById(R.id.start);
        // The play button shows episode 5 only once both the details and the history have arrived,
        // so this single wait covers both requests.
        Ui.waitUntil("the details", () -> play.getText().toString().equals("第5集"));
        String shown = Ui.text(a.getWindow().getDecorView());
        // The last expected string keeps its two leading ideographic spaces, so the indentation of
        // the description is part of what is checked.
        for (String s : new String[]{"星辰旅人", "bilibili", "连载中", "地区：", "日本", "年份：", "2024", "　　少年与机器人踏上穿越星海的旅程。"}) {
            assertTrue(s, shown.contains(s));
        }
        // 24 episodes, newest first, in 16 cells; the last one opens the full list
        RecyclerView grid = a.findViewById(R.id.episode_list);
        assertEquals(16, grid.getAdapter().getItemCount());
        assertEquals("24", Ui.text(cell(grid, 0)).trim());
        // With 24 episodes newest first, cells 0 to 14 show 24 down to 10, and cell 15 is replaced
        // by the dots rather than showing episode 9.
        assertEquals("····", Ui.text(cell(grid, 15)).trim());
        cell(grid, 15).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        RecyclerView all = d.findViewById(R.id.episode_list);
        // In descending order, cell 3 is episode 21 (24, 23, 22, 21). The started intent carries
        // position 20, so position is the episode number minus one.
        d.findViewById(R.id.sort_desc).performClick();
        assertEquals("21", Ui.text(cell(all, 3)).trim());
        cell(all, 3).performClick();
        assertEquals(20, shadowOf(a).getNextStartedActivity().getIntExtra("position", -1));
        d.findViewById(R.id.sort_asc).performClick();
        // In ascending order, cell 3 is episode 4, which gives position 3 by the same rule.
        assertEquals("4", Ui.text(cell(all, 3)).trim());
        cell(all, 3).performClick();
        assertEquals(3, shadowOf(a).getNextStartedActivity().getIntExtra("position", -1));
        d.dismiss();

        View collect = a.findViewById(R.id.collect), uncollect = a.findViewById(R.id.uncollect);
        collect.performClick();
        // Both visibilities are checked because the buttons swap only after the backend confirms,
        // not on the click itself.
        Ui.waitUntil("collected", () -> uncollect.getVisibility() == View.VISIBLE && collect.getVisibility() == View.GONE);
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        uncollect.performClick();
        Ui.waitUntil("uncollected", () -> collect.getVisibility() == View.VISIBLE && uncollect.getVisibility() == View.GONE);

        // play continues the history; the player's result moves it on
        play.performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        // The history says episode 5, so play starts the player at position 4.
        assertEquals(4, started.getIntExtra("position", -1));
        // The player's result is delivered synchronously, so the button text can be checked
        // without waiting.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("episode", 7));
        assertEquals("第7集", play.getText().toString());

        RecyclerView related = a.findViewById(R.id.related_list);
        assertEquals(6, related.getAdapter().getItemCount());
        cell(related, 0).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("b1002", next.getStringExtra("id"));
        assertEquals(1, next.getIntExtra("type", 0));
        // Opening a related video finishes this screen instead of stacking a second details
        // screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void episodeGridCapsAtSixteen() {
        Context ctx = RuntimeEnvironment.getApplication();
        for (int n : new int[]{9, 16, 17}) {
            StringBuilder eps = new StringBuilder();
            // Builds n episodes from n down to 1, with a comma before every entry but the first,
            // to match the newest-first order of the backend.
            for (int i = n; i >= 1; i--) eps.append(i < n ? "," : "").append("{\"episode\":").append(i).append('}');
            VideoInfo info = new Gson().fromJson("{\"episodes\":[" + eps + "]}", VideoInfo.class);
            RecyclerView rv = new RecyclerView(ctx);
            rv.setLayoutManager(new GridLayoutManager(ctx, EpisodeListAdapter.RowNum));
            rv.setAdapter(new EpisodeListAdapter(ctx, info.getEpisodes()));
            int cells = Math.min(n, 16);
            assertEquals(cells, rv.getAdapter().getItemCount());
            // Trace: n=9 gives 9 cells, and the last shows 9-9+1=1. n=16 gives 16 cells, and the
            // last shows 1. n=17 also gives 16 cells, but the last shows the dots.
            assertEquals(n > 16 ? "····" : String.valueOf(n - cells + 1), Ui.text(cell(rv, cells - 1)).trim());
        }
    }

    /** Lays the list out in full and returns the view of one item. */
    static View cell(RecyclerView rv, int i) {
        // The width is exact and the height is unspecified, so every item gets laid out. This is
        // measured again on each call, so items changed by a sort click get fresh holders. A
        // position that was not laid out would make the next line throw NullPointerException.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Registers and logs in a new user through the backend; returns the saved token. */
    static String newUser() throws Exception {
        String token = LoginTest.token(RegisterTest.newUser("u"));
        Cache.saveUserToken(token);
        return token;
    }

    static JsonObject json(String url, HashMap<String, Object> params) {
        // Throws if the reply is not a JSON object. params may be null, as in the GET calls of
        // VideoPlayTest.
        return JsonParser.parseString(RequestUrlTest.send(url, params)).getAsJsonObject();
    }

    static Object field(Object o, String name) {
        // Walks up the class chain so that private fields declared in a superclass, such as the
        // player's mUrl, are found. A field in a subclass wins over one of the same name higher
        // up.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        // Thrown only when no class in the chain declares the name.
        throw new IllegalArgumentException(name);
    }
}
