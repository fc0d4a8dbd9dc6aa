/*
 * Robolectric tests of trip rating. rate() stores a local trip row, opens CalificationActivity
 * with the opId, and clicks the good or bad button, which saves GOOD or BAD on that row and opens
 * the reasons screen. send() picks a reason radio button and presses the send button. In the cases
 * checked, good with radio3 is stored on the server as 7 and bad with radio2 as 2. The screen
 * always returns to MainActivity, even when the server knows no such trip.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RateTripTest {

    @Rule
    public final LoggedIn passenger = new LoggedIn();

    @Test
    public void goodTripIsStoredRatedAndThanked() {
        // Books a trip on the server with no execution time and returns its opId.
        long opId = LoggedIn.book("Florida", -34.6033, -58.3752, null);

        Activity reasons = rate(opId, true);
        assertEquals("GOOD", TripScenario.stored(opId).getRating());
        // On the good path, radio3 is sent as rating 7, as the server check below shows.
        Intent main = send(reasons, R.id.radio3);

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Integer.valueOf(7), passenger.server.trip(opId).rating);
        assertEquals(reasons.getString(R.string.thanks_for_rating), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badReasonsRateOneToFourAndServerErrorStillReturnsToMain() {
        long opId = LoggedIn.book("Florida", -34.6033, -58.3752, null);

        Activity reasons = rate(opId, false);
        assertEquals("BAD", TripScenario.stored(opId).getRating());
        send(reasons, R.id.radio2);
        // On the bad path, radio2 is sent as rating 2.
        assertEquals(Integer.valueOf(2), passenger.server.trip(opId).rating);

        // opId + 50 was never booked, so the server has no trip to rate, although rate() still
        // stores a local row for it.
        long unknown = opId + 50;
        Intent main = send(rate(unknown, false), R.id.radio4);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The server ignored the rating, yet the screen still returned to MainActivity.
        assertNull(passenger.server.trip(unknown));
    }

    /** Stores the trip in the local table, opens the rating screen as the trip's end does, clicks good or bad. */
    private static Activity rate(long opId, boolean good) {
        // The local row has to exist for the good or bad choice to be saved on it.
        TripDataSource trips = new TripDataSource(RuntimeEnvironment.getApplication());
        trips.open();
        trips.createTrip(new TripDto().setId(opId));
        trips.close();
        // The opId is put in the intent as a boxed Long.
        CalificationActivity rating = Robolectric.buildActivity(CalificationActivity.class,
                new Intent().putExtra("opId", Long.valueOf(opId))).setup().get();
        (good ? rating.goodExp : rating.badExp).performClick();
        assertTrue(rating.isFinishing());
        return Screens.next(rating);
    }

    /** Picks the reason, clicks the send button and returns the screen opened next. */
    private static Intent send(Activity reasons, int reason) {
        ((RadioButton) reasons.findViewById(reason)).performClick();
        // The send button has no id in use here: it is taken to be the last child of the layout
        // that holds R.id.options.
        ViewGroup form = (ViewGroup) reasons.findViewById(R.id.options).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
        // A one-element array lets the polling lambda pass the started intent back out.
        Intent[] next = new Intent[1];
        // Sending finishes later, so the test polls until an activity has been started.
        Screens.waitUntil(() -> (next[0] = shadowOf(reasons).getNextStartedActivity()) != null);
        assertTrue(reasons.isFinishing());
        return next[0];
    }
}
