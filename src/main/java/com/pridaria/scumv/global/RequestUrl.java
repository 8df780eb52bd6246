/*
 * Builds the server request addresses and the signed parameter sets the app sends. Each GET helper
 * fills a list of Pairs with its own fields and hands it to getUrl, which adds the shared client
 * fields, a timestamp and a signature, then turns the list into an encoded query string. Each POST
 * helper passes its list to getPostParams, which adds the same fields but returns a map; the
 * matching bare URL comes from a separate getter. Both paths rely on getSign, which sorts the list
 * by key and hashes it with getMd5.
 */
package com.pridaria.scumv.global;

import android.net.Uri;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class RequestUrl {

  /**
   * Sent as the package field on every request, so it is part of every signature.
   */
  private static final String CLIENT_PACKAGE = "com.pridaria.scumv";

  /**
   * Base prefix joined to each path below; every public URL getter starts from it.
   */
  private static String host = "http://tv.example";

  private static String configUrl = "/api/config";//配置

  private static String pageIndexUrl = "/api/page/index";//首页推荐数据

  private static String liveListUrl = "/api/live/list";//直播列表
  private static String liveStreamUrl = "/api/live/stream";

  private static String videoListUrl = "/api/video/list";//视频列表
  private static String videoInfoUrl = "/api/video/info";
  private static String videoStreamUrl = "/api/video/stream";
  private static String videoStreamParseUrl = "/api/video/stream/parse";
  private static String videoSubtitleUrl = "/api/video/subtitle";
  private static String videoCollectUrl = "/api/video/collect";

  //search
  private static String videoSearchUrl = "/api/v2/video/search";

  //user
  private static String userInfoUrl = "/api/user/info";
  private static String messageListUrl = "/api/message/list";
  private static String messageReadUrl = "/api/message/readall";
  private static String tvHistoryList = "/api/tv/history/list";
  private static String historyList = "/api/history/list";

  //login and register
  private static String emailCodeUrl = "/user/email/code";
  private static String registerUrl = "/user/register";
  private static String loginUrl = "/user/login";

  private static String videoCollectListUrl = "/api/video/collection/list";

  private static String playEventUrl = "/api/play/event";

  /**
   * Mutates the caller's list: it appends the common fields and then sign. Because getSign sorts
   * the list in place, the query lists the signed fields in key order with sign last. Example: for
   * the config URL the order is app_version, config_version, os_type, package, timestamp, then
   * sign.
   */
  private static String getUrl(String url, ArrayList<Pair> list) {
    list.add(new Pair("app_version", Constant.appVersion));
    list.add(new Pair("package", CLIENT_PACKAGE));
    list.add(new Pair("os_type", Constant.osType));
    // Seconds since the epoch, so two requests made within the same second carry the same
    // timestamp.
    list.add(new Pair("timestamp", String.valueOf(System.currentTimeMillis() / 1000L)));
    // getSign is evaluated before this Pair is added, so the signature covers every other field
    // but never itself.
    list.add(new Pair("sign", getSign(list)));

    String params = "";
    // Values are URL-encoded here, but the signature was computed over the unencoded text; keys
    // are not encoded.
    for (int i = 0; i < list.size(); i++) {
      // Only the last pair gets no trailing ampersand; the list is never empty at this point
      // because five fields were just added.
      if (i == list.size() - 1) {
        params = params + list.get(i).getKey() + "=" + Uri.encode(String.valueOf(list.get(i).getValue()));
      } else {
        params = params + list.get(i).getKey() + "=" + Uri.encode(String.valueOf(list.get(i).getValue())) + "&";
      }
    }
    return url + "?" + params;
  }

  /**
   * Sorts by key with String.compareTo, which is case-sensitive and compares char codes. It then
   * joins key=value with no separator between pairs, wraps the result in the fixed prefix and
   * suffix text, and returns its MD5 hex digest. Collections.sort is stable, so duplicate keys
   * both stay in, keeping their insertion order.
   */
  private static String getSign(ArrayList<Pair> list) {
    Collections.sort(list, new Comparator<Pair>() {
      @Override
      public int compare(Pair o1, Pair o2) {
        return o1.getKey().compareTo(o2.getKey());
      }
    });
    String signStr = "";
    for (int i = 0; i < list.size(); i++) {
      // getValue returns an Object, so concatenation uses its text form: an int 3 becomes 3, a
      // boolean true becomes true, and a null value becomes null.
      signStr = signStr + list.get(i).getKey() + "=" + list.get(i).getValue();
    }
    signStr = "SIGN_PREFIX" + signStr + "SIGN_SUFFIX";
    return getMd5(signStr);
  }

  /**
   * Returns 32 lowercase hex characters, two per digest byte, or null if the runtime has no MD5
   * provider.
   */
  public static String getMd5(String plainText) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(plainText.getBytes());
      byte b[] = md.digest();

      int i;
      StringBuffer buf = new StringBuffer("");
      for (int offset = 0; offset < b.length; offset++) {
        i = b[offset];
        // Java bytes are signed; adding 256 maps them into 0..255, so byte -1 becomes 255 and
        // prints as ff.
        if (i < 0)
          i += 256;
        // Pads values below 16 so each byte prints as two characters: 10 prints as 0a, not a.
        if (i < 16)
          buf.append("0");
        buf.append(Integer.toHexString(i));
      }
      return buf.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Every call stamps a fresh timestamp and signature, so a built URL reflects the moment it was
   * made.
   */
  public static String getConfigUrl(int version) {
    String url = host + configUrl;
    ArrayList<Pair> list = new ArrayList<>();
    list.add(new Pair("config_version", String.valueOf(version)));
    return getUrl(url, list);
  }

  /**
   * All five values are always sent and signed; a null pid or cid is sent as the text null.
   */
  public static String getAllLiveListUrl(String platform, String pid, String cid, int limit, int offset) {
    String url = host + liveListUrl;
    ArrayList<Pair> list = new ArrayList<>();
    list.add(new Pair("platform", platform));
    list.add(new Pair("pid", pid));
    list.add(new Pair("cid", cid));
    list.add(new Pair("limit", String.valueOf(limit)));
    list.add(new Pair("offset", String.valueOf(offset)));
    return getUrl(url, list);
  }

  /**
   * platform goes through String.valueOf, so a null platform becomes the text null instead of
   * throwing.
   */
  public static String getVideoListUrl(int type, String platform, HashMap<String, String> filterMap, int limit, int offset) {
    String url = host + videoListUrl;
    ArrayList<Pair> list = new ArrayList<>();
    list.add(new Pair("type", String.valueOf(type)));
    list.add(new Pair("platform", String.valueOf(platform)));
    list.add(new Pair("limit", String.valueOf(limit)));
    list.add(new Pair("offset", String.valueOf(offset)));

    String filterStr = "";
    // Joins entries as key:value separated by |, skipping any platform key because platform is
    // already its own parameter. HashMap order is unspecified, so year=2020 and area=jp may give
    // year:2020|area:jp or area:jp|year:2020. The sign still matches either way, because it hashes
    // whatever string was built.
    for (Map.Entry<String, String> entry : filterMap.entrySet()) {
      if (entry.getKey().equals("platform")) {
        continue;
      }
      filterStr = filterStr + entry.getKey() + ":" + entry.getValue() + "|";
    }
    // drop the trailing separator
    if (!filterStr.isEmpty()) {
      filterStr = filterStr.substring(0, filterStr.length() - 1);
    }
    // An empty map still sends filter, with an empty value.
    list.add(new Pair("filter", filterStr));
    return getUrl(url, list);
  }

  public static String getCollectVideoUrl(int type, int sort, int limit, int offset) {
    String url = host + videoCollectListUrl;
    ArrayList<Pair> list = new ArrayList<>();
    list.add(new Pair("type", String.valueOf(type)));
    list.add(new Pair("limit", String.valueOf(limit)));
    list.add(new Pair("offset", String.valueOf(offset)));
    // sort is added as an int rather than a String; its query text and its signed text are the
    // same digits.
    list.add(new Pair("sort", sort));
    return getUrl(url, list);
  }

  /**
   * Spaces and non-ASCII text in keyword are percent-encoded in the query, but they are signed
   * exactly as passed in.
   */
  public static String getSearchContentUrl(int searchType, String keyword) {
    String url = host + videoSearchUrl;
    ArrayList<Pair> list = new ArrayList<>();
    list.add(new Pair("type", String.valueOf(searchType)));
    list.add(new Pair("keyword", keyword));
    return getUrl(url, list);
  }

  public static String getVideoInfoUrl(int type, String platform, String id) {
    String url = host + videoInfoUrl;
    ArrayList<Pair> list = new ArrayList<>();
    list.add(new Pair("type", String.valueOf(type)));
    list.add(new Pair("platform", platform));
    list.add(new Pair("id", id));
    return getUrl(url, list);
  }

  public static String getMessageListUrl(int limit, int offset) {
    String url = host + messageListUrl;
    ArrayList<Pair> list = new ArrayList<>();
    list.add(new Pair("limit", String.valueOf(limit)));
    list.add(new Pair("offset", String.valueOf(offset)));
    return getUrl(url, list);
  }

  /**
   * Sends only the common fields, so the signature covers just app_version, os_type, package and
   * timestamp.
   */
  public static String getMessageReadUrl() {
    String url = host + messageReadUrl;
    ArrayList<Pair> list = new ArrayList<>();
    return getUrl(url, list);
  }

  public static String getRecentlyWatchHistory(){
    String url = host + tvHistoryList;
    ArrayList<Pair> list = new ArrayList<>();
    return getUrl(url, list);
  }

  public static String getHistoryList(int type, int limit, int offset) {
    String url = host + historyList;
    ArrayList<Pair> list = new ArrayList<>();
    list.add(new Pair("type", String.valueOf(type)));
    list.add(new Pair("limit", String.valueOf(limit)));
    list.add(new Pair("offset", String.valueOf(offset)));
    return getUrl(url, list);
  }

  /**
   * episode is added as an int; season_id and episode_id are passed through as given.
   */
  public static String getVideoStreamUrl(int type, String platform, String seasonId, String episodeId, int episode) {
    String url = host + videoStreamUrl;
    ArrayList<Pair> list = new ArrayList<>();
    list.add(new Pair("type", String.valueOf(type)));
    list.add(new Pair("platform", platform));
    list.add(new Pair("season_id", seasonId));
    list.add(new Pair("episode_id", episodeId));
    list.add(new Pair("episode", episode));
    return getUrl(url, list);
  }

  public static String getVideoSubtitleUrl(int type, String platform, String seasonId, String episodeId, int episode) {
    String url = host + videoSubtitleUrl;
    ArrayList<Pair> list = new ArrayList<>();
    list.add(new Pair("type", String.valueOf(type)));
    list.add(new Pair("platform", platform));
    list.add(new Pair("season_id", seasonId));
    list.add(new Pair("episode_id", episodeId));
    return getUrl(url, list);
  }

  public static String getLiveStreamUrl(String platform, String id) {
    String url = host + liveStreamUrl;
    ArrayList<Pair> list = new ArrayList<>();
    list.add(new Pair("platform", platform));
    list.add(new Pair("id", id));
    return getUrl(url, list);
  }

  public static String getPageIndex() {
    String url = host + pageIndexUrl;
    ArrayList<Pair> list = new ArrayList<>();
    return getUrl(url, list);
  }

  public static String getUserInfoUrl() {
    String url = host + userInfoUrl;
    ArrayList<Pair> list = new ArrayList<>();
    return getUrl(url, list);
  }

  /**
   * POST endpoints return a bare address with no query string; their signed body comes from the
   * matching get*Params method.
   */
  public static String getVideoCollectUrl() {
    return host + videoCollectUrl;
  }

  public static String getEmailCodeUrl() {
    return host + emailCodeUrl;
  }

  public static String getRegisterUrl() {
    return host + registerUrl;
  }

  public static String getLoginUrl() {
    return host + loginUrl;
  }

  public static String getPlayEventUrl() {
    return host + playEventUrl;
  }

  public static String getVideoParseUrl() {
    return host + videoStreamParseUrl;
  }

  public static HashMap<String, Object> getVideoCollectParams(String platform, String id, int type, boolean collect) {
    ArrayList<Pair> list = new ArrayList<>();
    list.add(new Pair("platform", platform));
    list.add(new Pair("id", id));
    list.add(new Pair("type", type));
    // collect is a Boolean: it is signed as true or false, and the returned map keeps it as a
    // Boolean.
    list.add(new Pair("collect", collect));
    return getPostParams(list);
  }

  public static HashMap<String, Object> getLoginParams(String email, String password) {
    ArrayList<Pair> list = new ArrayList<>();
    list.add(new Pair("email", email));
    list.add(new Pair("password", password));
    return getPostParams(list);
  }

  public static HashMap<String, Object> getRegisterParams(String email, String password, String code) {
    ArrayList<Pair> list = new ArrayList<>();
    list.add(new Pair("email", email));
    list.add(new Pair("password", password));
    list.add(new Pair("code", code));
    return getPostParams(list);
  }

  public static HashMap<String, Object> getEmailCodeParams(String email) {
    ArrayList<Pair> list = new ArrayList<>();
    list.add(new Pair("email", email));
    return getPostParams(list);
  }

  public static HashMap<String, Object> getPlayStartParams(String platform, int type, String id, int episode, String episodeId) {
    ArrayList<Pair> list = new ArrayList<>();
    list.add(new Pair("action", "start"));
    list.add(new Pair("platform", platform));
    list.add(new Pair("type", type));
    list.add(new Pair("id", id));
    list.add(new Pair("episode", episode));
    // When episodeId is null or empty it is left out entirely, so it appears in neither the body
    // nor the signature.
    if (episodeId != null && !episodeId.isEmpty()) {
      list.add(new Pair("episode_id", episodeId));
    }
    return getPostParams(list);
  }

  /**
   * eventId is a long, and duration and playTime are ints; each is signed by its decimal text.
   */
  public static HashMap<String, Object> getPlayHeartbeatParams(long eventId, int duration, int playTime) {
    ArrayList<Pair> list = new ArrayList<>();
    list.add(new Pair("action", "heartbeat"));
    list.add(new Pair("event_id", eventId));
    list.add(new Pair("duration", duration));
    list.add(new Pair("play_time", playTime));
    return getPostParams(list);
  }

  public static HashMap<String, Object> getPlayEndParams(long eventId, int duration, int playTime, int status) {
    ArrayList<Pair> list = new ArrayList<>();
    list.add(new Pair("action", "end"));
    list.add(new Pair("event_id", eventId));
    list.add(new Pair("duration", duration));
    list.add(new Pair("play_time", playTime));
    list.add(new Pair("status", status));
    return getPostParams(list);
  }

  public static HashMap<String, Object> getVideoParseParams(String platform, String data) {
    ArrayList<Pair> list = new ArrayList<>();
    list.add(new Pair("platform", platform));
    list.add(new Pair("data", data));
    return getPostParams(list);
  }

  /**
   * Adds the same common fields and sign as getUrl, in the same order, then copies the sorted list
   * into a HashMap, which drops the order. The sign stays valid because it was computed over the
   * sorted keys. Values keep their original types, and if a key appears twice the later value
   * wins.
   */
  private static HashMap<String, Object> getPostParams(ArrayList<Pair> list) {
    list.add(new Pair("app_version", Constant.appVersion));
    list.add(new Pair("package", CLIENT_PACKAGE));
    list.add(new Pair("os_type", Constant.osType));
    list.add(new Pair("timestamp", String.valueOf(System.currentTimeMillis() / 1000L)));
    list.add(new Pair("sign", getSign(list)));

    HashMap<String, Object> map = new HashMap<>();
    for (Pair item : list) {
      map.put(item.getKey(), item.getValue());
    }
    return map;
  }

  /**
   * Key and value holder whose value may be any Object. The query string and the signature both
   * use the value's text form, while POST maps keep the object itself.
   */
  public static class Pair {

    private String key;
    private Object value;

    public Pair(String key, Object value) {
      this.key = key;
      this.value = value;
    }

    public Object getValue() {
      return value;
    }

    public void setValue(Object value) {
      this.value = value;
    }

    public String getKey() {
      return key;
    }

    public void setKey(String key) {
      this.key = key;
    }

  }
}
