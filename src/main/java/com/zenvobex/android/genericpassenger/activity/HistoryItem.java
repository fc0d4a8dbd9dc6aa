/*
 * Holds one trip record for the history screens: pickup and drop-off locations, the fare, the
 * passenger, and a creation date and optional execution time stored as raw strings. The date
 * getters reformat the stored strings on every call. The trip type is not stored but derived from
 * which fields are set. The class is Serializable so it can travel in an intent extra.
 */
package com.zenvobex.android.genericpassenger.activity;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryItem implements Serializable {

    /**
     * Input is a 24-hour timestamp; output uses an abbreviated month name and a 12-hour clock with
     * an AM/PM marker, both in the default locale.
     */
    private static final String DATE_FORMAT_INPUT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_FORMAT_OUTPUT = "MMM d yyyy, hh:mm a";

    public enum TYPES {REGULAR, CORPORATE, SCHEDULED}

    public static class HistoryItemLocation implements Serializable{
        private String street;
        private double lat;
        private double lng;

        public String getStreet() {
            return street;
        }

        public HistoryItemLocation setStreet(String street) {
            this.street = street;
            return this;
        }

        public double getLat() {
            return lat;
        }

        public HistoryItemLocation setLat(double lat) {
            this.lat = lat;
            return this;
        }

        public double getLng() {
            return lng;
        }

        public HistoryItemLocation setLng(double lng) {
            this.lng = lng;
            return this;
        }
    }

    public static class HistoryItemUser implements Serializable{
        private String firstName;
        private String lastName;
        /**
         * Defaults to false, so a user built without setIsCC counts as non-corporate in getType.
         */
        private boolean isCC = false;

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public boolean isCC() {
            return isCC;
        }

        public HistoryItemUser setIsCC(boolean isCC) {
            this.isCC = isCC;
            return this;
        }
    }

    private int id;
    private HistoryItemLocation placeFrom;
    private HistoryItemLocation placeTo;
    private String createdDate;
    private double amount;
    private HistoryItemUser user;
    private String executionTime;

    public int getId() {
        return id;
    }

    /**
     * Most setters return this so a record can be built in one chained expression; setUser and
     * setExecutionTime return void and must be called separately.
     */
    public HistoryItem setId(int id) {
        this.id = id;
        return this;
    }

    public HistoryItemLocation getPlaceFrom() {
        return placeFrom;
    }

    public HistoryItem setPlaceFrom(HistoryItemLocation placeFrom) {
        this.placeFrom = placeFrom;
        return this;
    }

    public HistoryItemLocation getPlaceTo() {
        return placeTo;
    }

    public HistoryItem setPlaceTo(HistoryItemLocation placeTo) {
        this.placeTo = placeTo;
        return this;
    }

    // Falls back to the current date when the input can't be parsed
    private String reformatDate(String dateToParse){
        SimpleDateFormat inputFormat = new SimpleDateFormat(DATE_FORMAT_INPUT);
        // Starting from the current time is what provides that fallback: the value is replaced
        // only when parsing succeeds.
        Date date = new Date();
        try {
            date = inputFormat.parse(dateToParse);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat outputFormat=new SimpleDateFormat(DATE_FORMAT_OUTPUT);
        return outputFormat.format(date);
    }

    /**
     * Returns the reformatted text, not the stored string; setCreatedDate expects the input
     * pattern.
     */
    public String getCreatedDate() {
        return reformatDate(createdDate);
    }

    public HistoryItem setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
        return this;
    }

    public double getAmount() {
        return amount;
    }

    public HistoryItem setAmount(double amount) {
        this.amount = amount;
        return this;
    }

    /**
     * Checked in order: a non-null executionTime means SCHEDULED even for a corporate user, then
     * the user's isCC flag picks CORPORATE, else REGULAR. When executionTime is null the user must
     * be set, since its flag is read.
     */
    public HistoryItem.TYPES getType() {
        return (this.executionTime != null) ? HistoryItem.TYPES.SCHEDULED :
                user.isCC ? HistoryItem.TYPES.CORPORATE :
                        HistoryItem.TYPES.REGULAR;
    }

    public HistoryItemUser getUser() {
        return user;
    }

    public void setUser(HistoryItemUser user) {
        this.user = user;
    }

    /**
     * Reformatted through reformatDate on each call; the detail screen only calls this for SCHEDULED
     * items, where executionTime is non-null.
     */
    public String getExecutionTime() {
        return reformatDate(executionTime);
    }

    public void setExecutionTime(String executionTime) {
        this.executionTime = executionTime;
    }
}
