package com.lannevel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//this activity is used in case of NFC tag containing a custom Uri
//to register a custom action
public class CustomAction extends Activity {
	private String isNfc = "yes";
	private Settings settings;
	private TimbratureDataSource datasource;
	int record_index=-1;
	private Timbratura currentT;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    //open settings
	    settings= new Settings(this);
	    isNfc = "yes";
	    String action="";
	    String uname=settings.userName;
	    String custom_user="";
	    String custom_field1="";
	    
	    if (settings.online) uname=settings.userNameOnLine;
	    
	    Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction())){
			Uri uri = intent.getData();
			action = uri.getQueryParameter("action");
			custom_user = uri.getQueryParameter("name");
			custom_field1 = uri.getQueryParameter("custom_field"); 
			
			if (action==null) action="";
			if (custom_user==null) custom_user="";
			if (custom_field1==null) custom_field1="";
			
			if (action.contains("http")) action=action.replace("http", "http://");
			if (custom_user.contains("http")) custom_user=custom_user.replace("http", "http://");
			if (custom_field1.contains("http")) custom_field1=custom_field1.replace("http", "http://");
		}
		
		
			if (settings.useUri) //register the action passed in the Uri
			{
				writeEntry(uname,action,custom_user,custom_field1);
			}
			else 
			{
				Toast t = Toast.makeText(this, "Impossible to register Uri action Please check option 'Use NFC Custom Uri'.", Toast.LENGTH_LONG);
				t.show();
			}
	    
	    finish();
	    
	}
	
	private void writeEntry(String user,String action, String custom_user, String custom_field1){

		//get current date and time
		SimpleDateFormat d = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		Date now = new Date();
		String date = d.format(now); 

    	SimpleDateFormat t = new SimpleDateFormat("HH:mm:ss",Locale.getDefault());
    	String time = t.format(now);
		
		//get GPS coordinates
		GPSInfo gps= new GPSInfo(this);
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss",Locale.getDefault()); 
    	String currentDateandTime = sdf.format(new Date());
    	Toast.makeText(this,"Executing "+action, Toast.LENGTH_SHORT).show();
		Toast.makeText(this,"Writing "+action+": " +currentDateandTime + " for user " + custom_user, Toast.LENGTH_SHORT).show();
		
		//Open connection to local DB
		datasource = new TimbratureDataSource(this);
		datasource.open();

		String gpsInfo="-";
		if (settings.saveGPS) gpsInfo=gps.lat+";"+gps.lon;
		//store the entry in the local DB
		Timbratura timb = datasource.createTimbratura(user,action, date,time,gpsInfo,isNfc,settings.groupName,custom_user,custom_field1,settings.autoDelete);
		Toast.makeText(this,"Correctly entered with uid= " + timb.getId(), Toast.LENGTH_SHORT).show();
		//upload rec to on line DB if needed (if online preference setted); needs connection...
		record_index=(int) timb.getId();
		datasource.close();
		
		if (settings.online){ 
			//upload to on line DB
			newTimbraturaOnLine newTimb = new newTimbraturaOnLine();
			newTimb.execute(timb);
		}
		else {
			//open details if auto open is set
			if (settings.autoOpen) opendetails();}
	}

	private void opendetails() {
		Intent intent=new Intent(this, DetailsActivity.class);
		intent.putExtra("timbIndex", record_index);
		startActivity(intent);
	}
	
	private class newTimbraturaOnLine extends AsyncTask <Timbratura, Void, Boolean>{
	    
		@Override 
		protected Boolean doInBackground(Timbratura... tlist){
			OnlineDB db=new OnlineDB(getApplicationContext(),null,null);
			boolean esito=false;
			for(Timbratura t : tlist){
				if (db.insertNewTimbratura(t)){
					//save result for post execution
					currentT=t;
					esito=true;
					if (t.getReplacedTimb()!=null){
						//need to delete the replaced record
						db.deleteTimbratura(t.getReplacedTimb());
					}
				}
			}
				
			return esito;
		}
		
		@Override
		protected void onPostExecute(Boolean ok) {
			if (ok)	{
				datasource.open();
				datasource.updateTimbratura((int) currentT.getId(),"online","yes");
				datasource.close();

				Toast t = Toast.makeText(getBaseContext(),"OK: data uploaded to on line DB",Toast.LENGTH_LONG);
				t.show();
				//if settings show info and open activity
				if (settings.autoOpen) opendetails();
			}
			else {
				Toast t = Toast.makeText(getBaseContext(),"Failed in uploading data to on line DB",Toast.LENGTH_LONG);
				t.show();}
		}
	}
	
}
