/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationClient, over the
 * platform LocationManager (so tests set locations through Robolectric's ShadowLocationManager).
 * connect() reports onConnected on the main looper; getLastLocation() is the LocationManager's last
 * known location from GPS, else network, else passive (null if none); requestLocationUpdates
 * registers with the LocationManager (GPS and network for PRIORITY_HIGH_ACCURACY, network and
 * passive otherwise) and forwards each location to the listener on the main looper;
 * disconnect() removes this client's requests.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {

    private static final String TAG = "LocationClient";

    private final Context mContext;
    private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
    /**
     * Kept but never called in this stub; the library reports a failed connection to
     * onConnectionFailed.
     */
    private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;
    private final Map<LocationListener, android.location.LocationListener> mRequests =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean mConnecting;
    private boolean mConnected;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        mContext = context;
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return; // disconnected in the meantime
                }
                mConnecting = false;
                mConnected = true;
                mCallbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
        LocationManager manager = locationManager();
        for (android.location.LocationListener platformListener : mRequests.values()) {
            manager.removeUpdates(platformListener);
        }
        mRequests.clear();
    }

    /**
     * Reads the platform providers' last fixes, GPS first, rather than the fused location the
     * library returns.
     */
    public Location getLastLocation() {
        LocationManager manager = locationManager();
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER};
        for (String provider : providers) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            } catch (RuntimeException e) {
                Log.d(TAG, "no last location from " + provider + ": " + e);
            }
        }
        return null;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        if (!mConnected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
        LocationManager manager = locationManager();
        android.location.LocationListener previous = mRequests.remove(listener);
        if (previous != null) {
            manager.removeUpdates(previous);
        }
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        String[] providers = request.mPriority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        for (String provider : providers) {
            try {
                // Passes only the request's interval, with no minimum distance. The fastest
                // interval is ignored here, while the library uses it to cap how often updates
                // arrive.
                manager.requestLocationUpdates(provider, request.mInterval, 0f, platformListener,
                        Looper.getMainLooper());
            } catch (RuntimeException e) {
                Log.d(TAG, "no updates from " + provider + ": " + e);
            }
        }
        mRequests.put(listener, platformListener);
    }

    private LocationManager locationManager() {
        return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }
}
