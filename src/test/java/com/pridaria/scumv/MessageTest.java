/*
 * Drives the message screen with the demo user's token, then binds MessageAdapter by hand. The
 * first test builds MessageActivity and waits for three rows and the end-of-list toast. It then
 * checks each row's type label, whether its go view shows, and which intent its click starts. The
 * second test parses four Message objects from JSON and binds them one after another into a single
 * holder. Any view state left over from an earlier bind would then show up as a failed assertion.
 */
package com.pridaria.scumv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridaria.scumv.activity.LivePlayActivity;
import com.pridaria.scumv.activity.MessageActivity;
import com.pridaria.scumv.activity.VideoInfoActivity;
import com.pridaria.scumv.adapter.MessageAdapter;
import com.pridaria.scumv.bean.Message;
import com.pridaria.scumv.util.Cache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** MessageActivity and MessageAdapter: the demo user's messages, their labels and links. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    @Test
    public void demoMessagesShowAndTheirLinksOpenPages() {
        // The token is saved before the activity is built, so the activity's first request already
        // carries it.
        Cache.saveUserToken("demo-token");
        MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.list);
        // Rows arrive asynchronously, and until three children exist
        // findViewHolderForAdapterPosition could return null in the loop below.
        Ui.waitUntil("the messages", () -> rv.getChildCount() == 3);
        // 3 rows are less than a page of 10: the list has ended
        Ui.waitUntil("the end", () -> "没有更多数据了....".equals(ShadowToast.getTextOfLatestToast()));
        String[] types = {"系统消息", "更新提醒", "其它"};
        // Row 0 has no link, so its go view is gone. Its click must start nothing, as checked
        // after the loop.
        int[] go = {View.GONE, View.VISIBLE, View.VISIBLE};
        for (int i = 0; i < 3; i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(types[i], ((TextView) row.findViewById(R.id.type)).getText().toString());
            assertEquals(go[i], row.findViewById(R.id.go).getVisibility());
        }
        assertEquals("　　欢迎使用，祝你观影愉快。", ((TextView) rv.getChildAt(0).findViewById(R.id.text)).getText().toString());

        // getNextStartedActivity removes the intent it returns, so each later started() call sees
        // only the intent from its own click.
        rv.getChildAt(0).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        rv.getChildAt(1).performClick();
        Intent video = Screens.started(a, VideoInfoActivity.class);
        // Joining the three extras into one string makes a mismatch show all of them at once.
        assertEquals("b1001 bilibili 1", video.getStringExtra("id") + " " + video.getStringExtra("platform") + " " + video.getIntExtra("type", 0));
        rv.getChildAt(2).performClick();
        Intent live = Screens.started(a, LivePlayActivity.class);
        assertEquals("100001 douyu 斗鱼直播间 1", live.getStringExtra("id") + " " + live.getStringExtra("platform") + " " + live.getStringExtra("title"));
    }

    @Test
    public void labelAndColourFollowTypeAndStatusOnEveryBind() {
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // Gson's reader accepts the unquoted keys and single quotes here. The four items cover
        // types 1, 2, 0 and 3, both status values, and both empty and non-empty uris.
        List<Message> list = new Gson().fromJson("[{type:1,status:0,uri:'scumv://x'},{type:2,status:1,uri:''},"
                + "{type:0,status:0,uri:''},{type:3,status:1,uri:'scumv://y'}]", new TypeToken<List<Message>>() {}.getType());
        RecyclerView.Adapter adapter = new MessageAdapter(ctx, list);
        // one holder bound again and again, as recycling does
        RecyclerView.ViewHolder h = adapter.createViewHolder(new FrameLayout(ctx), 0);
        String[] types = {"系统消息", "更新提醒", "其它", "其它"};
        int accent = ctx.getColor(R.color.colorAccent), dark = ctx.getColor(R.color.textDark);
        // Worked through: the status 0 items (0 and 2) expect the accent colour and the status 1
        // items (1 and 3) expect textDark. The go view is visible only for the non-empty uris of
        // items 0 and 3. Types 0 and 3 both expect the third label.
        int[] colours = {accent, dark, accent, dark};
        int[] go = {View.VISIBLE, View.GONE, View.GONE, View.VISIBLE};
        for (int i = 0; i < 4; i++) {
            // bindViewHolder is called rather than onBindViewHolder, so the holder's position
            // bookkeeping runs as it does in a real list.
            adapter.bindViewHolder(h, i);
            assertEquals(types[i], ((TextView) h.itemView.findViewById(R.id.type)).getText().toString());
            assertEquals(colours[i], ((TextView) h.itemView.findViewById(R.id.text)).getCurrentTextColor());
            assertEquals(go[i], h.itemView.findViewById(R.id.go).getVisibility());
        }
    }
}
