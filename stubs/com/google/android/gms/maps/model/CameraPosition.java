/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.CameraPosition: where a map looks
 * (target point, zoom level, tilt in degrees), made with its Builder.
 */
package com.google.android.gms.maps.model;

/**
 * Has no bearing and no equals or hashCode, so positions compare by identity, unlike the library's
 * value class.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;

    private CameraPosition(LatLng target, float zoom, float tilt) {
        if (target == null) {
            throw new NullPointerException("null camera target");
        }
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
    }

    public static final class Builder {
        private LatLng mTarget;
        private float mZoom;
        private float mTilt;

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        public Builder tilt(float tilt) {
            mTilt = tilt;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom, mTilt);
        }
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + "}";
    }
}
