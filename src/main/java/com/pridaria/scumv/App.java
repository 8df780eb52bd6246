/*
 * Stores the application context in a static field during onCreate and initialises Hawk there, so
 * both are ready before any activity is created.
 */
package com.pridaria.scumv;

import android.app.Application;
import android.content.Context;

import com.orhanobut.hawk.Hawk;

/**
 * Application class named in the manifest. Keeps the application context for static helpers
 * such as Cache and sets up Hawk storage.
 */
public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Hawk.init(this).build();
    }

    public static Context getContext() {
        // Returns null until onCreate has run.
        return context;
    }
}
