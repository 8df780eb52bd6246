/*
 * Holds app-wide state in static fields: the logged-in user, and the per-section platform lists
 * that setConfig copies from a ConfigParam. The lists stay null until setConfig runs, and isLogin
 * reports false until setUserInfo receives a non-null value. jump turns an in-app link into a live
 * or video screen, choosing the screen by the link's host.
 */
package com.pridaria.scumv.global;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pridaria.scumv.activity.LivePlayActivity;
import com.pridaria.scumv.activity.VideoInfoActivity;
import com.pridaria.scumv.bean.ConfigParam;
import com.pridaria.scumv.bean.LivePlatform;
import com.pridaria.scumv.bean.LoginInfo;
import com.pridaria.scumv.bean.VideoPlatform;

import java.util.List;

public class Config {
  public static LoginInfo userInfo = null;
  public static List<LivePlatform> livePlatformList;
  public static List<VideoPlatform> bangumiPlatformList;
  public static List<VideoPlatform> tvPlatformList;
  public static List<VideoPlatform> moviePlatformList;
  public static List<VideoPlatform> varietyPlatformList;

  /**
   * Replaces all five lists at once, by reference; the ConfigParam must be non-null.
   */
  public static void setConfig(ConfigParam configParam) {
    livePlatformList = configParam.getLive();
    bangumiPlatformList = configParam.getBangumi();
    tvPlatformList = configParam.getTv();
    moviePlatformList = configParam.getMovie();
    varietyPlatformList = configParam.getVariety();
  }

  /**
   * Passing null makes isLogin return false again.
   */
  public static void setUserInfo(LoginInfo info) {
    userInfo = info;
  }

  /**
   * The url must have a host, because switching on a null string throws NullPointerException;
   * hosts other than live and video do nothing.
   */
  public static void jump(String url, Context context) {
    Uri uri = Uri.parse(url);
    switch (uri.getHost()) {
      case "live":
        // A missing query parameter comes back null and is put into the intent as a null extra.
        String id = uri.getQueryParameter("id");
        String platform = uri.getQueryParameter("platform");
        String title = uri.getQueryParameter("title");

        Intent intent = new Intent(context, LivePlayActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("platform", platform);
        intent.putExtra("title", title);
        context.startActivity(intent);
        break;
      case "video":
        // Video links need a numeric type: Integer.parseInt throws NumberFormatException on a
        // missing or non-numeric value, and this happens before any activity starts.
        int type = Integer.parseInt(uri.getQueryParameter("type"));
        String vId = uri.getQueryParameter("id");
        String platform2 = uri.getQueryParameter("platform");

        Intent intent2 = new Intent(context, VideoInfoActivity.class);
        intent2.putExtra("id", vId);
        intent2.putExtra("platform", platform2);
        intent2.putExtra("type", type);
        context.startActivity(intent2);
        break;
      default:
    }
  }

  public static boolean isLogin() {
    return userInfo != null;
  }

}
