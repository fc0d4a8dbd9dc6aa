/*
 * Holds the fields of one locally stored trip as a mutable bean: strings for places, coordinates,
 * status, driver and company details, Boolean flags for ride options, and a Long id. Every setter
 * assigns the value and returns this, so calls can be chained. Most strings start as empty strings
 * and every option starts as false, while id and countryName start as null. compareTo orders trips
 * by id and breaks ties with a fixed sequence of text fields.
 */
package com.zenvobex.android.genericpassenger.sqlite.trip;

/**
 * The natural ordering comes from compareTo. equals and hashCode are not overridden, so two
 * objects that compare as 0 are still unequal under equals unless they are the same object.
 */
public class TripDto implements Comparable<TripDto> {

    /**
     * Boxed and null until setId is called. compareTo dereferences it, so ordering trips that have
     * no id throws NullPointerException.
     */
    private Long id;
    /**
     * The empty-string defaults let a new object be compared or stored without null text. Setters
     * can still replace them with null, as happens when cursorToTrip reads a NULL column.
     */
    private String creationDate = "";
    private String placeFrom = "";
    private String placeFromStreetNumber = "";
    private String placeFromFloor = "";
    private String placeFromApt = "";
    private String countryCode = "";
    private String cityCode = "";
    private String placeFromLatitude = "";
    private String placeFromLongitude = "";
    private String placeTo = "";
    private String placeToStreetNumber = "";
    private String placeToFloor = "";
    private String placeToApt = "";
    private String placeToLatitude = "";
    private String placeToLongitude = "";
    private String comments = "";
    private String status = "";
    private String favoriteName = "";
    private String timeTravel = "";
    private String companyName = "";
    private String plateNumber = "";
    private String carBrand = "";
    private String driverName = "";
    /**
     * These fields have no initializer; the constructor gives each of them a default, except
     * countryName.
     */
    private String driverEmail;
    private String driverLatitude;
    private String driverLongitude;
    private String carNumber;
    private String model;
    private String rating;
    private String companyPhone;
    /**
     * No initializer and not set by the constructor, so it stays null until setCountryName is
     * called.
     */
    private String countryName;
    /**
     * Boxed Booleans: a setter may store null, and the getter then returns null as is.
     */
    private Boolean optionsMessaging;
    private Boolean optionsPet;
    private Boolean optionsAirConditioning;
    private Boolean optionsSmoker;
    private Boolean optionsSpecialAssistant;
    private Boolean optionsLuggage;
    private Boolean optionsAirport;
    private Boolean optionsInvoice;
    private Boolean optionsVIP;
    private String phoneToCall;

    /**
     * Fills the fields that lack initializers: empty strings for driver email and position, car
     * number, model, rating, company phone and phone to call, and false for all nine option flags.
     * id and countryName stay null.
     */
    public TripDto() {
        // Some fields are set through their setters and others directly; the effect is the same,
        // because those setters only assign.
        setDriverEmail("");
        carNumber = "";
        model = "";
        rating = "";
        companyPhone = "";
        setDriverLatitude("");
        setDriverLongitude("");
        optionsMessaging = false;
        optionsPet = false;
        optionsAirConditioning = false;
        optionsSmoker = false;
        optionsSpecialAssistant = false;
        optionsLuggage = false;
        optionsAirport = false;
        optionsInvoice = false;
        optionsVIP = false;
        phoneToCall = "";
    }

    public String getPhoneToCall() {
        return phoneToCall;
    }

    /**
     * Like every setter in this class, it stores the argument unchanged and returns this for
     * chaining, as in new TripDto().setId(5L).setPhoneToCall(p).
     */
    public TripDto setPhoneToCall(String phoneToCall) {
        this.phoneToCall = phoneToCall;
        return this;
    }

    public String getPlaceFromStreetNumber() {
        return placeFromStreetNumber;
    }

    public TripDto setPlaceFromStreetNumber(String number) {
        this.placeFromStreetNumber = number;
        return this;
    }

    public String getPlaceToStreetNumber() {
        return placeToStreetNumber;
    }

