/*
 * Checks the waiting screen shown after a booking and before a driver accepts, using TripScenario.
 * Before each test, a trip is booked from the scenario's origin and the waiting screen is returned
 * with its socket open. The screen pings the server with the origin, and answers each server reply
 * with a pong carrying the passenger's id and session token. Other tests cover cancelling with and
 * without a connection, calling the company, the company cancelling this or another trip, and a
 * driver accepting. Results come from messages sent, intents started, alerts, the notification and
 * the trip stored on the device.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaitForDriverTest {

    private TripScenario trip;
    private WaitingForDriver waiting;

    @Before
    public void book() {
        trip = new TripScenario();
        // waiting() returns only once the server sees the passenger connected, so the pings that
        // follow reach it.
        waiting = trip.waiting();
    }

    @After
    public void stop() {
        trip.stop();
    }

    @Test
    public void pingsTheOriginEveryTenSecondsAndAnswersPong() throws Exception {
        long[] at = new long[2];
        for (int i = 0; i < 2; i++) {
            JSONObject ping = trip.sent("passenger/Ping");
            // Records the clock when each ping arrives, for the interval check below.
            at[i] = SystemClock.uptimeMillis();
            // Each ping carries the booked origin, to within 1e-4.
            assertEquals(TripScenario.FROM_LAT, ping.getDouble("lat"), 1e-4);
            assertEquals(TripScenario.FROM_LNG, ping.getDouble("lng"), 1e-4);
            JSONObject pong = trip.sent("Pong");
            assertEquals(trip.account.id, pong.getString("id"));
            assertEquals(waiting.dS.session().token, pong.getString("token"));
        }
        // The pings must be 10 s apart, give or take 2 s: for example, pings at 1000 ms and 11000
        // ms give 10000.
        assertEquals(10000, at[1] - at[0], 2000);
    }

    @Test
    public void pongCarriesThePassengersPositionSouthAndWest() throws Exception {
        // Gives the GPS provider a last known position at the origin, which has a negative
        // latitude and longitude.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(TripScenario.FROM_LAT);
        here.setLongitude(TripScenario.FROM_LNG);
        LocationManager locations = (LocationManager) waiting.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The first ping may have been answered before: the second one comes after the position
        trip.sent("passenger/Ping");
        trip.sent("Pong");
        // This ping is sent after the position was set, so the pong that follows it must carry
        // that position.
        trip.sent("passenger/Ping");

        JSONObject pong = trip.sent("Pong");
        // Both coordinates must come back with their negative signs.
        assertEquals(TripScenario.FROM_LAT, pong.getDouble("lat"), 1e-4);
        assertEquals(TripScenario.FROM_LNG, pong.getDouble("lng"), 1e-4);
    }

    @Test
    public void cancelAsksSendsAndReturnsToMain() throws Exception {
        // Cancelling asks first, and the positive answer sends CancelTrip and returns to the main
        // screen.
        waiting.btnCancel.performClick();
        assertEquals(waiting.getString(R.string.operation_list_cancel_popup_message), TripScenario.alertMessage());
        TripScenario.answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(trip.opid, trip.sent("passenger/CancelTrip").getLong("opid"));
        assertEquals(MainActivity.class.getName(), Screens.started(waiting).getComponent().getClassName());
    }

    @Test
    public void cancelWithoutConnectionOffersTheCompanysPhone() {
        // stop() keeps a flag, so the call from the @After method does nothing.
        trip.stop();
        Screens.waitUntil(() -> !PassengerMessageHandler.instance().isConnected());

        waiting.btnCancel.performClick();
        TripScenario.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(waiting.getString(R.string.error_no_connection_message), TripScenario.alertMessage());
        // The second positive answer, on the no-connection alert, dials the company's phone.
        TripScenario.answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals("tel:" + trip.server.companyPhone, shadowOf(waiting).getNextStartedActivity().getDataString());
        // The server never heard of the cancel: the trip stays pending on this device too
        assertEquals("PENDING", TripScenario.stored(trip.opid).getStatus());
    }

    @Test
    public void callDialsTheCompany() {
        // Calling needs no confirmation: the tap itself starts ACTION_CALL.
        waiting.btnCall.performClick();

        Intent call = shadowOf(waiting).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + trip.server.companyPhone, call.getDataString());
    }

    @Test
    public void companyCancelShowsItsAlert() {
        // The server cancels this trip on the company's behalf, and the screen must show that
        // alert.
        trip.server.cancelByCompany(trip.opid);

        String message = waiting.getString(R.string.error_company_cancelled_message);
        Screens.waitUntil(() -> message.equals(TripScenario.alertMessage()));
    }

    @Test
    public void companyCancellingAnotherTripLeavesThisOne() {
        // Another trip, scheduled for later, is booked and cancelled by the company, and then this
        // trip is accepted.
        trip.server.cancelByCompany(LoggedIn.book("Florida", -34.6033, -58.3752, "2030-05-01 10:30:00"));
        trip.server.acceptTrip(trip.opid, trip.driver, -34.61, -58.39, 5);

        assertEquals(InTransactionOperationActivity.class.getName(), Screens.started(waiting).getComponent().getClassName());
        // The other trip's cancel raised no alert on this screen.
        assertNull(TripScenario.alertMessage());
    }

    @Test
    public void driverAcceptingStoresTheDriverAndOpensTheTripScreen() {
        // The driver accepts from -34.61, -58.39 with an estimate of 5 minutes.
        trip.server.acceptTrip(trip.opid, trip.driver, -34.61, -58.39, 5);

        Intent next = Screens.started(waiting);
        assertEquals(InTransactionOperationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(String.valueOf(trip.opid), next.getStringExtra("opId"));
        // Accepting updates the trip stored on the device with its new status and the driver's
        // name, plate and email.
        TripDto stored = TripScenario.stored(trip.opid);
        assertEquals("ASSIGNEDTAXI", stored.getStatus());
        assertEquals("Juan Perez", stored.getDriverName());
        assertEquals("AB 123 CD", stored.getPlateNumber());
        assertEquals("juan@taxi.example", stored.getDriverEmail());
        // The notification changes to the driver-accepted message.
        assertEquals(waiting.getString(R.string.notification_message_2015), TripScenario.notification());
    }
}
