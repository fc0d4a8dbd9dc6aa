/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate: a camera move, made by
 * CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera to the map's current
 * position and size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /** The position after this move, from the map's current one. */
    abstract CameraPosition apply(GoogleMap map, CameraPosition current);
}
