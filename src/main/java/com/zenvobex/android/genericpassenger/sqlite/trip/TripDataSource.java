package com.zenvobex.android.genericpassenger.sqlite.trip;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.service.UserProtocol;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class TripDataSource {
    private SQLiteDatabase database;
    private TripSQLiteHelper dbHelper;
    private String[] allColumns = {
            "_id",
            "creationDate",
            "placeFrom",
            "streetNumber",
            "placeFromFloor",
            "placeFromApt",
            "cityCode",
            "countryCode",
            "countryName",
            "placeFromLatitude",
            "placeFromLongitude",
            "placeTo",
            "placetoStreetNumber",
            "placeToFloor",
            "placeToApt",
            "placeToLatitude",
            "placeToLongitude",
            "optionsMessaging",
            "optionsPet",
            "optionsAirConditioning",
            "optionsSmoker",
            "optionsSpecialAssistant",
            "optionsLuggage",
            "optionsAirport",
            "optionsInvoice",
            "optionsVip",
            "status",
            "comments",
            "favoriteName",
            "timeTravel",
            "companyName",
            "carBrand",
            "plateNumber",
            "driverName",
            "driverEmail",
            "lat",
            "lng",
            "carNumber",
            "model",
            "companyPhone",
            "rating",
            "phoneToCall"
    };

    public TripDataSource(Context context) {
        dbHelper = new TripSQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public TripDto createTrip(TripDto trip) {
        ContentValues values = new ContentValues();
        values.put("_id", trip.getId());
        values.put("creationDate", trip.getCreationDate());
        values.put("placeFrom", trip.getPlaceFrom());
        values.put("streetNumber", trip.getPlaceFromStreetNumber());
        values.put("placeFromFloor", trip.getPlaceFromFloor());
        values.put("placeFromApt", trip.getPlaceFromApt());
        values.put("cityCode", trip.getCityCode());
        values.put("countryCode", trip.getCountryCode());
        values.put("countryName", trip.getCountryName());
        values.put("placeFromLatitude", trip.getPlaceFromLatitude());
        values.put("placeFromLongitude", trip.getPlaceFromLongitude());
        values.put("placeTo", trip.getPlaceTo());
        values.put("placetoStreetNumber", trip.getPlaceToStreetNumber());
        values.put("placeToFloor", trip.getPlaceToFloor());
        values.put("placeToApt", trip.getPlaceToApt());
        values.put("placeToLatitude", trip.getPlaceToLatitude());
        values.put("placeToLongitude", trip.getPlaceToLongitude());
        values.put("status", trip.getStatus());
        values.put("comments", trip.getComments());
        values.put("favoriteName", trip.getFavoriteName());
        values.put("timeTravel", trip.getTimeTravel());
        values.put("companyName", trip.getCompanyName());
        values.put("plateNumber", trip.getPlateNumber());
        values.put("driverName", trip.getDriverName());
        values.put("driverEmail", trip.getDriverEmail());
        values.put("carNumber", trip.getCarNumber());
        values.put("phoneToCall", trip.getPhoneToCall());
        values.put("model", trip.getModel());
        values.put("companyPhone", trip.getCompanyPhone());
        values.put("carBrand", trip.getCarBrand());
        values.put("optionsMessaging", trip.getOptionsMessaging());
        values.put("optionsPet", trip.getOptionsPet());
        values.put("optionsAirConditioning", trip.getOptionsAirConditioning());
        values.put("optionsSmoker", trip.getOptionsSmoker());
        values.put("optionsSpecialAssistant", trip.getOptionsSpecialAssistant());
        values.put("optionsLuggage", trip.getOptionsLuggage());
        values.put("optionsAirport", trip.getOptionsAirport());
        values.put("optionsInvoice", trip.getOptionsInvoice());
        values.put("optionsVip", trip.getOptionsVIP());
        database.insert("trip", null, values);
        Cursor cursor = database.query("trip",
                allColumns,
                "_id = " + trip.getId(),
                null, null, null, null);
        cursor.moveToFirst();
        TripDto newTripDto = cursorToTrip(cursor);
        cursor.close();
        return newTripDto;
    }

    public void updateStatus(String id, String status) {
        String strFilter = "_id=?";
        String[] args = new String[]{id};
        ContentValues values = new ContentValues();
        values.put("status", status);
        database.update("trip", values, strFilter, args);
    }

    public void updateTripMessage(TripDto trip) {
        String strFilter = "_id=?";
        String[] args = new String[]{String.valueOf(trip.getId())};
        ContentValues values = new ContentValues();
        values.put("status", trip.getStatus());
        values.put("timeTravel", trip.getTimeTravel());
        values.put("companyName", trip.getCompanyName());
        values.put("driverName", trip.getDriverName());
        values.put("driverEmail", trip.getDriverEmail());
        values.put("plateNumber", trip.getPlateNumber());
        values.put("carNumber", trip.getCarNumber());
        values.put("phoneToCall", trip.getPhoneToCall());
        values.put("companyPhone", trip.getCompanyPhone());
        database.update("trip", values, strFilter, args);
    }

    public void updateRating(String id, String rating) {
        String strFilter = "_id=?";
        String[] args = new String[]{id};
        ContentValues values = new ContentValues();
        values.put("rating", rating);
        database.update("trip", values, strFilter, args);
    }

    public void removeAll() {
        database.delete("trip", null, null);
    }

    public TripDto createTrip(UserProtocol.TripResponse tripResponse) {
        return createTrip(ConvertTrip.convertToTripDto(tripResponse));
    }

    public TripDto createTrip(UserProtocol.IdResponse tripIdResponse, Trip trip) {
        return createTrip(ConvertTrip.convertTripToTripDto(tripIdResponse, trip));
    }

    public TripDto getTripDtoById(String tripId) {
        TripDto result = null;
        String strFilter = "_id=?";
        String[] args = new String[]{tripId};
        Cursor cursor = database.query("trip",
                allColumns, strFilter, args, null, null, null);
        if (cursor.moveToFirst()) {
            result = cursorToTrip(cursor);
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return result;
    }

    public UserProtocol.TripResponse getTripById(String tripId) {
        UserProtocol.TripResponse result = null;
        TripDto tripDto = getTripDtoById(tripId);
        if (tripDto != null) {
            result = ConvertTrip.convertToTripResponse(tripDto);
        }
        return result;
    }

    public List<UserProtocol.TripResponse> getTrips() {
        List<UserProtocol.TripResponse> resultList;
        List<TripDto> tripsDto = new ArrayList<>();
        Cursor cursor = database.query("trip",
                allColumns, "", null, null, null, "_id DESC");
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                TripDto trip = cursorToTrip(cursor);
                tripsDto.add(trip);
                cursor.moveToNext();
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
            resultList = ConvertTrip.convertToTripResponse(tripsDto);
        } else {
            if (!cursor.isClosed()) {
                cursor.close();
            }
            resultList = new ArrayList<>();
        }
        return resultList;
    }

    private TripDto cursorToTrip(Cursor cursor) {
        TripDto trip = new TripDto();
        trip.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        trip.setCreationDate(cursor.getString(cursor.getColumnIndex("creationDate")));
        trip.setPlaceFrom(cursor.getString(cursor.getColumnIndex("placeFrom")));
        trip.setPlaceFromStreetNumber(cursor.getString(cursor.getColumnIndex("streetNumber")));
        trip.setPlaceFromFloor(cursor.getString(cursor.getColumnIndex("placeFromFloor")));
        trip.setPlaceFromApt(cursor.getString(cursor.getColumnIndex("placeFromApt")));
        trip.setCityCode(cursor.getString(cursor.getColumnIndex("cityCode")));
        trip.setCountryCode(cursor.getString(cursor.getColumnIndex("countryCode")));
        trip.setCountryName(cursor.getString(cursor.getColumnIndex("countryName")));
        trip.setPlaceFromLatitude(cursor.getString(cursor.getColumnIndex("placeFromLatitude")));
        trip.setPlaceFromLongitude(cursor.getString(cursor.getColumnIndex("placeFromLongitude")));
        trip.setPlaceTo(cursor.getString(cursor.getColumnIndex("placeTo")));
        trip.setPlaceToStreetNumber(cursor.getString(cursor.getColumnIndex("placetoStreetNumber")));
        trip.setPlaceToFloor(cursor.getString(cursor.getColumnIndex("placeToFloor")));
        trip.setPlaceToApartment(cursor.getString(cursor.getColumnIndex("placeToApt")));
        trip.setPlaceToLatitude(cursor.getString(cursor.getColumnIndex("placeToLatitude")));
        trip.setPlaceToLongitude(cursor.getString(cursor.getColumnIndex("placeToLongitude")));
        trip.setOptionsMessaging((cursor.getInt(cursor.getColumnIndex("optionsMessaging")) == 1));
        trip.setOptionsPet((cursor.getInt(cursor.getColumnIndex("optionsPet")) == 1));
        trip.setOptionsAirConditioning((cursor.getInt(cursor.getColumnIndex("optionsAirConditioning")) == 1));
        trip.setOptionsSmoker((cursor.getInt(cursor.getColumnIndex("optionsSmoker")) == 1));
        trip.setOptionsSpecialAssistant((cursor.getInt(cursor.getColumnIndex("optionsSpecialAssistant")) == 1));
        trip.setOptionsLuggage((cursor.getInt(cursor.getColumnIndex("optionsLuggage")) == 1));
        trip.setOptionsAirport((cursor.getInt(cursor.getColumnIndex("optionsAirport")) == 1));
        trip.setOptionsInvoice((cursor.getInt(cursor.getColumnIndex("optionsInvoice")) == 1));
        trip.setOptionsVIP((cursor.getInt(cursor.getColumnIndex("optionsVip")) == 1));
        trip.setStatus(cursor.getString(cursor.getColumnIndex("status")));
        trip.setComments(cursor.getString(cursor.getColumnIndex("comments")));
        trip.setFavoriteName(cursor.getString(cursor.getColumnIndex("favoriteName")));
        trip.setTimeTravel(cursor.getString(cursor.getColumnIndex("timeTravel")));
        trip.setCompanyName(cursor.getString(cursor.getColumnIndex("companyName")));
        trip.setPlateNumber(cursor.getString(cursor.getColumnIndex("plateNumber")));
        trip.setDriverName(cursor.getString(cursor.getColumnIndex("driverName")));
        trip.setDriverEmail(cursor.getString(cursor.getColumnIndex("driverEmail")));
        trip.setDriverLatitude(cursor.getString(cursor.getColumnIndex("lat")));
        trip.setDriverLongitude(cursor.getString(cursor.getColumnIndex("lng")));
        trip.setCarNumber(cursor.getString(cursor.getColumnIndex("carNumber")));
        trip.setPhoneToCall(cursor.getString(cursor.getColumnIndex("phoneToCall")));
        trip.setModel(cursor.getString(cursor.getColumnIndex("model")));
        trip.setCompanyPhone(cursor.getString(cursor.getColumnIndex("companyPhone")));
        trip.setRating(cursor.getString(cursor.getColumnIndex("rating")));
        return trip;
    }
}
