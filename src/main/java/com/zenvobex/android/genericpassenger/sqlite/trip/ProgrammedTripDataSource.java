/*
 * Stores scheduled trips in a local SQLite table and reads them back as TripDto objects. Callers
 * must call open before any other method, because every query and write goes through the database
 * handle that open sets; close should follow when done. Server responses are turned into TripDto
 * values by ConvertTrip and then written by the TripDto form of createTrip, which inserts a row
 * and reads it back through cursorToTrip. The scheduled date is kept as text, which
 * getNextProgrammedTrip compares as a string and deleteOldProgrammedTrips parses back into a Date
 * with the pattern yyyy-MM-dd HH:mm:ss.
 */
package com.zenvobex.android.genericpassenger.sqlite.trip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.service.UserProtocol;
import com.splunk.mint.Mint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Private sqlite datasource for ProgrammedTripSQLiteHelper
 */
public class ProgrammedTripDataSource {

    /**
     * Handle set by open; it stays null until then, so any query or write before open fails with a
     * NullPointerException.
     */
    private SQLiteDatabase database;
    /**
     * Created once per instance in the constructor and used by open and close; it creates the
     * schema or runs the upgrade the first time the database is opened.
     */
    private ProgrammedTripSQLiteHelper dbHelper;
    /**
     * Projection passed to every query here. cursorToTrip looks columns up by name, so any column
     * it reads must be in this list or its read fails.
     */
    private String[] allColumns = {
            ProgrammedTripSQLiteHelper.COLUMN_ID,
            ProgrammedTripSQLiteHelper.COLUMN_PROGRAMMED_DATE,
            ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM,
            ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM_STNUM,
            ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM_FLOOR,
            ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM_APT,
            ProgrammedTripSQLiteHelper.COLUMN_CITY_CODE,
            ProgrammedTripSQLiteHelper.COLUMN_COUNTRY_CODE,
            ProgrammedTripSQLiteHelper.COLUMN_COUNTRY_NAME,
            ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM_LATITUDE,
            ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM_LONGITUDE,
            ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO,
            ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO_STNUM,
            ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO_FLOOR,
            ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO_APT,
            ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO_LATITUDE,
            ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO_LONGITUDE,
            ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_MESSAGING,
            ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_PET,
            ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_AIR_CONDITIONING,
            ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_SMOKER,
            ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_SPECIAL_ASSISTANT,
            ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_LUGGAGE,
            ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_AIRPORT,
            ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_INVOICE,
            ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_VIP,
            ProgrammedTripSQLiteHelper.COLUMN_STATUS,
            ProgrammedTripSQLiteHelper.COLUMN_COMMENTS,
            ProgrammedTripSQLiteHelper.COLUMN_FAVORITE_NAME,
            ProgrammedTripSQLiteHelper.COLUMN_TIME_TRAVEL,
            ProgrammedTripSQLiteHelper.COLUMN_COMPANY_NAME,
            ProgrammedTripSQLiteHelper.COLUMN_PLATE_NUMBER,
            ProgrammedTripSQLiteHelper.COLUMN_DRIVER_NAME,
            ProgrammedTripSQLiteHelper.COLUMN_CAR_NUMBER,
            ProgrammedTripSQLiteHelper.COLUMN_MODEL,
            ProgrammedTripSQLiteHelper.COLUMN_COMPANY_PHONE,
            ProgrammedTripSQLiteHelper.COLUMN_CAR_BRAND,
            ProgrammedTripSQLiteHelper.COLUMN_RATING
    };

    public ProgrammedTripDataSource(Context context) {
        // Building the helper does not open the database file; that first happens in open.
        dbHelper = new ProgrammedTripSQLiteHelper(context);
    }

    public void open() throws SQLException {
        // On first use this may run the helper's onCreate or onUpgrade, so it can be slow and can
        // throw if the file cannot be opened or written.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        // Closes the database the helper opened; the database field still refers to it, so open
        // must be called again before any further use.
        dbHelper.close();
    }

