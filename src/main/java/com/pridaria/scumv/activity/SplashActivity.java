/*
 * Full-screen splash shown for 2 seconds before opening MainActivity, while app configuration is
 * fetched in the background. getConfig sends the cached config's version, or 0 when nothing is
 * cached. A response body of "null" keeps the cached config; any other body is parsed, made active
 * through Config.setConfig and cached. Each platform in Config.livePlatformList then gets its
 * default category added.
 */
package com.pridaria.scumv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.pridaria.scumv.R;
import com.pridaria.scumv.bean.ConfigParam;
import com.pridaria.scumv.global.Config;
import com.pridaria.scumv.global.RequestUrl;
import com.pridaria.scumv.util.Cache;
import com.pridaria.scumv.util.RequestManager;

public class SplashActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds before MainActivity is opened.
     */
    private final int SPLASH_DISPLAY_LENGHT = 2000; //延迟两秒
    private Handler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置当前Activity全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        // The request is not waited for; MainActivity opens after the delay whether or not the
        // config has arrived.
        getConfig();
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent); //启动新的Activity
                finish(); //关闭当前Activity
            }
        }, SPLASH_DISPLAY_LENGHT); //延迟两秒关闭
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the splash before the delay ends must not open MainActivity.
        handler.removeCallbacksAndMessages(null);
    }

    private void getConfig() {
        String tag = "get_config";
        RequestManager.cancelRequest(tag);

        ConfigParam conf = Cache.getConfig();
        int version;
        // Version 0 is sent when no config is cached.
        if (conf == null) version = 0;
        else version = conf.getVersion();
        RequestManager.get(tag, RequestUrl.getConfigUrl(version), new RequestManager.HttpListener() {
            @Override
            public void onSuccess(Object result) {
                String res = (String) result;
                // The literal body "null" makes the cached config the active one, which is null
                // when nothing was cached.
                if (res.equals("null")) {
                    Config.setConfig(conf);
                } else {
                    Gson gson = new Gson();
                    ConfigParam c = gson.fromJson(res, ConfigParam.class);
                    Config.setConfig(c);
                    Cache.saveConfig(c);
                }

                // Runs after either branch, over Config.livePlatformList.
                for (int i=0; i<Config.livePlatformList.size(); i++) {
                    Config.livePlatformList.get(i).addDefaultCategory();
                }
            }

            @Override
            public void onFailure(int type, String error) {
                // On failure only a toast is shown; Config.setConfig is not called here.
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
