/*
 * Runs the passenger screen for a trip that is under way. It reads the trip from the local trip
 * database using the opId extra, fills in the driver, car and pickup views, and draws the pickup
 * point and the driver on a map. A self-rescheduling runnable on mH keeps the socket alive: each
 * tick it either reconnects or pings. onCreate and onResume register this activity with
 * PassengerMessageHandler, and its public methods (inTransactionTrip, finishTrip, canceledTrip,
 * showDriverAt, showSms, showNotification, resendTrip) turn status updates into database writes,
 * view changes or navigation. Every database access opens the datasource, uses it and closes it
 * again.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.backend.activity.DTFragmentActivity;
import com.zenvobex.backend.service.UserProtocol;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.splunk.mint.Mint;
import com.oblania.common.application.CommonSettings;
import com.oblania.common.trip.SmsType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.android.tools.Quick;
import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class InTransactionOperationActivity extends UserFragmentActivity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

    /**
     * All instances share this one request. It is only issued from onConnected, and its updates
     * only serve to hide the spinner on the first fix.
     */
    private static final LocationRequest REQUEST =
            LocationRequest.create()
                    .setInterval(5000)         // 5 seconds
                    .setFastestInterval(16)    // 16 ms
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    private GoogleMap mMap;
    private LocationClient mLocationClient;
    /**
     * Pickup coordinates from the stored trip, not the device position. They stay null until
     * getUserCoordinates parses them, and they are what the poll ping sends.
     */
    private Double mUserLatitude;
    private Double mUserLongitude;
    public static boolean mMapIsTouched;
    private boolean mTripStatusChanged;
    /**
     * Read from the trip DTO in onCreate only when there is no pendingAction extra; the dialog's
     * call-company button passes it to the controller.
     */
    private String phoneToCall;

    /**
     * Each run either reconnects the socket or pings it, then posts itself again, so the loop
     * continues until stopPolling removes the pending callback.
     */
    Runnable mPollRunnable = new Runnable() {

        @Override
        public void run() {
            if (!PassengerMessageHandler.mConnection.isConnected()) {
                connectSocket();
            } else {
                PassengerSocketMessageSender.getInstance(dS).ping(mUserLatitude, mUserLongitude);
            }
            // The repost happens in both branches, so while the socket is down a reconnect is
            // retried once per INTERVAL_TIME_PULLING.
            mH.postDelayed(this, CommonSettings.INTERVAL_TIME_PULLING);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume calls startPolling as well; the mPolling guard keeps the second call from
        // posting a duplicate runnable.
        startPolling();
        PassengerMessageHandler.instance().setActivity(this);
        setContentView(R.layout.in_transaction_operation);
        // Maps each state to the view shown in it. travelingToDestination gets a new detached
        // View, so switching to that state does nothing visible except hide
        // travelingToOriginButtons.
        buttonSets = Quick.map
                (State.travelingToOrigin, travelingToOriginButtons,
                        State.travelingToDestination, new View(this)
                );
        // Sets mOpId and currentTrip before anything below reads them. On failure mOpId is left
        // unset.
        readOpId(this.getIntent());
        switchTo(State.travelingToOrigin);
        // When a pendingAction extra is present, the driver and pickup views are not filled and
        // phoneToCall stays null.
        String pendingAction = this.getIntent().getExtras().getString("pendingAction");
        if (pendingAction == null) {
            datasource.open();
            UserProtocol.TripResponse trip = datasource.getTripById(this.getIntent().getExtras().getString("opId"));
            UserProtocol.TaxiResponse driver = trip.taxista;

            TripDto dto = datasource.getTripDtoById(getIntent().getExtras().getString("opId"));
            String driverFullName = dto.getDriverName();
            // Only the name is cut, with no marker added: a 25-character name keeps its first 20
            // characters. The pickup address below keeps 22 characters and gets " ..." appended.
            if (driverFullName.length() > 20) driverFullName = driverFullName.substring(0, 20);
            this.driverName.setText(driverFullName);
            this.plateNumber.setText(dto.getPlateNumber());
            // The car number from the trip's taxi record is preferred; the DTO's copy is the
            // fallback when that record is null.
            if (driver != null) {
                this.carNumber.setText(driver.numeroMovil);
            } else {
                this.carNumber.setText(dto.getCarNumber());
            }
            String pickUpAddr = trip.placeFrom;
            if (pickUpAddr.length() > 22)
                pickUpAddr = pickUpAddr.substring(0, 22) + " ...";
            this.pickUpAddress.setText(pickUpAddr);
            this.estimatedTime.setText(trip.timeTravel + " MIN");
            // The photo arrives asynchronously. A non-null bitmap is scaled to 125x125 before
            // display, and a null result leaves the image view unchanged.
            dS.getDriverPhoto(dto.getDriverEmail(), new Async.Observer<Bitmap>() {
                @Override
                public void onResult(Bitmap result) {
                    driverPhoto = (ImageView) findViewById(R.id.driverPhoto);
                    if (result != null) {
                        result = Bitmap.createScaledBitmap(result, 125, 125, true);
                        driverPhoto.setImageBitmap(result);
                    }
                }

                @Override
                public void onError(Throwable ex) {
                    ex.printStackTrace();
                }
            });
            phoneToCall = dto.getPhoneToCall();
            mActivityTitleId = R.string.sherlock_in_transaction_tittle;
            currentTrip = trip;
            datasource.close();
        }
        // Reads the trip again, this time for the pickup latitude and longitude used by the pings
        // and the map.
        this.getUserCoordinates();
        String status = this.getIntent().getExtras().getString("status");

        // The checks use contains and run in a fixed order, so the first token found wins.
        // finishTrip may call finish(), but onCreate still runs to the end and creates the
        // controller.
        if (status != null) {
            if (status.contains(Settings.STATUS.inTransaction)) {
                inTransactionTrip();
            } else if (status.contains(Settings.STATUS.holdingUser)) {
                holdingUser();
            } else if (status.contains(Settings.STATUS.canceled)) {
                canceledTrip();
            } else if (status.contains(Settings.STATUS.completed)) {
                finishTrip();
            }
        }
        // Created last, with currentTrip, which is null if readOpId failed to load the trip.
        mController = new InTransactionOperationActivityController(this, dS, currentTrip);
    }

    /**
     * Any failure (missing extras, missing trip, a non-numeric coordinate) is only logged to Mint,
     * and the coordinates keep their previous values, possibly null.
     */
    protected void getUserCoordinates() {
        try {
            Bundle extras = this.getIntent().getExtras();
            datasource.open();
            UserProtocol.TripResponse trip = datasource.getTripById(extras.getString("opId"));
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
        // Polling runs from onCreate or onResume until onStop, so it continues while the activity
        // is paused but still visible.
        stopPolling();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            setUpMapIfNeeded();
        } catch (JSONException e) {
            Mint.logException(e);
            e.printStackTrace();
        }
        // The client is built once and reconnected on each resume; onPause disconnects it, which
        // also ends its location updates.
        setUpLocationClientIfNeeded();
        mLocationClient.connect();
        // finishTrip clears the handler's activity, so resuming registers this one again.
        PassengerMessageHandler.instance().setActivity(this);
        startPolling();
    }

    public void onTripStatusChanged() {
        mTripStatusChanged = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
    }

    /**
     * Fetches the GoogleMap only once, then on every call redraws the user marker and centres the
     * camera at zoom 16. The assert is only checked when assertions are enabled.
     */
    private void setUpMapIfNeeded() throws JSONException {
        this.getUserCoordinates();
        if (mMap == null) {
            mMap = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map)).getMap();
            if (mMap != null) {
                mMap.setMyLocationEnabled(true);
            }

            assert (mMap != null);
            mMap.getUiSettings().setZoomControlsEnabled(false);
        }
        // A latitude or longitude of exactly 0 is treated as missing, so no user marker is drawn
        // for it.
        if (mUserLatitude != null && mUserLatitude != 0 && mUserLongitude != 0) {
            mUserLatLng = new LatLng(mUserLatitude, mUserLongitude);
            remove("user");
            addUser("user", mUserLatLng);
        }
        // mUserLatLng survives from earlier calls, so the camera still moves to the last good
        // pickup point when the current coordinates are unusable.
        if (mUserLatLng != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mUserLatLng, 16);
            mMap.moveCamera(update);
        }
    }

    private void setUpLocationClientIfNeeded() {
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(
                    getApplicationContext(),
                    this,  // ConnectionCallbacks
                    this); // OnConnectionFailedListener
        }
    }

    /**
     * Screen phases: buttons for reaching the pickup point, then travel to the destination.
     */
    enum State {
        travelingToOrigin, travelingToDestination
    }

    public void MotionDown(MotionEvent ev) {
    }

    public void ActionMove(MotionEvent ev) {
    }

    public void MotionPointerUp(MotionEvent ev) {
    }

    public void MotionPointerDown(MotionEvent ev) {
    }

    public void MotionUp(MotionEvent ev) {
    }

    /**
     * Location updates only serve to hide the spinner on the first fix. Later fixes are ignored
     * and do not move any marker.
     */
    private boolean first_location_found = false;

    @Override
    public void onLocationChanged(Location location) {
        if (!first_location_found) {
            hideSpinner();
            first_location_found = true;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        mLocationClient.requestLocationUpdates(REQUEST, this);
    }

    @Override
    public void onDisconnected() {
    }

    @Inject.Content public Button arrivedAtOrigin;
    @Inject.Content public TextView carNumber;
    @Inject.Content public TextView driverName;
    @Inject.Content public TextView plateNumber;
    @Inject.Content public TextView estimatedTime;
    @Inject.Content public TextView pickUpAddress;
    @Inject.Content public ImageButton smsButton;
    @Inject.Content public Button arrivedAtDestination;
    @Inject.Content public Button cancel;
    @Inject.Content public View travelingToOriginButtons;
    /**
     * Not injected; it is looked up inside the photo callback when the bitmap arrives.
     */
    ImageView driverPhoto;

    /**
     * The last state passed to switchTo. showNotification calls show() directly, so it can change
     * the views without updating this field.
     */
    State mTripState;

    void switchTo(State s) {
        mTripState = s;
        switch (s) {
            case travelingToOrigin:
                show(s);
                break;
            case travelingToDestination:
                show(s);
                break;
            default:
                break;
        }
    }

    private Map<State, View> buttonSets;

     /**
      * Makes only the view mapped to currentState visible and sets every other entry to GONE. A
      * state with no entry hides them all.
      */
     void show(State currentState) {
        for (Map.Entry<State, View> entry : buttonSets.entrySet()) {
            State state = entry.getKey();
            View view = entry.getValue();
            view.setVisibility(state == currentState ? View.VISIBLE : View.GONE);
        }
    }

    private TripDataSource datasource = new TripDataSource(this);

    /**
     * Polling stops first so the runnable cannot reconnect the socket after it is disconnected
     * below.
     */
    void goToMyTrips() {
        stopPolling();
        this.startActivity(new Intent(this, HistoryActivity.class));
        if(PassengerMessageHandler.mConnection.isConnected()) {
            PassengerMessageHandler.mConnection.disconnect();
        }
        finish();
    }

    /**
     * Acts only while the socket is connected. It marks the local record canceled, sends the
     * cancel and leaves for the history screen. It returns false when the socket is disconnected,
     * and the caller then shows noConnectionAlert.
     */
    private boolean cancelTrip() {
        showSpinner(getString(R.string.trip_activity_cancel_trip));
        boolean result = false;
        if (PassengerMessageHandler.mConnection.isConnected()) {
            datasource.open();
            datasource.updateStatus(mOpId.toString(), Settings.STATUS.canceled);
            datasource.close();
            PassengerSocketMessageSender.getInstance(dS).cancelTrip(mOpId);
            goToMyTrips();
            result = true;
        }
        hideSpinner();
        return result;
    }

    @Inject.Listener
    public void arrivedAtOrigin_OnClick(View v) {
        // Only sends the on-board message. The screen changes when inTransactionTrip or
        // showNotification runs.
        setInTransactionTrip();
    }

    @Inject.Listener
    public void smsButton_OnClick(View v) {
        showSmsSelector();
    }

    /**
     * The dialog is shown before the findViewById calls because its inflated buttons can only be
     * found after show(). Each button sends one predefined SmsType through the controller, except
     * call-company, which dials phoneToCall, and every button closes the dialog.
     */
    private void showSmsSelector() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.send_message_dialog, null));
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.findViewById(R.id.smsOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyController().sendSms(mOpId, SmsType.OK);
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.smsWait).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyController().sendSms(mOpId, SmsType.WAIT);
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.smsOnMyWay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyController().sendSms(mOpId, SmsType.ON_MY_WAY);
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.smsWaiting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyController().sendSms(mOpId, SmsType.WAITING);
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.callCompany).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyController().call(phoneToCall);
                dialog.cancel();
            }
        });

    }

    /**
     * When disconnected, this only starts a reconnect; the on-board message is not queued, so it
     * needs another tap.
     */
    private void setInTransactionTrip() {
        if(PassengerMessageHandler.instance().isConnected()) {
            PassengerSocketMessageSender.getInstance(dS).passengerOnBoard(mOpId);
        } else {
            connectSocket();
        }
    }

    /**
     * Same pattern as setInTransactionTrip: a finish request is sent only while connected, and
     * otherwise only a reconnect is attempted.
     */
    private void setCompleteTrip() {
        if(PassengerMessageHandler.mConnection.isConnected()) {
            PassengerSocketMessageSender.getInstance(dS).finishTrip(mOpId);
        } else {
            connectSocket();
        }
    }

    @Inject.Listener
    public void arrivedAtDestination_OnClick(View v) {
        setCompleteTrip();
    }

    @Inject.Listener
    public void cancel_OnClick(View v) {
        // The trip is canceled only when the listener receives id 1; any other id just closes the
        // prompt.
        showChoice(getString(R.string.operation_list_cancel_popup_tittle), getString(R.string.operation_list_cancel_popup_message), getString(R.string.operation_list_cancel_popup_success), getString(R.string.operation_list_cancel_popup_cancel), new Dialog.OnClickListener() {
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
                    sendBug(e);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes through the cancel prompt instead of leaving the screen directly.
        cancel.performClick();
    }

    /**
     * Unlike onCreate, this compares whole strings with equals. Either in-transaction status shows
     * the destination views without hiding the SMS button. completed closes the screen and drops
     * the socket.
     */
    public void showNotification(Bundle bundle) {
        String status = bundle.getString("status");
        if (status.equals(Settings.STATUS.inTransactionTaxi) || status.equals(Settings.STATUS.inTransaction)) {
            show(State.travelingToDestination);
        }
        if (status.equals(Settings.STATUS.completed)) {
            finish();
            if(PassengerMessageHandler.mConnection.isConnected()) {
                PassengerMessageHandler.mConnection.disconnect();
            }
        }
    }

    /**
     * With both pending extras present, opid is read from the JSON parameters as an int and
     * widened, so {"opid":42} gives mOpId 42. Otherwise the opId string extra is parsed. The
     * pending extras come from getIntent(), while opId comes from the intent argument.
     */
    public void readOpId(Intent intent) {
        try {
            Bundle extras = getIntent().getExtras();
            String pendingAction = extras
                    .getString("pendingAction");
            String pendingActionParameters = extras
                    .getString("pendingActionParameters");
            if (pendingAction != null && pendingActionParameters != null) {
                this.mOpId = (long) (new JSONObject(pendingActionParameters)
                        .getInt("opid"));
            } else {
                this.mOpId = Long.valueOf(intent.getExtras().getString("opId"));
            }
            datasource.open();
            this.currentTrip = datasource.getTripById(String.valueOf(mOpId));
            datasource.close();
        } catch (Exception e) {
            Mint.logException(e);
        }
    }

    /**
     * Records the in-transaction status locally, hides the SMS button and moves to the destination
     * state.
     */
    public void inTransactionTrip() {
        onTripStatusChanged();
        datasource.open();
        datasource.updateStatus(mOpId.toString(), Settings.STATUS.inTransaction);
        datasource.close();
        smsButton.setVisibility(View.GONE);
        switchTo(State.travelingToDestination);
    }

    /**
     * After marking the trip completed, a rating containing GOOD or BAD leads to MainActivity. Any
     * other rating, or none, unregisters from the handler and opens the rating screen with opId as
     * a long extra.
     */
    public void finishTrip() {
        onTripStatusChanged();
        datasource.open();
        datasource.updateStatus(mOpId.toString(), Settings.STATUS.completed);
        UserProtocol.TripResponse experience = datasource.getTripById(String.valueOf(mOpId));
        if(experience.rating != null && (experience.rating.contains("GOOD") || experience.rating.contains("BAD"))) {
            this.startActivity(new Intent(this, MainActivity.class));
            this.finish();
        } else {
            PassengerMessageHandler.instance().setActivity(null);
            Intent intent = new Intent(this, CalificationActivity.class);
            intent.putExtra("opId", mOpId);
            startActivity(intent);
            finish();
        }
        // Runs after the navigation calls above, because finish() does not end this method.
        datasource.close();
    }

    /**
     * Only shows the message and sets the flag; the screen state does not change.
     */
    public void holdingUser() {
        showMessage(R.string.holding_user);
        onTripStatusChanged();
    }

    /**
     * Set by readOpId, then replaced in onCreate when there is no pendingAction extra.
     */
    UserProtocol.TripResponse currentTrip = null;

    /**
     * The dialog appears only while in the foreground and when no other alert is showing, so
     * repeated cancel notices do not stack dialogs.
     */
    public void canceledTrip() {
        onTripStatusChanged();
        if (inForeground()) {
            if (!isShowingAlert()) {
                companyCancelled();
            }
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Accept dials the app phone through
     * ACTION_CALL and closes the screen; the decline listener opens the history screen only when
     * it receives id 0.
     */
    private void companyCancelled() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.error_company_cancelled));
        builder.setMessage(this.getString(R.string.error_company_cancelled_message));
        builder.setCancelable(false);
        builder.setPositiveButton(this.getString(R.string.error_no_connection_accept), new DTFragmentActivity.AlertListener(
                new Dialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + getAppPhone()));
                        startActivity(callIntent);
                        finish();
                    }

                }, 1));
        builder.setNegativeButton(this.getString(R.string.error_no_connection_decline), new DTFragmentActivity.AlertListener(new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (id == 0) {
                    InTransactionOperationActivity.this.startActivity(new Intent(InTransactionOperationActivity.this, HistoryActivity.class));
                    finish();
                }
            }
        }, 0));
        builder.create();
        builder.show();
    }

    /**
     * Created during activity construction on the main thread, so the poll runnable runs on the UI
     * thread.
     */
    Handler mH = new Handler();
    boolean mPolling = false;

    /**
     * The flag is set after the check, so only the first of several consecutive calls posts the
     * runnable.
     */
    private void startPolling() {
        if (!mPolling) {
            mH.post(mPollRunnable);
        }
        mPolling = true;
    }

    private void stopPolling() {
        mH.removeCallbacks(mPollRunnable);
        mPolling = false;
    }

    /**
     * Accept dials the app phone. The decline listener dials if it receives id 1 and otherwise
     * closes the screen.
     */
    private void noConnectionAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.error_no_connection));
        builder.setMessage(this.getString(R.string.error_no_connection_message));
        builder.setCancelable(false);
        builder.setPositiveButton(this.getString(R.string.error_no_connection_accept), new DTFragmentActivity.AlertListener(
                new Dialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + getAppPhone()));
                        startActivity(callIntent);
                    }

                }, 1));
        builder.setNegativeButton(this.getString(R.string.error_no_connection_decline), new DTFragmentActivity.AlertListener(new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (id == 1) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + getAppPhone()));
                    startActivity(callIntent);
                } else {
                    finish();
                }
            }
        }, 0));
        builder.create();
        builder.show();
    }

    /**
     * The source of truth for redrawing, keyed "user" and "driver". It keeps MarkerOptions rather
     * than Marker handles, so markers cannot be removed one at a time.
     */
    private final Map<String, MarkerOptions> mMarkers = new ConcurrentHashMap<String, MarkerOptions>();
    private LatLng mUserLatLng = null;
    private boolean mIsFirstTimeShowingDriver = true;

    /**
     * The options are stored before the UI-thread post. The 0.6 vertical anchor differs from the
     * driver's centred 0.5.
     */
    private void addUser(String key, LatLng location) {
        final MarkerOptions marker = new MarkerOptions()
                .position(location)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_user)).anchor(0.5f, 0.6f);
        mMarkers.put(key, marker);

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMap.addMarker(marker);
            }
        });
    }

    private void addDriver(String key, LatLng location) {
        final MarkerOptions marker = new MarkerOptions()
                .position(location)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_driver)).anchor(0.5f, 0.5f);
        mMarkers.put(key, marker);

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMap.addMarker(marker);
            }
        });
    }

    /**
     * Removing one key clears the whole map and re-adds every remaining entry. The map entry is
     * removed first, so the redraw leaves it out.
     */
    private void remove(String key) {
        mMarkers.remove(key);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMap.clear();
                for (MarkerOptions mo : mMarkers.values()) {
                    mMap.addMarker(mo);
                }
            }
        });
    }

    /**
     * Replaces the driver marker each time. The fit-both zoom runs until it first succeeds:
     * newLatLngBounds throws IllegalStateException before the map is laid out, and the flag then
     * stays true so the next position update retries.
     */
    public void showDriverAt(double latitude, double longitude) {
        onTripStatusChanged();
        LatLng driverPosition = new LatLng(latitude, longitude);
        remove("driver");
        addDriver("driver", driverPosition);
        if (mIsFirstTimeShowingDriver) {
            try {
                zoomToShow(driverPosition, mUserLatLng);
                mIsFirstTimeShowingDriver = false;
            } catch (java.lang.IllegalStateException e) {
                Mint.logException(e);
                e.printStackTrace();
            }
        }
    }

    //Zoom to fit both user and driver on screen
    private void zoomToShow(LatLng driver, LatLng user) {
        // With no user position the bounds hold only the driver; padding is 10 pixels on each
        // edge.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(driver);
        if (user != null) builder.include(user);
        LatLngBounds bounds = builder.build();
        int padding = 10;
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mMap.animateCamera(cu);
    }

    /**
     * The code is compared with SmsType names. An unrecognised code leaves the message empty but
     * still shows the dialog, and choice 1 reopens the selector so the passenger can reply.
     */
    public void showSms(String code) {
        String title = getString(R.string.driver_says);
        String message = "";
        if (code.equals(SmsType.ON_MY_WAY.toString())) {
            message = getString(R.string.on_my_way);
        }

        if (code.equals(SmsType.OK.toString())) {
            message = getString(R.string.ok_login);
        }
        if (code.equals(SmsType.WAIT.toString())) {
            message = getString(R.string.wait_ten_min);
        }
        if (code.equals(SmsType.WAITING.toString())) {
            message = getString(R.string.i_am_waiting);
        }
        String answer = getString(R.string.answer);
        String close = getString(R.string.close);

        showChoice(title, message, answer, close, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 1) {
                    showSmsSelector();
                }
            }
        });
    }

    /**
     * Only acts in the foreground: it hands the message's opid to WaitingForDriver and closes this
     * screen. A missing opid is only logged.
     */
    public void resendTrip(JSONObject jsonMessage) {
        try {
            if (inForeground()) {
                Bundle bundle = new Bundle();
                bundle.putString("opId", jsonMessage.getString("opid"));
                Intent intent = new Intent(this, WaitingForDriver.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        } catch (JSONException e) {
            Mint.logException(e);
        }
    }

    /**
     * Casts the inherited mController, which onCreate sets to this activity's controller.
     */
    private InTransactionOperationActivityController getMyController() {
        return (InTransactionOperationActivityController) mController;
    }
}