    /**
     * Inserts one full row from the given TripDto and returns the row as read back from the table.
     * The id comes from the caller rather than from SQLite, and the rating column is not written
     * here.
     */
    public TripDto createTrip(TripDto trip) {
        ContentValues values = new ContentValues();
        values.put(ProgrammedTripSQLiteHelper.COLUMN_ID, trip.getId());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PROGRAMMED_DATE, trip.getCreationDate());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM, trip.getPlaceFrom());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM_STNUM, trip.getPlaceFromStreetNumber());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM_FLOOR, trip.getPlaceFromFloor());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM_APT, trip.getPlaceFromApt());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_CITY_CODE, trip.getCityCode());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_COUNTRY_CODE, trip.getCountryCode());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_COUNTRY_NAME, trip.getCountryName());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM_LATITUDE, trip.getPlaceFromLatitude());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM_LONGITUDE, trip.getPlaceFromLongitude());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO, trip.getPlaceTo());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO_STNUM, trip.getPlaceToStreetNumber());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO_FLOOR, trip.getPlaceToFloor());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO_APT, trip.getPlaceToApt());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO_LATITUDE, trip.getPlaceToLatitude());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO_LONGITUDE, trip.getPlaceToLongitude());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_STATUS, trip.getStatus());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_COMMENTS, trip.getComments());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_FAVORITE_NAME, trip.getFavoriteName());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_TIME_TRAVEL, trip.getTimeTravel());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_COMPANY_NAME, trip.getCompanyName());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLATE_NUMBER, trip.getPlateNumber());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_DRIVER_NAME, trip.getDriverName());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_CAR_NUMBER, trip.getCarNumber());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_MODEL, trip.getModel());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_COMPANY_PHONE, trip.getCompanyPhone());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_CAR_BRAND, trip.getCarBrand());
        // Options
        values.put(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_MESSAGING, trip.getOptionsMessaging());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_PET, trip.getOptionsPet());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_AIR_CONDITIONING, trip.getOptionsAirConditioning());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_SMOKER, trip.getOptionsSmoker());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_SPECIAL_ASSISTANT, trip.getOptionsSpecialAssistant());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_LUGGAGE, trip.getOptionsLuggage());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_AIRPORT, trip.getOptionsAirport());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_INVOICE, trip.getOptionsInvoice());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_VIP, trip.getOptionsVIP());

        // SQLiteDatabase.insert reports a failure such as a duplicate id by returning -1 instead
        // of throwing; that result is ignored, so with a duplicate id the query below returns the
        // row that was already stored.
        database.insert(ProgrammedTripSQLiteHelper.TABLE_TRIPS, null,
                values);

        // Reads the row back so the caller gets values as the table holds them, with option flags
        // rebuilt from their stored integers; the id is joined into the selection as a number, not
        // bound as an argument.
        Cursor cursor = database.query(ProgrammedTripSQLiteHelper.TABLE_TRIPS,
                allColumns, ProgrammedTripSQLiteHelper.COLUMN_ID + " = " + trip.getId(), null,
                null, null, null);

        // cursorToTrip reads from the cursor's current position, so the cursor must be moved onto
        // the matching row first.
        cursor.moveToFirst();
        TripDto newTripDto = cursorToTrip(cursor);
        cursor.close();
        return newTripDto;
    }

    /**
     * Converts a server trip response and overwrites the local row with the same id; if no row has
     * that id, nothing is stored.
     */
    public void updateTrip(UserProtocol.TripResponse resp) {
        TripDto tripDto = ConvertTrip.convertToTripDto(resp);
        this.updateTrip(tripDto);
    }

    /**
     * Changes only the status column of the row whose id matches the bound argument; an unknown id
     * updates zero rows without an error.
     */
    public void updateStatus(String id, String status) {
        String where = ProgrammedTripSQLiteHelper.COLUMN_ID + "=?";
        String[] whereArgs = new String[] {id};
        ContentValues values = new ContentValues();
        values.put(ProgrammedTripSQLiteHelper.COLUMN_STATUS, status);
        database.update(ProgrammedTripSQLiteHelper.TABLE_TRIPS, values, where, whereArgs);
    }

    /**
     * Same pattern as updateStatus but for the rating column; it is the only method in this class
     * that writes rating.
     */
    public void updateRating(String id, String rating) {
        String where = ProgrammedTripSQLiteHelper.COLUMN_ID + "=?";
        String[] whereArgs = new String[] {id};
        ContentValues values = new ContentValues();
        values.put(ProgrammedTripSQLiteHelper.COLUMN_RATING, rating);
        database.update(ProgrammedTripSQLiteHelper.TABLE_TRIPS, values, where, whereArgs);
    }

    /**
     * Overwrites every stored column except id and rating with the TripDto's values, matching on
     * the id. No row is ever inserted here, so a trip that was never created stays absent.
     */
    public void updateTrip(TripDto trip) {
        String where = ProgrammedTripSQLiteHelper.COLUMN_ID + "=?";
        // String.valueOf turns the id into its decimal text, for example 42 becomes "42"; SQLite
        // converts it back to a number when comparing it with the integer id column.
        String[] whereArgs = new String[]{String.valueOf(trip.getId())};

        ContentValues values = new ContentValues();
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PROGRAMMED_DATE, trip.getCreationDate());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM, trip.getPlaceFrom());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM_STNUM, trip.getPlaceFromStreetNumber());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM_FLOOR, trip.getPlaceFromFloor());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM_APT, trip.getPlaceFromApt());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_CITY_CODE, trip.getCityCode());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_COUNTRY_CODE, trip.getCountryCode());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_COUNTRY_NAME, trip.getCountryName());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM_LATITUDE, trip.getPlaceFromLatitude());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM_LONGITUDE, trip.getPlaceFromLongitude());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO, trip.getPlaceTo());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO_STNUM, trip.getPlaceToStreetNumber());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO_FLOOR, trip.getPlaceToFloor());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO_APT, trip.getPlaceToApt());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO_LATITUDE, trip.getPlaceToLatitude());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO_LONGITUDE, trip.getPlaceToLongitude());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_STATUS, trip.getStatus());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_COMMENTS, trip.getComments());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_FAVORITE_NAME, trip.getFavoriteName());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_TIME_TRAVEL, trip.getTimeTravel());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_COMPANY_NAME, trip.getCompanyName());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_PLATE_NUMBER, trip.getPlateNumber());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_DRIVER_NAME, trip.getDriverName());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_CAR_NUMBER, trip.getCarNumber());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_MODEL, trip.getModel());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_COMPANY_PHONE, trip.getCompanyPhone());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_CAR_BRAND, trip.getCarBrand());
        // Options
        values.put(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_MESSAGING, trip.getOptionsMessaging());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_PET, trip.getOptionsPet());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_AIR_CONDITIONING, trip.getOptionsAirConditioning());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_SMOKER, trip.getOptionsSmoker());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_SPECIAL_ASSISTANT, trip.getOptionsSpecialAssistant());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_LUGGAGE, trip.getOptionsLuggage());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_AIRPORT, trip.getOptionsAirport());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_INVOICE, trip.getOptionsInvoice());
        values.put(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_VIP, trip.getOptionsVIP());

        // The count of changed rows is ignored; zero means no row had this id.
        database.update(ProgrammedTripSQLiteHelper.TABLE_TRIPS, values, where, whereArgs);
    }

    /**
     * Inserts each response in list order through createTrip, each with its own insert and
     * read-back. An empty list does nothing, and because no transaction wraps the loop, an
     * exception partway leaves the earlier rows stored.
     */
    public void createTrips(List<UserProtocol.TripResponse> resp) {
        for (UserProtocol.TripResponse tripResponse : resp) {
            TripDto tripDto = ConvertTrip.convertToTripDto(tripResponse);
            this.createTrip(tripDto);
        }
    }

    /**
     * Builds a TripDto through ConvertTrip from the server's id response, the trip and a date
     * string, then inserts it and returns the stored row.
     */
    public TripDto createTrip(UserProtocol.IdResponse respId, Trip trip, String date) {
        TripDto tripDto = ConvertTrip.convertTripToTripDto(respId, trip, date);
        return this.createTrip(tripDto);
    }

    /**
     * A null where clause deletes every row; the table and its schema remain.
     */
    public void removeAll() {
        database.delete(ProgrammedTripSQLiteHelper.TABLE_TRIPS, null, null);
    }

    /**
     * Same loop as createTrips, for the API response type converted through
     * convertTripApiToTripDto.
     */
    public void createTripsApi(List<UserProtocol.TripApiResponse> resp) {
        for (UserProtocol.TripApiResponse tripResponse : resp) {
            TripDto tripDto = ConvertTrip.convertTripApiToTripDto(tripResponse);
            this.createTrip(tripDto);
        }
    }

    /**
     * Single-response form of createTrips; returns the row as stored.
     */
    public TripDto createTrip(UserProtocol.TripResponse resp) {
        TripDto tripDto = ConvertTrip.convertToTripDto(resp);
        return this.createTrip(tripDto);
    }

    /**
     * Counts rows by running a full query and reading the cursor size; the sort order has no
     * effect on the count.
     */
    public int countProgrammedTrips() {
        Cursor cursor = database.query(ProgrammedTripSQLiteHelper.TABLE_TRIPS,
                allColumns, null, null, null, null,
                ProgrammedTripSQLiteHelper.COLUMN_ID + " DESC");
        int count = cursor.getCount();
        cursor.close();
        return count;
    }


    /**
     * Returns every stored trip sorted by the date text in ascending order, which is oldest first
     * as long as all dates use the same zero-padded pattern. An empty table gives an empty list,
     * never null.
     */
    public List<TripDto> getAllTrips() {
        List<TripDto> trips = new ArrayList<TripDto>();
        Cursor cursor = database.query(ProgrammedTripSQLiteHelper.TABLE_TRIPS,
                allColumns, null, null, null, null, ProgrammedTripSQLiteHelper.COLUMN_PROGRAMMED_DATE + " ASC");

        // On an empty cursor, moveToFirst leaves it past the last row, so the loop runs zero
        // times.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            TripDto trip = cursorToTrip(cursor);
            trips.add(trip);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        if(!cursor.isClosed()) {
            cursor.close();
        }
        return trips;
    }

    /**
     * Looks up one trip by the bound id and returns null when no row matches.
     */
    public TripDto getTripDtoById(String id) {
        TripDto tripDto = null;

        String where = ProgrammedTripSQLiteHelper.COLUMN_ID + "=?";
        String[] whereArgs = new String[]{id};
        Cursor cursor = database.query(ProgrammedTripSQLiteHelper.TABLE_TRIPS, allColumns, where, whereArgs,
                null, null, null);

        // Only the first row is mapped; the id is the primary key, so at most one row can match.
        if (cursor.moveToFirst()) {
            tripDto = cursorToTrip(cursor);
            cursor.close();
        } else {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return tripDto;
    }

    public void deleteTrip(String idTrip) {
        String where = ProgrammedTripSQLiteHelper.COLUMN_ID + "=?";
        String[] whereArgs = new String[] {idTrip};
        database.delete(ProgrammedTripSQLiteHelper.TABLE_TRIPS,
                where,
                whereArgs);
    }

    /**
     * Deletes each trip whose stored date is before the current moment. getAllTrips builds the
     * full list first, so deleting rows inside the loop does not disturb the iteration.
     */
    public void deleteOldProgrammedTrips() {
        Calendar currCal = Calendar.getInstance();
        // Locale.US keeps parsing of the stored text independent of the device's locale settings.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        for (TripDto trip : getAllTrips()) {
            try {
                Date date = df.parse(trip.getCreationDate());
                // The comparison is strict, so a trip dated exactly now is kept. Example: with now
                // at 10:00:00, a trip stored for 09:59:59 the same day is deleted and one stored
                // for 10:00:00 stays.
                if(date.before(currCal.getTime())) {
                    String where = ProgrammedTripSQLiteHelper.COLUMN_ID + "=?";
                    String[] whereArgs = new String[] {trip.getId().toString()};
                    database.delete(ProgrammedTripSQLiteHelper.TABLE_TRIPS,
                            where,
                            whereArgs);
                }
            } catch (ParseException e) {
                // A date that does not match the pattern is reported to Mint and the trip is left
                // in the table; the loop moves on to the next trip.
                Mint.logException(e);
            }
        }
    }

    /**
     * Finds a trip scheduled between now and now plus Settings.CONFIG.TIME_TO_PROG_TRIP minutes,
     * both ends included, or returns null. The query has no ORDER BY, so when several trips fall
     * in the window, which one comes first is not fixed.
     */
    public TripDto getNextProgrammedTrip() {
        TripDto programmedTrip = null;
        Calendar plusFifteenCal = Calendar.getInstance();
        Calendar currCal = Calendar.getInstance();
        plusFifteenCal.add(Calendar.MINUTE, Settings.CONFIG.TIME_TO_PROG_TRIP);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Both bounds are formatted like the stored dates because BETWEEN compares them as text.
        // Example: with 20 minutes configured and now at 10:00:00, the bounds are that day's
        // 10:00:00 and 10:20:00, and a trip stored at 10:15:00 matches because zero-padded fields
        // sort in time order, even when the window crosses midnight.
        String plusFifteenString = df.format(plusFifteenCal.getTime());
        String currString = df.format(currCal.getTime());

        String[] args = {currString, plusFifteenString};
        Cursor cursor = database.query(ProgrammedTripSQLiteHelper.TABLE_TRIPS,
                allColumns, ProgrammedTripSQLiteHelper.COLUMN_PROGRAMMED_DATE + " BETWEEN ? AND ?", args,
                null, null, null);

        if (cursor.moveToFirst()) {
            programmedTrip = cursorToTrip(cursor);
            cursor.close();
        } else {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return programmedTrip;
    }


    /**
     * Maps the row at the cursor's current position into a new TripDto. Each column is looked up
     * by name, so the order of allColumns does not matter, but the cursor must already be on a
     * row.
     */
    private TripDto cursorToTrip(Cursor cursor) {
        TripDto trip = new TripDto();
        trip.setId(cursor.getLong(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_ID)));
        trip.setCreationDate(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_PROGRAMMED_DATE)));
        trip.setPlaceFrom(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM)));
        trip.setPlaceFromStreetNumber(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM_STNUM)));
        trip.setPlaceFromFloor(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM_FLOOR)));
        trip.setPlaceFromApt(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM_APT)));
        trip.setCityCode(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_CITY_CODE)));
        trip.setCountryCode(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_COUNTRY_CODE)));
        trip.setCountryName(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_COUNTRY_NAME)));
        trip.setPlaceFromLatitude(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM_LATITUDE)));
        trip.setPlaceFromLongitude(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_PLACE_FROM_LONGITUDE)));
        trip.setPlaceTo(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO)));
        trip.setPlaceToStreetNumber(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO_STNUM)));
        trip.setPlaceToFloor(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO_FLOOR)));
        trip.setPlaceToApartment(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO_APT)));
        trip.setPlaceToLatitude(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO_LATITUDE)));
        trip.setPlaceToLongitude(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_PLACE_TO_LONGITUDE)));
        // options
        trip.setOptionsMessaging(cursor.getInt(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_MESSAGING)) == 1);
        trip.setOptionsPet(cursor.getInt(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_PET)) == 1);
        trip.setOptionsAirConditioning(cursor.getInt(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_AIR_CONDITIONING)) == 1);
        trip.setOptionsSmoker(cursor.getInt(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_SMOKER)) == 1);
        trip.setOptionsSpecialAssistant(cursor.getInt(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_SPECIAL_ASSISTANT)) == 1);
        trip.setOptionsLuggage(cursor.getInt(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_LUGGAGE)) == 1);
        trip.setOptionsAirport(cursor.getInt(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_AIRPORT)) == 1);
        trip.setOptionsInvoice(cursor.getInt(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_INVOICE)) == 1);
        trip.setOptionsVIP(cursor.getInt(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_OPTIONS_VIP)) == 1);

        trip.setStatus(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_STATUS)));
        trip.setComments(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_COMMENTS)));
        trip.setFavoriteName(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_FAVORITE_NAME)));
        trip.setTimeTravel(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_TIME_TRAVEL)));
        trip.setCompanyName(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_COMPANY_NAME)));
        trip.setPlateNumber(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_PLATE_NUMBER)));
        trip.setDriverName(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_DRIVER_NAME)));
        trip.setCarNumber(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_CAR_NUMBER)));
        trip.setModel(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_MODEL)));
        trip.setCompanyPhone(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_COMPANY_PHONE)));
        trip.setCarBrand(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_CAR_BRAND)));
        // createTrip and updateTrip never write rating, so after an insert this reads null until
        // updateRating sets a value.
        trip.setRating(cursor.getString(cursor.getColumnIndex(ProgrammedTripSQLiteHelper.COLUMN_RATING)));
        return trip;
    }
}
