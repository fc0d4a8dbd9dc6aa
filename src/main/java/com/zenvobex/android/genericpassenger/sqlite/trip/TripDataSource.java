/*
 * Stores trips in a local SQLite table and reads them back, converting between table rows, TripDto
 * objects and the UserProtocol trip types. A caller builds it with a Context, calls open() to get
 * the writable database kept in the database field, then uses the create, update, query and
 * removeAll methods, and finally calls close(). Writes go through ContentValues keyed by
 * TripSQLiteHelper column names. Every read uses the allColumns projection and turns each row into
 * a TripDto with cursorToTrip. The UserProtocol overloads hand conversion to ConvertTrip and then
 * reuse the TripDto path.
 */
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

/**
 * The lint suppression is for date-format warnings; this class formats no dates itself, and
 * creation dates are stored and read back as plain strings.
 */
@SuppressLint("SimpleDateFormat")
public class TripDataSource {
    /**
     * This field is null until open() runs, and close() leaves it pointing at the closed instance.
     * Every query, insert, update and delete reads it, so calling any of them before open() throws
     * NullPointerException.
     */
    private SQLiteDatabase database;
    /**
     * Created in the constructor and reused for every open() and close() pair on this instance.
     */
    private TripSQLiteHelper dbHelper;
    /**
     * The projection passed to every query here. cursorToTrip finds columns by name, so their
     * order does not matter. Any column it reads must appear here, though, or getColumnIndex
     * returns -1 and the read fails.
     */
    private String[] allColumns = {
            TripSQLiteHelper.COLUMN_ID,
            TripSQLiteHelper.COLUMN_CREATION_DATE,
            TripSQLiteHelper.COLUMN_PLACE_FROM,
            TripSQLiteHelper.COLUMN_PLACE_FROM_STNUM,
            TripSQLiteHelper.COLUMN_PLACE_FROM_FLOOR,
            TripSQLiteHelper.COLUMN_PLACE_FROM_APT,
            TripSQLiteHelper.COLUMN_CITY_CODE,
            TripSQLiteHelper.COLUMN_COUNTRY_CODE,
            TripSQLiteHelper.COLUMN_COUNTRY_NAME,
            TripSQLiteHelper.COLUMN_PLACE_FROM_LATITUDE,
            TripSQLiteHelper.COLUMN_PLACE_FROM_LONGITUDE,
            TripSQLiteHelper.COLUMN_PLACE_TO,
            TripSQLiteHelper.COLUMN_PLACE_TO_STNUM,
            TripSQLiteHelper.COLUMN_PLACE_TO_FLOOR,
            TripSQLiteHelper.COLUMN_PLACE_TO_APT,
            TripSQLiteHelper.COLUMN_PLACE_TO_LATITUDE,
            TripSQLiteHelper.COLUMN_PLACE_TO_LONGITUDE,
            TripSQLiteHelper.COLUMN_OPTIONS_MESSAGING,
            TripSQLiteHelper.COLUMN_OPTIONS_PET,
            TripSQLiteHelper.COLUMN_OPTIONS_AIR_CONDITIONING,
            TripSQLiteHelper.COLUMN_OPTIONS_SMOKER,
            TripSQLiteHelper.COLUMN_OPTIONS_SPECIAL_ASSISTANT,
            TripSQLiteHelper.COLUMN_OPTIONS_LUGGAGE,
            TripSQLiteHelper.COLUMN_OPTIONS_AIRPORT,
            TripSQLiteHelper.COLUMN_OPTIONS_INVOICE,
            TripSQLiteHelper.COLUMN_OPTIONS_VIP,
            TripSQLiteHelper.COLUMN_STATUS,
            TripSQLiteHelper.COLUMN_COMMENTS,
            TripSQLiteHelper.COLUMN_FAVORITE_NAME,
            TripSQLiteHelper.COLUMN_TIME_TRAVEL,
            TripSQLiteHelper.COLUMN_COMPANY_NAME,
            TripSQLiteHelper.COLUMN_CAR_BRAND,
            TripSQLiteHelper.COLUMN_PLATE_NUMBER,
            TripSQLiteHelper.COLUMN_DRIVER_NAME,
            TripSQLiteHelper.COLUMN_DRIVER_EMAIL,
            TripSQLiteHelper.COLUMN_DRIVER_LAT,
            TripSQLiteHelper.COLUMN_DRIVER_LNG,
            TripSQLiteHelper.COLUMN_CAR_NUMBER,
            TripSQLiteHelper.COLUMN_MODEL,
            TripSQLiteHelper.COLUMN_COMPANY_PHONE,
            TripSQLiteHelper.COLUMN_RATING,
            TripSQLiteHelper.COLUMN_PHONE_TO_CALL
    };

