/*
 * Runs once per process before any activity exists. After the framework's own setup, it hands the
 * application context to OneSignalHelper.initOneSignal.
 */
package com.quatalor.app.app;

import android.app.Application;

import com.quatalor.app.notification.OneSignalHelper;

/**
 * The application: registers the push handlers at start.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        OneSignalHelper.initOneSignal(this);
    }
}
