/*
 * Robolectric tests of when the rate-the-app prompt appears after a trip rating. Each test starts
 * CalificationStep2Activity through reasons() with an experience score and reads the prompt
 * through ShadowDialog. Through prefs(), the tests seed or check the counters AppRater keeps in
 * its private shared preferences, backdating FIRST_LAUNCH so that no real days have to pass.
 */
package com.zenvobex.android.genericpassenger.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.activity.CalificationStep2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    @Test
    public void dueRaterOnGoodTripOpensStorePage() {
        // A count of 2 with a first launch four days back means this single good rating is
        // expected to make the prompt due.
        prefs().edit().putLong(AppRater.LAUNCH_COUNT, 2)
                .putLong(AppRater.FIRST_LAUNCH, System.currentTimeMillis() - 4 * AppRater.DAY_MS).commit();

        CalificationStep2Activity reasons = reasons(5);
        AlertDialog rater = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(reasons.getString(R.string.app_rater_message, reasons.getString(R.string.app_name)),
                shadowOf(rater).getMessage().toString());
        rater.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The started intent must point at this app's own store details page, and accepting must
        // also set the never-again flag.
        assertTrue(shadowOf(reasons).getNextStartedActivity().getDataString().endsWith("details?id=" + reasons.getPackageName()));
        assertTrue(prefs().getBoolean(AppRater.DONT_SHOW_AGAIN, false));
    }

    @Test
    public void raterWaitsForThirdGoodTripAndThreeDaysAndStopsAfterNoThanks() {
        reasons(5);
        reasons(5);
        // A score of 1 is expected not to be counted, so only three of these four trips add to
        // LAUNCH_COUNT.
        reasons(1);
        reasons(5);
        assertTrue("not three days yet", ShadowDialog.getShownDialogs().isEmpty());
        assertEquals(3, prefs().getLong(AppRater.LAUNCH_COUNT, 0));

        prefs().edit().putLong(AppRater.FIRST_LAUNCH, System.currentTimeMillis() - 4 * AppRater.DAY_MS).commit();
        reasons(5);
        AlertDialog rater = (AlertDialog) ShadowDialog.getLatestDialog();
        rater.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A first launch at epoch plus 1 ms is long past, so only the earlier negative answer can
        // keep this good trip from showing a second prompt.
        prefs().edit().putLong(AppRater.FIRST_LAUNCH, 1).commit();
        reasons(5);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppRater.PREFS, Context.MODE_PRIVATE);
    }

    private static CalificationStep2Activity reasons(int experience) {
        return Robolectric.buildActivity(CalificationStep2Activity.class,
                new Intent().putExtra("experience", experience).putExtra("opId", 1001L)).setup().get();
    }
}
