package com.lannevel;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Activity that records one "IN" entry and then finishes at once; it has no layout of its own and
 * exists only for its side effects.
 */
public class In extends Activity {
	// read settings from shared preferences
	private Settings settings;

	// This is used to say if the scan was triggered by nfc or by m-tag
	private String isNfc = "yes";

	// Timbratura collected data
	private TimbratureDataSource datasource;

	// id of the record just written, passed to the details activity
	int record_index = -1;
	private Timbratura currentT;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get data from preferences
		settings = new Settings(this);

		// check wether this is called by NFC or from MTag
		isNfc = "yes";
		Intent intent = getIntent();
		// The extra defaults to true, so an intent without "isNfc" counts as an NFC scan; only an
		// explicit false marks it as "no".
		if (!(intent.getBooleanExtra("isNfc", true)))
			isNfc = "no";

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss", Locale.getDefault());
		String currentDateandTime = sdf.format(new Date());

		String uname = settings.userName;
		if (settings.online)
			uname = settings.userNameOnLine;

		// With the custom URI option on, no entry is written at all; the toast is the only result,
		// and the activity still finishes below.
		if (settings.useUri) {
			// Not allowed with URI!
			Toast t1 = Toast
					.makeText(
							this,
							"Impossible to register IN action with option 'Use NFC Custom Uri'. Please uncheck this option.",
							Toast.LENGTH_LONG);
			t1.show();
		}
		else {
		
			Toast t1 = Toast.makeText(this, "Executing Enter Activity", Toast.LENGTH_SHORT);
			t1.show();

			Toast t2 = Toast.makeText(this, "Writing Enter: " + currentDateandTime + " for user " + uname,
					Toast.LENGTH_SHORT);
			t2.show();
	
			writeEntry();
		}		
		// Runs in both branches, including while the online upload started in writeEntry may still
		// be running in the background.
		finish();
	}

	/**
	 * Writes the entry locally first. With settings.online, it then uploads it and opens details
	 * only after the upload succeeds; otherwise it opens details straight away when autoOpen is
	 * set.
	 */
	private void writeEntry() {
		// Write a record to database
		SimpleDateFormat d = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		// Date and time come from one Date, so an entry made right at midnight keeps them together.
		Date now = new Date();
		String date = d.format(now);
		SimpleDateFormat t = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		String time = t.format(now);

		// get GPS position
		GPSInfo gps = new GPSInfo(this);
		datasource = new TimbratureDataSource(this);
		datasource.open();
		String gpsInfo = "-";
		if (settings.saveGPS) {
			// Stored as "lat;lon", or "-" when GPS saving is off.
			gpsInfo = gps.lat + ";" + gps.lon;
		}

		// check wether this shall be stored on local device or an on line
		// database is required
		String uname = settings.userName;
		if (settings.online)
			uname = settings.userNameOnLine;

		Timbratura timb = datasource.createTimbratura(uname, "IN", date, time,
				gpsInfo, isNfc, settings.groupName, "", "", settings.autoDelete);
		Toast.makeText(this, "Correctly entered with uid= " + timb.getId(), Toast.LENGTH_SHORT).show();
		// Kept in a field because opendetails reads it later, possibly after the upload callback.
		record_index = (int) timb.getId();
		// The datasource is closed here and reopened in onPostExecute, which uses this same field.
		datasource.close();

		if (settings.online) {
			newTimbraturaOnLine newTimb = new newTimbraturaOnLine();
			// The local record exists whatever the upload result; success only flags it online
			// afterwards.
			newTimb.execute(timb);
		} else {
			if (settings.autoOpen) {
				opendetails();
			}
		}
	}

	private void opendetails() {
		// open details activity
		Intent intent = new Intent(this, DetailsActivity.class);
		intent.putExtra("timbIndex", record_index);
		startActivity(intent);
	}

	// Store an ON-LINE entry for the badge
	private class newTimbraturaOnLine extends AsyncTask<Timbratura, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Timbratura... tlist) {
			boolean esito = false;
			OnlineDB db = new OnlineDB(getApplicationContext(), null, null);
			for (Timbratura t : tlist) {
				// loop on multiple timbrature to upload all to on line db
				if (db.insertNewTimbratura(t)) {
					currentT = t;
					esito = true;
					if (t.getReplacedTimb() != null) {
						// if this entry replaces a previous one, it must be
						// remove
						db.deleteTimbratura(t.getReplacedTimb());
					}
				}
			}
			return esito;
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			if (ok) {
				datasource.open();
				datasource.updateTimbratura((int) currentT.getId(), "online", "yes");
				datasource.close();
				Toast t = Toast.makeText(getBaseContext(), "OK: data uploaded to on line DB", Toast.LENGTH_LONG);
				t.show();
				if (settings.autoOpen) {
					opendetails();
				}
			} else {
				Toast t = Toast.makeText(getBaseContext(), "Failed in uploading data to on line DB", Toast.LENGTH_LONG);
				t.show();
			}
		}
	}

}
