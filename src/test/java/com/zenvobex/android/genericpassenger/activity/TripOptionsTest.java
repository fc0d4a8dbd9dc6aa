/*
 * Checks the trip options screen with its nine checkboxes. The boxes and options helpers list them
 * in the same order, index by index, from messaging to VIP. The first test starts from alternate
 * options in the Trip singleton, toggles eight of them through different widgets and saves. It
 * expects each of the eight inverted and messaging unchanged, then the screen to finish and open
 * the trip form. The second test checks that turning messaging on clears the other eight, and that
 * turning one back on is refused with a toast.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.backend.model.passenger.Trip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TripOptionsTest {

    private static CheckBox[] boxes(CreateTripOptionsActivity s) {
        // Index 0 is messaging and index 8 is VIP, the same order as options.
        return new CheckBox[]{s.messaging, s.pet, s.airConditioning, s.smoker, s.specialAssistant, s.luggage,
                s.airport, s.invoice, s.vip};
    }

    private static boolean[] options(Trip t) {
        // Must follow the index order of boxes, so the tests can compare the two by position.
        return new boolean[]{t.getMessaging(), t.getPet(), t.getAirConditioning(), t.getSmoker(),
                t.getSpecialAssistant(), t.getLuggage(), t.getAirport(), t.getInvoice(), t.getVIP()};
    }

    @Test
    public void theNineOptionsGoToTheTripAndBack() {
        // Trip is a singleton that keeps its options between tests, so it is cleared first.
        Trip.clear();
        // Odd indexes start on: pet, smoker, luggage and invoice.
        Trip.getInstance().setOptions(false, true, false, true, false, true, false, true, false);
        CreateTripOptionsActivity screen = Robolectric.buildActivity(CreateTripOptionsActivity.class).setup().get();
        CheckBox[] boxes = boxes(screen);
        for (int i = 0; i < 9; i++) {
            // For example, box 1 (pet) is checked and box 2 (air conditioning) is not.
            assertEquals("option " + i, i % 2 == 1, boxes[i].isChecked());
        }

        // The toggles go through rows, icons, texts and boxes, so each kind of widget must toggle
        // its option.
        screen.layoutPet.performClick();
        screen.imageAirConditioning.performClick();
        screen.textSmoker.performClick();
        screen.specialAssistant.performClick();
        screen.layoutLuggage.performClick();
        screen.textAirport.performClick();
        screen.imageInvoice.performClick();
        screen.layoutVIP.performClick();
        screen.create.performClick();

        boolean[] saved = options(Trip.getInstance());
        for (int i = 1; i < 9; i++) {
            // Each of the eight flips: pet goes from on to off, air conditioning from off to on,
            // and so on.
            assertEquals("option " + i, i % 2 == 0, saved[i]);
        }
        // Messaging was never tapped, so it stays off.
        assertFalse(saved[0]);
        assertTrue(screen.isFinishing());
        assertEquals(CreateTripActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messagingExcludesTheOtherOptions() {
        Trip.clear();
        // Every option is on except messaging.
        Trip.getInstance().setOptions(false, true, true, true, true, true, true, true, true);
        CreateTripOptionsActivity screen = Robolectric.buildActivity(CreateTripOptionsActivity.class).setup().get();

        screen.layoutMessaging.performClick();
        CheckBox[] boxes = boxes(screen);
        assertTrue(boxes[0].isChecked());
        for (int i = 1; i < 9; i++) {
            assertFalse("option " + i, boxes[i].isChecked());
        }

        screen.textVIP.performClick();
        screen.pet.performClick();
        assertFalse(screen.vip.isChecked());
        assertFalse(screen.pet.isChecked());
        assertEquals(screen.getString(R.string.invalid_option_for_messaging), ShadowToast.getTextOfLatestToast());
        // Exactly two toasts, one for each refused tap, so turning messaging on shows none.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
