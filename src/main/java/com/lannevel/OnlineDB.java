/*
 * Turns StackMob's asynchronous calls for users, groups and time entries into blocking methods.
 * Each method sets the shared actionResult to -1 and starts a request whose callback writes
 * ACTION_OK or ACTION_ERROR. It then spins in waitResult until a value arrives or TIMEOUT ms pass,
 * and most methods return that outcome as a boolean. Because every method shares that one field,
 * calls must not overlap, and each wait blocks the calling thread; Out runs them from an
 * AsyncTask. downloadExistingData does not wait: its callback copies remote entries into the local
 * TimbratureDataSource later.
 */
package com.lannevel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.stackmob.android.sdk.common.StackMobAndroid;
import com.stackmob.sdk.api.StackMob;
import com.stackmob.sdk.api.StackMobOptions;
import com.stackmob.sdk.api.StackMobQuery;
import com.stackmob.sdk.api.StackMobQueryField;
import com.stackmob.sdk.callback.StackMobCallback;
import com.stackmob.sdk.callback.StackMobModelCallback;
import com.stackmob.sdk.callback.StackMobQueryCallback;
import com.stackmob.sdk.exception.StackMobException;
import com.stackmob.sdk.model.StackMobUser;

import java.util.Date;
import java.util.List;

public class OnlineDB {
	
	private String KEY = "YOUR_STACKMOB_PUBLIC_KEY";
	public User user;
	Context context;
	/**
	 * -1 means no answer yet. The field is volatile so the spin loop in waitResult sees writes
	 * made from callback threads.
	 */
	private volatile int actionResult = -1;
	private int ACTION_OK = 1;
	private int ACTION_ERROR = 0;
	private int ACTION_TIMEOUT = 2;
	/**
	 * Milliseconds. A wait past 5000 ms stores ACTION_TIMEOUT (2), which every boolean method
	 * reports as false because it is not ACTION_OK.
	 */
	private int TIMEOUT = 5000;
	/**
	 * Holds the password given to groupLoginOK so its anonymous query callback can compare against
	 * it.
	 */
	private String groupPWDTemp;
	// Sets actionResult when a save or destroy that waitResult waits for is answered
	private StackMobModelCallback actionCallback = new StackMobModelCallback() {

		@Override
		public void success() {
			actionResult = ACTION_OK;
		}

		@Override
		public void failure(StackMobException arg0) {
			actionResult = ACTION_ERROR;
		}
	};
	
	/**
	 * Initialises the SDK with API version 1 and KEY, turns on SDK logging, then resumes or opens
	 * a session; with null name or password and no session, user stays null.
	 */
	public OnlineDB(Context c, String u_name, String u_password)
	{
		context = c;
		StackMobAndroid.init(c, 1, KEY);
		StackMob.getStackMob().getSession().getLogger().setLogging(true);
		getActiveUser(u_name, u_password);
	}
	
	private void getActiveUser(String u_name, String u_password)
	{
		actionResult = -1;
		Log.d("DB", "getActiveUser --> enter");
		// With a live session, the current User is fetched with related objects expanded two
		// levels, and the first list element becomes user.
		if (StackMob.getStackMob().isLoggedIn())
		{
			Log.d("DB", "getActiveUser --> isLoggedIn");
			User.getLoggedInUser(User.class,  StackMobOptions.depthOf(2), new StackMobQueryCallback<User>() {
				
				@Override
				public void success(List<User> list) {
					actionResult = ACTION_OK;
					user = list.get(0);
					Log.d("DB", "getActiveUser --> getLoggedInUser  success");	
				}
				
				@Override
				public void failure(StackMobException e) {
					actionResult = ACTION_ERROR;
					Log.d("DB", "getActiveUser --> getLoggedInUser failure" + e.getMessage());
				}
			});
			Log.d("DB", "getActiveUser --> waiting result");
		    waitResult();
		    Log.d("DB", "getActiveUser --> result:" + actionResult);
		}
		else
			if (u_name != null && u_password != null)
			{
				Log.d("DB", "getActiveUser --> isLoggedIn=false");
				login( new User(u_name, u_password) );   
			}
	}
	
	// Busy-waits until a callback sets actionResult or TIMEOUT ms have passed
	private void waitResult()
	{
		// Loops without sleeping, re-reading the clock each pass, so the thread stays busy for up
		// to TIMEOUT ms.
		Date start_time = new Date();
		
		while (true)
		{
			if (actionResult != -1)
				break;
			Date now = new Date();
			long diffInMillis = now.getTime() - start_time.getTime();
			if (diffInMillis >= TIMEOUT)
			{		
				Log.d("DB", "ACTION_TIMEOUT");
				actionResult = ACTION_TIMEOUT;
				break;
			}
		}			
	}
	
