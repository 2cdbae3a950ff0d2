/*
 * Drives the app's screens under Robolectric. It covers viewing, editing, saving and deleting one
 * entry on the details screen, the URI wizard's live URI text and its copy action, and the
 * settings screen's name title and PRO-gated preferences. Each test builds its state through
 * AppTest helpers and starts activities from the intents they would receive. It then checks views,
 * menu items, the stored entries and the next activity the shadow recorded as started.
 */
package com.lannevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScreensTest extends AppTest {

	@Test
	public void detailsShowEditSaveAndDelete() {
		add("IN", "01/12/2026", "08:00:00", "Client");
		MainSwipeActivity a = main();
		ListView list = (ListView) a.findViewById(R.id.listView1);
		// Clicking the first row's details button only records an intent on the shadow. The test
		// then starts DetailsActivity itself with that intent, and keeps the intent to reopen the
		// same entry for the delete step.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnDetails).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		DetailsActivity d = start(DetailsActivity.class, open);
		EditText action = (EditText) d.findViewById(R.id.txtDetailsAction);
		assertEquals("IN Client 08:00:00", action.getText() + " " + ((TextView) d.findViewById(R.id.txtDetailsCName)).getText()
				+ " " + ((TextView) d.findViewById(R.id.txtDetailsTime)).getText());
		assertFalse(((CheckBox) d.findViewById(R.id.chkDetailsOnline)).isChecked());
		// Fields open read-only with the save item hidden. The edit action enables both, so the
		// text changes below must come after it.
		assertFalse(action.isEnabled());
		Menu menu = d.my_menu;
		assertFalse(menu.findItem(R.id.save_record_btn).isVisible());
		menu.performIdentifierAction(R.id.edit_record_btn, 0);
		assertTrue(action.isEnabled());
		assertTrue(menu.findItem(R.id.save_record_btn).isVisible());
		action.setText("OUT");
		((EditText) d.findViewById(R.id.txtDetailsCustomField1)).setText("Note");
		menu.performIdentifierAction(R.id.save_record_btn, 0);
		// Saving finishes the screen and writes the edited action and custom field into the stored
		// entry, which entries() reads back.
		assertTrue(d.isFinishing());
		assertEquals("OUT Note", entries().get(0).getAction() + " " + entries().get(0).getCustomField1());
		// A fresh DetailsActivity started from the same intent shows the saved entry again, so
		// that delete can run on it. Afterwards no entries remain.
		d = start(DetailsActivity.class, open);
		d.my_menu.performIdentifierAction(R.id.delete_record_btn, 0);
		assertEquals(0, entries().size());
	}

	@Test
	public void uriWizardBuildsUriAsTypedAndCopiesIt() {
		ComponentName launcher = new ComponentName("com.jwsoft.nfcactionlauncher", "com.jwsoft.nfcactionlauncher.Main");
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		// The launcher activity is registered for the NFC launcher package because the copy action
		// is expected to start exactly this component, as the last assertion checks.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, main);
		UriWizard w = start(UriWizard.class, intent(UriWizard.class));
		TextView uri = (TextView) w.findViewById(R.id.txtUri);
		((EditText) w.findViewById(R.id.txtCustomName)).setText("Client");
		// The URI is rebuilt as each field is typed. With only the name set, it carries just the
		// name parameter.
		assertEquals("badge://nfc/?name=Client", uri.getText().toString());
		((EditText) w.findViewById(R.id.txtCustomAction)).setText("Visit");
		((EditText) w.findViewById(R.id.txtCustomField)).setText("Note");
		assertEquals(EntryTest.TAG_URI, uri.getText().toString());
		shadowOf(w).clickMenuItem(R.id.to_clipboard_btn);
		ClipboardManager clip = (ClipboardManager) w.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(EntryTest.TAG_URI, clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(launcher, shadowOf(w).getNextStartedActivity().getComponent());
	}

	@Test
	public void uriWizardLeavesOutEmptyFields() {
		UriWizard w = start(UriWizard.class, intent(UriWizard.class));
		TextView uri = (TextView) w.findViewById(R.id.txtUri);
		// With every field empty, the URI keeps the trailing "?" and has no parameters. Clearing a
		// field drops its parameter again, so at the end only custom_field remains.
		assertEquals("badge://nfc/?", uri.getText().toString());
		((EditText) w.findViewById(R.id.txtCustomAction)).setText("Visit");
		assertEquals("badge://nfc/?action=Visit", uri.getText().toString());
		((EditText) w.findViewById(R.id.txtCustomAction)).setText("");
		((EditText) w.findViewById(R.id.txtCustomField)).setText("Note");
		assertEquals("badge://nfc/?custom_field=Note", uri.getText().toString());
	}

	@Test
	public void settingsTitleFollowsNameAndProSectionIsDisabledWithoutKey() {
		prefs().putString("name", "mario").commit();
		SettingsActivity s = start(SettingsActivity.class, intent(SettingsActivity.class));
		// The title embeds the stored name. After a later commit it shows the new name once idle()
		// has run the pending work.
		assertEquals("Your Name (mario)", s.findPreference("name").getTitle());
		assertFalse(s.findPreference("useOnlineDB").isEnabled());
		prefs().putString("name", "luigi").commit();
		idle();
		assertEquals("Your Name (luigi)", s.findPreference("name").getTitle());
	}

	@Test
	public void proGateNeedsKeySignedLikeTheApp() {
		// A package with the key's name but a different signature must not unlock PRO. The menu
		// item shows the PRO-only dialog and starts no activity.
		PackageInfo key = new PackageInfo();
		key.packageName = "com.lannevel.key";
		key.signatures = new Signature[] { new Signature("0a0b") };
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(key);
		MainSwipeActivity a = main();
		shadowOf(a).clickMenuItem(R.id.menu_online_db);
		assertEquals("Badge NFC PRO Only", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(a).getNextStartedActivity());

		// With the real key installed, the same menu item opens the online database page. In
		// settings, useOnlineDB becomes enabled, but configOnlineDB stays disabled until
		// useOnlineDB is true. Turning useOnlineDB on also disables the name preference.
		installProKey();
		a = main();
		shadowOf(a).clickMenuItem(R.id.menu_online_db);
		assertEquals("http://appsite.example/online-database.html", shadowOf(a).getNextStartedActivity().getDataString());
		SettingsActivity s = start(SettingsActivity.class, intent(SettingsActivity.class));
		assertTrue(s.findPreference("useOnlineDB").isEnabled());
		assertFalse(s.findPreference("configOnlineDB").isEnabled());
		prefs().putBoolean("useOnlineDB", true).commit();
		idle();
		assertTrue(s.findPreference("configOnlineDB").isEnabled());
		assertFalse(s.findPreference("name").isEnabled());
	}
}
