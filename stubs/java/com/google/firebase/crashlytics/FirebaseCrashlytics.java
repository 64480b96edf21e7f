/*
 * STAND-IN, not the real library: stands in for the crash-reporting client
 * com.google.firebase.crashlytics.FirebaseCrashlytics, which is not available to this build.
 * It has only the members the app calls, and writes what it is given to the Android log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Callers often pass Throwable.getMessage(), which can be null; Log rejects a null message,
     * so it is written as "null".
     */
    public void log(String message) {
        Log.i(TAG, "log: " + message);
    }

    public void setUserId(String identifier) {
        Log.i(TAG, "setUserId: " + identifier);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "setCustomKey: " + key + " = " + value);
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.i(TAG, "setCrashlyticsCollectionEnabled: " + enabled);
    }
}
