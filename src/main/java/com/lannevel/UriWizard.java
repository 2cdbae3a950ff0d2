package com.lannevel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class UriWizard extends Activity {
	
	TextView uri;
	/**
	 * Package looked up through the PackageManager to get the launch intent for NFC Task Launcher.
	 */
	String taskLauncherPackageName = "com.jwsoft.nfcactionlauncher";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uri_wizard);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		final EditText cn = (EditText) findViewById(R.id.txtCustomName);
		final EditText ca = (EditText) findViewById(R.id.txtCustomAction);
		final EditText cf = (EditText) findViewById(R.id.txtCustomField);
		uri = (TextView) findViewById(R.id.txtUri);
		TextView help = (TextView) findViewById(R.id.txtHelp);
		
		CharSequence helpTxt = "Use this configuration wizard to define the correct Uri address. "+
					"Use 'copy' button on the upper action bar to copy the Uri and "+
					"to open NFC Task Launcher and create a new tag (See help section for more info).\n"+
					"Do not use blank spaces.";
		help.setText("\n"+helpTxt+"\n");
		
		// Initial build so the URI text is filled in before the user types anything.
		setUriText(cn.getText().toString(), ca.getText().toString(), cf.getText().toString());
		
		// The three watchers are identical and each rebuilds from all three fields, so the order
		// of edits doesn't matter.
		cn.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setUriText(cn.getText().toString(), ca.getText().toString(), cf.getText().toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		ca.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setUriText(cn.getText().toString(), ca.getText().toString(), cf.getText().toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		cf.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setUriText(cn.getText().toString(), ca.getText().toString(), cf.getText().toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
				
	}
	
	protected void setUriText(String name, String action, String field){
		String uri_text = "badge://nfc/?";
		if (!name.equals(""))
			uri_text=uri_text+"name="+name+"&";
		if (!action.equals(""))
			uri_text=uri_text+"action="+action+"&";
		if (!field.equals(""))
			uri_text=uri_text+"custom_field="+field;
		if (uri_text.endsWith("&")){
			uri_text=uri_text.substring(0, uri_text.length()-1);
		}
		uri.setText(uri_text);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_uri_wizard, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean retval = true;
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        break;
	    case R.id.to_clipboard_btn:
	    	// The clipboard receives the URI exactly as currently shown in the text view.
	    	ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	    	ClipData clip = ClipData.newPlainText("lannevel uri", uri.getText().toString());
	    	clipboard.setPrimaryClip(clip);
	    	int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(this, "copy to clipboard ...\n"+uri.getText().toString()+"\n"+"opening NFC Task Launcher ...", duration);
			toast.show();
	    	PackageManager pm = getPackageManager();
	    	try {
				// getLaunchIntentForPackage returns null when the app isn't installed, so the
				// launch is then skipped without an error.
				Intent it=pm.getLaunchIntentForPackage(taskLauncherPackageName);
				if(it!=null)
					startActivity(it);
			} catch (ActivityNotFoundException e) {
				Log.d("UriWizard", "Error in launching Task Launcher");
				
			}
	    	// The toasts queue up and appear one after another, each adding the next menu step and
	    	// a check mark on the earlier ones.
	    	Toast t1 = Toast.makeText(this, "--> Add new activity", duration);
	    	t1.show();
	    	Toast t2 = Toast.makeText(this, "--> Add new activity   V\n--> Add new action", duration);
	    	t2.show();
	    	Toast t3 = Toast.makeText(this, "--> Add new activity   V\n--> Add new action   V\n--> Applications and shortcuts", duration);
	    	t3.show();
	    	Toast t4 = Toast.makeText(this, "--> Add new activity   V\n--> Add new action   V\n--> Applications and shortcuts   V\n--> Open URL/URI", duration);
	    	t4.show();
	    	// Only the final step uses LENGTH_LONG, so the paste instruction stays on screen
	    	// longer.
	    	Toast t5 = Toast.makeText(this, "--> Add new activity   V\n--> Add new action   V\n--> Applications and shortcuts   V\n--> Open URL/URI   V\n"+
	    									"Paste Uri and you have done! Enjoy!", Toast.LENGTH_LONG);
	    	t5.show();
	    	
	        break;
	    default:
	        // Other items, such as menu entries not handled here, go to the default Activity
	        // handling.
	        retval = super.onOptionsItemSelected(item);
	    }
	    return retval;
	}

}
