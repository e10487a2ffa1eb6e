/*
 * Robolectric tests that call the web service through TestService.call, which runs one
 * AsyncInvokeURLTask and returns the JSON its listener received. The online flag picks between
 * asking the service and reading the task's cache file, a file in the app's files directory named
 * after the task. The tests cover calls that no screen makes, the cache round trip, an unparsable
 * cache, and a stored corporation id that narrows the charity list.
 */
package com.brivora.goldtelethon;

import static com.brivora.goldtelethon.TestService.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceCallsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		TestService.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void callsThatNoScreenMakesReturnTheServicesAnswers() throws Exception {
		// Signing up creates the donor, so the login just after it with the same password must
		// return a token. A wrong password then gives success false.
		JSONObject signUp = call(app, R.string.ws_signUp, true, "email", "carol@example.com",
				"password", "secret9", "first_name", "Carol", "last_name", "Lee");
		assertTrue(signUp.getBoolean("success"));
		JSONObject login = call(app, R.string.ws_login, true, "email", "carol@example.com",
				"password", "secret9");
		assertTrue(login.getString("user_token").length() > 0);
		assertFalse(call(app, R.string.ws_login, true, "email", "carol@example.com",
				"password", "wrong").getBoolean("success"));

		// The corporation reply carries its name and only its own charities, two for corporation
		// 12.
		JSONObject corporation = call(app, R.string.ws_getCorpInfo, true, "corporation_id", "12");
		assertEquals("Brivora Staff Giving", corporation.getString("corporation_name"));
		assertEquals(2, corporation.getJSONArray("charities").length());

		assertEquals("1.0", call(app, R.string.ws_getSetting, true).getJSONObject("settings")
				.getString("app_version"));
		JSONArray featured = call(app, R.string.ws_getFeatured, true).getJSONArray("appeals");
		assertEquals("63", featured.getJSONObject(0).getString("appeal_id"));
		assertEquals("70", featured.getJSONObject(1).getString("appeal_id"));
	}

	@Test
	public void cachedCallsWriteTheirFileOnlineAndReadItBackOffline() throws Exception {
		// Each of these three tasks is cached: the online answer is written to the file unchanged.
		for (int task : new int[] { R.string.ws_getCharities, R.string.ws_getSetting,
				R.string.ws_getFeatured }) {
			JSONObject online = call(app, task, true);
			assertTrue(online.getBoolean("success"));
			File cache = cacheFile(task);
			assertEquals(online.toString(), new JSONObject(read(cache)).toString());
			// The file is overwritten with a marker, so an offline call that returns "cache"
			// proves the answer came from the file and not from the service.
			write(cache, "{\"from\":\"cache\"}");
			assertEquals("cache", call(app, task, false).getString("from"));
		}
	}

	@Test
	public void anUnreadableCacheIsDroppedAndFetchedAgain() throws Exception {
		File cache = cacheFile(R.string.ws_getCharities);
		// An offline call that cannot parse its cache fetches the list again, returning all four
		// charities, and writes the new answer over the bad file.
		write(cache, "not json");
		JSONObject json = call(app, R.string.ws_getCharities, false);
		assertEquals(4, json.getJSONArray("charities").length());
		assertEquals(json.toString(), new JSONObject(read(cache)).toString());
	}

	@Test
	public void theStoredCorporationNarrowsTheCharities() throws Exception {
		// With CORP_ID set to 12, the charity list holds only that corporation's two charities,
		// 142 then 23.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.CORP_ID), "12").commit();
		JSONArray charities = call(app, R.string.ws_getCharities, true).getJSONArray("charities");
		assertEquals(2, charities.length());
		assertEquals("142", charities.getJSONObject(0).getString("charity_id"));
		assertEquals("23", charities.getJSONObject(1).getString("charity_id"));
	}

	private File cacheFile(int task) {
		return new File(app.getFilesDir(), app.getString(task) + ".txt");
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static void write(File file, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
	}
}
