/*
 * Shows the trip being built, kept in the Trip singleton and managed by
 * CreateTripActivityController, and sends the user to related screens. Each row (origin,
 * destination, booking, options) gives its container, text, arrow and icon one shared listener, so
 * a tap anywhere on a row acts the same. Every exit calls the controller's saveData and finishes
 * this activity. The origin and destination rows reopen MainActivity with a "second_step" flag
 * and, when coordinates are known, the address. The create button saves first and only creates the
 * trip when the controller reports the data complete.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.backend.Utils;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.model.passenger.TripAddress;

import me.android.tools.reflect.Inject;

public class CreateTripActivity extends UserFragmentActivity
{

    @Inject.Content
    public Button create;
    @Inject.Content
    public EditText addressFrom;
    @Inject.Content
    public EditText addressTo;
    @Inject.Content
    public LinearLayout addressFromLinear;
    @Inject.Content
    public LinearLayout addressToLinear;
    @Inject.Content
    public ImageView addressFromArrow;
    @Inject.Content
    public ImageView addressToArrow;
    @Inject.Content
    public ImageView addressFromZoom;
    @Inject.Content
    public ImageView addressToZoom;
    @Inject.Content
    public EditText piso;
    @Inject.Content
    public EditText dto;
    @Inject.Content
    public EditText comments;
    @Inject.Content
    public TextView costDisplay;


    @Inject.Content
    public LinearLayout bookingLinearLayout;
    @Inject.Content
    public ImageView bookingArrow;
    @Inject.Content
    public ImageView bookingIcon;
    @Inject.Content
    public TextView bookingText;

    @Inject.Content
    public LinearLayout optionsLinearLayout;
    @Inject.Content
    public ImageView optionsArrow;
    @Inject.Content
    public ImageView optionsIcon;
    @Inject.Content
    public TextView optionsText;

    /**
     * Casts the inherited controller; it returns null until onCreate assigns mController at its
     * end.
     */
    private CreateTripActivityController getMyController() {
        return (CreateTripActivityController)mController;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_trip);
        if (dS.credentials().rtaxi.contains("circular")){
            comments.setHint(R.string.create_trip_notes_hint_alternative);
        }
        PassengerMessageHandler.instance().setActivity(this);
        Inject.into(this);


        View.OnClickListener onClickListenerAddressFrom = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDataAndBack();
            }
        };
        addressFromLinear.setOnClickListener(onClickListenerAddressFrom);
        addressFrom.setOnClickListener(onClickListenerAddressFrom);
        addressFromArrow.setOnClickListener(onClickListenerAddressFrom);
        addressFromZoom.setOnClickListener(onClickListenerAddressFrom);

        View.OnClickListener onClickListenerAddressTo = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveDataAndBack(true);
            }
        };
        addressToLinear.setOnClickListener(onClickListenerAddressTo);
        addressTo.setOnClickListener(onClickListenerAddressTo);
        addressToArrow.setOnClickListener(onClickListenerAddressTo);
        addressToZoom.setOnClickListener(onClickListenerAddressTo);

        // Booking and options both open their screen, save the current fields and close this one,
        // so coming back relies on the saved trip data.
        View.OnClickListener onClickListenerBooking = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateTripActivity.this, ProgrammedTripActivity.class);
                startActivity(intent);
                getMyController().saveData();
                finish();
            }
        };
        bookingLinearLayout.setOnClickListener(onClickListenerBooking);
        bookingIcon.setOnClickListener(onClickListenerBooking);
        bookingText.setOnClickListener(onClickListenerBooking);
        bookingArrow.setOnClickListener(onClickListenerBooking);

        View.OnClickListener onClickListenerOptions = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateTripActivity.this, CreateTripOptionsActivity.class);
                startActivity(intent);
                getMyController().saveData();
                finish();
            }
        };
        optionsLinearLayout.setOnClickListener(onClickListenerOptions);
        optionsIcon.setOnClickListener(onClickListenerOptions);
        optionsText.setOnClickListener(onClickListenerOptions);
        optionsArrow.setOnClickListener(onClickListenerOptions);

        mActivityTitleId = R.string.sherlock__profile_menu_create_trip;

        // The controller is created last, after views are injected and listeners attached, and
        // loads its data from the launching intent.
        mController = new CreateTripActivityController(this, dS);
        getMyController().loadData(getIntent());
    }

    /**
     * second_step picks the destination (true) or origin (false) address. The stored latitude and
     * longitude are copied into its Address, which goes to MainActivity with action "show" only
     * when both are nonzero. "second_step" is always in the extras. Any exception while reading
     * the trip is swallowed, so navigation happens regardless.
     */
    protected void saveDataAndBack(Boolean second_step)
    {
        Intent intent = new Intent(CreateTripActivity.this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("second_step", second_step);
        try {
            Trip trip = Trip.getInstance();
            TripAddress tripAddress;
            if (second_step) {
                tripAddress = trip.getAddressTo();
            } else {
                tripAddress = trip.getAddressFrom();
            }
            if (tripAddress != null) {
                Address address = tripAddress.getAddress();
                if (address != null) {
                    address.setLatitude(tripAddress.getLatitude());
                    address.setLongitude(tripAddress.getLongitude());
                    // Zero in either coordinate counts as unset, so a point exactly on the equator
                    // or prime meridian is also sent without an address.
                    if (address.getLatitude() != 0 && address.getLongitude() != 0) {
                        bundle.putParcelable("address", address);
                        intent.setAction("show");
                    }
                }
            }
        } catch (Exception e) {

        }

        intent.putExtras(bundle);
        startActivity(intent);
        getMyController().saveData();
        finish();
    }

    protected void saveDataAndBack()
    {
        saveDataAndBack(false);
    }

    /**
     * The destination shows a prompt while its street is null. The booking label changes only when
     * a programmed date exists, formatted as day/month/year followed by 24-hour time.
     */
    public void updateTripText(Trip currentTrip) {
        addressFrom.setText(currentTrip.getAddressFrom().fullAddress());
        piso.setText(currentTrip.getAddressFrom().getFloor());
        dto.setText(currentTrip.getAddressFrom().getApartment());
        addressTo.setText(currentTrip.getAddressTo().getStreet() == null ? getString(R.string.insert_your_destination) : currentTrip.getAddressTo().fullAddress());
        comments.setText(currentTrip.getComments());
        if (currentTrip.getProgrammedDate() != null) {
            bookingText.setText(Utils.convertDateToStringWithFormat(currentTrip.getProgrammedDate(), "dd/MM/yyyy HH:mm"));
        }
    }

    /**
     * Any editor action on the notes field triggers the create button; returning false lets the
     * default handling of the action go on.
     */
    @Inject.Listener
    public boolean comments_OnEditorAction(TextView v, int actionId, KeyEvent event) {
        create.performClick();
        return false;
    }

    @Inject.Listener
    public void create_OnClick(View v)
    {

        // Saving first makes the completeness check and trip creation see what is currently in the
        // fields.
        getMyController().saveData();
        if(getMyController().isTripDataComplete()) {
            getMyController().createTrip();
        }
    }


    @Override
    public void onBackPressed()
    {
        // Unlike the other exits, this one clears the Trip singleton before saveData runs and
        // opens MainActivity without extras.
        Intent intent = new Intent(CreateTripActivity.this, MainActivity.class);
        Trip.clear();
        startActivity(intent);
        getMyController().saveData();
        finish();

    }


    /**
     * Card payment handling goes to the controller, while restartPayment uses the inherited
     * retrieveCardData.
     */
    @Override
    protected void goToCreditCardPayments(double amount, int opid) {
        getMyController().goToCreditCardPayments(amount, opid);
    }

    @Override
    protected void restartPayment(double amount, int opid) {
        retrieveCardData(amount, opid);
    }

}
