/*
 * Parcelable postal address of a trip endpoint, with coordinates and an android.location.Address.
 * The no-argument constructor and writeToParcel both replace missing values with empty strings and
 * 0.0, so the Parcel constructor reads plain values back in the same order.
 */
package com.zenvobex.backend.model.passenger;

import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class TripAddress implements Parcelable {

	private String street;
    private String streetNumber;
    private String cityCode;
    private String countryCode;
    private String countryName;
    private String floor;
    private String apartment;
    private String telephone;

    private Address address;

    private Double latitude;
    private Double longitude;

    /**
     * Every text field starts empty and both coordinates start at 0.0, so fullAddress and
     * AddressRequestInfo see no nulls on a fresh object.
     */
    public TripAddress(){
    	street = "";
    	streetNumber = "";
    	cityCode = "";
    	countryCode = "";
        countryName = "";
        floor = "";
        apartment = "";
        telephone = "";

    	latitude = 0.0;
        longitude = 0.0;
        // An Address in the default locale, so getAddress is not null on a fresh object and it
        // can be written to a parcel.
        address = new Address(Locale.getDefault());
    }

    /**
     * Reads in writeToParcel's order: eight strings, latitude, longitude, then the Address, which
     * may come back null.
     */
    private TripAddress(Parcel in){
        street = in.readString();
        streetNumber = in.readString();
        cityCode = in.readString();
        countryCode = in.readString();

        countryName = in.readString();
        floor = in.readString();
        apartment = in.readString();
        telephone = in.readString();

        // readDouble yields primitives that box into the Double fields, so the coordinates are
        // never null after unparcelling.
        latitude = in.readDouble();
        longitude = in.readDouble();

        address = in.readParcelable(Address.class.getClassLoader());

    }
    
    
    public String getStreet() {
		return street;
	}

	/**
	 * Removes every apostrophe, e.g. O'Higgins becomes OHiggins, which keeps the single-quoted
	 * text built from this street well formed. A null argument throws NullPointerException.
	 */
	public void setStreet(String newStreet) {
		street = newStreet.replace("'", "");
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String code) {
		countryCode = code;
	}

    public String getStreetNumber() {
		return streetNumber;
	}

	public void setStreetNumber(String newStreetNumber) {
		this.streetNumber = newStreetNumber;
	}

    public String getFloor() {
        return floor;
    }

    public void setFloor(String newFloor) {
        floor = newFloor;
    }

    public String getApartment() {
        return apartment;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String newTelephone) {
        this.telephone = newTelephone;
    }

    public Double getLatitude(){
    	return latitude;
    }
    
    public void setLatitude(Double newLatitude){
    	this.latitude = newLatitude;
    }

    public Double getLongitude(){
    	return longitude;
    }
    
    public void setLongitude(Double newLongitude){
    	this.longitude = newLongitude;
    }
    
    public Address getAddress(){
        return address;
    }

    public void setAddress(Address newAddress){
        address = newAddress;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String code) {
        cityCode = code;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String name) {
        countryName = name;
    }

    public void setAppartment(String apartment) {
        this.apartment = apartment;
    }

    /**
     * Joins street and number with a space and trims the result, so a blank number leaves just the
     * street: Main with an empty number gives Main, while a null part appears as the text null.
     */
    public String fullAddress(){
    	return (this.street+" "+this.streetNumber).trim();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(street != null ? street : "");
        dest.writeString(streetNumber != null ? streetNumber : "");
        dest.writeString(cityCode != null ? cityCode : "");
        dest.writeString(countryCode != null ? countryCode : "");

        dest.writeString(countryName != null ? countryName : "");
        dest.writeString(floor != null ? floor : "");
        dest.writeString(apartment != null ? apartment : "");
        dest.writeString(telephone != null ? telephone : "");

        // Null coordinates are written as 0.0 because writeDouble takes a primitive.
        dest.writeDouble(latitude != null ? latitude : 0.0);
        dest.writeDouble(longitude != null ? longitude : 0.0);
        dest.writeParcelable(address, flags);
    }

    public static final Parcelable.Creator<TripAddress> CREATOR
            = new Parcelable.Creator<TripAddress>() {
        public TripAddress createFromParcel(Parcel in) {
            return new TripAddress(in);
        }

        public TripAddress[] newArray(int size) {
            return new TripAddress[size];
        }
    };
}
