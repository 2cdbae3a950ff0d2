/*
 * Exports stored Timbratura records that fall inside a chosen date range to an .xls workbook built
 * with Apache POI. The data source is opened in onCreate and closed in onDestroy, and the activity
 * fills in default folder and file names. The save menu item turns both pickers into d/M/yyyy
 * strings and calls save. save keeps the matching records through isIncluded and then calls
 * saveExcelFile. saveExcelFile writes one sheet per custom name, or a single sheet, through
 * addSheet, which can insert per-day totals from getDailyTotal.
 */
package com.lannevel;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;

public class SaveActivity extends Activity {
	/**
	 * Opened in onCreate and closed in onDestroy; save reads every record from it on each export.
	 */
	private TimbratureDataSource datasource;
	DatePicker startDate,endDate;
	EditText folder,filename;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		datasource = new TimbratureDataSource(this);
	    datasource.open();
	    
	    startDate = (DatePicker) findViewById(R.id.datePickerStart);
	    endDate = (DatePicker) findViewById(R.id.datePickerEnd);
	    // Re-initialises the start picker one month earlier than its own initial date, so the
	    // default range does not start on the end picker's day; null means no change listener.
	    startDate.init(startDate.getYear(), startDate.getMonth()-1, startDate.getDayOfMonth(), null);
	    
