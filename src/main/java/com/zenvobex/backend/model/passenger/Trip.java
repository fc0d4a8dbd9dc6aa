/*
 * Parcelable model of the trip being requested: comments, driver preferences, nine option flags,
 * origin and destination addresses, a scheduled date and an amount. A lazily created shared
 * instance lets screens build one trip step by step until clear discards it. writeToParcel and the
 * Parcel constructor must list the fields in the same order, and the addresses travel in
 * TripAddress's own Parcelable form.
 */
package com.zenvobex.backend.model.passenger;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Trip implements Parcelable{

    private String comments;

    private int driverRating;
    private int driverLanguage;

    private boolean mMessaging;
    private boolean mPet;
    private boolean mAirConditioning;

    private boolean mSmoker;
    private boolean mSpecialAssistant;
    private boolean mLuggage;

    private boolean mAirport;
    private boolean mInvoice;
    private boolean mVIP;

    private TripAddress addressFrom;
    private TripAddress addressTo;
    private Date programmedDate;
    private Double amount;

    /**
     * Shared instance; getInstance creates it on demand, clear drops it, and nothing here
     * synchronizes access.
     */
    private static Trip _instance;

    public static Trip getInstance(){
        if (_instance == null) {
            _instance = new Trip();
        }
        return _instance;
    }

    /**
     * The next getInstance call then returns a fresh Trip with default values; references already
     * held keep the old object.
     */
    public static void clear() {
        _instance = null;
    }

    /**
     * Options start false and comments empty; addresses, date and amount start null, and the two
     * int preferences start at 0.
     */
    public Trip(){
        comments = "";
        mMessaging = false;
        mPet = false;
        mAirConditioning = false;

        mSmoker = false;
        mSpecialAssistant = false;
        mLuggage = false;

        mAirport = false;
        mInvoice = false;
        mVIP = false;
    }

    /**
     * Never returns null: a missing origin is replaced by an empty TripAddress stored in the
     * field, so edits to the returned object persist.
     */
    public TripAddress getAddressFrom(){
        if(addressFrom == null) {
            addressFrom = new TripAddress();
        }
        return addressFrom;
    }

    public void setAddressFrom(TripAddress newAddressFrom){
        addressFrom = newAddressFrom;
    }

    /**
     * Same lazy rule as getAddressFrom.
     */
    public TripAddress getAddressTo(){
        if(addressTo == null) {
            addressTo = new TripAddress();
        }
        return addressTo;
    }

    public void setAddressTo(TripAddress newAddressTo){
        addressTo = newAddressTo;
    }

    public String getComments(){
        return comments;
    }

    public void setComments(String newComments){
        comments = newComments;
    }

    public int getDriverLanguage(){
        return driverLanguage;
    }

    public void setDriverLanguage(int newDriverLanguage){
        driverLanguage = newDriverLanguage;
    }

    public int getDriverRating() {
        return driverRating;
    }

    public void setDriverRating(int newDriverRating) {
        driverRating = newDriverRating;
    }

    public boolean getMessaging(){
        return mMessaging;
    }

    public boolean getPet() {
        return mPet;
    }

    public boolean getAirConditioning(){
        return mAirConditioning;
    }

    public boolean getSmoker(){
        return mSmoker;
    }

    public boolean getSpecialAssistant(){
        return mSpecialAssistant;
    }

    public boolean getLuggage(){
        return mLuggage;
    }

    public boolean getAirport(){
        return mAirport;
    }

    public boolean getInvoice(){
        return mInvoice;
    }

    public boolean getVIP(){
        return mVIP;
    }

    /**
     * Arguments map by position to the nine flags, in the same order as the getters and the parcel
     * bytes.
     */
    public void setOptions(boolean newMessaging, boolean newPet, boolean newAirConditioning,
                           boolean newSmoker, boolean newSpecialAssistant, boolean newLuggage,
                           boolean newAirport, boolean newInvoice, boolean newVIP){
        mMessaging = newMessaging;
        mPet = newPet;
        mAirConditioning = newAirConditioning;
        mSmoker = newSmoker;
        mSpecialAssistant = newSpecialAssistant;
        mLuggage = newLuggage;
        mAirport = newAirport;
        mInvoice = newInvoice;
        mVIP = newVIP;
    }

    public Date getProgrammedDate() {
        return programmedDate;
    }

    public void setProgrammedDate(Date programmedDate) {
        this.programmedDate = programmedDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null comments are written as empty text, so the reading side always gets a string back.
        dest.writeString(comments != null ? comments : "");

        dest.writeInt(driverRating);
        dest.writeInt(driverLanguage);
        dest.writeByte((byte) (mMessaging ? 1 : 0));     //if mMessaging == true, byte == 1
        dest.writeByte((byte) (mPet ? 1 : 0));     //if mPet == true, byte == 1
        dest.writeByte((byte) (mAirConditioning ? 1 : 0));     //if mAirConditioning == true, byte == 1
        dest.writeByte((byte) (mSmoker ? 1 : 0));     //if mSmoker == true, byte == 1
        dest.writeByte((byte) (mSpecialAssistant ? 1 : 0));     //if mSpecialAssistant == true, byte == 1
        dest.writeByte((byte) (mLuggage ? 1 : 0));     //if mLuggage == true, byte == 1
        dest.writeByte((byte) (mAirport ? 1 : 0));     //if mAirport == true, byte == 1
        dest.writeByte((byte) (mInvoice ? 1 : 0));     //if mInvoice == true, byte == 1
        dest.writeByte((byte) (mVIP ? 1 : 0));     //if mVIP == true, byte == 1

        // Null addresses are allowed here: writeParcelable records the null and readParcelable
        // returns null, so a restored trip can hold null addresses even though the getters would
        // create empty ones.
        dest.writeParcelable(addressFrom, flags);
        dest.writeParcelable(addressTo, flags);
        // The date goes through Java serialization. amount is not written, so a trip rebuilt from
        // a parcel has a null amount.
        dest.writeSerializable(programmedDate);
    }

    public static final Parcelable.Creator<Trip> CREATOR
            = new Parcelable.Creator<Trip>() {
        public Trip createFromParcel(Parcel in) {
            return new Trip(in);
        }

        public Trip[] newArray(int size) {
            return new Trip[size];
        }
    };

    /**
     * Read order must match writeToParcel exactly: comments, two ints, nine flag bytes, two
     * addresses, then the date. The defaults set first are all overwritten.
     */
    private Trip(Parcel in){
        comments = "";
        mMessaging = false;
        mPet = false;
        mAirConditioning = false;

        mSmoker = false;
        mSpecialAssistant = false;
        mLuggage = false;

        mAirport = false;
        mInvoice = false;
        mVIP = false;

        comments = in.readString();

        driverRating = in.readInt();
        driverLanguage = in.readInt();

        mMessaging = in.readByte()!=0;      //mMessaging == true if byte != 0
        mPet = in.readByte()!=0;      //mPet == true if byte != 0
        mAirConditioning = in.readByte()!=0;      //mAirConditioning == true if byte != 0
        mSmoker = in.readByte()!=0;      //mSmoker == true if byte != 0
        mSpecialAssistant = in.readByte()!=0;      //mSpecialAssistant == true if byte != 0
        mLuggage = in.readByte()!=0;      //mLuggage == true if byte != 0
        mAirport = in.readByte()!=0;      //mAirport == true if byte != 0
        mInvoice = in.readByte()!=0;      //mInvoice == true if byte != 0
        mVIP = in.readByte()!=0;      //mVIP == true if byte != 0

        // TripAddress's class loader lets the parcel locate that class's CREATOR.
        addressFrom = in.readParcelable(TripAddress.class.getClassLoader());
        addressTo = in.readParcelable(TripAddress.class.getClassLoader());
        programmedDate = (Date) in.readSerializable();
    }

    /**
     * Boxed, and null until set.
     */
    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }
}
