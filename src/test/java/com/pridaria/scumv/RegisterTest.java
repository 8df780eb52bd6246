/*
 * Registers users both through RegisterActivity and directly through the request helpers. Mailed
 * codes are read back from the file named by the standin.mail system property, where each line is
 * an address, a space, then a code. newUser gives other tests a fresh account with password
 * 123456. The first test walks the code button's 60 s countdown and registers, then logs in with
 * the new password. The second test checks that invalid input is refused locally, with no request
 * sent and the screen left open.
 */
package com.pridaria.scumv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.pridaria.scumv.activity.LoginActivity;
import com.pridaria.scumv.activity.RegisterActivity;
import com.pridaria.scumv.global.RequestUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

/** RegisterActivity: the code button and its countdown, local checks, a registration that can log in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /** The last code the stand-in mailed to the address, or null. */
    static String mailedCode(String email) throws Exception {
        // Every line is scanned and later matches replace earlier ones, so the newest code wins.
        // With no match the result stays null. For email a@b, the line "a@b 123456" yields
        // "123456".
        String code = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("standin.mail")))) {
            if (line.startsWith(email + " ")) code = line.substring(email.length() + 1);
        }
        return code;
    }

    /** Registers a new user (password 123456) through the app's requests and returns its email. */
    static String newUser(String name) throws Exception {
        // nanoTime in the local part keeps addresses distinct across tests and runs, so
        // registration never meets an existing account.
        String email = name + System.nanoTime() + "@tv.example";
        RequestUrlTest.send(RequestUrl.getEmailCodeUrl(), RequestUrl.getEmailCodeParams(email));
        // Success comes back as the data text "null"; a failure would come back as "code message"
        // and fail this assertion.
        assertEquals("null", RequestUrlTest.send(RequestUrl.getRegisterUrl(), RequestUrl.getRegisterParams(email, "123456", mailedCode(email))));
        return email;
    }

    private static void fill(RegisterActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void registerWithMailedCodeThenLogIn() throws Exception {
        String email = "reg" + System.nanoTime() + "@tv.example";
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Button code = a.findViewById(R.id.btn_code);
        fill(a, R.id.input_email, email);
        code.performClick();
        Ui.waitUntil("the code", () -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // One second into the countdown the button reads 59 and cannot be clicked. After 59 s
        // more, 60 s in all, its label and clickability return.
        Ui.advance(1000);
        assertEquals("59 秒后可获取", code.getText().toString());
        assertFalse(code.isClickable());
        Ui.advance(59000);
        assertEquals("获取验证码", code.getText().toString());
        assertTrue(code.isClickable());

        // The code is read after the countdown has ended and is still accepted below.
        assertNotNull(mailedCode(email));
        fill(a, R.id.input_code, mailedCode(email));
        fill(a, R.id.input_password, "secret1");
        fill(a, R.id.input_confirm_password, "secret1");
        a.findViewById(R.id.btn_signup).performClick();
        Ui.waitUntil("the registration", a::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());

        // Logging in with secret1 shows that the registration stored the chosen password.
        LoginActivity login = LoginTest.login(email, "secret1");
        Ui.waitUntil("the login", login::isFinishing);
    }

    @Test
    public void badEmailMismatchedPasswordsAndShortCodeAreRefused() {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText email = a.findViewById(R.id.input_email);
        Button code = a.findViewById(R.id.btn_code), signup = a.findViewById(R.id.btn_signup);
        // This address is refused by the local check before any request is made.
        fill(a, R.id.input_email, "bad@mail");
        code.performClick();
        assertEquals("不合法的邮箱地址", email.getError().toString());
        // a request would have disabled the button
        assertTrue(code.isEnabled());

        fill(a, R.id.input_email, "ok@tv.example");
        fill(a, R.id.input_password, "secret1");
        fill(a, R.id.input_confirm_password, "secret2");
        // Five characters is refused by the code-length check.
        fill(a, R.id.input_code, "12345");
        signup.performClick();
        // The email error is cleared once a valid address is entered.
        assertEquals(null, email.getError());
        assertEquals("两次输入的密码不一致", ((EditText) a.findViewById(R.id.input_confirm_password)).getError().toString());
        assertEquals("验证码长度不正确", ((EditText) a.findViewById(R.id.input_code)).getError().toString());
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        // After a local refusal, the signup button stays enabled and the activity stays open.
        assertTrue(signup.isEnabled());
        assertFalse(a.isFinishing());
    }
}