	public void login(final StackMobUser u)
	{
		actionResult = -1;
		Log.d("DB", "login --> enter");
		// On success, user becomes a new User built from the object passed in. On failure, the SDK
		// message is shown as a Toast.
		u.login(StackMobOptions.depthOf(2), new StackMobCallback() {
			
			@Override
			public void success(String arg0) {
				actionResult = ACTION_OK;
				Log.d("DB", "login --> success");
				user =  new User( (User) u);			
			}
			
			@Override
			public void failure(StackMobException arg0) {
				actionResult = ACTION_ERROR;
				Log.d("DB", "login --> failure" + arg0.getMessage());
				Toast.makeText(context, arg0.getMessage(), Toast.LENGTH_SHORT).show();
			}
		});
		
		waitResult();
	}
	
	public void createUser(final User u)
	{
		actionResult = -1;
	    Log.d("DB", "createUser --> enter");
		u.save( new StackMobCallback(){		
			@Override
			public void success(String arg0) {
				actionResult = ACTION_OK;
	        	Log.d("DB", "createUser --> success");
			}

			@Override
			public void failure(StackMobException arg0) {
				actionResult = ACTION_ERROR;
				Log.d("DB", "createUser --> failure" + arg0.getMessage());
				Toast.makeText(context, arg0.getMessage(), Toast.LENGTH_SHORT).show();	    				    				       
			}
		});
		Log.d("DB", "createUser --> waiting result");
		waitResult();
		Log.d("DB", "createUser --> result:" + actionResult);
		// Login follows only a confirmed save, so both a failed save and a timeout leave user
		// unchanged.
		if (actionResult == ACTION_OK)
			login(u);
	}
	
	public boolean createNewGroup(String groupName, String groupPWD)
	{
		// Refuses to create a group whose name already exists, returning false without saving
		// anything.
		if (existsGroup(groupName))
			return false;
		actionResult = -1;
		Group newGroup = new Group(groupName, new Date(), groupPWD);
		newGroup.save(actionCallback);
		
		waitResult();
		if (actionResult == ACTION_OK)
			return true;
		return false;
	}
	
	private boolean existsGroup(String groupName)
	{
		actionResult = -1;
		
		Group.query(Group.class, new StackMobQuery().  
				field(new StackMobQueryField("name").
				isEqualTo(groupName)), 
			new StackMobQueryCallback<Group>() { 
			    @Override     
			    public void success(List<Group> result) { 
			    	// Only exactly one match counts as existing; zero matches and duplicate names
			    	// both give ACTION_ERROR, so existsGroup returns false for duplicates.
			    	if (result.size() == 1)
			    		actionResult = ACTION_OK;
			    	else
			    		actionResult = ACTION_ERROR;
			    	
			    } 
	
			    @Override 
			    public void failure(StackMobException e) {
			    	actionResult = ACTION_ERROR;
			    	} 
			}); 
		waitResult();
		return actionResult == ACTION_OK;
	}
	
	public void matchUserGroup(String usermail, String groupName)
	{
		if(user != null)
			{
			// Sets the group on the current user and saves without a callback or wait; nothing
			// happens when user is null.
			user.setGroup(groupName);
			user.save();
			}
	}
	
	public boolean groupLoginOK(String groupName, String groupPWD)
	{
		actionResult = -1;
		// Copied to a field so the anonymous callback below can read it.
		groupPWDTemp = groupPWD;
		Group.query(Group.class, new StackMobQuery().  
			field(new StackMobQueryField("name").
			isEqualTo(groupName)), 
		new StackMobQueryCallback<Group>() { 
		    @Override     
		    public void success(List<Group> result) 
		    { 
		    	// Succeeds only when exactly one group has this name and its stored password
		    	// equals the given one by String.equals.
		    	if (result.size() == 1)
		    	{
		    		Group g = result.get(0);
		    		if ( g.getPassword().equals(groupPWDTemp) )	    		
		    			actionResult = ACTION_OK;
		    		else
		    			actionResult = ACTION_ERROR;		    		
		    	}
		    	else
		    		actionResult = ACTION_ERROR;
		    } 

		    @Override 
		    public void failure(StackMobException e) {
		    	actionResult = ACTION_ERROR;
		    	} 
		}); 
		waitResult();
		return actionResult == ACTION_OK;
	}
	
		public boolean insertNewTimbratura(Timbratura t)
		{
			actionResult = -1;
			
			TimbraturaOnLine timb = new TimbraturaOnLine(t);
			timb.save(actionCallback);
			waitResult();
			Log.d("DB", "insertNewTimbratura; esito:" + actionResult);
			return actionResult == ACTION_OK;
		}
		
