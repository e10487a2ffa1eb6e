/*
 * Robolectric test that clicks img_share on a charity screen, an appeal screen and the receipt
 * screen. Each click must open the options menu, and its Facebook and Twitter items must each
 * start an ACTION_VIEW intent to that site's share page. The donor is signed in first because the
 * receipt screen needs a stored donor.
 */
package com.brivora.goldtelethon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Test
	public void theShareImageOpensTheShareMenuWhoseItemsOpenTheSharePages() throws Exception {
		TestService.start();
		TestService.signIn("alice@example.com", "gold1234");
		Activity receipts = Robolectric.buildActivity(ReceiptActivity.class).setup().get();
		TestService.settle();
		for (Activity screen : new Activity[] { CharityActivityTest.open("142"),
				AppealActivityTest.open("63", null), receipts }) {
			screen.findViewById(R.id.img_share).performClick();
			// The options panel is not exposed through public API, so its state is read by
			// reflection. The false asks the window not to create a panel that does not exist yet.
			Object panel = ReflectionHelpers.callInstanceMethod(screen.getWindow(), "getPanelState",
					from(int.class, Window.FEATURE_OPTIONS_PANEL), from(boolean.class, false));
			assertTrue((Boolean) ReflectionHelpers.getField(panel, "isOpen"));
			Menu menu = ReflectionHelpers.getField(panel, "menu");
			assertNotNull(menu.findItem(R.id.facebook));
			assertNotNull(menu.findItem(R.id.twitter));

			assertTrue(shadowOf(screen).clickMenuItem(R.id.facebook));
			assertSharePage(screen, "https://www.facebook.com/sharer/");
			assertTrue(shadowOf(screen).clickMenuItem(R.id.twitter));
			assertSharePage(screen, "https://twitter.com/intent/tweet");
		}
	}

	private static void assertSharePage(Activity screen, String page) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		// Only the prefix is checked, so whatever is being shared may follow in the rest of the
		// address.
		assertTrue(next.getDataString().startsWith(page));
	}
}
