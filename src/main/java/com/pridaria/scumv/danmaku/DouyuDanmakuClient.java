/*
 * Keeps a live chat-comment feed for one room over an OkHttp WebSocket: start() opens the socket,
 * and onOpen sends a login and a group-join request, then starts a keep-alive timer. Outgoing and
 * incoming frames share one little-endian binary layout, built in send() and split in
 * parseBinaryMessage(), whose text payloads are key@=value pairs read by parseSTT(). Only chat
 * messages in frames of the server type reach the listener, and every listener call is posted to
 * the main looper. The running flag is shared by the caller, the socket and the heartbeat threads;
 * stop() clears it and tears down timer, socket and client, so start() can run again.
 */
package com.pridaria.scumv.danmaku;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Douyu (斗鱼) danmaku client via WebSocket.
 * Connects to wss://danmuproxy.douyu.com:8502/ and parses
 * the custom STT key@=value binary protocol.
 */
public class DouyuDanmakuClient implements DanmakuClient {

    private static final String TAG = "DouyuDanmakuClient";
    private static final String WS_URL = "wss://danmuproxy.douyu.com:8502/";
    /**
     * Header type codes: send() stamps 689 on every outgoing frame, and only incoming frames
     * carrying 690 are decoded as text.
     */
    private static final int MSG_TYPE_CLIENT = 689;
    private static final int MSG_TYPE_SERVER = 690;

    private OkHttpClient httpClient;
    private WebSocket webSocket;
    /**
     * Volatile because it is read on OkHttp callback threads and written by whichever thread calls
     * start() or stop().
     */
    private volatile boolean running = false;
    private ScheduledExecutorService heartbeatExecutor;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private String roomId;
    private DanmakuListener listener;
    /**
     * Milliseconds; used both as the first delay and as the period of the keep-alive.
     */
    private static final int HEARTBEAT_INTERVAL = 45000;

    public DouyuDanmakuClient(String roomId, DanmakuListener listener) {
        this.roomId = roomId;
        this.listener = listener;
    }

