/*
 * Covers the start of the app: loading the config through the splash, restoring or dropping a
 * saved token, the four bottom tabs and their kept fragments, recreation, and the back key. The
 * Before method clears the static user info, so no test begins logged in from an earlier one. Most
 * tests open MainActivity through Screens, with the splash's intent, and click tabs by their
 * labels.
 */
package com.pridaria.scumv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pridaria.scumv.activity.MainActivity;
import com.pridaria.scumv.bean.LivePlatform;
import com.pridaria.scumv.global.Config;
import com.pridaria.scumv.util.Cache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs 1-3: the start, the restored login, the bottom tabs and the back key. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void loggedOut() {
        // Config.userInfo is static, so a value left by another test would otherwise carry over.
        Config.userInfo = null;
    }

    @Test
    public void startLoadsTheConfigThenOpensTheTabs() {
        // First start sends version 0 and stores version 3; the second gets "null" and uses the cache.
        assertNull(Cache.getConfig());
        for (int run = 0; run < 2; run++) {
            Intent next = Screens.splash();
            // Version 3 is expected on both runs: first as the server's answer, then as the cached
            // config reused when the server answers "null".
            assertEquals(3, Cache.getConfig().getVersion());
            assertEquals(4, Config.livePlatformList.size());
            for (LivePlatform p : Config.livePlatformList) {
                // Every platform must have the same three categories, with the first category's
                // first child named as asserted below.
                assertEquals("默认 网游竞技 娱乐天地", names(p.getCategorys()));
                assertEquals("全部", p.getCategorys().get(0).getChilds().get(0).getName());
            }
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        }
        // Built without the splash intent; the tabs and the default index page are still expected.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup tabs = main.findViewById(R.id.bottom_tab);
        assertEquals(4, tabs.getChildCount());
        // Ui.text puts each shown text on its own line, which gives the four labels joined by
        // newlines.
        assertEquals("首页\n直播\n视频\n我的\n", Ui.text(tabs));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("index").isVisible());
    }

    @Test
    public void savedTokenRestoresTheLogin() {
        List<Intent> got = new ArrayList<>();
        // The receiver is registered before the app starts, so the login broadcast cannot be sent
        // before anyone listens.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter("com.pridaria.scumv.login"));
        Cache.saveUserToken("demo-token");
        Screens.main();
        Ui.waitUntil("the login broadcast", () -> !got.isEmpty());
        assertTrue(Config.isLogin());
        assertEquals("demo-token", Config.userInfo.getToken());
        assertEquals("演示用户", Config.userInfo.getInfo().getNickname());
    }

    @Test
    public void refusedTokenIsDropped() {
        Cache.saveUserToken("bad-token");
        Screens.main();
        // A refused token is replaced by an empty string, which is why isEmpty is safe to call
        // while polling.
        Ui.waitUntil("the refusal", () -> Cache.getUserToken().isEmpty());
        assertEquals("登录已失效", ShadowToast.getTextOfLatestToast());
        assertFalse(Config.isLogin());
    }

    @Test
    public void tabsSwitchPagesAndKeepThem() {
        MainActivity main = Screens.main();
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment index = fm.findFragmentByTag("index");
        // Parallel arrays: names[i] is the tab label that should show the fragment tagged tags[i].
        String[] tags = {"live", "video", "my"}, names = {"直播", "视频", "我的"};
        for (int i = 0; i < 3; i++) {
            Screens.click(main, names[i]);
            assertTrue(tags[i], fm.findFragmentByTag(tags[i]).isVisible());
            // The home fragment is hidden, not removed, each time another tab is shown.
            assertTrue(index.isHidden());
        }
        Fragment live = fm.findFragmentByTag("live");
        Screens.click(main, "首页");
        // assertSame shows the fragment instances are kept and reused, not created again.
        assertSame(index, fm.findFragmentByTag("index"));
        assertTrue(index.isVisible());
        assertTrue(live.isHidden());
        Screens.click(main, "直播");
        assertSame(live, fm.findFragmentByTag("live"));
        assertTrue(live.isVisible() && index.isHidden());
    }

    @Test
    public void recreationShowsOnlyHome() {
        // Started with the splash's intent and set up by the controller, so recreate can be called
        // on the same activity.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, Screens.splash()).setup();
        Screens.click(Screens.layout(c.get()), "我的");
        // a rotation: the restored page shown before is hidden again, under the home page the bar shows
        c.recreate();
        FragmentManager fm = c.get().getSupportFragmentManager();
        // After recreation the restored "my" fragment exists but is hidden, while index is shown.
        assertTrue(fm.findFragmentByTag("my").isHidden());
        assertFalse(fm.findFragmentByTag("index").isHidden());
    }

    @Test
    public void backAsksForASecondPress() throws Exception {
        MainActivity main = Screens.main();
        // Only an ACTION_UP back event is passed, directly to onKeyUp.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // A second press within 2 s would call System.exit(0), so only presses 2 s apart are made.
        for (int i = 0; i < 2; i++) {
            // Thread.sleep waits real time; 2100 ms passes the 2 s window with 100 ms to spare, so
            // the second press asks again.
            if (i > 0) Thread.sleep(2100);
            ShadowToast.reset();
            // true means the activity handled the key itself.
            assertTrue(main.onKeyUp(KeyEvent.KEYCODE_BACK, back));
            assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
            assertFalse(main.isFinishing());
        }
    }

    /**
     * Joins category names with single spaces and no leading space, such as "a b c" for three
     * names.
     */
    private static String names(List<LivePlatform.Categorys> list) {
        StringBuilder sb = new StringBuilder();
        for (LivePlatform.Categorys c : list) sb.append(sb.length() > 0 ? " " : "").append(c.getName());
        return sb.toString();
    }
}
