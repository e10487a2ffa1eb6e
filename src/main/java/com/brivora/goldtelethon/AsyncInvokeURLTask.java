/*
 * Runs one web-service call off the UI thread and hands the parsed JSON result to a listener on
 * the UI thread. The string resource id given to the constructor both picks the handler in
 * centerControl and names the cache file. Each handler sets the shared fields sType, mWebUrl and
 * mParams and then calls getOnline, which builds a GET query or a POST form, retries on failure
 * and writes the raw body to the cache file. The featured, charity-list and settings handlers read
 * that cache instead when it exists and the caller passed online as false.
 */
package com.brivora.goldtelethon;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

/**
 * An AsyncTask instance can be executed only once, and the retry counter is never reset, so
 * callers create a new task for each request.
 */
public class AsyncInvokeURLTask extends AsyncTask<Void, Void, JSONObject> {

	private int iTask;
	private String sType = "";
	private String mWebUrl = "";
	private ArrayList<NameValuePair> mParams;
	private OnPostExecuteListener mPostExecuteListener = null;
	/**
	 * Extra attempts left for getOnline across the whole task; starting from 5, a request is tried
	 * at most six times before the exception reaches doInBackground.
	 */
	private int iRetries = 5;
	private ArrayList<NameValuePair> mInputList = null;
	private Context context;
	/**
	 * Cache file name inside the app's private files directory: a resource whose text is X gives
	 * X.txt. Every cache read and write in this task uses it.
	 */
	private String filePath = "";
	private boolean isOnline;

	AsyncInvokeURLTask(int requestTask, ArrayList<NameValuePair> input,
			boolean online, Context con,
			OnPostExecuteListener postExecuteListener) throws Exception {
		context = con;
		isOnline = online;
		iTask = requestTask;
		mInputList = input;
		mPostExecuteListener = postExecuteListener;
		// getString throws if iTask is not a string resource id, so construction fails before any
		// work starts.
		filePath = context.getString(iTask) + ".txt";
	}

	/**
	 * Maps the resource id to its handler. An id that matches no case returns null, which reaches
	 * the listener as a null result.
	 */
	private JSONObject centerControl(int myTask) throws Exception {
		JSONObject result = null;
		switch (myTask) {
		case R.string.ws_getFeatured:
			result = getFeatured();
			break;
		case R.string.ws_getCharities:
			result = getCharities();
			break;
		case R.string.ws_getCharityDetails:
			result = getCharityDetails();
			break;
		case R.string.ws_getAppealDetails:
			result = getAppealDetails();
			break;
		case R.string.ws_login:
			result = login();
			break;
		case R.string.ws_getUserDetails:
			result = getUserDetails();
			break;
		case R.string.ws_getCorpInfo:
			result = getCorpInfo();
			break;
		case R.string.ws_signUp:
			result = signup();
			break;
		case R.string.ws_getReceipt:
			result = getReceipt();
			break;
		case R.string.ws_changePass:
			result = changePassword();
			break;
		case R.string.ws_getSetting:
			result = getSetting();
			break;
		case R.string.ws_updateDetails:
			result = updateDetails();
			break;
		}
		return result;
	}

	private JSONObject updateDetails() throws Exception {
		sType = "Post";
		mWebUrl = "https://donate.example/api/account/update-user-details";
		mParams = mInputList;
		return getOnline();
	}

	private JSONObject getSetting() throws Exception {
		JSONObject json = null;
		File f = new File(context.getFilesDir() + "/" + filePath);
		// Goes to the network when nothing is cached or the caller asked for fresh data; otherwise
		// it serves the cached JSON.
		if (!f.exists() || isOnline) {
			sType = "Get";
			mWebUrl = "https://campaign.donate.example/api/settings";
			mParams = mInputList;
			json = getOnline();
		} else
			try {
				Log.v("Debug", "get Setting" + filePath);
				json = new JSONObject(readFromFile(filePath));
			} catch (Exception e) {
				// A cache file that cannot be read or parsed is deleted, so the recursive call
				// normally finds no file and fetches online instead.
				f.delete();
				e.printStackTrace();
				json = getSetting();
			}
		return json;
	}

	private JSONObject changePassword() throws Exception {
		sType = "Post";
		mWebUrl = "https://donate.example/api/account/change-password";
		mParams = mInputList;
		return getOnline();
	}

	private JSONObject getReceipt() throws Exception {
		sType = "Get";
		mWebUrl = "https://donate.example/api/account/givings";
		mParams = mInputList;
		return getOnline();
	}

