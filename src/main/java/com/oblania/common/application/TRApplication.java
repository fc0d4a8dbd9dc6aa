package com.oblania.common.application;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context at hand for code that has none of its own (settings,
 * services, data sources).
 */
public class TRApplication extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Usable from here on, so that code running before onCreate finds it too
        context = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
