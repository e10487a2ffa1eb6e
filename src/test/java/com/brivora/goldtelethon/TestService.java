package com.brivora.goldtelethon;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import donation.service.DonationService;

/** Starts the donation service stand-in afresh and runs web-service calls as the app makes them. */
final class TestService {

	static DonationService start() throws Exception {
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
		call.get(60, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	/** Logs in at the service and hands back the donor's token. */
	static String login(Context context, String email, String password) throws Exception {
		return call(context, R.string.ws_login, true, "email", email, "password", password)
				.getString("user_token");
	}

	/** Waits, on the main looper, until the background calls that a screen started have answered. */
	static void settle() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 1200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
					&& shadowOf(Looper.getMainLooper()).isIdle())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("the app's calls did not end");
	}
}