    public void start() {
        if (running) return;
        running = true;

        // A read timeout of 0 keeps an idle socket from being dropped between messages, and a ping
        // interval of 0 turns off OkHttp's own pings, leaving liveness to the protocol keep-alive.
        httpClient = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(0, TimeUnit.MILLISECONDS)
                .build();

        Request request = new Request.Builder().url(WS_URL).build();

        // These callbacks run on OkHttp threads, not the main thread.
        httpClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // stop() came before the connection opened: close it and start nothing.
                if (!running) {
                    webSocket.close(1000, "client close");
                    return;
                }
                Log.d(TAG, "WebSocket connected to " + WS_URL);
                // The field is set only once the socket is open, so send() and the heartbeat do
                // nothing before this point.
                DouyuDanmakuClient.this.webSocket = webSocket;

                // Send login
                String loginReq = "type@=loginreq/roomid@=" + roomId + "/ver@=20190610/";
                // Login must precede the group join; the room id is inserted into the key@=value
                // text as given, without escaping.
                send(MSG_TYPE_CLIENT, loginReq);

                // Join group
                String joinReq = "type@=joingroup/rid@=" + roomId + "/gid@=-9999/";
                send(MSG_TYPE_CLIENT, joinReq);

                startHeartbeat();
                notifyConnect();
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                byte[] data = bytes.toByteArray();
                parseBinaryMessage(data);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // Not expected from Douyu
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answering the server's close completes the close handshake so that onClosed
                // follows.
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                Log.d(TAG, "WebSocket closed: " + code + " " + reason);
                if (running) {
                    notifyError("弹幕连接已关闭");
                    // The heartbeat ends with the connection, and start() may connect again.
                    stop();
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.e(TAG, "WebSocket failure", t);
                if (running) {
                    notifyError("弹幕连接失败: " + t.getMessage());
                    // The heartbeat ends with the connection, and start() may connect again.
                    stop();
                }
            }
        });
    }

    public void stop() {
        // Cleared first so that the onClosed or onFailure caused by the close below neither
        // reports an error nor calls stop() again.
        running = false;
        if (heartbeatExecutor != null) {
            heartbeatExecutor.shutdownNow();
            heartbeatExecutor = null;
        }
        if (webSocket != null) {
            try {
                webSocket.close(1000, "client close");
            } catch (Exception ignored) {}
            webSocket = null;
        }
        if (httpClient != null) {
            // Shutting down the dispatcher's executor lets OkHttp's worker threads end once their
            // tasks finish.
            httpClient.dispatcher().executorService().shutdown();
            httpClient = null;
        }
    }

    private void startHeartbeat() {
        heartbeatExecutor = Executors.newSingleThreadScheduledExecutor();
        // The first keep-alive goes out after 45 s, then every 45 s until stop() shuts the
        // executor down.
        heartbeatExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // stop() may have nulled the socket between ticks.
                if (webSocket != null) {
                    String keepalive = "type@=mrkl/";
                    send(MSG_TYPE_CLIENT, keepalive);
                }
            }
        }, HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * Send a message: [4B len LE][4B same len LE][4B type LE][data][null term]
     */
    private void send(int msgType, String data) {
        if (webSocket == null) return;
        byte[] dataBytes = data.getBytes(Charset.forName("UTF-8"));
        // The leading length counts everything after itself; for "type@=mrkl/" (11 bytes) it is 11
        // + 9 = 20, and the buffer is 24 bytes.
        int msgLength = dataBytes.length + 8 + 1; // second length + type + data + null terminator

        ByteBuffer buffer = ByteBuffer.allocate(dataBytes.length + 12 + 1).order(ByteOrder.LITTLE_ENDIAN);

        buffer.putInt(msgLength);       // length
        buffer.putInt(msgLength);       // length again
        buffer.putInt(msgType);         // msg type
        buffer.put(dataBytes);
        buffer.put((byte) 0);           // null terminator

        webSocket.send(ByteString.of(buffer.array()));
    }

    /**
     * Parse binary frame — may contain multiple messages:
     * Each: [4B len LE][4B len LE][4B type LE][data][null]
     */
    private void parseBinaryMessage(byte[] raw) {
        int offset = 0;
        // A message needs at least its 12-byte header before its lengths can be read.
        while (offset + 12 <= raw.length) {
            int msgLen1 = readIntLE(raw, offset);
            int msgLen2 = readIntLE(raw, offset + 4);
            // The two lengths must match, cover at least the second length and the type, and fit
            // in the frame; the first bad or truncated message ends parsing and the rest of the
            // frame is dropped.
            if (msgLen1 != msgLen2 || msgLen1 < 8 || offset + 4 + msgLen1 > raw.length) {
                break;
            }
            int msgType = readIntLE(raw, offset + 8);
            int dataLen = msgLen1 - 8; // data plus null terminator
            if (dataLen > 0 && offset + 12 + dataLen <= raw.length) {
                int sttLen = dataLen > 0 ? dataLen - 1 : 0; // excludes null terminator
                String sttData = new String(raw, offset + 12, sttLen,
                        Charset.forName("UTF-8"));

                if (msgType == MSG_TYPE_SERVER) {
                    parseMessage(sttData);
                }
            }

            // The next message starts after the 4-byte leading length plus the length it holds; a
            // length of 20 advances the offset by 24.
            offset += 4 + msgLen1;
        }
    }

    private void parseMessage(String sttData) {
        if (TextUtils.isEmpty(sttData)) return;

        Map<String, String> kvMap = parseSTT(sttData);
        String type = kvMap.get("type");
        if (type == null) return;

        // Other message types are ignored; a missing nickname arrives as "" after unescape().
        if ("chatmsg".equals(type)) {
            String nickname = unescape(kvMap.get("nn"));
            String content = unescape(kvMap.get("txt"));
            if (!TextUtils.isEmpty(content)) {
                notifyChat(nickname, content);
            }
        }
    }

    /**
     * Parse STT format: key1@=value1/key2@=value2/...
     */
    private Map<String, String> parseSTT(String stt) {
        Map<String, String> map = new HashMap<>();
        if (stt == null || stt.isEmpty()) return map;
        // split() drops trailing empty strings, and a key seen twice keeps its last value.
        String[] pairs = stt.split("/");
        for (String pair : pairs) {
            if (pair.isEmpty()) continue;
            int idx = pair.indexOf("@=");
            // Skips pieces with no "@=" and pieces whose key would be empty.
            if (idx > 0) {
                String key = pair.substring(0, idx);
                String value = pair.substring(idx + 2);
                map.put(key, value);
            }
        }
        return map;
    }

    private String unescape(String s) {
        if (s == null) return "";
        // "@S" is replaced before "@A" so that "@AS" becomes "@S" rather than "/".
        return s.replace("@S", "/")
                .replace("@A", "@");
    }

    private String escape(String s) {
        if (s == null) return "";
        return s.replace("@", "@A")
                .replace("/", "@S");
    }

    private int readIntLE(byte[] data, int offset) {
        // Assembles the four bytes low byte first; masking with 0xFF stops sign extension, so
        // bytes 14 00 00 00 give 20.
        return (data[offset] & 0xFF)
                | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }

    // --- Listener callbacks ---

    private void notifyConnect() {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnect();
                }
            });
        }
    }

    private void notifyError(final String message) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(message);
                }
            });
        }
    }

    private void notifyChat(final String nickname, final String content) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onChat(nickname, content);
                }
            });
        }
    }

    /**
     * Every method is called on the main thread, through mainHandler.
     */
    public interface DanmakuListener {
        void onConnect();
        void onError(String message);
        void onChat(String nickname, String content);
    }
}
