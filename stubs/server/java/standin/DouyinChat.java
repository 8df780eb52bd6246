// Stand-in for Douyin's (抖音) live chat: the room page https://live.douyin.com/<room> (real room id and
// ttwid cookie) and wss://webcast5-ws-web-lf.douyin.com/webcast/im/push/v2/?room_id=<real id>. Frames are
// protobuf PushFrames {1 seqId, 2 logId, 6 payloadEncoding, 7 payloadType, 8 payload}. A heartbeat ("hb")
// is answered with one and starts the pushes: payloadType "msg", payload a gzip-compressed Response
// {1 Message{1 method, 2 payload}, 5 internalExt, 9 needAck} holding a WebcastChatMessage
// {2 User{1 id, 3 nickname}, 3 content}; the client's "ack" frames are taken. Room 404 has no page and
// its socket is refused.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.BufferedSink;
import okio.ByteString;
import okio.GzipSink;
import okio.Okio;

/**
 * Room page requests mint a ttwid and a room id computed from the page path, remembering both. A
 * socket upgrade needs a room_id query and a ttwid cookie taken from those sets. Each socket then
 * echoes heartbeats and starts pushing chat after the first one. The hand-written protobuf reader
 * and writer cover only varint and length-delimited fields.
 */
final class DouyinChat extends Chat.Listener {

    /** Real room ids and ttwid cookies handed out by room pages. */
    private static final Set<String> ROOMS = ConcurrentHashMap.newKeySet();
    private static final Set<String> TTWIDS = ConcurrentHashMap.newKeySet();

    private final String room;
    private boolean pushing;
    private long seq;

    private DouyinChat(String room) {
        this.room = room;
    }

    static MockResponse dispatch(String host, RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        if ("live.douyin.com".equals(host)) {
            String webRid = path.substring(1);
            if (webRid.isEmpty() || webRid.contains("/") || Chat.REFUSED_ROOM.equals(webRid)) return Chat.notFound();
            String roomId = String.valueOf(7000000000000000000L + (webRid.hashCode() & 0x7fffffffL));
            String ttwid = UUID.randomUUID().toString().replace("-", "");
            ROOMS.add(roomId);
            TTWIDS.add(ttwid);
            return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                    .addHeader("Set-Cookie", "ttwid=" + ttwid + "; Path=/; Domain=douyin.com; Max-Age=31536000; HttpOnly; Secure")
                    .setBody("<!DOCTYPE html><html><head><title>抖音直播</title></head><body>"
                            + "<script id=\"RENDER_DATA\" type=\"application/json\">{\"roomStore\":{\"roomInfo\":{\"roomId\":\""
                            + roomId + "\",\"web_rid\":\"" + webRid + "\"}}}</script></body></html>");
        }
        if (!"/webcast/im/push/v2/".equals(path)) return Chat.notFound();
        String roomId = url.queryParameter("room_id");
        String cookie = String.valueOf(request.getHeader("Cookie"));
        String ttwid = cookie.replaceFirst("^(?:.*;\\s*)?ttwid=([^;]*).*$", "$1");
        // Any remembered ttwid is accepted with any remembered room id, and no other query
        // parameter is checked.
        if (roomId == null || !ROOMS.contains(roomId) || !TTWIDS.contains(ttwid)) return Chat.refused();
        return Chat.upgrade(new DouyinChat(roomId));
    }

    @Override
    public void onMessage(WebSocket ws, ByteString bytes) {
        Map<Integer, Object> frame = read(bytes.toByteArray());
        Object type = frame.get(7);
        // Frames that are not heartbeats, acks among them, are dropped without a reply.
        if (!(type instanceof byte[]) || !"hb".equals(new String((byte[]) type, StandardCharsets.UTF_8))) return;
        ws.send(ByteString.of(new Proto().string(7, "hb").bytes()));
        if (pushing) return;
        pushing = true;
        Chat.push(ws, this::chat);
    }

    private ByteString chat(String nick, String text) {
        seq++;
        byte[] user = new Proto().varint(1, nick.hashCode() & 0x7fffffffL).string(3, nick).bytes();
        byte[] chat = new Proto().bytes(2, user).string(3, text).bytes();
        byte[] message = new Proto().string(1, "WebcastChatMessage").bytes(2, chat).bytes();
        byte[] response = new Proto().bytes(1, message)
                .string(5, "internal_src:dim|wss_push_room_id:" + room + "|seq:" + seq)
                .varint(9, 1).bytes();
        Buffer gzipped = new Buffer();
        try (BufferedSink sink = Okio.buffer(new GzipSink(gzipped))) {
            sink.write(response);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ByteString.of(new Proto().varint(1, seq).varint(2, System.nanoTime() & Long.MAX_VALUE)
                .string(6, "gzip").string(7, "msg").bytes(8, gzipped.readByteArray()).bytes());
    }

    /** Fields of one protobuf message by number: varints as Long, length-delimited as byte[]. */
    private static Map<Integer, Object> read(byte[] data) {
        Map<Integer, Object> fields = new HashMap<>();
        Buffer in = new Buffer().write(data);
        while (!in.exhausted()) {
            long key = varint(in);
            int wireType = (int) (key & 7);
            if (wireType == 0) fields.put((int) (key >>> 3), varint(in));
            else if (wireType == 2) fields.put((int) (key >>> 3), readBytes(in));
            else break;
        }
        return fields;
    }

    private static byte[] readBytes(Buffer in) {
        try {
            return in.readByteArray(varint(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static long varint(Buffer in) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.readByte() & 0xFF;
            value |= (long) (b & 0x7F) << shift;
            if (b < 0x80) return value;
        }
    }

    private static final class Proto {
        private final Buffer out = new Buffer();

        Proto varint(int field, long value) {
            raw(field << 3);
            raw(value);
            return this;
        }

        Proto string(int field, String value) {
            return bytes(field, value.getBytes(StandardCharsets.UTF_8));
        }

        Proto bytes(int field, byte[] value) {
            raw(field << 3 | 2);
            raw(value.length);
            out.write(value);
            return this;
        }

        private void raw(long value) {
            while ((value & ~0x7FL) != 0) {
                out.writeByte((int) (value & 0x7F) | 0x80);
                value >>>= 7;
            }
            out.writeByte((int) value);
        }

        byte[] bytes() {
            return out.readByteArray();
        }
    }
}
