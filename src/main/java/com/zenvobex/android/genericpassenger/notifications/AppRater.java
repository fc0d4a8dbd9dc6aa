/*
 * Keeps its counters in the private "apprater" preferences. attemptShowingRater counts each call
 * and opens the dialog once both thresholds are met, and the dialog's buttons write to the same
 * preferences to stop asking or to restart the count. Closing the dialog without a button leaves
 * the counters as they are, so the next qualifying call shows it again.
 */
package com.zenvobex.android.genericpassenger.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.zenvobex.android.genericpassenger.R;

/**
 * Asks the user to rate the app in the store, on its own schedule: once the rater has been reached
 * LAUNCHES_UNTIL_PROMPT times and DAYS_UNTIL_PROMPT days have passed since the first time. "Later"
 * starts the count again; "no thanks" and "rate now" stop asking.
 */
public class AppRater {

    static final String PREFS = "apprater";
    static final String DONT_SHOW_AGAIN = "dontshowagain";
    static final String LAUNCH_COUNT = "launch_count";
    static final String FIRST_LAUNCH = "date_firstlaunch";

    static final int LAUNCHES_UNTIL_PROMPT = 3;
    static final long DAYS_UNTIL_PROMPT = 3;
    /**
     * 86,400,000 ms in a day.
     */
    static final long DAY_MS = 24L * 60 * 60 * 1000;

    public static void attemptShowingRater(Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }

        final long now = System.currentTimeMillis();
        // The count is increased and saved before the check, so the third call can already show
        // the dialog.
        final long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(FIRST_LAUNCH, 0);
        // 0 means no first launch has been stored yet, so the current call becomes the first.
        if (firstLaunch == 0) {
            firstLaunch = now;
        }
        prefs.edit().putLong(LAUNCH_COUNT, launchCount).putLong(FIRST_LAUNCH, firstLaunch).commit();

        // For example, a third call one day after the first is not enough, but any call from day
        // three on with a count of at least 3 shows the dialog. The count keeps growing, so every
        // later call shows it until a button is chosen.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT && now >= firstLaunch + DAYS_UNTIL_PROMPT * DAY_MS
                && !activity.isFinishing()) {
            showRateDialog(activity, prefs);
        }
    }

    static void showRateDialog(final Activity activity, final SharedPreferences prefs) {
        // The app's label from its manifest fills the title and the message.
        final CharSequence appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager());

        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.app_rater_title, appName))
                .setMessage(activity.getString(R.string.app_rater_message, appName))
                .setPositiveButton(R.string.app_rater_rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
                        openStore(activity);
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.app_rater_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Restarts both thresholds: three more calls and three more days from this
                        // moment.
                        prefs.edit().putLong(LAUNCH_COUNT, 0).putLong(FIRST_LAUNCH, System.currentTimeMillis()).commit();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.app_rater_no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    static void openStore(Activity activity) {
        final String packageName = activity.getPackageName();
        // The market: link opens only when an installed app handles it; it is checked first so
        // that the store app is preferred.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (market.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(market);
            return;
        }
        // Otherwise the store's web page is opened in whatever app handles https links.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        try {
            activity.startActivity(web);
        } catch (ActivityNotFoundException e) {
            // Nothing can show the store page
        }
    }
}
