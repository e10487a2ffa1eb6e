/*
 * Robolectric tests of CharityActivity. open puts charity_id in the intent, sets the activity up
 * and settles. The tests cover the title, the description HTML and its font size, the appeal rows
 * and the intents they start, the larger text on a large screen, an empty appeal list, and the
 * errors for an unknown charity or no connection.
 */
package com.brivora.goldtelethon;

import static com.brivora.goldtelethon.TestService.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CharityActivityTest {

	@Before
	public void setUp() throws Exception {
		TestService.start();
	}

	static CharityActivity open(String charityId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CharityActivity.class)
				.putExtra("charity_id", charityId);
		CharityActivity activity = Robolectric.buildActivity(CharityActivity.class, intent)
				.setup().get();
		settle();
		return activity;
	}

	@Test
	public void aCharityShowsItsDetailsAndAppealsAndLeadsToAppealAndDonation() throws Exception {
		CharityActivity activity = open("142");
		assertEquals("Gold Kids Foundation",
				((TextView) activity.findViewById(R.id.lbl_title)).getText().toString());
		String html = shadowOf((WebView) activity.findViewById(R.id.webview))
				.getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("funds care for sick children"));
		// A normal screen gets 13px text in the description.
		assertTrue(html.contains("font-size:13px"));
		ViewGroup appeals = (ViewGroup) activity.findViewById(R.id.ll_appeal_list);
		assertEquals(2, appeals.getChildCount());
		assertEquals("Hospital Toys Appeal", ((TextView) appeals.getChildAt(1)
				.findViewById(R.id.lbl_appeal_item_name)).getText().toString());

		// Clicking the second appeal row starts AppealActivity with that appeal's id.
		appeals.getChildAt(1).performClick();
		Intent appeal = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppealActivity.class.getName(), appeal.getComponent().getClassName());
		assertEquals("64", appeal.getStringExtra("appeal_id"));

		activity.findViewById(R.id.btn_donate).performClick();
		Intent donate = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), donate.getComponent().getClassName());
		// The donate intent gets the donation page link and the charity's name for the success
		// screen.
		assertTrue(donate.getStringExtra("web_link").startsWith("https://donate.example/donate?"));
		assertEquals("Gold Kids Foundation", donate.getStringExtra("target_success"));
	}

	@Test
	@Config(qualifiers = "large")
	public void aLargeScreenGetsLargerText() throws Exception {
		CharityActivity activity = open("23");
		assertTrue(shadowOf((WebView) activity.findViewById(R.id.webview))
				.getLastLoadDataWithBaseURL().data.contains("font-size:22px"));
		float density = activity.getResources().getDisplayMetrics().scaledDensity;
		// On a large screen the donate button gets size 24, compared in pixels through
		// scaledDensity within 0.1.
		assertEquals(24 * density, ((Button) activity.findViewById(R.id.btn_donate)).getTextSize(),
				0.1);
		activity.findViewById(R.id.btn_donate).performClick();
		// The donate link's query starts with the charity id.
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("web_link")
				.contains("?charity_id=23&"));
	}

	@Test
	public void aCharityWithNoAppealsHidesTheAppealList() throws Exception {
		CharityActivity activity = open("31");
		// With no appeals, both the heading and the list are GONE rather than left empty.
		assertEquals(View.GONE, activity.findViewById(R.id.lbl_appeal_title).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_appeal_list).getVisibility());
	}

	@Test
	public void anUnknownCharityOrNoConnectionShowsAnError() throws Exception {
		// An unknown id finishes the screen with the generic error toast.
		CharityActivity unknown = open("999");
		assertTrue(unknown.isFinishing());
		assertEquals(unknown.getString(R.string.error_UnknowError),
				ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes Define.isOnline false.
		shadowOf(cm).setActiveNetworkInfo(null);
		CharityActivity offline = open("142");
		assertEquals(offline.getString(R.string.error_ConnectionError),
				ShadowToast.getTextOfLatestToast());
		// With no connection, the screen shows the connection error and never loads the
		// description, so there is no last load at all.
		assertNull(shadowOf((WebView) offline.findViewById(R.id.webview))
				.getLastLoadDataWithBaseURL());
	}
}
