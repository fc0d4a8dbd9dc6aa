/*
 * Robolectric test that ScheduledActivity lists only scheduled trips. An immediate booking leaves
 * the list empty, with the empty_scheduled text shown. A booking with an execution time appears
 * after the screen is paused and resumed, with the scheduled icon. Its detail screen shows
 * SCHEDULED, the formatted date and the scheduled icon, and hides the resend button.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScheduledTripsTest {

    @Rule
    public final LoggedIn passenger = new LoggedIn();

    @Test
    public void listsOnlyScheduledTripsAndTheirDetailHasNoResend() {
        // No execution time, so this trip must not be listed.
        LoggedIn.book("Corrientes", -34.6037, -58.3816, null);
        ActivityController<ScheduledActivity> screen = Robolectric.buildActivity(ScheduledActivity.class).setup();
        // TripHistoryTest.loaded waits for the screen to report zero trips.
        ScheduledActivity scheduled = TripHistoryTest.loaded(screen.get(), 0);
        assertEquals(View.VISIBLE, scheduled.emptyList.getVisibility());
        assertEquals(scheduled.getString(R.string.empty_scheduled), scheduled.emptyList.getText().toString());

        LoggedIn.book("Florida", -34.6033, -58.3752, "2030-05-01 10:30:00");
        // Pausing and resuming the same controller makes the screen load its list again.
        screen.pause().resume();
        TripHistoryTest.loaded(scheduled, 1);
        assertEquals(View.GONE, scheduled.emptyList.getVisibility());
        // The row views are created after loading, so the test polls until one exists.
        Screens.waitUntil(() -> scheduled.list.getChildCount() == 1);
        View row = scheduled.list.getChildAt(0);
        assertEquals("Florida 100", ((TextView) row.findViewById(R.id.history_item_title)).getText().toString());
        assertEquals(R.drawable.ic_history_scheduled,
                shadowOf(((ImageView) row.findViewById(R.id.history_item_image)).getDrawable()).getCreatedFromResId());

        HistoryDetailActivity detail = TripHistoryTest.detail(scheduled, 0);
        // "2030-05-01 10:30:00" is shown as "May 1 2030, 10:30 AM".
        assertEquals("SCHEDULED May 1 2030, 10:30 AM", detail.historyType.getText() + " " + detail.historyDate.getText());
        assertEquals(R.drawable.ic_details_scheduled, shadowOf(detail.historyTypeIcon.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, detail.historyResend.getVisibility());
    }
}