    /**
     * Only builds the helper; no database is opened until open() is called.
     */
    public TripDataSource(Context context) {
        dbHelper = new TripSQLiteHelper(context);
    }

    /**
     * Asks the helper for a writable database, which can create or upgrade the schema on first
     * use. The declared SQLException signals that opening can fail.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closes the database through the helper. Call open() again before any further use, because
     * the database field still refers to the closed instance.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Inserts every listed field of the trip as a new row and returns that row as read back from
     * the table. Columns the insert does not set, such as rating, come back with whatever the
     * table holds for them.
     */
    public TripDto createTrip(TripDto trip) {
        ContentValues values = new ContentValues();
        // The caller supplies the id, and the same id is used below to find the row again.
        values.put(TripSQLiteHelper.COLUMN_ID, trip.getId());
        values.put(TripSQLiteHelper.COLUMN_CREATION_DATE, trip.getCreationDate());
        values.put(TripSQLiteHelper.COLUMN_PLACE_FROM, trip.getPlaceFrom());
        values.put(TripSQLiteHelper.COLUMN_PLACE_FROM_STNUM, trip.getPlaceFromStreetNumber());
        values.put(TripSQLiteHelper.COLUMN_PLACE_FROM_FLOOR, trip.getPlaceFromFloor());
        values.put(TripSQLiteHelper.COLUMN_PLACE_FROM_APT, trip.getPlaceFromApt());
        values.put(TripSQLiteHelper.COLUMN_CITY_CODE, trip.getCityCode());
        values.put(TripSQLiteHelper.COLUMN_COUNTRY_CODE, trip.getCountryCode());
        values.put(TripSQLiteHelper.COLUMN_COUNTRY_NAME, trip.getCountryName());
        values.put(TripSQLiteHelper.COLUMN_PLACE_FROM_LATITUDE, trip.getPlaceFromLatitude());
        values.put(TripSQLiteHelper.COLUMN_PLACE_FROM_LONGITUDE, trip.getPlaceFromLongitude());
        values.put(TripSQLiteHelper.COLUMN_PLACE_TO, trip.getPlaceTo());
        values.put(TripSQLiteHelper.COLUMN_PLACE_TO_STNUM, trip.getPlaceToStreetNumber());
        values.put(TripSQLiteHelper.COLUMN_PLACE_TO_FLOOR, trip.getPlaceToFloor());
        values.put(TripSQLiteHelper.COLUMN_PLACE_TO_APT, trip.getPlaceToApt());
        values.put(TripSQLiteHelper.COLUMN_PLACE_TO_LATITUDE, trip.getPlaceToLatitude());
        values.put(TripSQLiteHelper.COLUMN_PLACE_TO_LONGITUDE, trip.getPlaceToLongitude());
        values.put(TripSQLiteHelper.COLUMN_STATUS, trip.getStatus());
        values.put(TripSQLiteHelper.COLUMN_COMMENTS, trip.getComments());
        values.put(TripSQLiteHelper.COLUMN_FAVORITE_NAME, trip.getFavoriteName());
        values.put(TripSQLiteHelper.COLUMN_TIME_TRAVEL, trip.getTimeTravel());
        values.put(TripSQLiteHelper.COLUMN_COMPANY_NAME, trip.getCompanyName());
        values.put(TripSQLiteHelper.COLUMN_PLATE_NUMBER, trip.getPlateNumber());
        values.put(TripSQLiteHelper.COLUMN_DRIVER_NAME, trip.getDriverName());
        values.put(TripSQLiteHelper.COLUMN_DRIVER_EMAIL, trip.getDriverEmail());
        values.put(TripSQLiteHelper.COLUMN_CAR_NUMBER, trip.getCarNumber());
        values.put(TripSQLiteHelper.COLUMN_PHONE_TO_CALL, trip.getPhoneToCall());
        values.put(TripSQLiteHelper.COLUMN_MODEL, trip.getModel());
        values.put(TripSQLiteHelper.COLUMN_COMPANY_PHONE, trip.getCompanyPhone());
        values.put(TripSQLiteHelper.COLUMN_CAR_BRAND, trip.getCarBrand());
        // Boolean options go into ContentValues as Boolean values, which SQLite stores as 1 or 0.
        // cursorToTrip reads a flag back as true only when it holds 1.
        values.put(TripSQLiteHelper.COLUMN_OPTIONS_MESSAGING, trip.getOptionsMessaging());
        values.put(TripSQLiteHelper.COLUMN_OPTIONS_PET, trip.getOptionsPet());
        values.put(TripSQLiteHelper.COLUMN_OPTIONS_AIR_CONDITIONING, trip.getOptionsAirConditioning());
        values.put(TripSQLiteHelper.COLUMN_OPTIONS_SMOKER, trip.getOptionsSmoker());
        values.put(TripSQLiteHelper.COLUMN_OPTIONS_SPECIAL_ASSISTANT, trip.getOptionsSpecialAssistant());
        values.put(TripSQLiteHelper.COLUMN_OPTIONS_LUGGAGE, trip.getOptionsLuggage());
        values.put(TripSQLiteHelper.COLUMN_OPTIONS_AIRPORT, trip.getOptionsAirport());
        values.put(TripSQLiteHelper.COLUMN_OPTIONS_INVOICE, trip.getOptionsInvoice());
        values.put(TripSQLiteHelper.COLUMN_OPTIONS_VIP, trip.getOptionsVIP());
        // The row id returned by insert is not used; the returned object comes from the query that
        // follows.
        database.insert(TripSQLiteHelper.TABLE_TRIPS, null, values);
        // Looks the row up by the numeric id written into the selection: an id of 42 gives a
        // selection ending in "= 42". The result then reflects the table's stored values rather
        // than echoing the input object.
        Cursor cursor = database.query(TripSQLiteHelper.TABLE_TRIPS,
                allColumns,
                TripSQLiteHelper.COLUMN_ID + " = " + trip.getId(),
                null, null, null, null);
        // Moves to the first match so that cursorToTrip reads that row; the cursor is closed
        // before the method returns.
        cursor.moveToFirst();
        TripDto newTripDto = cursorToTrip(cursor);
        cursor.close();
        return newTripDto;
    }

