/*
 * Request-side copy of a trip address that also renders itself as a single-quoted, JSON-like
 * string for the server.
 */
package com.zenvobex.backend.model.passenger;

import android.location.Address;

public class AddressRequestInfo {

    /**
     * Stays empty until parseJsonAddressToServer runs.
     */
    public String jsonAddressToServer;

    public String representationName;

    public Address address;
    public Double latitude;
    public Double longitude;
    public String floor;
    public String apartment;

    public String cityCode;
    public String countryCode;
    public String countryName;
    public String street;
    public String streetNumber;


    public AddressRequestInfo(){
        jsonAddressToServer = "";
        representationName = "";
    }

    /**
     * Copies every field from the TripAddress and then renders jsonAddressToServer. A null
     * argument leaves all fields null and both strings empty. representationName is never filled
     * here.
     */
    public AddressRequestInfo(TripAddress tripAddress){
        jsonAddressToServer = "";
        representationName = "";
        if (tripAddress != null) {
            latitude = tripAddress.getLatitude();
            longitude = tripAddress.getLongitude();
            streetNumber = tripAddress.getStreetNumber();
            street = tripAddress.getStreet();
            address = tripAddress.getAddress();
            floor = tripAddress.getFloor();
            apartment = tripAddress.getApartment();
            cityCode = tripAddress.getCityCode();
            countryCode = tripAddress.getCountryCode();
            countryName = tripAddress.getCountryName();
            parseJsonAddressToServer();
        }
    }

    @Override
    public String toString() {
        return String.format("%s", this.representationName );
    }

    public void parseJsonAddressToServer(){

        // Every value, including the Double coordinates, is wrapped in single quotes without
        // escaping, and a null field is written as the text null. Example: street Main and lat
        // -34.6 give {'street':'Main','lat':'-34.6',...}.
        jsonAddressToServer = "{\'street\':\'"+this.street+"\',"+
                "\'lat\':\'"+this.latitude+"\',"+
                "\'lng\':\'"+this.longitude+"\',"+
                "\'number\':\'"+this.streetNumber+"\',"+
                "\'city\':\'"+this.cityCode+"\',"+
                "\'country\':\'"+this.countryName+"\',"+
                "\'floor\':\'"+this.floor+"\',"+
                "\'apartment\':\'"+this.apartment+"\',"+
                "\'ccode\':\'"+this.countryCode+"\'"+
                "}";

    }
}
