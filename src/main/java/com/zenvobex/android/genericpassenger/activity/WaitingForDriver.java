/*
 * Keeps the passenger on a map screen after a trip request until the server reports a driver or a
 * cancellation. onCreate registers the activity with PassengerMessageHandler, connects the socket
 * and, unless it was opened with pendingAction "inTransactionTrip", starts a loop on the main
 * Handler that reconnects or sends a ping with the pickup coordinates. Socket callbacks check the
 * incoming "opid" against opId, stop the loop, update the trip's row through TripDataSource and
 * move to the next screen. The map shows a pickup marker built from the stored trip, plus driver
 * markers that WaitingForDriverController pushes in through refreshDriverMarker.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.backend.activity.DTFragmentActivity;
import com.zenvobex.backend.service.UserProtocol;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.splunk.mint.Mint;
import com.oblania.common.application.CommonSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class WaitingForDriver extends UserFragmentActivity implements LocationListener {

    @Inject.Content
    public Button btnCall;
    @Inject.Content
    public Button btnCancel;
    /**
     * Driver markers keyed by the name given to refreshDriverMarker, which the controller fills
     * with the message's driverNumber; the map is only read and written inside runOnUiThread
     * blocks.
     */
    private final Map<String, Marker> mMarkers = new ConcurrentHashMap<>();
    Handler mH = new Handler();
    /**
     * Set by startSendingMessages and cleared by stopSendingMessages so that a second start does
     * not post the poll runnable twice.
     */
    boolean mPolling = false;
    Integer code = 2021;
    /**
     * Stays null unless the intent carries an "opId" string; every socket callback compares
     * String.valueOf(opId) with the message's "opid".
     */
    Long opId = null;
    boolean result = false;
    private GoogleMap mMap;
    /**
     * Pickup coordinates loaded by getUserCoordinates; they keep their previous values when that
     * lookup fails.
     */
    private Double mUserLatitude;
    private Double mUserLongitude;
    /**
     * Makes onLocationChanged hide the spinner on the first fix only.
     */
    private boolean first_location_found;
    private LatLng mUserLatLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here routes incoming socket messages to this screen, and the poll runnable
        // checks this same registration to decide whether to keep running.
        PassengerMessageHandler.instance().setActivity(this);

        connectSocket();

        if (getIntent().getExtras().getString("opId") != null) {
            // The extra arrives as text, so "42" becomes 42L here.
            opId = Long.valueOf(getIntent().getExtras().getString("opId"));
        }
        setContentView(R.layout.waiting_for_driver);

        Inject.into(this);

        String pendingAction = getIntent().getExtras().getString("pendingAction");

        // Polling is skipped when the screen is opened for a trip that already has a driver
        if (pendingAction == null || !pendingAction.equals("inTransactionTrip")) {
            startSendingMessages();
        }

        mActivityTitleId = R.string.sherlock__profile_menu_waiting_trip;
        // The controller receives taxi position messages and turns them into refreshDriverMarker
        // calls on this activity.
        mController = new WaitingForDriverController(this, dS);

    }

    /**
     * Runs on every onResume, so the pickup coordinates are reloaded each time, while the map
     * itself is fetched and configured only on the first call.
     */
    private void setUpMapIfNeeded() throws JSONException {
        getUserCoordinates();

        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            if (mMap != null) {
                mMap.setMyLocationEnabled(true);
            }

            assert mMap != null;

            mMap.getUiSettings().setZoomControlsEnabled(false);
        }

        // Zero counts as missing, so a stored pickup at latitude 0 or longitude 0 is not drawn.
        if ((mUserLatitude != null) && (mUserLatitude != 0) && (mUserLongitude != 0)) {
            mUserLatLng = new LatLng(mUserLatitude, mUserLongitude);
            addUserMarker("user", mUserLatLng);
        }

        // mUserLatLng is a field, so when the current lookup fails the camera falls back to the
        // position from an earlier resume, if there was one.
        if (mUserLatLng != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mUserLatLng, 14.0f));
        }

        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition position) {
                // Camera changes need no handling.
            }
        });
    }

    /**
     * The marker is built on the calling thread but added on the UI thread; the 0.5/0.5 anchor
     * centres the icon on the point.
     */
    public void addUserMarker(String name, LatLng ll) {
        final MarkerOptions marker = new MarkerOptions()
                .position(ll)
                .icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.ic_map_user))
                .anchor(0.5f, 0.5f);
        runOnUiThread(new Runnable() {
            public void run() {
                mMap.addMarker(marker);
            }
        });

    }

    /**
     * May be called from the controller on any thread, so the map work is posted to the UI thread.
     * The first call for a name adds a marker and caches it, and later calls only move it: "12" at
     * A adds a marker, then "12" at B moves that same marker.
     */
    public void refreshDriverMarker(String name, LatLng ll) {

        final MarkerOptions markerData = new MarkerOptions()
                .position(ll)
                .icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.ic_map_driver))
                .anchor(0.5f, 0.5f);
        runOnUiThread(new Runnable() {
            public void run() {
                Marker taxiMarker = mMarkers.get(name);

                if (taxiMarker == null) {
                    taxiMarker = mMap.addMarker(markerData);
                    mMarkers.put(name, taxiMarker);
                } else {
                    taxiMarker.setPosition(ll);

                }
            }
        });

    }

    /**
     * Reads the trip for the "opId" extra from the local store. A null trip or an unparsable
     * coordinate ends in the catch, which logs it and leaves the fields unchanged.
     */
    protected void getUserCoordinates() {
        try {
            String opid = getIntent().getExtras().getString("opId");

            datasource.open();
            UserProtocol.TripResponse trip = datasource.getTripById(opid);
            datasource.close();

            mUserLatitude = Double.valueOf(trip.placeFromLat);
            mUserLongitude = Double.valueOf(trip.placeFromLng);
        } catch (Exception e) {
            Mint.logException(e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Inject.Listener
    public void btnCall_OnClick(View v) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + getAppPhone()));
        startActivity(callIntent);
    }

    @Inject.Listener
    public void btnCancel_OnClick(View v) {
        // The trip is cancelled only when the dialog reports id 1. cancelTrip returns false when
        // the socket is down, and in that case the no-connection dialog is shown.
        showChoice(getString(R.string.operation_list_cancel_popup_tittle), getString(R.string.operation_list_cancel_popup_message), getString(R.string.operation_list_cancel_popup_success), getString(R.string.operation_list_cancel_popup_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                try {
                    if (id == 1) {
                        if (!cancelTrip()) {
                            noConnectionAlert();
                        }
                    }
                } catch (NumberFormatException e) {
                    Mint.logException(e);
                }
            }
        });
    }

    /**
     * Nothing is needed while the screen waits for a driver.
     */
    public void createTrip(JSONObject respObject) {
        // Nothing to do while waiting for a driver.
    }

    public void cancelTripByCompany(JSONObject respObject) {

        // The cancellation is handled only while the screen is in the foreground and only for this
        // screen's opid; messages for other trips are ignored.
        if (inForeground()) {
            try {
                if (respObject.getString("opid").equals(String.valueOf(opId))) {
                    stopSendingMessages();

                    // A new TripDataSource replaces the shared field, and every later open and
                    // close uses this instance.
                    datasource = new TripDataSource(this);
                    datasource.open();
                    try {
                        datasource.updateStatus(respObject.getString("opid"), Settings.STATUS.canceled);
                    } catch (JSONException e) {
                        Mint.logException(e);
                    }
                    datasource.close();

                    hideSpinner();

                    // The cancellation dialog is skipped when another alert is already showing,
                    // although the trip has already been marked canceled locally.
                    if (!isShowingAlert()) {
                        companyCancelled();
                    }
                }
            } catch (SQLException e) {
                Mint.logException(e);
            } catch (JSONException e) {
                Mint.logException(e);
            }
        }
    }

    public void cancelTripByUser(JSONObject respObject) {

        // Unlike the company path, this one has no foreground check. It goes back to MainActivity
        // with second_step false, and CLEAR_TOP removes the screens stacked above it.
        try {
            if (respObject.getString("opid").equals(String.valueOf(opId))) {
                stopSendingMessages();

                datasource = new TripDataSource(this);
                datasource.open();
                try {
                    datasource.updateStatus(respObject.getString("opid"), Settings.STATUS.canceled);
                } catch (JSONException e) {
                    Mint.logException(e);
                }
                datasource.close();

                hideSpinner();

                Intent intent = new Intent(this, MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("second_step", false);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

            }

        } catch (JSONException e) {
            Mint.logException(e);
        }
    }

    public void inTransactionTrip(JSONObject respObject) {


        // Handles a driver being assigned. If "opid" cannot be read, the error is logged and
        // processing continues as if it matched.
        if (inForeground()) {

            try {
                if (!respObject.getString("opid").equals(String.valueOf(opId))) {
                    return;
                }
            } catch (JSONException e1) {
                Mint.logException(e1);
            }

            stopSendingMessages();

            try {
                datasource.open();
                UserProtocol.TripResponse currentTrip = datasource.getTripById(respObject.getString("opid"));

                // The driver details are stored only when the trip exists locally, but the move to
                // InTransactionOperationActivity happens either way.
                if (currentTrip != null) {
                    TripDto dto = new TripDto();
                    String name = respObject.getString("firstName");
                    String lastname = respObject.getString("lastName");

                    dto.setStatus(Settings.STATUS.assignedTaxi);
                    dto.setId(opId);
                    // The name is blank when either part is the literal string "null": "Ana" with
                    // "null" gives "", while "Ana" with "Ruiz" gives "Ana Ruiz".
                    if (!name.equals("null") && !lastname.equals("null")) {
                        dto.setDriverName(name + " " + lastname);
                    } else {
                        dto.setDriverName("");
                    }

                    dto.setCompanyName(getString(R.string.app_name));
                    dto.setCarNumber(respObject.getString("driverNumber"));
                    dto.setPlateNumber(respObject.getString("plate"));
                    dto.setTimeTravel(respObject.getString("timeEstimated"));
                    dto.setCompanyPhone(getAppPhone());
                    dto.setDriverLatitude(String.valueOf(respObject.getDouble("taxiLat")));
                    dto.setDriverLongitude(String.valueOf(respObject.getDouble("taxiLng")));
                    dto.setDriverEmail(respObject.getString("email"));
                    dto.setPhoneToCall(respObject.getString("phone_to_call"));

                    datasource.updateTripMessage(dto);

                }

                Intent intent = new Intent(this, InTransactionOperationActivity.class);
                intent.putExtra("opId", respObject.getString("opid"));

                startActivity(intent);
            } catch (Exception e) {
                Mint.logException(e);
            } finally {
                datasource.close();
                this.finish();
            }

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This stops the poll runnable so it cannot keep posting itself after the activity is
        // destroyed.
        stopSendingMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setUpMapIfNeeded();
        } catch (JSONException e) {
            Mint.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same cancel confirmation instead of simply leaving the screen.
        btnCancel_OnClick(null);
    }

    /**
     * Each method that uses this store opens it and closes it again; the cancel callbacks replace
     * it with a new instance.
     */
    private TripDataSource datasource = new TripDataSource(this);

    // Pings the server every 10 seconds while this screen is the active one
    Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {

            // When the handler's registered activity is another screen, the loop removes itself
            // and does not repost.
            if (PassengerMessageHandler.instance().getActivity() instanceof WaitingForDriver) {

                code++;

                // While the socket is down, a tick only reconnects; no ping is sent until a later
                // tick finds it connected.
                if (!PassengerMessageHandler.mConnection.isConnected()) {
                    connectSocket();
                } else {
                    datasource.open();
                    UserProtocol.TripResponse currentTrip = datasource.getTripById(opId.toString());
                    datasource.close();
                    // If the trip is gone from the local store, waiting ends and the user returns
                    // to MainActivity.
                    if (currentTrip == null) {
                        stopSendingMessages();
                        Intent intent = new Intent(WaitingForDriver.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    // If a coordinate cannot be parsed it stays 0, so the ping is still sent, for
                    // example with 0,0.
                    double tripLatitude = 0;
                    double tripLongitude = 0;
                    try {
                        tripLatitude = Double.parseDouble(currentTrip.placeFromLat);
                        tripLongitude = Double.parseDouble(currentTrip.placeFromLng);
                    }
                    catch (NumberFormatException e) {
                        Mint.logException(e);
                    }
                    PassengerSocketMessageSender.getInstance(dS).ping(tripLatitude, tripLongitude);
                }

                // Reposted after either branch, so the loop continues until stopSendingMessages
                // runs or the registered activity changes.
                mH.postDelayed(this, CommonSettings.INTERVAL_TIME_PULLING);

            } else {
                mH.removeCallbacks(mPollRunnable);
            }
        }
    };

    private void startSendingMessages() {
        if (!mPolling) {
            // post rather than postDelayed, so the first tick runs right away and the interval
            // applies only from the second tick on.
            mH.post(mPollRunnable);
        }

        mPolling = true;
    }

    private void stopSendingMessages() {
        mPolling = false;
        mH.removeCallbacks(mPollRunnable);
    }

    private boolean cancelTrip() {
        // Polling is stopped before the connection check, so it stays stopped even when this
        // returns false.
        stopSendingMessages();

        // The local status is set to canceled before the cancel message goes out, and only when
        // the socket is connected.
        if (PassengerMessageHandler.mConnection.isConnected()) {
            datasource.open();
            datasource.updateStatus(opId.toString(), Settings.STATUS.canceled);
            datasource.close();
            PassengerSocketMessageSender.getInstance(dS).cancelTrip(opId);
            return true;
        }
        return false;
    }

    private void noConnectionAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.error_no_connection));
        builder.setMessage(getString(R.string.error_no_connection_message));
        // Not cancelable, so the user must pick one of the two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.error_no_connection_accept), new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + getAppPhone()));
                startActivity(callIntent);
            }
        }, 1));

        builder.setNegativeButton(getString(R.string.error_no_connection_decline), new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // With id 1 the negative button places a call; any other id returns to
                // MainActivity and closes this screen.
                if (id == 1) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + getAppPhone()));
                    startActivity(callIntent);
                } else {
                    Intent intent = new Intent(WaitingForDriver.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, 0));

        builder.create();

        builder.show();
    }

    private void companyCancelled() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.error_company_cancelled));
        builder.setMessage(getString(R.string.error_company_cancelled_message));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.error_no_connection_accept), new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Calling the company also closes this screen; the negative button opens the trip
                // history only when id is 0.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + getAppPhone()));
                startActivity(callIntent);
                finish();
            }
        }, 1));

        builder.setNegativeButton(getString(R.string.error_no_connection_decline), new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                if (id == 0) {
                    startActivity(new Intent(WaitingForDriver.this, HistoryActivity.class));
                    finish();
                }
            }
        }, 0));

        builder.create();

        builder.show();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The location is not stored; it only ends the initial spinner.
        if (!first_location_found) {
            hideSpinner();
            first_location_found = true;
        }

    }

    /**
     * Takes the driver details from a dS request rather than from the message. Polling stops only
     * in onResult, so if the request fails the error is shown and pings continue.
     */
    public void inTransactionTripFailConnection(JSONObject respObject) {

        try {
            if (!respObject.getString("opid").equals(String.valueOf(opId))) {
                return;
            }
        } catch (JSONException e1) {
            Mint.logException(e1);
        }


        dS.getInfoForTransaction(opId, new Async.Observer<UserProtocol.DriverStatusInfoResponse>() {

            @Override
            public void onResult(UserProtocol.DriverStatusInfoResponse result) {

                stopSendingMessages();

                try {
                    datasource.open();
                    UserProtocol.TripResponse currentTrip = datasource.getTripById(opId.toString());

                    if (currentTrip != null) {
                        TripDto dto = new TripDto();
                        String name = result.firstName;
                        String lastname = result.lastName;

                        dto.setStatus(Settings.STATUS.assignedTaxi);
                        dto.setId(opId);
                        if (!name.equals("null") && !lastname.equals("null")) {
                            dto.setDriverName(name + " " + lastname);
                        } else {
                            dto.setDriverName("");
                        }

                        dto.setCompanyName(getString(R.string.app_name));
                        dto.setCarNumber(result.driverNumber);
                        dto.setPlateNumber(result.plate);
                        dto.setTimeTravel(result.timeEstimated);
                        dto.setCompanyPhone(getAppPhone());
                        dto.setDriverLatitude(String.valueOf(result.taxiLat));
                        dto.setDriverLongitude(String.valueOf(result.taxiLng));
                        dto.setDriverEmail(result.email);
                        dto.setPhoneToCall(result.phoneToCall);

                        datasource.updateTripMessage(dto);

                    }

                    Intent intent = new Intent(WaitingForDriver.this, InTransactionOperationActivity.class);
                    intent.putExtra("opId", opId.toString());
                    // Only this path passes the "status" extra, filled from the request's state.
                    intent.putExtra("status", result.state);

                    startActivity(intent);
                } catch (Exception e) {
                    Mint.logException(e);
                } finally {
                    datasource.close();
                    finish();
                }
            }

            @Override
            public void onError(Throwable error) {
                showError(error);
            }
        });
    }

}