    /**
     * Overwrites only the status column of the row whose id equals the given text, with the id
     * bound as a ? argument. If no row matches, nothing changes and no error is raised.
     */
    public void updateStatus(String id, String status) {
        String strFilter = TripSQLiteHelper.COLUMN_ID + "=?";
        String[] args = new String[]{id};
        ContentValues values = new ContentValues();
        values.put(TripSQLiteHelper.COLUMN_STATUS, status);
        database.update(TripSQLiteHelper.TABLE_TRIPS, values, strFilter, args);
    }

    /**
     * Overwrites status, travel time, company name, driver name and email, plate, car number,
     * phone to call and company phone, matching the row by the trip's id. Places, options,
     * comments and rating keep their stored values.
     */
    public void updateTripMessage(TripDto trip) {
        String strFilter = TripSQLiteHelper.COLUMN_ID + "=?";
        // The Long id is turned into text to fill the ? argument.
        String[] args = new String[]{String.valueOf(trip.getId())};
        ContentValues values = new ContentValues();
        values.put(TripSQLiteHelper.COLUMN_STATUS, trip.getStatus());
        values.put(TripSQLiteHelper.COLUMN_TIME_TRAVEL, trip.getTimeTravel());
        values.put(TripSQLiteHelper.COLUMN_COMPANY_NAME, trip.getCompanyName());
        values.put(TripSQLiteHelper.COLUMN_DRIVER_NAME, trip.getDriverName());
        values.put(TripSQLiteHelper.COLUMN_DRIVER_EMAIL, trip.getDriverEmail());
        values.put(TripSQLiteHelper.COLUMN_PLATE_NUMBER, trip.getPlateNumber());
        values.put(TripSQLiteHelper.COLUMN_CAR_NUMBER, trip.getCarNumber());
        values.put(TripSQLiteHelper.COLUMN_PHONE_TO_CALL, trip.getPhoneToCall());
        values.put(TripSQLiteHelper.COLUMN_COMPANY_PHONE, trip.getCompanyPhone());
        database.update(TripSQLiteHelper.TABLE_TRIPS, values, strFilter, args);
    }

