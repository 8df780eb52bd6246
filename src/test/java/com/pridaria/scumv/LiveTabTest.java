/*
 * Tests the live tab of MainActivity: the room grid, paging at its end, platform and category
 * dropdowns that reload the list, and LiveListAdapter's online count and image placeholders. The
 * first two tests go through openLiveTab, which sets main and list. The last two bind the adapter
 * by hand on made-up rooms, with no activity.
 */
package com.pridaria.scumv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.pridaria.scumv.activity.LivePlayActivity;
import com.pridaria.scumv.activity.MainActivity;
import com.pridaria.scumv.adapter.LiveListAdapter;
import com.pridaria.scumv.bean.LiveListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job 5: the live tab. */
@RunWith(RobolectricTestRunner.class)
public class LiveTabTest {
    private MainActivity main;
    private RecyclerView list;

    /**
     * Taps the tab by its label, finds the fragment by tag, and lays out once rooms arrive so they
     * can be clicked by text.
     */
    private void openLiveTab() {
        main = Screens.main();
        Screens.click(main, "直播");
        list = main.getSupportFragmentManager().findFragmentByTag("live").getView().findViewById(R.id.list);
        Ui.waitUntil("the rooms", () -> list.getAdapter().getItemCount() > 0);
        Screens.layout(main);
    }

    /**
     * Waits for an exact count, then lays out so the new rows exist as views.
     */
    private void waitForRooms(int n) {
        Ui.waitUntil(n + " rooms", () -> list.getAdapter().getItemCount() == n);
        Screens.layout(main);
    }

    private Intent open(String room) {
        Screens.click(main, room);
        return Screens.started(main, LivePlayActivity.class);
    }

    @Test
    public void roomsInAGridPageOnAndOpen() {
        openLiveTab();
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        // The first page holds 20 rooms.
        assertEquals(20, list.getAdapter().getItemCount());
        Intent room = open("斗鱼直播间 2");
        assertEquals("100002 douyu 斗鱼直播间 2", room.getStringExtra("id") + " " + room.getStringExtra("platform")
                + " " + room.getStringExtra("title"));
        // douyu has 25 rooms (and two test rooms): the end of the grid loads the second page.
        list.scrollBy(0, 100000);
        waitForRooms(27);
        ShadowToast.reset();
        // A second scroll at the end finds nothing more and only shows a toast.
        list.scrollBy(0, 100000);
        assertEquals("没有更多数据了....", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void platformAndCategoryPicksReload() {
        openLiveTab();
        Screens.click(main, "平台: 斗鱼");
        Screens.tap(main, main.getWindow().getDecorView(), "虎牙");
        Screens.layout(main);
        // The old rows must go as soon as the platform changes, before the reply arrives.
        assertEquals("rows shown before the answer", 0, list.getChildCount());
        waitForRooms(20);
        Intent room = open("虎牙直播间 2");
        assertEquals("200002 huya", room.getStringExtra("id") + " " + room.getStringExtra("platform"));
        Screens.click(main, "分类: 全部");
        Screens.click(main, "网游竞技");
        Screens.click(main, "英雄联盟");
        // huya rooms in category 1 / 101 are 4, 8, 12, 16 and 20.
        waitForRooms(5);
        assertEquals("分类: 英雄联盟", tab(1));
        assertEquals("平台: 虎牙", tab(0));
        Screens.click(main, "分类: 英雄联盟");
        Screens.click(main, "默认");
        Screens.click(main, "全部");
        waitForRooms(20);
        assertEquals("分类: 全部", tab(1));
    }

    private String tab(int i) {
        // The dropdown's text has one line per tab, so 0 is the platform tab and 1 the category
        // tab.
        return Ui.text(main.findViewById(R.id.filterDropDownView)).split("\n")[i];
    }

    @Test
    public void onlineCountIsShortenedAboveTenThousand() {
        // Gson reads the unquoted names and single quotes here. The rooms differ only in their
        // online count.
        String room = "cover:'http://tv.example/img/none.png',avatar:'http://tv.example/img/none.png',online:";
        List<LiveListItem> items = new Gson().fromJson("[{" + room + "123456},{" + room + "10001},{" + room + "10000},{"
                + room + "9999}]", new TypeToken<List<LiveListItem>>(){}.getType());
        ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter) new LiveListAdapter(ctx, items);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            // A throwaway parent for inflation, with view type 0.
            RecyclerView.ViewHolder h = adapter.createViewHolder(new FrameLayout(ctx), 0);
            adapter.bindViewHolder(h, i);
            shown.append(((TextView) h.itemView.findViewById(R.id.online)).getText()).append(' ');
        }
        // Above 10000 the count is shown in units of 10000 with one decimal: 123456 gives 12.3 and
        // 10001 gives 1.0. 10000 itself and 9999 stay as they are, so the cut is strictly above
        // 10000.
        assertEquals("12.3万 1.0万 10000 9999 ", shown.toString());
    }

    @Test
    public void roomWithoutPicturesShowsPlaceholders() {
        // Empty picture addresses must fall back to the placeholders.
        List<LiveListItem> items = new Gson().fromJson("[{cover:'',avatar:'',online:1}]", new TypeToken<List<LiveListItem>>(){}.getType());
        ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter) new LiveListAdapter(ctx, items);
        RecyclerView.ViewHolder h = adapter.createViewHolder(new FrameLayout(ctx), 0);
        adapter.bindViewHolder(h, 0);
        assertEquals(R.drawable.default_h, placeholder(h, R.id.cover));
        assertEquals(R.drawable.default_avatar, placeholder(h, R.id.avatar));
    }

    private static int placeholder(RecyclerView.ViewHolder h, int view) {
        Drawable d = ((ImageView) h.itemView.findViewById(view)).getDrawable();
        // Rounded views wrap the bitmap in a RoundedDrawable. Either way, the shadow tells which
        // resource the bitmap was decoded from.
        Bitmap b = d instanceof RoundedDrawable ? ((RoundedDrawable) d).getSourceBitmap() : ((BitmapDrawable) d).getBitmap();
        return shadowOf(b).getCreatedFromResId();
    }
}
