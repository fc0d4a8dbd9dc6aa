/*
 * Shows the details of one past trip, which arrives as a serialized HistoryItem in the launching
 * intent. onCreate reads the item. Each onResume fills the text and icon views from it and sets up
 * the map once. The map gets a pickup pin, plus a drop-off pin when the destination has non-zero
 * coordinates, and a camera framed around them. Zoom and scroll gestures are disabled so the view
 * stays fixed. The resend button asks for confirmation, then asks dS to create a new trip from
 * this one's id, and on success returns a result code to the caller and closes.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class HistoryDetailActivity extends UserFragmentActivity {

    @Inject.Content
    public TextView historyPassenger;
    @Inject.Content
    public TextView historyDate;
    @Inject.Content
    public ImageView historyTypeIcon;
    @Inject.Content
    public TextView historyType;
    @Inject.Content
    public TextView historyAddressFrom;
    @Inject.Content
    public TextView historyAddressTo;
    @Inject.Content
    public TextView historyPrice;
    @Inject.Content
    public ImageView historyResend;

    /**
     * Set once in onCreate from the intent extra and read by onResume, initializeMap and the
     * resend callback, all of which assume it is non-null.
     */
    private HistoryItem historyItem;
    /**
     * Null until the first initializeMap call; being non-null afterwards is what stops later
     * resumes from adding the markers and listeners again.
     */
    GoogleMap googleMap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the flag already reads false while the superclass's
        // onCreate runs.
        GO_TO_SPLASH_ON_RESTART = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.history_detail);
        // Cast back from the Serializable extra; HistoryItem and its nested location and user
        // classes are all Serializable, so the whole object graph survives the trip through the
        // intent.
        historyItem = (HistoryItem) getIntent().getSerializableExtra("historyItem");

    }

    @Override
    protected void onResume(){
        super.onResume();
        // Runs before the views are filled; the map is only built on the first resume, and later
        // resumes just refresh the text.
        initializeMap();
        int typeDrawable;
        int typeText;
        // getType gives SCHEDULED whenever an execution time exists, so a scheduled corporate trip
        // still takes the scheduled branch. That branch shows the execution time instead of the
        // creation date and hides the resend button.
        switch (historyItem.getType()){
            case CORPORATE:
                historyDate.setText(historyItem.getCreatedDate());
                typeDrawable = R.drawable.ic_details_corporate;
                typeText = R.string.corporate;
                historyResend.setVisibility(View.VISIBLE);
                break;
            case SCHEDULED:
                historyDate.setText(historyItem.getExecutionTime());
                typeDrawable = R.drawable.ic_details_scheduled;
                typeText = R.string.scheduled;
                historyResend.setVisibility(View.GONE);
                break;
            default:
                historyDate.setText(historyItem.getCreatedDate());
                typeDrawable = R.drawable.ic_details_regular;
                typeText = R.string.regular;
                historyResend.setVisibility(View.VISIBLE);
                break;
        }
        historyTypeIcon.setImageResource(typeDrawable);
        // The string resource is upper-cased in the default locale before display.
        historyType.setText(getString(typeText).toUpperCase());

        historyAddressFrom.setText(historyItem.getPlaceFrom().getStreet());

        String placeTo = historyItem.getPlaceTo().getStreet();
        // An empty destination street is shown as "--".
        historyAddressTo.setText(placeTo.equals("")? "--":placeTo);

        // The currency prefix is joined to String.valueOf of the double, with no rounding or
        // formatting: an amount of 12 shows as the currency followed by "12.0", and 12.5 as
        // "12.5".
        historyPrice.setText(dS.credentials().currency + String.valueOf(historyItem.getAmount()));

        historyPassenger.setText(historyItem.getUser().getFirstName() + " " + historyItem.getUser().getLastName());
    }

    private void initializeMap() {
        if (googleMap == null) {
            // getMap returns the map synchronously; the fragment with id map must come from the
            // history_detail layout set in onCreate.
            googleMap = ((MapFragment) getFragmentManager().findFragmentById(
                    R.id.map)).getMap();
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
            googleMap.getUiSettings().setScrollGesturesEnabled(false);

            double lat;
            double lng;
            MarkerOptions markerFrom;

            lat = historyItem.getPlaceFrom().getLat();
            lng = historyItem.getPlaceFrom().getLng();
            markerFrom = new MarkerOptions()
                    .position(new LatLng(lat, lng));
            markerFrom.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_details_pinpickup));
            googleMap.addMarker(markerFrom);

            MarkerOptions markerTo = null;
            lat = historyItem.getPlaceTo().getLat();
            lng = historyItem.getPlaceTo().getLng();

            // A destination with a latitude or longitude of exactly zero is treated as absent. No
            // drop-off pin is added and markerTo stays null, which selects the single-pin camera
            // below.
            if(lat != 0 && lng != 0) {
                markerTo = new MarkerOptions()
                        .position(new LatLng(lat, lng));
                markerTo.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_details_pindropoff));
                googleMap.addMarker(markerTo);
            }

            // Fit the camera to both markers, falling back to smaller paddings
            if(markerTo != null) {
                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(markerFrom.getPosition())
                        .include(markerTo.getPosition()).build();
                final LatLngBounds finalBounds = bounds;
                // The bounds move is deferred to the first camera-change callback rather than made
                // now, because newLatLngBounds with padding needs the map view to have been laid
                // out.
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        CameraUpdate cameraUpdate = null;
                        // Padding is in pixels. Each smaller padding is tried only if the larger
                        // one threw, and the last attempt animates instead of moving; an exception
                        // from that final attempt is not caught.
                        try {
                            cameraUpdate = CameraUpdateFactory.newLatLngBounds(finalBounds, 200);
                            googleMap.moveCamera(cameraUpdate);
                        } catch (Exception e) {
                            try {
                                cameraUpdate = CameraUpdateFactory.newLatLngBounds(finalBounds, 100);
                                googleMap.moveCamera(cameraUpdate);
                            } catch (Exception e2) {
                                cameraUpdate = CameraUpdateFactory
                                        .newLatLngBounds(finalBounds, 50);
                                googleMap.animateCamera(cameraUpdate);
                            }
                        }
                        // Removing the listener makes the fit happen once; otherwise every camera
                        // move, including the one just made here, would trigger another fit.
                        googleMap.setOnCameraChangeListener(null);
                    }
                });
            } else {
                // With only a pickup pin, the camera animates to it at zoom 14.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(markerFrom.getPosition())
                        .zoom(14)
                        .build();
                googleMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));
            }

            // Consume marker clicks so no info window is shown
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker p) {
                    return true;
                }
            });
        }
    }

    @Inject.Listener
    public void historyResend_OnClick(View v){
        showChoice(getString(R.string.order_again), getString(R.string.do_you_want_to_exit_yes), getString(R.string.do_you_want_to_exit_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing is sent unless the callback receives which equal to 1; any other value
                // does nothing.
                if(which == 1) {
                    showSpinner();
                    // The spinner stays up until one of the two observer callbacks hides it.
                    dS.createTripWithOtherTrip(historyItem.getId(), new Async.Observer<Void>() {
                        @Override
                        public void onResult(Void result) {
                            hideSpinner();
                            // Success hands RESEND_TRIP_RESULT_CODE back to the calling activity
                            // and closes this screen; on error the user stays here with only a log
                            // entry.
                            setResult(HistoryActivity.RESEND_TRIP_RESULT_CODE);
                            finish();
                        }

                        @Override
                        public void onError(Throwable error) {
                            Log.i("RESULT", "NOK");
                            hideSpinner();
                        }
                    });
                }
            }
        });
    }

}
