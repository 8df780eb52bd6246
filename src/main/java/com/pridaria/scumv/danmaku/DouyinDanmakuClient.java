/*
 * Connects to a Douyin live room's push stream and passes each chat line to a listener on the UI
 * thread. start() spawns a worker thread that reads the room page for the numeric room id and the
 * ttwid cookie, then opens a WebSocket. When the socket opens, a heartbeat goes out at once and
 * then every ten seconds. Each binary frame is unpacked by the ProtoReader from PushFrame to the
 * gzip Response, then to Message and WebcastChatMessage, and an ack built with ProtoWriter is sent
 * when the Response asks for one. stop() tears down the heartbeat, the socket and the client, and
 * a close or failure while running also calls it.
 */
package com.pridaria.scumv.danmaku;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import okhttp3.Cookie;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * 抖音直播弹幕客户端
 *
 * 协议（protobuf）：
 * - PushFrame：1 seqId, 2 logId, 6 payloadEncoding, 7 payloadType, 8 payload
 * - payloadType=msg 时 payload 为 gzip 压缩的 Response：
 *     1 messages (Message: 1 method, 2 payload), 5 internalExt, 9 needAck
 * - WebcastChatMessage：2 user (User: 3 nickname), 3 content
 * - 客户端每 10 秒发送 payloadType=hb 的心跳帧；needAck 时回 payloadType=ack 的帧
 */
public class DouyinDanmakuClient implements DanmakuClient {

    private static final String TAG = "DouyinDanmakuClient";
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
    private static final String ROOM_URL = "https://live.douyin.com/";
    private static final String WS_URL = "wss://webcast5-ws-web-lf.douyin.com/webcast/im/push/v2/";
    private static final long HEARTBEAT_INTERVAL = 10000L;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Activity activity;
    private final String roomId;
    private final DanmakuListener listener;

    /**
     * volatile because start(), stop(), the worker thread and OkHttp's listener threads all read
     * it; while true, further start() calls do nothing.
     */
    private volatile boolean running = false;
    private OkHttpClient httpClient;
    /**
     * Set only in onOpen, so heartbeats or acks attempted before the socket opens are skipped by
     * the null checks in sendHeartbeat and sendAck.
     */
    private WebSocket webSocket;
    private ScheduledExecutorService heartbeatExecutor;

    /**
     * Holds the id used in the socket URL; it falls back to the caller's roomId when the page
     * yields none.
     */
    private String realRoomId;
    /**
     * Empty means connect() sends no Cookie header.
     */
    private String ttwid = "";

    /**
     * Callbacks are always delivered on the activity's UI thread, because every call goes through
     * the notify methods.
     */
    public interface DanmakuListener {
        void onChat(String nickname, String content);
        void onConnect();
        void onError(String message);
    }

    public DouyinDanmakuClient(Activity activity, String roomId, DanmakuListener listener) {
        this.activity = activity;
        this.roomId = roomId;
        this.listener = listener;
    }

