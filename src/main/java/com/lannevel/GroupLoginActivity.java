/*
 * Lets a user, identified by the "email" extra, log in to an existing group or create a new one,
 * then returns the group name and password to the calling activity. Each button copies the two
 * text fields into groupName and groupPWD, shows the progress bar and starts a background task
 * that calls OnlineDB. On success the task links the email to the group, sets new_info_confirmed,
 * and its onPostExecute calls finish. The overridden finish attaches the result only when that
 * flag is set, so backing out returns no data.
 */
package com.lannevel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

public class GroupLoginActivity extends Activity {

	String groupName;
	String groupPWD;
	/**
	 * Set on a background thread by either task and read in finish; only a true value produces
	 * RESULT_OK with the group data.
	 */
	boolean new_info_confirmed=false;
	private String usermail;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//get passed email
		Intent i=getIntent();
		// The caller must supply an "email" extra; it is later used to match the user to the
		// group.
		usermail=i.getExtras().getString("email");
		
		setContentView(R.layout.grouplogin);
		setTitle("Group Login");
		
		ProgressBar pb=(ProgressBar)findViewById(R.id.progressBar2);
		pb.setVisibility(View.GONE);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		//load stored values
		EditText gn=(EditText)findViewById(R.id.txtGroupName);
		// Pre-fills the name from the "group_name" preference; the password field starts empty.
		gn.setText(sp.getString("group_name",  "no value setted"));
		
		//setting listeners
		Button btnLogin=(Button)findViewById(R.id.btnGroupLogin);
		btnLogin.setOnClickListener(btnGroupLoginListener);
		
		Button btnNew=(Button)findViewById(R.id.btnGroupNew);
		btnNew.setOnClickListener(btnGroupNewListener);
		
	}
	
	//return values to activity before
	@Override
	public void finish() {
	    // Prepare data intent 
		if (new_info_confirmed) {
			Intent data = new Intent();
			data.putExtra("g_name", groupName);
			data.putExtra("g_pwd", groupPWD);
			// Activity finished ok, return the data
			setResult(RESULT_OK, data);
		}
		// Without a confirmed login or creation no result is set, so the caller receives the
		// default cancelled result.
		super.finish();
	}
	
	
	private View.OnClickListener btnGroupLoginListener = new View.OnClickListener() { 
		public void onClick(View arg0) {
			EditText gName=(EditText)findViewById(R.id.txtGroupName);		
			groupName=gName.getText().toString();
			EditText gPWD=(EditText)findViewById(R.id.txtGroupPsw);		
			groupPWD=gPWD.getText().toString();
			
			//show progress bar
			ProgressBar pb=(ProgressBar)findViewById(R.id.progressBar2);
			// Stays visible until the task's onPostExecute hides it again.
			pb.setVisibility(View.VISIBLE);
			
			LoginGroup lg=new LoginGroup();
			lg.execute();
		}
	};

	
	private class LoginGroup extends AsyncTask <Void, Void, Boolean>{
	    
		@Override 
		protected Boolean doInBackground(Void ... unused){
			OnlineDB db=new OnlineDB(getApplicationContext(),null,null);
			Boolean b=false;
			// The user is matched to the group only after the login check passes, and the result
			// of that match does not change the returned value.
			if (db.groupLoginOK(groupName,groupPWD)){
				//match user and group
				db.matchUserGroup(usermail, groupName);
				new_info_confirmed=true;
				b=true;
			}
			return b;
		}
		
		@Override
		protected void onPostExecute(Boolean ok) {
			ProgressBar pb=(ProgressBar)findViewById(R.id.progressBar2);
			pb.setVisibility(View.GONE);
			if (ok)	{
				// Runs on the UI thread after doInBackground has set the flag, so finish attaches
				// the group name and password.
				finish();
			}
			else {
				Toast t = Toast.makeText(getBaseContext(),"Faild login Group or group is not existing",Toast.LENGTH_LONG);
				t.show();
			}
		}
	}//LoginGroup
	
	
	private View.OnClickListener btnGroupNewListener = new View.OnClickListener() {
		public void onClick(View v) {
		EditText gName=(EditText)findViewById(R.id.txtGroupName);		
		groupName=gName.getText().toString();
		EditText gPWD=(EditText)findViewById(R.id.txtGroupPsw);		
		groupPWD=gPWD.getText().toString();
		
		//show progress bar
		ProgressBar pb=(ProgressBar)findViewById(R.id.progressBar2);
		pb.setVisibility(View.VISIBLE);
		
		CreateNewGroup createNew=new CreateNewGroup();
		createNew.execute();
	}
};

	private class CreateNewGroup extends AsyncTask <Void, Void, Boolean>{
	    
		@Override 
		protected Boolean doInBackground(Void ... unused){
			OnlineDB db=new OnlineDB(getApplicationContext(),null,null);
			Boolean b=false;
			// A false return covers both a failed creation and a name already in use, as the
			// message below reports.
			if (db.createNewGroup(groupName,groupPWD)){
				db.matchUserGroup(usermail, groupName);
				new_info_confirmed=true;
				b=true;
			}
			return b;
		}
		
		@Override
		protected void onPostExecute(Boolean ok) {
			ProgressBar pb=(ProgressBar)findViewById(R.id.progressBar2);
			pb.setVisibility(View.GONE);
			if (ok)	{
				finish();
			}
			else {
				Toast t = Toast.makeText(getBaseContext(),"Faild creating new Group or group already exists",Toast.LENGTH_LONG);
				t.show();
			}
		}
	}//CreateNewGroup

	
}
