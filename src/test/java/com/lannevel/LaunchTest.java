/*
 * Pins the splash delay between 2.9 and 3.1 s of looper time. It also checks that the splash
 * finishes itself and that MainSwipeActivity opens on page 1, the middle of the help, main and
 * list pages.
 */
package com.lannevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {
	@Test
	public void splashOpensMainSwipeOnMiddlePageAfterThreeSeconds() {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		// 2900 + 200 = 3100 ms moves the clock just past three seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainSwipeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		MainSwipeActivity main = start(MainSwipeActivity.class, next);
		assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
	}
}
