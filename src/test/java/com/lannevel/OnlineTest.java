/*
 * Exercises the online features against the local StackMobServer. It covers user sign-up and
 * login, group creation and login, and downloading a user's online entries. It also covers
 * uploading, replacing, editing and deleting online copies of local entries. The helpers use plain
 * HTTP to seed users and entries and to count what the server stores. App work runs on background
 * threads, so each test waits with AppTest.await until both the local database and the server show
 * the expected state.
 */
package com.lannevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OnlineTest extends AppTest {

	static HttpURLConnection http(String path) throws Exception {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/" + path).openConnection();
	}

	/** How many objects the stand-in server holds for a query such as "timbraturaonline?name=x". */
	static int online(String query) {
		try {
			// The server answers a GET with a JSON array, and its size is the count returned.
			return new JsonParser().parse(new InputStreamReader(http(query).getInputStream())).getAsJsonArray().size();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void post(String schema, String json) throws Exception {
		HttpURLConnection c = http(schema);
		c.setDoOutput(true);
		OutputStream os = c.getOutputStream();
		os.write(json.getBytes("UTF-8"));
		os.close();
		// 201 is the only response code accepted, so a seeding failure stops the test at once.
		assertEquals(201, c.getResponseCode());
	}

	static void user(String name, String group) throws Exception {
		post("user", "{\"username\":\"" + name + "\",\"password\":\"pw\",\"email\":\"" + name + "@x.it\",\"group_id\":\"" + group + "\"}");
	}

	static void login(String name) {
		// Logs in through the app's own OnlineDB rather than the UI; the group tests call it right
		// after seeding the user.
		new OnlineDB(RuntimeEnvironment.getApplication(), null, null).login(new User(name, "pw"));
	}

	static String pref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void awaitToast(String text) throws Exception {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static SettingsActivity settings() {
		// Every settings screen here is opened with the PRO key installed and online storage
		// switched on.
		installProKey();
		prefs().putBoolean("useOnlineDB", true).commit();
		return start(SettingsActivity.class, intent(SettingsActivity.class));
	}

	static IntentForResult clickPreference(SettingsActivity s, String key) {
		Preference p = s.findPreference(key);
		// Calls the preference's click listener directly and returns the activity it started for a
		// result.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		return shadowOf(s).getNextStartedActivityForResult();
	}

	static void returnResult(SettingsActivity s, IntentForResult request, Activity done) {
		// Passes the finished activity's result code and data back to settings, then drains the
		// looper so the settings screen handles them.
		shadowOf(s).receiveResult(request.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle();
	}

	@Test
	public void newUserIsCreatedLoggedInAndStoredThenGroupLoginOpens() throws Exception {
		SettingsActivity s = settings();
		IntentForResult request = clickPreference(s, "user_name");
		UserLoginActivity u = start(UserLoginActivity.class, request.intent);
		click(u, R.id.btnNewUser);
		type(u, R.id.txtUserName, "anna");
		type(u, R.id.txtUserPwd, "pw1");
		type(u, R.id.txtUserMail, "anna@x.it");
		click(u, R.id.btnUserLogin);
		// Login runs off the main thread, so the test waits until the activity finishes.
		await(u::isFinishing);
		returnResult(s, request, u);
		assertEquals("anna pw1 anna@x.it", pref("user_name") + " " + pref("user_password") + " " + pref("user_email"));
		// After a user login, settings starts group login and passes the new email.
		Intent group = shadowOf(s).getNextStartedActivity();
		assertEquals(GroupLoginActivity.class.getName(), group.getComponent().getClassName());
		assertEquals("anna@x.it", group.getStringExtra("email"));
		assertTrue(s.findPreference("group_name").isEnabled());
		assertEquals(1, online("user?username=anna"));
	}

	@Test
	public void existingUserLogsInWithEmailAndGroupAndWrongPasswordFails() throws Exception {
		user("bruno", "Office");
		SettingsActivity s = settings();
		IntentForResult request = clickPreference(s, "user_email");
		UserLoginActivity u = start(UserLoginActivity.class, request.intent);
		click(u, R.id.btnExistingUser);
		type(u, R.id.txtUserName, "bruno");
		type(u, R.id.txtUserPwd, "wrong");
		click(u, R.id.btnUserLogin);
		// A wrong password shows a toast and keeps the login screen open.
		awaitToast("Failed login.");
		assertFalse(u.isFinishing());
		type(u, R.id.txtUserPwd, "pw");
		click(u, R.id.btnUserLogin);
		await(u::isFinishing);
		returnResult(s, request, u);
		// The email and group are taken from the server's user record, since the form gave
		// neither.
		assertEquals("bruno pw bruno@x.it Office", pref("user_name") + " " + pref("user_password") + " " + pref("user_email") + " " + pref("group_name"));
	}

	static GroupLoginActivity group(String name, String password, int button) {
		GroupLoginActivity g = start(GroupLoginActivity.class,
				intent(GroupLoginActivity.class).putExtra("email", "carla@x.it"));
		type(g, R.id.txtGroupName, name);
		type(g, R.id.txtGroupPsw, password);
		click(g, button);
		return g;
	}

	@Test
	public void groupIsCreatedOrLoggedInAndJoinedAndStored() throws Exception {
		// carla starts with an empty group_id.
		user("carla", "");
		login("carla");
		SettingsActivity s = settings();
		IntentForResult request = clickPreference(s, "group_name");
		GroupLoginActivity g = group("Team", "gp", R.id.btnGroupNew);
		await(g::isFinishing);
		// Joining the group is written to carla's server record, checked here by username and
		// group_id.
		await(() -> online("user?username=carla&group_id=Team") == 1);
		returnResult(s, request, g);
		assertEquals("Team gp", pref("group_name") + " " + pref("group_password"));

		// Creating a group that already exists fails whatever the password, and logging in with a
		// wrong password fails too.
		group("Team", "other", R.id.btnGroupNew);
		awaitToast("Faild creating new Group or group already exists");
		group("Team", "wrong", R.id.btnGroupLogin);
		awaitToast("Faild login Group or group is not existing");
		user("carlo", "");
		login("carlo");
		g = group("Team", "gp", R.id.btnGroupLogin);
		await(g::isFinishing);
		await(() -> online("user?username=carlo&group_id=Team") == 1);
		// A second user joins the same group with its password, and the result carries the group
		// name as g_name.
		assertEquals("Team", shadowOf(g).getResultIntent().getStringExtra("g_name"));
	}

	@Test
	public void groupLoginOffersToDownloadTheUsersOnlineEntries() throws Exception {
		user("dario", "Shop");
		post("timbraturaonline", "{\"timbraturaonline_id\":\"d1\",\"name\":\"dario\",\"action\":\"IN\",\"date\":\"01/12/2026\","
				+ "\"time\":\"08:00:00\",\"gps\":\"-\",\"nfc\":\"yes\",\"group_name\":\"Shop\",\"online\":\"yes\"}");
		// Only d1 is in group Shop; d2 is in Other and must not be downloaded.
		post("timbraturaonline", "{\"timbraturaonline_id\":\"d2\",\"name\":\"dario\",\"action\":\"OUT\",\"group_name\":\"Other\"}");
		login("dario");
		SettingsActivity s = settings();
		IntentForResult request = clickPreference(s, "group_password");
		shadowOf(s).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("g_name", "Shop").putExtra("g_pwd", "x"));
		idle();
		// Accepts the download offer shown after the group result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> entries().size() == 1 && "yes".equals(entries().get(0).getOnline()));
		Timbratura t = entries().get(0);
		assertEquals("dario IN 01/12/2026 08:00:00 Shop yes", t.getName() + " " + t.getAction() + " " + t.getDate() + " "
				+ t.getTime() + " " + t.getGroupName() + " " + t.getOnline());
	}

	@Test
	public void mainPageUploadsEntriesNotYetOnline() throws Exception {
		prefs().putBoolean("useOnlineDB", true).commit();
		add("IN", "05/05/2025", "08:00:00", "");
		add("OUT", "05/05/2025", "17:00:00", "");
		synchronized (server) { // the page opens while the server cannot answer yet
			main();
		}
		// Both entries must end marked "yes" locally and must both exist on the server for that
		// date.
		await(() -> entries().stream().allMatch(t -> "yes".equals(t.getOnline())));
		assertEquals(2, online("timbraturaonline?date=05/05/2025"));
	}

	@Test
	public void checkInOutAndCustomActionUploadAndReplaceOnline() throws Exception {
		prefs().putBoolean("useOnlineDB", true).putString("user_name", "fabio").putString("group_name", "Crew").putBoolean("autoDelete", true).commit();
		start(In.class, intent(In.class));
		await(() -> "yes".equals(entries().get(0).getOnline()));
		Thread.sleep(1000); // the online copy is found by name, date and time: not both in one second
		start(Out.class, intent(Out.class));
		// With autoDelete, the OUT replaces the IN both locally and online, leaving one entry on
		// each side.
		await(() -> "yes".equals(entries().get(0).getOnline()) && online("timbraturaonline?name=fabio") == 1);
		assertEquals(1, entries().size());
		assertEquals(1, online("timbraturaonline?name=fabio&action=OUT&group_name=Crew"));
		prefs().putBoolean("useUri", true).putBoolean("autoDelete", false).commit();
		start(CustomAction.class, new Intent(Intent.ACTION_VIEW, Uri.parse(EntryTest.TAG_URI)));
		await(() -> "yes".equals(entries().get(0).getOnline()));
		// The custom action's fields are uploaded as custom_name and custom_field1.
		assertEquals(1, online("timbraturaonline?name=fabio&action=Visit&custom_name=Client&custom_field1=Note"));
	}

	@Test
	public void detailsSaveAndDeleteChangeTheOnlineCopy() throws Exception {
		prefs().putBoolean("useOnlineDB", true).putString("user_name", "gina").commit();
		start(In.class, intent(In.class));
		await(() -> "yes".equals(entries().get(0).getOnline()));
		Intent open = intent(DetailsActivity.class).putExtra("timbIndex", (int) entries().get(0).getId());
		DetailsActivity d = start(DetailsActivity.class, open);
		// Runs the edit action on the activity's own my_menu before typing the new action, then
		// runs save.
		d.my_menu.performIdentifierAction(R.id.edit_record_btn, 0);
		type(d, R.id.txtDetailsAction, "OUT");
		d.my_menu.performIdentifierAction(R.id.save_record_btn, 0);
		// Saving updates the online copy in place, leaving exactly one OUT for gina.
		await(() -> online("timbraturaonline?name=gina&action=OUT") == 1);
		assertEquals("OUT", entries().get(0).getAction());
		d = start(DetailsActivity.class, open);
		d.my_menu.performIdentifierAction(R.id.delete_record_btn, 0);
		// Delete removes the server copy as well as the local row.
		await(() -> online("timbraturaonline?name=gina") == 0);
		assertEquals(0, entries().size());
	}
}
