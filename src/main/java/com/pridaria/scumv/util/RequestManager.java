/*
 * Sends requests through one shared client and turns each outcome into one listener call on the
 * main thread. get and post add the user's token through builder, while getBody sends only the
 * caller's headers and wants the raw body; all three end in send. send tracks the call in pending,
 * reads and classifies the reply on the client's callback thread, and hands the result to deliver.
 * deliver posts it to the main looper and drops it if the call was cancelled.
 */
package com.pridaria.scumv.util;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP helper over one shared OkHttpClient. Listeners are called on the main thread. Backend
 * replies are {"code":0,"msg":"...","data":...}: code 0 hands over data as JSON text ("null" when
 * there is none), any other code hands over code and msg.
 */
public class RequestManager {
    /**
     * Listener failure types: -1 when no reply came or its body could not be read, -2 for a
     * non-2xx status or JSON of the wrong shape. A backend error passes its own code instead.
     */
    private static final int ERROR_NETWORK = -1;
    private static final int ERROR_RESPONSE = -2;

    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    // Calls whose listener has not run yet, so cancelRequest also reaches finished but undelivered ones.
    private static final Set<Call> pending = Collections.synchronizedSet(new HashSet<Call>());

    public interface HttpListener {
        void onSuccess(Object result);
        void onFailure(int type, String message);
    }

    public static void get(String tag, String url, HttpListener l) {
        send(builder(tag, url).build(), false, l);
    }

    /**
     * Sends params as a form body; each value is written with String.valueOf.
     */
    public static void post(String tag, String url, HashMap<String, Object> params, HttpListener l) {
        // String.valueOf turns a null value into the text "null"; a null params map throws before
        // any request exists.
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            body.add(e.getKey(), String.valueOf(e.getValue()));
        }
        send(builder(tag, url).post(body.build()).build(), false, l);
    }

    /**
     * Fetches a page from elsewhere and hands over the raw body. Only the given headers are sent,
     * not the user's token.
     */
    public static void getBody(String tag, String url, HashMap<String, String> headers, HttpListener l) {
        // Built without builder, so no token header goes out. A null headers map just sends no
        // extra headers.
        Request.Builder b = new Request.Builder().url(url).tag(tag);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                b.header(e.getKey(), e.getValue());
            }
        }
        send(b.build(), true, l);
    }

    /**
     * After this returns no listener of the tag runs, even for a reply already received.
     */
    public static void cancelRequest(String tag) {
        // Walks a copy, since callback threads may change pending meanwhile. tag must not be null,
        // because equals is called on it. A cancelled call's result is later dropped in deliver.
        for (Call call : new ArrayList<>(pending)) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
    }

    private static Request.Builder builder(String tag, String url) {
        // Backend calls act for the logged-in user.
        return new Request.Builder().url(url).tag(tag).header("token", Cache.getUserToken());
    }

    private static void send(Request request, final boolean raw, final HttpListener l) {
        final Call call = client.newCall(request);
        // Added before enqueue: if the reply were delivered first, deliver's remove would run
        // before this add, and the call would stay in pending for good.
        pending.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                deliver(call, l, false, ERROR_NETWORK, "网络请求失败，请检查网络连接");
            }

            @Override
            public void onResponse(Call c, Response response) {
                String body;
                // string() blocks until the whole reply is read, so it runs here, off the main
                // thread. The try closes the body on every path.
                try (ResponseBody b = response.body()) {
                    body = b.string();
                } catch (IOException e) {
                    deliver(call, l, false, ERROR_NETWORK, "网络请求失败，请检查网络连接");
                    return;
                }
                // For example, a 500 reply gives type -2 with 500 in the message.
                if (!response.isSuccessful()) {
                    deliver(call, l, false, ERROR_RESPONSE, "服务器错误(" + response.code() + ")");
                    return;
                }
                if (raw) {
                    deliver(call, l, true, 0, body);
                    return;
                }
                try {
                    // Invalid JSON, a top-level array such as [], a missing code or msg, or a
                    // non-numeric code all throw a RuntimeException, which becomes type -2 below.
                    JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                    int code = o.get("code").getAsInt();
                    // data goes out as Gson's JSON text, so an object stays {"a":1} and a string
                    // keeps its quotes.
                    if (code == 0) {
                        // A missing data key and JSON null both give the text "null".
                        deliver(call, l, true, 0, String.valueOf(o.get("data")));
                    } else {
                        deliver(call, l, false, code, o.get("msg").getAsString());
                    }
                } catch (RuntimeException e) {
                    deliver(call, l, false, ERROR_RESPONSE, "服务器返回的数据无法解析");
                }
            }
        });
    }

    private static void deliver(final Call call, final HttpListener l, final boolean ok, final int type, final String s) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removed before the cancel check, so cancelled calls leave the set as well.
                pending.remove(call);
                // cancelRequest runs on the main thread too, so this check sees every cancel.
                if (call.isCanceled()) return;
                if (ok) l.onSuccess(s);
                else l.onFailure(type, s);
            }
        });
    }
}
