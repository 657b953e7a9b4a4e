package com.lanlalix.main;

import android.app.Application;

/**
 * The game's application; kept so that code without a context (a restart) can reach it.
 */
public class MApplication extends Application {
    private static MApplication instance;

    public static MApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
