/*
 * Stores and reads location samples, each a longitude and latitude string tied to a trip id,
 * through its own SQLDatabase helper. open() must be called before the other methods, since the
 * database field is null until then. createLocationSamples inserts a row and re-reads it by the
 * generated id. getAllSamples returns every row and getSamplesByTripId returns only those of one
 * trip; all rows are mapped by cursorToSample using the column order of allColumns.
 */
package me.garnetor.app.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SQLLocationSamplesDataSource {

	// Database fields
	  private SQLiteDatabase database;
	  private SQLDatabase dbHelper;
	  /**
	   * The index order 0 to 3 here is what cursorToSample reads by position.
	   */
	  private String[] allColumns = { SQLDatabase.SAMPLES_COLUMN_ID, SQLDatabase.SAMPLES_COLUMN_TRIP_ID,
			  SQLDatabase.SAMPLES_COLUMN_LONGITUDE, SQLDatabase.SAMPLES_COLUMN_LATITUDE
	  };

	  public SQLLocationSamplesDataSource(Context context) {
	    dbHelper = new SQLDatabase(context);
	  }

	  public void open() throws SQLException {
	    database = dbHelper.getWritableDatabase();
	  }

	  public void close() {
	    dbHelper.close();
	  }

	  public SQLLocationSamples createLocationSamples(long tripId, String longitude, String latitude) {
	    ContentValues values = new ContentValues();
	    values.put(SQLDatabase.SAMPLES_COLUMN_TRIP_ID, tripId);
	    values.put(SQLDatabase.SAMPLES_COLUMN_LONGITUDE, longitude);
	    values.put(SQLDatabase.SAMPLES_COLUMN_LATITUDE, latitude);
	    // Unlike the gear-ratio source, the insert and its read-back run without a transaction.
	    long insertId = database.insert(SQLDatabase.TABLE_LOCATION_SAMPLES, null,
	        values);
	    // Looks the row up by its new id; insert returns -1 on failure, which matches no row.
	    Cursor cursor = database.query(SQLDatabase.TABLE_LOCATION_SAMPLES,
	        allColumns, SQLDatabase.SAMPLES_COLUMN_ID + " = " + insertId, null,
	        null, null, null);
	    cursor.moveToFirst();
	    SQLLocationSamples newSample = cursorToSample(cursor);
	    cursor.close();
	    return newSample;
	  }

	  public void deleteSample(SQLLocationSamples sample) {
	    long id = sample.getId();
	    System.out.println("Sample deleted with id: " + id);
	    database.delete(SQLDatabase.TABLE_LOCATION_SAMPLES, SQLDatabase.SAMPLES_COLUMN_ID
	        + " = " + id, null);
	  }

	  public List<SQLLocationSamples> getAllSamples() {
	    List<SQLLocationSamples> samples = new ArrayList<SQLLocationSamples>();

	    Cursor cursor = database.query(SQLDatabase.TABLE_LOCATION_SAMPLES,
	        allColumns, null, null, null, null, null);

	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	SQLLocationSamples sample = cursorToSample(cursor);
	    	samples.add(sample);
	      cursor.moveToNext();
	    }
	    
	    cursor.close();
	    return samples;
	  }
	  
	  public List<SQLLocationSamples> getSamplesByTripId(int tripId) {
		    List<SQLLocationSamples> samples = new ArrayList<SQLLocationSamples>();

		    // The trip id is concatenated into the clause, so tripId 7 selects with tripId=7; a
		    // trip with no samples yields an empty list.
		    Cursor cursor = database.query(SQLDatabase.TABLE_LOCATION_SAMPLES,
		        allColumns, SQLDatabase.SAMPLES_COLUMN_TRIP_ID+"="+tripId, null, null, null, null);

		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		    	SQLLocationSamples sample = cursorToSample(cursor);
		    	samples.add(sample);
		      cursor.moveToNext();
		    }
		    cursor.close();
		    return samples;
		  }

	  /**
	   * Longitude and latitude are returned as the stored strings, without parsing.
	   */
	  private SQLLocationSamples cursorToSample(Cursor cursor) {
		  SQLLocationSamples sample = new SQLLocationSamples();
	    sample.setId(cursor.getLong(0));
	    sample.setTripId(cursor.getLong(1));
	    sample.setLongitude(cursor.getString(2));
	    sample.setLatitude(cursor.getString(3));
	    return sample;
	  }
}
