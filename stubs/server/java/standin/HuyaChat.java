// Stand-in for Huya's (虎牙) room page https://m.huya.com/<room> and chat WebSockets
// wss://cdnws.api.huya.com/ and wss://wsapi.huya.com/: JCE (Tars) packets {0 cmd, 1 bytes}. After the
// register packet (cmd 1) for a channel handed out by a room page it pushes chat notices (cmd 7,
// msgType 1400); other packets (heartbeats) are taken silently. Room 404 has no page.
package standin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.WebSocket;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

/**
 * Room pages on m.huya.com publish a channel number derived from the room path and remember it; a
 * request to / on any other host becomes a chat socket. A register packet whose nested field 4 is
 * a known channel starts the chat pushes once, and an unknown channel closes the socket. The JCE
 * reader and writer handle only the types this exchange uses.
 */
final class HuyaChat extends Chat.Listener {

    private static final int CMD_REGISTER_REQ = 1;
    private static final int CMD_MSG_PUSH = 7;
    private static final long URI_CHAT = 1400L;

    /** Channel ids handed out by room pages. */
    private static final Set<Long> CHANNELS = ConcurrentHashMap.newKeySet();

    private boolean pushing;

    static MockResponse dispatch(String host, RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        if (!"m.huya.com".equals(host)) {
            return "/".equals(path) ? Chat.upgrade(new HuyaChat()) : Chat.notFound();
        }
        String room = path.substring(1);
        if (room.isEmpty() || room.contains("/") || Chat.REFUSED_ROOM.equals(room)) return Chat.notFound();
        // One number per room serves as channel, sub channel and presenter uid.
        long channel = (room.hashCode() & 0x7fffffffL) + 1;
        CHANNELS.add(channel);
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!DOCTYPE html><html><head><title>虎牙直播</title></head><body><script>"
                        + "window.HNF_GLOBAL_INIT = {\"roomInfo\":{\"tLiveInfo\":{\"lChannelId\":" + channel
                        + ",\"lSubChannelId\":" + channel + ",\"lUid\":" + channel + ",\"iIsOn\":1}}};"
                        + "</script></body></html>");
    }

    @Override
    public void onMessage(WebSocket ws, ByteString bytes) {
        Map<Integer, Object> packet = read(bytes.toByteArray());
        if (!Long.valueOf(CMD_REGISTER_REQ).equals(packet.get(0)) || pushing) return;
        Object tid = read((byte[]) packet.get(1)).get(4);
        if (!(tid instanceof Long) || !CHANNELS.contains(tid)) {
            ws.close(1008, "unknown channel");
            return;
        }
        pushing = true;
        Chat.push(ws, (nick, text) -> {
            byte[] user = new Jce().integer(0, nick.hashCode() & 0x7fffffff).string(2, nick).bytes();
            byte[] chat = new Jce().struct(0, user).string(3, text).bytes();
            byte[] push = new Jce().integer(0, 0).integer(1, URI_CHAT).list(2, chat).bytes();
            return ByteString.of(new Jce().integer(0, CMD_MSG_PUSH).list(1, push).bytes());
        });
    }

    /** Fields of one JCE struct by tag: integers as Long, strings as String, byte lists as byte[]. */
    private static Map<Integer, Object> read(byte[] data) {
        Map<Integer, Object> fields = new HashMap<>();
        ByteBuffer in = ByteBuffer.wrap(data);
        while (in.hasRemaining()) {
            int head = in.get() & 0xFF;
            int tag = head >> 4 == 15 ? in.get() & 0xFF : head >> 4;
            fields.put(tag, value(in, head & 15));
        }
        return fields;
    }

    private static Object value(ByteBuffer in, int type) {
        switch (type) {
            case 0:
                return (long) in.get();
            case 1:
                return (long) in.getShort();
            case 2:
                return (long) in.getInt();
            case 3:
                return in.getLong();
            case 6:
            case 7: {
                byte[] s = new byte[type == 6 ? in.get() & 0xFF : in.getInt()];
                in.get(s);
                return new String(s, StandardCharsets.UTF_8);
            }
            case 12:
                return 0L;
            case 13: {
                in.get(); // element type head
                byte[] b = new byte[(int) (long) (Long) value(in, in.get() & 15)];
                in.get(b);
                return b;
            }
            default:
                throw new IllegalArgumentException("JCE type " + type);
        }
    }

    /** JCE writer for tags below 15. */
    private static final class Jce {
        private final Buffer out = new Buffer();

        private Jce head(int tag, int type) {
            out.writeByte(tag << 4 | type);
            return this;
        }

        Jce integer(int tag, long v) {
            if (v == 0) return head(tag, 12);
            if (v == (byte) v) head(tag, 0).out.writeByte((int) v);
            else if (v == (short) v) head(tag, 1).out.writeShort((int) v);
            else if (v == (int) v) head(tag, 2).out.writeInt((int) v);
            else head(tag, 3).out.writeLong(v);
            return this;
        }

        Jce string(int tag, String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            if (b.length > 255) head(tag, 7).out.writeInt(b.length);
            else head(tag, 6).out.writeByte(b.length);
            out.write(b);
            return this;
        }

        Jce list(int tag, byte[] b) {
            head(tag, 13).head(0, 0).integer(0, b.length).out.write(b);
            return this;
        }

        Jce struct(int tag, byte[] fields) {
            head(tag, 10).out.write(fields);
            return head(0, 11);
        }

        byte[] bytes() {
            return out.readByteArray();
        }
    }
}
