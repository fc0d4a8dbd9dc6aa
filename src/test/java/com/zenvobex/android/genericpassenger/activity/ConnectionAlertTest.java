/*
 * Tests the connection alert on trip screens. Dropping the passenger socket shows the dropdown
 * alert with the no-connection message, getOperation is seen again within five simulated seconds,
 * and the alert then hides. A paused screen ignores a lost network and shows the alert once
 * resumed. Each test gets a new TripScenario, stopped after it.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConnectionAlertTest {

    private TripScenario trip;

    @Before
    public void logIn() {
        trip = new TripScenario();
    }

    @After
    public void stop() {
        trip.stop();
    }

    @Test
    public void aClosedSocketShowsTheAlertAndTheTimerConnectsAgain() {
        WaitingForDriver waiting = trip.waiting();
        View alert = waiting.findViewById(R.id.dropdownAlert);
        trip.sent("getOperation");
        assertEquals(View.GONE, alert.getVisibility());

        long closed = SystemClock.uptimeMillis();
        PassengerMessageHandler.mConnection.forceDisconnect();
        // Runs the work the disconnect posted, so the alert is shown before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertEquals(waiting.getString(R.string.error_no_connection),
                ((TextView) alert.findViewById(R.id.dropdownAlertText)).getText().toString());

        trip.sent("getOperation");
        // SystemClock.uptimeMillis follows Robolectric's simulated clock, which only idling
        // advances, so this measures simulated time since the disconnect.
        assertTrue(SystemClock.uptimeMillis() - closed < 5000); // the reconnect timer, before the screen's 10 s poll
        Screens.waitUntil(() -> alert.getVisibility() == View.GONE);
    }

    @Test
    public void aPausedScreenStopsWatchingTheNetworkAndWatchesAgainOnResume() {
        ActivityController<HistoryActivity> screen = Robolectric.buildActivity(HistoryActivity.class).setup();
        View alert = screen.get().findViewById(R.id.dropdownAlert);
        screen.get().connectSocket();
        trip.sent("getOperation");
        // Six simulated seconds pass with the screen connected before it is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        screen.pause();
        // The active network is removed while paused; after six more seconds the handler still
        // reports connected, so the paused screen did not react.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(PassengerMessageHandler.instance().isConnected());

        screen.resume();
        // On resume the screen watches again, finds no network and shows the alert.
        Screens.waitUntil(() -> alert.getVisibility() == View.VISIBLE);
    }
}
