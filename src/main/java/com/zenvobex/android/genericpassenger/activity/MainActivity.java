/*
 * Lets the passenger pick a trip origin or destination by panning a map. Each camera move
 * reverse-geocodes the map centre through dS, keeps the first result in mMarkedLocation and shows
 * its thoroughfare. Tapping the address bar then asks for a street number, saves the point into
 * the Trip singleton and opens CreateTripActivity. The "second_step" extra switches between origin
 * and destination mode. onResume connects the location client, registers location updates and
 * starts a Handler loop that pings or reconnects the socket, and onPause undoes all three.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvobex.android.MainMySupportMapFragment;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.android.genericpassenger.sqlite.trip.ProgrammedTripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.android.genericpassenger.views.Sidebar;
import com.zenvobex.backend.Geo;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.service.UserProtocol;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.splunk.mint.Mint;
import com.oblania.common.application.CommonSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class MainActivity extends UserFragmentActivity implements
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, AddressDisplayer {

    private static final String LOG_TAG = "MAIN_ACTIVITY";

    public final static String PUSH_NOTIFICATION_MESSAGE = "PUSH_NOTIFICATION_MESSAGE";

    /**
     * Id given to the street-number EditText so StreetNumberConfirmListener can find it inside the
     * dialog with findViewById.
     */
    private static final int TEXT_ID = 0;
 	/**
 	 * Static flag set to true in onCreate and never cleared in this class.
 	 */
 	public static boolean running;
 	public static boolean mMapIsTouched = false;

	private LocationClient mLocationClient;
	private GoogleMap mMap;
	/**
	 * Target of the most recent camera change; saveData copies its coordinates into the trip
	 * rather than the geocoded Address coordinates.
	 */
	private LatLng mapCenter;
	@Inject.Content
	public LinearLayout addressBackground;
	@Inject.Content
	public ImageView addressButton;
	@Inject.Content
	public TextView addressText;
	@Inject.Content
	public TextView calle;


	/**
	 * Both helpers get this activity as context at construction; every use below opens the
	 * database, does one operation and closes it again.
	 */
	ProgrammedTripDataSource progTripdb = new ProgrammedTripDataSource(this);
	TripDataSource tripdb = new TripDataSource(this);

    @Inject.Content
    public LinearLayout lytHowTo;

    /**
     * Created when the activity is constructed, so mPollRunnable runs on the main thread; mPolling
     * records whether the loop is currently scheduled.
     */
    Handler mH = new Handler();
    boolean mPolling = false;
    /**
     * Street of the last geocoding result. It is cleared on each camera move, so an old street is
     * not offered while the new lookup is pending.
     */
    private String mLastKnownThoroughfare;
    /**
     * Mirrors the address bar's state so hideBackground only calls hideLinearLayout when the state
     * actually changes.
     */
    private boolean background_is_visible = true;
    /**
     * Set by the first location update; locationServicesDisabled clears it so the next update
     * again reveals the address bar and re-enables the my-location layer.
     */
    private boolean firstLocationFound = false;
    // Reconnects the socket if needed, otherwise pings the server with the marked position every 10 seconds
    Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            // When the socket is down this tick only reconnects; the ping waits for a later tick.
            if(!PassengerMessageHandler.mConnection.isConnected()){
                connectSocket();
            } else {
                // With no marked location, or one lacking either coordinate, the ping carries 0,0.
                double lat=0;
                double lng=0;

                if (mMarkedLocation != null && mMarkedLocation.hasLatitude() && mMarkedLocation.hasLongitude()){
                    lat=mMarkedLocation.getLatitude();
                    lng=mMarkedLocation.getLongitude();
                }
                PassengerSocketMessageSender.getInstance(dS).ping(lat,lng);
            }
            // Reposts itself, so the loop keeps running until stopPolling removes the callback.
            mH.postDelayed(this, CommonSettings.INTERVAL_TIME_PULLING);
        }
    };

    ActionBarDrawerToggle mDrawerToggle;

    /**
     * First geocoded Address for the map centre; null until a lookup returns a non-empty list, and
     * addressButton_OnClick does nothing while it is null.
     */
    private Address mMarkedLocation;
    private Menu mOptionsMenu;
    private boolean mIsChoosingDestination = false;
    private Sidebar sidebar;
    private boolean howToVisible = false;
    /**
     * Best fix chosen so far by LocationUpdater; getLocation returns it when no provider has a
     * cached fix.
     */
    private Location lastKnownLocation = null;
    private LocationUpdater locationListener = null;
    private Context context = this;

    private MainActivityController getMyController() {
        return (MainActivityController) mController;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so it already holds false while the superclass's
        // onCreate runs.
        GO_TO_SPLASH_ON_RESTART = false;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.drawer_main);
        // Registers this activity with the message handler singleton; onResume repeats the call
        // each time the activity returns.
        PassengerMessageHandler.instance().setActivity(this);
        running = true;
        Bundle b = getIntent().getExtras();

        // The next programmed trip is read whenever any extras exist, but the dialog appears only
        // if the "programmedTrip" extra is true and a trip is stored. A missing extra reads as
        // false.
        if (b != null){
            Boolean ptrip = getIntent().getExtras().getBoolean("programmedTrip");
            progTripdb.open();
            TripDto trip = progTripdb.getNextProgrammedTrip();
            progTripdb.close();
            if (ptrip && trip != null){
                retrieveProgrammedTrip(trip);
            }
        }
        // Push registration runs only when checkPlayServices passes. A null or empty stored
        // registration id starts registerInBackground.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(context, MainActivity.class.getSimpleName());

            if (regid == null || regid.equals("")){
                registerInBackground();
            }
        } else {
            Log.i(LOG_TAG, "No valid Google Play Services APK found.");
        }

        Intent intent = getIntent();
        // A push message text passed in through the extra is shown at once; null or empty text is
        // ignored.
        String msgtxt = (String) intent.getSerializableExtra(PUSH_NOTIFICATION_MESSAGE);
        if(msgtxt != null && !msgtxt.equals("")){
            showMessage(msgtxt);
        }



		// initMapMarker writes to addressText and addressButton, so it is called after
		// Inject.into(this).
		Inject.into(this);
        initMapMarker(getIntent().getExtras());
        mController = new MainActivityController(this, dS);

        SharedPreferences prefs = getSharedPreferences(
                "com.mycompany.myAppName", Context.MODE_PRIVATE);

        // On the first launch the how-to overlay is shown and the flag is stored, so later
        // launches skip it.
        if (prefs.getBoolean("firstrun", true)) {
            hideHowTo(false);
            prefs.edit().putBoolean("firstrun", false).commit();
        }



        sidebar = this.getSidebar();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent); // override old intent for future use
        handleIntent(intent);
    }

    /**
     * Routes new intents. ACTION_SEARCH hands the query to the controller, "show" centres the map
     * on the "address" Parcelable, and any other intent re-reads origin or destination mode from
     * its extras.
     */
    private void handleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = bundle.getString(SearchManager.QUERY);
            getMyController().onAddressSearched(query);
        } else if ("show".equals(intent.getAction())) {
            Address address = bundle.getParcelable("address");
            goToAddress(address);
        } else {
            initMapMarker(bundle);
        }
    }

    /**
     * A null bundle or a missing "second_step" means origin mode. The search view is collapsed
     * only when the menu already exists; on first creation onCreateOptionsMenu collapses it
     * itself.
     */
    private void initMapMarker(Bundle bundle) {
        mIsChoosingDestination = bundle != null && bundle.getBoolean("second_step");
        if (mIsChoosingDestination) {
            addressText.setText(getString(R.string.destination_address));
            addressButton.setImageResource(R.drawable.ic_map_destination);
        } else {
            addressText.setText(getString(R.string.origin_address));
            addressButton.setImageResource(R.drawable.ic_map_user);
        }

        if (mOptionsMenu != null) {
            MenuItem searchItem = mOptionsMenu.findItem(R.id.action_search);
            MenuItemCompat.collapseActionView(searchItem);
        }

    }

    /**
     * Handles geocoding matches for a searched address. Zero matches show a message, one animates
     * the map to it, and two or more open ChooseAddressActivity with the list and the current
     * mode, then finish this activity. The action is set to "show" first, so onConnected no longer
     * recentres on the device position.
     */
    @Override
    public void showPossibleAddresses(ArrayList<Address> addresses) {
        this.getIntent().setAction("show");
        switch (addresses.size()) {
            case 0:
                showMessage(R.string.address_not_found);
                break;
            case 1:
                goToAddress(addresses.get(0));
                break;
            default:
                Intent intent = new Intent(this, ChooseAddressActivity.class);
                intent.putExtra("addresses", addresses);
                intent.putExtra("is_choosing_destination", mIsChoosingDestination);
                startActivity(intent);
                finish();
        }
    }

    /**
     * The mPolling check keeps repeated onResume calls from posting a second copy of the runnable,
     * which would double the ping rate.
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
    @Override
    public void onStop() {
        // The controller is stopped before the superclass's onStop.
        getMyController().onStop();
        super.onStop();
    }



    /**
     * Offers to request the stored programmed trip. Button 0 only deletes it from the
     * programmed-trip table. Button 1 copies it into the trip table with status programmed,
     * deletes it from the programmed table and shows a toast. Either answer therefore removes it,
     * so it is offered once.
     */
    private void retrieveProgrammedTrip(final TripDto trip) {
        showChoice(
                getString(R.string.programmed_trip_alert),
                getString(R.string.programmed_trip_alert_message) + " " + trip.getPlaceFrom() + " " + trip.getPlaceFromStreetNumber() + "?",
                getString(R.string.programmed_trip_alert_yes),
                getString(R.string.programmed_trip_alert_no),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        if (which == 0) {
                            //If user chooses no, just delete the trip
                            progTripdb.open();
                            progTripdb.deleteTrip(trip.getId().toString());
                            progTripdb.close();
                        }

                        if (which == 1) {
                            //If user chooses yes, ask for trip
                            tripdb.open();
                            tripdb.createTrip(trip);
                            // The status is written after createTrip, so the row exists when it is
                            // updated.
                            tripdb.updateStatus(trip.getId().toString(),
                                    com.zenvobex.android.genericpassenger.Settings.STATUS.programmed);
                            tripdb.close();
                            // Delete trip from ProgTrip table
                            progTripdb.open();
                            progTripdb.deleteTrip(trip.getId().toString());
                            progTripdb.close();
                            Toast.makeText(MainActivity.this, R.string.programmed_trip_alert_toast, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private void setAlarmForProgrammedTrip(TripDto trip) {

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 10);
        Intent intent = new Intent(this, WaitingForDriver.class);
        intent.putExtra("opId", trip.getId().toString());
        PendingIntent pIntent = PendingIntent.getActivity(this,
                12345,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pIntent);
    }

    @Override
	protected void onResume() {
        // The map is set up before mLocationClient.connect, because onConnected may call
        // moveMapToCurrentLocation, which uses mMap.
        super.onResume();
        PassengerMessageHandler.instance().setActivity(this);
        setUpLocationClientIfNeeded();
		setUpMapIfNeeded();
		mLocationClient.connect();
        getLocation();
        startPolling();
	}

	@Override
	protected void onPause() {
		// Releases what onResume acquired: the client connection, the location updates (the
		// listener object is kept for reuse) and the poll loop.
		super.onPause();
        if (mLocationClient != null){
            mLocationClient.disconnect();
        }
        if (locationListener != null) {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
        }
        stopPolling();

    }

	/**
	 * Sets up the map if it has not already been instantiated, and registers
	 * the camera change listener that looks up the address at the map center.
	 * <p>
	 * Called from {@link #onResume()} so that it runs whenever the activity
	 * comes back to the foreground.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			MainMySupportMapFragment mFrag = ((MainMySupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map));
			// setMyLocationEnabled is called only when the fragment returned a map.
			mMap = mFrag.getMap();
			if (mMap != null) {
				mMap.setMyLocationEnabled(true);

			}

			assert mMap != null;
			mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.getUiSettings().setCompassEnabled(false);

            // On first map creation, a "show" intent centres on its address; otherwise the map
            // goes to the controller's last known position.
            if ("show".equals(this.getIntent().getAction())){
                Bundle bundle = this.getIntent().getExtras();
                Address address = bundle.getParcelable("address");
                goToAddress(address);
            } else {
				moveMapToCurrentLocation();
			}
		}


		// Registered on every call, replacing any earlier listener. Each camera move shows the
		// searching label, clears the remembered street and geocodes the new centre.
		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				calle.setText(getString(R.string.searching));
                mLastKnownThoroughfare = "";
				mapCenter = position.target;
				lookUpAddress(mapCenter);

			}
		});
	}

	@Inject.Listener
	public void addressBackground_OnClick(View v) {
		addressButton_OnClick(v);
	}

	private void goToAddress(Address address) {
		// Zoom 16 and tilt 60 match moveMapToCurrentLocation, so searched and current positions
		// look the same.
		LatLng addressPosition = new LatLng(address.getLatitude(),	address.getLongitude());
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(addressPosition).zoom(16).tilt(60)
				.build();
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	private void moveMapToCurrentLocation() {
        LatLng latLng = getMyController().getLastPosition();
        // With no last position from the controller the camera stays where it is.
        if (latLng != null){

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng).zoom(16).tilt(60)
                    .build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        GO_TO_SPLASH_ON_RESTART = false;
    }

    /**
     * Registers locationListener with the enabled providers and returns an immediate fix. Network
     * is tried first; GPS updates are requested only when network is off or had no cached fix. For
     * example, with both enabled and a cached network fix, only network updates are requested and
     * that fix is returned. With neither enabled, a dialog is shown and lastKnownLocation
     * (possibly null) is returned. Exceptions are logged through Mint and also fall through to
     * that fallback.
     */
    public Location getLocation() {
        Location location = null;

        if (locationListener == null) {
            locationListener = new LocationUpdater();
        }

        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
            Boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);


            if (!isGPSEnabled && !isNetworkEnabled) {
                showChoice(
                        getString(R.string.location_services_disabled),
						getString(R.string.location_services_disabled_yes),
						getString(R.string.location_services_disabled_no),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(android.content.DialogInterface dialog, int which) {
								// Only button 1 opens the system location settings; the other
								// button just closes the dialog.
								if (which == 1) {
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                                }
                            }
                        });
                locationServicesDisabled();

            } else {
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, CommonSettings.GEO.MIN_TIME_DELTA_MS, CommonSettings.GEO.MIN_DIST_DELTA_MTS, locationListener);
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                if (isGPSEnabled) {
                    if (location == null) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, CommonSettings.GEO.MIN_TIME_DELTA_MS, CommonSettings.GEO.MIN_DIST_DELTA_MTS, locationListener);
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }
                locationServicesEnabled();
            }
        } catch (Exception ex) {
            Mint.logException(ex);
        }

        if (location == null && lastKnownLocation != null) {
            location = lastKnownLocation;
        }

        return location;
    }

    /**
     * Turns off the my-location layer and hides the spinner. Clearing firstLocationFound lets
     * locationChanged redo its first-fix work once services return.
     */
    public void locationServicesDisabled() {
        this.firstLocationFound = false;

        if (mMap != null) {
            mMap.setMyLocationEnabled(false);
        }

        hideSpinner();
    }

    public void locationServicesEnabled() {

    }

    /**
     * Acts only on the first update after start or after services were disabled, revealing the
     * address bar, hiding the spinner and turning the my-location layer on.
     */
    public void locationChanged() {
        if (!this.firstLocationFound) {
			hideBackground(false);
			hideSpinner();
			this.firstLocationFound = true;
            mMap.setMyLocationEnabled(true);
        }
    }

    protected void hideBackground(boolean should_hide) {
        // The test is true when the requested state differs from the current one. For example,
        // with the bar visible, hideBackground(true) hides it and sets the flag to false, and a
        // second hideBackground(true) does nothing.
        if (should_hide == background_is_visible) {
            hideLinearLayout(should_hide, addressBackground);
            background_is_visible = !should_hide;
        }
    }

    public void MotionDown (MotionEvent ev ) {
    }

    /**
     * Dragging hides the address bar, and MotionUp shows it again once the finger lifts.
     */
    public void ActionMove (MotionEvent ev ) {
        hideBackground(true);
    }

    public void MotionPointerUp (MotionEvent ev ) {
    }

    public void MotionPointerDown (MotionEvent ev ) {
    }
	
	public void MotionUp (MotionEvent ev ) {
		hideBackground(false);


	}
	
	@Inject.Listener
	public void addressButton_OnClick(View v) {
        // Does nothing until a geocoding result exists, and also when localizeAddressPrompt
        // returns null because no street is known.
        if (mMarkedLocation != null) {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);



            final EditText input = localizeAddressPrompt(alert);
            if (input != null){

                // The empty listener only makes the positive button appear; its real handler is
                // attached after show().
                alert.setPositiveButton(getString(R.string.dilag_create_trip_accept), new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                });


                final AlertDialog dialog = alert.create();
                dialog.show();
                // Once the number field gains focus, the soft keyboard is forced visible.
                input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            dialog.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });

                // Replacing the button's own click listener after show() bypasses the dialog's
                // automatic dismissal, so the dialog stays open when the number is empty.
                Button theButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                theButton.setOnClickListener(new StreetNumberConfirmListener(dialog, input.getId()));


            }
        }


    }

    /**
     * For country code "CO" the dialog needs a non-empty street and shows only the street with the
     * full title. Elsewhere it shows the street plus the postal code when both are non-null, or
     * else the street alone when non-empty. With no usable street it returns null before creating
     * the input; otherwise it attaches an EditText with id TEXT_ID.
     */
    private EditText localizeAddressPrompt(AlertDialog.Builder alert) {
        EditText input = null;

        if (mMarkedLocation.getCountryCode().equals("CO")) {
            if (mLastKnownThoroughfare == null || mLastKnownThoroughfare.equals("")) {
                return input;
            }
            alert.setMessage( mLastKnownThoroughfare);
            alert.setTitle(getString(R.string.dilag_create_trip_title_full));

        } else {
            if (mLastKnownThoroughfare != null && mMarkedLocation.getPostalCode() != null) {
                // For example, street "Main" and postal code "1234" give the message "Main 1234",
                // because parseStreetNumber returns the postal code.
                alert.setMessage(mLastKnownThoroughfare + " " + parseStreetNumber(mMarkedLocation));
            } else if (mLastKnownThoroughfare != null && !mLastKnownThoroughfare.equals("")) {
                alert.setMessage(mLastKnownThoroughfare);
            } else {
                return input;
            }

            alert.setTitle(getString(R.string.dilag_create_trip_tittle));

            // The title is switched to the alternative string when the session's rtaxi value
            // contains that substring.
            if (dS.credentials().rtaxi.contains("tuvsud")) {
                alert.setTitle(getString(R.string.dilag_create_trip_tittle_alternative));
            }
        }

        input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        input.setId(TEXT_ID);
        alert.setView(input);
        return input;

    }

    private String parseStreetNumber(Address address) {
        return address.getPostalCode();
    }


	/**
	 * Reverse-geocodes through dS, passing the coordinates as strings. Only the first result is
	 * used. A null or empty reply leaves the previous mMarkedLocation and the searching label
	 * unchanged. An error hides the spinner and shows the error.
	 */
	public void lookUpAddress(LatLng latLong) {
		dS.geocodeGoogle(String.valueOf(latLong.latitude), String.valueOf(latLong.longitude), new Async.Observer<UserProtocol.AddressGoogleResponse>() {

			@Override
			public void onError(Throwable ex) {
				hideSpinner();
				showError(ex);
			}

			@Override
			public void onResult(UserProtocol.AddressGoogleResponse addresses) {
				if (addresses != null && !addresses.retList.isEmpty()) {
					mMarkedLocation = addresses.retList.get(0);


					String thoroughfare = mMarkedLocation.getThoroughfare();
					calle.setText(thoroughfare);
					mLastKnownThoroughfare = thoroughfare;

				}
			}
		});

	}

	private void setUpLocationClientIfNeeded() {
		// Created once and reused; onResume connects it and onPause disconnects it.
		if (mLocationClient == null)
			mLocationClient = new LocationClient(getApplicationContext(), this, this);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so initMapMarker can collapse the search view on later intents.
		mOptionsMenu = menu;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_action_bar, menu);
		initAddressSearcher(menu);

		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Points the search view at this activity's searchable configuration and starts it collapsed.
	 */
	private void initAddressSearcher(Menu menu) {
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		MenuItemCompat.collapseActionView(searchItem);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu action first dismisses the how-to overlay.
        if (howToVisible) {
            hideHowTo(true);
        }

		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		} else if (super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}


    /*
        A "trip" object is a singleton that holds the origin and destination chosen on this screen.
     */

	public void clearData(){
		Trip.clear();
	}
	
	/**
	 * The dialog text becomes the street number. Destination mode saves street, number,
	 * coordinates and the Address. Origin mode also saves the city (the admin area), country code
	 * and country name. Both modes take coordinates from mapCenter.
	 */
	public void saveData(EditText input) {

        Trip trip = Trip.getInstance();

		if (this.mIsChoosingDestination) {

			trip.getAddressTo().setStreet(mLastKnownThoroughfare);
			
			trip.getAddressTo().setStreetNumber(input.getText().toString());
			trip.getAddressTo().setLatitude(mapCenter.latitude);
			trip.getAddressTo().setLongitude(mapCenter.longitude);
			trip.getAddressTo().setAddress(mMarkedLocation);
		} else {
			trip.getAddressFrom().setStreet(mLastKnownThoroughfare);
			trip.getAddressFrom().setStreetNumber(input.getText().toString());
			trip.getAddressFrom().setCityCode(mMarkedLocation.getAdminArea());
			trip.getAddressFrom().setCountryCode(mMarkedLocation.getCountryCode());
			trip.getAddressFrom().setCountryName(mMarkedLocation.getCountryName());
			trip.getAddressFrom().setLatitude(mapCenter.latitude);
			trip.getAddressFrom().setLongitude(mapCenter.longitude);
			trip.getAddressFrom().setAddress(mMarkedLocation);
		}
	}

	/**
	 * Handles the positive button. An empty number shows a short message and leaves the dialog
	 * open. Otherwise it saves the data, starts CreateTripActivity, dismisses the dialog and
	 * finishes this activity.
	 */
	class StreetNumberConfirmListener implements View.OnClickListener {
		private final AlertDialog dialog;

		public StreetNumberConfirmListener(AlertDialog dialog,int textId) {
			this.dialog = dialog;
			
		}

		@Override
		public void onClick(View v) {
			EditText input = (EditText) dialog.findViewById(TEXT_ID);

			if (input.getText().length() == 0) {
                MainActivity.this.showMessage(R.string.error_create_trip_street_number_empty, Toast.LENGTH_SHORT);
            } else {
				MainActivity.this.saveData(input);
				Intent intent = new Intent(MainActivity.this, CreateTripActivity.class);
				MainActivity.this.startActivity(intent);
				dialog.dismiss();
                MainActivity.this.finish();
            }
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
        // When the intent is showing a searched address, the map is not moved back to the device
        // position.
        if (!"show".equals(this.getIntent().getAction())){
            moveMapToCurrentLocation();
        }
	}
	
	/**
	 * Registers for push messages off the main thread and stores the returned id in the session
	 * through dS. An IOException is logged and leaves the stored id untouched. The result message
	 * is not used, because onPostExecute is empty.
	 */
	public void registerInBackground() {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm.register("GCM_SENDER_ID_PLACEHOLDER");
					msg = "Device registered, registration ID=" + regid;

                    // Save the registration id in the session
                    dS.setRegistration(regid);
                    dS.saveSession();
				} catch (IOException ex) {
					Mint.logException(ex);
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(Object msg) {
			}
		}.execute(null, null, null);
	}

    @Inject.Listener
    public void lytHowTo_OnClick(View v){
        if (howToVisible){
            hideHowTo(true);
            showMessage(R.string.move_the_map);
        }
    }

    /**
     * Keeps howToVisible in step with the overlay's actual visibility.
     */
    public void hideHowTo(Boolean should_hide) {
        howToVisible = !should_hide;
        hideLinearLayout(should_hide, lytHowTo);
    }

	/**
	 * Each update keeps whichever of the new and previous fixes Geo.pickBest prefers, using the
	 * time and accuracy thresholds, then calls locationChanged, which only acts on the first fix.
	 */
	class LocationUpdater implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            lastKnownLocation = Geo.pickBest(location, lastKnownLocation, CommonSettings.GEO.SIG_TIME_DELTA_MS, CommonSettings.GEO.SIG_ACC_DELTA_MTS);
            locationChanged();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the sidebar. In destination mode it returns to CreateTripActivity.
        // Otherwise it asks to exit, and button 1 clears the trip, moves the task to the
        // background and finishes.
        if ( this.sidebar.isVisible()){
            this.sidebar.hide();
        } else if (mIsChoosingDestination) {
            Intent intent = new Intent(MainActivity.this, CreateTripActivity.class);
            MainActivity.this.startActivity(intent);
            MainActivity.this.finish();
        } else {
            showChoice(
                    getString(R.string.do_you_want_to_exit),
                    getString(R.string.do_you_want_to_exit_yes),
                    getString(R.string.do_you_want_to_exit_no),
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            if (which == 1) {
                                MainActivity.this.clearData();
                                moveTaskToBack(true);
                                finish();
                            }
                        }
                    });
        }
    }

    @Override
	public boolean onSearchRequested () {
		// Opens the search UI with an empty app-data bundle and returns true to show the request
		// was handled.
		Bundle appData = new Bundle();
		startSearch(null, false, appData, false);
		return true;
	}
}
