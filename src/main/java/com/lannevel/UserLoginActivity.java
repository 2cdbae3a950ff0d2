/*
 * Login screen that either signs in an existing user or registers a new one through OnlineDB,
 * doing the network work in an AsyncTask. The "existing" and "new" buttons set activityContext and
 * reveal the matching input layouts. The login button then copies the fields into this activity's
 * fields and starts the matching task. On success the task sets new_info_confirmed and calls
 * finish, which returns name, password, email and group to the caller as result extras.
 */
package com.lannevel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

public class UserLoginActivity extends Activity {
	String userName;
	String userPWD;
	String userEmail;
	String userGroup;
	/**
	 * 0 means log in an existing user and 1 means create a new one. It defaults to 0 before either
	 * button is pressed.
	 */
	int activityContext;
	/**
	 * finish attaches result data only when this is true. If the screen is closed any other way,
	 * no result is set here.
	 */
	boolean new_info_confirmed = false;
	
	@Override
	public void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.userlogin);
		setTitle("User Login");
			// Fields are prefilled from the default shared preferences, and a key that is missing
			// shows the placeholder text instead.
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			
			EditText uName = (EditText)findViewById(R.id.txtUserName);
			uName.setText(sp.getString("user_name", "no value setted"));
			
			EditText uPwd = (EditText)findViewById(R.id.txtUserPwd);
			uPwd.setText(sp.getString("user_password", "no value setted"));
			
			EditText uMail = (EditText)findViewById(R.id.txtUserMail);
			uMail.setText(sp.getString("user_email", "no value setted"));
			
			Button btnNew = (Button)findViewById(R.id.btnNewUser);
	        btnNew.setOnClickListener(btnNewUserListener);
	        
	        Button btnExisting = (Button)findViewById(R.id.btnExistingUser);
	        btnExisting.setOnClickListener(btnExistingUserListener);
	        
	        // The spinner stays hidden until a login or create request is running.
	        ProgressBar p = (ProgressBar)findViewById(R.id.progressBar1);
	        p.setVisibility(View.GONE);
	        
	        Button btnLogin = (Button)findViewById(R.id.btnUserLogin);
	        btnLogin.setOnClickListener(btnUserLoginListener);
	        LinearLayout loginLayout = (LinearLayout)findViewById(R.id.existingUserLayout);
	        // The credential, email and button layouts stay hidden until the user picks new or
	        // existing, so the login button can't be pressed before a mode is set.
	        loginLayout.setVisibility(View.INVISIBLE);
	        LinearLayout emailLayout = (LinearLayout)findViewById(R.id.emailLayout);
	        emailLayout.setVisibility(View.INVISIBLE);
	        LinearLayout btnLayout = (LinearLayout)findViewById(R.id.btnLayout);
	        btnLayout.setVisibility(View.INVISIBLE);
        
	}
	
	@Override
	public void finish(){
		// Extras are built from the fields the background task filled in, so this must run after
		// the task has set the flag.
		if (new_info_confirmed){
			Intent data = new Intent();
			data.putExtra("u_name", userName);
			data.putExtra("u_pwd", userPWD);
			data.putExtra("u_email", userEmail);
			data.putExtra("u_group", userGroup);
			
			setResult(RESULT_OK, data);
		}
		super.finish();
	}
	
	private View.OnClickListener btnUserLoginListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	ProgressBar p =(ProgressBar)findViewById(R.id.progressBar1);
	    	p.setVisibility(View.VISIBLE);
	    	EditText uName = (EditText)findViewById(R.id.txtUserName);
	    	userName = uName.getText().toString();
	    	EditText uPWD = (EditText)findViewById(R.id.txtUserPwd);
	    	userPWD = uPWD.getText().toString();
	    	// Any value other than 0 or 1 starts no task, and the spinner then stays visible.
	    	switch (activityContext){
	    	case 0: LoginExistingUser login = new LoginExistingUser();
    				login.execute();
	    			break;
	    	// Email is read only when creating a user, since the email layout is hidden in login
	    	// mode.
	    	case 1: EditText uMail = (EditText)findViewById(R.id.txtUserMail);
	    			userEmail = uMail.getText().toString();
	    			CreateNewUser createNew = new CreateNewUser();
	    			createNew.execute();
	    			break;
	    	default:
	    	}
	    	
	    	
	    }
	};
	
	/**
	 * Login mode shows the credentials without the email row and hides the initial choice layout.
	 */
	private View.OnClickListener btnExistingUserListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
			activityContext = 0;
			LinearLayout loginLayout = (LinearLayout)findViewById(R.id.existingUserLayout);
			loginLayout.setVisibility(View.VISIBLE);
			LinearLayout emailLayout = (LinearLayout)findViewById(R.id.emailLayout);
			emailLayout.setVisibility(View.INVISIBLE);
			LinearLayout btnLayout = (LinearLayout)findViewById(R.id.btnLayout);
			btnLayout.setVisibility(View.VISIBLE);
			LinearLayout mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
			mainLayout.setVisibility(View.INVISIBLE);
	    }
	};
	
	/**
	 * Create mode shows the email row as well as the credentials.
	 */
	private View.OnClickListener btnNewUserListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
			activityContext = 1;
			LinearLayout loginLayout = (LinearLayout)findViewById(R.id.existingUserLayout);
			loginLayout.setVisibility(View.VISIBLE);
			LinearLayout emailLayout = (LinearLayout)findViewById(R.id.emailLayout);
			emailLayout.setVisibility(View.VISIBLE);
			LinearLayout btnLayout = (LinearLayout)findViewById(R.id.btnLayout);
			btnLayout.setVisibility(View.VISIBLE);
			LinearLayout mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
			mainLayout.setVisibility(View.INVISIBLE);
	    }
	};
	
	/**
	 * Logs in with the entered name and password, then checks isLoggedIn on the same User object
	 * to decide success.
	 */
	private class LoginExistingUser extends AsyncTask<Void,Void,Boolean>{
		
        @Override
        protected Boolean doInBackground(Void... unused) {
        	boolean ok=false;
        	OnlineDB db = new OnlineDB(getApplicationContext(), null, null);
        	User u = new User(userName,userPWD);
        	db.login(u);
        	Log.d("DB","LoginExistingUser --> after db.loginUser");
        	if (u.isLoggedIn()){
        		// Email and group come back from the login on the User and are kept for the result
        		// extras.
        		userEmail = u.getEmail();
        		userGroup = u.getGroup();
        		ok=true;
        	}
        	return ok;
        	
        }
        
        @Override
        protected void onPostExecute(Boolean ok){
        	ProgressBar p =(ProgressBar)findViewById(R.id.progressBar1);
	    	p.setVisibility(View.GONE);
        	if (ok) {
        		Log.d("DB","LoginExistingUser --> isLoggedIn = true");
        		// The flag is set before finish so the overridden finish returns the credentials
        		// to the caller.
        		new_info_confirmed = true;
        		finish();
        	}
        	else {
        		Log.d("DB","LoginExistingUser --> isLoggedIn = false");
        		// On failure the screen stays open with the entered values so the user can try
        		// again.
        		Toast t = Toast.makeText(getBaseContext(), "Failed login.", Toast.LENGTH_LONG);
        		t.show();
        		
        	}
        }
    }
	
