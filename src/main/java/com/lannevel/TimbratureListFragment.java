/*
 * Lists the stored check in/out entries with three filters (today, current month, all) and an
 * export button that opens SaveActivity. Each filter button rebuilds the adapter from a fresh
 * TimbratureDataSource query and disables itself, so the active filter cannot be picked again.
 * refresh replays the active filter and runs on every onResume. The data source is opened in
 * onCreateView and closed in onDestroyView.
 */
package com.lannevel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

public class TimbratureListFragment extends Fragment 
{
	ImageButton btnToday;
	ImageButton btnAll;
	ImageButton btnMonthly;
	ListView lw;
	Context c;
	View v;
	/**
	 * Active filter: 0 today, 1 monthly, 2 all. It starts at 2 to match the all-entries list built
	 * in onCreateView.
	 */
	int currentVisualization = 2;	
	  private TimbratureDataSource datasource;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
                
        View view = inflater.inflate(R.layout.list, container, false);
        
        c = getActivity();
        
		datasource = new TimbratureDataSource(c);
		// Must stay open while the view exists, because the adapters receive datasource and the
		// button listeners query it later.
		datasource.open();
		
		lw = (ListView) view.findViewById(R.id.listView1);
		ArrayAdapter<Timbratura> adapter = new MySimpleArrayAdapter(c, datasource.getAllTimbrature(), datasource);
		lw.setAdapter(adapter);
		
		btnToday = (ImageButton) view.findViewById(R.id.btnToday);
		btnToday.setOnClickListener(btnTodayOnClickListener);
		
		btnAll = (ImageButton) view.findViewById(R.id.btnAll);
		btnAll.setOnClickListener(btnAllOnClickListener);
		
		btnMonthly = (ImageButton) view.findViewById(R.id.btnMonthly);
		btnMonthly.setOnClickListener(btnMonthlyOnClickListener);
		
		ImageButton btnExport = (ImageButton) view.findViewById(R.id.btnExport);
		btnExport.setOnClickListener(btnExportOnClickListener);
		
		v = view;
		
		  // The fragment's tag is handed to the host activity; the cast throws ClassCastException
		  // unless the host is MainSwipeActivity.
		  String tListTag = this.getTag();
		  ((MainSwipeActivity) getActivity()).setListTag(tListTag);
		
		// The screen starts on the all view, so only its button is disabled.
		btnToday.setEnabled(true);
		btnAll.setEnabled(false);
		btnMonthly.setEnabled(true);
        
        return view;
    }
    
    
    private View.OnClickListener btnTodayOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			ArrayAdapter<Timbratura> adapter = new MySimpleArrayAdapter(c, datasource.getTodayTimbrature(), datasource);
			lw.setAdapter(adapter);
			currentVisualization = 0;
			btnToday.setEnabled(false);
			btnAll.setEnabled(true);
			btnMonthly.setEnabled(true);
		}   	
    };
    
    private View.OnClickListener btnAllOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			ArrayAdapter<Timbratura> adapter = new MySimpleArrayAdapter(c, datasource.getAllTimbrature(), datasource);
			lw.setAdapter(adapter);
			currentVisualization = 2;
			btnToday.setEnabled(true);
			btnAll.setEnabled(false);
			btnMonthly.setEnabled(true);
		}
    	
    };
    
    private View.OnClickListener btnMonthlyOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			ArrayAdapter<Timbratura> adapter = new MySimpleArrayAdapter(c, datasource.getMonthlyTimbrature(), datasource);
			lw.setAdapter(adapter);
			currentVisualization = 1;
			btnToday.setEnabled(true);
			btnAll.setEnabled(true);
			btnMonthly.setEnabled(false);
		}
    	
    };
    
    private View.OnClickListener btnExportOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {				
			Intent intent = new Intent(getActivity(), SaveActivity.class);
			startActivity(intent);			
		}
    	
    };
    
    /**
     * Reloads by calling the current filter's listener directly, so the list shows rows added or
     * removed since it was built; those listeners ignore the view argument.
     */
    public void refresh() 
    {
    	  switch (currentVisualization)
    	  {
    	  	case 0: btnTodayOnClickListener.onClick(v);
    	  			break;
    	  	case 1: btnMonthlyOnClickListener.onClick(v);
    	  			break;
    	  	case 2:	btnAllOnClickListener.onClick(v);
    	  			break;
    	  }
    }

    @Override
    public void onDestroyView(){
    	super.onDestroyView();
    	// onCreateView opens it again
    	datasource.close();
    }

    @Override
    public void onResume(){
    	super.onResume();
    	// Runs after onCreateView and on every later resume, so the list is queried again each
    	// time the fragment comes back.
    	refresh();
    	Log.d("FragLifecycle", "onResume TimbratureListFragment");
    }
}
