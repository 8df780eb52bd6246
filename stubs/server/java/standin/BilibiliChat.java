// Stand-in for Bilibili's (哔哩哔哩) live chat: api.bilibili.com/x/frontend/finger/spi (buvid),
// api.live.bilibili.com room_init, getDanmuInfo and getConf (real room id, token, host) and
// wss://broadcastlv.chat.bilibili.com:443/sub. Packets have a 16-byte big-endian header (length,
// header length, protover, op, seq); auth (op 7) with a token handed out for that room gets op 8, a
// heartbeat (op 2) gets op 3 with the viewer count, chat goes out as op 5 DANMU_MSG, zlib-deflated
// (protover 2) when the client asks for it. Room 404 and non-numeric ids are unknown.
package standin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

/**
 * Answers the buvid, room and token lookups over HTTP, then serves one chat socket per instance.
 * An auth packet whose key was issued for that same room unlocks the once-a-second chat pushes.
 * Heartbeats are answered at any time. The token map and viewer counter are shared by all sockets.
 * Protover is set once at auth; it marks a socket as authenticated and picks how chat bodies are
 * encoded.
 */
final class BilibiliChat extends Chat.Listener {

    private static final String CHAT_HOST = "broadcastlv.chat.bilibili.com";
    private static final int OP_HEARTBEAT = 2;
    private static final int OP_HEARTBEAT_REPLY = 3;
    private static final int OP_NOTIFICATION = 5;
    private static final int OP_AUTH = 7;
    private static final int OP_AUTH_REPLY = 8;

    /** Tokens handed out, with their room. */
    private static final Map<String, Long> TOKENS = new ConcurrentHashMap<>();
    private static final AtomicInteger VIEWERS = new AtomicInteger();

    private int protover = -1;

    static MockResponse dispatch(String host, RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        JsonObject data = new JsonObject();
        switch (host + path) {
            case "api.bilibili.com/x/frontend/finger/spi":
                data.addProperty("b_3", UUID.randomUUID().toString().toUpperCase() + "infoc");
                data.addProperty("b_4", UUID.randomUUID().toString().toUpperCase());
                return Chat.json(data);
            case "api.live.bilibili.com/room/v1/Room/room_init": {
                Long room = room(url.queryParameter("id"));
                if (room == null) return Chat.notFound();
                data.addProperty("room_id", room);
                data.addProperty("live_status", 1);
                return Chat.json(data);
            }
            case "api.live.bilibili.com/xlive/web-room/v1/index/getDanmuInfo":
            case "api.live.bilibili.com/room/v1/Danmu/getConf": {
                boolean conf = path.endsWith("getConf");
                Long room = room(url.queryParameter(conf ? "room_id" : "id"));
                if (room == null) return Chat.notFound();
                String token = UUID.randomUUID().toString().replace("-", "");
                TOKENS.put(token, room);
                JsonObject server = new JsonObject();
                server.addProperty("host", CHAT_HOST);
                server.addProperty("wss_port", 443);
                JsonArray hosts = new JsonArray();
                hosts.add(server);
                data.addProperty("token", token);
                data.add(conf ? "host_server_list" : "host_list", hosts);
                return Chat.json(data);
            }
            case CHAT_HOST + "/sub":
                return Chat.upgrade(new BilibiliChat());
            default:
                return Chat.notFound();
        }
    }

    private static Long room(String id) {
        if (id == null || !id.matches("\\d{1,15}") || Long.parseLong(id) == Long.parseLong(Chat.REFUSED_ROOM)) return null;
        return Long.parseLong(id);
    }

    @Override
    public void onMessage(WebSocket ws, ByteString bytes) {
        ByteBuffer in = ByteBuffer.wrap(bytes.toByteArray());
        while (in.remaining() >= 16) {
            int length = in.getInt();
            int headerLength = in.getShort();
            in.getShort();
            int op = in.getInt();
            in.getInt();
            if (headerLength < 16 || length < headerLength || in.remaining() < length - 16) break;
            byte[] data = new byte[length - headerLength];
            in.position(in.position() + headerLength - 16);
            in.get(data);
            String body = new String(data, StandardCharsets.UTF_8);
            if (op == OP_AUTH && protover < 0) {
                JsonObject auth = JsonParser.parseString(body).getAsJsonObject();
                Long room = auth.has("key") ? TOKENS.get(auth.get("key").getAsString()) : null;
                if (room == null || !auth.has("roomid") || room != auth.get("roomid").getAsLong()) {
                    ws.send(packet(1, OP_AUTH_REPLY, "{\"code\":-101}".getBytes(StandardCharsets.UTF_8)));
                    ws.close(1008, "auth failed");
                    return;
                }
                protover = auth.has("protover") ? auth.get("protover").getAsInt() : 0;
                VIEWERS.incrementAndGet();
                ws.send(packet(1, OP_AUTH_REPLY, "{\"code\":0}".getBytes(StandardCharsets.UTF_8)));
                Chat.push(ws, this::danmu);
            } else if (op == OP_HEARTBEAT) {
                // The count sent back is the number of sockets authenticated on this server right
                // now, not a figure belonging to the room.
                ws.send(packet(1, OP_HEARTBEAT_REPLY, new Buffer().writeInt(VIEWERS.get()).readByteArray()));
            }
        }
    }

    @Override
    public void onClosed(WebSocket ws, int code, String reason) {
        if (protover >= 0) VIEWERS.decrementAndGet();
    }

    @Override
    public void onFailure(WebSocket ws, Throwable t, Response response) {
        if (protover >= 0) VIEWERS.decrementAndGet();
    }

    private ByteString danmu(String nick, String text) {
        JsonArray meta = new JsonArray();
        meta.add(0);
        meta.add(1);
        meta.add(25);
        meta.add(0xFFFFFF);
        meta.add(System.currentTimeMillis());
        JsonArray user = new JsonArray();
        user.add(nick.hashCode() & 0x7fffffff);
        user.add(nick);
        JsonArray info = new JsonArray();
        info.add(meta);
        info.add(text);
        info.add(user);
        JsonObject msg = new JsonObject();
        msg.addProperty("cmd", "DANMU_MSG");
        msg.add("info", info);
        ByteString plain = packet(0, OP_NOTIFICATION, msg.toString().getBytes(StandardCharsets.UTF_8));
        // Only protover 2 is compressed here; any other value the client sent, 3 included, gets
        // the plain packet.
        if (protover != 2) return plain;
        // protover 2: the body is the zlib-deflated sequence of inner packets
        Deflater deflater = new Deflater();
        deflater.setInput(plain.toByteArray());
        deflater.finish();
        Buffer deflated = new Buffer();
        byte[] chunk = new byte[4096];
        while (!deflater.finished()) {
            deflated.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();
        return packet(2, OP_NOTIFICATION, deflated.readByteArray());
    }

    private static ByteString packet(int protover, int op, byte[] body) {
        Buffer out = new Buffer();
        out.writeInt(16 + body.length).writeShort(16).writeShort(protover).writeInt(op).writeInt(1).write(body);
        return out.readByteString();
    }
}
