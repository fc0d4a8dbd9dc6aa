/*
 * Robolectric tests of the map's address search. openMap starts MainActivity and waits until the
 * map's street is Avenida 9 de Julio. search() delivers ACTION_SEARCH intents to that same
 * instance through the controller. A single result moves the camera, no result shows a toast, and
 * several results hand over to ChooseAddressActivity, where the chosen row becomes the trip's
 * origin and MainActivity reopens on that position.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.backend.model.passenger.Trip;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


/** MainActivity's search action, answered by the platform geocoder's stand-in: one address, several (ChooseAddressActivity), none. */
@RunWith(RobolectricTestRunner.class)
public class SearchAddressTest {

    @Rule
    public final LoggedIn user = new LoggedIn();
    /**
     * Kept between the setup and the tests so search intents reach the MainActivity that is
     * already running.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void openMap() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the first street lookup before any test sends a search.
        PickAddressOnMapTest.waitForStreet(controller.get(), "Avenida 9 de Julio");
    }

    /** The search action delivers the typed query (singleTop). */
    private MainActivity search(String query) {
        // newIntent hands the intent to the running activity instead of starting a new one.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        return controller.get();
    }

    // The streets of earlier camera moves may still be on their way: wait on the camera itself.
    private static void waitForCamera(MainActivity main, LatLng target) {
        Screens.waitUntil(() -> {
            LatLng at = PickAddressOnMapTest.map(main).getCameraPosition().target;
            // The camera must match the target to within 1e-9 degrees on both axes.
            return Math.abs(at.latitude - target.latitude) < 1e-9 && Math.abs(at.longitude - target.longitude) < 1e-9;
        });
    }

    @Test
    public void oneAddressMovesTheMapThere() {
        MainActivity main = search("florida 500");

        // number 500 of Florida's 1 to 1000, from -34.6082 to -34.5960
        waitForCamera(main, new LatLng(-34.6082 + 0.0122 * 499 / 999, -58.3760));
        assertFalse(main.isFinishing());
    }

    @Test
    public void noAddressSaysNotFound() {
        // A query with no geocoder result shows address_not_found, and the screen stays open.
        MainActivity main = search("Rivadavia");

        assertEquals(main.getString(R.string.address_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void severalAddressesAreChosenFromAList() {
        MainActivity main = search("Avenida");
        Intent choose = shadowOf(main).getNextStartedActivity();
        // With several results, MainActivity starts the chooser and finishes; it is then paused
        // and stopped, as a finishing screen would be.
        assertTrue(main.isFinishing());
        controller.pause().stop();

        ChooseAddressActivity chooser = (ChooseAddressActivity) Screens.open(choose);
        ListView list = (ListView) chooser.findViewById(R.id.listview);
        // The three matches are shown as three rows.
        Screens.waitUntil(() -> list.getChildCount() == 3);
        assertEquals("Avenida de Mayo", ((TextView) list.getChildAt(1).findViewById(R.id.firstLine)).getText().toString());
        // Chooses the second row, Avenida de Mayo.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));

        assertEquals("Avenida de Mayo", Trip.getInstance().getAddressFrom().getStreet());
        // Choosing a row writes its street and coordinates into the trip's origin.
        assertEquals(-34.6089, Trip.getInstance().getAddressFrom().getLatitude(), 1e-9);
        MainActivity back = (MainActivity) Screens.next(chooser);
        assertTrue(chooser.isFinishing());
        // The reopened MainActivity moves its camera to the chosen address.
        waitForCamera(back, new LatLng(-34.6089, -58.3805));
    }
}
