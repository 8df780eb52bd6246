/*
 * Tests LoginActivity. A good login must save the token, fill Config.userInfo, send one login
 * broadcast and finish. A malformed email or password must be refused locally with field errors,
 * and a wrong password must show the backend's message. Other tests use login and token to sign
 * in.
 */
package com.pridaria.scumv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.pridaria.scumv.activity.LoginActivity;
import com.pridaria.scumv.bean.LoginInfo;
import com.pridaria.scumv.global.Config;
import com.pridaria.scumv.global.RequestUrl;
import com.pridaria.scumv.util.Cache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** LoginActivity: local checks, a good login and the backend's refusal. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** Fills the form of a fresh LoginActivity and taps the button. */
    static LoginActivity login(String email, String password) {
        // A new activity on each call, so no field error or button state carries over.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.input_email)).setText(email);
        ((EditText) a.findViewById(R.id.input_password)).setText(password);
        a.findViewById(R.id.btn_login).performClick();
        return a;
    }

    /** A token of the user (password 123456), from the app's login request. */
    static String token(String email) {
        // Logs in by direct request, so the user must have been registered with password 123456.
        // The reply's data text is read as LoginInfo.
        String data = RequestUrlTest.send(RequestUrl.getLoginUrl(), RequestUrl.getLoginParams(email, "123456"));
        return new Gson().fromJson(data, LoginInfo.class).getToken();
    }

    @Test
    public void goodLoginSavesTokenBroadcastsAndFinishes() {
        // Cleared first, so the token and user info checked below can only come from this login.
        Cache.deleteUserToken();
        Config.setUserInfo(null);
        int[] broadcasts = {0};
        // Counts broadcasts of the login action sent within the app.
        ContextCompat.registerReceiver(RuntimeEnvironment.getApplication(), new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { broadcasts[0]++; }
        }, new IntentFilter("com.pridaria.scumv.login"), ContextCompat.RECEIVER_NOT_EXPORTED);
        LoginActivity a = login("demo@tv.example", "123456");
        Ui.waitUntil("the login", a::isFinishing);
        // Lets tasks still queued on the main thread run before the count is read.
        Ui.advance(10);
        assertEquals(1, broadcasts[0]);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Config.userInfo.getToken(), Cache.getUserToken());
        assertFalse(Cache.getUserToken().isEmpty());
        assertEquals("演示用户", Config.userInfo.getInfo().getNickname());
    }

    @Test
    public void badEmailOrPasswordLengthIsRefusedWithoutRequest() {
        String p16 = "1234567890123456";
        // Password bounds: 6 to 16 characters pass, so 5 and 17 fail, while the 16-character case
        // fails only on the email. demo@tv is refused as an address.
        String[][] cases = {
                // email, password, email error, password error
                {"demo", "123456", "不合法的邮箱地址", null},
                {"demo@tv.example", "12345", null, "密码长度应在6-16位之间"},
                {"demo@tv", p16, "不合法的邮箱地址", null},
                {"demo@tv.example", p16 + "7", null, "密码长度应在6-16位之间"},
        };
        for (String[] c : cases) {
            LoginActivity a = login(c[0], c[1]);
            EditText email = a.findViewById(R.id.input_email), pass = a.findViewById(R.id.input_password);
            assertEquals(c[0] + "/" + c[1], c[2], email.getError() == null ? null : email.getError().toString());
            assertEquals(c[0] + "/" + c[1], c[3], pass.getError() == null ? null : pass.getError().toString());
            assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
            // a request would have disabled the button
            assertTrue(((Button) a.findViewById(R.id.btn_login)).isEnabled());
        }
    }

    @Test
    public void wrongPasswordShowsBackendMessageAndReenablesButton() {
        Cache.deleteUserToken();
        LoginActivity a = login("demo@tv.example", "654321");
        Button btn = a.findViewById(R.id.btn_login);
        // Disabled while the request runs, then enabled again once the refusal comes.
        assertFalse(btn.isEnabled());
        Ui.waitUntil("the refusal", btn::isEnabled);
        assertEquals("邮箱或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // The token deleted above stays empty.
        assertEquals("", Cache.getUserToken());
    }
}
