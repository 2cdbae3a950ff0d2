/*
 * Wraps the SQLite table timbrature, which stores check in/out entries, and turns its rows into
 * Timbratura objects. open must be called before any other method, since it assigns the database
 * that every query uses, and close releases it through the helper. createTimbratura inserts a row
 * marked as not yet online and can delete the previous row when the two are near-duplicates. The
 * list queries return rows newest first by uid, filtered by today's date, the current month or the
 * online flag.
 */
package com.lannevel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimbratureDataSource 
{
	  // Database fields
	  private SQLiteDatabase database;
	  private TimbratureOpenHelper dbHelper;
	  /**
	   * Column order matters: cursorToTimbratura reads values by these indices, so any reordering
	   * here must be matched there.
	   */
	  private String[] allColumns = { "uid",
			  "name",
			  "action",
	      "date",
	      "time",
	      "gps",
	      "nfc",
	      "group_name",
	      "online",
	      "custom_name",
	      "custom_field1",
	  
	  };
	  public TimbratureDataSource(Context context) 
	  {
	    dbHelper = new TimbratureOpenHelper(context);
	  }
	  public void open() throws SQLException 
	  {
	    database = dbHelper.getWritableDatabase();
	  }
	  public void close() 
	  {
	    dbHelper.close();
	  }
	  public Timbratura createTimbratura(String name, String action, String date, String time, String gps, String nfc, String group_name, String  custom_name, String custom_field1, boolean autoDel) {
	    ContentValues values = new ContentValues();
	    values.put("name", name);
	    values.put("action", action);
	    values.put("date", date);
	    values.put("time", time);
	    values.put("gps", gps);
	    values.put("nfc", nfc);
	    values.put("group_name", group_name);
	    values.put("online", "no");
	    values.put("custom_name", custom_name);
	    values.put("custom_field1", custom_field1);
	    // Read before the insert so that it is the previous entry, not the one about to be added.
	    Timbratura last_t = getLastTimbratura();
	    long insertId = database.insert("timbrature", null, values);
	    // The row is read back by its new uid so the returned object matches what was stored,
	    // including the generated id.
	    Cursor cursor = database.query("timbrature",
	        allColumns, "uid = " + insertId, null,
	        null, null, null);
	    cursor.moveToFirst();
	    Timbratura t = cursorToTimbratura(cursor);
	    cursor.close();
	    // With autoDel on, a previous entry on the same date and less than 30 seconds older is
	    // deleted from the table and attached to the result with setReplacedTimb.
	    if (autoDel) {
	    if (last_t != null && checkToDelete(t, last_t)) {
	    	t.setReplacedTimb(last_t);
	    }
	    }
	    return t;
	  }

	  /**
	   * Returns true only after deleting last_t. Dates must match exactly as strings, and times
	   * are compared in whole seconds: 10:00:20 against 10:00:00 gives 20, which is under 30, so
	   * last_t is deleted. A negative difference also counts as under 30. An unparseable time
	   * leaves the result false and deletes nothing.
	   */
	  private boolean checkToDelete(Timbratura t, Timbratura last_t) 
	  {
		  boolean toDelete = false;
		  // check for date
		  if (!t.getDate().equals(last_t.getDate())) return false;
		  // check for time
		  String time1 = t.getTime();
		  String time2 = last_t.getTime();
		  // Times are stored in the 24-hour "HH" pattern.
		  DateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		  boolean delete = false;
		  try {
			Date date1 = sdf.parse(time1);
			Date date2 = sdf.parse(time2);
			// Both times are parsed onto the same base day, so the millisecond difference divided
			// by 1000 is the gap in seconds.
			int difference = (int) ( (date1.getTime() - date2.getTime()) / 1000 );
			if (difference < 30) delete = true;
			
		  } catch (ParseException e) {
			  e.printStackTrace();
		  }
		  if (delete) {
			    toDelete = true;
			  	deleteTimbratura((int)last_t.getId());
		  }
		  
		  return toDelete;
	}
	  
	  public void deleteTimbratura(int uid) 
	  {
	    database.delete("timbrature", "uid"
	        + " = " + uid, null);
	  }
	  
	  public List<Timbratura> getAllTimbrature() 
	  {
		    List<Timbratura> timbrature = new ArrayList<Timbratura>();
		    Cursor cursor = database.query("timbrature",
		        allColumns, null, null, null, null, "uid desc");
		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) 
		    {
		      Timbratura t = cursorToTimbratura(cursor);
		      timbrature.add(t);
		      cursor.moveToNext();		      
		    }
		    // make sure to close the cursor
		    cursor.close();        
		    return timbrature;
	  }
	  
	  /**
	   * Sorting by uid descending puts the highest uid, the latest insert, first; an empty table
	   * returns null.
	   */
	  public Timbratura getLastTimbratura() 
	  {
		    Timbratura t = null;
		    Cursor cursor = database.query("timbrature",
		        allColumns, null, null, null, null, "uid desc");
		    cursor.moveToFirst();
		    if (cursor.getCount() != 0) {
			    t = cursorToTimbratura(cursor);
		    }
		    cursor.close();
		    return t;
	  }
	  
	  private Timbratura cursorToTimbratura(Cursor cursor) 
	  {
		    Timbratura t = new Timbratura();
		    t.setId(cursor.getInt(0));
		    // Arguments follow setTimbratura's order, not allColumns: index 9 (custom_name) and
		    // index 10 (custom_field1) come before index 8 (online), which goes last.
		    t.setTimbratura(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(9), cursor.getString(10), cursor.getString(8));	    
		    return t;
	  }
	  
	  public List<Timbratura> getTodayTimbrature() 
	  {
		    List<Timbratura> timbrature = new ArrayList<Timbratura>();
		    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		    // Dates are stored as dd/MM/yyyy strings, so today's entries match by string equality.
		    String today = sdf.format(new Date());
		    Cursor cursor = database.query("timbrature",
		        allColumns, "date='"+today+"'", null, null, null, "uid desc");
		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) 
		    {
		      Timbratura t = cursorToTimbratura(cursor);
		      timbrature.add(t);
		      cursor.moveToNext();		      
		    }
		    // make sure to close the cursor
		    cursor.close();        
		    return timbrature;
	  }
	  public List<Timbratura> getMonthlyTimbrature() 
	  {
		    List<Timbratura> timbrature = new ArrayList<Timbratura>();
		    SimpleDateFormat sdf = new SimpleDateFormat("MM/yyyy");
		    String thisMonth = sdf.format(new Date());
		    // The leading % before '/' matches any day of the current MM/yyyy, and this relies on
		    // the same dd/MM/yyyy format.
		    Cursor cursor = database.query("timbrature",
		        allColumns, "date like '%/"+thisMonth+"'", null, null, null, "uid desc");
		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) 
		    {
		      Timbratura t = cursorToTimbratura(cursor);
		      timbrature.add(t);
		      cursor.moveToNext();		      
		    }
		    // make sure to close the cursor
		    cursor.close();        
		    return timbrature;		  
	  }
	  /**
	   * Sets the single column named by field on the row with that uid; field must be a column
	   * name of the table.
	   */
	  public void updateTimbratura(int id, String field, String value) 
	  {
		  ContentValues values = new ContentValues();
		  values.put(field, value);
		  database.update("timbrature", values, "uid="+id, null);
	  }
	  
	  public List<Timbratura> getUnsyncTimbrature() 
	  {
		    List<Timbratura> timbrature = new ArrayList<Timbratura>();
		    // createTimbratura inserts rows with 'no', so this returns the entries not yet marked
		    // online.
		    Cursor cursor = database.query("timbrature",
		        allColumns, "online="+"'no'", null, null, null, "uid desc");
		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		      Timbratura t = cursorToTimbratura(cursor);
		      timbrature.add(t);
		      cursor.moveToNext();		      
		    }
		    // make sure to close the cursor
		    cursor.close();        
		    return timbrature;
	  }		  	  
	  
	  /**
	   * Returns null when no row has that uid.
	   */
	  public Timbratura getTimbraturaByID(int i) 
	  {
		    Timbratura t = null;
		    Cursor cursor = database.query("timbrature",
		        allColumns, "uid=?", new String[] {String.valueOf(i)}, null, null, "uid desc");
		    cursor.moveToFirst();
		    if (cursor.getCount() != 0) {
			    t = cursorToTimbratura(cursor);
		    }
		    cursor.close();
		    return t;	  
	  }
	  
	  /**
	   * Only action, custom_name and custom_field1 are overwritten; the other columns, including
	   * online, are left unchanged.
	   */
	  public void updateTimbratura(int record_i, Timbratura timb) {
		    ContentValues args = new ContentValues();
			args.put("action", timb.getAction());
			args.put("custom_name", timb.getCustomName());
			args.put("custom_field1", timb.getCustomField1());		    
		    database.update("timbrature", args, "uid="+record_i, null);
	  }
}
