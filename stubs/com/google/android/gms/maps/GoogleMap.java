/*
 * Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap. Nothing is rendered: the map
 * keeps its camera position and its markers. moveCamera/animateCamera change the position at
 * once; as with the library, the OnCameraChangeListener hears of it afterwards, posted on the main
 * looper (the listener set at that moment gets the position current at that moment), and also once
 * when the map's view is first laid out with a non-zero size. One map belongs to each
 * SupportMapFragment/MapFragment, whose view gives it its size.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;
    /** Colour of the placeholder view of the map fragments. */
    static final int PLACEHOLDER_COLOR = 0xFFD6D6D6;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private CameraPosition mPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
    private OnCameraChangeListener mCameraChangeListener;
    private OnMarkerClickListener mMarkerClickListener;
    private boolean mMyLocationEnabled;
    private boolean mCameraChangePending;
    private View mView;
    private boolean mLaidOut;

    GoogleMap() {
    }

    /** Gives the map its view: the map takes its size from it and reports its first layout. */
    void attachTo(View view) {
        mView = view;
        mLaidOut = false;
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (v == mView && !mLaidOut && v.getWidth() > 0 && v.getHeight() > 0) {
                    mLaidOut = true;
                    notifyCameraChange();
                }
            }
        });
    }

    int getViewWidth() {
        return mView == null ? 0 : mView.getWidth();
    }

    int getViewHeight() {
        return mView == null ? 0 : mView.getHeight();
    }

    float getViewDensity() {
        return mView == null ? 1f : mView.getResources().getDisplayMetrics().density;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public CameraPosition getCameraPosition() {
        return mPosition;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update);
    }

    public void animateCamera(CameraUpdate update) {
        changeCamera(update);
    }

    private void changeCamera(CameraUpdate update) {
        CameraPosition next = update.apply(this, mPosition);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        mPosition = new CameraPosition.Builder().target(next.target).zoom(zoom).tilt(next.tilt).build();
        notifyCameraChange();
    }

    private void notifyCameraChange() {
        if (mCameraChangePending) {
            return;
        }
        mCameraChangePending = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCameraChangePending = false;
                OnCameraChangeListener listener = mCameraChangeListener;
                if (listener != null) {
                    listener.onCameraChange(mPosition);
                }
            }
        });
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        synchronized (mMarkers) {
            mMarkers.add(marker);
        }
        return marker;
    }

    public void clear() {
        synchronized (mMarkers) {
            mMarkers.clear();
        }
    }
}
