/*
 * Common base for the app tests. One StackMobServer is started on an OS-chosen loopback port when
 * the class loads, and its address is published as the stackmob.host system property before any
 * test runs. The helpers cover preferences, looper draining, polling, the PRO key, starting
 * activities and reading or writing entries through TimbratureDataSource. The helpers that start
 * or click something drain the main looper afterwards, so posted work has run when they return.
 */
package com.lannevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stackmobserver.StackMobServer;

/** Shared setup: the stand-in StackMob server on a free loopback port, and small helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static StackMobServer server;
	static {
		try {
			// Port 0 lets the OS pick a free port, and getPort reports the one chosen. An
			// IOException is rethrown, so class initialization fails and every subclass fails with
			// it.
			server = new StackMobServer(0);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		System.setProperty("stackmob.host", "127.0.0.1:" + server.getPort());
	}

	/**
	 * Returns only an editor, so callers must commit before the app can see the values.
	 */
	static SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for work on background threads. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls for up to 10 s, sleeping 20 ms per round and draining the main looper each time,
		// so callbacks posted from background threads can run. The condition is checked before the
		// first sleep.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean();) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
			idle();
		}
	}

	/** Installs the PRO key package signed like the app. */
	static void installProKey() {
		Signature[] sig = { new Signature("0102030405") };
		PackageInfo key = new PackageInfo();
		key.packageName = "com.lannevel.key";
		key.signatures = sig;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(key);
		// The app's own package gets the same signature array, so a signature comparison between
		// the two packages matches.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.lannevel").signatures = sig;
	}

	static MainSwipeActivity main() {
		// A next-check date far in the future keeps the rate prompt from opening; MainSwipeTest
		// relies on this to find no dialog.
		prefs().putLong("next_check_date", Long.MAX_VALUE / 2).commit();
		MainSwipeActivity a = Robolectric.setupActivity(MainSwipeActivity.class);
		idle();
		return a;
	}

	static Intent intent(Class<?> c) {
		return new Intent(RuntimeEnvironment.getApplication(), c);
	}

	static <T extends Activity> T start(Class<T> c, Intent i) {
		T a = Robolectric.buildActivity(c, i).setup().get();
		idle();
		return a;
	}

	static List<Timbratura> entries() {
		TimbratureDataSource ds = new TimbratureDataSource(RuntimeEnvironment.getApplication());
		ds.open();
		List<Timbratura> all = ds.getAllTimbrature();
		ds.close();
		return all;
	}

	static Timbratura add(String action, String date, String time, String cname) {
		TimbratureDataSource ds = new TimbratureDataSource(RuntimeEnvironment.getApplication());
		ds.open();
		// Every entry belongs to user "mario", and only the action, date, time and custom name
		// vary. The final false is the argument LocalDatabaseTest sets to true for its auto-delete
		// check.
		Timbratura t = ds.createTimbratura("mario", action, date, time, "-", "no", "", cname, "", false);
		ds.close();
		return t;
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}
}
