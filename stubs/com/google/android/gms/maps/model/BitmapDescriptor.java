/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor: the image of a
 * marker, here the drawable resource it was made from (made by BitmapDescriptorFactory).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{resource=0x" + Integer.toHexString(mResourceId) + "}";
    }
}
