/*
 * Holds a geocoding reply as Gson reads it from JSON, matching keys to field names, so snake_case
 * names such as address_components must stay as they are. The list getters return a new empty list
 * where the JSON gave null, so callers can walk the results, their address components and each
 * component's types without null checks; status and the two names stay null when absent.
 */
package com.zenvobex.backend.converter;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of a geocoding reply: its status ("OK", "ZERO_RESULTS", ...) and its results, each
 * with the components of its address.
 */
public class GeoLocationResult {

    private String status;
    private List<GeoLocationResultEntry> results = new ArrayList<GeoLocationResultEntry>();

    public String getStatus() {
        return status;
    }

    public List<GeoLocationResultEntry> getResults() {
        return results != null ? results : new ArrayList<GeoLocationResultEntry>();
    }

    public static class GeoLocationResultEntry {

        private List<AddressComponent> address_components = new ArrayList<AddressComponent>();

        public List<AddressComponent> getAddress_components() {
            return address_components != null ? address_components : new ArrayList<AddressComponent>();
        }
    }

    public static class AddressComponent {

        private String long_name;
        private String short_name;
        private List<String> types = new ArrayList<String>();

        public String getLong_name() {
            return long_name;
        }

        public String getShort_name() {
            return short_name;
        }

        public List<String> getTypes() {
            return types != null ? types : new ArrayList<String>();
        }
    }
}