/**
 * Registers a new user with name, password and email, and counts it as successful only if the User
 * reports it is logged in afterwards.
 */
private class CreateNewUser extends AsyncTask<Void,Void,Boolean>{
		
        @Override
        protected Boolean doInBackground(Void... unused) {
        	boolean ok=false;
        	OnlineDB db = new OnlineDB(getApplicationContext(), null, null);
        	User u = new User(userName,userPWD);
        	u.setEmail(userEmail);
        	// userGroup is never assigned on this path, so the u_group extra holds whatever a
        	// previous login left, or null.
        	db.createUser(u);
        	Log.d("DB","btnUserNewListener --> after db.createUser");
        	if (u.isLoggedIn())
        		ok=true;
        	return ok;
        	
        }
        
        @Override
        protected void onPostExecute(Boolean ok){
        	ProgressBar p =(ProgressBar)findViewById(R.id.progressBar1);
	    	p.setVisibility(View.GONE);
        	if (ok) {
        		Log.d("DB","btnUserNewListener --> isLoggedIn = true");
        		// On success the same finish path as login returns the new credentials to the
        		// caller.
        		new_info_confirmed = true;
	        	finish();
        	}
        	else {
        		Log.d("DB","btnUserNewListener --> isLoggedIn = false");
        		Toast t = Toast.makeText(getBaseContext(), "Failed creating new User.", Toast.LENGTH_LONG);
        		t.show();
        		
        	}
        }
    }
	
	
}