    /**
     * Sets only the rating column. createTrip does not write this column, so this method is how
     * this class puts a rating into a row.
     */
    public void updateRating(String id, String rating) {
        String strFilter = TripSQLiteHelper.COLUMN_ID + "=?";
        String[] args = new String[]{id};
        ContentValues values = new ContentValues();
        values.put(TripSQLiteHelper.COLUMN_RATING, rating);
        database.update(TripSQLiteHelper.TABLE_TRIPS, values, strFilter, args);
    }

    /**
     * A null where-clause deletes every row of the trips table; the table itself remains.
     */
    public void removeAll() {
        database.delete(TripSQLiteHelper.TABLE_TRIPS, null, null);
    }

    /**
     * ConvertTrip turns the server trip response into a TripDto. The TripDto overload then inserts
     * it and returns the stored row.
     */
    public TripDto createTrip(UserProtocol.TripResponse tripResponse) {
        return createTrip(ConvertTrip.convertToTripDto(tripResponse));
    }

    /**
     * ConvertTrip builds a TripDto from the id response together with the Trip, and the result is
     * stored the same way as any other TripDto.
     */
    public TripDto createTrip(UserProtocol.IdResponse tripIdResponse, Trip trip) {
        return createTrip(ConvertTrip.convertTripToTripDto(tripIdResponse, trip));
    }

    /**
     * Returns the row with this id as a TripDto, or null when no row matches. The id is bound as a
     * ? argument rather than written into the SQL text.
     */
    public TripDto getTripDtoById(String tripId) {
        TripDto result = null;
        String strFilter = TripSQLiteHelper.COLUMN_ID + "=?";
        String[] args = new String[]{tripId};
        Cursor cursor = database.query(TripSQLiteHelper.TABLE_TRIPS,
                allColumns, strFilter, args, null, null, null);
        if (cursor.moveToFirst()) {
            result = cursorToTrip(cursor);
        }
        // The cursor is closed on both the found and the not-found paths before returning.
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return result;
    }

    /**
     * Reads the row through getTripDtoById and converts it with ConvertTrip. A missing row yields
     * null rather than an empty response.
     */
    public UserProtocol.TripResponse getTripById(String tripId) {
        UserProtocol.TripResponse result = null;
        TripDto tripDto = getTripDtoById(tripId);
        if (tripDto != null) {
            result = ConvertTrip.convertToTripResponse(tripDto);
        }
        return result;
    }