		public boolean deleteTimbratura(Timbratura t)
		{
			actionResult = -1;
			// Finds the remote entry by name, time and date together. Only a single match is
			// destroyed, and actionCallback then sets the result when the destroy is answered;
			// zero or several matches return false and delete nothing.
			TimbraturaOnLine.query(TimbraturaOnLine.class, new StackMobQuery()
			       .field(new StackMobQueryField("name").isEqualTo(t.getName()))
			       .field(new StackMobQueryField("time").isEqualTo(t.getTime()))
			       .field(new StackMobQueryField("date").isEqualTo(t.getDate())),	         
			    new StackMobQueryCallback<TimbraturaOnLine>() 
			     {
			         @Override
			         public void success(List<TimbraturaOnLine> result) {
			        	 if (result.size() == 1)
				    		{
				 			   TimbraturaOnLine tol = result.get(0);
				 			   tol.destroy(actionCallback);
				    		}
				    	else
				    		actionResult = ACTION_ERROR;
			         }

			    @Override
			    public void failure(StackMobException e) {  
			    	actionResult = ACTION_ERROR;
			    	}
			});
			waitResult();
			return actionResult == ACTION_OK;
		}
		
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
		      = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// True whenever the system reports an active network; its connected state is not checked.
		return activeNetworkInfo != null;
    }
	
	public boolean existingEntries(String groupName)
	{
		actionResult = -1;
		// Reads user.getUsername(), so user must have been set by a login first.
		TimbraturaOnLine.query(TimbraturaOnLine.class, new StackMobQuery()
	       .field(new StackMobQueryField("name").isEqualTo(user.getUsername()))
	       .field(new StackMobQueryField("group_name").isEqualTo(groupName)),
	         
	    new StackMobQueryCallback<TimbraturaOnLine>() 
	     {
	         @Override
	         public void success(List<TimbraturaOnLine> result) {
	        	 // One or more remote entries for this user and group gives true; none gives
	        	 // false.
	        	 if (result.size() >= 1)
		    		actionResult = ACTION_OK;
		    	 else
		    		actionResult = ACTION_ERROR;
	         }

	    @Override
	    public void failure(StackMobException e) { 
	    	actionResult = ACTION_ERROR;
	    	}
	    });
	    
		waitResult();
		return actionResult == ACTION_OK;
	}
	
	public void downloadExistingData()
	{
		// Returns at once without waiting; the rows are written later on the callback's thread,
		// and a failed query leaves the local store untouched.
		TimbraturaOnLine.query(TimbraturaOnLine.class, new StackMobQuery()
	       .field(new StackMobQueryField("name").isEqualTo(user.getUsername()))
	       .field(new StackMobQueryField("group_name").isEqualTo(user.getGroup())),
	         
	    new StackMobQueryCallback<TimbraturaOnLine>() 
	     {
	         @Override
	         public void success(List<TimbraturaOnLine> result) 
	         {
	        	 TimbratureDataSource datasource = new TimbratureDataSource(context);
	     		 datasource.open();
	        	 for (TimbraturaOnLine t : result)
	        	 {
	        		 // Each remote entry becomes a new local row, with false as the last argument,
	        		 // and is then marked online = "yes".
	        		 Timbratura timb = datasource.createTimbratura(t.name, t.action, t.date, t.time, t.gps, t.nfc, t.group_name, t.custom_name, t.custom_field1, false);
	        		 datasource.updateTimbratura((int) timb.getId(), "online", "yes");
	        		 Log.d("DB", "Inserted new timb with id=" + timb.getId());
	        	 }
	        	 datasource.close();
	         }

	    @Override
	    public void failure(StackMobException e) 
	    { 
	    	}
	    });
	}
	
	public boolean updateTimbratura(Timbratura t)
	{
		actionResult = -1;
		// Uses the same name, time and date match as deleteTimbratura. When it finds exactly one
		// entry, it copies the action, custom name and custom field 1 from t and saves through
		// actionCallback.
		TimbraturaOnLine.query(TimbraturaOnLine.class, new StackMobQuery()
	       .field(new StackMobQueryField("name").isEqualTo(t.getName()))
	       .field(new StackMobQueryField("time").isEqualTo(t.getTime()))
	       .field(new StackMobQueryField("date").isEqualTo(t.getDate())),	         
	    new StackMobQueryCallback<TimbraturaOnLine>() 
	     {
	         @Override
	         public void success(List<TimbraturaOnLine> result) {
	        	 if (result.size() == 1)
		    		{
		 			   TimbraturaOnLine tol = result.get(0);
		 			   tol.setAction(t.getAction());
		 			   tol.setCustomName(t.getCustomName());
		 			   tol.setCustomField1(t.getCustomField1());
		 			   tol.save(actionCallback);
		    		}
		    	else
		    		actionResult = ACTION_ERROR;
	         }

	    @Override
	    public void failure(StackMobException e) {  
	    	actionResult = ACTION_ERROR;
	    	}
	});
	waitResult();
	return actionResult == ACTION_OK;
	}
}
