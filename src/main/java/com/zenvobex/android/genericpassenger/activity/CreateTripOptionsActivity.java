/*
 * Edits the nine ride options of the trip from Trip.getInstance(). loadData copies the trip's
 * flags into the checkboxes, the user toggles them, and the create button or Back writes them back
 * with saveData and returns to CreateTripActivity. Each option has a row, an icon and a label
 * wired by bindField. Messaging cannot be combined with any other option: choosing it clears the
 * rest, and the others refuse to turn on while it is checked.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.backend.model.passenger.Trip;

import me.android.tools.reflect.Inject;

public class CreateTripOptionsActivity extends UserFragmentActivity {
    @Inject.Content
    public CheckBox messaging;
    @Inject.Content
    public CheckBox pet;
    @Inject.Content
    public CheckBox airConditioning;
    @Inject.Content
    public CheckBox smoker;
    @Inject.Content
    public CheckBox specialAssistant;
    @Inject.Content
    public CheckBox luggage;
    @Inject.Content
    public CheckBox airport;
    @Inject.Content
    public CheckBox invoice;
    @Inject.Content
    public CheckBox vip;

    @Inject.Content
    public RelativeLayout layoutMessaging;
    @Inject.Content
    public RelativeLayout layoutPet;
    @Inject.Content
    public RelativeLayout layoutAirConditioning;
    @Inject.Content
    public RelativeLayout layoutSmoker;
    @Inject.Content
    public RelativeLayout layoutSpecialAssistant;
    @Inject.Content
    public RelativeLayout layoutLuggage;
    @Inject.Content
    public RelativeLayout layoutAirport;
    @Inject.Content
    public RelativeLayout layoutInvoice;
    @Inject.Content
    public RelativeLayout layoutVIP;

    @Inject.Content
    public ImageView imageMessaging;
    @Inject.Content
    public ImageView imagePet;
    @Inject.Content
    public ImageView imageAirConditioning;
    @Inject.Content
    public ImageView imageSmoker;
    @Inject.Content
    public ImageView imageSpecialAssistant;
    @Inject.Content
    public ImageView imageLuggage;
    @Inject.Content
    public ImageView imageAirport;
    @Inject.Content
    public ImageView imageInvoice;
    @Inject.Content
    public ImageView imageVIP;

    @Inject.Content
    public TextView textMessaging;
    @Inject.Content
    public TextView textPet;
    @Inject.Content
    public TextView textAirConditioning;
    @Inject.Content
    public TextView textSmoker;
    @Inject.Content
    public TextView textSpecialAssistant;
    @Inject.Content
    public TextView textLuggage;
    @Inject.Content
    public TextView textAirport;
    @Inject.Content
    public TextView textInvoice;
    @Inject.Content
    public TextView textVIP;

    @Inject.Content
    public Button create;

    /**
     * Set to true once the screen is created; because it is static, every instance shares it.
     */
    public static boolean running = false;

    /**
     * The Trip read in loadData and written in saveData; it is null until loadData runs.
     */
    private Trip trip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_trip_options);

        // Only the messaging row gets the exclusive behaviour; the four-argument overload binds
        // the rest as ordinary options.
        bindField(messaging, layoutMessaging, imageMessaging, textMessaging, true);
        bindField(pet, layoutPet, imagePet, textPet);
        bindField(airConditioning, layoutAirConditioning, imageAirConditioning, textAirConditioning);
        bindField(smoker, layoutSmoker, imageSmoker, textSmoker);
        bindField(specialAssistant, layoutSpecialAssistant, imageSpecialAssistant, textSpecialAssistant);
        bindField(luggage, layoutLuggage, imageLuggage, textLuggage);
        bindField(airport, layoutAirport, imageAirport, textAirport);
        bindField(invoice, layoutInvoice, imageInvoice, textInvoice);
        bindField(vip, layoutVIP, imageVIP, textVIP);

        Inject.into(this);
        running = true;

        // loadData needs the checkboxes in place, so it runs after binding and injection.
        loadData();
    }

    /**
     * Two listeners are needed because Android toggles a CheckBox before its click listener runs,
     * but clicks on the row, icon or label toggle nothing. The row listener therefore toggles by
     * hand, and the box listener must not.
     */
    protected void bindField(final CheckBox checkBox, RelativeLayout layout, final ImageView imageView, final TextView textView,
            Boolean isMessaging) {

        // Messaging excludes every other option
        View.OnClickListener onClickListener;
        if (isMessaging) {
            // Toggles messaging, then clears the eight other options whichever way messaging ends
            // up.
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.setChecked(!checkBox.isChecked());

                    pet.setChecked(false);
                    airConditioning.setChecked(false);
                    smoker.setChecked(false);
                    specialAssistant.setChecked(false);
                    luggage.setChecked(false);
                    airport.setChecked(false);
                    invoice.setChecked(false);
                    vip.setChecked(false);
                }
            };
        } else {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: with messaging checked, tapping the pet label shows the warning and
                    // leaves pet unchecked.
                    if (messaging.isChecked()) {
                        showMessage(R.string.invalid_option_for_messaging);
                        checkBox.setChecked(false);
                    } else {
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                }
            };
        }

        // These listeners run after Android has already flipped the box.
        View.OnClickListener onClickListenerCheckBox;
        if (isMessaging) {
            onClickListenerCheckBox = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pet.setChecked(false);
                    airConditioning.setChecked(false);
                    smoker.setChecked(false);
                    specialAssistant.setChecked(false);
                    luggage.setChecked(false);
                    airport.setChecked(false);
                    invoice.setChecked(false);
                    vip.setChecked(false);
                }
            };
        } else {
            onClickListenerCheckBox = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click has just switched this box on, so it is switched back off while
                    // messaging is checked.
                    if (messaging.isChecked()) {
                        showMessage(R.string.invalid_option_for_messaging);
                        checkBox.setChecked(false);
                    }
                }
            };
        }

        // Layout, icon and label share one listener, so a tap on any of the three acts as a tap on
        // the option.
        checkBox.setOnClickListener(onClickListenerCheckBox);
        layout.setOnClickListener(onClickListener);
        imageView.setOnClickListener(onClickListener);
        textView.setOnClickListener(onClickListener);
    }

    protected void bindField(final CheckBox checkBox, RelativeLayout layout, final ImageView imageView, final TextView textView) {
        bindField(checkBox, layout, imageView, textView, false);
    }

    protected void saveData() {
        // The nine flags follow Trip.setOptions' parameter order, which the create-trip
        // controller's loadData also uses.
        trip.setOptions(messaging.isChecked(), pet.isChecked(), airConditioning.isChecked(), smoker.isChecked(), specialAssistant.isChecked(),
                luggage.isChecked(), airport.isChecked(), invoice.isChecked(), vip.isChecked());
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing CreateTripActivity in the task
     * instead of stacking another copy. startActivity only queues the launch, so saveData still
     * updates the trip before that screen runs again.
     */
    protected void saveDataAndBack(Boolean second_step) {
        Intent intent = new Intent(this, CreateTripActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        saveData();

        finish();
    }

    protected void saveDataAndBack() {
        saveDataAndBack(false);
    }

    protected void loadData() {
        this.trip = Trip.getInstance();

        // Each box starts from the trip's current flag, so reopening the screen shows the earlier
        // choices.
        messaging.setChecked(trip.getMessaging());
        pet.setChecked(trip.getPet());
        airConditioning.setChecked(trip.getAirConditioning());
        smoker.setChecked(trip.getSmoker());
        specialAssistant.setChecked(trip.getSpecialAssistant());
        luggage.setChecked(trip.getLuggage());
        airport.setChecked(trip.getAirport());
        invoice.setChecked(trip.getInvoice());
        vip.setChecked(trip.getVIP());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Inject.Listener
    public void create_OnClick(View v) {
        saveDataAndBack();
    }

    /**
     * Back saves the choices just as the create button does, rather than discarding them.
     */
    @Override
    public void onBackPressed() {
        saveDataAndBack();
    }

}