	private JSONObject signup() throws Exception {
		sType = "Post";
		mWebUrl = "https://donate.example/api/account/register";
		mParams = mInputList;
		return getOnline();
	}

	private JSONObject getCorpInfo() throws Exception {
		sType = "Post";
		mWebUrl = "https://donate.example/api/account/corporation";
		mParams = mInputList;
		return getOnline();
	}

	private JSONObject getUserDetails() throws Exception {
		sType = "Get";
		mWebUrl = "https://donate.example/api/account/retrieve-user-details";
		mParams = mInputList;
		return getOnline();
	}

	private JSONObject login() throws Exception {
		sType = "Post";
		mWebUrl = "https://donate.example/api/account/login";
		mParams = mInputList;
		return getOnline();
	}

	private JSONObject getAppealDetails() throws Exception {
		String webUrl = "";
		// With two or more inputs, item 1 is the charity id and item 0 the appeal id, which gives
		// a charity-scoped path. With one input, item 0 alone selects the appeal. An empty list
		// throws at get(0).
		if (mInputList.size() > 1) {
			webUrl = "https://campaign.donate.example/api/charities/"
					+ mInputList.get(1).getValue() + "/appeals/"
					+ mInputList.get(0).getValue();
		} else
			webUrl = "https://campaign.donate.example/api/appeals/"
					+ mInputList.get(0).getValue();
		ArrayList<NameValuePair> input = new ArrayList<NameValuePair>(1);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// A stored corporation id is sent as corporation_id. The empty default means none is
		// stored, and the parameter is then omitted.
		if (!"".equals(prefs.getString(context.getString(R.string.CORP_ID), ""))) {
			input = new ArrayList<NameValuePair>(2);
			input.add(new BasicNameValuePair("corporation_id", prefs.getString(
					context.getString(R.string.CORP_ID), "")));
		}
		// The app's versionName is always sent as ver, after any corporation_id.
		input.add(new BasicNameValuePair("ver", context.getPackageManager()
				.getPackageInfo(context.getPackageName(), 0).versionName));
		sType = "Get";
		mWebUrl = webUrl;
		mParams = input;
		return getOnline();
	}

	private JSONObject getCharityDetails() throws Exception {
		String webUrl = "https://campaign.donate.example/api/charities/"
				+ mInputList.get(0).getValue();
		ArrayList<NameValuePair> input = new ArrayList<NameValuePair>(0);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (!"".equals(prefs.getString(context.getString(R.string.CORP_ID), ""))) {
			input = new ArrayList<NameValuePair>(1);
			input.add(new BasicNameValuePair("corporation_id", prefs.getString(
					context.getString(R.string.CORP_ID), "")));
		}
		sType = "Get";
		mWebUrl = webUrl;
		mParams = input;
		return getOnline();
	}

	private JSONObject getCharities() throws Exception {
		JSONObject json = null;
		File f = new File(context.getFilesDir() + "/" + filePath);
		// Same cache-or-network choice as getSetting. The corporation filter is only applied on
		// the network path; a cached list is returned as it was stored.
		if (!f.exists() || isOnline) {
			String webUrl = "https://campaign.donate.example/api/charities";
			ArrayList<NameValuePair> input = new ArrayList<NameValuePair>(0);
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			if (!"".equals(prefs.getString(context.getString(R.string.CORP_ID), ""))) {
				input = new ArrayList<NameValuePair>(1);
				input.add(new BasicNameValuePair("corporation_id", prefs
						.getString(context.getString(R.string.CORP_ID), "")));
			}
			sType = "Get";
			mWebUrl = webUrl;
			mParams = input;
			json = getOnline();
		} else
			try {
				Log.v("Debug", "get Charities" + filePath);
				json = new JSONObject(readFromFile(filePath));
			} catch (Exception e) {
				f.delete();
				e.printStackTrace();
				json = getCharities();
			}
		return json;
	}

	private JSONObject getFeatured() throws Exception {
		JSONObject json = null;
		File f = new File(context.getFilesDir() + "/" + filePath);
		if (!f.exists() || isOnline) {
			final String webUrl = "https://campaign.donate.example/api/featured";
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			ArrayList<NameValuePair> input = new ArrayList<NameValuePair>(0);
			if (!"".equals(prefs.getString(context.getString(R.string.CORP_ID), ""))) {
				input = new ArrayList<NameValuePair>(1);
				input.add(new BasicNameValuePair("corporation_id", prefs
						.getString(context.getString(R.string.CORP_ID), "")));
			}
			sType = "Get";
			mWebUrl = webUrl;
			mParams = input;
			json = getOnline();
		} else
			try {
				Log.v("Debug", "offline String:");
				json = new JSONObject(readFromFile(filePath));
			} catch (Exception e) {
				f.delete();
				json = getFeatured();
				e.printStackTrace();
			}
		return json;
	}