    public TripDto setPlaceToStreetNumber(String number) {
        this.placeToStreetNumber = number;
        return this;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public TripDto setCountryCode(String code) {
        this.countryCode = code;
        return this;
    }

    public String getCityCode() {
        return cityCode;
    }

    public TripDto setCityCode(String code) {
        this.cityCode = code;
        return this;
    }

    public String getCompanyName() {
        return companyName;
    }

    public TripDto setCompanyName(String companyName) {
        this.companyName = companyName;
        return this;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public TripDto setPlateNumber(String patente) {
        this.plateNumber = patente;
        return this;
    }

    public String getCarBrand() {
        return carBrand;
    }

    public TripDto setCarBrand(String brand) {
        this.carBrand = brand;
        return this;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public TripDto setCarNumber(String number) {
        this.carNumber = number;
        return this;
    }

    public String getModel() {
        return model;
    }

    public TripDto setModel(String model) {
        this.model = model;
        return this;
    }

    public String getCompanyPhone() {
        return companyPhone;
    }

    public TripDto setCompanyPhone(String companyPhone) {
        this.companyPhone = companyPhone;
        return this;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public TripDto setCreationDate(String creationDate) {
        this.creationDate = creationDate;
        return this;
    }

    public String getPlaceFrom() {
        return placeFrom;
    }

    public TripDto setPlaceFrom(String placeFrom) {
        this.placeFrom = placeFrom;
        return this;
    }

    public String getPlaceFromFloor() {
        return placeFromFloor;
    }

    public TripDto setPlaceFromFloor(String floor) {
        this.placeFromFloor = floor;
        return this;
    }

    public String getPlaceFromApt() {
        return placeFromApt;
    }

    public TripDto setPlaceFromApt(String apt) {
        this.placeFromApt = apt;
        return this;
    }

    public String getPlaceTo() {
        return placeTo;
    }

    public TripDto setPlaceTo(String placeTo) {
        this.placeTo = placeTo;
        return this;
    }

    public String getComments() {
        return comments;
    }

    public TripDto setComments(String comments) {
        this.comments = comments;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public TripDto setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getFavoriteName() {
        return favoriteName;
    }

    public TripDto setFavoriteName(String favoriteName) {
        this.favoriteName = favoriteName;
        return this;
    }

    public String getTimeTravel() {
        return timeTravel;
    }

    public TripDto setTimeTravel(String timeTravel) {
        this.timeTravel = timeTravel;
        return this;
    }

    /**
     * Returns null for an object built with the default constructor until setId has been called.
     */
    public Long getId() {
        return id;
    }

    public TripDto setId(Long id) {
        this.id = id;
        return this;
    }

    public String getPlaceToFloor() {
        return placeToFloor;
    }

    public TripDto setPlaceToFloor(String newPlaceToFloor) {
        this.placeToFloor = newPlaceToFloor;
        return this;
    }

    public String getPlaceToApt() {
        return placeToApt;
    }

    /**
     * Named setPlaceToApartment while the getter is getPlaceToApt. Both use the placeToApt field,
     * and cursorToTrip calls this name.
     */
    public TripDto setPlaceToApartment(String newPlaceToApartment) {
        this.placeToApt = newPlaceToApartment;
        return this;
    }

    /**
     * Returns the boxed value. A caller that unboxes it gets a NullPointerException if null was
     * set.
     */
    public Boolean getOptionsMessaging() {
        return optionsMessaging;
    }

    public TripDto setOptionsMessaging(Boolean newOptionsMessaging) {
        this.optionsMessaging = newOptionsMessaging;
        return this;
    }

    public Boolean getOptionsPet() {
        return optionsPet;
    }

    public TripDto setOptionsPet(Boolean newOptionsPet) {
        this.optionsPet = newOptionsPet;
        return this;
    }

    public Boolean getOptionsAirConditioning() {
        return optionsAirConditioning;
    }

    public TripDto setOptionsAirConditioning(Boolean newOptionsAirConditioning) {
        this.optionsAirConditioning = newOptionsAirConditioning;
        return this;
    }

    public Boolean getOptionsSmoker() {
        return optionsSmoker;
    }

    public TripDto setOptionsSmoker(Boolean newOptionsSmoker) {
        this.optionsSmoker = newOptionsSmoker;
        return this;
    }

    public Boolean getOptionsSpecialAssistant() {
        return optionsSpecialAssistant;
    }

    public TripDto setOptionsSpecialAssistant(Boolean newOptionsSpecialAssistant) {
        this.optionsSpecialAssistant = newOptionsSpecialAssistant;
        return this;
    }

    public Boolean getOptionsLuggage() {
        return optionsLuggage;
    }

    public TripDto setOptionsLuggage(Boolean newOptionsLuggage) {
        this.optionsLuggage = newOptionsLuggage;
        return this;
    }

    public Boolean getOptionsAirport() {
        return optionsAirport;
    }

    public TripDto setOptionsAirport(Boolean optionsAirport) {
        this.optionsAirport = optionsAirport;
        return this;
    }

    public Boolean getOptionsInvoice() {
        return optionsInvoice;
    }

    public TripDto setOptionsInvoice(Boolean optionsInvoice) {
        this.optionsInvoice = optionsInvoice;
        return this;
    }

    public Boolean getOptionsVIP() {
        return optionsVIP;
    }

    public TripDto setOptionsVIP(Boolean optionsVIP) {
        this.optionsVIP = optionsVIP;
        return this;
    }

    public String getDriverName() {
        return driverName;
    }

    public TripDto setDriverName(String name) {
        this.driverName = name;
        return this;
    }

    public String getPlaceFromLongitude() {
        return placeFromLongitude;
    }

    public TripDto setPlaceFromLongitude(String longitude) {
        this.placeFromLongitude = longitude;
        return this;
    }

    public String getPlaceToLongitude() {
        return placeToLongitude;
    }

    public TripDto setPlaceToLongitude(String longitude) {
        this.placeToLongitude = longitude;
        return this;
    }

    public String getPlaceFromLatitude() {
        return placeFromLatitude;
    }

    public TripDto setPlaceFromLatitude(String latitude) {
        this.placeFromLatitude = latitude;
        return this;
    }

    public String getPlaceToLatitude() {
        return placeToLatitude;
    }

    public TripDto setPlaceToLatitude(String latitude) {
        this.placeToLatitude = latitude;
        return this;
    }

    public String getCountryName() {
        return countryName;
    }

    public TripDto setCountryName(String name) {
        this.countryName = name;
        return this;
    }

    public String getRating() {
        return rating;
    }

    /**
     * The rating is kept as text, exactly as it is read from the table.
     */
    public TripDto setRating(String rat) {
        this.rating = rat;
        return this;
    }

    /**
     * Orders first by id. Only while all earlier keys tie, it then compares creation date, place
     * from, place-to floor, place-to apartment, place to, comments, status, favorite name and
     * travel time, each with String.compareTo. For example, ids 4 and 9 give a negative result at
     * once. With equal ids and creation dates "2" and "10", the text comparison puts "10" first. A
     * compared field that is null on the calling side throws NullPointerException.
     */
    @Override
    public int compareTo(TripDto another) {
        int retValue;
        // Long.compareTo gives the numeric order of the ids, so both ids must be non-null.
        retValue = getId().compareTo(another.getId());
        if (retValue == 0) {
            // The tie-break chain leaves out street numbers, coordinates, driver, car, company and
            // option fields. Two trips that differ only in those fields compare as 0.
            retValue = this.creationDate.compareTo(another.creationDate);
            if (retValue == 0) {
                retValue = this.placeFrom.compareTo(another.placeFrom);
                if (retValue == 0) {
                    retValue = this.placeToFloor.compareTo(another.placeToFloor);
                    if (retValue == 0) {
                        retValue = this.placeToApt.compareTo(another.placeToApt);
                        if (retValue == 0) {
                            retValue = this.placeTo.compareTo(another.placeTo);
                            if (retValue == 0) {
                                retValue = this.comments.compareTo(another.comments);
                                if (retValue == 0) {
                                    retValue = this.status.compareTo(another.status);
                                    if (retValue == 0) {
                                        retValue = this.favoriteName.compareTo(another.favoriteName);
                                        if (retValue == 0) {
                                            retValue = this.timeTravel.compareTo(another.timeTravel);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return retValue;
    }

    /**
     * Driver position is kept as text, like the place coordinates, and the constructor sets it to
     * an empty string.
     */
    public String getDriverLongitude() {
        return driverLongitude;
    }

    public TripDto setDriverLongitude(String driverLongitude) {
        this.driverLongitude = driverLongitude;
        return this;
    }

    public String getDriverLatitude() {
        return driverLatitude;
    }

    public TripDto setDriverLatitude(String driverLatitude) {
        this.driverLatitude = driverLatitude;
        return this;
    }

    public String getDriverEmail() {
        return driverEmail;
    }

    /**
     * The constructor also calls this to set the empty-string default.
     */
    public TripDto setDriverEmail(String driverEmail) {
        this.driverEmail = driverEmail;
        return this;
    }

}
