/*
 * Stand-in for Splunk Mint's com.splunk.mint.Mint (crash and event reporting). Nothing is sent
 * anywhere: each call only writes a line to the Android log.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {

    private static final String TAG = "Mint";

    private Mint() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started for " + context.getPackageName());
    }

    public static void logEvent(String event) {
        Log.i(TAG, "event: " + event);
    }

    public static void logException(Exception exception) {
        Log.w(TAG, "exception", exception);
    }

    public static void logExceptionMessage(String key, String value, Exception exception) {
        Log.w(TAG, key + ": " + value, exception);
    }

    public static void transactionStart(String name) {
        Log.i(TAG, "transaction started: " + name);
    }

    public static void transactionStop(String name) {
        Log.i(TAG, "transaction stopped: " + name);
    }

    public static void transactionCancel(String name, String reason) {
        Log.i(TAG, "transaction cancelled: " + name + " (" + reason + ")");
    }
}
