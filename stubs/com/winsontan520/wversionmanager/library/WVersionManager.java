/*
 * Stand-in for WVersionManager (com.winsontan520.wversionmanager.library), an update checker.
 *
 * checkVersion() fetches the version content URL with a GET on a background thread. The reply is
 * a JSON object:
 *     {"version_code": <int>, "content": "<text>"}
 * where version_code is the newest versionCode published and content the text telling what is new.
 * When version_code is greater than this app's versionCode (from the PackageManager), an
 * AlertDialog is shown on the main thread with the content, an "Update now" button opening the
 * store page of this package (market://details?id=<package>, else the web store page) and a
 * "Remind me later" button, after which no check is made for REMINDER_MINUTES minutes (kept in the
 * SharedPreferences file "wversionmanager"). A reply that fails or cannot be read shows nothing.
 */
package com.winsontan520.wversionmanager.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WVersionManager {

    private static final String TAG = "WVersionManager";
    private static final String PREFS = "wversionmanager";
    private static final String PREF_REMIND_AT = "remind_at";
    private static final long REMINDER_MINUTES = 60;
    private static final int TIMEOUT_MILLIS = 10000;

    /** The update dialog on screen, so that a second check does not stack another one. */
    private static AlertDialog sShownDialog;

    private final Activity mActivity;
    private String mVersionContentUrl;
    private boolean mDialogCancelable = true;

    public WVersionManager(Activity activity) {
        mActivity = activity;
    }

    public void setVersionContentUrl(String url) {
        mVersionContentUrl = url;
    }

    public void setDialogCancelable(boolean cancelable) {
        mDialogCancelable = cancelable;
    }

    public void checkVersion() {
        if (mVersionContentUrl == null) {
            Log.w(TAG, "no version content URL set");
            return;
        }
        if (System.currentTimeMillis() < prefs().getLong(PREF_REMIND_AT, 0)) {
            return;
        }
        final String url = mVersionContentUrl;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject reply;
                try {
                    reply = new JSONObject(fetch(url));
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "version check failed: " + e);
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onReply(reply);
                    }
                });
            }
        }, TAG).start();
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private void onReply(JSONObject reply) {
        int latest = reply.optInt("version_code", -1);
        int current;
        try {
            current = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "no package info: " + e);
            return;
        }
        if (latest <= current) {
            return;
        }
        if (mActivity.isFinishing() || (sShownDialog != null && sShownDialog.isShowing())) {
            return;
        }
        sShownDialog = new AlertDialog.Builder(mActivity)
                .setTitle("New Update Available")
                .setMessage(reply.optString("content", ""))
                .setCancelable(mDialogCancelable)
                .setPositiveButton("Update now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStore();
                    }
                })
                .setNegativeButton("Remind me later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs().edit().putLong(PREF_REMIND_AT,
                                System.currentTimeMillis() + REMINDER_MINUTES * 60 * 1000).apply();
                    }
                })
                .create();
        sShownDialog.show();
    }

    private void openStore() {
        String packageName = mActivity.getPackageName();
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException e2) {
                Log.w(TAG, "no store to open: " + e2);
            }
        }
    }

    private SharedPreferences prefs() {
        return mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
