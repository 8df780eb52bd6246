/*
 * Sends signed requests through RequestManager and shows that the server accepts them and answers
 * 403 to any that are changed after signing. send is also the helper other tests use to reach the
 * server directly.
 */
package com.pridaria.scumv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pridaria.scumv.global.RequestUrl;
import com.pridaria.scumv.util.RequestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** RequestUrl signs every request over its sorted pairs; the backend refuses any request changed after signing. */
@RunWith(RobolectricTestRunner.class)
public class RequestUrlTest {

    /** Sends one request through the app's RequestManager (GET without params) and waits: the data text, or "code message". */
    static String send(String url, HashMap<String, Object> params) {
        // The one-element array lets the anonymous listener write the value that send returns.
        String[] out = new String[1];
        RequestManager.HttpListener l = new RequestManager.HttpListener() {
            public void onSuccess(Object result) { out[0] = (String) result; }
            // A failure is turned into "type message", such as a 403 followed by its message.
            public void onFailure(int type, String message) { out[0] = type + " " + message; }
        };
        // Requests without params go as GET and those with params as POST, both under the tag
        // "test".
        if (params == null) RequestManager.get("test", url, l);
        else RequestManager.post("test", url, params, l);
        // Blocks until either callback has filled the slot.
        Ui.waitUntil(url, () -> out[0] != null);
        return out[0];
    }

    @Test
    public void signedRequestsPassAndTamperedOnesAreRefused() {
        String url = RequestUrl.getVideoInfoUrl(1, "bilibili", "b1001");
        assertTrue(send(url, null).contains("星辰旅人"));
        // Changing the id in the already-signed url gives a signature mismatch.
        assertEquals("403 签名错误", send(url.replace("id=b1001", "id=b1002"), null));
        // a non-ASCII value is signed as sent
        assertTrue(send(RequestUrl.getSearchContentUrl(1, "星辰"), null).contains("b1001"));
        // spaces, '&' and '=' stay inside the value they belong to
        assertEquals("[]", send(RequestUrl.getSearchContentUrl(1, "星辰 旅人&type=2"), null));

        HashMap<String, Object> login = RequestUrl.getLoginParams("demo@tv.example", "123456");
        assertTrue(send(RequestUrl.getLoginUrl(), login).contains("\"token\""));
        // The params map is signed when getLoginParams builds it, so changing a value afterwards
        // is refused.
        login.put("password", "1234567");
        assertEquals("403 签名错误", send(RequestUrl.getLoginUrl(), login));
    }
}
