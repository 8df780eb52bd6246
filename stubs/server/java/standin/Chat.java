// Stand-in for the live chat (danmaku) servers of Douyu, Huya, Bilibili and Douyin: one HTTPS server on
// 443 answers the Huya, Bilibili and Douyin pages, APIs and WebSockets by Host header, one on 8502 is
// Douyu's WebSocket. The chat lines they push come from data/chat.txt ("nickname|text" per line).
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import javax.net.ssl.SSLSocketFactory;

import com.google.gson.JsonObject;

import okhttp3.Protocol;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

/**
 * Loads the chat lines first, then runs two HTTPS servers. The shared one drops the port from the
 * Host header and routes by domain to the Huya, Bilibili or Douyin handler; the other hands every
 * request to Douyu. Every accepted chat socket is fed by one daemon timer thread through push,
 * which each platform calls once its own handshake succeeds.
 */
public final class Chat {

    /** The room every platform refuses. */
    static final String REFUSED_ROOM = "404";

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "chat-push");
        t.setDaemon(true);
        return t;
    });
    private static final List<String[]> LINES = new ArrayList<>();

    private Chat() {
    }

    public static void start(SSLSocketFactory ssl) throws IOException {
        String data = System.getProperty("standin.data", "stubs/server/data");
        for (String line : Files.readAllLines(Paths.get(data, "chat.txt"), StandardCharsets.UTF_8)) {
            int bar = line.indexOf('|');
            if (bar > 0) LINES.add(new String[] {line.substring(0, bar), line.substring(bar + 1)});
        }

        MockWebServer web = new MockWebServer();
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String host = String.valueOf(request.getHeader("Host")).replaceFirst(":\\d+$", "");
                if (host.endsWith(".huya.com")) return HuyaChat.dispatch(host, request);
                if (host.endsWith(".bilibili.com")) return BilibiliChat.dispatch(host, request);
                if (host.endsWith(".douyin.com")) return DouyinChat.dispatch(host, request);
                return notFound();
            }
        });
        serve(web, ssl, Integer.getInteger("standin.chat.port", 443));

        MockWebServer douyu = new MockWebServer();
        douyu.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return DouyuChat.dispatch(request);
            }
        });
        serve(douyu, ssl, Integer.getInteger("standin.douyu.port", 8502));
    }

    private static void serve(MockWebServer server, SSLSocketFactory ssl, int port) throws IOException {
        server.useHttps(ssl, false);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.start(InetAddress.getByName("0.0.0.0"), port);
    }

    static MockResponse notFound() {
        return new MockResponse().setResponseCode(404).setBody("not found");
    }

    /** Refused WebSocket upgrade. */
    static MockResponse refused() {
        return new MockResponse().setResponseCode(403).setBody("forbidden");
    }

    static MockResponse upgrade(WebSocketListener listener) {
        return new MockResponse().withWebSocketUpgrade(listener);
    }

    /** Bilibili-style API answer {"code":0,"message":"0","data":...}. */
    static MockResponse json(JsonObject data) {
        JsonObject body = new JsonObject();
        body.addProperty("code", 0);
        body.addProperty("message", "0");
        body.add("data", data);
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    /**
     * Sends the chat lines in turn, about once a second, encoded by encoder(nickname, text), until the
     * socket takes no more (closing, closed or failed).
     */
    static void push(WebSocket ws, BiFunction<String, String, ByteString> encoder) {
        Pusher pusher = new Pusher(ws, encoder);
        pusher.task = TIMER.scheduleAtFixedRate(pusher, 500, 1000, TimeUnit.MILLISECONDS);
    }

    private static final class Pusher implements Runnable {
        private final WebSocket ws;
        private final BiFunction<String, String, ByteString> encoder;
        private int next;
        volatile ScheduledFuture<?> task;

        Pusher(WebSocket ws, BiFunction<String, String, ByteString> encoder) {
            this.ws = ws;
            this.encoder = encoder;
        }

        @Override
        public void run() {
            // Each socket walks the lines on its own and wraps back to the first after the last.
            String[] line = LINES.get(next++ % LINES.size());
            if (!ws.send(encoder.apply(line[0], line[1]))) task.cancel(false);
        }
    }

    /** Server side of a chat socket: answers the client's close so the socket ends cleanly. */
    abstract static class Listener extends WebSocketListener {
        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
        }
    }
}
