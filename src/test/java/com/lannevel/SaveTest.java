/*
 * Tests export to an .xls file. SaveActivity is opened from the list page's export button and
 * given a date range, grouping options and a file name. The written workbook is then read back
 * with Apache POI to check its sheets, rows and per-day totals.
 */
package com.lannevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SaveTest extends AppTest {

	/** Exports 18/11/2026 to 18/12/2026 from the list page's export button and reads the file back. */
	static HSSFWorkbook export(boolean byDay, boolean byName) throws Exception {
		// Marks external storage as mounted before the export runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainSwipeActivity main = main();
		click(main, R.id.btnExport);
		SaveActivity s = start(SaveActivity.class, shadowOf(main).getNextStartedActivity());
		((DatePicker) s.findViewById(R.id.datePickerStart)).updateDate(2026, 10, 18);
		((DatePicker) s.findViewById(R.id.datePickerEnd)).updateDate(2026, 11, 18);
		((CheckBox) s.findViewById(R.id.chkGroupByDay)).setChecked(byDay);
		((CheckBox) s.findViewById(R.id.chkGroupByCName)).setChecked(byName);
		((EditText) s.findViewById(R.id.txtSaveName)).setText("export");
		File dir = new File(((EditText) s.findViewById(R.id.txtSaveFolder)).getText().toString());
		dir.mkdirs();
		shadowOf(s).clickMenuItem(R.id.save_file_btn);
		File xls = new File(dir, "export.xls");
		// Returns null when no file was written, as happens for an empty range.
		if (!xls.exists()) return null;
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("File " + xls.getPath() + " correctly created"));
		return new HSSFWorkbook(new FileInputStream(xls));
	}

	static String cell(Sheet sheet, int row, int col) {
		Row r = sheet.getRow(row);
		// Returns null for a missing row or cell, so assertNull can check where a sheet ends.
		return r == null || r.getCell(col) == null ? null : r.getCell(col).toString();
	}

	@Test
	public void exportWritesEntriesInRangeWithDailyTotals() throws Exception {
		add("IN", "17/11/2026", "08:00:00", "");
		add("IN", "10/12/2026", "08:30:00", "");
		add("OUT", "10/12/2026", "12:45:30", "");
		add("IN", "11/12/2026", "09:00:00", "Client");
		add("OUT", "11/12/2026", "10:30:00", "Client");
		// 17/11 and 19/12 fall outside 18/11 to 18/12 and must not appear in the export.
		add("OUT", "19/12/2026", "17:00:00", "");
		HSSFWorkbook wb = export(true, false);
		Sheet s = wb.getSheetAt(0);
		assertEquals(1, wb.getNumberOfSheets());
		assertEquals("myEntry", s.getSheetName());
		assertEquals("ID/Name/Action/Time", cell(s, 0, 0) + "/" + cell(s, 0, 1) + "/" + cell(s, 0, 3) + "/" + cell(s, 0, 6));
		// Days run newest first. The 11/12 OUT and IN fill rows 1 and 2 with its total in row 3,
		// and 10/12 follows in rows 4 to 6.
		assertEquals("OUT 10:30:00 Client", cell(s, 1, 3) + " " + cell(s, 1, 6) + " " + cell(s, 1, 2));
		assertEquals("Total time for day 11/12/2026 01:30:00", cell(s, 3, 0) + " " + cell(s, 3, 4));
		assertEquals("12:45:30", cell(s, 4, 6));
		// 12:45:30 − 08:30:00 = 04:15:30.
		assertEquals("Total time for day 10/12/2026 04:15:30", cell(s, 6, 0) + " " + cell(s, 6, 4));
		assertNull(cell(s, 7, 0));

		add("IN", "09/12/2026", "07:00:00", null);
		add("IN", "12/12/2026", "09:00:00", "client");
		add("IN", "12/12/2026", "08:00:00", "http://client.example");
		// With grouping by name, entries whose custom name is null or empty go to "myEntry", and
		// each custom name gets its own sheet. "client" and "Client" stay apart, and the two 11/12
		// Client rows land in "2 Client".
		wb = export(false, true);
		assertEquals(4, wb.getNumberOfSheets());
		Sheet web = wb.getSheetAt(0);
		assertEquals("http://client.example 1", cell(web, 1, 2) + " " + web.getLastRowNum());
		Sheet mine = wb.getSheet("myEntry");
		assertEquals("07:00:00 12:45:30", cell(mine, 1, 6) + " " + cell(mine, 2, 6));
		assertEquals("client 1", wb.getSheetAt(1).getSheetName() + " " + wb.getSheetAt(1).getLastRowNum());
		assertEquals(2, wb.getSheet("2 Client").getLastRowNum());
	}

	@Test
	public void emptyRangeSaysNoDataFound() throws Exception {
		add("IN", "01/01/2020", "08:00:00", "");
		assertNull(export(true, false));
		assertEquals("No data found for selected date range", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dailyTotalPairsEachInWithTheNextOutAndBorrows() throws Exception {
		add("IN", "01/12/2026", "08:30:20", "");
		add("OUT", "01/12/2026", "12:05:10", "");
		add("IN", "01/12/2026", "13:00:00", "");
		add("OUT", "01/12/2026", "17:00:00", "");
		add("OUT", "02/12/2026", "17:00:00", "");
		add("IN", "03/12/2026", "18:00:00", "");
		add("OUT", "03/12/2026", "01:00:00", "");
		Sheet s = export(true, false).getSheetAt(0);
		// A lone OUT on 02/12 totals 00:00:00. So does 03/12, where an IN at 18:00 is followed by
		// an OUT at 01:00.
		assertEquals("00:00:00", cell(s, 3, 4));
		assertEquals("00:00:00", cell(s, 5, 4));
		// On 01/12, the pair 08:30:20 to 12:05:10 gives 03:34:50, borrowing a minute for the
		// seconds and an hour for the minutes. Adding 13:00 to 17:00, which is 04:00:00, gives
		// 07:34:50.
		assertEquals("07:34:50", cell(s, 10, 4));
	}
}
