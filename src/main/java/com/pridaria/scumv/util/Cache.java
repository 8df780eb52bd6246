/*
 * Keeps app state in two stores: the config object and the live-play history go through Hawk under
 * fixed keys, while the user token lives in a private SharedPreferences file named "user".
 * clearCache empties Hawk storage; only deleteUserToken removes the token.
 */
package com.pridaria.scumv.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.orhanobut.hawk.Hawk;
import com.pridaria.scumv.App;
import com.pridaria.scumv.bean.ConfigParam;
import com.pridaria.scumv.bean.LivePlayHisory;

import java.util.List;

public class Cache {

    private static final String CONFIG_KEY = "config";
    private static final String VIDEO_HISTORY_KEY = "video_history";
    private static final String LIVE_HISTORY_KEY = "live_history";

    public static ConfigParam getConfig() {
        // Hawk.get returns null when nothing has been saved under the key, so callers must handle
        // a null config.
        return Hawk.get(CONFIG_KEY);
    }

    public static void saveConfig(ConfigParam configParam) {
        Hawk.put(CONFIG_KEY, configParam);
    }

    /**
     * Null when no history list has been stored yet.
     */
    public static List<LivePlayHisory> getLiveHistory() {
        return Hawk.get(LIVE_HISTORY_KEY);
    }

    public static void clearCache() {
        Hawk.deleteAll();
    }

    public static void saveUserToken(String token) {
        SharedPreferences mSharedPreferences = App.getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("token", token);
        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.commit();
    }

    public static void deleteUserToken() {
        SharedPreferences mSharedPreferences = App.getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove("token");
        editor.commit();
    }

    public static String getUserToken() {
        // Returns "" when no token is stored, so callers should test for empty rather than null.
        return App.getContext().getSharedPreferences("user", Context.MODE_PRIVATE).getString("token", "");
    }
}
