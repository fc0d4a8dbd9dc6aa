/*
 * Lets the passenger choose a date and time for a scheduled trip and stores it in the shared
 * Trip.getInstance(), which CreateTripActivity reads when it is started again. Both accepting and
 * going back restart CreateTripActivity and close this screen; only a time later than now is
 * stored.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.backend.model.passenger.Trip;

import java.util.Calendar;

import me.android.tools.reflect.Inject;

public class ProgrammedTripActivity extends UserFragmentActivity {

    @Inject.Content
    public DatePicker datePicker;
    @Inject.Content
    public TimePicker timePicker;
    @Inject.Content
    public Button accept;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.programmed_trip);
        mActivityTitleId = R.string.booking_schedule;

        // Starts at the date already chosen for this trip, else now
        Calendar date = Calendar.getInstance();
        if (Trip.getInstance().getProgrammedDate() != null) {
            date.setTime(Trip.getInstance().getProgrammedDate());
        }
        // One second in the past, so today can still be picked.
        datePicker.setMinDate(System.currentTimeMillis() - 1000);
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        timePicker.setCurrentHour(date.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(date.get(Calendar.MINUTE));
    }

    @Inject.Listener
    public void accept_OnClick(View v) {
        Calendar date = Calendar.getInstance();
        // Clearing first sets seconds and milliseconds to zero, so only the picked minute counts.
        date.clear();
        date.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute());

        // The time must be strictly in the future. Picking the current minute fails, because its
        // zero seconds already lie before now.
        if (!date.after(Calendar.getInstance())) {
            showInfo(getString(R.string.programmed_trip_error_past_date));
            return;
        }
        Trip.getInstance().setProgrammedDate(date.getTime());
        backToTrip();
    }

    @Override
    public void onBackPressed() {
        // Going back leaves any date stored earlier as it was.
        backToTrip();
    }

    // CreateTripActivity finished when it opened this screen
    private void backToTrip() {
        startActivity(new Intent(this, CreateTripActivity.class));
        finish();
    }
}
