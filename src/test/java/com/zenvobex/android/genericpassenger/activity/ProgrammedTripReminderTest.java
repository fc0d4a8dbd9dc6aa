/*
 * Robolectric test of the reminder for a programmed trip. scheduled() stores a trip due in ten
 * minutes in the programmed trips table. A PROGRAMMED_TRIP broadcast then starts SplashActivity,
 * which opens MainActivity with the programmedTrip flag, and MainActivity asks whether to take the
 * trip. Accepting copies the trip into the local trips as PROGRAMMED, declining leaves no local
 * trip, and in both cases programmedCount() drops to zero.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.android.genericpassenger.sqlite.trip.ProgrammedTripDataSource;
import com.zenvobex.backend.service.UserProtocol;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class ProgrammedTripReminderTest {

    @Rule
    public final LoggedIn user = new LoggedIn();
    /**
     * Application context shared by the helpers and used to send the broadcast.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A trip booked for ten minutes from now, as TripBooker stores it. */
    private void scheduled(String opId) {
        UserProtocol.IdResponse id = new UserProtocol.IdResponse();
        id.opId = opId;
        // 10 * 60000 ms is 600000 ms, ten minutes ahead, in the stored format yyyy-MM-dd HH:mm:ss.
        // Locale.US keeps the digits in ASCII.
        String in10 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(System.currentTimeMillis() + 10 * 60000);
        ProgrammedTripDataSource programmed = new ProgrammedTripDataSource(app);
        programmed.open();
        // Stores the trip built by CreateTripTest.trip(true) under the given opId and time.
        programmed.createTrip(id, CreateTripTest.trip(true), in10);
        programmed.close();
    }

    private int programmedCount() {
        ProgrammedTripDataSource programmed = new ProgrammedTripDataSource(app);
        programmed.open();
        return programmed.getAllTrips().size();
    }

    @Test
    public void reminderAsksOnMainAndCopiesOrDropsTheTrip() {
        scheduled("7001");
        // Sets the package to make the broadcast explicit, so the app's own receiver gets it.
        app.sendBroadcast(new Intent("com.zenvobex.android.genericpassenger.action.PROGRAMMED_TRIP")
                .setPackage(app.getPackageName()));
        // Runs the receiver's queued work before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent toSplash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());

        Intent toMain = Screens.started(Screens.open(toSplash));
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertTrue(toMain.getBooleanExtra("programmedTrip", false));
        Screens.open(toMain);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // The question ends with the trip's street and number, " Avenida Corrientes 1000?".
        assertTrue(shadowOf(ask).getMessage().toString().endsWith(" Avenida Corrientes 1000?"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting stores trip 7001 locally with status PROGRAMMED.
        assertEquals("PROGRAMMED", TripScenario.stored(7001).getStatus());
        assertEquals(0, programmedCount());

        scheduled("7002");
        // Opening MainActivity again with the same flagged intent asks once more, this time about
        // 7002.
        Robolectric.buildActivity(MainActivity.class, toMain).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, programmedCount());
        // Declining removes the programmed row without creating a local trip.
        assertNull(TripScenario.stored(7002));
    }
}
