package com.brivora.goldtelethon;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The application: sets up the analytics and image loaders once when the process starts, so
 * every screen finds them whichever one the system starts. Also holds the helpers that the
 * screens share.
 */
public class Define extends Application {

	public static GoogleAnalytics GAI;
	public static Tracker gaTracker;
	public static ImageLoader imageLoader;

	/** The details that ws_getUserDetails returns, stored under the keys ws_updateDetails sends. */
	private static final int[] USER_FIELDS = { R.string.FIRST_NAME, R.string.LAST_NAME,
			R.string.CONTACT_NUMBER, R.string.ADDRESS1, R.string.ADDRESS2, R.string.SUBURD,
			R.string.POSTCODE, R.string.STATE, R.string.DOB };

	@Override
	public void onCreate() {
		super.onCreate();
		GAI = GoogleAnalytics.getInstance(this);
		gaTracker = GAI.getTracker(getString(R.string.ga_trackingId));
		ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		AnotherImageLoader.getInstance_2().init(config);
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** The screens have no title bar, so the share image opens their options menu. */
	public static void showSharingMenu(Activity activity) {
		activity.openOptionsMenu();
	}

	public static void displayFacebook(Activity activity, String link) {
		openPage(activity, "https://www.facebook.com/sharer/sharer.php?u=", link);
	}

	public static void displayTwitter(Activity activity, String text) {
		openPage(activity, "https://twitter.com/intent/tweet?text=", text);
	}

	private static void openPage(Activity activity, String page, String value) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page
					+ URLEncoder.encode(value, "UTF-8"))));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Shows the service's messages, one a line. */
	public static void displayError(JSONArray errors, Activity activity) {
		StringBuilder message = new StringBuilder();
		for (int i = 0; i < errors.length(); i++) {
			if (i > 0)
				message.append("\n");
			message.append(errors.optString(i));
		}
		Toast toast = Toast.makeText(activity, message.toString(), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Loads the details of the donor with this token. On success the token and the details are
	 * stored; a failed reply shows its errors. Then, either way, next runs.
	 */
	public static void loadUserInfo(final String token, final Activity activity,
			final Runnable next) {
		ArrayList<NameValuePair> input = new ArrayList<NameValuePair>(1);
		input.add(new BasicNameValuePair("user_token", token));
		try {
			new AsyncInvokeURLTask(R.string.ws_getUserDetails, input, true, activity,
					new AsyncInvokeURLTask.OnPostExecuteListener() {
						@Override
						public void onPostExecute(JSONObject json) {
							try {
								if (json.getBoolean("success")) {
									JSONObject user = json.getJSONObject("user");
									SharedPreferences.Editor editor = PreferenceManager
											.getDefaultSharedPreferences(activity).edit();
									editor.putString(activity.getString(R.string.USER_TOKEN), token);
									for (int field : USER_FIELDS) {
										String key = activity.getString(field);
										editor.putString(key, user.isNull(key) ? "" : user.getString(key));
									}
									editor.commit();
								} else {
									displayError(json.getJSONArray("errors"), activity);
								}
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(activity, R.string.error_UnknowError,
										Toast.LENGTH_LONG).show();
							}
							next.run();
						}
					}).execute();
		} catch (Exception e) {
			e.printStackTrace();
			next.run();
		}
	}
}
