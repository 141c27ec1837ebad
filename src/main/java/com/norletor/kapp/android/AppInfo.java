package com.norletor.kapp.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

/**
 * Process-wide facts about the running app that the web clients need: the application context
 * and the user agent sent as the client platform. initialize must run before the web clients, the
 * HTTP error simulator or the connectivity monitor are used.
 */
public class AppInfo {
    private static final AppInfo instance = new AppInfo();

    private Context context;
    private String userAgent;

    private AppInfo() {
    }

    public static AppInfo getInstance() {
        return instance;
    }

    public static synchronized void initialize(Context context) {
        Context appContext = context.getApplicationContext();
        String versionName;
        try {
            versionName = appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = null;
        }
        instance.userAgent = String.format(Locale.US, "%s/%s (Android %s; %s)",
                appContext.getPackageName(), versionName, Build.VERSION.RELEASE, Build.MODEL);
        instance.context = appContext;
    }

    public Context getContext() {
        return context;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
