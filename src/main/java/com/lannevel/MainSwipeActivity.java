/*
 * Hosts a three-page swipe pager (help, main, record list), an options menu, and the pro, rate and
 * about dialogs. On create it reads the stored next check time, in seconds since the epoch. If
 * that time is zero it seeds it with now, and it shows the rate dialog once the time is reached;
 * each rate button then pushes the time forward by its own offset. The page-change listener finds
 * the main and list fragments through the tags they report with setListTag and setMainTag. When
 * page 2 is selected while the main fragment's refreshList flag is set, it refreshes the list and
 * clears the flag.
 */
package com.lannevel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Date;

public class MainSwipeActivity extends FragmentActivity {
	
	/**
	 * Builds each page's fragment by position; see getItem for the position-to-fragment mapping.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;

	ViewPager mViewPager;
	/**
	 * Starts at 1 to match setCurrentItem(1), so the listener counts only a move off the main page
	 * as a change.
	 */
	int lastSelectedPage=1;
	
	/**
	 * The fragment references start null and are filled once, by tag, in onPageSelected; after
	 * that the cached reference is reused.
	 */
	TimbratureListFragment tList;
	String tListTag;
	LannevelMainFragment fMain;
	String fMainTag;
	public boolean refresh;
	
	private Settings settings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_swipe);

		// Create the adapter that will return a fragment for each of the three
		// primary sections of the app.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.setCurrentItem(1);
		// The listener is attached after the initial setCurrentItem, so selecting page 1 here
		// never reaches onPageSelected.
		mViewPager.setOnPageChangeListener(new MyPagerChangeListener());
		
		settings = new Settings(this);
		Log.d("sp", "current next_check_date= "+settings.next_check_date);
		// Zero means no check time has been stored yet. Seeding it with the current seconds makes
		// today >= next hold at once, so the rate dialog appears on this first launch.
		if (settings.next_check_date==0) {
			update_next_check_date(new Date().getTime()/1000);
		}
		// Uses epoch seconds, the same unit as the stored value and the delta_time_* offsets;
		// milliseconds would compare wrongly.
		long today = new Date().getTime()/1000;
		Log.d("sp","today= "+today);
		Log.d("sp","next= "+settings.next_check_date);
		
		// ask to rate? 
		if (today >= settings.next_check_date) showRateDialog();
		
		
	}

	/**
	 * Uses commit, which writes synchronously, so the value is stored before settings.update()
	 * runs.
	 */
	private void update_next_check_date(Long d) {
		// store next check date to be used
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		Log.d("sp", "next_check_date= "+d);
		editor.putLong("next_check_date",d);
		editor.commit();
		settings.update();		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main_swipe, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = false;
		Intent intent;
		switch (item.getItemId()) {
		case R.id.menu_settings:
			intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			r = true;
			break;
		// Only a pro user opens the online database page in a browser; anyone else is offered the
		// purchase dialog.
		case R.id.menu_online_db:
			if (settings.isPro) {
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(web_url)));
			} else showProOnlyDialog();
			r = true;
			break;
		case R.id.menu_google_ss:
			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(thread_url)));
			r = true;
			break;
		case R.id.menu_uri_wizard:
			intent = new Intent(this, UriWizard.class);
			startActivity(intent);
			r = true;
			break;
		case R.id.menu_rate:
			showRateDialog();
			r = true;				
			break;
		case R.id.menu_about:
			showAboutDialog();
			r = true;				
			break;
		default:
			// Unhandled ids fall through to the default handling, whose result is returned.
			r=super.onOptionsItemSelected(item);
		}

		return r;
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Position 0 is help, 1 is main and 2 is the list; any other position returns null, so
		 * getCount must stay at 3 in step with this switch. The list fragment is retained across
		 * configuration changes.
		 */
		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;
			switch (i) {
			case 0:
				fragment = new LanneVelHelp();
				break;
			case 1:
				fragment = new LannevelMainFragment();
				break;
			case 2:
				fragment = new TimbratureListFragment();
				fragment.setRetainInstance(true);
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}

		/**
		 * Uses the same positions as getItem, with each title upper-cased.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			String s = null;
			switch (position) {
			case 0:
				s = getString(R.string.title_section1).toUpperCase();
				break;
			case 1:
				s = getString(R.string.title_section2).toUpperCase();
				break;
			case 2:
				s = getString(R.string.title_section3).toUpperCase();
				break;
			}
			return s;
		}
	}
	

//////////////////////////////// MESSAGES //////////////////////////////
	
	private String pro_url = "https://play.google.com/store/search?q=com.lannevel.key";
	private String app_url = "https://play.google.com/store/search?q=com.lannevel";
	private String blog_url = "http://appsite.example/blog.html";
	private String xda_url = "http://forum.xda-developers.com/showthread.php?t=2082124";
	private String thread_url = "http://appsite.example/1/post/2013/04/are-you-interested-in-a-google-spreadsheet-syncronization.html";
	private String web_url = "http://appsite.example/online-database.html";
	/**
	 * Offsets in seconds added to the current epoch seconds: 30*24*3600 = 2,592,000 (30 days)
	 * after "Rate now", 15 days after "No, thanks", and 3 days after "Maybe later".
	 */
	long delta_time_now = 30*24*3600;
	long delta_time_no = 15*24*3600;
	long delta_time_later = 3*24*3600;
	

	private void showProOnlyDialog() {		
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false); // This blocks the 'BACK' button
		ad.setTitle("Badge NFC PRO Only");
		ad.setMessage("Do you want to unlock Badge NFC PRO options? This allow you to store your entries on online database and share them with a user's group. Buy it now?");
		ad.setButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(pro_url)));
			}
		});
		ad.setButton2("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});		
		ad.show();
	}
	
	private void showRateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  // Add the buttons
		
		builder.setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               // User clicked OK button
		        	   startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(app_url)));
		        	   // Example: if now is 1,000,000 s, the next check becomes 3,592,000 s, so
		        	   // onCreate skips the dialog until then.
		        	   update_next_check_date(new Date().getTime()/1000+delta_time_now);
		           }
		       });
		builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               // User cancelled the dialog
		        	   update_next_check_date(new Date().getTime()/1000+delta_time_no);
		           }
		       });
		builder.setNeutralButton("Maybe later", new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int id) {
	               // User postponed the dialog
	        	   update_next_check_date(new Date().getTime()/1000+delta_time_later);
	           }
	       });
		  

		  // Set other dialog properties
		  builder.setTitle("Do you like Badge NFC?");
		  // Uses a TextView with LinkMovementMethod instead of setMessage, so the URLs that
		  // Linkify marks can be tapped.
		  TextView message = new TextView(this);
		  message.setLinksClickable(true);
		  message.setMovementMethod(LinkMovementMethod.getInstance());
		  StringBuilder msg = new StringBuilder();
		  msg.append("Please let me know how you are using it, special if you are using URI method! Leave comments here: \n");
		  msg.append("Blog: "+blog_url+"\n\n");
		  msg.append("XDA forum: "+xda_url+"\n\n");
		  msg.append("Consider rating this app on Play Store, thanks!\n");
		  SpannableString string = new SpannableString(msg);
		  // Only web URLs in the text become links.
		  Linkify.addLinks(string, Linkify.WEB_URLS);
		  message.setText(string);
		  message.setPadding(5, 5, 5, 5);
		  builder.setView(message);

		  // Create the AlertDialog
		  AlertDialog dialog = builder.create();
		  
		  dialog.show();
		
	}
	
	private void showAboutDialog() {	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Badge NFC");
		builder.setCancelable(true); 
		
		TextView message = new TextView(this);
		message.setLinksClickable(true);
		message.setMovementMethod(LinkMovementMethod.getInstance());
		StringBuilder msg = new StringBuilder();
		String pro = "";
		String mVersionNumber = "?";
		// If the package lookup fails, the version stays "?".
		try {
			String pkg = getPackageName();
			mVersionNumber = getPackageManager().getPackageInfo(pkg, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (settings.isPro) pro = " PRO licence; Thanks!";
		msg.append("Version: "+mVersionNumber+pro+"\n\n");
		msg.append("Contact: contact@appsite.example\n\n");
		msg.append("Web site: http://appsite.example/\n");
		SpannableString string = new SpannableString(msg);
		// Both the e-mail address and the web URLs in the text become links.
		Linkify.addLinks(string, Linkify.EMAIL_ADDRESSES|Linkify.WEB_URLS);
		message.setText(string);
		message.setPadding(5, 5, 5, 5);
		builder.setView(message);
		
		builder.show();
	}

	////////////////////////// SWIPE CLASS ///////////////////////////////////
	
	public class MyPagerChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		@Override
		public void onPageSelected(int page) {
			// Selecting the page that is already current is ignored.
			if (page != lastSelectedPage) {
				lastSelectedPage = page;
				Log.d("swipe", "lastSelectedPage=" + lastSelectedPage);
				// Looks up a fragment only after its tag has been reported and while no reference
				// is cached yet.
				if (tListTag != null && tList == null) {
					tList = (TimbratureListFragment) getSupportFragmentManager().findFragmentByTag(tListTag);
				}
				if (fMainTag != null && fMain == null) {
					fMain = (LannevelMainFragment) getSupportFragmentManager().findFragmentByTag(fMainTag);
				}
				
				// Refreshes only when the list page is selected and the main fragment has flagged
				// new data; clearing the flag makes the next visit skip the refresh.
				if (fMain!=null && lastSelectedPage == 2 && fMain.refreshList) {
					Log.d("swipe", "refresh is required");
					tList.refresh();
					fMain.refreshList = false;
				}
			}
		}
	}


	/**
	 * Receives the list fragment's tag, which the listener uses to look the fragment up in the
	 * fragment manager.
	 */
	public void setListTag(String tag) {
		tListTag = tag;		
	}

	public void setMainTag(String tag) {
		fMainTag = tag;
	}
	
}
