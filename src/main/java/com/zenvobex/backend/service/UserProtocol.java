/*
 * Request and response shapes for the backend, written as public-field classes. Request subclasses
 * serialize themselves through Format.toJSON with Jackson. Response subclasses share a nullable
 * Integer status beside their payload fields, and three session responses build a Session from
 * their token alone. A few classes hold logic: signup validation normalizes and checks fields in
 * place, the trip request formats its amount as text, and the geocoding response converts a
 * Gson-parsed result into android.location.Address objects.
 */
package com.zenvobex.backend.service;

import com.zenvobex.backend.converter.GeoLocationResult;
import com.zenvobex.backend.model.passenger.AddressRequestInfo;
import com.zenvobex.backend.model.passenger.DeviceRequestInfo;
import com.zenvobex.backend.model.passenger.OptionsRequestInfo;
import com.google.gson.Gson;
import com.elvavo.Format;
import com.oblania.common.users.Session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class UserProtocol {
    /**
     * Serializes the runtime subclass, so every public field of, for example, LoginRequest appears
     * in the JSON.
     */
    static class Request {
        public String toJSON() {
            return Format.toJSON(this);
        }
    };

    static class Response {
        /**
         * Integer rather than int, so an absent status stays null instead of becoming 0.
         */
        public Integer status;
    };

    static class LoginRequest extends Request {
        public String email;
        public String password;
        public String rtaxi;
    };

    static class SessionResponse extends Response {
        public String token;

        /**
         * Only the token reaches the Session; every other field stays on this response.
         */
        public Session toSession() {
            return new Session(token);
        }
    };

    static class SessionWithPassResponse extends Response {
        public String id;
        public String token;
        public String password;
        public String lang;
        public String currency;
        public String country;
        public String country_code;
        public String admin_code;
        public boolean useAdminCode;
        public boolean is_required_zone;
        public boolean has_mobile_payment;
        public String rtaxiId;
        public String time_zone;

        public Session toSession() {
            return new Session(token);
        }

    };


    public static class SessionIDResponse extends Response {
        public String id;
        public String token;
        public String firstName;
        public String lastName;
        public String phone;
        public String email;
        public String country;
        public String country_code;
        public String admin_code;
        public String lang;
        public String currency;
        public boolean is_cc;
        public String rtaxiId;
        public String time_zone;
        public Boolean useAdminCode;
        public Boolean is_required_zone;
        public Boolean has_mobile_payment;

        public Double lat;
        public Double lng;

        public String companyPhone;


        public Session toSession() {
            return new Session(token);
        }
    };

    /**
     * Serializable so a selected city can be stored or passed as a whole object.
     */
    public static class CityResponse extends Response implements Serializable {
        private static final long serialVersionUID = -6223801204735995533L;

        public CityResponse(String name, String id) {
            this.name = name;
            // The id argument is stored in value; the id field is left null by this constructor.
            this.value = id;
        }

        public String name;
        public String id;
        public String value;

        @Override
        public String toString() {
            // Returns the name alone, so widgets that display toString() show the city name.
            return name;
        }
    }

    public static class SignupRequest extends Request {
        public SignupRequest() {
        }

        public String name;
        public String lastName;
        public String phone;
        public String email;
        public String password;

        public String rtaxi;

        /**
         * Checks run in order: phone, password, email. The first failure throws its ERR_* code,
         * and later fields are not normalized. Null phone, password or email fails with
         * NullPointerException before any code.
         */
        public void processAndValidate() throws Format.ValidationException {
            phone = phone.trim();
            if (phone.length() == 0) throw new Format.ValidationException(SignupRequest.ERR_PHONE_EMPTY);
            // The password is not trimmed, so five spaces pass this length check.
            if (password.length() < 5) throw new Format.ValidationException(SignupRequest.ERR_PASSWORD_SIZE);

            email = email.trim().toLowerCase();
            if (!Format.EMAIL_PATTERN.matcher(email).matches()) throw new Format.ValidationException(ERR_EMAIL_FORMAT);
        }

        public static final int ERR_PHONE_EMPTY = 0x00;
        public static final int ERR_EMAIL_FORMAT = 0x02;
        public static final int ERR_PASSWORD_SIZE = 0x03;
    };

    public static class TripCustomerRequest extends Request {

        public TripCustomerRequest() {
        }

        /**
         * Nested parts start as empty objects, so callers can set their fields without null checks
         * and the JSON always contains them.
         */
        public AddressRequestInfo addressFrom = new AddressRequestInfo();
        public AddressRequestInfo addressTo = new AddressRequestInfo();
        public OptionsRequestInfo options = new OptionsRequestInfo();
        public DeviceRequestInfo device = new DeviceRequestInfo();

        public Double amount;
        public String executionTime;

        public String comments;

        /**
         * A null, zero or negative amount yields "". Otherwise Double.toString is used, so 12.5
         * gives "12.5" and 10 gives "10.0".
         */
        public String getAmountParsed() {
            String amount = "";
            if (this.amount != null && this.amount > 0) {
                amount = Double.toString(this.amount);
            }
            return amount;
        }
    };

    public static class RecurringPaymentsResponse extends Response {
        public String cardNumber;
        public String expiryYear;
        public String expiryMonth;
        public String holderName;
        public String recurringReference;

    };

    public static class PaymentResponse extends Response {
        public String pspReference;
        public String authCode;
        public String resultCode;
        public String refusalReason;
    };

    static class BodyResponse extends Response {
        public String body;
        /**
         * Redeclares status, hiding Response.status; code that holds a BodyResponse reads this
         * field, not the inherited one.
         */
        public Integer status;
    };


    public static class AddressGoogleResponse extends Response {

        public List<android.location.Address> retList = new ArrayList<>();

        /**
         * Parsed with Gson rather than Jackson. Any status other than "OK", case-insensitive,
         * leaves retList empty; otherwise each geocoding result becomes one Address in the default
         * locale.
         */
        public AddressGoogleResponse(String result) throws JSONException {
            GeoLocationResult geoLoca = new Gson().fromJson(result, GeoLocationResult.class);

            if ("OK".equalsIgnoreCase(geoLoca.getStatus())) {
                List<GeoLocationResult.GeoLocationResultEntry> results = geoLoca.getResults();
                for (int i = 0; i < results.size(); i++) {

                    GeoLocationResult.GeoLocationResultEntry entry = results.get(i);
                    android.location.Address addr = new android.location.Address(Locale.getDefault());
                    List<GeoLocationResult.AddressComponent> components = entry.getAddress_components();

                    for (int j = 0; j < components.size(); j++) {
                        GeoLocationResult.AddressComponent component = components.get(j);
                        // A component can carry several types and so set several fields. When two
                        // components share a type, the later one overwrites the earlier.
                        List<String> typesList = component.getTypes();
                        if (typesList.contains("route")) {
                            addr.setAddressLine(0, component.getLong_name());
                            addr.setThoroughfare(component.getLong_name());
                        }
                        if (typesList.contains("administrative_area_level_1")) {
                            addr.setAdminArea(component.getLong_name());
                        }

                        if (typesList.contains("country")) {
                            // Country gives two values: the short name becomes the country code
                            // and the long name the country name.
                            addr.setCountryCode(component.getShort_name());
                            addr.setCountryName(component.getLong_name());
                        }
                        if (typesList.contains("street_number")) {
                            // The street number's long name is stored in the postal code field of
                            // Address.
                            addr.setPostalCode(component.getLong_name());
                        }
                    }
                    retList.add(addr);
                }


            }


        }


    }

    public static class DriverStatusInfoResponse extends Response implements Serializable {
        private static final long serialVersionUID = -1564788793453313159L;
        public String firstName;
        public String lastName;
        public String email;
        public String driverNumber;
        public String plate;
        /**
         * Coordinates default to 0 rather than null, so reads without null checks work until JSON
         * explicitly sets null.
         */
        public Double taxiLat = 0d;
        public Double taxiLng = 0d;
        public String state;
        public String timeEstimated;
        public Long opid;
        public String phoneToCall;

    };

    public static class IdResponse extends Response implements Serializable {
        private static final long serialVersionUID = -7066131764571741383L;

        public String opId;
    };

    public static class MilesResponse extends Response implements Serializable {
        private static final long serialVersionUID = 1L;

        public String miles;
    };

    public static class TaxiResponse extends Response implements Serializable {

        private static final long serialVersionUID = -3426208528631506305L;

        public String nombre;
        public String empresa;
        public String companyPhone;
        public String marca;
        public String email;
        public String modelo;
        public String patente;
        public String numeroMovil;

    }

    /**
     * Does not extend Response, so it has no status field; the driver details nest as a
     * TaxiResponse.
     */
    public static class TripResponse implements Serializable {

        private static final long serialVersionUID = -6223801204735995533L;

        public String creationDate;
        public String opid;
        public String placeFrom;
        public String placeFromLat;
        public String placeFromLng;
        public String placeTo;
        public String piso;
        public String depto;
        public String timeTravel;
        public String comments;
        public String rating;
        public String status;
        public String favoriteName;

        public TaxiResponse taxista;

    }

    /**
     * Groups the address, options and driver objects of one trip; it has no status because it does
     * not extend Response.
     */
    public static class TripApiResponse implements Serializable {

        private static final long serialVersionUID = -6223801204735995533L;

        public String id;
        public String creationDate;
        public String status;

        public AddressApiResponse addressFrom;
        public AddressApiResponse addressTo;
        public OptionsApiResponse options;

        public String comments;
        public DriverApiResponse driver;
    }

    public static class AddressApiResponse extends Response implements Serializable {

        private static final long serialVersionUID = -3426208528631506305L;
        public String street;
        public String streetNumber;
        public String floor;
        public String appartment;
        public String locality;
        public String admin1Code;
        public Double lat;
        public Double lng;
    }

    public static class OptionsApiResponse extends Response implements Serializable {

        private static final long serialVersionUID = -3426208528631506305L;
        /**
         * Boolean wrappers allow null, keeping an unset option distinct from false.
         */
        public Boolean smoker;
        public Boolean airport;
        public Boolean vip;
        public Boolean invoice;
        public Boolean airConditioning;
        public Boolean pet;
        public Boolean luggage;
        public Boolean specialAssistant;
        public Boolean messaging;

    }

    public static class DriverApiResponse extends Response implements Serializable {

        private static final long serialVersionUID = -3426208528631506305L;
        public String driverName;
        public String brandName;
        public String vehicleModel;
        public String movilNumber;
        public String carLicense;
        public String companyName;
        public String companyPhone;

    }


}
