/*
 * User model that extends UserInfo with account flags, locale settings, a currency and a profile
 * picture. Both constructors write the inherited identity fields directly.
 */
package com.zenvobex.backend.model.passenger;

import android.graphics.Bitmap;

import com.oblania.common.users.UserInfo;

public class Credentials extends UserInfo {

    public Bitmap picture;
    public boolean is_cc;
    public boolean hasDestinationRequired;
    public boolean hasMobilePayments;
    public String lang;
    public String timeZone;
    public String adminCode;

    public String countryCode;
    public String country;
    public String currency;
    public boolean useAdminCode;

    /**
     * Sets the inherited email, password, rtaxi, id and rtaxiId plus every added flag and locale
     * field from the arguments; picture is left null.
     */
    public Credentials(String email, String password, String rtaxi,
                       String id, String rtaxiId,boolean is_cc,
                       boolean hasDestinationRequired, boolean hasMobilePayments,
                       String lang, String timeZone, String adminCode, String countryCode,
                       String country, String currency, boolean useAdminCode) {

        super();
        this.email = email;
        this.password = password;
        this.rtaxi = rtaxi;
        this.id = id;
        this.rtaxiId = rtaxiId;

        this.is_cc = is_cc;
        this.hasDestinationRequired = hasDestinationRequired;
        this.hasMobilePayments = hasMobilePayments;

        this.lang = lang;
        this.timeZone = timeZone;
        this.adminCode = adminCode;

        this.countryCode = countryCode;
        this.country = country;
        this.currency = currency;
        this.useAdminCode = useAdminCode;

    }

    /**
     * Sets only email, password and rtaxi; the added booleans stay false and the other added
     * fields, picture included, stay null.
     */
    public Credentials(String email, String password, String rtaxi) {
        super();
        this.email = email;
        this.password = password;
        this.rtaxi = rtaxi;
    }

    /**
     * Both name setters write fields declared in UserInfo, not in this class.
     */
    public void setFirstName(String firstname){
        this.firstName = firstname;
    }

    public void setLastName(String lastname){
        this.lastName = lastname;
    }

    public Bitmap getPicture(){
        return picture;
    }

    public void setPicture(Bitmap pic){
        this.picture = pic;
    }

}
