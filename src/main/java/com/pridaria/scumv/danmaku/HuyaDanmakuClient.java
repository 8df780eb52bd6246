package com.pridaria.scumv.danmaku;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class HuyaDanmakuClient implements DanmakuClient {

    private static final String TAG = "HuyaDanmakuClient";
    private static final String MOBILE_UA = "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 6 Build/LYZ28E) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Mobile Safari/537.36";
    private static final String WS_HOST = "wss://cdnws.api.huya.com";
    private static final String WS_HOST_FALLBACK = "wss://wsapi.huya.com";
    private static final int CMD_REGISTER_REQ = 1;
    private static final int CMD_MSG_PUSH = 7;
    private static final int CMD_WUP_RSP = 4;
    private static final long URI_CHAT = 1400L;
    private static final long HEARTBEAT_INTERVAL = 60000L;
    private static final long DEDUP_TEXT_WINDOW = 800L;

    private final String roomId;
    private final DanmakuListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean running = false;
    private WebSocket webSocket;
    private OkHttpClient httpClient;
    private ScheduledExecutorService heartbeatExecutor;

    private long tid;
    private long sid;
    private long uid;
    private boolean triedFallbackHost = false;

    private String lastChatKey;
    private long lastChatTime;

    public interface DanmakuListener {
        void onChat(String nickname, String content);
        void onConnect();
        void onError(String reason);
    }

    public HuyaDanmakuClient(String roomId, DanmakuListener listener) {
        this.roomId = roomId;
        this.listener = listener;
    }

    @Override
    public void start() {
        if (running) return;
        running = true;
        triedFallbackHost = false;
        httpClient = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fetchRoomInfo();
                    connect(WS_HOST);
                } catch (Exception e) {
                    Log.e(TAG, "start failed", e);
                    notifyError("弹幕连接失败");
                    running = false;
                }
            }
        }).start();
    }

    @Override
    public void stop() {
        running = false;
        if (heartbeatExecutor != null) {
            heartbeatExecutor.shutdownNow();
            heartbeatExecutor = null;
        }
        if (webSocket != null) {
            try {
                webSocket.close(1000, "client close");
            } catch (Exception ignore) {
            }
            webSocket = null;
        }
        if (httpClient != null) {
            httpClient.dispatcher().executorService().shutdown();
            httpClient = null;
        }
    }

    private void fetchRoomInfo() throws Exception {
        String html = httpGet("https://m.huya.com/" + roomId);
        if (TextUtils.isEmpty(html)) throw new IOException("empty room page");

        tid = matchLong(html, "\"lChannelId\"\\s*:\\s*([^,]*)");
        sid = matchLong(html, "\"lSubChannelId\"\\s*:\\s*([^,]*)");
        uid = matchLong(html, "\"lUid\"\\s*:\\s*([^,]*)");

        if (tid <= 0) {
            tid = matchQuoted(html, "var TOPSID = '(.*?)';");
        }
        if (sid < 0) {
            sid = matchQuoted(html, "var SUBSID = '(.*?)';");
        }
        if (uid <= 0) {
            uid = matchQuoted(html, "ayyuid: '(.*?)',");
        }

        if (tid <= 0) throw new IOException("parse room info failed");
        if (sid < 0) sid = 0;
        if (uid < 0) uid = 0;

        Log.d(TAG, "room info tid=" + tid + " sid=" + sid + " uid=" + uid);
    }

    private void connect(String host) {
        Log.d(TAG, "connect " + host);
        Request request = new Request.Builder()
                .url(host)
                .header("User-Agent", MOBILE_UA)
                .header("Origin", "https://www.huya.com")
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
                webSocket = ws;
                ws.send(ByteString.of(buildRegisterPacket()));
                sendHeartbeat();
                startHeartbeat();
                notifyConnect();
            }

            @Override
            public void onMessage(WebSocket ws, ByteString bytes) {
                parseCommand(bytes.toByteArray());
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                Log.d(TAG, "WebSocket closed: " + code + " " + reason);
                if (running) {
                    notifyError("弹幕连接已关闭");
                    // The heartbeat ends with the connection, and start() may connect again.
                    stop();
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                Log.e(TAG, "WebSocket failure", t);
                if (running && !triedFallbackHost) {
                    triedFallbackHost = true;
                    connect(WS_HOST_FALLBACK);
                } else if (running) {
                    notifyError("弹幕连接失败: " + t.getMessage());
                    // The heartbeat ends with the connection, and start() may connect again.
                    stop();
                }
            }
        });
    }

    private void startHeartbeat() {
        if (heartbeatExecutor != null) {
            heartbeatExecutor.shutdownNow();
        }
        heartbeatExecutor = Executors.newSingleThreadScheduledExecutor();
        heartbeatExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                sendHeartbeat();
            }
        }, HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private void sendHeartbeat() {
        WebSocket ws = webSocket;
        if (ws == null) return;
        ws.send(ByteString.of(buildHeartbeatPacket()));
    }

    private byte[] buildRegisterPacket() {
        JceWriter reg = new JceWriter();
        reg.writeInt64(0, uid);
        reg.writeBoolean(1, uid == 0);
        reg.writeString(2, "");
        reg.writeString(3, "");
        reg.writeInt64(4, tid);
        reg.writeInt64(5, sid);
        reg.writeInt64(6, uid);
        reg.writeInt64(7, 3);

        JceWriter packet = new JceWriter();
        packet.writeInt32(0, CMD_REGISTER_REQ);
        packet.writeBytes(1, reg.toByteArray());
        return packet.toByteArray();
    }

    private byte[] buildHeartbeatPacket() {
        JceWriter data = new JceWriter();
        data.writeStructBegin(0);
        data.writeInt64(0, 0);
        data.writeString(1, "");
        data.writeString(2, "");
        data.writeString(3, "webh5&1.0.0&websocket");
        data.writeString(4, "");
        data.writeStructEnd();
        data.writeInt64(1, tid);
        data.writeInt64(2, sid);
        data.writeInt64(3, 0);
        data.writeInt64(4, uid);
        data.writeBoolean(5, false);
        data.writeInt32(6, 1);
        data.writeInt32(7, 0);
        data.writeInt32(8, 0);
        data.writeInt32(9, 0);
        data.writeInt32(10, 0);

        JceWriter wupMap = new JceWriter();
        wupMap.writeMapBegin(0, 1);
        wupMap.writeString(0, "tReq");
        wupMap.writeBytes(1, data.toByteArray());

        JceWriter wup = new JceWriter();
        wup.writeInt16(1, 3);
        wup.writeInt8(2, 0);
        wup.writeInt32(3, 0);
        wup.writeInt32(4, 0);
        wup.writeString(5, "onlineui");
        wup.writeString(6, "OnUserHeartBeat");
        wup.writeBytes(7, wupMap.toByteArray());
        wup.writeInt32(8, 0);
        wup.writeMapBegin(9, 0);
        wup.writeMapBegin(10, 0);

        // Big-endian length prefix before the WUP body
        byte[] vData = wup.toByteArray();
        byte[] withLength = new byte[vData.length + 4];
        withLength[0] = (byte) (vData.length >>> 24);
        withLength[1] = (byte) (vData.length >>> 16);
        withLength[2] = (byte) (vData.length >>> 8);
        withLength[3] = (byte) vData.length;
        System.arraycopy(vData, 0, withLength, 4, vData.length);

        JceWriter packet = new JceWriter();
        packet.writeInt32(0, 3);
        packet.writeBytes(1, withLength);
        return packet.toByteArray();
    }

    private void parseCommand(byte[] bytes) {
        try {
            JceReader packet = new JceReader(bytes);
            int iCmdType = 0;
            byte[] vData = null;
            while (packet.readHead() && packet.type != JceReader.STRUCT_END) {
                if (packet.tag == 0 && packet.isIntType()) {
                    iCmdType = (int) packet.readIntValue();
                } else if (packet.tag == 1 && packet.type == JceReader.SIMPLE_LIST) {
                    vData = packet.readByteArray();
                } else {
                    packet.skipField();
                }
            }

            if (iCmdType == CMD_WUP_RSP) {
                return;
            }

            if (iCmdType != CMD_MSG_PUSH || vData == null) return;

            JceReader push = new JceReader(vData);
            long msgType = 0;
            byte[] pushMsg = null;
            while (push.readHead() && push.type != JceReader.STRUCT_END) {
                if (push.tag == 1 && push.isIntType()) {
                    msgType = push.readIntValue();
                } else if (push.tag == 2 && push.type == JceReader.SIMPLE_LIST) {
                    pushMsg = push.readByteArray();
                } else {
                    push.skipField();
                }
            }

            if (msgType == URI_CHAT && pushMsg != null) {
                parseChatMessage(pushMsg);
            }
        } catch (Exception e) {
            Log.w(TAG, "parse command failed", e);
        }
    }

    private void parseChatMessage(byte[] data) {
        JceReader chat = new JceReader(data);
        String nickName = "";
        String content = null;
        while (chat.readHead() && chat.type != JceReader.STRUCT_END) {
            if (chat.tag == 0 && chat.type == JceReader.STRUCT_BEGIN) {
                while (chat.readHead() && chat.type != JceReader.STRUCT_END) {
                    if (chat.tag == 2 && chat.isStringType()) {
                        nickName = chat.readStringValue();
                    } else {
                        chat.skipField();
                    }
                }
            } else if (chat.tag == 3 && chat.isStringType()) {
                content = chat.readStringValue();
            } else {
                chat.skipField();
            }
        }
        if (!TextUtils.isEmpty(content) && !isDuplicate(nickName, content)) {
            notifyChat(nickName, content);
        }
    }

    private boolean isDuplicate(String nickName, String content) {
        long now = SystemClock.elapsedRealtime();
        String key = nickName + "\u0000" + content;
        boolean dup = key.equals(lastChatKey) && (now - lastChatTime) < DEDUP_TEXT_WINDOW;
        lastChatKey = key;
        lastChatTime = now;
        return dup;
    }

    private String httpGet(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", MOBILE_UA)
                .build();
        Response response = httpClient.newCall(request).execute();
        try {
            if (response.isSuccessful() && response.body() != null) {
                return response.body().string();
            }
            return null;
        } finally {
            response.close();
        }
    }

    private long matchLong(String html, String regex) {
        Matcher m = Pattern.compile(regex).matcher(html);
        if (!m.find()) return -1;
        return parseLong(m.group(1));
    }

    private long matchQuoted(String html, String regex) {
        Matcher m = Pattern.compile(regex).matcher(html);
        if (!m.find()) return -1;
        return parseLong(m.group(1));
    }

    private long parseLong(String s) {
        if (s == null) return -1;
        String cleaned = s.trim().replace("'", "").replace("\"", "");
        if (cleaned.isEmpty()) return 0;
        try {
            return Long.parseLong(cleaned);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void notifyConnect() {
        if (listener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnect();
            }
        });
    }

    private void notifyError(final String reason) {
        if (listener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(reason);
            }
        });
    }

    private void notifyChat(final String nickName, final String content) {
        if (listener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onChat(nickName, content);
            }
        });
    }

    private static class JceWriter {
        private static final int TYPE_INT8 = 0;
        private static final int TYPE_INT16 = 1;
        private static final int TYPE_INT32 = 2;
        private static final int TYPE_INT64 = 3;
        private static final int TYPE_STRING1 = 6;
        private static final int TYPE_STRING4 = 7;
        private static final int TYPE_MAP = 8;
        private static final int TYPE_SIMPLE_LIST = 13;
        private static final int TYPE_STRUCT_BEGIN = 10;
        private static final int TYPE_STRUCT_END = 11;
        private static final int TYPE_ZERO = 12;

        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] toByteArray() {
            return out.toByteArray();
        }

        private void writeHead(int tag, int type) {
            if (tag < 15) {
                out.write(((tag << 4) & 0xF0) | type);
            } else {
                out.write(0xF0 | type);
                out.write(tag);
            }
        }

        void writeInt8(int tag, int value) {
            if (value == 0) {
                writeHead(tag, TYPE_ZERO);
            } else {
                writeHead(tag, TYPE_INT8);
                out.write(value & 0xFF);
            }
        }

        void writeInt16(int tag, int value) {
            if (value >= -128 && value <= 127) {
                writeInt8(tag, value);
            } else {
                writeHead(tag, TYPE_INT16);
                out.write((value >> 8) & 0xFF);
                out.write(value & 0xFF);
            }
        }

        void writeInt32(int tag, int value) {
            if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
                writeInt16(tag, value);
            } else {
                writeHead(tag, TYPE_INT32);
                writeRawInt32(value);
            }
        }

        void writeInt64(int tag, long value) {
            if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                writeInt32(tag, (int) value);
            } else {
                writeHead(tag, TYPE_INT64);
                writeRawInt64(value);
            }
        }

        void writeBoolean(int tag, boolean value) {
            writeInt8(tag, value ? 1 : 0);
        }

        void writeString(int tag, String str) {
            byte[] bytes = (str == null ? new byte[0] : str.getBytes(Charset.forName("UTF-8")));
            if (bytes.length > 255) {
                writeHead(tag, TYPE_STRING4);
                writeRawInt32(bytes.length);
            } else {
                writeHead(tag, TYPE_STRING1);
                out.write(bytes.length);
            }
            out.write(bytes, 0, bytes.length);
        }

        void writeBytes(int tag, byte[] bytes) {
            writeHead(tag, TYPE_SIMPLE_LIST);
            writeHead(0, TYPE_INT8);
            writeInt32(0, bytes.length);
            out.write(bytes, 0, bytes.length);
        }

        void writeMapBegin(int tag, int count) {
            writeHead(tag, TYPE_MAP);
            writeInt32(0, count);
        }

        void writeStructBegin(int tag) {
            writeHead(tag, TYPE_STRUCT_BEGIN);
        }

        void writeStructEnd() {
            writeHead(0, TYPE_STRUCT_END);
        }

        private void writeRawInt32(int value) {
            out.write((value >> 24) & 0xFF);
            out.write((value >> 16) & 0xFF);
            out.write((value >> 8) & 0xFF);
            out.write(value & 0xFF);
        }

        private void writeRawInt64(long value) {
            out.write((byte) (value >> 56));
            out.write((byte) (value >> 48));
            out.write((byte) (value >> 40));
            out.write((byte) (value >> 32));
            out.write((byte) (value >> 24));
            out.write((byte) (value >> 16));
            out.write((byte) (value >> 8));
            out.write((byte) value);
        }
    }

    private static class JceReader {
        static final int STRUCT_BEGIN = 10;
        static final int STRUCT_END = 11;
        static final int SIMPLE_LIST = 13;

        private final byte[] data;
        private int pos = 0;

        int type;
        int tag;

        JceReader(byte[] data) {
            this.data = data;
        }

        boolean readHead() {
            if (pos >= data.length) return false;
            int b = data[pos++] & 0xFF;
            tag = (b >> 4) & 0xF;
            type = b & 0xF;
            if (tag == 15) {
                if (pos >= data.length) return false;
                tag = data[pos++] & 0xFF;
            }
            return true;
        }

        boolean isIntType() {
            return type <= 3 || type == 12;
        }

        boolean isStringType() {
            return type == 6 || type == 7;
        }

        long readIntValue() {
            switch (type) {
                case 0:
                    return data[pos++];
                case 1:
                    return (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
                case 2:
                    return readRawInt32();
                case 3:
                    return readRawInt64();
                default:
                    return 0;
            }
        }

        String readStringValue() {
            int len;
            if (type == 6) {
                len = data[pos++] & 0xFF;
            } else if (type == 7) {
                len = readRawInt32();
            } else {
                return "";
            }
            if (len < 0 || pos + len > data.length) return "";
            String s = new String(data, pos, len, Charset.forName("UTF-8"));
            pos += len;
            return s;
        }

        byte[] readByteArray() {
            if (!readHead()) return new byte[0];
            if (!readHead()) return new byte[0];
            long len = readIntValue();
            if (len <= 0 || pos + len > data.length) return new byte[0];
            byte[] res = Arrays.copyOfRange(data, pos, pos + (int) len);
            pos += (int) len;
            return res;
        }

        void skipField() {
            switch (type) {
                case 0:
                    pos++;
                    break;
                case 1:
                    pos += 2;
                    break;
                case 2:
                case 4:
                    pos += 4;
                    break;
                case 3:
                case 5:
                    pos += 8;
                    break;
                case 6: {
                    int len = data[pos++] & 0xFF;
                    pos += len;
                    break;
                }
                case 7: {
                    int len = readRawInt32();
                    pos += len;
                    break;
                }
                case 8: {
                    readHead();
                    long size = readIntValue();
                    for (long i = 0; i < size; i++) {
                        if (readHead()) skipField();
                        if (readHead()) skipField();
                    }
                    break;
                }
                case 9: {
                    readHead();
                    long size = readIntValue();
                    for (long i = 0; i < size; i++) {
                        if (readHead()) skipField();
                    }
                    break;
                }
                case STRUCT_BEGIN:
                    while (readHead() && type != STRUCT_END) {
                        skipField();
                    }
                    break;
                case SIMPLE_LIST: {
                    readHead();
                    readHead();
                    long len = readIntValue();
                    pos += (int) len;
                    break;
                }
                default:
                    break;
            }
        }

        private int readRawInt32() {
            int r = ((data[pos] & 0xFF) << 24)
                    | ((data[pos + 1] & 0xFF) << 16)
                    | ((data[pos + 2] & 0xFF) << 8)
                    | (data[pos + 3] & 0xFF);
            pos += 4;
            return r;
        }

        private long readRawInt64() {
            long r = 0;
            for (int i = 0; i < 8; i++) {
                r = (r << 8) | (data[pos++] & 0xFF);
            }
            return r;
        }
    }
}
