/*
 * Defines the schema of a single SQLite table of trips and manages its creation and upgrade
 * through Android's SQLiteOpenHelper. The column-name constants are public so other code can read
 * and write rows using the same names the create statement uses. The framework calls onCreate when
 * the database file is first created and onUpgrade when the stored version is lower than
 * DATABASE_VERSION. Upgrading drops the table and builds it again, so every version bump discards
 * all stored rows.
 */
package com.zenvobex.android.genericpassenger.sqlite.trip;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TripSQLiteHelper extends SQLiteOpenHelper {

  public static final String TABLE_TRIPS = "trip";
  /**
   * An integer primary key in SQLite aliases the rowid, so a row inserted without an id is given
   * one automatically.
   */
  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_PLACE_FROM = "placeFrom";
  public static final String COLUMN_PLACE_FROM_FLOOR = "placeFromFloor";
  public static final String COLUMN_PLACE_FROM_APT = "placeFromApt";
  /**
   * The origin street number is stored under "streetNumber" and the destination one under
   * "placetoStreetNumber", so queries should use these constants rather than spelling out the
   * names.
   */
  public static final String COLUMN_PLACE_FROM_STNUM = "streetNumber";
  public static final String COLUMN_COUNTRY_CODE = "countryCode";
  public static final String COLUMN_CITY_CODE = "cityCode";

  /**
   * Coordinates are declared as text columns, so readers get them back as strings and must parse
   * them.
   */
  public static final String COLUMN_PLACE_FROM_LATITUDE = "placeFromLatitude";
  public static final String COLUMN_PLACE_FROM_LONGITUDE = "placeFromLongitude";
  public static final String COLUMN_PLACE_TO_LATITUDE = "placeToLatitude";
  public static final String COLUMN_PLACE_TO_LONGITUDE = "placeToLongitude";
  public static final String COLUMN_COUNTRY_NAME = "countryName";
  public static final String COLUMN_PLACE_TO = "placeTo";
  public static final String COLUMN_PLACE_TO_STNUM = "placetoStreetNumber";
  public static final String COLUMN_PLACE_TO_FLOOR = "placeToFloor";
  public static final String COLUMN_PLACE_TO_APT = "placeToApt";

  public static final String COLUMN_CREATION_DATE = "creationDate";
  // Options
  public static final String COLUMN_OPTIONS_MESSAGING = "optionsMessaging";
  /**
   * Option flags are integer columns because SQLite has no boolean type.
   */
  public static final String COLUMN_OPTIONS_PET = "optionsPet";
  public static final String COLUMN_OPTIONS_AIR_CONDITIONING = "optionsAirConditioning";
  public static final String COLUMN_OPTIONS_SMOKER = "optionsSmoker";
  public static final String COLUMN_OPTIONS_SPECIAL_ASSISTANT = "optionsSpecialAssistant";
  public static final String COLUMN_OPTIONS_LUGGAGE = "optionsLuggage";
  public static final String COLUMN_OPTIONS_AIRPORT = "optionsAirport";
  public static final String COLUMN_OPTIONS_VIP = "optionsVip";
  public static final String COLUMN_OPTIONS_INVOICE = "optionsInvoice";

  public static final String COLUMN_STATUS = "status";
  public static final String COLUMN_COMMENTS = "comments";
  public static final String COLUMN_FAVORITE_NAME = "favoriteName";
  public static final String COLUMN_TIME_TRAVEL = "timeTravel";

  public static final String COLUMN_COMPANY_NAME = "companyName";
  public static final String COLUMN_CAR_BRAND = "carBrand";
  public static final String COLUMN_PLATE_NUMBER = "plateNumber";

  public static final String COLUMN_DRIVER_NAME = "driverName";
  public static final String COLUMN_DRIVER_EMAIL = "driverEmail";
  public static final String COLUMN_DRIVER_LAT = "lat";
  public static final String COLUMN_DRIVER_LNG = "lng";
  public static final String COLUMN_CAR_NUMBER = "carNumber";
  public static final String COLUMN_MODEL = "model";
  public static final String COLUMN_COMPANY_PHONE = "companyPhone";
  public static final String COLUMN_RATING = "rating";
  public static final String COLUMN_PHONE_TO_CALL = "phoneToCall";

  private static final String DATABASE_NAME = "trip.db";
  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that already have the
   * file, which wipes the table.
   */
  private static final int DATABASE_VERSION = 20;


  /**
   * Column order here differs from the order the constants are declared in, and it is the order a
   * "select *" returns, so cursor reads by name hold up better than reads by position.
   */
  private static final String DATABASE_CREATE = "create table " + TABLE_TRIPS + "(" +
      COLUMN_ID + " integer primary key, " +
      COLUMN_CREATION_DATE + " text ," +
      COLUMN_PLACE_FROM + " text ," +
      COLUMN_PLACE_FROM_STNUM + " text ,"+
      COLUMN_PLACE_FROM_FLOOR + " text ,"+
      COLUMN_PLACE_FROM_APT + " text ,"+
      COLUMN_CITY_CODE + " text ,"+
      COLUMN_COUNTRY_CODE + " text ,"+
      COLUMN_COUNTRY_NAME + " text ,"+
      COLUMN_PLACE_FROM_LONGITUDE + " text ,"+
      COLUMN_PLACE_FROM_LATITUDE + " text ,"+
      COLUMN_PLACE_TO + " text ," +
      COLUMN_PLACE_TO_STNUM + " text , text ,"+
      COLUMN_PLACE_TO_FLOOR + " text ,"+
      COLUMN_PLACE_TO_APT + " text ,"+
      COLUMN_PLACE_TO_LATITUDE + " text ,"+
      COLUMN_PLACE_TO_LONGITUDE + " text ,"+
      COLUMN_OPTIONS_MESSAGING + " integer ,"+
      COLUMN_OPTIONS_PET + " integer ,"+
      COLUMN_OPTIONS_AIR_CONDITIONING + " integer ,"+
      COLUMN_OPTIONS_SMOKER + " integer ,"+
      COLUMN_OPTIONS_SPECIAL_ASSISTANT + " integer ,"+
      COLUMN_OPTIONS_LUGGAGE + " integer ,"+
      COLUMN_OPTIONS_AIRPORT + " integer ,"+
      COLUMN_OPTIONS_INVOICE + " integer ,"+
      COLUMN_OPTIONS_VIP + " integer ,"+
      COLUMN_STATUS + " text ,"+
      COLUMN_COMMENTS + " text ,"+
      COLUMN_FAVORITE_NAME + " text ," +
      COLUMN_TIME_TRAVEL + " text ," +
      COLUMN_COMPANY_NAME + " text ," +
      COLUMN_CAR_BRAND + " text ," +
      COLUMN_PLATE_NUMBER + " text ," +
      COLUMN_DRIVER_NAME + " text ," +
      COLUMN_DRIVER_EMAIL + " text ," +
      COLUMN_DRIVER_LAT + " text ," +
      COLUMN_DRIVER_LNG + " text ," +
      COLUMN_CAR_NUMBER + " text ," +
      COLUMN_MODEL + " text ," +
      COLUMN_COMPANY_PHONE + " text ," +
      COLUMN_RATING + " text ," +
      COLUMN_PHONE_TO_CALL + " text" +
      ");";

  /**
   * A null cursor factory selects the default cursor; no database is opened until a readable or
   * writable database is first requested.
   */
  public TripSQLiteHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    // Runs only when the database file does not exist yet, inside the helper's transaction.
    database.execSQL(DATABASE_CREATE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.w(TripSQLiteHelper.class.getName(),
        "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
    // The drop has to come first because the create statement has no "if not exists" clause and
    // would fail on an existing table.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRIPS);
    onCreate(db);
  }

}