	/**
	 * Overwrites the cache file named by filePath with the body in the platform default charset.
	 * Write failures are only logged, so getOnline still goes on to parse the body.
	 */
	private void writeToFile(String data, String name) {
		try {
			FileOutputStream fos = context.openFileOutput(filePath,
					Context.MODE_PRIVATE);
			fos.write(data.getBytes());
			fos.close();
		} catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}
	}

	/**
	 * Joins the file's lines with no separators, so line breaks in the stored body are dropped. A
	 * missing or unreadable file throws to the caller, which deletes the file and refetches.
	 */
	private String readFromFile(String name) throws Exception {
		String ret = "";
		try {
			InputStream inputStream = context.openFileInput(name);
			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(
						inputStream);
				BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();
				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString);
				}
				inputStream.close();
				ret = stringBuilder.toString();
			}
		} catch (Exception e) {
			throw e;
		}
		Log.v("Debug", "Read String:" + ret);
		return ret;
	}

	/**
	 * Builds a client with 7-second connect and read timeouts, HTTP/1.1, a UTF-8 content charset,
	 * and a thread-safe connection manager for ports 80 and 443. If setup throws, a default client
	 * without these settings is returned.
	 */
	public HttpClient getNewHttpClient() {
		HttpClient client;
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();

			int timeoutConnection = 7000;
			HttpConnectionParams.setConnectionTimeout(params,
					timeoutConnection);

			int timeoutSocket = 7000;
			HttpConnectionParams.setSoTimeout(params, timeoutSocket);

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			client = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			client = new DefaultHttpClient();
		}
		return client;
	}

	/**
	 * Uses sType, mWebUrl and mParams, which the calling method sets just before. The
	 * response body is cached before parsing, so a body that later fails to parse is dropped by
	 * the cache readers' delete-and-refetch path.
	 */
	private JSONObject getOnline() throws Exception {
		InputStream inStream;
		String result = "";
		JSONObject json = null;
		HttpClient httpclient = getNewHttpClient();
		try {
			HttpResponse response = null;
			if (sType == "Post") {
				HttpPost httprequest = new HttpPost(mWebUrl);
				httprequest
						.setEntity(new UrlEncodedFormEntity(mParams));
				Log.v("Debug", "Link:" + mWebUrl);
				response = httpclient.execute(httprequest);
			} else {
				// GET sends the parameters as a query string. Each value is percent-encoded with
				// Uri.encode and followed by &, then the trailing & is cut off: [a=1, b=x y] gives
				// ?a=1&b=x%20y. An empty list leaves the URL unchanged.
				String tempLink = mWebUrl;
				try {
					if (!mParams.isEmpty()) {
						tempLink += "?";
						for (NameValuePair valuePair : mParams) {
							tempLink += valuePair.getName() + "="
									+ Uri.encode(valuePair.getValue()) + "&";
						}
						tempLink = tempLink
								.substring(0, tempLink.length() - 1);
					}
				} catch (Exception ex) {
				}
				Log.v("Debug", "Link:" + tempLink);
				HttpGet httprequest = new HttpGet(tempLink);

				httprequest.setHeader("Content-Type", "application/json");

				response = httpclient.execute(httprequest);
			}
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				inStream = entity.getContent();
				result = convertStreamToString(inStream);
			}
			writeToFile(result, filePath);
			json = new JSONObject(result);
		} catch (Exception t) {
			// Any exception from the request, the read or the parse spends one retry and recurses
			// with the same fields. Once the counter reaches zero, the last exception propagates
			// to doInBackground.
			if (iRetries > 0) {
				t.printStackTrace();
				iRetries--;
				json = getOnline();
			} else {
				throw t;
			}
		}
		return json;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		JSONObject response = null;
		try {
			response = centerControl(iTask);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (mPostExecuteListener != null)
			mPostExecuteListener.onPostExecute(result);
	}

	/**
	 * Reads the body line by line and adds a newline after each line, so non-empty output always
	 * ends with one. A read error keeps what was read so far, and the finally block closes the
	 * stream in every case.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	// Declare the interface OnPostExecuteListener
	public interface OnPostExecuteListener {
		/**
		 * Called once per task with the parsed response, or with null when the call failed.
		 */
		public void onPostExecute(JSONObject result);
	}
}
