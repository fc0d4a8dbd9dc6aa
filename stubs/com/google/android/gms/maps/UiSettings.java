/*
 * Stand-in for Google Maps' com.google.android.gms.maps.UiSettings: the map's control and gesture
 * switches, kept as plain flags (the stand-in map draws no controls).
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mZoomControlsEnabled = true;
    private boolean mCompassEnabled = true;
    private boolean mZoomGesturesEnabled = true;
    private boolean mScrollGesturesEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        mZoomGesturesEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        mScrollGesturesEnabled = enabled;
    }
}
