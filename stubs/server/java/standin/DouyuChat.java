// Stand-in for Douyu's (斗鱼) chat server wss://danmuproxy.douyu.com:8502/: STT "key@=value/" messages
// in frames [length LE][length LE][type LE][data][0] (689 from the client, 690 from the server). Answers
// loginreq and the mrkl keepalive, pushes chatmsg after joingroup; room 404 gets its socket closed.
package standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.WebSocket;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

/**
 * Every request to / becomes a socket that decodes 689 frames into key-value maps. Loginreq sets
 * the room, or closes the socket for a missing, empty or 404 room. Joingroup naming that room
 * starts the chat pushes once, mrkl is echoed, and everything else is ignored.
 */
final class DouyuChat extends Chat.Listener {

    private static final int MSG_TYPE_CLIENT = 689;
    private static final int MSG_TYPE_SERVER = 690;

    private String room;
    private boolean pushing;

    static MockResponse dispatch(RecordedRequest request) {
        return "/".equals(request.getPath()) ? Chat.upgrade(new DouyuChat()) : Chat.notFound();
    }

    @Override
    public void onMessage(WebSocket ws, ByteString bytes) {
        ByteBuffer in = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        while (in.remaining() >= 12) {
            int length = in.getInt();
            int type = in.getInt() == length ? in.getInt() : -1;
            if (type < 0 || length < 9 || in.remaining() < length - 8) break;
            byte[] stt = new byte[length - 9];
            in.get(stt).get();
            if (type == MSG_TYPE_CLIENT) handle(ws, parse(new String(stt, StandardCharsets.UTF_8)));
        }
    }

    private void handle(WebSocket ws, Map<String, String> msg) {
        String type = msg.get("type");
        if ("loginreq".equals(type)) {
            String roomId = msg.get("roomid");
            if (roomId == null || roomId.isEmpty() || Chat.REFUSED_ROOM.equals(roomId)) {
                ws.close(1008, "room not found");
                return;
            }
            room = roomId;
            ws.send(frame("type@=loginres/roomid@=" + room + "/"));
        } else if ("joingroup".equals(type) && room != null && room.equals(msg.get("rid")) && !pushing) {
            pushing = true;
            Chat.push(ws, (nick, text) -> frame("type@=chatmsg/rid@=" + room + "/uid@=" + (nick.hashCode() & 0x7fffffff)
                    + "/nn@=" + escape(nick) + "/txt@=" + escape(text) + "/"));
        } else if ("mrkl".equals(type)) {
            ws.send(frame("type@=mrkl/"));
        }
    }

    private static Map<String, String> parse(String stt) {
        Map<String, String> map = new HashMap<>();
        for (String pair : stt.split("/")) {
            int idx = pair.indexOf("@=");
            if (idx > 0) map.put(pair.substring(0, idx), pair.substring(idx + 2).replace("@S", "/").replace("@A", "@"));
        }
        return map;
    }

    private static String escape(String s) {
        return s.replace("@", "@A").replace("/", "@S");
    }

    private static ByteString frame(String stt) {
        byte[] data = stt.getBytes(StandardCharsets.UTF_8);
        Buffer out = new Buffer();
        out.writeIntLe(data.length + 9).writeIntLe(data.length + 9).writeIntLe(MSG_TYPE_SERVER).write(data).writeByte(0);
        return out.readByteString();
    }
}
