/*
 * Runs searches in SearchActivity and reads the result sections' platform titles. Each test gets a
 * fresh activity and SearchView from the instance fields. sections polls until the titles match.
 * Choosing a type through Screens.click reruns the search, and clicking a result opens
 * VideoInfoActivity with its id, platform and type.
 */
package com.pridaria.scumv;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.pridaria.scumv.activity.SearchActivity;
import com.pridaria.scumv.activity.VideoInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Job 7: search. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Field initialisers run per test, since JUnit creates a new instance for each test method.
     */
    private final SearchActivity search = Screens.layout(Robolectric.buildActivity(SearchActivity.class).setup().get());
    private final SearchView box = search.findViewById(R.id.search);

    /** The platform titles of the result sections, after waiting for them. */
    private String sections(String expected) {
        ViewGroup page = search.findViewById(R.id.page);
        StringBuilder sb = new StringBuilder();
        // The builder is cleared on every poll, so it holds only the latest titles. With no
        // sections the trimmed text is "", which is what sections("") waits for.
        Ui.waitUntil(expected, () -> {
            sb.setLength(0);
            for (int i = 0; i < page.getChildCount(); i++) {
                sb.append(((TextView) page.getChildAt(i).findViewById(R.id.title)).getText()).append(' ');
            }
            return expected.equals(sb.toString().trim());
        });
        return expected;
    }

    @Test
    public void resultsComeByPlatformForTheTypeAndOpen() {
        // Passing true submits the query as well as setting it.
        box.setQuery("示例", true);
        sections("哔哩哔哩 爱奇艺");
        // Picking a type reruns the current keyword, so the sections change without a new query.
        Screens.click(search, "电影");
        sections("腾讯视频 爱奇艺");
        Screens.click(search, "示例电影 01");
        Intent video = Screens.started(search, VideoInfoActivity.class);
        assertEquals("tencent_3_01 tencent 3", video.getStringExtra("id") + " " + video.getStringExtra("platform")
                + " " + video.getIntExtra("type", 0));
    }

    @Test
    public void blankIsRefusedAndNoResultsAreSaid() throws Exception {
        // Reflection reaches the listener the activity set on the SearchView, so a blank query can
        // be submitted by calling onQueryTextSubmit directly.
        Field f = SearchView.class.getDeclaredField("mOnQueryChangeListener");
        f.setAccessible(true);
        ((SearchView.OnQueryTextListener) f.get(box)).onQueryTextSubmit("  ");
        assertEquals("请选择类型并输入关键词", ShadowToast.getTextOfLatestToast());
        // After the refusal the guide view is still shown.
        assertEquals(View.VISIBLE, search.findViewById(R.id.guide).getVisibility());

        box.setQuery("星辰", true);
        sections("哔哩哔哩");
        Screens.click(search, "综艺");
        TextView empty = search.findViewById(R.id.empty);
        // The empty view is awaited first, and then sections("") confirms that no section remains.
        Ui.waitUntil("the empty message", () -> empty.getVisibility() == View.VISIBLE);
        sections("");
        assertEquals("没有找到与「星辰」相关的综艺，换个关键词或类型试试", empty.getText().toString());
    }
}