    @Override
    public void start() {
        // A second start() while running does nothing; after stop() or a failed start, running is
        // false again and the whole sequence repeats.
        if (running) return;
        running = true;
        // A read timeout of 0 disables the timeout, so a quiet stream is not cut off between
        // messages; each start() builds a new client because stop() shuts the old one down.
        httpClient = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
        // 房间页是阻塞请求，放到工作线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The room lookup must finish first, since connect() builds the URL and cookie
                    // from realRoomId and ttwid.
                    fetchRoomInfo();
                    connect();
                } catch (Exception e) {
                    Log.e(TAG, "start failed", e);
                    notifyError("弹幕连接失败");
                    // Clearing the flag lets a later start() try again.
                    running = false;
                }
            }
        }).start();
    }

    @Override
    public void stop() {
        // Cleared first so callbacks that arrive during teardown, such as onClosed, skip error
        // reporting and do not call stop() again.
        running = false;
        if (heartbeatExecutor != null) {
            // shutdownNow also interrupts a heartbeat that is running.
            heartbeatExecutor.shutdownNow();
            heartbeatExecutor = null;
        }
        if (webSocket != null) {
            try {
                // 1000 is the normal-closure code of the WebSocket standard; any exception is
                // swallowed so teardown still reaches the client.
                webSocket.close(1000, "client close");
            } catch (Exception ignore) {
            }
            webSocket = null;
        }
        if (httpClient != null) {
            // Shutting down the dispatcher's executor means this client takes no further
            // asynchronous work.
            httpClient.dispatcher().executorService().shutdown();
            httpClient = null;
        }
    }

    /**
     * 从房间页读取真实 roomId 和 ttwid Cookie，读不到时沿用传入的房间号
     */
    private void fetchRoomInfo() throws Exception {
        // Set before the request so that a page with no matching id still leaves a usable value.
        realRoomId = roomId;
        Request request = new Request.Builder()
                .url(ROOM_URL + roomId)
                .header("User-Agent", USER_AGENT)
                .build();
        Response response = httpClient.newCall(request).execute();
        try {
            // Cookies are taken from the response headers even on a non-success status; if several
            // ttwid cookies arrive, the last one wins.
            for (Cookie cookie : Cookie.parseAll(request.url(), response.headers())) {
                if ("ttwid".equals(cookie.name())) ttwid = cookie.value();
            }
            if (response.isSuccessful() && response.body() != null) {
                // Matches both plain and escaped JSON, so roomId":"12345 and roomId\":\"12345 both
                // yield 12345 as group 1.
                Matcher m = Pattern.compile("roomId\\\\?\"\\s*:\\s*\\\\?\"(\\d+)").matcher(response.body().string());
                // Only the first match in the page is used.
                if (m.find()) realRoomId = m.group(1);
            }
        } finally {
            // Closing in finally releases the connection even when reading the body or parsing the
            // cookies throws.
            response.close();
        }
        // Logs only whether ttwid was found, not its value.
        Log.d(TAG, "room info roomId=" + realRoomId + " ttwid=" + !TextUtils.isEmpty(ttwid));
    }

    private void connect() {
        // Only room_id varies; compress=gzip matches the gunzip step in parseFrame.
        String url = WS_URL + "?room_id=" + realRoomId + "&compress=gzip&aid=6383&live_id=1"
                + "&did_rule=3&endpoint=live_pc&identity=audience&heartbeatDuration=0";
        Log.d(TAG, "connect " + url);
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("User-Agent", USER_AGENT)
                .header("Origin", "https://live.douyin.com");
        if (!TextUtils.isEmpty(ttwid)) {
            builder.header("Cookie", "ttwid=" + ttwid);
        }

        // Connects asynchronously; OkHttp calls this listener on its own threads, which is why
        // every notification goes through runOnUiThread.
        httpClient.newWebSocket(builder.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                // stop() came before the connection opened: close it and start nothing.
                if (!running) {
                    ws.close(1000, "client close");
                    return;
                }
                Log.d(TAG, "WebSocket connected");
                webSocket = ws;
                // Sends the first heartbeat right away, because the scheduled ones start only
                // after one interval.
                sendHeartbeat();
                startHeartbeat();
                notifyConnect();
            }

            @Override
            public void onMessage(WebSocket ws, ByteString bytes) {
                // Only binary frames are handled; text frames reach the listener's default handler
                // and are ignored.
                parseFrame(bytes.toByteArray());
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // Answers the server's close handshake with normal closure so that onClosed
                // follows.
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                Log.d(TAG, "WebSocket closed: " + code + " " + reason);
                // Reports only closures that stop() did not request, since stop() clears running
                // first.
                if (running) {
                    notifyError("弹幕连接已关闭");
                    // The heartbeat ends with the connection, and start() may connect again.
                    stop();
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                Log.e(TAG, "WebSocket failure", t);
                // Reports only failures that happen while running, so a failure caused by stop()
                // is not shown as an error.
                if (running) {
                    notifyError("弹幕连接失败: " + t.getMessage());
                    // The heartbeat ends with the connection, and start() may connect again.
                    stop();
                }
            }
        });
    }

    private void startHeartbeat() {
        // A new single-thread executor for each connection; stop() shuts it down.
        heartbeatExecutor = Executors.newSingleThreadScheduledExecutor();
        // The first scheduled beat comes one interval after open; with the immediate beat in
        // onOpen, a socket opened at t=0 sends at 0, 10 and 20 seconds.
        heartbeatExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                sendHeartbeat();
            }
        }, HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private void sendHeartbeat() {
        // Copied to a local so a concurrent stop() that nulls the field between the check and the
        // send cannot cause a NullPointerException.
        WebSocket ws = webSocket;
        if (ws == null) return;
        ProtoWriter frame = new ProtoWriter();
        // The frame holds only field 7: the tag byte (7 << 3) | 2 = 58, then length 2, then the
        // two bytes of the string.
        frame.writeString(7, "hb");
        ws.send(ByteString.of(frame.toByteArray()));
    }

    private void sendAck(long logId, byte[] internalExt) {
        WebSocket ws = webSocket;
        if (ws == null) return;
        ProtoWriter frame = new ProtoWriter();
        // Echoes the logId of the PushFrame being acknowledged and returns internalExt as the
        // payload.
        frame.writeVarint(2, logId);
        frame.writeString(7, "ack");
        // internalExt is an empty array when the Response had none, which gives a zero-length
        // field 8.
        frame.writeBytes(8, internalExt);
        ws.send(ByteString.of(frame.toByteArray()));
    }

    /**
     * Runs on OkHttp's reader thread; malformed data, bad gzip or a read past the end is caught
     * below and only logged, so that frame is dropped.
     */
    private void parseFrame(byte[] data) {
        try {
            ProtoReader frame = new ProtoReader(data);
            long logId = 0;
            String payloadType = "";
            byte[] payload = null;
            // Collects the fields in any order; fields it does not know are skipped by wire type.
            while (frame.readTag()) {
                if (frame.field == 2 && frame.wireType == 0) {
                    logId = frame.readVarint();
                } else if (frame.field == 7 && frame.wireType == 2) {
                    payloadType = new String(frame.readBytes(), UTF8);
                } else if (frame.field == 8 && frame.wireType == 2) {
                    payload = frame.readBytes();
                } else {
                    frame.skip();
                }
            }
            // Only msg frames with a payload go further; frames of any other payload type are
            // ignored.
            if (!"msg".equals(payloadType) || payload == null) return;

            // Response 为 gzip 压缩
            ProtoReader resp = new ProtoReader(gunzip(payload));
            // Starts as an empty array so an ack can still be built when the Response has no field
            // 5.
            byte[] internalExt = new byte[0];
            boolean needAck = false;
            while (resp.readTag()) {
                if (resp.field == 1 && resp.wireType == 2) {
                    // Each repeated field 1 is handled as it appears, so chat callbacks keep the
                    // order of the frame.
                    parseMessage(resp.readBytes());
                } else if (resp.field == 5 && resp.wireType == 2) {
                    internalExt = resp.readBytes();
                } else if (resp.field == 9 && resp.wireType == 0) {
                    needAck = resp.readVarint() != 0;
                } else {
                    resp.skip();
                }
            }
            // The ack goes out after all messages are parsed and uses the last internalExt seen.
            if (needAck) {
                sendAck(logId, internalExt);
            }
        } catch (Exception e) {
            Log.w(TAG, "parse frame failed", e);
        }
    }

    /**
     * Collects method and payload before acting on them, so it works whichever of the two comes
     * first; only WebcastChatMessage payloads are decoded.
     */
    private void parseMessage(byte[] data) {
        ProtoReader msg = new ProtoReader(data);
        String method = "";
        byte[] payload = null;
        while (msg.readTag()) {
            if (msg.field == 1 && msg.wireType == 2) {
                method = new String(msg.readBytes(), UTF8);
            } else if (msg.field == 2 && msg.wireType == 2) {
                payload = msg.readBytes();
            } else {
                msg.skip();
            }
        }
        if ("WebcastChatMessage".equals(method) && payload != null) {
            parseChatMessage(payload);
        }
    }

    /**
     * nickname defaults to empty so a chat without a user still shows; content stays null when
     * absent, and null or empty content is dropped.
     */
    private void parseChatMessage(byte[] data) {
        ProtoReader chat = new ProtoReader(data);
        String nickname = "";
        String content = null;
        while (chat.readTag()) {
            if (chat.field == 2 && chat.wireType == 2) {
                // The user field is decoded with its own reader; if field 3 repeats, the last
                // value wins.
                ProtoReader user = new ProtoReader(chat.readBytes());
                while (user.readTag()) {
                    if (user.field == 3 && user.wireType == 2) {
                        nickname = new String(user.readBytes(), UTF8);
                    } else {
                        user.skip();
                    }
                }
            } else if (chat.field == 3 && chat.wireType == 2) {
                content = new String(chat.readBytes(), UTF8);
            } else {
                chat.skip();
            }
        }
        if (!TextUtils.isEmpty(content)) {
            notifyChat(nickname, content);
        }
    }

    /**
     * Reads 8 KB at a time until read returns -1; the stream is closed in finally, and a corrupt
     * gzip error reaches the catch in parseFrame.
     */
    private byte[] gunzip(byte[] data) throws Exception {
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    // 回调通过 activity 切到主线程

    private void notifyConnect() {
        // A null listener makes every notify method do nothing; runOnUiThread runs the callback at
        // once when already on the UI thread and posts it otherwise.
        if (listener == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onConnect();
            }
        });
    }

    private void notifyError(final String message) {
        if (listener == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onError(message);
            }
        });
    }

    private void notifyChat(final String nickname, final String content) {
        if (listener == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onChat(nickname, content);
            }
        });
    }

    /**
     * Writes only the two wire types the outgoing frames need, varint (0) and length-delimited
     * (2); each tag is field << 3 | wireType.
     */
    private static class ProtoWriter {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] toByteArray() {
            return out.toByteArray();
        }

        void writeVarint(int field, long value) {
            // Wire type 0 leaves the low three bits clear, so field 2 gives tag 16.
            writeRawVarint(field << 3);
            writeRawVarint(value);
        }

        void writeString(int field, String value) {
            // Strings are written as their UTF-8 bytes under wire type 2.
            writeBytes(field, value.getBytes(UTF8));
        }

        void writeBytes(int field, byte[] bytes) {
            // For example field 8 gives tag (8 << 3) | 2 = 66, followed by the length and then the
            // bytes.
            writeRawVarint((field << 3) | 2);
            writeRawVarint(bytes.length);
            out.write(bytes, 0, bytes.length);
        }

        private void writeRawVarint(long value) {
            // Writes 7 bits at a time, lowest group first, with the high bit set on every byte but
            // the last; 300 becomes 0xAC 0x02. The unsigned shift turns a negative long into ten
            // bytes rather than looping forever.
            while ((value & ~0x7FL) != 0) {
                out.write((int) (value & 0x7F) | 0x80);
                value >>>= 7;
            }
            out.write((int) value);
        }
    }

    /**
     * A cursor over one message's bytes. readTag sets field and wireType, and the caller must then
     * consume the value with readVarint, readBytes or skip before the next readTag, or the value
     * would be read as a tag.
     */
    private static class ProtoReader {
        private final byte[] data;
        private int pos = 0;

        int field;
        int wireType;

        ProtoReader(byte[] data) {
            this.data = data;
        }

        boolean readTag() {
            // Returns false once the cursor reaches the end; that is how each parse loop ends.
            if (pos >= data.length) return false;
            long key = readVarint();
            // For example key 66 gives field 8 and wire type 2.
            field = (int) (key >>> 3);
            wireType = (int) (key & 7);
            return true;
        }

        long readVarint() {
            long result = 0;
            // Reads at most ten bytes (shifts 0 to 63) and stops at the first byte whose high bit
            // is clear.
            for (int shift = 0; shift < 64; shift += 7) {
                // Reading past the end throws ArrayIndexOutOfBoundsException, which the catch in
                // parseFrame absorbs.
                int b = data[pos++] & 0xFF;
                result |= (long) (b & 0x7F) << shift;
                if ((b & 0x80) == 0) break;
            }
            return result;
        }

        byte[] readBytes() {
            // The length prefix is a varint, cast to int before slicing.
            int len = (int) readVarint();
            byte[] res = Arrays.copyOfRange(data, pos, pos + len);
            pos += len;
            return res;
        }

        void skip() {
            // Skips by wire type: 0 is a varint, 1 is eight bytes, 2 has a length prefix and 5 is
            // four bytes. Group types 3 and 4 and unknown types jump to the end, which drops the
            // rest of that message.
            switch (wireType) {
                case 0:
                    readVarint();
                    break;
                case 1:
                    pos += 8;
                    break;
                case 2: {
                    int len = (int) readVarint();
                    pos += len;
                    break;
                }
                case 5:
                    pos += 4;
                    break;
                default:
                    pos = data.length;
                    break;
            }
        }
    }
}
