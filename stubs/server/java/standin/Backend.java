// Stand-in for the app's backend (http://tv.example): the signed JSON API with users, messages,
// collections and play events kept in memory, plus the play pages, HLS media and images it links.
// Data: backend.json in System property standin.data; mail codes go to stdout and standin.mail.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Backend extends Dispatcher {
    // Same key and IV as the app's util.Encryption.
    private static final String KEY = "ScumvPlayUrlKey1", IV = "ScumvPlayUrlIv01";
    // Links are stored with this host and sent with the host the request came to.
    private static final String HOST = "http://tv.example";
    private static final String[] TYPES = {"", "bangumi", "tv", "movie", "variety"};
    private static final Set<String> PUBLIC = new HashSet<>(Arrays.asList("/api/config", "/api/page/index",
            "/api/live/list", "/api/live/stream", "/api/video/list", "/api/video/info", "/api/video/stream",
            "/api/video/stream/parse", "/api/video/subtitle", "/api/v2/video/search",
            "/user/email/code", "/user/register", "/user/login"));
    private static final Set<String> PRIVATE = new HashSet<>(Arrays.asList("/api/user/info",
            "/api/message/list", "/api/message/readall", "/api/video/collect", "/api/video/collection/list",
            "/api/tv/history/list", "/api/history/list", "/api/play/event"));
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final JsonObject data, config = new JsonObject();
    private final Map<String, JsonObject> videos = new LinkedHashMap<>();     // id -> video
    private final Map<String, List<JsonObject>> rooms = new LinkedHashMap<>(); // platform -> rooms
    private final Map<String, JsonObject> users = new LinkedHashMap<>();      // email -> user
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();                // email -> last code
    private final List<JsonObject> events = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();               // name -> png once made
    private final SecureRandom random = new SecureRandom();
    private long clock;
    private String base;

    public static void start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        File f = new File(System.getProperty("standin.data", "stubs/server/data"), "backend.json");
        MockWebServer server = new MockWebServer();
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING); // no line per request
        try (Reader r = new InputStreamReader(new FileInputStream(f), UTF_8)) {
            server.setDispatcher(new Backend(JsonParser.parseReader(r).getAsJsonObject()));
        }
        server.start(InetAddress.getByName("0.0.0.0"), port);
    }

    private Backend(JsonObject data) {
        this.data = data;
        config.addProperty("version", data.get("config_version").getAsInt());
        JsonArray cates = data.getAsJsonArray("live_categorys"), live = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("live")) {
            JsonObject p = e.getAsJsonObject();
            String key = str(p, "key"), name = str(p, "name");
            live.add(obj("key", key, "name", name, "categorys", cates));
            // Numbered rooms, then "404" (its chat server refuses) and "9999" (playlist never grows).
            List<JsonObject> list = new ArrayList<>();
            int n = p.get("rooms").getAsInt();
            for (int i = 1; i <= n + 2; i++) {
                String id = i <= n ? String.valueOf(p.get("base").getAsInt() + i) : i == n + 1 ? "404" : "9999";
                JsonObject cate = cates.get(i % cates.size()).getAsJsonObject();
                JsonArray childs = cate.getAsJsonArray("list");
                list.add(obj("id", id, "platform", key,
                        "title", i <= n ? name + "直播间 " + i : i == n + 1 ? "弹幕连不上的直播间" : "画面不动的直播间",
                        "nickname", name + "主播" + i, "cover", image("live_" + key + "_" + id),
                        "avatar", image("avatar_" + key + "_" + id), "online", (i * 7919 + p.get("base").getAsInt()) % 30000 + 100,
                        "pid", str(cate, "key"), "cid", str(childs.get(i / cates.size() % childs.size()).getAsJsonObject(), "key")));
            }
            rooms.put(key, list);
        }
        config.add("live", live);
        for (JsonElement e : data.getAsJsonArray("videos")) addVideo(e.getAsJsonObject());
        String[] names = {"", "番剧", "剧集", "电影", "综艺"}, areas = {"cn", "jp", "us"};
        for (int t = 1; t <= 4; t++) {
            JsonArray plats = new JsonArray();
            for (JsonElement e : data.getAsJsonObject("video_platforms").getAsJsonArray(String.valueOf(t))) {
                JsonObject p = e.getAsJsonObject();
                String key = str(p, "key");
                plats.add(obj("key", key, "name", str(p, "name"), "categorys", data.get("video_filters")));
                for (int i = 1; i <= p.get("fill").getAsInt(); i++) {
                    String n = String.format("%02d", i);
                    int year = 2024 - i / 3 % 3;
                    addVideo(obj("id", key + "_" + t + "_" + n, "type", t, "platform", key, "title", "示例" + names[t] + " " + n,
                            "episodes", t == 3 ? 1 : 12, "status", i % 2, "area", areas[i % 3], "year", String.valueOf(year),
                            "updated", String.format("%d-%02d-%02d", year, i % 12 + 1, i % 28 + 1), "tags", names[t],
                            "description", "用于演示的" + names[t] + "。"));
                }
            }
            config.add(TYPES[t], plats);
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            u.add("collect", new JsonObject());
            users.put(str(u, "email"), u);
            if (u.has("token")) tokens.put(str(u, "token"), u);
        }
    }

    private void addVideo(JsonObject v) {
        v.addProperty("image", image("cover_" + str(v, "id")));
        videos.put(str(v, "id"), v);
    }

    private String image(String name) {
        images.put(name, null);
        return HOST + "/img/" + name + ".png";
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest req) {
        String path = req.getRequestUrl().encodedPath();
        base = "http://" + req.getHeader("Host");
        try {
            if (PUBLIC.contains(path) || PRIVATE.contains(path)) return api(req, path);
            return media(req, path.substring(1).split("/"));
        } catch (Exception e) {
            e.printStackTrace();
            return new MockResponse().setResponseCode(500);
        }
    }

    private MockResponse api(RecordedRequest req, String path) throws Exception {
        Map<String, String> p = new HashMap<>();
        if ("POST".equals(req.getMethod())) {
            for (String kv : req.getBody().readUtf8().split("&")) {
                String[] a = kv.split("=", 2);
                if (!kv.isEmpty()) p.put(URLDecoder.decode(a[0], "UTF-8"), a.length > 1 ? URLDecoder.decode(a[1], "UTF-8") : "");
            }
        } else {
            HttpUrl url = req.getRequestUrl();
            for (String n : url.queryParameterNames()) p.put(n, url.queryParameter(n));
        }
        if (!signed(p)) return reply(403, "签名错误", null);
        JsonObject user = tokens.get(String.valueOf(req.getHeader("token")));
        if (user == null && PRIVATE.contains(path)) return reply(401, "登录已失效", null);
        int type = num(p, "type");
        switch (path) {
            case "/api/config":
                return ok(num(p, "config_version") == config.get("version").getAsInt() ? null : config);
            case "/api/page/index":
                return ok(index());
            case "/api/live/list": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject r : rooms.getOrDefault(p.get("platform"), Collections.emptyList())) {
                    if (match(p.get("pid"), r, "pid") && match(p.get("cid"), r, "cid")) list.add(r);
                }
                return ok(page(list, p));
            }
            case "/api/live/stream":
                if (room(p.get("platform"), p.get("id")) == null) return reply(1, "直播间不存在", null);
                return ok(stream(base + "/live/" + p.get("platform") + "/" + p.get("id") + "/index.m3u8", 0, false, false));
            case "/api/video/list": {
                Map<String, String> filter = new HashMap<>();
                for (String kv : p.getOrDefault("filter", "").split("\\|")) {
                    String[] a = kv.split(":", 2);
                    if (a.length == 2) filter.put(a[0], a[1]);
                }
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject v : videos.values()) {
                    boolean hit = v.get("type").getAsInt() == type && str(v, "platform").equals(p.get("platform"));
                    for (Map.Entry<String, String> f : filter.entrySet()) hit &= match(f.getValue(), v, f.getKey());
                    if (hit) list.add(item(v));
                }
                return ok(page(list, p));
            }
            case "/api/v2/video/search": {
                JsonArray res = new JsonArray();
                String kw = p.getOrDefault("keyword", "").trim();
                if (type < 1 || type > 4 || kw.isEmpty()) return ok(res);
                for (JsonElement e : config.getAsJsonArray(TYPES[type])) {
                    JsonObject plat = e.getAsJsonObject();
                    JsonArray hits = new JsonArray();
                    for (JsonObject v : videos.values()) {
                        if (v.get("type").getAsInt() == type && str(v, "platform").equals(str(plat, "key"))
                                && str(v, "title").contains(kw)) hits.add(item(v));
                    }
                    if (hits.size() > 0) res.add(obj("platform_key", str(plat, "key"), "platform_name", str(plat, "name"), "list", hits));
                }
                return ok(res);
            }
            case "/api/video/info": {
                JsonObject v = video(p.get("platform"), p.get("id"));
                if (v == null) return reply(1, "视频不存在", null);
                String id = str(v, "id");
                JsonArray episodes = new JsonArray(), related = new JsonArray();
                int n = v.get("episodes").getAsInt();
                for (int i = 1; i <= n; i++) episodes.add(obj("episode", i, "id", id + "e" + i, "title", n == 1 ? "正片" : "第" + i + "集"));
                for (JsonObject r : videos.values()) {
                    if (r != v && r.get("type").equals(v.get("type")) && related.size() < 6) related.add(item(r));
                }
                return ok(obj("id", id, "platform", str(v, "platform"), "title", str(v, "title"), "image", str(v, "image"),
                        "tags", str(v, "tags"), "description", str(v, "description"), "type", v.get("type"),
                        "status", v.get("status"), "watched_episode", user == null ? 0 : watched(user, v),
                        "collected", user != null && user.getAsJsonObject("collect").has(id),
                        "episodes", episodes, "related", related,
                        "extras", obj("地区", filterName("area", str(v, "area")), "年份", str(v, "year"))));
            }
            case "/api/video/stream": {
                JsonObject v = video(p.get("platform"), p.get("season_id"));
                int ep = num(p, "episode");
                if (v == null || ep == 0 || episode(v, p.get("episode_id")) != ep) return reply(1, "剧集不存在", null);
                // need_parse: the url is a page that holds the play url; the app posts it to /parse.
                String at = str(v, "id") + "/" + ep;
                boolean parse = flag(v, "need_parse");
                String url = parse ? base + "/page/" + at + ".html" : base + "/media/" + at + "/index.m3u8";
                return ok(stream(url, user == null ? 0 : resume(user, v, ep), flag(v, "subtitle"), parse));
            }
            case "/api/video/stream/parse": {
                Matcher m = Pattern.compile("<video[^>]*\\ssrc=\"([^\"]+)\"").matcher(p.getOrDefault("data", ""));
                if (!m.find()) return reply(1, "解析失败", null);
                return ok(stream(m.group(1), 0, false, false));
            }
            case "/api/video/subtitle": {
                JsonObject v = video(p.get("platform"), p.get("season_id"));
                if (v == null) return reply(1, "视频不存在", null);
                int ep = episode(v, p.get("episode_id"));
                JsonArray cues = new JsonArray();
                for (int i = 0; flag(v, "subtitle") && ep > 0 && i < 3; i++) {
                    cues.add(obj("from", i * 4 + 0.5, "to", i * 4 + 3.5,
                            "content", "《" + str(v, "title") + "》第" + ep + "集 字幕" + (i + 1)));
                }
                return ok(cues);
            }
            case "/user/email/code": {
                String email = p.getOrDefault("email", "").trim();
                if (!email.matches("[^@\\s]+@[^@\\s]+")) return reply(1, "邮箱格式不正确", null);
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(email, code);
                mail(email + " " + code);
                return reply(0, "验证码已发送", null);
            }
            case "/user/register": {
                String email = p.getOrDefault("email", "").trim(), pass = p.getOrDefault("password", "");
                if (users.containsKey(email)) return reply(1, "该邮箱已注册", null);
                if (!p.getOrDefault("code", "").equals(codes.get(email))) return reply(1, "验证码错误", null);
                if (pass.isEmpty()) return reply(1, "密码不能为空", null);
                codes.remove(email);
                users.put(email, obj("id", users.size() + 1, "email", email, "password", pass,
                        "nickname", email.substring(0, email.indexOf('@')), "intro", "", "messages", new JsonArray(),
                        "collect", new JsonObject()));
                return reply(0, "注册成功", null);
            }
            case "/user/login": {
                JsonObject u = users.get(p.getOrDefault("email", "").trim());
                if (u == null || !str(u, "password").equals(p.get("password"))) return reply(1, "邮箱或密码错误", null);
                String token = new BigInteger(128, random).toString(16);
                tokens.put(token, u);
                return ok(obj("token", token, "info", info(u)));
            }
            case "/api/user/info":
                return ok(info(user));
            case "/api/message/list": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement e : user.getAsJsonArray("messages")) list.add(e.getAsJsonObject());
                return ok(page(list, p));
            }
            case "/api/message/readall":
                for (JsonElement e : user.getAsJsonArray("messages")) e.getAsJsonObject().addProperty("status", 1);
                return ok(null);
            case "/api/video/collect": {
                JsonObject v = video(p.get("platform"), p.get("id"));
                if (v == null) return reply(1, "视频不存在", null);
                if ("true".equals(p.get("collect"))) user.getAsJsonObject("collect").addProperty(str(v, "id"), ++clock);
                else user.getAsJsonObject("collect").remove(str(v, "id"));
                return ok(null);
            }
            case "/api/video/collection/list": {
                // sort 1: last collected first; 2: last updated first.
                List<Map.Entry<String, JsonElement>> es = new ArrayList<>(user.getAsJsonObject("collect").entrySet());
                Comparator<Map.Entry<String, JsonElement>> byTime = Comparator.comparingLong(e -> e.getValue().getAsLong());
                es.sort(num(p, "sort") == 2 ? Comparator.comparing((Map.Entry<String, JsonElement> e) ->
                        str(videos.get(e.getKey()), "updated")).thenComparing(byTime) : byTime);
                Collections.reverse(es);
                List<JsonObject> list = new ArrayList<>();
                for (Map.Entry<String, JsonElement> e : es) {
                    JsonObject v = videos.get(e.getKey());
                    if (v.get("type").getAsInt() != type) continue;
                    list.add(obj("id", str(v, "id"), "platform", str(v, "platform"), "image", str(v, "image"),
                            "title", str(v, "title"), "last_update", str(v, "updated"), "status", v.get("status"),
                            "total_episode", v.get("episodes"), "watched_episode", watched(user, v)));
                }
                return ok(page(list, p));
            }
            case "/api/tv/history/list":
                return ok(page(history(user, 0), 10, 0));
            case "/api/history/list":
                return ok(page(history(user, type), p));
            default: // "/api/play/event"
                return playEvent(user, p);
        }
    }

    private MockResponse playEvent(JsonObject user, Map<String, String> p) {
        String action = p.getOrDefault("action", "");
        if (action.equals("start")) {
            if (p.getOrDefault("id", "").isEmpty()) return reply(1, "参数错误", null);
            JsonObject ev = obj("id", events.size() + 1, "user", user.get("id"), "platform", p.get("platform"),
                    "type", num(p, "type"), "vid", p.get("id"), "episode", num(p, "episode"), "episode_id", p.get("episode_id"),
                    "duration", 0, "play_time", 0, "status", 0, "at", ++clock, "time", System.currentTimeMillis() / 1000);
            events.add(ev);
            return ok(obj("event_id", ev.get("id")));
        }
        int id = num(p, "event_id");
        JsonObject ev = id > 0 && id <= events.size() ? events.get(id - 1) : null;
        if (ev == null || !ev.get("user").equals(user.get("id")) || !action.equals("heartbeat") && !action.equals("end")) {
            return reply(1, "播放记录不存在", null);
        }
        ev.addProperty("duration", num(p, "duration"));
        ev.addProperty("play_time", num(p, "play_time"));
        if (action.equals("end")) ev.addProperty("status", num(p, "status"));
        ev.addProperty("at", ++clock);
        ev.addProperty("time", System.currentTimeMillis() / 1000);
        return ok(null);
    }

    private MockResponse media(RecordedRequest req, String[] s) throws Exception {
        if (s.length == 2 && s[0].equals("img") && s[1].endsWith(".png")) {
            String name = s[1].substring(0, s[1].length() - 4);
            if (!images.containsKey(name)) return notFound();
            if (images.get(name) == null) images.put(name, Media.png(name));
            return bytes("image/png", images.get(name));
        }
        if (!(s.length == 3 && s[0].equals("page") || s.length == 4 && (s[0].equals("media") || s[0].equals("live")))) {
            return notFound();
        }
        String referer = req.getHeader("Referer");
        if (referer == null || !referer.trim().startsWith(base + "/")) return new MockResponse().setResponseCode(403);
        if (!s[0].equals("live")) {
            JsonObject v = videos.get(s[1]);
            int ep = v == null ? 0 : (int) number(s[0].equals("page") ? s[2].replaceFirst("\\.html$", "") : s[2]);
            if (ep < 1 || ep > v.get("episodes").getAsInt()) return notFound();
            String playlist = base + "/media/" + s[1] + "/" + ep + "/index.m3u8";
            if (s[0].equals("page")) {
                if (!flag(v, "need_parse") || !s[2].endsWith(".html")) return notFound();
                return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(
                        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + str(v, "title") + "</title></head>"
                                + "<body><video controls src=\"" + playlist + "\"></video></body></html>");
            }
            // VOD: 3 segments of 4 s.
            if (s[3].equals("index.m3u8")) {
                StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n"
                        + "#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
                for (int i = 0; i < 3; i++) m.append("#EXTINF:4.0,\nseg").append(i).append(".ts\n");
                return bytes("application/vnd.apple.mpegurl", m.append("#EXT-X-ENDLIST\n").toString().getBytes(UTF_8));
            }
            long n = segment(s[3]);
            if (n < 0 || n > 2) return notFound();
            return bytes("video/mp2t", Media.segment(flag(v, "ten_bit"), n * 4 * 90000));
        }
        // Live: a window of 6 segments of 2 s, sequence = seconds / 2; room 9999 stays at segment 0.
        if (room(s[1], s[2]) == null) return notFound();
        long last = s[2].equals("9999") ? 0 : System.currentTimeMillis() / 2000, first = Math.max(0, last - 5);
        if (s[3].equals("index.m3u8")) {
            StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
            for (long i = first; i <= last; i++) m.append("#EXTINF:2.0,\nseg").append(i).append(".ts\n");
            return bytes("application/vnd.apple.mpegurl", m.toString().getBytes(UTF_8));
        }
        long n = segment(s[3]);
        if (n < 0 || n > last) return notFound();
        return bytes("video/mp2t", Media.segment(false, n * 2 * 90000));
    }

    private JsonArray index() throws Exception {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("index")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            JsonArray feeds = new JsonArray();
            for (JsonElement f : s.getAsJsonArray("feeds")) {
                String[] ref = f.getAsString().split("/");
                if (ref.length == 2) {
                    JsonObject r = room(ref[0], ref[1]);
                    feeds.add(obj("title", str(r, "title"), "thumb", str(r, "cover"), "tag", str(r, "nickname"),
                            "url", "scumv://live?id=" + ref[1] + "&platform=" + ref[0] + "&title="
                                    + URLEncoder.encode(str(r, "title"), "UTF-8").replace("+", "%20")));
                } else {
                    JsonObject v = videos.get(ref[0]);
                    feeds.add(obj("title", str(v, "title"), "thumb", str(v, "image"), "tag", extra(v),
                            "url", "scumv://video?type=" + v.get("type") + "&id=" + ref[0] + "&platform=" + str(v, "platform")));
                }
            }
            s.add("feeds", feeds);
            out.add(s);
        }
        return out;
    }

    private JsonObject stream(String url, int durationMs, boolean subtitle, boolean needParse) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(UTF_8), "AES"), new IvParameterSpec(IV.getBytes(UTF_8)));
        return obj("url", Base64.getEncoder().encodeToString(c.doFinal(url.getBytes(UTF_8))), "type", "m3u8",
                "player_type", 2, "headers", obj("Referer", base + "/"), "duration", durationMs,
                "subtitle", subtitle, "need_parse", needParse);
    }

    private JsonObject info(JsonObject u) {
        int playTime = 0, unread = 0;
        for (JsonObject ev : events) if (ev.get("user").equals(u.get("id"))) playTime += ev.get("play_time").getAsInt();
        for (JsonElement m : u.getAsJsonArray("messages")) if (m.getAsJsonObject().get("status").getAsInt() == 0) unread++;
        return obj("id", u.get("id"), "email", str(u, "email"), "nickname", str(u, "nickname"), "intro", str(u, "intro"),
                "play_time", playTime, "message_count", unread);
    }

    // The user's play events, most recently updated first.
    private List<JsonObject> events(JsonObject u) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject ev : events) if (ev.get("user").equals(u.get("id"))) list.add(ev);
        list.sort(Comparator.comparingLong((JsonObject ev) -> ev.get("at").getAsLong()).reversed());
        return list;
    }

    // One entry per video or room; type 0 means all video types.
    private List<JsonObject> history(JsonObject u, int type) {
        List<JsonObject> list = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (JsonObject ev : events(u)) {
            int t = ev.get("type").getAsInt();
            String plat = str(ev, "platform"), vid = str(ev, "vid");
            if ((type == 0 ? t == 7 : t != type) || !seen.add(t + "/" + plat + "/" + vid)) continue;
            JsonObject info;
            if (t == 7) {
                JsonObject r = room(plat, vid);
                if (r == null) continue;
                info = obj("cover", r.get("cover"), "title", r.get("title"), "nickname", r.get("nickname"), "avatar", r.get("avatar"));
            } else {
                JsonObject v = video(plat, vid);
                if (v == null) continue;
                info = obj("cover", v.get("image"), "title", v.get("title"));
            }
            list.add(obj("vid", vid, "platform", plat, "type", t, "episode", ev.get("episode"),
                    "last_watched_at", ev.get("time"), "content_info", info));
        }
        return list;
    }

    private int watched(JsonObject u, JsonObject v) {
        for (JsonObject ev : events(u)) {
            if (same(ev, v) && ev.get("type").getAsInt() != 7) return ev.get("episode").getAsInt();
        }
        return 0;
    }

    private int resume(JsonObject u, JsonObject v, int ep) {
        for (JsonObject ev : events(u)) {
            if (same(ev, v) && ev.get("type").getAsInt() != 7 && ev.get("episode").getAsInt() == ep) {
                return ev.get("duration").getAsInt() * 1000;
            }
        }
        return 0;
    }

    private static boolean same(JsonObject ev, JsonObject v) {
        return str(ev, "vid").equals(str(v, "id")) && str(ev, "platform").equals(str(v, "platform"));
    }

    private JsonObject video(String platform, String id) {
        JsonObject v = id == null ? null : videos.get(id);
        return v != null && str(v, "platform").equals(platform) ? v : null;
    }

    private JsonObject room(String platform, String id) {
        for (JsonObject r : rooms.getOrDefault(platform, Collections.emptyList())) if (str(r, "id").equals(id)) return r;
        return null;
    }

    // Episode number of an episode id, 0 when it is not one of the video's.
    private static int episode(JsonObject v, String episodeId) {
        for (int i = 1; i <= v.get("episodes").getAsInt(); i++) if ((str(v, "id") + "e" + i).equals(episodeId)) return i;
        return 0;
    }

    private static JsonObject item(JsonObject v) {
        return obj("id", str(v, "id"), "platform", str(v, "platform"), "title", str(v, "title"), "image", str(v, "image"),
                "extra", extra(v));
    }

    private static String extra(JsonObject v) {
        int n = v.get("episodes").getAsInt();
        return v.get("status").getAsInt() == 0 ? "更新至" + n + "集" : n == 1 ? str(v, "year") : "全" + n + "集";
    }

    private String filterName(String key, String value) {
        for (JsonElement c : data.getAsJsonArray("video_filters")) {
            if (!str(c.getAsJsonObject(), "key").equals(key)) continue;
            for (JsonElement o : c.getAsJsonObject().getAsJsonArray("list")) {
                if (str(o.getAsJsonObject(), "key").equals(value)) return str(o.getAsJsonObject(), "name");
            }
        }
        return value;
    }

    private static boolean signed(Map<String, String> p) throws Exception {
        StringBuilder s = new StringBuilder("SIGN_PREFIX");
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!e.getKey().equals("sign")) s.append(e.getKey()).append('=').append(e.getValue());
        }
        s.append("SIGN_SUFFIX");
        // The app hashes getBytes() of the default charset; UTF-8 is accepted too.
        for (Charset cs : new Charset[]{UTF_8, Charset.defaultCharset()}) {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(s.toString().getBytes(cs));
            if (String.format("%032x", new BigInteger(1, md5)).equals(p.get("sign"))) return true;
        }
        return false;
    }

    private static void mail(String line) throws IOException {
        System.out.println("[mail] " + line);
        File f = new File(System.getProperty("standin.mail", "target/standin/mail.log")).getAbsoluteFile();
        f.getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f, true), UTF_8)) {
            w.write(line + "\n");
        }
    }

    private static <T> List<T> page(List<T> list, Map<String, String> p) {
        return page(list, num(p, "limit"), num(p, "offset"));
    }

    private static <T> List<T> page(List<T> list, int limit, int offset) {
        offset = Math.min(Math.max(0, offset), list.size());
        return list.subList(offset, limit <= 0 ? list.size() : Math.min(offset + limit, list.size()));
    }

    private static boolean match(String want, JsonObject o, String key) {
        return want == null || want.isEmpty() || want.equals(str(o, key));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static boolean flag(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    private static int num(Map<String, String> p, String key) {
        return (int) number(p.get(key));
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static long segment(String name) {
        return name.matches("seg\\d{1,15}\\.ts") ? Long.parseLong(name.substring(3, name.length() - 3)) : -1;
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v == null ? JsonNull.INSTANCE : GSON.toJsonTree(v));
        }
        return o;
    }

    private MockResponse ok(Object data) {
        return reply(0, "ok", data);
    }

    private MockResponse reply(int code, String msg, Object data) {
        JsonObject o = obj("code", code, "msg", msg, "data", data);
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(GSON.toJson(o).replace(HOST, base));
    }

    private static MockResponse bytes(String type, byte[] body) {
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(body));
    }

    private static MockResponse notFound() {
        return new MockResponse().setResponseCode(404).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody("{\"code\":404,\"msg\":\"接口不存在\",\"data\":null}");
    }
}
