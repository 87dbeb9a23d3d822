/*
 * Defines the on-device SQLite schema of three tables (trips, location samples tied to a trip id,
 * and gear ratios) and publishes their table and column names as constants that the data-source
 * classes use to build queries. SQLiteOpenHelper runs onCreate the first time the database file is
 * opened, and runs onUpgrade when the stored version is below DATABASE_VERSION. The upgrade drops
 * all three tables and recreates them empty, so every stored row is lost.
 */
package me.garnetor.app.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLDatabase extends SQLiteOpenHelper {
	
	/**
	 * These strings are the literal SQL column names. Renaming one changes the schema only for
	 * newly created databases; existing ones keep the old columns until DATABASE_VERSION rises and
	 * onUpgrade rebuilds them.
	 */
	public static final String TABLE_TRIPS = "Trips",COLUMN_DISTANCE = "distance", COLUMN_AVG_SPEED = "avg_speed",
			COLUMN_AVG_RPM = "avg_rpm", COLUMN_AVG_FUEL = "avg_fuel",COLUMN_DATE = "date", COLUMN_IS_CHALLENGE = "isChallenge"
			,COLUMN_CHALLENGE_DATE = "challangeDate", COLUMN_ID = "id";
	
	public static final String TABLE_LOCATION_SAMPLES = "LocationSamples", SAMPLES_COLUMN_ID = "id", 
			SAMPLES_COLUMN_TRIP_ID = "tripId", SAMPLES_COLUMN_LONGITUDE = "longitude", SAMPLES_COLUMN_LATITUDE = "latitude";
	
	public static final String TABLE_GEARS_RATIOS = "GearsRatios", RATIOS_COLUMN_ID = "id", 
			RATIOS_COLUMN_GEARS_NUMBER= "gearsNumber", RATIOS_COLUMN_FIRST_GEAR = "firstGear", RATIOS_COLUMN_SECOND_GEAR = "secondGear",
			RATIOS_COLUMN_THIRD_GEAR = "thirdGear", RATIOS_COLUMN_FOURTH_GEAR = "fourthGear", RATIOS_COLUMN_FIFTH_GEAR = "fifthGear",
			RATIOS_COLUMN_SIXTH_GEAR = "sixthGear";
	
	private static final String DATABASE_NAME = "garnetor.db";
	  /**
	   * Raising this number on an installed app triggers onUpgrade, which here wipes all three
	   * tables.
	   */
	  private static final int DATABASE_VERSION = 2;
	  
	  private static final String DATABASE_CREATE = "create table "
		      + TABLE_TRIPS + "(" + COLUMN_ID
		      + " integer primary key autoincrement, " + COLUMN_DISTANCE
		      + " real not null, " + COLUMN_AVG_SPEED
		      + " integer not null, " + COLUMN_AVG_RPM
		      + " real not null, " + COLUMN_AVG_FUEL
		      + " real not null, " + COLUMN_DATE
		      + " text not null, " + COLUMN_IS_CHALLENGE
		      +" integer not null, "+ COLUMN_CHALLENGE_DATE
		      +" text not null);";
	  
	  /**
	   * Coordinates are stored as text. tripId is a plain integer with no foreign-key constraint,
	   * so deleting a trip leaves its samples in place.
	   */
	  private static final String DATABASE_CREATE_SAMPLES = "create table "
		      + TABLE_LOCATION_SAMPLES + "(" + SAMPLES_COLUMN_ID
		      + " integer primary key autoincrement, " + SAMPLES_COLUMN_TRIP_ID
		      + " integer not null, " + SAMPLES_COLUMN_LONGITUDE
		      + " text not null, " + SAMPLES_COLUMN_LATITUDE
		      + " text not null );";
	  
	  /**
	   * All six gear columns are not null, so a row needs a value for each regardless of
	   * gearsNumber; createGearRatios always supplies all six.
	   */
	  private static final String DATABASE_CREATE_RATIOS = "create table "
		      + TABLE_GEARS_RATIOS + "(" 
		      + RATIOS_COLUMN_ID + " integer primary key autoincrement, " 
		      + RATIOS_COLUMN_GEARS_NUMBER + " integer not null, " 
		      + RATIOS_COLUMN_FIRST_GEAR  + " real not null, "
		      + RATIOS_COLUMN_SECOND_GEAR + " real not null, " 
		      + RATIOS_COLUMN_THIRD_GEAR + " real not null, "  
		      + RATIOS_COLUMN_FOURTH_GEAR + " real not null, "  
		      + RATIOS_COLUMN_FIFTH_GEAR + " real not null, "  
		      + RATIOS_COLUMN_SIXTH_GEAR + " real not null " 
		      + ");";
	  
	  @SuppressWarnings("static-access")
	public SQLDatabase(Context context) {
		    super(context, DATABASE_NAME, null, DATABASE_VERSION);
		  }

		  @Override
		  public void onCreate(SQLiteDatabase database) {
		    // Each execSQL call runs a single statement, which is why the three create strings are
		    // executed separately.
		    database.execSQL(DATABASE_CREATE);
		    database.execSQL(DATABASE_CREATE_SAMPLES);
		    database.execSQL(DATABASE_CREATE_RATIOS);
		  }

		  @Override
		  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		    Log.w(SQLDatabase.class.getName(),
			        "Upgrading database from version " + oldVersion + " to "
			            + newVersion + ", which will destroy all old data");
		    // IF EXISTS keeps each drop from failing when the table is absent; oldVersion and
		    // newVersion appear only in the log text.
		    db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRIPS);
		    Log.w(SQLDatabase.class.getName(),
			        "Upgrading database from version " + oldVersion + " to "
			            + newVersion + ", which will destroy all old data");
		    db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATION_SAMPLES);
		    Log.w(SQLDatabase.class.getName(),
			        "Upgrading database from version " + oldVersion + " to "
			            + newVersion + ", which will destroy all old data");
		    db.execSQL("DROP TABLE IF EXISTS " + TABLE_GEARS_RATIOS);
		    // Rebuilds the three tables, empty, with the current schema.
		    onCreate(db);
		  }

		}
