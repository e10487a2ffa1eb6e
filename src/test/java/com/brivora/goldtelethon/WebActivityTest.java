package com.brivora.goldtelethon;

import static com.brivora.goldtelethon.TestService.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.urbanairship.push.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	private Context app;
	private SharedPreferences preferences;
	private WebActivity activity;
	private WebView page;

	@Before
	public void setUp() throws Exception {
		TestService.start();
		app = RuntimeEnvironment.getApplication();
		preferences = PreferenceManager.getDefaultSharedPreferences(app);
		Intent intent = new Intent(app, WebActivity.class)
				.putExtra("web_link", "https://donate.example/donate?charity_id=142")
				.putExtra("target_success", "Gold Kids Foundation");
		activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		page = (WebView) activity.findViewById(R.id.webview);
		assertEquals("https://donate.example/donate?charity_id=142",
				shadowOf(page).getLastLoadedUrl());
	}

	/** Plays the portal's part: the page loads this address. */
	private void portalLoads(String url) throws Exception {
		// Calling onLoadResource directly is how the test imitates the page fetching this address.
		shadowOf(page).getWebViewClient().onLoadResource(page, url);
		settle();
	}

	private String stored(int key) {
		return preferences.getString(app.getString(key), "");
	}

	@Test
	public void successTagsTheTargetStoresTheDonorAndOpensTheSuccessScreen() throws Exception {
		String token = TestService.login(app, "alice@example.com", "gold1234");
		String success = "goldtelethon://success?user_token=" + token;
		// On success, the target name becomes a push tag and the token and the donor's details are
		// stored, here Alice's date of birth "05/03/1990" and state "1". SuccessActivity then
		// starts with the whole success address as its link, and this screen finishes.
		portalLoads(success);
		assertTrue(PushManager.shared().getTags().contains("Gold Kids Foundation"));
		assertEquals(token, stored(R.string.USER_TOKEN));
		assertEquals("Alice", stored(R.string.FIRST_NAME));
		assertEquals("05/03/1990", stored(R.string.DOB));
		assertEquals("1", stored(R.string.STATE));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SuccessActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(success, next.getStringExtra("link"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anUnknownTokenShowsTheServicesErrorStoresNothingAndStillMovesOn()
			throws Exception {
		// For a token the service does not know, its own error text is shown and nothing is
		// stored, yet SuccessActivity still starts.
		portalLoads("goldtelethon://success?user_token=nobody");
		assertEquals("Unknown user token.", ShadowToast.getTextOfLatestToast());
		assertEquals("", stored(R.string.USER_TOKEN));
		assertEquals(SuccessActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancelWithANewTokenStoresTheDonorAndClosesAndWithTheStoredOneJustCloses()
			throws Exception {
		String cancel = "goldtelethon://cancel?user_token="
				+ TestService.login(app, "bob@example.com", "bobpass");
		// Cancel with a token not yet stored loads and stores that donor, Bob, whose last name is
		// "Smith", and then closes.
		portalLoads(cancel);
		assertEquals("Smith", stored(R.string.LAST_NAME));
		assertTrue(activity.isFinishing());

		// The stored last name is changed by hand, so a second load of the donor would overwrite
		// it with "Smith".
		preferences.edit().putString(app.getString(R.string.LAST_NAME), "Changed").commit();
		activity = Robolectric.buildActivity(WebActivity.class, activity.getIntent()).setup().get();
		page = (WebView) activity.findViewById(R.id.webview);
		portalLoads(cancel);
		// "Changed" survives because this token is already the stored one, so cancel only closes.
		assertEquals("Changed", stored(R.string.LAST_NAME));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelOfflineShowsTheConnectionErrorAndCloses() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, cancel cannot load the donor: the connection error shows,
		// nothing is stored and the screen still closes.
		shadowOf(cm).setActiveNetworkInfo(null);
		portalLoads("goldtelethon://cancel?user_token=someone");
		assertEquals(app.getString(R.string.error_ConnectionError),
				ShadowToast.getTextOfLatestToast());
		assertEquals("", stored(R.string.USER_TOKEN));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAfterANewTokenWasSeenLoadsTheDonor() throws Exception {
		String token = TestService.login(app, "alice@example.com", "gold1234");
		// A token seen in an ordinary portal address is only remembered here: loading about:blank
		// after it neither closes the screen nor stores the token.
		portalLoads("https://donate.example/donate/details?user_token=" + token);
		portalLoads("about:blank");
		assertFalse(activity.isFinishing());
		// Back then loads and stores the remembered donor, Alice with last name "Nguyen", before
		// closing.
		activity.onBackPressed();
		settle();
		assertEquals(token, stored(R.string.USER_TOKEN));
		assertEquals("Nguyen", stored(R.string.LAST_NAME));
		assertTrue(activity.isFinishing());
	}
}
