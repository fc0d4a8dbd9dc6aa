/*
 * Checks the screen of a trip that a driver has accepted, built by TripScenario before each test
 * and stopped after it. Some tests act on the screen and then check what the app sent to the
 * server through trip.sent. Others make the server move the driver, hold the passenger, send an
 * SMS, cancel or resend the trip, then wait for the screen's reaction. They read the views, the
 * intents started, the latest alert or toast and the notification. markers lists the positions of
 * the map's markers through reflection.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class TripInProgressTest {

    private TripScenario trip;
    private TaxiServer server;
    private InTransactionOperationActivity screen;

    @Before
    public void driverAccepted() {
        trip = new TripScenario();
        server = trip.server;
        // accepted books a trip, has the driver accept it and returns the trip screen.
        screen = trip.accepted();
    }

    @After
    public void stop() {
        trip.stop();
    }

    @Test
    public void showsTheDriverAndHisPhoto() {
        // The name, plate and car number come from TripScenario's driver, and "5 MIN" comes from
        // the estimate of 5 passed to acceptTrip.
        assertEquals("Juan Perez", screen.driverName.getText().toString());
        assertEquals("AB 123 CD", screen.plateNumber.getText().toString());
        assertEquals("27", screen.carNumber.getText().toString());
        // The pickup is the street that waiting() set on the trip form.
        assertEquals("Avenida Corrientes", screen.pickUpAddress.getText().toString());
        assertEquals("5 MIN", screen.estimatedTime.getText().toString());
        ImageView photo = (ImageView) screen.findViewById(R.id.driverPhoto);
        // The photo arrives after the screen is built, so the test polls until a 125-pixel-wide
        // bitmap is shown.
        Screens.waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 125);
    }

    @Test
    public void driverPositionsMoveHisMarker() {
        GoogleMap map = ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

        // Each move is awaited before the next, so the driver's first position is on the map
        // before it is replaced.
        server.moveDriver(trip.opid, -34.6050, -58.3850);
        Screens.waitUntil(() -> markers(map).contains(new LatLng(-34.6050, -58.3850)));
        server.moveDriver(trip.opid, -34.6040, -58.3830);
        Screens.waitUntil(() -> markers(map).contains(new LatLng(-34.6040, -58.3830)));

        // The second position replaces the first, so only one driver marker remains.
        assertFalse(markers(map).contains(new LatLng(-34.6050, -58.3850)));
    }

    @Test
    public void pingsAgainWhenThePassengerComesBack() throws Exception {
        Instrumentation system = ShadowInstrumentation.getInstrumentation();
        // Pause then stop, the order in which an activity leaves the screen.
        system.callActivityOnPause(screen);
        system.callActivityOnStop(screen);
        // Waits up to 500 ms per message and drains them until none is left, so the next trip.sent
        // sees only a ping sent after the return.
        while (server.awaitMessage("passenger/Ping", 500) != null) {
            // the pings sent before the passenger left
        }
        // Restart, start and resume, in the order Android brings a stopped activity back.
        system.callActivityOnRestart(screen);
        system.callActivityOnStart(screen);
        system.callActivityOnResume(screen);

        // The new ping carries the passenger's account id.
        assertEquals(trip.account.id, trip.sent("passenger/Ping").getString("id"));
    }

    @Test
    public void onBoardAndArrivalSwitchTheButtonsAndOpenTheRating() throws Exception {
        // Reporting arrival at the origin sends InTransactionTrip with this trip's opid.
        screen.arrivedAtOrigin.performClick();
        assertEquals(trip.opid, trip.sent("passenger/InTransactionTrip").getLong("opid"));
        // Polled, because the buttons hide only after the app has handled the change.
        Screens.waitUntil(() -> screen.travelingToOriginButtons.getVisibility() == View.GONE);
        assertEquals(View.GONE, screen.smsButton.getVisibility());
        assertEquals(screen.getString(R.string.notification_message_2017), TripScenario.notification());

        // Reporting arrival at the destination sends FinishTrip and opens the rating screen for
        // this trip.
        screen.arrivedAtDestination.performClick();
        assertEquals(trip.opid, trip.sent("passenger/FinishTrip").getLong("opid"));
        Intent rating = Screens.started(screen);
        assertEquals(CalificationActivity.class.getName(), rating.getComponent().getClassName());
        // A long extra here, with 0 as the default if it is missing.
        assertEquals(trip.opid, rating.getLongExtra("opId", 0));
        assertEquals(screen.getString(R.string.notification_message_2022), TripScenario.notification());
    }

    @Test
    public void holdingTheUserShowsItsMessage() {
        // The server reports that the driver is holding for the user, and the screen answers with
        // a toast and a new notification.
        server.holdingUser(trip.opid);

        Screens.waitUntil(() -> screen.getString(R.string.holding_user).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(screen.getString(R.string.notification_message_2019), TripScenario.notification());
    }

    @Test
    public void smsBothWaysAndCallTheCompany() throws Exception {
        // Parallel arrays: codes[i] is the SMS code that buttons[i] must send.
        String[] codes = {"OK", "WAIT", "ON_MY_WAY", "WAITING"};
        int[] buttons = {R.id.smsOk, R.id.smsWait, R.id.smsOnMyWay, R.id.smsWaiting};
        for (int i = 0; i < codes.length; i++) {
            // Each round opens a fresh SMS dialog, so the latest alert is always the one just
            // opened.
            screen.smsButton.performClick();
            ShadowAlertDialog.getLatestAlertDialog().findViewById(buttons[i]).performClick();
            JSONObject sms = trip.sent("sendSms");
            assertEquals(codes[i], sms.getString("SMS_code"));
            // Every SMS is sent with the status HOLDINGUSER.
            assertEquals("HOLDINGUSER", sms.getString("status"));
        }

        // The other direction: the server sends ON_MY_WAY, the screen shows it in an alert, and
        // accepting that alert leads to a dialog with the call button.
        server.sendSms(trip.opid, "ON_MY_WAY");
        Screens.waitUntil(() -> screen.getString(R.string.on_my_way).equals(TripScenario.alertMessage()));
        TripScenario.answer(DialogInterface.BUTTON_POSITIVE);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.callCompany).performClick();

        Intent call = Screens.started(screen);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to the phone number given for the driver in TripScenario.
        assertEquals("tel:" + trip.driver.phone, call.getDataString());
    }

    @Test
    public void cancelAsksAndSends() throws Exception {
        screen.cancel.performClick();
        // Cancelling asks first, and only the positive answer sends CancelTrip and opens the
        // history screen.
        assertEquals(screen.getString(R.string.operation_list_cancel_popup_message), TripScenario.alertMessage());
        TripScenario.answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(trip.opid, trip.sent("passenger/CancelTrip").getLong("opid"));
        assertEquals(HistoryActivity.class.getName(), Screens.started(screen).getComponent().getClassName());
    }

    @Test
    public void cancelWithoutConnectionKeepsTheTripAndHidesTheSpinner() {
        // stop() keeps a flag, so the second call from the @After method does nothing.
        trip.stop();
        // Waits until the message handler has noticed the dropped connection before cancelling.
        Screens.waitUntil(() -> !PassengerMessageHandler.instance().isConnected());

        screen.cancel.performClick();
        TripScenario.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.error_no_connection_message), TripScenario.alertMessage());

        // No progress dialog shown during the attempt may still be showing.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
        // The trip stored on the device keeps its accepted status.
        assertEquals("ASSIGNEDTAXI", TripScenario.stored(trip.opid).getStatus());
    }

    @Test
    public void companyCancelShowsItsAlertAndRemovesTheNotification() {
        // The accepted trip has a notification on show before the cancel.
        assertNotNull(TripScenario.notification());

        server.cancelByCompany(trip.opid);

        String message = screen.getString(R.string.error_company_cancelled_message);
        Screens.waitUntil(() -> message.equals(TripScenario.alertMessage()));
        // The company's cancel also removes the notification.
        assertNull(TripScenario.notification());
    }

    @Test
    public void resendOpensTheWaitingScreenForTheTrip() {
        server.resendTrip(trip.opid);

        Intent waiting = Screens.started(screen);
        assertEquals(WaitingForDriver.class.getName(), waiting.getComponent().getClassName());
        // Unlike the rating screen, the waiting screen receives the opid as a string extra.
        assertEquals(String.valueOf(trip.opid), waiting.getStringExtra("opId"));
        assertEquals(screen.getString(R.string.notification_message_2014), TripScenario.notification());
    }

    @Test
    public void aNotificationWithoutItsOwnMessageShowsTheDefaultAndIsHandled() {
        // Pushes a raw ResendTrip message whose notification_id the test expects to fall back on
        // the default message.
        server.push(trip.account.id, "{\"action\":\"ResendTrip\",\"opid\":" + trip.opid + ",\"notification_id\":2099}");

        assertEquals(WaitingForDriver.class.getName(), Screens.started(screen).getComponent().getClassName());
        assertEquals(screen.getString(R.string.notification_message_2000), TripScenario.notification());
    }

    // The positions of the map's markers (the map stand-in draws nothing; it keeps them in mMarkers)
    private static List<LatLng> markers(GoogleMap map) {
        List<LatLng> positions = new ArrayList<>();
        try {
            Field field = GoogleMap.class.getDeclaredField("mMarkers");
            field.setAccessible(true);
            // Any failure of reflection becomes an AssertionError, so callers need no throws
            // clause.
            for (Object marker : ((List<?>) field.get(map)).toArray()) {
                positions.add(((Marker) marker).getPosition());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return positions;
    }
}
