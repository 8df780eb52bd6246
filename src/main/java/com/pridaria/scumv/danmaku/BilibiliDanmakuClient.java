/*
 * Connects to a Bilibili live room's chat stream and delivers each chat message to a listener on
 * the Android main thread. start() runs open() on a new thread. open() fetches the buvid cookie
 * values, resolves the room id, and obtains a token and server address, then connect() opens a
 * WebSocket. On open, the client sends an auth packet and schedules heartbeats; each binary frame
 * goes through parsePackets, which walks the 16-byte headers, inflates zlib bodies and hands JSON
 * bodies to handleJson. The caller, the open thread, OkHttp callbacks and the heartbeat thread
 * share running, webSocket and heartbeatExecutor, and stop() resets them so start() can run again.
 */
package com.pridaria.scumv.danmaku;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.Inflater;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 哔哩哔哩直播弹幕客户端
 *
 * 协议：
 * - 前 16 字节为协议头（大端）：
 *     packet_len:   int32 (0-3)
 *     header_len:   int16 (4-5，固定 16)
 *     protover:     int16 (6-7，2 表示 zlib 压缩)
 *     op:           int32 (8-11)
 *     seq_id:       int32 (12-15)
 * - 随后是 body：
 *     op=7 (认证)   body 为 JSON；op=2 (心跳) body 为固定字符串
 *     op=5 (弹幕)   body 为 JSON（未压缩）或 zlib 压缩的二进制（protover=2）
 */
public class BilibiliDanmakuClient implements DanmakuClient {

    private static final String TAG = "BilibiliDanmakuClient";

    private static final int OP_HEARTBEAT = 2;   // 心跳
    private static final int OP_AUTH = 7;        // 认证
    private static final int OP_NOTIFICATION = 5; // 弹幕/通知

    /**
     * Used as both the initial delay and the period, so the first heartbeat goes out 30 s after
     * the socket opens, not immediately.
     */
    private static final int HEARTBEAT_INTERVAL = 30000; // 30 秒

    /**
     * Sent on every HTTP request and on the WebSocket handshake, so all traffic carries the same
     * desktop-browser identity.
     */
    private final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    // 监听接口
    public interface DanmakuListener {
        void onConnect();

        void onChat(String nickname, String content);

        void onError(String message);
    }

    private final String roomId;                     // 直播间号（短号或长号均可）
    private final DanmakuListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because start(), stop(), the open thread and the OkHttp callback threads all write
     * or read it.
     */
    private volatile boolean running = false;
    private OkHttpClient httpClient;
    private WebSocket webSocket;
    private ScheduledExecutorService heartbeatExecutor;

    // buvid
    private String buvid3 = "";
    /**
     * Filled by fetchBuvid before any other request; the fields are never reset, so if a later
     * fetch fails, values from an earlier start() remain in use.
     */
    private String buvid4 = "";

    public BilibiliDanmakuClient(String roomId, DanmakuListener listener) {
        this.roomId = roomId;
        this.listener = listener;
    }

