package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.backend.model.passenger.Trip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


/** MainActivity's search action: one address, several (ChooseAddressActivity), none. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchAddressTest.HostGeocoder.class)
public class SearchAddressTest {

    /**
     * The host's geocoder: Robolectric's own shadow answers only the listener forms, so the
     * blocking getFromLocationName that the app calls would time out.
     */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        static List<Address> found;

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            return new ArrayList<>(found.subList(0, Math.min(maxResults, found.size())));
        }
    }

    @Rule
    public final LoggedIn user = new LoggedIn();
    private ActivityController<MainActivity> controller;

    @Before
    public void openMap() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        PickAddressOnMapTest.waitForStreet(controller.get(), "Avenida 9 de Julio");
    }

    private static Address address(String line, double lat, double lng) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line);
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    /** The platform's geocoder answers these; the search action delivers the query (singleTop). */
    private MainActivity search(Address... found) {
        HostGeocoder.found = Arrays.asList(found);
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Florida"));
        return controller.get();
    }

    // The streets of earlier camera moves may still be on their way: wait on the camera itself.
    private static void waitForCamera(MainActivity main, LatLng target) {
        Screens.waitUntil(() -> target.equals(PickAddressOnMapTest.map(main).getCameraPosition().target));
    }

    @Test
    public void oneAddressMovesTheMapThere() {
        MainActivity main = search(address("Florida 100", -34.6070, -58.3760));

        waitForCamera(main, new LatLng(-34.6070, -58.3760));
        assertFalse(main.isFinishing());
    }

    @Test
    public void noAddressSaysNotFound() {
        MainActivity main = search();

        assertEquals(main.getString(R.string.address_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void severalAddressesAreChosenFromAList() {
        MainActivity main = search(address("Florida 100", -34.6070, -58.3760),
                address("Florida 800", -34.5990, -58.3760));
        Intent choose = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());

        ChooseAddressActivity chooser = (ChooseAddressActivity) Screens.open(choose);
        ListView list = (ListView) chooser.findViewById(R.id.listview);
        Screens.waitUntil(() -> list.getChildCount() == 2);
        assertEquals("Florida 800", ((TextView) list.getChildAt(1).findViewById(R.id.firstLine)).getText().toString());
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));

        assertEquals("Florida 800", Trip.getInstance().getAddressFrom().getStreet());
        assertEquals(-34.5990, Trip.getInstance().getAddressFrom().getLatitude(), 1e-9);
        MainActivity back = (MainActivity) Screens.next(chooser);
        assertTrue(chooser.isFinishing());
        waitForCamera(back, new LatLng(-34.5990, -58.3760));
    }
}
