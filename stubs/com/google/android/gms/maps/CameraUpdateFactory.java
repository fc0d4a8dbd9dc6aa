/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdateFactory. newLatLngBounds
 * works as in the library: the zoom is the largest at which the bounds fit into the map's view
 * less the padding (Web Mercator, 256 dp tiles), and applying it throws IllegalStateException when
 * the map view has not been laid out yet or is too small for the padding.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * These factory methods work here without any maps initialisation; the library throws until the
 * maps have been initialised.
 */
public final class CameraUpdateFactory {

    private static final double MAX_MERCATOR_LATITUDE = 85.05112878;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map, CameraPosition current) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map, CameraPosition current) {
                return new CameraPosition.Builder().target(latLng).zoom(zoom).tilt(current.tilt).build();
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map, CameraPosition current) {
                int width = map.getViewWidth();
                int height = map.getViewHeight();
                if (width <= 0 || height <= 0) {
                    throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet"
                            + " occured for the map view.");
                }
                if (width - 2 * padding <= 0 || height - 2 * padding <= 0) {
                    throw new IllegalStateException("View size is too small after padding is applied.");
                }
                double widthDp = (width - 2 * padding) / map.getViewDensity();
                double heightDp = (height - 2 * padding) / map.getViewDensity();

                double south = mercatorY(bounds.southwest.latitude);
                double north = mercatorY(bounds.northeast.latitude);
                double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
                if (lngSpan < 0) {
                    lngSpan += 360.0;
                }
                double latFraction = (north - south) / (2 * Math.PI);
                double lngFraction = lngSpan / 360.0;

                double zoom = GoogleMap.MAX_ZOOM;
                if (latFraction > 0) {
                    zoom = Math.min(zoom, log2(heightDp / 256.0 / latFraction));
                }
                if (lngFraction > 0) {
                    zoom = Math.min(zoom, log2(widthDp / 256.0 / lngFraction));
                }
                zoom = Math.max(GoogleMap.MIN_ZOOM, zoom);

                LatLng center = new LatLng(
                        Math.toDegrees(2 * Math.atan(Math.exp((north + south) / 2)) - Math.PI / 2),
                        bounds.southwest.longitude + lngSpan / 2);
                return new CameraPosition.Builder().target(center).zoom((float) zoom).build();
            }
        };
    }

    private static double mercatorY(double latitude) {
        double lat = Math.max(-MAX_MERCATOR_LATITUDE, Math.min(MAX_MERCATOR_LATITUDE, latitude));
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
