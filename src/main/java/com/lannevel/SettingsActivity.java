/*
 * Shows the app's preference screen and keeps it in step with the default SharedPreferences.
 * Tapping a user or group entry opens a login screen for a result. onActivityResult saves the
 * returned values, chains a successful user login into the group login, and after a group login
 * offers to download entries already held online. setPreferences recomputes titles, masked
 * summaries and which sections are enabled; it runs at creation and after each successful login
 * result. The change listener is registered in onResume and removed in onPause, so it only reacts
 * while the screen is in the foreground.
 */
package com.lannevel;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener 
{
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to tell the two login
	 * flows apart.
	 */
	private static final int GROUP_LOGIN = 1;
	private static final int USER_LOGIN = 2;
	private SharedPreferences sPref;
	private Settings settings;
	/**
	 * Set by checkForExistingEntries and used later by the download dialog's Yes button, so the
	 * dialog must only appear after that method has assigned it.
	 */
	private OnlineDB db;
	/**
	 * Shared by the group name and group password entries; it passes the stored user email on to
	 * the group login screen.
	 */
	private Preference.OnPreferenceClickListener onLoginGroupPrefListener	= new Preference.OnPreferenceClickListener() 
	{		
		@Override
		public boolean onPreferenceClick(Preference arg0) {
			Context c = getApplicationContext();
			Intent i = new Intent(c, GroupLoginActivity.class);
			i.putExtra("email", sPref.getString("user_email", ""));
			startActivityForResult(i, GROUP_LOGIN);
			return true;
		}
	};
	/**
	 * Shared by the user name, password and email entries; the result comes back as USER_LOGIN.
	 */
	private Preference.OnPreferenceClickListener onLoginUserPrefListener = new Preference.OnPreferenceClickListener() 
	{		
		@Override
		public boolean onPreferenceClick(Preference arg0) {
			Context c = getApplicationContext();
			Intent i = new Intent(c, UserLoginActivity.class);
			startActivityForResult(i, USER_LOGIN);
			return true;
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		// The preference XML must be loaded before setPreferences and the findPreference calls
		// below, which would otherwise get null.
		addPreferencesFromResource(R.xml.preferences);	
		setTitle("Badge NFC - Options");
		settings = new Settings(this);
		// sPref has to be assigned before setPreferences, which reads it on its first line.
		sPref = PreferenceManager.getDefaultSharedPreferences(this);		
		setPreferences();
		Preference group1 = findPreference("group_name");
		group1.setOnPreferenceClickListener(onLoginGroupPrefListener);
		Preference group2 = findPreference("group_password");
		group2.setOnPreferenceClickListener(onLoginGroupPrefListener);
		Preference user1 = findPreference("user_name");
		user1.setOnPreferenceClickListener(onLoginUserPrefListener);
		Preference user2 = findPreference("user_password");
		user2.setOnPreferenceClickListener(onLoginUserPrefListener);
		Preference user3 = findPreference("user_email");
		user3.setOnPreferenceClickListener(onLoginUserPrefListener);
	}
	
	/**
	 * For pro users, the name entry and the online DB config are mutually exclusive: useOnlineDB
	 * true enables configOnlineDB and disables name, and false does the reverse. For other users
	 * the whole proSection is disabled.
	 */
	private void setPreferences() {
		String curName = sPref.getString("name", "");
		Preference connectionPref = findPreference("name");
		connectionPref.setTitle("Your Name ("+curName+")");
		if (settings.isPro)  {
			boolean useOnlineDB = sPref.getBoolean("useOnlineDB", false);
			Preference configOnlineDB = findPreference("configOnlineDB");
			Preference name = findPreference("name");
			if (useOnlineDB) {
				configOnlineDB.setEnabled(true);
				name.setEnabled(false);
			} else {
				configOnlineDB.setEnabled(false);
				name.setEnabled(true);
			}
			Preference uName = findPreference("user_name");
			uName.setSummary("Current value: "+sPref.getString("user_name", ""));
			Preference uPWD = findPreference("user_password");
			uPWD.setSummary("Current value: ********");
			Preference uMail = findPreference("user_email");
			uMail.setSummary("Current value: "+sPref.getString("user_email", ""));
			Preference gName = findPreference("group_name");
			gName.setSummary("Current value: "+sPref.getString("group_name", ""));
			Preference gPWD = findPreference("group_password");
			gPWD.setSummary("Current value: ********");
			Preference userSection = findPreference("userSection");
			Preference groupSection = findPreference("groupSection");
			// The user section is always usable for pro users. The group section is enabled only
			// when online DB is on and an OnlineDB built from the stored user name and password
			// has a non-null user, so group login needs a working user login first.
			userSection.setEnabled(true);			
			if (sPref.getBoolean("useOnlineDB", false)) {
				OnlineDB  db = new OnlineDB(getApplicationContext(), sPref.getString("user_name", null), sPref.getString("user_password", null));
				if (db.user != null) {
					Log.d("DB", "user ok");
					groupSection.setEnabled(true);
				} else {
					Log.d("DB", "user null");
					groupSection.setEnabled(false);
				}	
			} else groupSection.setEnabled(false);
		} else {
			Preference proSection = findPreference("proSection");
			proSection.setEnabled(false);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		if (key.equals("name")) {			
			Preference connectionPref = findPreference(key);
			// Show the current name in the preference title
			String curName = sharedPreferences.getString(key, "");
			connectionPref.setTitle("Your Name ("+curName+")");
		}
		if (key.equals("useOnlineDB")) {
			Preference configOnlineDB = findPreference("configOnlineDB");
			boolean useOnlineDB = sharedPreferences.getBoolean("useOnlineDB", false);
			Preference name = findPreference("name");
			if (useOnlineDB) {
				configOnlineDB.setEnabled(true);
				name.setEnabled(false);				
				// Only turning the option on reruns setPreferences, which rechecks the stored user
				// before enabling the group section; turning it off leaves the group section as it
				// was.
				setPreferences();
			} else {
				configOnlineDB.setEnabled(false);
				name.setEnabled(true);
			}				
		}
	}	    
	
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	 {
		 // A cancelled or failed login writes nothing and does not rerun setPreferences.
		 if (resultCode == RESULT_OK) {
			 if (requestCode == USER_LOGIN) {
				String un = data.getExtras().getString("u_name");
				String up = data.getExtras().getString("u_pwd");
				String um = data.getExtras().getString("u_email");
				String ug = data.getExtras().getString("u_group");
				
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);       	
				SharedPreferences.Editor editor1 = sharedPreferences.edit();
				editor1.putString("user_name", un);
				editor1.putString("user_password", up);
				editor1.putString("user_email", um);
				// An empty or missing group from the user login leaves any stored group name in
				// place.
				if (ug != null && !ug.equals("")) editor1.putString("group_name", ug);
				// commit writes synchronously, so the sPref read below already sees the new email
				// that is passed to the group login screen.
				editor1.commit(); 
				
				// A successful user login leads straight into the group login, whose result
				// returns here as GROUP_LOGIN.
				Context c = getApplicationContext();
				Intent i = new Intent(c, GroupLoginActivity.class);
				i.putExtra("email", sPref.getString("user_email", ""));
				startActivityForResult(i, GROUP_LOGIN);
			 } else if (requestCode == GROUP_LOGIN) {
				String gn = data.getExtras().getString("g_name");
				String gp = data.getExtras().getString("g_pwd");
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);    					
				SharedPreferences.Editor editor1 = sharedPreferences.edit();
				editor1.putString("group_name", gn);
				editor1.commit();
				editor1.putString("group_password", gp);
				editor1.commit();
				// Once the group is stored, the online data is checked for earlier entries under
				// that name.
				checkForExistingEntries(gn);
			 }
			 // Refreshes titles, summaries and enabled sections from the values just saved.
			 setPreferences();
		 }
	 }	

	@Override
	protected void onResume() 
	{
	    super.onResume();
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	@Override
	protected void onPause() 
	{
	    super.onPause();
	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	private void checkForExistingEntries(String groupName) 
	{
		// Built without user credentials and kept in db, so the dialog's Yes button starts the
		// download on this same instance.
		db = new OnlineDB(getApplicationContext(), null, null);
		if (db.existingEntries(groupName)) {
			askToDownloadExistingEntries();
		}
	}
	
	/**
	 * Yes dismisses the dialog, calls downloadExistingData and shows a short toast; No only
	 * dismisses it.
	 */
	private void askToDownloadExistingEntries() 
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            dialog.dismiss();
		            db.downloadExistingData();
	            	Toast toast = Toast.makeText(getBaseContext(), "Downloading data in background ...", Toast.LENGTH_SHORT);
	            	toast.show();
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            dialog.dismiss();
		            break;
		        }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("There are previously check in/out actions registered on database with this username/group name."+
				"Do you want to download this data to local database?").setPositiveButton("Yes", dialogClickListener)
		    .setNegativeButton("No", dialogClickListener).show();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow, enabled in onCreate, just closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home :
            	finish();            	
                return true;
            default :
                return super.onOptionsItemSelected(item);
        }
    }
}
