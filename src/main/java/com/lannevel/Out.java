/*
 * Records an "OUT" time entry as soon as it is launched and then finishes. onCreate reads the
 * isNfc extra and refuses when settings.useUri is set. Otherwise writeEntry stores a local row. In
 * online mode, an AsyncTask then uploads the row through OnlineDB and marks it online. With
 * autoOpen, DetailsActivity is opened for the new record, after the upload in online mode.
 */
package com.lannevel;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Out extends Activity {
    private TimbratureDataSource datasource; 
    private Settings settings;
    /**
     * Stored as the string "yes" or "no" because it is passed straight into the entry's nfc
     * column.
     */
    private String isNfc = "yes";
    /**
     * Local id of the entry just written; -1 until writeEntry runs.
     */
    int  record_index = -1;
    private Timbratura currentT;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        settings = new Settings(this); 
        isNfc = "yes";
		Intent intent_ = getIntent();
		// A missing extra defaults to true, so only an explicit false records "no".
		if (!intent_.getBooleanExtra("isNfc", true))
				isNfc = "no";
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss", Locale.getDefault());
		String currentDateandTime = sdf.format(new Date());	
		String uname = settings.userName;
		// Online mode records under the online user name instead of the local one.
		if (settings.online)
			uname = settings.userNameOnLine;
		
		if (settings.useUri)
		{
			Toast t1 = Toast.makeText(this, "Impossible to register OUT action with option 'Use NFC Custom Uri'. Please uncheck this option.", Toast.LENGTH_LONG);
			t1.show();
		}
		else 
		{
	        Toast t1 = Toast.makeText(this, "Executing Exit Activity", Toast.LENGTH_SHORT);
	        t1.show();
	        
	        Toast t2 = Toast.makeText(this, "Writing Exit: " + currentDateandTime + " for user " + uname, Toast.LENGTH_SHORT);
	        t2.show();
	    	writeEntry();
	    }
        
        // Runs in both branches; an upload started by writeEntry keeps running, and its
        // onPostExecute can still open details afterwards.
        finish();
    }
    
    private void writeEntry()
    {
    	SimpleDateFormat d = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()); 		
 		Date now = new Date();
 		String date = d.format(now);

 		SimpleDateFormat t = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()); 		
 		String time = t.format(now);
 		
 		GPSInfo gps = new GPSInfo(this);
 		
 		datasource = new TimbratureDataSource(this);
		datasource.open();
		String gpsInfo ="-";
		
		// Location is saved as "lat;lon" only when saveGPS is on; otherwise "-".
		if (settings.saveGPS)
			gpsInfo = gps.lat + ";" + gps.lon;
		
		String uname = settings.userName;
		if (settings.online)
			uname = settings.userNameOnLine;
		
		// Custom name and custom field start empty; settings.autoDelete is passed as the last
		// argument.
		Timbratura timb = datasource.createTimbratura(uname, "OUT", date, time, gpsInfo, isNfc ,
		        settings.groupName , "", "", settings.autoDelete);		
		Toast.makeText(this, "Correctly entered with uid= " + timb.getId(), Toast.LENGTH_SHORT).show();
		record_index = (int) timb.getId();			
    	datasource.close();  
    	
    	// In online mode, autoOpen is handled in onPostExecute, so details open only after a
    	// successful upload.
    	if (settings.online)
     	{
     	  	newTimbraturaOnLine newTimb = new newTimbraturaOnLine();
        	newTimb.execute(timb);
     	}
     	else
     		if (settings.autoOpen)
     			opendetails();
     	
   }
    
    	private void opendetails()
    	{
    		Intent intent = new Intent(this, DetailsActivity.class);
	    	intent.putExtra("timbIndex", record_index);
	    	startActivity(intent);
    	}
    	
    	private class newTimbraturaOnLine extends AsyncTask<Timbratura, Void, Boolean> 
    	{
            
    		@Override
            protected Boolean doInBackground(Timbratura... tlist) 
		    {		    	
    			// Null credentials mean only an existing session is resumed; no new login is
    			// tried.
    			OnlineDB db = new OnlineDB(getApplicationContext(), null, null);	
    			boolean esito = false;
 	  			for (Timbratura t : tlist)
 	  			{
 	  				if (db.insertNewTimbratura(t))
 	  				{
 	  					currentT = t;
 	  					esito = true;
 	  					// A replaced entry is deleted remotely only after its replacement was
 	  					// inserted, and the delete's result is not checked.
 	  					if (t.getReplacedTimb() != null) db.deleteTimbratura(t.getReplacedTimb());
 	  				}
 	  			}
 	  			// True when any insert succeeded; currentT then holds the last entry that did.
 	  			return esito;
		    }
	
            @Override
            protected void onPostExecute(Boolean ok) 
            {
            	if (ok) 
                {
            		// Reopens the datasource that writeEntry closed, so the row can be flagged as
            		// uploaded.
            		datasource.open();
					datasource.updateTimbratura((int) currentT.getId(), "online", "yes");
					datasource.close();
					Toast t = Toast.makeText(getBaseContext(), "OK: data uploaded to on line DB",Toast.LENGTH_LONG);
            		t.show();  	
            		if (settings.autoOpen)
            			opendetails();
                }
                else
                {
                	Toast t = Toast.makeText(getBaseContext(), "Failed in uploading data to on line DB",Toast.LENGTH_LONG);
                	t.show(); 
                }                    	
            }

        }
    	    	
}
