/*
 * Runs the launcher the way the app starts. It checks that the splash and the showingSplash flag
 * are up at first and both clear after SPLASH_TIME. It then checks that the SearchActivity
 * fragment fills the content with five rows, and that each of the three menu items starts its
 * account screen.
 */
package com.brivora.goldtelethon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsTheSplashThenTheCharityListAndTheMenuLeadsToTheAccountScreens()
			throws Exception {
		TestService.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog splash = ShadowDialog.getLatestDialog();
		// Right after setup, both the flag and the dialog are up.
		assertTrue(activity.showingSplash && splash.isShowing());
		// Advances the main looper by SPLASH_TIME so the posted dismiss runs. settle then lets the
		// list finish loading.
		ShadowLooper.idleMainLooper(MainActivity.SPLASH_TIME, TimeUnit.MILLISECONDS);
		TestService.settle();
		assertFalse(activity.showingSplash || splash.isShowing());
		SearchActivity list = (SearchActivity) activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		assertTrue(list.isAdded());
		assertEquals(5, list.getListView().getAdapter().getCount());

		int[] items = { R.id.receipts, R.id.change_password, R.id.update_details };
		Class<?>[] screens = { ReceiptActivity.class, ChangePassActivity.class,
				UpdateDetailsActivity.class };
		for (int i = 0; i < items.length; i++) {
			// clickMenuItem returns what onOptionsItemSelected returned. getNextStartedActivity
			// consumes each intent, so each loop pass reads its own screen.
			assertTrue(shadowOf(activity).clickMenuItem(items[i]));
			assertEquals(screens[i].getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
