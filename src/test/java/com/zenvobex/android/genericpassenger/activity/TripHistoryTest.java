/*
 * Checks the trip history list and its detail screen for a passenger logged in by the LoggedIn
 * rule, with trips booked through LoggedIn.book. The list loads in pages: loaded waits for the
 * first page and checks the item count, and scrolling to the last row asks for more. detail taps a
 * row and opens the detail screen from the intent the list started for a result. Ordering again
 * from the detail books a copy on the server and, once the result is passed back, closes the list
 * too. pins reads the map's markers by reflection.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Screens;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class TripHistoryTest {

    /**
     * JUnit applies the rule around each test, so every test starts logged in with
     * passenger.server.
     */
    @Rule
    public final LoggedIn passenger = new LoggedIn();

    @Test
    public void emptyTextUntilTripsThenPagesOnScrollingToTheEnd() {
        ActivityController<HistoryActivity> screen = Robolectric.buildActivity(HistoryActivity.class).setup();
        HistoryActivity history = loaded(screen.get(), 0);
        // No trips are booked yet, so the empty text is shown.
        assertEquals(View.VISIBLE, history.emptyList.getVisibility());
        assertEquals(history.getString(R.string.empty_history), history.emptyList.getText().toString());

        // Twelve trips, more than the ten that loaded expects on the first page.
        for (int i = 0; i < 12; i++) {
            LoggedIn.book("Corrientes", -34.6037, -58.3816, null);
        }
        // Pausing and resuming makes the screen ask for its first page again, which now holds 10
        // of the 12 trips.
        screen.pause().resume();
        loaded(history, 10);
        // Selecting row 9, the last one of the first page, loads the next page and brings the
        // count to 12.
        history.list.setSelection(9);
        Screens.waitUntil(() -> history.adapter.getCount() == 12);
        history.list.setSelection(11);
        // Scrolling to the final row asks for one page more, past the last trip, so the page
        // counter reaches 3.
        Screens.waitUntil(() -> history.page >= 3);
        assertEquals("no empty text past the last page", View.GONE, history.emptyList.getVisibility());
    }

    @Test
    public void itemOpensDetailWithTextsIconAndPin() throws Exception {
        LoggedIn.book("Florida", -34.6033, -58.3752, null);
        LoggedIn.book("Corrientes", -34.6037, -58.3816, null);

        // Row 1 holds the Florida trip, which was booked first, so the list puts the latest trip
        // on top.
        HistoryDetailActivity detail = detail(history(2), 1);
        assertEquals("Florida 100 -- $120.5 Ana Gomez REGULAR", detail.historyAddressFrom.getText() + " "
                + detail.historyAddressTo.getText() + " " + detail.historyPrice.getText() + " "
                + detail.historyPassenger.getText() + " " + detail.historyType.getText());
        assertEquals(R.drawable.ic_details_regular, shadowOf(detail.historyTypeIcon.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, detail.historyResend.getVisibility());
        // There is one pin, at the booked origin.
        List<Marker> pins = pins(detail.googleMap);
        assertEquals(1, pins.size());
        assertEquals(new LatLng(-34.6033, -58.3752), pins.get(0).getPosition());
    }

    @Test
    public void orderAgainAsksCopiesTheTripAndClosesHistory() {
        long opId = LoggedIn.book("Florida", -34.6033, -58.3752, null);
        HistoryActivity history = history(1);
        HistoryDetailActivity detail = detail(history, 0);

        detail.historyResend.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(detail.getString(R.string.order_again), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The test polls rather than asserting at once, because the detail finishes only after
        // confirming.
        Screens.waitUntil(detail::isFinishing);

        TaxiServer.Trip copy = passenger.server.lastTrip();
        // The copy gets its own id but keeps the original trip's origin.
        assertTrue(copy.id != opId);
        assertEquals(passenger.server.trip(opId).from, copy.from);
        // Hands the detail's result code to the list as if the detail had returned, and the list
        // is then expected to finish.
        shadowOf(history).receiveResult(new Intent(history, HistoryDetailActivity.class),
                shadowOf(detail).getResultCode(), null);
        assertTrue(history.isFinishing());
    }

    private static HistoryActivity history(int trips) {
        return loaded(Robolectric.buildActivity(HistoryActivity.class).setup().get(), trips);
    }

    /** Waits for the first page that the screen's resume asked for. */
    static <T extends HistoryActivity> T loaded(T history, int trips) {
        // page 1 with no load in progress means the first page has arrived.
        Screens.waitUntil(() -> history.page == 1 && !history.loadingItems);
        assertEquals(trips, history.adapter.getCount());
        return history;
    }

    static HistoryDetailActivity detail(HistoryActivity history, int position) {
        // Passes a null view and uses the position as the row id.
        history.list.performItemClick(null, position, position);
        // Idling the main looper runs the work posted by the click, so the start of the detail
        // screen is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // The list starts the detail for a result, and that result is what closes the list after
        // an order-again.
        return (HistoryDetailActivity) Screens.open(shadowOf(history).getNextStartedActivityForResult().intent);
    }

    /** The pins on the map's stand-in. */
    @SuppressWarnings("unchecked")
    static List<Marker> pins(GoogleMap map) throws Exception {
        // The private mMarkers list of GoogleMap is read through reflection.
        Field markers = GoogleMap.class.getDeclaredField("mMarkers");
        markers.setAccessible(true);
        return (List<Marker>) markers.get(map);
    }
}
