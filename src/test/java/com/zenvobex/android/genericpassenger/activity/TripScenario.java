package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.backend.model.passenger.Trip;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import taxiserver.TaxiServer;

/**
 * Test support for the trip screens (trip in progress, fare and payment): the server's stand-in
 * (which plays the driver), a passenger logged in, and a trip booked on the trip form. Make one
 * in @Before, stop() it in @After.
 */
public final class TripScenario {

    public static final double FROM_LAT = -34.6036;
    public static final double FROM_LNG = -58.3815;

    public final TaxiServer server = Screens.server();
    public final TaxiServer.Account account;
    public final TaxiServer.Driver driver =
            new TaxiServer.Driver("Juan", "Perez", "juan@taxi.example", "27", "AB 123 CD", "1150000000");
    public long opid;
    private boolean stopped;

    public TripScenario() {
        // The socket's handler is a singleton that outlives a test: drop what the last one left
        try {
            Field timer = PassengerMessageHandler.class.getDeclaredField("reconnectHandler");
            timer.setAccessible(true);
            timer.set(PassengerMessageHandler.instance(), null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        account = Screens.login(server, "ana@example.com");
    }

    public void stop() {
        if (!stopped) {
            server.stop();
        }
        stopped = true;
    }

    /** Books a trip now from Avenida Corrientes 1000; returns the waiting screen once its socket is open. */
    public WaitingForDriver waiting() {
        Trip.clear();
        Trip.getInstance().getAddressFrom().setStreet("Avenida Corrientes");
        Trip.getInstance().getAddressFrom().setStreetNumber("1000");
        Trip.getInstance().getAddressFrom().setLatitude(FROM_LAT);
        Trip.getInstance().getAddressFrom().setLongitude(FROM_LNG);
        CreateTripActivity form = Robolectric.buildActivity(CreateTripActivity.class).setup().get();
        // The socket is open before booking, as the map screen leaves it: its first answer comes before the trip
        form.connectSocket();
        sent("getOperation");
        form.create.performClick();
        WaitingForDriver waiting = (WaitingForDriver) Screens.next(form);
        opid = Long.parseLong(waiting.getIntent().getStringExtra("opId"));
        Screens.waitUntil(() -> server.connectedPassengers().contains(account.id)
                && PassengerMessageHandler.instance().isConnected());
        return waiting;
    }

    /** A booked trip that the driver accepted: the trip screen. */
    public InTransactionOperationActivity accepted() {
        WaitingForDriver waiting = waiting();
        assertTrue(server.acceptTrip(opid, driver, -34.61, -58.39, 5));
        return (InTransactionOperationActivity) Screens.next(waiting);
    }

    /** The next message with this action that the app sent, waited for. */
    public JSONObject sent(String action) {
        String[] text = new String[1];
        try {
            Screens.waitUntil(() -> {
                try {
                    return (text[0] = server.awaitMessage(action, 0)) != null;
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            });
            return new JSONObject(text[0]);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the latest alert, and lets its listener run. */
    public static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The trip with this id as this device stored it, or null. */
    public static TripDto stored(long opid) {
        TripDataSource trips = new TripDataSource(RuntimeEnvironment.getApplication());
        trips.open();
        try {
            return trips.getTripDtoById(String.valueOf(opid));
        } finally {
            trips.close();
        }
    }

    /** The message of the latest alert, or null. */
    public static String alertMessage() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest == null ? null : String.valueOf(shadowOf(latest).getMessage());
    }

    /** The text of the app's notification on show, or null. */
    public static String notification() {
        Notification shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        return shown == null ? null : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
