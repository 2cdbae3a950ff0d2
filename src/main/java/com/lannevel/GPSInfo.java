/*
 * Reads the device's last known location once, at construction, and keeps latitude and longitude
 * as strings that callers read directly.
 */
package com.lannevel;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

public class GPSInfo {
	public String lat="-";
	public String lon="-";
	
	
	private LocationManager locationManager;
	private String provider;

	public GPSInfo(Context c){
		try{
			// Get the location manager
			locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
			// Define the criteria how to select the location provider
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			// With false, the best fine-accuracy provider can be chosen even if it is disabled, so
			// the location lookup may return null.
			provider = locationManager.getBestProvider(criteria, false);
			Location location = locationManager.getLastKnownLocation(provider);
		    //fall back to the network provider
			if (location==null) location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			lat=""+location.getLatitude();
			lon=""+location.getLongitude();
		}
		catch(Exception exc){
			// Any failure lands here, including a null location after the network fallback, and
			// leaves lat and lon at "-".
			Log.d("GPS", "GPS error:"+exc.getMessage());
			}
	}
	
	    
	
}
