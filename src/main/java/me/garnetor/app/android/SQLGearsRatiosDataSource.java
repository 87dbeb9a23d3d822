/*
 * Reads and writes rows of the gear-ratio table through its own SQLDatabase helper. open() must
 * run before any query, because the database field stays null until then, and close() closes the
 * helper's connection. createGearRatios inserts a row and re-reads it by the generated id, so the
 * returned object holds the stored values and the id. getAllRatios walks every row, and both
 * methods convert rows through cursorToRatios, which reads columns by position.
 */
package me.garnetor.app.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SQLGearsRatiosDataSource {

	// Database fields
	  private SQLiteDatabase database;
	  private SQLDatabase dbHelper;
	  /**
	   * The order here fixes the column indexes 0 to 7 that cursorToRatios reads, so the two must
	   * change together.
	   */
	  private String[] allColumns = { SQLDatabase.RATIOS_COLUMN_ID, SQLDatabase.RATIOS_COLUMN_GEARS_NUMBER,
			  SQLDatabase.RATIOS_COLUMN_FIRST_GEAR, SQLDatabase.RATIOS_COLUMN_SECOND_GEAR,
			  SQLDatabase.RATIOS_COLUMN_THIRD_GEAR, SQLDatabase.RATIOS_COLUMN_FOURTH_GEAR,
			  SQLDatabase.RATIOS_COLUMN_FIFTH_GEAR, SQLDatabase.RATIOS_COLUMN_SIXTH_GEAR
	  };

	  public SQLGearsRatiosDataSource(Context context) {
	    dbHelper = new SQLDatabase(context);
	  }

	  /**
	   * The first call may create or upgrade the database through SQLDatabase.onCreate or
	   * onUpgrade.
	   */
	  public void open() throws SQLException {
	    database = dbHelper.getWritableDatabase();
	  }

	  public void close() {
	    dbHelper.close();
	  }

	  public SQLGearsRatios createGearRatios(int gearsNumber, double firstGear, double secondGear, double thirdGear,
			  double fourthGear, double fifthGear, double sixthGear) {
	    ContentValues values = new ContentValues();
	    values.put(SQLDatabase.RATIOS_COLUMN_GEARS_NUMBER, gearsNumber);
	    values.put(SQLDatabase.RATIOS_COLUMN_FIRST_GEAR, firstGear);
	    values.put(SQLDatabase.RATIOS_COLUMN_SECOND_GEAR, secondGear);
	    values.put(SQLDatabase.RATIOS_COLUMN_THIRD_GEAR, thirdGear);
	    values.put(SQLDatabase.RATIOS_COLUMN_FOURTH_GEAR, fourthGear);
	    values.put(SQLDatabase.RATIOS_COLUMN_FIFTH_GEAR, fifthGear);
	    values.put(SQLDatabase.RATIOS_COLUMN_SIXTH_GEAR, sixthGear);
	    
	    // The transaction keeps the insert and its read-back together; nothing is committed until
	    // setTransactionSuccessful is followed by endTransaction.
	    database.beginTransaction();
	    long insertId = database.insert(SQLDatabase.TABLE_GEARS_RATIOS, null,
	        values);
	    // Selects by the new row id, for example insertId 5 gives the clause id = 5; insert
	    // returns -1 on failure, which matches no row.
	    Cursor cursor = database.query(SQLDatabase.TABLE_GEARS_RATIOS,
	        allColumns, SQLDatabase.RATIOS_COLUMN_ID + " = " + insertId, null,
	        null, null, null);
	    cursor.moveToFirst();
	    SQLGearsRatios newRatios = cursorToRatios(cursor);
	    cursor.close();
	    database.setTransactionSuccessful();
	    database.endTransaction();
	    return newRatios;
	  }

	  /**
	   * Only the id of the passed object is used; an id with no row deletes nothing.
	   */
	  public void deleteRatios(SQLGearsRatios ratios) {
	    long id = ratios.getId();
	    System.out.println("Ratios deleted with id: " + id);
	    database.delete(SQLDatabase.TABLE_GEARS_RATIOS, SQLDatabase.RATIOS_COLUMN_ID
	        + " = " + id, null);
	  }

	  /**
	   * On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
	   * skipped and an empty list is returned.
	   */
	  public List<SQLGearsRatios> getAllRatios() {
		  List<SQLGearsRatios> ratios = new ArrayList<SQLGearsRatios>();

		  Cursor cursor = database.query(SQLDatabase.TABLE_GEARS_RATIOS,
				  allColumns, null, null, null, null, null);

		  cursor.moveToFirst();
		  while (!cursor.isAfterLast()) {
			  SQLGearsRatios ratio = cursorToRatios(cursor);
			  ratios.add(ratio);
			  cursor.moveToNext();
		  }
	    
		  cursor.close();
	    return ratios;
	  }

	  /**
	   * Reads the cursor's current row without moving it; the caller positions the cursor first.
	   */
	  private SQLGearsRatios cursorToRatios(Cursor cursor) {
		  SQLGearsRatios ratios = new SQLGearsRatios();
	    ratios.setId(cursor.getLong(0));
	    ratios.setGearsNumber(cursor.getInt(1));
	    ratios.setFirstGear(cursor.getDouble(2));
	    ratios.setSecondGear(cursor.getDouble(3));
	    ratios.setThirdGear(cursor.getDouble(4));
	    ratios.setFourthGear(cursor.getDouble(5));
	    ratios.setFifthGear(cursor.getDouble(6));
	    ratios.setSixthGear(cursor.getDouble(7));
	    return ratios;
	  }
}
