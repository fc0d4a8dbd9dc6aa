/*
 * Tests MainActivity's map screen with a passenger logged in by the LoggedIn rule. Each test opens
 * the screen, with second_step choosing origin or destination, moves the camera or simulates
 * device fixes, and waits for the street shown under the pin. The pin's number dialog fills Trip's
 * from or to address and starts CreateTripActivity. The other tests cover the touch handling that
 * hides the address bubble, location updates across the screen's life, the first-run how-to and
 * the back button. The helpers are static so other tests can reuse them.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.android.genericpassenger.views.Sidebar;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.model.passenger.TripAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;


/** MainActivity: the map's centre gives the street, the pin asks the number; how-to and back. */
@RunWith(RobolectricTestRunner.class)
public class PickAddressOnMapTest {

    /**
     * Logs in before each test and, after it, clears the session and stops the server.
     */
    @Rule
    public final LoggedIn user = new LoggedIn();

    static MainActivity open(boolean secondStep) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Passing second_step as true makes the pin set Trip's destination instead of its origin.
        return Robolectric.buildActivity(MainActivity.class, intent.putExtra("second_step", secondStep)).setup().get();
    }

    static GoogleMap map(MainActivity main) {
        return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    static void waitForStreet(MainActivity main, String street) {
        Screens.waitUntil(() -> street.equals(main.calle.getText().toString()));
        // the map may have asked for the same point twice: let the later reply land too
        long settled = System.currentTimeMillis() + 500;
        Screens.waitUntil(() -> System.currentTimeMillis() > settled);
        // Checking again after the pause makes the test fail if a later reply replaced the street.
        assertEquals(street, main.calle.getText().toString());
    }

    static String started(MainActivity main) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /** Types the number into the pin's dialog and accepts it; gives the dialog. */
    static AlertDialog enterNumber(String number) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(0)).setText(number);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void touchingTheMapHidesTheBubbleUntilRelease() {
        MainActivity main = open(false);
        View map = main.getSupportFragmentManager().findFragmentById(R.id.map).getView();

        // Down and then move hide the address bubble while the map is dragged; up shows it again.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 80, 0));
        assertEquals(View.INVISIBLE, main.addressBackground.getVisibility());
        map.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 80, 0));
        assertEquals(View.VISIBLE, main.addressBackground.getVisibility());
    }

    @Test
    public void liftingTheSecondFingerOfAPinchEndsTheMapsTouch() {
        View map = open(false).getSupportFragmentManager().findFragmentById(R.id.map).getView();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[1].id = 1;
        at[1].x = at[1].y = 80;
        // The pointer index is shifted into the action bits, so these actions say that pointer 1
        // went down and then up while pointer 0 stays down; for i > 0 the event carries two
        // pointers.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_POINTER_UP | second};
        for (int i = 0; i < 3; i++) {
            map.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, actions[i], i > 0 ? 2 : 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Lifting only the second finger must already clear the touched flag.
        assertFalse(MainActivity.mMapIsTouched);
    }

    @Test
    public void mapStartsAtTheDeviceElseAtTheCompany() {
        MainActivity main = open(false);
        waitForStreet(main, "Avenida 9 de Julio");
        // With no device fix yet, the camera starts at the company's coordinates, checked to 1e-5.
        assertEquals(user.server.companyLat, map(main).getCameraPosition().target.latitude, 1e-5);
        assertEquals(user.server.companyLng, map(main).getCameraPosition().target.longitude, 1e-5);

        Location device = new Location(LocationManager.GPS_PROVIDER);
        device.setLatitude(-34.6000);
        device.setLongitude(-58.3760);
        device.setTime(System.currentTimeMillis());
        // A GPS fix simulated on the location manager is picked up by a newly opened screen, which
        // centres on it.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(device);
        MainActivity again = open(false);
        waitForStreet(again, "Florida");
        assertEquals(-34.6000, map(again).getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void leftMapStopsLocationUpdatesUntilItIsBack() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLocationManager locations = shadowOf((LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE));
        // Listeners are registered after setup, removed once the screen is stopped and registered
        // again on restart and resume.
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        screen.pause().stop();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        screen.restart().resume();
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void mapStartsAtTheMorePreciseOfTheDevicesFixes() {
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        long now = System.currentTimeMillis();
        String[] providers = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        for (int i = 0; i < 2; i++) { // a close network fix and a coarse GPS one, taken at once
            Location fix = new Location(providers[i]);
            // With i = 0 the network fix is at -34.6000 with 10 m accuracy; with i = 1 the GPS fix
            // is at -34.6036 with 500 m accuracy. The map must start at -34.6000 even though the
            // GPS fix came later.
            fix.setLatitude(-34.6000 - i * 0.0036);
            fix.setLongitude(-58.3760);
            fix.setAccuracy(10 + i * 490);
            fix.setTime(now);
            locations.simulateLocation(fix);
        }
        MainActivity main = open(false);
        waitForStreet(main, "Florida");
        assertEquals(-34.6000, map(main).getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void pinAsksTheNumberAndOpensTheTripForm() {
        MainActivity main = open(false);
        waitForStreet(main, "Avenida 9 de Julio");
        // Moving the camera to -34.6024, -58.3800 changes the street under the pin to Lavalle.
        map(main).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-34.6024, -58.3800), 16));
        waitForStreet(main, "Lavalle");

        main.addressButton.performClick();
        // An empty number shows the street-number toast and leaves the dialog open; the dialog's
        // message starts with the street.
        AlertDialog dialog = enterNumber("");
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Lavalle "));
        assertEquals(main.getString(R.string.error_create_trip_street_number_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // A number fills the origin with the street, number, AR country code and camera latitude,
        // then starts the trip form and finishes the map screen.
        enterNumber("1234");
        TripAddress from = Trip.getInstance().getAddressFrom();
        assertEquals("Lavalle 1234 AR", from.getStreet() + " " + from.getStreetNumber() + " " + from.getCountryCode());
        assertEquals(-34.6024, from.getLatitude(), 1e-9);
        assertEquals(CreateTripActivity.class.getName(), started(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void secondStepPicksTheDestination() {
        MainActivity main = open(true);
        // On the second step the label reads destination_address.
        assertEquals(main.getString(R.string.destination_address), main.addressText.getText().toString());
        waitForStreet(main, "Avenida 9 de Julio");

        main.addressBackground.performClick();
        enterNumber("900");
        assertEquals("Avenida 9 de Julio 900",
                Trip.getInstance().getAddressTo().getStreet() + " " + Trip.getInstance().getAddressTo().getStreetNumber());
        assertEquals(CreateTripActivity.class.getName(), started(main));

        MainActivity back = open(true);
        // Back on the second step returns to the trip form instead of leaving.
        back.onBackPressed();
        assertEquals(CreateTripActivity.class.getName(), started(back));
    }

    @Test
    public void firstRunShowsTheHowTo() {
        MainActivity first = open(false);
        assertEquals(View.VISIBLE, first.lytHowTo.getVisibility());
        first.lytHowTo.performClick();
        assertEquals(View.INVISIBLE, first.lytHowTo.getVisibility());
        assertEquals(first.getString(R.string.move_the_map), ShadowToast.getTextOfLatestToast());

        // The how-to shows only on the first open: a second screen opened afterwards keeps it
        // hidden.
        assertEquals(View.INVISIBLE, open(false).lytHowTo.getVisibility());
    }

    @Test
    public void backClosesTheSidebarElseAsksBeforeLeaving() {
        MainActivity main = open(false);
        Sidebar sidebar = (Sidebar) main.findViewById(R.id.sidebar);
        // Drawing the decor view onto this canvas moves the sidebar's slide along, so the waits
        // below can see it open and close.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        sidebar.show(); // the drawer slides as it is drawn
        Screens.waitUntil(() -> { main.getWindow().getDecorView().draw(canvas); return sidebar.isVisible(); });
        // While the sidebar is open, back only closes it and asks nothing.
        main.onBackPressed();
        Screens.waitUntil(() -> { main.getWindow().getDecorView().draw(canvas); return !sidebar.isVisible(); });
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With an origin street set, back asks whether to exit.
        Trip.getInstance().getAddressFrom().setStreet("Lavalle");
        main.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.do_you_want_to_exit),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work posted by the click before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());

        main.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the exit finishes the screen and empties the origin street.
        assertTrue(main.isFinishing());
        assertEquals("", Trip.getInstance().getAddressFrom().getStreet());
    }
}
