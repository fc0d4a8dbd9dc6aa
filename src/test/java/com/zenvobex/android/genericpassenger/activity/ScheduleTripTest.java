/*
 * Robolectric tests of scheduling a trip. The booking row of CreateTripActivity opens
 * ProgrammedTripActivity; a date two days ahead at 10:30 is picked there and shown back on the
 * form as dd/MM/yyyy HH:mm. Creating the trip sends the execution time to the server, stores the
 * trip in the programmed table, and sets an alarm that starts SplashActivity with the
 * programmedTrip flag. The second test books two scheduled trips and checks that both alarms stay
 * active.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.android.genericpassenger.sqlite.trip.ProgrammedTripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.backend.model.passenger.Trip;

import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTripTest {

    @Rule
    public final LoggedIn user = new LoggedIn();

    @Test
    public void scheduledTripIsBookedStoredAndRemindedBefore() {
        CreateTripTest.trip(true);
        CreateTripActivity form = Robolectric.buildActivity(CreateTripActivity.class).setup().get();
        // Tapping the booking row finishes the form and opens the date and time picker.
        form.bookingLinearLayout.performClick();
        assertTrue(form.isFinishing());
        ProgrammedTripActivity picker = (ProgrammedTripActivity) Screens.next(form);

        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 2);
        // Picks the day two days from now; hour and minute are set separately to 10:30.
        picker.datePicker.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        picker.timePicker.setCurrentHour(10);
        picker.timePicker.setCurrentMinute(30);
        picker.accept.performClick();
        CreateTripActivity again = (CreateTripActivity) Screens.next(picker);
        // Expected display format: day/month/year, for example "03/05/2030 10:30".
        String day = String.format("%1$td/%1$tm/%1$tY", when);
        assertEquals(day + " 10:30", again.bookingText.getText().toString());

        again.create.performClick();
        assertEquals(HistoryActivity.class.getName(), Screens.started(again).getComponent().getClassName());
        // The server receives the same time as yyyy-MM-dd HH:mm:ss, for example "2030-05-03
        // 10:30:00".
        String executionTime = String.format("%1$tY-%1$tm-%1$td", when) + " 10:30:00";
        TaxiServer.Trip sent = user.server.lastTrip();
        assertEquals(executionTime, sent.executionTime);

        ProgrammedTripDataSource programmed = new ProgrammedTripDataSource(again);
        programmed.open();
        List<TripDto> stored = programmed.getAllTrips();
        programmed.close();
        assertEquals(1, stored.size());
        // The stored row uses the server's trip id, and its creation date field holds the
        // execution time.
        assertEquals(sent.id, (long) stored.get(0).getId());
        assertEquals(executionTime, stored.get(0).getCreationDate());

        // The reminder is due at 10:16:00 on that day, 14 minutes before the 10:30 pickup.
        when.set(Calendar.HOUR_OF_DAY, 10);
        when.set(Calendar.MINUTE, 16);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(again.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(when.getTimeInMillis(), alarm.getTriggerAtMs());
        // The alarm's PendingIntent opens SplashActivity with programmedTrip set to true.
        Intent reminder = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), reminder.getComponent().getClassName());
        assertTrue(reminder.getBooleanExtra("programmedTrip", false));
    }

    @Test
    public void eachScheduledTripKeepsItsOwnReminder() {
        // Two bookings, two and three days ahead.
        for (int days = 2; days <= 3; days++) {
            CreateTripTest.trip(true);
            Calendar when = Calendar.getInstance();
            when.add(Calendar.DAY_OF_MONTH, days);
            Trip.getInstance().setProgrammedDate(when.getTime()); // as the date picker leaves it
            CreateTripActivity form = Robolectric.buildActivity(CreateTripActivity.class).setup().get();
            form.create.performClick();
            assertEquals(HistoryActivity.class.getName(), Screens.started(form).getComponent().getClassName());
        }

        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(AlarmManager.class)).getScheduledAlarms();
        // One alarm per booked trip.
        assertEquals(2, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            // The second alarm did not cancel the first one's PendingIntent.
            assertFalse(shadowOf(alarm.operation).isCanceled());
        }
    }
}
