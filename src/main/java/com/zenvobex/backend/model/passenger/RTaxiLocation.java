/*
 * Holds a coordinate pair narrowed from Double to Float; a null argument throws
 * NullPointerException.
 */
package com.zenvobex.backend.model.passenger;

public class RTaxiLocation {

    public Float lat;
    public Float lng;

    public RTaxiLocation(Double lat, Double lng) {
        this.lat = lat.floatValue();
        this.lng = lng.floatValue();
    }

}
