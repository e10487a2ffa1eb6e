/*
 * Robolectric tests of AppealActivity. open builds the screen from an appeal id and an optional
 * charity id and calls settle before returning, so the loaded content is ready to check.
 * finishPage stands in for a WebView finishing its page, which Robolectric never does by itself.
 * The tests then check the title, video frame, description, thermometer, charity list, the donate
 * and video intents, the larger text on a large screen, and a refused appeal.
 */
package com.brivora.goldtelethon;

import static com.brivora.goldtelethon.TestService.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.keyes.youtube.OpenYouTubePlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppealActivityTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so each test starts the service again.
		TestService.start();
	}

	/**
	 * A null charity id is still put into the intent as an extra.
	 */
	static AppealActivity open(String appealId, String charityId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppealActivity.class)
				.putExtra("appeal_id", appealId).putExtra("charity_id", charityId);
		AppealActivity activity = Robolectric.buildActivity(AppealActivity.class, intent)
				.setup().get();
		settle();
		return activity;
	}

	/** Plays the description page's part: it has finished loading. */
	private static void finishPage(AppealActivity activity, int webView) {
		WebView view = (WebView) activity.findViewById(webView);
		// The tests call this before they look at the thermometer or the charity list.
		shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
	}

	@Test
	public void anAppealShowsItsVideoDescriptionThermometerAndCharitiesToDonateTo()
			throws Exception {
		AppealActivity activity = open("63", null);
		assertEquals("Winter Warmth Appeal",
				((TextView) activity.findViewById(R.id.appeal_title)).getText().toString());
		WebView video = (WebView) activity.findViewById(R.id.webviewVideo);
		assertEquals(View.VISIBLE, video.getVisibility());
		// With a video, the video frame is visible and its HTML embeds the video id.
		assertTrue(shadowOf(video).getLastLoadDataWithBaseURL().data
				.contains("youtube.com/embed/a1B2c3D4e5F"));
		assertTrue(shadowOf((WebView) activity.findViewById(R.id.webview))
				.getLastLoadDataWithBaseURL().data.contains("Blankets and heating"));

		finishPage(activity, R.id.webview);
		WebView thermometer = (WebView) activity.findViewById(R.id.wv_thermometer);
		assertEquals(View.VISIBLE, thermometer.getVisibility());
		assertEquals("file:///android_asset/thermometer_iphone.html",
				shadowOf(thermometer).getLastLoadedUrl());
		// The thermometer page finishing is what leads to the javascript call. Its two amounts are
		// written in Java's double form, 50000.0 and 12500.5.
		finishPage(activity, R.id.wv_thermometer);
		assertEquals("javascript:loadThermometer(50000.0,12500.5)",
				shadowOf(thermometer).getLastLoadedUrl());

		ViewGroup charities = (ViewGroup) activity.findViewById(R.id.ll_charity_list);
		// Two charity rows. Index 1 is the second row, whose donate button is clicked below.
		assertEquals(2, charities.getChildCount());
		assertEquals("Our Kids", ((TextView) charities.getChildAt(1)
				.findViewById(R.id.lbl_charity_item_name)).getText().toString());
		charities.getChildAt(1).findViewById(R.id.btn_donate_charity_item).performClick();
		Intent donate = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), donate.getComponent().getClassName());
		assertEquals("Winter Warmth Appeal", donate.getStringExtra("target_success"));
		// The donate link carries the clicked row's charity id first and the appeal id after it.
		assertTrue(donate.getStringExtra("web_link").contains("?charity_id=7&appeal_id=63&"));

		// A single ACTION_UP touch at (10, 10) on the video frame opens the player. Its data is
		// the ytv scheme followed by the same id that the embed uses.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(OpenYouTubePlayerActivity.class.getName(),
				player.getComponent().getClassName());
		assertEquals("ytv://a1B2c3D4e5F", player.getDataString());
	}

	@Test
	public void anAppealWithNoVideoOrAmountsShowsItsImageAndNoThermometer() throws Exception {
		// Without a video, the image shows and the video frame is GONE, not just empty.
		AppealActivity activity = open("70", "23");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.appeal_image).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.webviewVideo).getVisibility());
		finishPage(activity, R.id.webview);
		assertEquals(View.GONE, activity.findViewById(R.id.wv_thermometer).getVisibility());
		assertEquals(2, ((ViewGroup) activity.findViewById(R.id.ll_charity_list)).getChildCount());
	}

	@Test
	@Config(qualifiers = "large")
	public void aLargeScreenGetsLargerText() throws Exception {
		// The large qualifier makes Define.isLargeScreen true. The description HTML gets 22px, and
		// the donate button gets 22, compared in pixels through scaledDensity within 0.1.
		AppealActivity activity = open("64", null);
		assertTrue(shadowOf((WebView) activity.findViewById(R.id.webview))
				.getLastLoadDataWithBaseURL().data.contains("font-size:22px"));
		finishPage(activity, R.id.webview);
		Button donate = (Button) ((ViewGroup) activity.findViewById(R.id.ll_charity_list))
				.getChildAt(0).findViewById(R.id.btn_donate_charity_item);
		assertEquals(22 * activity.getResources().getDisplayMetrics().scaledDensity,
				donate.getTextSize(), 0.1);
	}

	@Test
	public void anAppealThatTheServiceRefusesShowsAnErrorAndCloses() throws Exception {
		// The same appeal as the first test, opened with charity 31, is refused. The generic error
		// toast shows and the activity finishes.
		AppealActivity activity = open("63", "31");
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.error_UnknowError),
				ShadowToast.getTextOfLatestToast());
	}
}
