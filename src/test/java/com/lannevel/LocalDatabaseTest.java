/*
 * Tests the local SQLite layer directly. One test checks the auto-delete rule on times that cross
 * noon, and the other opens database files left by schema versions 1 and 2.
 */
package com.lannevel;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LocalDatabaseTest extends AppTest {

	@Test
	public void autoDeleteReadsTimesAs24Hours() {
		TimbratureDataSource ds = new TimbratureDataSource(RuntimeEnvironment.getApplication());
		ds.open();
		// The OUT comes 4 h 30 min after the IN, far outside the replacement window. So nothing is
		// replaced and both rows stay.
		ds.createTimbratura("mario", "IN", "01/12/2026", "08:00:00", "-", "no", "", "", "", true);
		Timbratura out = ds.createTimbratura("mario", "OUT", "01/12/2026", "12:30:00", "-", "no", "", "", "", true);
		ds.close();
		assertNull(out.getReplacedTimb());
		assertEquals(2, entries().size());
	}

	@Test
	public void upgradeFromVersionOneAndTwoToThree() {
		String columns = "uid INTEGER primary key autoincrement, name TEXT, action TEXT, date TEXT, time TEXT, gps TEXT, nfc TEXT, group_name TEXT, online TEXT";
		File path = RuntimeEnvironment.getApplication().getDatabasePath("BADGE_DB");
		for (int version = 1; version <= 2; version++) {
			// Each round rebuilds BADGE_DB by hand in the old shape, so TimbratureDataSource must
			// upgrade it before custom names can be stored. Version 1 lacks custom_name and
			// custom_field1, while version 2 has them.
			path.getParentFile().mkdirs();
			path.delete();
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
			db.execSQL("CREATE TABLE timbrature (" + columns + (version == 2 ? ", custom_name TEXT, custom_field1 TEXT)" : ")"));
			db.setVersion(version);
			db.close();
			add("IN", "01/12/2026", "08:00:00", "Client" + version);
			assertEquals("Client" + version, entries().get(0).getCustomName());
		}
	}
}
