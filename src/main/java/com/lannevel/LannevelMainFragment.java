/*
 * Shows the current date and the last known coordinates, and offers entry and exit buttons that
 * open the In and Out screens. In online mode it uploads any locally unsynced entries to the
 * online database on a separate thread. It passes its tag to the hosting MainSwipeActivity, so it
 * must be hosted by that activity. redraw switches between the buttons and an NFC icon according
 * to Settings, and onResume re-reads the settings and redraws.
 */
package com.lannevel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LannevelMainFragment extends Fragment {
	
	
	private Settings settings;
	/**
	 * Set to true whenever the In or Out screen is started from the buttons.
	 */
	public boolean refreshList=false;
	/**
	 * Root view from onCreateView, kept so that onResume can redraw it.
	 */
	private View v;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		settings = new Settings(getActivity());
		
		final View view = inflater.inflate(R.layout.main, container,false);
		GPSInfo gps= new GPSInfo(getActivity());
		
		TextView txtGPSlat=(TextView)view.findViewById(R.id.txtGPSlat);
		// Coordinates are cut to two decimals; when no location is known they show as "-".
		txtGPSlat.setText("LAT:"+roundTwoDecimals(gps.lat)+"°");
		TextView txtGPSlon=(TextView)view.findViewById(R.id.txtGPSlon);
		txtGPSlon.setText("LON:"+roundTwoDecimals(gps.lon)+"°");
		
		TextView txtDate=(TextView)view.findViewById(R.id.txtDate);
		
		
		
		ImageView btnEnter=(ImageView)view.findViewById(R.id.btnEnter);
		btnEnter.setOnClickListener(btnEnterListener);
		
		ImageView btnExit=(ImageView)view.findViewById(R.id.btnExit);
		btnExit.setOnClickListener(btnExitListener);
		
		//get current date
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy"); 
    	String currentDateandTime = sdf.format(new Date());
		//check if needs to be uploaded to on line DB, away from the UI thread
    	if (settings.online) new Thread(new Runnable() { public void run() { checkSyncDB(); } }).start();
		txtDate.setText(currentDateandTime);
		
		
		String fMainTag=this.getTag();
		MainSwipeActivity mainAct=(MainSwipeActivity)getActivity();
		// The cast fails if the fragment is placed in any other activity.
		mainAct.setMainTag(fMainTag);
		// Redraw according to settings
		v=view;
		redraw(v);
		return view;
	}

	private View.OnClickListener btnEnterListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// In only-NFC mode the button shows a toast instead of opening the screen.
			if (!settings.onlyNFC) {
			refreshList=true;
			Intent intent = new Intent(getActivity(), In.class);
			intent.putExtra("isNfc", false);
			startActivity(intent);}
			else 
			{ Toast t=Toast.makeText(getActivity(), "Not available when setted as 'only NFC'", Toast.LENGTH_SHORT);
			t.show();
			}
			
		}
		
	};
	private View.OnClickListener btnExitListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if (!settings.onlyNFC) {
			refreshList=true;
			Intent intent = new Intent(getActivity(), Out.class);
			intent.putExtra("isNfc", false);
			startActivity(intent);}
			else 
			{ Toast t=Toast.makeText(getActivity(), "Not available when setted as 'only NFC'", Toast.LENGTH_SHORT);
			t.show();
			}
		}
	};
	
	
	/**
	 * Each unsynced entry is tried on its own: a failed insert leaves that entry unsynced for the
	 * next check, and with no network the whole batch waits.
	 */
	private void checkSyncDB(){
		
		TimbratureDataSource datasource = new TimbratureDataSource(getActivity());
		datasource.open();

		List<Timbratura> unsyncTimbList = datasource.getUnsyncTimbrature();
		
		if (unsyncTimbList.size()>0) {
			//connect to On line DB
			OnlineDB db=new OnlineDB(getActivity(),null,null);
			if (db.isNetworkAvailable()) {
				for(Timbratura t : unsyncTimbList){
					if (db.insertNewTimbratura(t)){
						// Marks the row as uploaded so that later checks skip it.
						datasource.updateTimbratura((int) t.getId(),"online","yes");
					}
				}
			}
		}
		datasource.close();
		
	}
	
	
	@Override
	public void onResume() {
		// Settings are re-read and the view redrawn every time the fragment resumes, so options
		// changed elsewhere take effect here.
		super.onResume();
		android.util.Log.d("FragLifecycle", "onResume");
		//update settings
		settings.update();
		//re-draw
		redraw(v);
		
	}
	
	
	
	@Override 
	public void onPause(){
		super.onPause();
		android.util.Log.d("FragLifecycle", "onPause");
	}
	
	private void redraw(View v){
		//switch visibility in/out buttons and nfc controller
		//if settings changed
		ImageView icon = (ImageView) v.findViewById(R.id.imageView4);
		LinearLayout l=(LinearLayout) v.findViewById(R.id.InOutContainer);
		
		// Either only-NFC or custom-Uri mode hides the in/out buttons and shows the icon;
		// INVISIBLE keeps their space in the layout.
		if (settings.onlyNFC | settings.useUri){
			icon.setVisibility(View.VISIBLE);
			l.setVisibility(View.INVISIBLE);
		}
		else{
			icon.setVisibility(View.INVISIBLE);
			l.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Truncates rather than rounds. For example, "45.46789" has its dot at index 2, so the end is
	 * min(8, 5) = 5, giving "45.46". A string with no dot gives indexOf -1 and keeps only its
	 * first two characters.
	 */
	private String roundTwoDecimals(String d) {
	       
		String result=d;
		if (result!="-")
			result=d.substring(0, Math.min(d.length(), d.indexOf(".")+1+2));
		else
			result="-";
		return result;
	}
	
	
}