	    folder = (EditText) findViewById(R.id.txtSaveFolder);
	    filename = (EditText) findViewById(R.id.txtSaveName);
	    // The export path is this folder plus "/" plus the file name plus ".xls", so the folder
	    // text must not end in the name itself.
	    folder.setText(Environment.getExternalStorageDirectory().getPath());
	    // The yyyyMMdd_HHmmss stamp makes each visit propose a different file name, down to the
	    // second.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault());
	    String currentDateandTime = sdf.format(new Date());
	    filename.setText("LanneVel_actions_"+currentDateandTime);
	}

	@Override
	protected void onDestroy() {
		// The data source is closed before the activity is torn down, matching the open in
		// onCreate.
		datasource.close();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_save, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result;
	  
	    // The home arrow just finishes the activity; only the save item triggers an export.
	    switch (item.getItemId()) {
	    case android.R.id.home:
	      finish();
	      result= true;
	      break;
	    case R.id.save_file_btn:
	   	  // The dates are built as day/month/year with the month shifted back to 1–12, the form
	   	  // that isIncluded parses.
	   	  String sDate = startDate.getDayOfMonth() + "/" +(startDate.getMonth()+1) + "/" + startDate.getYear();
	   	  String eDate = endDate.getDayOfMonth() + "/" +(endDate.getMonth()+1) + "/" + endDate.getYear();
	   	  save(sDate,eDate);
	   	  result=true;
	      break;
	    default:
	      result= super.onOptionsItemSelected(item);
	      break;
	    }
	    return result;
	  }

	/**
	 * Writes one .xls file of the records inside the chosen range. An empty result only shows a
	 * message and creates no file. A failed write says so.
	 */
	private void save(String sDate, String eDate) {
		// Grouping options are read from the checkboxes at save time, not from stored preferences.
		CheckBox groupByCName = (CheckBox) findViewById(R.id.chkGroupByCName);
		CheckBox groupByDay = (CheckBox) findViewById(R.id.chkGroupByDay);
		String fname = folder.getText().toString()+
						"/"+
						(filename.getText().toString())+
						".xls";
		// Every record is loaded and then filtered in memory; the list keeps the data source's
		// order, which addSheet's day grouping depends on.
		List<Timbratura> timbList = filterTimb(datasource.getAllTimbrature(),sDate,eDate);
		if (timbList.size()>0){
			boolean save_ok = saveExcelFile(timbList, fname,groupByDay.isChecked(),groupByCName.isChecked());
			if (save_ok){
				Toast t = Toast.makeText(this, "File "+fname+" correctly created on external sdcard", Toast.LENGTH_LONG);
				t.show();
			}
			else
				Toast.makeText(this, "Failed in writing file "+fname, Toast.LENGTH_LONG).show();
		}else{
			Toast t = Toast.makeText(this, "No data found for selected date range", Toast.LENGTH_LONG);
			t.show();	
		}
	}
	
	/**
	 * Returns a new list in the input order, holding only records whose date isIncluded accepts.
	 */
	private List<Timbratura> filterTimb(List<Timbratura> allTimbrature,
			String sDate, String eDate) {
		List<Timbratura> fList = new ArrayList<Timbratura>();
		for (Timbratura t : allTimbrature) {
			if (isIncluded(t.getDate(),sDate,eDate))
				fList.add(t);
		}
		return fList;
	}
	
	/**
	 * All three strings are parsed with the same d/M/yyyy pattern, so each becomes midnight of its
	 * day and both ends of the range are inclusive. A record dated on the end day parses to the
	 * same instant as endDate and passes the equals test. A record date that cannot be parsed
	 * stays null and is excluded.
	 */
	private boolean isIncluded(String myDate,String sDate,String eDate){
		boolean included=false;
		DateFormat df = new SimpleDateFormat("d/M/yyyy");
		Date startDate = null;
		try {
		    startDate = df.parse(sDate);
		} catch (ParseException e) {}
		Date endDate = null;
		try {
		    endDate = df.parse(eDate);
		} catch (ParseException e) {}
        Date myCurrentDate = null;
		try {
		    myCurrentDate = df.parse(myDate);
		} catch (ParseException e) {	}
		if (((myCurrentDate != null) && (myCurrentDate.before(endDate)|myCurrentDate.equals(endDate)) &&
        	(myCurrentDate.after(startDate)|myCurrentDate.equals(startDate))))
        	included = true;
		return included;
	}
	
	/**
	 * Pairs IN and OUT actions, compared without case, and sums the worked hours; other actions
	 * are ignored. A pair counts only when OUT is later than IN, and both are then cleared.
	 * Example: OUT 07:00:00, IN 08:00:00, OUT 12:00:00. The first pair gives 0 and is kept, then
	 * the second OUT overwrites it, adding 4 hours, so the leading OUT is dropped.
	 */
	private static String getDailyTotal(List<Timbratura> dailyTimb) {
		String end_time = null;
		String start_time=null;
		double total_time=0;
		for (Timbratura t : dailyTimb) {
			if (t.getAction().toUpperCase().equals("OUT"))
				end_time = t.getTime();
			if (t.getAction().toUpperCase().equals("IN"))
				start_time = t.getTime();
			if (end_time!=null && start_time!=null){
				double delta_time = getTimeDiff(end_time,start_time);
				// A zero or negative difference leaves both times set, so the next IN or OUT
				// replaces one of them.
				if (delta_time>0){
					total_time=total_time+delta_time;
					end_time=null;
					start_time=null;
				}
					
			}
		}
		return doubleToTime(total_time);
	}
	
	/**
	 * Turns fractional hours into HH:MM:SS. Hours are not wrapped at 24 and pad only to two
	 * digits. Example: 8.5 gives 30600 seconds, so 8, 30 and 0, printed as "08:30:00".
	 */
	private static String doubleToTime(double total_time) {
		// Rounded to whole seconds first, so float error does not drop a second (04:15:29).
		int all_seconds = (int) Math.round(total_time*3600);
		int hours = all_seconds/3600;
		int minutes = all_seconds/60%60;
		int seconds = all_seconds%60;
		String h = String.valueOf(hours);
		String m = String.valueOf(minutes);
		String s = String.valueOf(seconds);
		if (h.length()==1) h="0"+h;
		if (m.length()==1) m="0"+m;
		if (s.length()==1) s="0"+s;
		return (h+":"+m+":"+s);

	}
	
	/**
	 * Expects both times as H:M:S with three colon-separated integer fields. It subtracts field by
	 * field and borrows downward. Example: 12:05:10 minus 08:30:40 gives h=4, m=-25, s=-30. That
	 * becomes s=30, m=-26, then m=34, h=3, so 3 + 34/60 + 30/3600 = 3.575 hours. Float division is
	 * why doubleToTime rounds.
	 */
	private static double getTimeDiff(String end_time, String start_time) {
		int hours = Integer.parseInt(end_time.split(":")[0]) - Integer.parseInt(start_time.split(":")[0]);
		int minutes = Integer.parseInt(end_time.split(":")[1]) - Integer.parseInt(start_time.split(":")[1]);
		int seconds = Integer.parseInt(end_time.split(":")[2]) - Integer.parseInt(start_time.split(":")[2]);
		if (seconds<0){
			minutes=minutes-1;
			seconds=seconds+60;
		}
		if (minutes<0){
			hours=hours-1;
			minutes=minutes+60;
		}
		// An end earlier than the start gives 0, which getDailyTotal treats as no valid pair.
		if (hours<0) return 0;
		return (hours+(minutes/60f)+(seconds/3600f));
	}

	/* Methods required for checking external storage */
	
	  /* Checks if external storage is mounted read-only */
	  public static boolean isExternalStorageReadOnly() {
	    String extStorageState = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
	        return true;
	    }
	    return false;
	  }

	  /* Checks if external storage is mounted for read and write */
	  public static boolean isExternalStorageAvailable() {
	    String extStorageState = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
	        return true;
	    }
	    return false;
	  }

   private static boolean saveExcelFile(List<Timbratura> timbList,String fileName,boolean groupByDay,boolean groupByCname) {
	    
	    // check if available and not read only
	    if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) {
	        return false;
	    }
	    boolean saved =false;
	    // The whole workbook is built in memory and written in one go at the end.
	    Workbook wb = new HSSFWorkbook();
	    if (groupByCname){
	    	// Sheets follow the first-seen order of custom names; the same null-to-empty mapping
	    	// is used by filterWithCName, so each record lands on exactly one sheet.
	    	List<String> cNameList = getCNameList(timbList);
	    	if (cNameList.size()>0){
	    		for (String cName : cNameList) {
	    			List<Timbratura> filterTimbList = filterWithCName(timbList, cName);
	    			addSheet(cName,wb,filterTimbList,groupByDay);
	    				    
	    		}
	    	}
	    }else
	    	addSheet("",wb,timbList,groupByDay);
	    
		File file = new File(fileName);
		FileOutputStream os = null;

		// Any exception while opening or writing leaves saved false. The stream is closed in
		// finally, and close errors are ignored.
		try {
			os = new FileOutputStream(file);
			wb.write(os);
			saved = true;
		} catch (IOException e) {

		} catch (Exception e) {

		} finally {
			try {
				if (null != os)
					os.close();
			} catch (Exception ex) {
			}
		}

		return saved;
	}
   
   /**
    * Adds one sheet. Row 0 is an eleven-column turquoise header, records are written on grey rows,
    * and with groupByDay a green total row follows each run of same-date records. The total's
    * label goes in column 0 and its time in column 4. Days are grouped only by comparing with the
    * previous record, so same-date records must be adjacent; otherwise a day gets several totals.
    */
   private static void addSheet(String cName, Workbook wb,
			List<Timbratura> timbList, boolean groupByDay) {
	   	CellStyle cs1 = wb.createCellStyle();
	    cs1.setFillForegroundColor(IndexedColors.LIGHT_TURQUOISE.getIndex());
	    cs1.setFillPattern(CellStyle.SOLID_FOREGROUND);
	    
	    Sheet sheet1;
	    // An empty custom name, which also covers null names mapped by getCNameList, gets a fixed
	    // sheet name.
	    String name = cName.equals("") ? "myEntry" : cName;
	    // Sheet names are cut to 31 characters and compared without case: a taken one gets a number in front.
	    String sheetName = WorkbookUtil.createSafeSheetName(name);
	    for (int i = 2; wb.getSheet(sheetName) != null; i++)
	    	sheetName = WorkbookUtil.createSafeSheetName(i + " " + name);
	    sheet1 = wb.createSheet(sheetName);
	    Row row = sheet1.createRow(0);
	    Cell c = row.createCell(0);
	    c.setCellValue("ID");
	    c.setCellStyle(cs1);
	    c = row.createCell(1);
	    c.setCellValue("Name");
	    c.setCellStyle(cs1);
	    c = row.createCell(2);
	    c.setCellValue("Custom Name");
	    c.setCellStyle(cs1);
	    c=row.createCell(3);
	    c.setCellValue("Action");
	    c.setCellStyle(cs1);
	    c = row.createCell(4);
	    c.setCellValue("Custom field");
	    c.setCellStyle(cs1);
	    c = row.createCell(5);
	    c.setCellValue("Date");
	    c.setCellStyle(cs1);
	    c=row.createCell(6);
	    c.setCellValue("Time");
	    c.setCellStyle(cs1);
	    c = row.createCell(7);
	    c.setCellValue("Gps Lat/Long");
	    c.setCellStyle(cs1);
	    c = row.createCell(8);
	    c.setCellValue("NFC");
	    c.setCellStyle(cs1);
	    c=row.createCell(9);
	    c.setCellValue("GroupName");
	    c.setCellStyle(cs1);
	    c = row.createCell(10);
	    c.setCellValue("Uploaded Online");
	    c.setCellStyle(cs1);
	    
	    CellStyle cs = wb.createCellStyle();
	    cs.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
	    cs.setFillPattern(CellStyle.SOLID_FOREGROUND);
	    
	    CellStyle cs2 = wb.createCellStyle();
	    cs2.setFillForegroundColor(IndexedColors.LIGHT_GREEN.getIndex());
	    cs2.setFillPattern(CellStyle.SOLID_FOREGROUND);
	    
	    List<Timbratura> dailyTimb = new ArrayList<Timbratura>();
	    // Next free row index; it starts below the header and advances after every data and total
	    // row.
	    int row_index = 1;
	    String currentDay = null;
	    String totalHours;
		for (Timbratura t : timbList) {
			if (groupByDay){
				if (currentDay!=null){
					if (t.getDate().equals(currentDay))
						dailyTimb.add(t);
					else{//group them by date
						// The previous day's total is written before the first record of the new
						// day, so it sits directly under that day's rows.
						totalHours = getDailyTotal(dailyTimb);
						row = sheet1.createRow(row_index);
					    c = row.createCell(0);
					    row.setRowStyle(cs2);
					    c.setCellValue("Total time for day "+currentDay);
					    c.setCellStyle(cs2);
					    c=row.createCell(4);
					    c.setCellValue(totalHours);
					    c.setCellStyle(cs2);
					    row_index++;
					    dailyTimb = new ArrayList<Timbratura>();
					    currentDay = t.getDate();
						dailyTimb.add(t);
					}
				}else{
					currentDay = t.getDate();
					dailyTimb.add(t);
				}
			}
			row = sheet1.createRow(row_index);
		    c = row.createCell(0);
		    c.setCellValue(t.getId());
		    c.setCellStyle(cs);
		    c = row.createCell(1);
		    c.setCellValue(t.getName());
		    c.setCellStyle(cs);
		    c = row.createCell(2);
		    c.setCellValue(t.getCustomName());
		    c.setCellStyle(cs);
		    c=row.createCell(3);
		    c.setCellValue(t.getAction());
		    c.setCellStyle(cs);
		    c = row.createCell(4);
		    c.setCellValue(t.getCustomField1());
		    c.setCellStyle(cs);
		    c = row.createCell(5);
		    c.setCellValue(t.getDate());
		    c.setCellStyle(cs);
		    c=row.createCell(6);
		    c.setCellValue(t.getTime());
		    c.setCellStyle(cs);
		    c = row.createCell(7);
		    c.setCellValue(t.getGps());
		    c.setCellStyle(cs);
		    c = row.createCell(8);
		    c.setCellValue(t.getNfc());
		    c.setCellStyle(cs);
		    c=row.createCell(9);
		    c.setCellValue(t.getGroupName());
		    c.setCellStyle(cs);
		    c = row.createCell(10);
		    c.setCellValue(t.getOnline());
		    c.setCellStyle(cs);
		    row_index++;
	    }
		// The loop only closes a day when the date changes, so the last day's total is added here.
		if (groupByDay && currentDay!=null){//add the last Total row
			totalHours = getDailyTotal(dailyTimb);
			row = sheet1.createRow(row_index);
			c = row.createCell(0);
			row.setRowStyle(cs2);
			c.setCellValue("Total time for day "+currentDay);
			c.setCellStyle(cs2);
			c=row.createCell(4);
			c.setCellValue(totalHours);
			c.setCellStyle(cs2);
			dailyTimb = new ArrayList<Timbratura>();
			currentDay = null;
			row_index++;
		}
	}

	private static List<Timbratura> filterWithCName(List<Timbratura> timbList,
			String cName) {
		List<Timbratura> fTimbList = new ArrayList<Timbratura>();
		for (Timbratura t : timbList) {
			// A null custom name counts as the empty one. Matching is exact and case-sensitive.
			if (cName.equals(t.getCustomName() == null ? "" : t.getCustomName())){
				fTimbList.add(t);
			}
		}
		return fTimbList;
	}

	/**
	 * Lists the distinct custom names in first-seen order, mapping null to "". This matches how
	 * filterWithCName compares them.
	 */
	private static List<String> getCNameList(List<Timbratura> timbList) {
		List<String> l = new ArrayList<String>();
		for (Timbratura t : timbList) {
			String cName = t.getCustomName() == null ? "" : t.getCustomName();
			if (!l.contains(cName)){
				l.add(cName);
			}
		}
		return l;
	}

}
