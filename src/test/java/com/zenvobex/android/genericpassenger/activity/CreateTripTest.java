/*
 * Tests the trip form against a local TaxiServer. The Trip singleton is filled as the map screen
 * would leave it; the form shows it with a fare, and creating sends the trip, stores it locally
 * and opens WaitingForDriver. The same form refuses incomplete trips field by field, a trip
 * survives a Parcel round trip, and a refused trip leaves the form as it was. Each test starts its
 * own server, logs in a fresh session and clears the Trip singleton, so no trip or login carries
 * over.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.backend.model.passenger.Trip;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class CreateTripTest {

    private TaxiServer server;
    private TaxiServer.Account account;

    @Before
    public void logIn() {
        server = Screens.server();
        account = Screens.login(server, "ana@example.com");
        // Clears the shared Trip singleton so trip() and the form start from an empty trip.
        Trip.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The trip as the map screen leaves it: Corrientes 1000, 3 B, to Florida 500 (or nowhere). */
    static Trip trip(boolean withDestination) {
        // Fills the shared singleton in place, so a form built afterwards reads these values;
        // without a destination, addressTo is left untouched.
        Trip trip = Trip.getInstance();
        trip.getAddressFrom().setStreet("Avenida Corrientes");
        trip.getAddressFrom().setStreetNumber("1000");
        trip.getAddressFrom().setFloor("3");
        trip.getAddressFrom().setAppartment("B");
        trip.getAddressFrom().setLatitude(-34.6036);
        trip.getAddressFrom().setLongitude(-58.3815);
        trip.setComments("Ring twice");
        if (withDestination) {
            trip.getAddressTo().setStreet("Florida");
            trip.getAddressTo().setStreetNumber("500");
            trip.getAddressTo().setLatitude(-34.6021);
            trip.getAddressTo().setLongitude(-58.3760);
        }
        return trip;
    }

    private static CreateTripActivity form() {
        return Robolectric.buildActivity(CreateTripActivity.class).setup().get();
    }

    @Test
    public void createTripNowShowsFareAndOpensWaitingScreen() {
        trip(true);
        CreateTripActivity form = form();
        assertEquals("Avenida Corrientes 1000", form.addressFrom.getText().toString());
        assertEquals("Florida 500", form.addressTo.getText().toString());
        assertEquals("3", form.piso.getText().toString());
        assertEquals("B", form.dto.getText().toString());
        assertEquals("Ring twice", form.comments.getText().toString());
        // The fare arrives after the screen opens, so the test waits for text before reading it.
        Screens.waitUntil(() -> form.costDisplay.getText().length() > 0);
        assertEquals("$37.95", form.costDisplay.getText().toString());

        form.comments.setText("At the door");
        // The comment edited on the form is what gets sent, not the one set on the Trip.
        form.create.performClick();

        Intent next = Screens.started(form);
        assertEquals(WaitingForDriver.class.getName(), next.getComponent().getClassName());
        assertTrue(form.isFinishing());
        TaxiServer.Trip sent = server.lastTrip();
        // The new screen receives the server's trip id as the opId extra, and the estimate sent
        // equals the fare shown.
        assertEquals(String.valueOf(sent.id), next.getStringExtra("opId"));
        assertEquals("At the door", sent.comments);
        assertEquals(37.95, sent.estimate, 0.001);
        // The created trip is also saved in the local database under that id.
        TripDataSource trips = new TripDataSource(form);
        trips.open();
        assertEquals("Avenida Corrientes", trips.getTripDtoById(String.valueOf(sent.id)).getPlaceFrom());
        trips.close();
    }

    @Test
    public void createChecksTheFormAsIsTripDataCompleteDoes() {
        CreateTripActivity form = form();
        // With the singleton cleared, create fails first on the origin address.
        form.create.performClick();
        assertEquals(form.getString(R.string.form_error_empty_address_from), String.valueOf(form.addressFrom.getError()));

        // Turning on the first option with no destination gives the destination error worded for
        // messaging.
        trip(false).setOptions(true, false, false, false, false, false, false, false, false);
        form.create.performClick();
        assertEquals(form.getString(R.string.form_error_empty_address_to_with_messaging),
                String.valueOf(form.addressTo.getError()));

        trip(true);
        // The options set above stay on the singleton, so with a destination given the empty
        // comment is refused next.
        form.comments.setText("");
        form.create.performClick();
        assertEquals(form.getString(R.string.form_error_empty_comments_to_with_messaging),
                String.valueOf(form.comments.getError()));

        // The account is made to require a destination, then a new login and a new form follow;
        // the plain destination error shows, and nothing reaches the server or starts a screen.
        Trip.clear();
        account.destinationRequired = true;
        Screens.login(server, "ana@example.com");
        trip(false);
        CreateTripActivity second = form();
        second.create.performClick();
        assertEquals(second.getString(R.string.form_error_empty_address_to), String.valueOf(second.addressTo.getError()));
        assertTrue(server.trips().isEmpty());
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void theFormsTripGoesThroughAParcelAsTheCardScreensExtra() {
        Trip trip = trip(true); // its addresses made by the trip's own getters
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(trip, 0);
        // Reading must start from the beginning of the parcel, and Trip's own class loader
        // resolves the class.
        parcel.setDataPosition(0);
        Trip copy = parcel.readParcelable(Trip.class.getClassLoader());
        parcel.recycle();
        assertEquals("Avenida Corrientes 1000", copy.getAddressFrom().getStreet() + " " + copy.getAddressFrom().getStreetNumber());
        assertEquals("Florida", copy.getAddressTo().getStreet());
    }

    @Test
    public void refusalKeepsTheForm() {
        Trip trip = trip(false);
        // The destination requirement is set on the server's account after login, and the form is
        // built without a destination.
        account.destinationRequired = true;
        CreateTripActivity form = form();

        form.create.performClick();

        // Waits until the Trip singleton is replaced, taken as the end of the attempt, before
        // checking that no trip was stored and the form kept its fields.
        Screens.waitUntil(() -> Trip.getInstance() != trip);
        assertTrue(server.trips().isEmpty());
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals("Avenida Corrientes 1000", form.addressFrom.getText().toString());
        assertEquals("Ring twice", form.comments.getText().toString());
    }
}
