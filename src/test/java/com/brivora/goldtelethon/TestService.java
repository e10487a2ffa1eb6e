package com.brivora.goldtelethon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import donation.service.DonationService;

/** Starts the donation service stand-in afresh and runs web-service calls as the app makes them. */
final class TestService {

	private static final AtomicInteger running = new AtomicInteger();

	/** Also counts the app's background calls, so that settle can wait for them. */
	static DonationService start() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			running.incrementAndGet();
			new Thread(() -> {
				try {
					command.run();
				} finally {
					running.decrementAndGet();
				}
			}).start();
		});
		return DonationService.start();
	}

	/** Runs one AsyncInvokeURLTask with name, value pairs, and returns what its listener got. */
	static JSONObject call(Context context, int task, boolean online, String... pairs)
			throws Exception {
		ArrayList<NameValuePair> input = new ArrayList<NameValuePair>();
		for (int i = 0; i < pairs.length; i += 2)
			input.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		final JSONObject[] result = new JSONObject[1];
		AsyncInvokeURLTask call = new AsyncInvokeURLTask(task, input, online, context,
				json -> result[0] = json);
		call.execute();
		settle();
		return result[0];
	}

	/** Logs in at the service and hands back the donor's token. */
	static String login(Context context, String email, String password) throws Exception {
		return call(context, R.string.ws_login, true, "email", email, "password", password)
				.getString("user_token");
	}

	/** Logs in and stores the donor's token and details as the app does once the portal hands them. */
	static String signIn(String email, String password) throws Exception {
		String token = login(RuntimeEnvironment.getApplication(), email, password);
		Define.loadUserInfo(token, Robolectric.buildActivity(Activity.class).setup().get(),
				() -> { });
		settle();
		return token;
	}

	/** Waits, on the main looper, until the background calls that a screen started have answered. */
	static void settle() throws Exception {
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("the app's calls did not end");
	}
}
