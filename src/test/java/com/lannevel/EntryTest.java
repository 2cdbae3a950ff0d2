/*
 * Checks how In, Out and CustomAction write entries to the local database. It covers the user,
 * action, GPS, NFC and custom fields they store, how auto-delete and auto-open behave, and which
 * preference combinations make them refuse. Each test seeds preferences, starts the activity
 * through AppTest.start and reads the entries back newest first.
 */
package com.lannevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class EntryTest extends AppTest {
	/**
	 * A badge URI as an NFC tag would carry it. The name, action and custom_field parameters
	 * become the custom name, the action and the first custom field.
	 */
	static final String TAG_URI = "badge://nfc/?name=Client&action=Visit&custom_field=Note";

	@Test
	public void checkInFromButtonAndFromNfcTag() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.5);
		here.setLongitude(9.25);
		// With saveGPS on, the stored GPS is this fix written as "lat;lon", here "45.5;9.25".
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService("location")).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		prefs().putString("name", "mario").putBoolean("saveGPS", true).commit();
		// The first start passes isNfc false, as the main-page button does. The second passes no
		// extra and is recorded as an NFC check-in.
		start(In.class, intent(In.class).putExtra("isNfc", false));
		start(In.class, intent(In.class));
		List<Timbratura> all = entries();
		assertEquals(2, all.size());
		// Entries come back newest first, so index 1 is the button check-in and index 0 the tag
		// one.
		Timbratura t = all.get(1);
		assertEquals("mario/IN/no/45.5;9.25/no", t.getName() + "/" + t.getAction() + "/" + t.getNfc() + "/" + t.getGps() + "/" + t.getOnline());
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), t.getDate());
		assertTrue(t.getTime().matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals("yes", all.get(0).getNfc());
	}

	@Test
	public void checkOutWritesOutEntry() {
		prefs().putString("name", "mario").commit();
		start(Out.class, intent(Out.class).putExtra("isNfc", false));
		Timbratura t = entries().get(0);
		// Without saveGPS, the GPS field stays "-".
		assertEquals("mario/OUT/no/-", t.getName() + "/" + t.getAction() + "/" + t.getNfc() + "/" + t.getGps());
	}

	@Test
	public void customActionFromTagUri() {
		Intent tag = new Intent(Intent.ACTION_VIEW, Uri.parse(TAG_URI));
		// Proves that the manifest routes a VIEW intent carrying this badge URI to CustomAction.
		assertEquals(CustomAction.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tag, 0).activityInfo.name);
		prefs().putString("name", "mario").putBoolean("useUri", true).commit();
		start(CustomAction.class, tag);
		Timbratura t = entries().get(0);
		assertEquals("mario/Visit/Client/Note/yes", t.getName() + "/" + t.getAction() + "/" + t.getCustomName() + "/" + t.getCustomField1() + "/" + t.getNfc());
	}

	@Test
	public void customActionKeepsHttpFixOfActionAndName() {
		prefs().putBoolean("useUri", true).commit();
		start(CustomAction.class, new Intent(Intent.ACTION_VIEW, Uri.parse("badge://nfc/?name=httpa.it&action=httpb.it")));
		Timbratura t = entries().get(0);
		assertEquals("http://b.it http://a.it", t.getAction() + " " + t.getCustomName());
	}

	@Test
	public void autoDeleteReplacesOnlyAnEntryUnder30sOlder() {
		SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
		String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		// This IN is 60 s old, twice the 30 s window, so it must survive.
		Timbratura old = add("IN", today, time.format(new Date(System.currentTimeMillis() - 60000)), "");
		prefs().putBoolean("autoDelete", true).commit();
		// The IN and OUT start seconds apart, so the OUT replaces this IN. That leaves two rows:
		// the OUT and the 60-second-old IN.
		start(In.class, intent(In.class));
		start(Out.class, intent(Out.class));
		List<Timbratura> all = entries();
		assertEquals(2, all.size());
		assertEquals("OUT", all.get(0).getAction());
		assertEquals(old.getId(), all.get(1).getId());
	}

	@Test
	public void autoOpenOpensDetailsOfNewEntry() {
		prefs().putBoolean("autoOpen", true).commit();
		In in = start(In.class, intent(In.class));
		Intent details = shadowOf(in).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		// The details intent carries the new entry's id as timbIndex.
		assertEquals(entries().get(0).getId(), details.getIntExtra("timbIndex", -1));
	}

	@Test
	public void onlyNfcRefusesButtonsAndUseUriRefusesInOut() {
		prefs().putBoolean("onlyNFC", true).commit();
		MainSwipeActivity a = main();
		assertEquals(View.VISIBLE, a.findViewById(R.id.imageView4).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.InOutContainer).getVisibility());
		a.findViewById(R.id.btnEnter).performClick();
		a.findViewById(R.id.btnExit).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		// Both clicks start nothing and show the same toast.
		assertEquals("Not available when setted as 'only NFC'", ShadowToast.getTextOfLatestToast());

		prefs().putBoolean("onlyNFC", false).putBoolean("useUri", true).commit();
		// useUri also hides the buttons, and In and Out then refuse with a toast.
		assertEquals(View.INVISIBLE, main().findViewById(R.id.InOutContainer).getVisibility());
		start(In.class, intent(In.class));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Impossible to register IN action"));
		start(Out.class, intent(Out.class));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Impossible to register OUT action"));
		prefs().putBoolean("useUri", false).commit();
		// With useUri off again, a tag URI is refused instead, so none of the three starts wrote
		// an entry.
		start(CustomAction.class, new Intent(Intent.ACTION_VIEW, Uri.parse(TAG_URI)));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Impossible to register Uri action"));
		assertEquals(0, entries().size());
	}
}