    /**
     * 启动弹幕客户端，异步拉取连接地址与 token 后建立 WebSocket 连接
     */
    public void start() {
        // A second start() while running does nothing; running is cleared again on any failure
        // path, which lets start() be retried.
        if (running) return;
        running = true;
        // A read timeout of 0 disables OkHttp's read timeout for both the blocking HTTP calls and
        // the long-lived WebSocket.
        httpClient = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();

        // httpGet blocks in execute(), so the whole setup must run off the caller's thread; any
        // exception ends here as a generic error plus running=false.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    open();
                } catch (Exception e) {
                    Log.e(TAG, "start failed", e);
                    notifyError("弹幕连接失败");
                    running = false;
                }
            }
        }).start();
    }

    /**
     * The steps run in this order because each depends on the one before: the buvid cookie is
     * attached to every later request, and both token APIs need the resolved room id. The method
     * returns without connecting when neither API yields a token.
     */
    private void open() throws Exception {
        // 0) 获取 buvid（用于 Cookie buvid3/buvid4）
        fetchBuvid();

        // 1) 解析真实 roomId
        long realRoomId = resolveRoomId(this.roomId);

        // 2) 获取弹幕连接地址和 token
        String host = "broadcastlv.chat.bilibili.com";
        // Defaults kept when neither API returns a host list.
        int wssPort = 443;
        String token = null;

        // 优先尝试 v1 接口（获取 host_list）
        String infoUrl = "https://api.live.bilibili.com/xlive/web-room/v1/index/getDanmuInfo?id=" + realRoomId + "&type=0";
        // httpGet returns null on a non-2xx status, which skips straight to the fallback; a body
        // that is not valid JSON instead throws out of open().
        String infoJson = this.httpGet(infoUrl);
        if (infoJson != null) {
            JSONObject infoData = new JSONObject(infoJson);
            if (infoData.optInt("code") == 0) {
                JSONObject dataObj = infoData.optJSONObject("data");
                if (dataObj != null) {
                    // optString yields "" when the key is absent, so a missing token also triggers
                    // the fallback below.
                    token = dataObj.optString("token");
                    JSONArray hostList = dataObj.optJSONArray("host_list");
                    if (hostList != null && hostList.length() > 0) {
                        // Only the first listed server is used; the port falls back to 443 when
                        // wss_port is missing.
                        JSONObject h = hostList.optJSONObject(0);
                        if (h != null) {
                            host = h.optString("host", host);
                            wssPort = h.optInt("wss_port", wssPort);
                        }
                    }
                }
            }
        }

        // 回退到旧接口，获取 token + host_server_list
        if (TextUtils.isEmpty(token)) {
            // Fallback API; it names its server list host_server_list but uses the same
            // host/wss_port fields.
            String confUrl = "https://api.live.bilibili.com/room/v1/Danmu/getConf?room_id=" + realRoomId
                    + "&platform=pc&player=web";
            String confJson = this.httpGet(confUrl);
            if (confJson != null) {
                JSONObject confData = new JSONObject(confJson);
                if (confData.optInt("code") == 0) {
                    JSONObject dataObj = confData.optJSONObject("data");
                    if (dataObj != null) {
                        token = dataObj.optString("token");
                        JSONArray hostList = dataObj.optJSONArray("host_server_list");
                        if (hostList != null && hostList.length() > 0) {
                            JSONObject h = hostList.optJSONObject(0);
                            if (h != null) {
                                host = h.optString("host", host);
                                wssPort = h.optInt("wss_port", wssPort);
                            }
                        }
                    }
                }
            }
        }

        // No token from either API: report the error once and clear running; there is no retry.
        if (TextUtils.isEmpty(token)) {
            notifyError("弹幕连接失败，请稍后重试");
            running = false;
            return;
        }

        // 3) 建立 WebSocket 连接
        this.connect(host, wssPort, token, realRoomId);
    }

    /**
     * 通过 room_init 将短号解析为真实 room_id，失败时直接返回输入的数值
     */
    private long resolveRoomId(String inputId) throws Exception {
        // Any request or parse failure is logged and swallowed, leaving the plain numeric input as
        // the result.
        try {
            // 调用 room_init 获取真实 room_id
            String initUrl = "https://api.live.bilibili.com/room/v1/Room/room_init?id=" + inputId;
            String json = this.httpGet(initUrl);
            if (json != null) {
                JSONObject data = new JSONObject(json);
                if (data.optInt("code") == 0) {
                    JSONObject dataObj = data.optJSONObject("data");
                    if (dataObj != null) {
                        // The default argument is evaluated eagerly, so a non-numeric id such as
                        // "abc" throws here, is caught below, and then throws again at the final
                        // parse, failing open().
                        return dataObj.optLong("room_id", Long.parseLong(inputId));
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "room_init failed", e);
        }
        return Long.parseLong(inputId);
    }

    /**
     * 获取 buvid_3 / buvid_4，用于弹幕连接鉴权
     * 接口：https://api.bilibili.com/x/frontend/finger/spi
     */
    private void fetchBuvid() {
        // Never throws; each early return leaves buvid3/buvid4 unchanged.
        try {
            String url = "https://api.bilibili.com/x/frontend/finger/spi";
            String json = this.httpGet(url);
            if (json == null) return;
            JSONObject obj = new JSONObject(json);
            if (obj.optInt("code") != 0) return;
            JSONObject data = obj.optJSONObject("data");
            if (data == null) return;
            buvid3 = data.optString("b_3", "");
            buvid4 = data.optString("b_4", "");
        } catch (Exception e) {
            Log.w(TAG, "fetch buvid failed", e);
        }
    }

    /**
     * Returns empty whenever buvid3 is empty, even if buvid4 was set; b_3 "x" with b_4 "" gives
     * "buvid3=x; buvid4=".
     */
    private String cookie() {
        if (TextUtils.isEmpty(buvid3)) return "";
        return "buvid3=" + buvid3 + "; buvid4=" + buvid4;
    }

    private void connect(String host, int wssPort, final String token, final long realRoomId) {
        String url = "wss://" + host + ":" + wssPort + "/sub";
        Log.d(TAG, "connect " + url + " room=" + realRoomId);

        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .header("Origin", "https://live.bilibili.com")
                .header("Cookie", cookie())
                .build();

        httpClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                // stop() came before the connection opened: close it and start nothing.
                if (!running) {
                    ws.close(1000, "client close");
                    return;
                }
                Log.d(TAG, "WebSocket connected");
                // webSocket is assigned only here, so send() drops every packet until the socket
                // opens.
                webSocket = ws;
                // 发送认证包
                try {
                    JSONObject auth = new JSONObject();
                    auth.put("uid", 0);
                    auth.put("roomid", realRoomId);
                    auth.put("protover", 2); // 2 表示 zlib 压缩
                    auth.put("platform", "web");
                    auth.put("type", 2);
                    auth.put("key", token);
                    // The buvid field is included only when fetchBuvid succeeded; uid is always 0
                    // and the token goes in as key.
                    if (!TextUtils.isEmpty(buvid3)) {
                        auth.put("buvid", buvid3);
                    }
                    // The auth packet is sent before heartbeats are scheduled, so it is the first
                    // packet on the socket; a JSON build failure is only logged and the connection
                    // still proceeds.
                    send(OP_AUTH, auth.toString());
                } catch (Exception e) {
                    Log.e(TAG, "auth packet build failed", e);
                }
                // 启动心跳
                startHeartbeat();
                // onConnect is reported even if building the auth packet failed above.
                notifyConnect();
            }

            @Override
            public void onMessage(WebSocket ws, ByteString bytes) {
                // 二进制消息，可能是压缩或连续多个包
                byte[] data = bytes.toByteArray();
                // One frame may hold several concatenated packets or a compressed batch.
                parsePackets(data);
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // Answers a server-initiated close with a normal close code, so onClosed follows.
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                Log.d(TAG, "WebSocket closed: " + code + " " + reason);
                // running is already false when stop() triggered the close, so a deliberate stop
                // reports no error and does not recurse into stop().
                if (running) {
                    notifyError("弹幕连接已关闭");
                    // The heartbeat ends with the connection, and start() may connect again.
                    stop();
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                Log.e(TAG, "WebSocket failure", t);
                if (running) {
                    notifyError("弹幕连接失败: " + t.getMessage());
                    // The heartbeat ends with the connection, and start() may connect again.
                    stop();
                }
            }
        });
    }

    /**
     * Clears running first so callbacks fired by the close below neither report errors nor call
     * stop() again. Calling stop() twice is harmless, and the null fields tell the next start() to
     * build everything anew.
     */
    public void stop() {
        running = false;
        if (heartbeatExecutor != null) {
            heartbeatExecutor.shutdownNow();
            heartbeatExecutor = null;
        }
        if (webSocket != null) {
            try {
                webSocket.close(1000, "client close");
            } catch (Exception ignored) {
            }
            webSocket = null;
        }
        if (httpClient != null) {
            // Shutting down the dispatcher's executor lets OkHttp's worker threads end; this
            // client object is then discarded.
            httpClient.dispatcher().executorService().shutdown();
            httpClient = null;
        }
    }

    private void startHeartbeat() {
        // A new single-thread executor is created per connection and shut down by stop().
        heartbeatExecutor = Executors.newSingleThreadScheduledExecutor();
        heartbeatExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // send() reads webSocket itself, so a heartbeat firing after stop() has nulled the
                // field is dropped.
                send(OP_HEARTBEAT, "[object Object]");
            }
        }, HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * 发送协议包
     */
    private void send(int op, String body) {
        // A local copy keeps a concurrent stop() from nulling the field between the check and the
        // send.
        WebSocket ws = webSocket;
        if (ws == null) return;
        byte[] bodyBytes = body.getBytes(Charset.forName("UTF-8"));
        int headerLen = 16;
        // Example: body "{}" is 2 UTF-8 bytes, so packet_len is 18.
        int totalLen = headerLen + bodyBytes.length;

        // ByteBuffer writes big-endian by default, which matches the header layout.
        ByteBuffer buffer = ByteBuffer.allocate(totalLen);
        buffer.putInt(totalLen);          // packet_len
        buffer.putShort((short) headerLen); // header_len
        // Outgoing packets are never compressed and always carry seq_id 1.
        buffer.putShort((short) 1);       // protover (1: 普通 JSON)
        buffer.putInt(op);                // op
        buffer.putInt(1);                 // seq_id
        buffer.put(bodyBytes);

        ws.send(ByteString.of(buffer.array()));
    }

    /**
     * 解析 WebSocket 二进制消息（可能包含多个包）
     */
    private void parsePackets(byte[] data) {
        // Example: a 70-byte frame holding packets of 30 and 40 bytes is read at offsets 0 and 30,
        // and the loop ends at 70. A trailing fragment shorter than 16 bytes is ignored.
        int offset = 0;
        while (offset + 16 <= data.length) {
            int packetLen = readIntBE(data, offset);
            int headerLen = readShortBE(data, offset + 4);
            int protover = readShortBE(data, offset + 6);
            int op = readIntBE(data, offset + 8);

            // Stops on a malformed header: a negative length (top bit set), a header shorter than
            // 16, or a packet running past the buffer. Because packetLen is at least 16 here,
            // offset always advances and the loop ends.
            if (packetLen < headerLen || headerLen < 16 || offset + packetLen > data.length) {
                break;
            }

            int bodyLen = packetLen - headerLen;
            // Other ops, such as heartbeat replies, and empty bodies are skipped.
            if (op == OP_NOTIFICATION && bodyLen > 0) {
                byte[] body = Arrays.copyOfRange(data, offset + headerLen, offset + packetLen);
                // protover=2 表示 zlib 压缩，内部仍可能是多个包
                if (protover == 2) {
                    try {
                        byte[] inflated = inflate(body);
                        // The inflated payload is itself a sequence of headed packets, so it goes
                        // through the same parser.
                        parsePackets(inflated);
                    } catch (Exception e) {
                        Log.e(TAG, "inflate failed", e);
                    }
                } else {
                    // protover=0/1 为 JSON 或 普通消息
                    if (protover == 0 || protover == 1) {
                        String json = new String(body, Charset.forName("UTF-8"));
                        handleJson(json);
                    }
                }
            }

            offset += packetLen;
        }
    }

    /**
     * zlib 解压（protover=2）
     */
    private byte[] inflate(byte[] data) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // Breaks when no output was produced and more input or a dictionary is needed, so
                // a truncated stream returns partial output instead of looping forever.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                outputStream.write(buffer, 0, count);
            }
        } finally {
            // Releases the inflater's native memory even when inflate throws.
            inflater.end();
        }
        return outputStream.toByteArray();
    }

    /**
     * 处理 JSON 消息体，提取 DANMU_MSG
     */
    private void handleJson(String json) {
        if (TextUtils.isEmpty(json)) return;
        try {
            JSONObject msg = new JSONObject(json);
            String cmd = msg.optString("cmd");
            // Prefix match, so any cmd beginning with DANMU_MSG is handled, including ones with
            // suffixes; all other commands are ignored.
            if (cmd.startsWith("DANMU_MSG")) {
                JSONArray info = msg.optJSONArray("info");
                if (info == null) return;
                // info[1] holds the message text and info[2][1] the sender name; a missing name
                // becomes "" and an empty text is dropped.
                String content = info.optString(1);
                String nickname = "";
                JSONArray userInfo = info.optJSONArray(2);
                if (userInfo != null) {
                    nickname = userInfo.optString(1);
                }
                if (!TextUtils.isEmpty(content)) {
                    notifyChat(nickname, content);
                }
            }
        } catch (Exception e) {
            // Logs the whole body to aid diagnosing unexpected message shapes.
            Log.w(TAG, "parse json failed: " + json, e);
        }
    }

    /**
     * Blocks the calling thread. It returns null on a non-2xx status or a missing body, throws
     * IOException on network failure, and always closes the response.
     */
    private String httpGet(String url) throws IOException {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .header("Referer", "https://live.bilibili.com/");
        // No cookie header is sent before buvid3 is known, e.g. during fetchBuvid's own request.
        String cookie = cookie();
        if (!TextUtils.isEmpty(cookie)) {
            builder.header("Cookie", cookie);
        }
        Request request = builder.build();
        Response response = httpClient.newCall(request).execute();
        try {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            return response.body().string();
        } finally {
            response.close();
        }
    }

    // ------------------- 工具方法 -------------------

    private int readIntBE(byte[] data, int offset) {
        // Masking with 0xFF stops sign extension; bytes 00 00 01 00 give 256, while a first byte
        // of 0x80 or more gives a negative int.
        return ((data[offset] & 0xFF) << 24)
                | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    private int readShortBE(byte[] data, int offset) {
        // Unsigned 16-bit value in 0..65535; bytes 00 10 give 16.
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    // ------------------- 回调通知 -------------------

    private void notifyConnect() {
        // Each notify method posts to the main looper, so listener callbacks always run on the UI
        // thread, in the order they were posted; a null listener is ignored.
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
}
