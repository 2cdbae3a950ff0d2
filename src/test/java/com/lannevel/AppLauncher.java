/*
 * Runs the app the way a home-screen launcher would and prints each step instead of asserting. The
 * launch intent is resolved from the manifest and the splash activity is built with it. After
 * three seconds of main-looper time, the activity the splash started is built and its first page
 * is read out. It uses the plain Robolectric runner rather than AppTest, so no StackMob server
 * address or preference seeding happens first.
 */
package com.lannevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app as a launcher does and prints what its main page shows: mvn -q test -Dtest=AppLauncher */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	/**
	 * Casts without checking, so id must name a TextView in the activity's current layout.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void launch() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lannevel");
		System.out.println("Launcher starts " + launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// The first child of the splash content root is read as a TextView, so this line fails if
		// the splash layout root changes type.
		System.out.println("Splash shows: " + ((TextView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0)).getText());
		// Advances the looper clock by three seconds so the splash's delayed start runs;
		// LaunchTest pins that delay between 2.9 and 3.1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("After 3 s: " + next.getComponent().getClassName());
		MainSwipeActivity main = Robolectric.buildActivity(MainSwipeActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		System.out.println("Page " + pager.getCurrentItem() + ": " + pager.getAdapter().getPageTitle(pager.getCurrentItem()));
		System.out.println("  " + text(main, R.id.txtDate) + "  " + text(main, R.id.txtGPSlat) + "  " + text(main, R.id.txtGPSlon));
		boolean buttons = main.findViewById(R.id.InOutContainer).getVisibility() == View.VISIBLE;
		System.out.println("  " + (buttons ? "[ IN ]  [ OUT ]" : "NFC icon (buttons hidden)"));
		// No next_check_date is seeded here, so the rate prompt may be showing; its title is
		// printed only when a dialog exists.
		if (ShadowAlertDialog.getLatestAlertDialog() != null)
			System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
