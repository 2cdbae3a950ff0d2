/*
 * Drives MainSwipeActivity through its three pages and its menu. It covers the rate prompt and the
 * next check date it stores, each menu target, and the help WebView. It also checks the main
 * page's date, GPS and IN/OUT buttons, and the list page's filters, refresh and export button.
 * Most tests start through AppTest.main, which pushes the rate check far off. The rate test builds
 * the activity directly so the prompt appears.
 */
package com.lannevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainSwipeTest extends AppTest {

	private static void assertNextCheckIn(long days) {
		long next = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getLong("next_check_date", 0);
		// The date is stored in seconds: 30 days gives now/1000 + 2,592,000, with 5 s allowed for
		// test time.
		assertEquals(System.currentTimeMillis() / 1000 + days * 24 * 3600, next, 5);
	}

	private static void rateButton(int which, long days) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
		assertNextCheckIn(days);
	}

	@Test
	public void ratePromptOnFirstLaunchAndFromMenuMovesNextCheckDate() {
		// Built without AppTest.main, so no next_check_date exists and the prompt opens at once.
		MainSwipeActivity a = Robolectric.setupActivity(MainSwipeActivity.class);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Positive postpones the check by 30 days, negative by 15 and neutral by 3. Each menu_rate
		// click opens the dialog again.
		rateButton(AlertDialog.BUTTON_POSITIVE, 30);
		shadowOf(a).clickMenuItem(R.id.menu_rate);
		rateButton(AlertDialog.BUTTON_NEGATIVE, 15);
		shadowOf(a).clickMenuItem(R.id.menu_rate);
		rateButton(AlertDialog.BUTTON_NEUTRAL, 3);
	}

	@Test
	public void menuOpensEachItem() {
		MainSwipeActivity a = main();
		assertNull("rate prompt not due", ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(a).clickMenuItem(R.id.menu_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.menu_uri_wizard);
		assertEquals(UriWizard.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.menu_google_ss);
		assertTrue(shadowOf(a).getNextStartedActivity().getDataString().contains("google-spreadsheet"));
		shadowOf(a).clickMenuItem(R.id.menu_about);
		View about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(((TextView) about).getText().toString().startsWith("Version: 1.0\n"));
	}

	@Test
	public void helpPageShowsHelpAsset() throws Exception {
		MainSwipeActivity a = main();
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(0);
		idle();
		WebView web = (WebView) a.findViewById(R.id.webView1);
		assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
		// The \A delimiter makes the whole asset a single token, so next() returns the full file.
		String help = new Scanner(a.getAssets().open("help.html")).useDelimiter("\\A").next();
		assertTrue(help.contains("badge://nfc/?name="));
	}

	@Test
	public void mainPageShowsDateGpsAndButtons() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.46427);
		here.setLongitude(9.18951);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		MainSwipeActivity a = main();
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), ((TextView) a.findViewById(R.id.txtDate)).getText().toString());
		// Both coordinates are cut, not rounded, to two decimals: 9.18951 shows as 9.18, not 9.19.
		assertEquals("LAT:45.46°", ((TextView) a.findViewById(R.id.txtGPSlat)).getText().toString());
		assertEquals("LON:9.18°", ((TextView) a.findViewById(R.id.txtGPSlon)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.InOutContainer).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.imageView4).getVisibility());
		click(a, R.id.btnEnter);
		Intent in = shadowOf(a).getNextStartedActivity();
		assertEquals(In.class.getName(), in.getComponent().getClassName());
		// The default is true, so only an explicit isNfc=false passes.
		assertFalse(in.getBooleanExtra("isNfc", true));
	}

	private static String row(ListView list, int i, int id) {
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listPageShowsAllTodayMonthNewestFirstAndRefreshesAfterCheck() {
		Date now = new Date();
		String today = new SimpleDateFormat("dd/MM/yyyy").format(now);
		String month = new SimpleDateFormat("/MM/yyyy").format(now);
		add("IN", "01/01/2000", "08:00:00", "");
		// Picks a second date in the current month that is not today: the 28th, or the 27th when
		// today is the 28th. Both days exist in every month.
		add("IN", (today.startsWith("28") ? "27" : "28") + month, "08:00:00", "");
		Timbratura t = add("OUT", today, "17:00:00", "Client");
		MainSwipeActivity a = main();
		ListView list = (ListView) a.findViewById(R.id.listView1);
		assertEquals(3, list.getAdapter().getCount());
		// Row 0 is the newest entry. Its txtName shows the custom name when one is set, and the
		// user name otherwise.
		assertEquals("" + t.getId(), row(list, 0, R.id.txtUid));
		assertEquals("Client", row(list, 0, R.id.txtName));
		assertEquals("mario", row(list, 1, R.id.txtName));
		click(a, R.id.btnToday);
		assertEquals(1, list.getAdapter().getCount());
		// The active filter's button is disabled. "Today" lists 1 entry, "Monthly" lists 2 (today
		// plus the 28th or 27th) and "All" lists 3.
		assertFalse(a.findViewById(R.id.btnToday).isEnabled());
		click(a, R.id.btnMonthly);
		assertEquals(2, list.getAdapter().getCount());
		click(a, R.id.btnAll);
		assertEquals(3, list.getAdapter().getCount());

		click(a, R.id.btnExit);
		// The Out activity is built from the intent the button started, which writes a fourth
		// entry. Moving to page 2 redraws the list, which must then show that entry first.
		Robolectric.buildActivity(Out.class, shadowOf(a).getNextStartedActivity()).setup();
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("OUT", row(list, 0, R.id.txtAction));
		click(a, R.id.btnExport);
		assertEquals(SaveActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
