/*
 * Shows one stored entry as read-only fields and lets the user edit three of them, save, or delete
 * it through the options menu. The entry is loaded from the local database using the id passed in
 * the "timbIndex" extra. The datasource opened in onCreate stays open until onDestroy, and save
 * and delete both use it. With the online setting on, each change goes to the online database
 * first, and the local record is changed only if that call succeeds. With it off, only the local
 * record changes.
 */
package com.lannevel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class DetailsActivity extends Activity {

	/**
	 * Id of the shown record, taken from the "timbIndex" extra; it is -1 when no extra was passed.
	 */
	int record_i;
	/**
	 * Kept by onCreateOptionsMenu so that the edit handler can find and reveal the save item.
	 */
	Menu my_menu;
	//menu options: edit - delete - save
	TimbratureDataSource datasource;
	/**
	 * The entry on screen; save copies the edited text into this object before storing it.
	 */
	Timbratura timb;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details_layout);
        getActionBar().setDisplayHomeAsUpEnabled(true);
       
        //retrieve records passed values
        Intent in = getIntent();
        // -1 is the default when no index was passed, and the lookup result goes to loadData
        // unchanged.
        int i=in.getIntExtra("timbIndex", -1);
        this.record_i=i;
        datasource = new TimbratureDataSource(this);
		datasource.open();
		
		timb=datasource.getTimbraturaByID(i);
		// Every field starts disabled; only activateFields turns three of them back on.
		loadData(timb);
		
		//disable soft keyboard
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
	}
	
	private void loadData(Timbratura t){
		//load all material
		EditText id=(EditText)findViewById(R.id.txtDetailsID);
		id.setText(""+t.getId());
		id.setEnabled(false);
		EditText name=(EditText)findViewById(R.id.txtDetailsName);
		name.setText(t.getName());
		name.setEnabled(false);
		EditText cname=(EditText)findViewById(R.id.txtDetailsCName);
		cname.setText(t.getCustomName());
		cname.setEnabled(false);
		EditText action=(EditText)findViewById(R.id.txtDetailsAction);
		action.setText(t.getAction());
		action.setEnabled(false);
		EditText cfield=(EditText)findViewById(R.id.txtDetailsCustomField1);
		cfield.setText(t.getCustomField1());
		cfield.setEnabled(false);
		EditText date=(EditText)findViewById(R.id.txtDetailsDate);
		date.setText(t.getDate());
		date.setEnabled(false);
		EditText time=(EditText)findViewById(R.id.txtDetailsTime);
		time.setText(t.getTime());
		time.setEnabled(false);
		EditText gps=(EditText)findViewById(R.id.txtDetailsGPS);
		gps.setText(t.getGps());
		gps.setEnabled(false);
		EditText group=(EditText)findViewById(R.id.txtDetailsGroup);
		group.setText(t.getGroupName());
		group.setEnabled(false);
		//checkbox nfc and online
		CheckBox cbNFC=(CheckBox)findViewById(R.id.chkDetailsNFC);
		boolean isNFC=false;
		// Only the exact string "yes" checks the box; any other stored value leaves it unchecked.
		if (t.getNfc().equals("yes")) isNFC=true;
		cbNFC.setChecked(isNFC);
		cbNFC.setEnabled(false);
		
		CheckBox cbOnline=(CheckBox)findViewById(R.id.chkDetailsOnline);
		boolean isOnline=false;
		if (t.getOnline().equals("yes")) isOnline=true;
		cbOnline.setChecked(isOnline);
		cbOnline.setEnabled(false);
	}
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
	//keep a copy of the menu
	    my_menu=menu;
        getMenuInflater().inflate(R.menu.details_layout, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	    		finish();
	    		break;
	        case R.id.edit_record_btn:
	        	// Edit hides itself and shows the save item, and unlocks the fields that save
	        	// reads back.
	        	item.setVisible(false);
	        	MenuItem it=my_menu.findItem(R.id.save_record_btn);
	        	activateFields();
	        	it.setVisible(true);
	            break;
	        case R.id.save_record_btn:
	        	// Save and delete both close the screen straight after, whatever the outcome, so a
	        	// failure is seen only as a toast.
	        	save();
	        	this.finish();
	        	break;
	        case R.id.delete_record_btn:
	        	delete();
	        	this.finish();
	        	break;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	    return true;
	}

	private void delete() {
		
		Toast t = Toast.makeText(this, "Deleting "+this.record_i, Toast.LENGTH_SHORT);
		t.show();
		
		//check settings on line
		Settings s=new Settings(this);
		// In online mode the local row is removed only after the online delete succeeds, which
		// keeps the two stores in step; with no network or a failed call, both are left untouched.
		if (s.online){
			//need to check connection...
			OnlineDB db=new OnlineDB(this,null,null);
			if (db.isNetworkAvailable()){
				//try to delete from on line DB
				if (db.deleteTimbratura(timb)){
					datasource.deleteTimbratura(this.record_i);
				}
				else
					Toast.makeText(this, "Failed in deleting item from on line DB", Toast.LENGTH_LONG).show();
			}
			else{
				t = Toast.makeText(this, "No connection available; impossible to delete item", Toast.LENGTH_LONG);
				t.show();
			}
		}
		else {
			//delete from local DB
			datasource.deleteTimbratura(this.record_i);
			
		}
	}

	private void save() {
		//get new values from UI
		timb.setCustomName(((EditText)findViewById(R.id.txtDetailsCName)).getText().toString());
		timb.setCustomField1(((EditText)findViewById(R.id.txtDetailsCustomField1)).getText().toString());
		timb.setAction(((EditText)findViewById(R.id.txtDetailsAction)).getText().toString());
		
		//check settings on line
		Settings s=new Settings(this);
		if (s.online){
			//need to check connection...
			OnlineDB db=new OnlineDB(this,null,null);
			if (db.isNetworkAvailable()){
				//try to update on line DB
				if (db.updateTimbratura(timb)){
					datasource.updateTimbratura(this.record_i,timb);
				}
				else
					Toast.makeText(this, "Failed in updating item in on line DB", Toast.LENGTH_LONG).show();
			}
			else{
				Toast t = Toast.makeText(this, "No connection available; impossible to delete item", Toast.LENGTH_LONG);
				t.show();
			}
		}
		else {
			//update local record
			datasource.updateTimbratura(this.record_i,timb);
		}
	}

	/**
	 * Unlocks only the custom name, action and custom field, the three values that save reads.
	 */
	private void activateFields() {
		EditText cname=(EditText)findViewById(R.id.txtDetailsCName);
		cname.setEnabled(true);
		EditText action=(EditText)findViewById(R.id.txtDetailsAction);
		action.setEnabled(true);
		EditText cfield=(EditText)findViewById(R.id.txtDetailsCustomField1);
		cfield.setEnabled(true);
	}

	private void deactivateFields() {
		EditText cname=(EditText)findViewById(R.id.txtDetailsCName);
		cname.setEnabled(false);
		EditText action=(EditText)findViewById(R.id.txtDetailsAction);
		action.setEnabled(false);
		EditText cfield=(EditText)findViewById(R.id.txtDetailsCustomField1);
		cfield.setEnabled(false);
	}

	
	@Override
	protected void onDestroy() {
		// Closes the datasource opened in onCreate; save and delete depend on it staying open
		// until this point.
		datasource.close();
		super.onDestroy();
	}
}
