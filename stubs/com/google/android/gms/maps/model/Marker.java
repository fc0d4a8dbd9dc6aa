/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Marker: a marker placed on a
 * GoogleMap, holding a copy of the options it was added with; setPosition moves it.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private volatile LatLng mPosition;
    private final BitmapDescriptor mIcon;
    private final float mAnchorU;
    private final float mAnchorV;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        if (options.mPosition == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        mPosition = options.mPosition;
        mIcon = options.mIcon;
        mAnchorU = options.mAnchorU;
        mAnchorV = options.mAnchorV;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        mPosition = position;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String toString() {
        return "Marker{position=" + mPosition + ", icon=" + mIcon + ", anchor=(" + mAnchorU + ","
                + mAnchorV + ")}";
    }
}