    /**
     * Returns every stored trip converted to TripResponse, with the highest id first. An empty
     * table yields a new empty ArrayList and skips the converter.
     */
    public List<UserProtocol.TripResponse> getTrips() {
        List<UserProtocol.TripResponse> resultList;
        List<TripDto> tripsDto = new ArrayList<>();
        // An empty selection string adds no WHERE clause, so all rows are read. Ordering by id
        // descending turns stored ids 3, 7 and 5 into the order 7, 5, 3.
        Cursor cursor = database.query(TripSQLiteHelper.TABLE_TRIPS,
                allColumns, "", null, null, null, TripSQLiteHelper.COLUMN_ID + " DESC");
        if (cursor.moveToFirst()) {
            // Walks from the first row until past the last, converting each row to a TripDto and
            // appending it in cursor order.
            while (!cursor.isAfterLast()) {
                TripDto trip = cursorToTrip(cursor);
                tripsDto.add(trip);
                cursor.moveToNext();
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
            // Conversion runs after the cursor is closed, because the DTOs no longer need it.
            resultList = ConvertTrip.convertToTripResponse(tripsDto);
        } else {
            if (!cursor.isClosed()) {
                cursor.close();
            }
            resultList = new ArrayList<>();
        }
        return resultList;
    }

    /**
     * Builds a TripDto from the row the cursor currently points at, so the caller must first move
     * the cursor onto a row. Each column is found by name. Text columns come back as strings, or
     * null for SQL NULL, and the id comes back as a long boxed into Long.
     */
    private TripDto cursorToTrip(Cursor cursor) {
        TripDto trip = new TripDto();
        trip.setId(cursor.getLong(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_ID)));
        trip.setCreationDate(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_CREATION_DATE)));
        trip.setPlaceFrom(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_PLACE_FROM)));
        trip.setPlaceFromStreetNumber(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_PLACE_FROM_STNUM)));
        trip.setPlaceFromFloor(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_PLACE_FROM_FLOOR)));
        trip.setPlaceFromApt(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_PLACE_FROM_APT)));
        trip.setCityCode(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_CITY_CODE)));
        trip.setCountryCode(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_COUNTRY_CODE)));
        trip.setCountryName(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_COUNTRY_NAME)));
        trip.setPlaceFromLatitude(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_PLACE_FROM_LATITUDE)));
        trip.setPlaceFromLongitude(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_PLACE_FROM_LONGITUDE)));
        trip.setPlaceTo(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_PLACE_TO)));
        trip.setPlaceToStreetNumber(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_PLACE_TO_STNUM)));
        trip.setPlaceToFloor(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_PLACE_TO_FLOOR)));
        trip.setPlaceToApartment(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_PLACE_TO_APT)));
        trip.setPlaceToLatitude(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_PLACE_TO_LATITUDE)));
        trip.setPlaceToLongitude(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_PLACE_TO_LONGITUDE)));
        // Each option flag is true only when the stored integer is exactly 1. A 0, a NULL (read as
        // 0) or any other number gives false.
        trip.setOptionsMessaging((cursor.getInt(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_OPTIONS_MESSAGING)) == 1));
        trip.setOptionsPet((cursor.getInt(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_OPTIONS_PET)) == 1));
        trip.setOptionsAirConditioning((cursor.getInt(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_OPTIONS_AIR_CONDITIONING)) == 1));
        trip.setOptionsSmoker((cursor.getInt(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_OPTIONS_SMOKER)) == 1));
        trip.setOptionsSpecialAssistant((cursor.getInt(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_OPTIONS_SPECIAL_ASSISTANT)) == 1));
        trip.setOptionsLuggage((cursor.getInt(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_OPTIONS_LUGGAGE)) == 1));
        trip.setOptionsAirport((cursor.getInt(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_OPTIONS_AIRPORT)) == 1));
        trip.setOptionsInvoice((cursor.getInt(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_OPTIONS_INVOICE)) == 1));
        trip.setOptionsVIP((cursor.getInt(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_OPTIONS_VIP)) == 1));
        trip.setStatus(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_STATUS)));
        trip.setComments(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_COMMENTS)));
        trip.setFavoriteName(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_FAVORITE_NAME)));
        trip.setTimeTravel(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_TIME_TRAVEL)));
        trip.setCompanyName(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_COMPANY_NAME)));
        trip.setPlateNumber(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_PLATE_NUMBER)));
        trip.setDriverName(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_DRIVER_NAME)));
        trip.setDriverEmail(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_DRIVER_EMAIL)));
        trip.setDriverLatitude(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_DRIVER_LAT)));
        trip.setDriverLongitude(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_DRIVER_LNG)));
        trip.setCarNumber(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_CAR_NUMBER)));
        trip.setPhoneToCall(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_PHONE_TO_CALL)));
        trip.setModel(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_MODEL)));
        trip.setCompanyPhone(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_COMPANY_PHONE)));
        // Rating is read back here; in this class it is written by updateRating, not by
        // createTrip.
        trip.setRating(cursor.getString(cursor.getColumnIndex(TripSQLiteHelper.COLUMN_RATING)));
        return trip;
    }
}
