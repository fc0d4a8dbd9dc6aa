/*
 * Robolectric test that MainActivity resumes a trip that is still open. TripScenario supplies the
 * server, the trip and its driver; it is built before each test and stopped after. With a trip
 * waiting, MainActivity opens WaitingForDriver. While the socket is down the server accepts the
 * trip and puts the passenger on board, and a new MainActivity then opens
 * InTransactionOperationActivity, showing the driver and hiding the buttons for travelling to the
 * origin.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResumeTripTest {

    private TripScenario trip;

    @Before
    public void logIn() {
        // A new scenario for each test, so no server or trip state carries over.
        trip = new TripScenario();
    }

    @After
    public void stop() {
        // Stops the scenario after each test, including one that fails.
        trip.stop();
    }

    @Test
    public void anOpenSocketResumesThePendingThenTheRunningTrip() {
        trip.waiting();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent pending = Screens.started(main);
        assertEquals(WaitingForDriver.class.getName(), pending.getComponent().getClassName());
        // The opId is sent as a string extra.
        assertEquals(String.valueOf(trip.opid), pending.getStringExtra("opId"));

        // The driver takes the passenger on board while the socket is down: the app learns of it when it connects again
        PassengerMessageHandler.mConnection.forceDisconnect();
        // The trip is accepted for the scenario's driver at that position while the client is
        // disconnected.
        trip.server.acceptTrip(trip.opid, trip.driver, -34.61, -58.39, 5);
        trip.server.passengerOnBoard(trip.opid);
        // A new MainActivity reconnects and has to find the trip already under way.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent running = Screens.started(again);
        assertEquals(InTransactionOperationActivity.class.getName(), running.getComponent().getClassName());
        assertEquals("INTRANSACTION", running.getStringExtra("status"));
        InTransactionOperationActivity screen = (InTransactionOperationActivity) Screens.open(running);
        assertEquals("Juan Perez", screen.driverName.getText().toString());
        // The buttons for travelling to the origin are hidden once the passenger is on board.
        assertEquals(View.GONE, screen.travelingToOriginButtons.getVisibility());
    }
}
