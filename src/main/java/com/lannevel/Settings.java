/*
 * Loads the app's preferences from the default SharedPreferences into package-visible fields, once
 * in the constructor and again on each update(). The online user and group names are read only
 * when the online option is on and are otherwise reset to "". isPro is recomputed on every load
 * from whether a separate key package is installed and signed with this app's certificate.
 */
package com.lannevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class Settings {

	boolean onlyNFC;
	boolean useUri;
	String userName;
	String userNameOnLine;
	String groupName;
	boolean autoDelete;
	boolean saveGPS;
	boolean online;
	boolean isPro;
	boolean groupByDay;
	boolean groupByCname;
	boolean autoOpen;
	long next_check_date;
	Context c;
	
	public Settings(Context context) {
		c = context;
		getMyPreferences();
	}

	void getMyPreferences(){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
		onlyNFC = sharedPref.getBoolean("onlyNFC", false);
		useUri = sharedPref.getBoolean("useUri", false);
		userName = sharedPref.getString("name", "");
		autoDelete = sharedPref.getBoolean("autoDelete", false);
		saveGPS = sharedPref.getBoolean("saveGPS", false);
		online = sharedPref.getBoolean("useOnlineDB", false);
		// Both grouping options default to on when never set.
		groupByDay = sharedPref.getBoolean("groupByDay", true);
		groupByCname = sharedPref.getBoolean("groupByCName", true);
		autoOpen = sharedPref.getBoolean("autoOpen", false);
		// A missing value reads as 0.
		next_check_date = sharedPref.getLong("next_check_date", 0);
		if (online){
			userNameOnLine = sharedPref.getString("user_name", "");
			groupName = sharedPref.getString("group_name","");
		}else{
			userNameOnLine = "";
			groupName = "";
		}
		isPro = checkProVersion();
	}
	
	private boolean checkProVersion() {
		String keyPackage = "com.lannevel.key";
		// Installation alone is not enough: checkSignatures must report that both packages share
		// the same signing certificate.
		boolean isPro = appInstalledOrNot(keyPackage)
				&& c.getPackageManager().checkSignatures(c.getPackageName(), keyPackage) == PackageManager.SIGNATURE_MATCH;
		return isPro;
	}

	public void update(){
		getMyPreferences();
	}
	
	private boolean appInstalledOrNot(String uri) {
	       PackageManager packageManager = c.getPackageManager();
	       boolean app_installed = false;
	       try {
	             // getPackageInfo throws NameNotFoundException for a package that is not
	             // installed, which is how absence is detected.
	             packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
	             app_installed = true;
	      }
	      catch (PackageManager.NameNotFoundException e) {
	             app_installed = false;
	      }
	      return app_installed ;
	}	
	
}
