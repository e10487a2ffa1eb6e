/*
 * Robolectric tests for SearchActivity, the fragment that MainActivity places in
 * android.R.id.content once its splash time has passed. setUp starts the service afresh, advances
 * the main looper by SPLASH_TIME, waits with settle for the charity list to load, and then looks
 * the fragment up. search() types into the search field, fires an editor action and waits for the
 * reload. assertRows checks the adapter against the expected names, skipping the header row.
 */
package com.brivora.goldtelethon;

import static com.brivora.goldtelethon.TestService.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	private MainActivity activity;
	private SearchActivity search;

	@Before
	public void setUp() throws Exception {
		TestService.start();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The fragment is only added after the splash delay, so the looper is advanced by exactly
		// that time before the fragment is looked up.
		ShadowLooper.idleMainLooper(MainActivity.SPLASH_TIME, TimeUnit.MILLISECONDS);
		settle();
		search = (SearchActivity) activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
	}

	@Test
	public void theListIsSortedByNameAndARowOpensItsCharity() {
		// The names are ordered without regard to case. A plain String sort would put "beacon
		// hearing trust" last, because lowercase letters sort after all uppercase ones.
		assertRows("Arrow Cancer Care", "beacon hearing trust", "Gold Kids Foundation", "Our Kids");
		ListView list = search.getListView();
		// Position 2 is the second charity, "beacon hearing trust", because position 0 is the
		// header. Its id must come through as the charity_id extra.
		list.performItemClick(null, 2, 2);
		Intent charity = shadowOf(activity).getNextStartedActivity();
		assertEquals(CharityActivity.class.getName(), charity.getComponent().getClassName());
		assertEquals("23", charity.getStringExtra("charity_id"));
	}

	@Test
	public void theSearchAndDoneKeysKeepTheMatchingRowsAndAnEmptySearchShowsAll()
			throws Exception {
		// Matching ignores case: "KIDS" keeps both names that contain "Kids".
		search("KIDS", EditorInfo.IME_ACTION_SEARCH);
		assertRows("Gold Kids Foundation", "Our Kids");
		search("arrow", EditorInfo.IME_ACTION_DONE);
		assertRows("Arrow Cancer Care");
		search("", EditorInfo.IME_ACTION_SEARCH);
		assertRows("Arrow Cancer Care", "beacon hearing trust", "Gold Kids Foundation", "Our Kids");
	}

	@Test
	public void offlineARowShowsTheConnectionErrorInstead() {
		ConnectivityManager cm = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app treats itself as offline, so tapping a row must start
		// nothing and show the connection error.
		shadowOf(cm).setActiveNetworkInfo(null);
		search.getListView().performItemClick(null, 1, 1);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.error_ConnectionError),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theListIsReadBackFromItsCacheUntilAReloadIsAsked() throws Exception {
		// The cache is named after the task's string resource plus ".txt", the same rule as
		// ServiceCallsTest.cacheFile. It must already exist because setUp loaded the list.
		File cache = new File(activity.getFilesDir(), activity.getString(R.string.ws_getCharities)
				+ ".txt");
		assertTrue(cache.exists());
		// Replaces the cache with a one-charity list, so a later row of "Cached Charity" can only
		// have come from the file.
		try (FileOutputStream out = new FileOutputStream(cache)) {
			out.write(("{\"charities\":[{\"charity_id\":\"9\",\"charity_name\":\"Cached Charity\","
					+ "\"charity_logo_url\":\"\"}]}").getBytes("UTF-8"));
		}
		search("", EditorInfo.IME_ACTION_SEARCH);
		assertRows("Cached Charity");

		String reload = activity.getString(R.string.SEARCH_SHOULD_RELOAD);
		// Once this flag is set, the next search fetches the list from the service again.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(reload, true)
				.commit();
		search("", EditorInfo.IME_ACTION_SEARCH);
		assertRows("Arrow Cancer Care", "beacon hearing trust", "Gold Kids Foundation", "Our Kids");
		// The default here is true, so reading false proves the screen wrote the flag back as
		// false, not just that it was removed.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(reload, true));
	}

	@Test
	public void theListShowsAgainWhenItsFragmentIsDetachedAndAttached() {
		FragmentManager fragments = activity.getSupportFragmentManager();
		fragments.beginTransaction().detach(search).commit();
		fragments.executePendingTransactions();
		fragments.beginTransaction().attach(search).commit();
		fragments.executePendingTransactions();
		// Detach destroys the fragment's view and attach builds it again; isShown then checks that
		// the rebuilt view is attached and visible.
		assertTrue(search.getView().isShown());
	}

	private void search(String text, int action) throws Exception {
		EditText input = (EditText) search.getView().findViewById(R.id.searchinput);
		input.setText(text);
		input.onEditorAction(action);
		settle();
	}

	/** Row 0 is the section header; the charities follow. */
	private void assertRows(String... names) {
		ListAdapter adapter = search.getListView().getAdapter();
		assertEquals(names.length + 1, adapter.getCount());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], adapter.getItem(i + 1));
	}
}
