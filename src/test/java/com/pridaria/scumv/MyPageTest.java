/*
 * Exercises the fourth bottom tab of MainActivity against real requests. Users and play records
 * are first created through RequestUrlTest.send, and then the token is removed so the page opens
 * logged out. A later login through LoginTest.login must fill the header and the history lists on
 * the same page view. The field main is set by myPage and read afterwards for started intents and
 * resources. The second test uses the shared demo user and leaves its messages marked read.
 */
package com.pridaria.scumv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.pridaria.scumv.activity.LivePlayActivity;
import com.pridaria.scumv.activity.LoginActivity;
import com.pridaria.scumv.activity.MainActivity;
import com.pridaria.scumv.activity.VideoInfoActivity;
import com.pridaria.scumv.global.Config;
import com.pridaria.scumv.global.RequestUrl;
import com.pridaria.scumv.util.Cache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import q.rorbin.badgeview.QBadgeView;

/** MyFragment (MainActivity's tab 3): header, login-required entries, badge, history strips and logout. */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest {
    /**
     * Set only by myPage; every test calls myPage before reading it.
     */
    private MainActivity main;

    /** Starts MainActivity and taps the "my" tab; returns the page. */
    private View myPage() {
        // A fresh activity is built on each call. The "my" fragment appears only after the tab
        // click, so the fragment and its view are both polled.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.bottom_tab)).getChildAt(3).performClick();
        Ui.waitUntil("the my page", () -> main.getSupportFragmentManager().findFragmentByTag("my") != null
                && main.getSupportFragmentManager().findFragmentByTag("my").getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag("my").getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Posts a play-start event built with the app's own params and returns the event_id from the
     * JSON answer. The heartbeat request needs that id.
     */
    private static int start(String platform, int type, String id, int episode) {
        String data = RequestUrlTest.send(RequestUrl.getPlayEventUrl(), RequestUrl.getPlayStartParams(platform, type, id, episode, null));
        return JsonParser.parseString(data).getAsJsonObject().get("event_id").getAsInt();
    }

    @Test
    public void loginShowsUserAndHistoryThenLogoutClearsThem() throws Exception {
        String email = RegisterTest.newUser("my");
        Cache.saveUserToken(LoginTest.token(email));
        // The heartbeat below is sent only for this video event. Its numbers are what the header's
        // watched-time line reflects after login.
        int ev = start("tencent", 2, "t3001", 3);
        RequestUrlTest.send(RequestUrl.getPlayEventUrl(), RequestUrl.getPlayHeartbeatParams(ev, 60, 7300));
        start("douyu", 7, "100001", 0);
        // Clearing the token and user info after the setup requests means the page starts logged
        // out, even though the server already holds this user's history.
        Cache.deleteUserToken();
        Config.setUserInfo(null);

        View page = myPage();
        assertEquals("请登录", text(page, R.id.user_name));
        assertEquals(main.getString(R.string.login_desc), text(page, R.id.desc));
        assertEquals(View.GONE, page.findViewById(R.id.history_view).getVisibility());
        for (int id : new int[]{R.id.message_list, R.id.video_collect}) {
            // The toast is reset before each click, so an assertion cannot pass on the toast from
            // the previous entry.
            ShadowToast.reset();
            page.findViewById(id).performClick();
            assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        }
        page.findViewById(R.id.avatar).performClick();
        // While logged out, the avatar opens LoginActivity; started() also takes that intent out
        // of the queue.
        Screens.started(main, LoginActivity.class);

        LoginActivity login = LoginTest.login(email, "123456");
        Ui.waitUntil("the login", login::isFinishing);
        // These views come from the page captured before login, so the lists must refresh in place
        // for the wait to succeed.
        RecyclerView videos = page.findViewById(R.id.video_list), lives = page.findViewById(R.id.live_list);
        Ui.waitUntil("the history", () -> videos.getChildCount() == 1 && lives.getChildCount() == 1);
        // The shown name is the email's local part, the text before '@'.
        assertEquals(email.substring(0, email.indexOf('@')), text(page, R.id.user_name));
        assertEquals("您已累计观看2小时", text(page, R.id.desc));
        // The row shows episode 3, the episode passed to start for this video.
        assertEquals("长河落日\n看到第3集\n", Ui.text(videos));
        assertEquals("斗鱼直播间 1\n斗鱼主播1\n", Ui.text(lives));
        videos.getChildAt(0).performClick();
        Intent video = Screens.started(main, VideoInfoActivity.class);
        assertEquals("t3001 tencent 2", video.getStringExtra("id") + " " + video.getStringExtra("platform") + " " + video.getIntExtra("type", 0));
        lives.getChildAt(0).performClick();
        Intent live = Screens.started(main, LivePlayActivity.class);
        assertEquals("100001 douyu 斗鱼直播间 1", live.getStringExtra("id") + " " + live.getStringExtra("platform") + " " + live.getStringExtra("title"));

        page.findViewById(R.id.exit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The logout runs after the dialog click; advancing by 10 lets it finish before the token,
        // user info and views are checked.
        Ui.advance(10);
        // A cleared token reads back as an empty string, not null.
        assertEquals("", Cache.getUserToken());
        assertNull(Config.userInfo);
        assertEquals("请登录", text(page, R.id.user_name));
        assertEquals(View.GONE, page.findViewById(R.id.history_view).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.exit_view).getVisibility());
    }

    /** Uses the demo user, whose two unread messages this marks read: other tests must not count on them. */
    @Test
    public void badgeGoesWithLogoutAndDraggingItAwayReadsAllMessages() {
        Cache.saveUserToken("demo-token");
        Config.setUserInfo(null);
        View page = myPage();
        Ui.waitUntil("the login", () -> "演示用户".equals(text(page, R.id.user_name)));
        // The badge is added as a sibling of message_list, so the parent's child count tells
        // whether it is shown: 2 with the badge, 1 without.
        ViewGroup holder = (ViewGroup) page.findViewById(R.id.message_list).getParent();
        assertEquals(2, holder.getChildCount());
        page.findViewById(R.id.exit).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.advance(10);
        assertEquals("no badge after logout", 1, holder.getChildCount());
        LoginTest.login("demo@tv.example", "123456");
        Ui.waitUntil("the badge again", () -> holder.getChildCount() == 2);
        QBadgeView badge = (QBadgeView) holder.getChildAt(1);
        Ui.waitUntil("the badge's layout", () -> badge.getWidth() > 0);
        float density = main.getResources().getDisplayMetrics().density;
        // The touch point sits 19 dp inside the badge's right edge, at mid height, converted to
        // pixels through density. For example, at density 2 that is 38 px in from the edge.
        float x = badge.getWidth() - 19 * density, y = badge.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN must be consumed for the following MOVE and UP to reach the badge. The move to half
        // of x and the release at 0 drag it toward the left edge.
        assertTrue(badge.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)));
        badge.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x / 2, y, 0));
        badge.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, y, 0));
        // A completed drag leaves the badge detached from the holder.
        assertNull(badge.getParent());
        // Marking all messages read happens asynchronously, so user info is fetched repeatedly
        // until message_count is 0.
        Ui.waitUntil("all read", () -> RequestUrlTest.send(RequestUrl.getUserInfoUrl(), null).contains("\"message_count\":0"));
    }
}
