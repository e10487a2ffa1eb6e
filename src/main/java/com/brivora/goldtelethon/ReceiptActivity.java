/*
 * Shows the signed-in user's givings as a list. onCreate calls prepareListView, which shows a
 * blocking wait dialog, clears the three parallel lists and, if Define reports a connection, calls
 * the receipts web service with the stored user token. The response callback either hands the JSON
 * to loadView, or shows the service's errors and closes the screen. loadView fills names, logos
 * and receiptInfos in the order of the "givings" array, so index i of each list describes the same
 * giving, and tapping a row sends that giving's JSON to ReceiptDetailsActivity.
 */
package com.brivora.goldtelethon;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

public class ReceiptActivity extends ListActivity {
	Toast toast;
	SharedPreferences preferences;

	/**
	 * Parallel lists that loadView fills in step with each other, one entry per giving.
	 */
	private final ArrayList<String> logos = new ArrayList<String>();
	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<String> receiptInfos = new ArrayList<String>();

	/** Called when the activity is first created. */

	// This code is ran when the activity is created
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.favourite_layout);

		// One toast is reused for every message, and later code only changes its text, so a bare
		// show() repeats whatever text was set last.
		toast = Toast.makeText(this, R.string.error_UnknowError,
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		((TextView) findViewById(R.id.nav_title))
				.setText(getString(R.string.receipts));
		prepareListView(true);

		// Google Analytics screen view
		Define.GAI.getDefaultTracker().sendView("Receipt View");

	}

	private void prepareListView(boolean isOnline) {
		final Dialog myProgress = new Dialog(this, R.style.SplashScreen);

		myProgress.setContentView(R.layout.wait_screen);
		myProgress.setCancelable(false);
		myProgress.show();
		// Clearing first stops a repeated load from appending to the rows of an earlier response.
		names.clear();
		logos.clear();
		receiptInfos.clear();

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
				1);

		// Falls back to an empty token when none is saved.
		nameValuePairs.add(new BasicNameValuePair("user_token", preferences
				.getString(getString(R.string.USER_TOKEN), "")));

		try {

			if (Define.isOnline(this)) {

				AsyncInvokeURLTask task = new AsyncInvokeURLTask(
						R.string.ws_getReceipt, nameValuePairs, isOnline, this,
						new AsyncInvokeURLTask.OnPostExecuteListener() {
							@Override
							public void onPostExecute(JSONObject json) {

							 // The dialog is dismissed before parsing, so it closes on success, on
							 // a service error and on an exception alike.
							 myProgress.dismiss();

								try {

									// the result of the webservice
									if (json.getBoolean("success")) {

										loadView(json);

									} // the webservice reported errors
									else {
										Define.displayError(
												json.getJSONArray("errors"),
												ReceiptActivity.this);
										// Finishing after the errors are shown returns the user to
										// the previous screen instead of leaving an empty list.
										finish();

									}

								} catch (Exception e) {

									toast.setText(R.string.error_UnknowError);
									toast.show();
									e.printStackTrace();

									finish();
								}

							}
						});

				task.execute();

			} else {

			 // Offline, no request is made and no list adapter is set, so the screen stays open
			 // with nothing listed.
			 myProgress.dismiss();

				toast.setText(R.string.error_ConnectionError);
				toast.show();
			}

		} catch (Exception e) {

		 myProgress.dismiss();

			toast.setText(R.string.error_UnknowError);
			toast.show();
			e.printStackTrace();
		}

	}

	private void loadView(final JSONObject json) throws Exception {
		
		//share screen
		findViewById(R.id.img_share)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						try {
							Define.showSharingMenu(ReceiptActivity.this);
						} catch (Exception e) {
							e.printStackTrace();
							toast.setText(getString(R.string.error_UnknowError));
							toast.show();
						}

					}
				});
		// Throws if "givings" is missing; the caller's catch then shows the generic error and
		// finishes.
		final JSONArray receiptList = json.getJSONArray("givings");

		JSONObject aReceipt;
		String charityDate, receiptInfo;
		DecimalFormat format = new DecimalFormat("#,###.00");
		PrettyTime prettyTime = new PrettyTime();
		SimpleDateFormat curFormater = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ssZ");
		Date dateObj;

		for (int i = 0; i < receiptList.length(); i++) {
			aReceipt = receiptList.getJSONObject(i);

			// The amount is parsed as a float and formatted with grouping and two decimals, then
			// the frequency's desc is appended, e.g. "1234.5" gives "$ 1,234.50 " plus the desc.
			// Below one, the integer part is dropped, so 0.5 shows as ".50".
			receiptInfo = "$ "
					+ format.format(Float.valueOf(aReceipt.getString("giving_amount"))) + " "
					+ aReceipt.getJSONObject("giving_frequency")
							.getString("desc");
	
			// A giving with no date time shows "Check Status". Otherwise the text must carry an
			// offset such as +0000 for Z, and a parse failure aborts the whole load through the
			// caller's catch.
			if (aReceipt.isNull("giving_date_time")) {
			
				charityDate = "Check Status";
			} else {
				
				// get the object of type Date from the String
				dateObj = curFormater.parse(aReceipt
						.getString("giving_date_time"));
				// Gives a relative phrase such as "2 days ago".
				charityDate = prettyTime.format(dateObj);
			}

			// Each title reads "<when> - <charity name>".
			names.add(charityDate + " - " + aReceipt.getString("charity_name"));

			logos.add(aReceipt.getString("charity_logo_url"));
			receiptInfos.add(receiptInfo);
		}

		SeparatedListAdapter adapter = new SeparatedListAdapter(this);

		AdapterMultiCell itemAdapter = new AdapterMultiCell(this, receiptInfos,
				logos, false, names);

		adapter.addSection("", itemAdapter);

		setListAdapter(adapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

					
					@Override
					public void onItemClick(AdapterView<?> adapter, View view,
							int position, long id) {

						try {

							if (Define.isOnline(ReceiptActivity.this)) {
								Intent detailsIntent = new Intent(
										ReceiptActivity.this,
										ReceiptDetailsActivity.class);
								// The position is shifted down by one to index receiptList, so
								// position 1 opens the first giving; the giving is passed as its
								// JSON text under "receipt_details".
								detailsIntent.putExtra("receipt_details",
										receiptList.getJSONObject(position - 1)
												.toString());
								startActivity(detailsIntent);

							} else {

								toast.setText(R.string.error_ConnectionError);
								toast.show();

							}

						} catch (Exception e) {
							// Reuses whatever text the toast last held.
							toast.show();
							e.printStackTrace();
						}

					}

				});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.layout.menu_share, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)

	{

		boolean result = true;
		// The Facebook and Twitter items go to Define with an empty text; any other item is left
		// to the base class.
		switch (item.getItemId()) {
		case R.id.facebook:

			Define.displayFacebook(this, "");
			break;

		case R.id.twitter:

			Define.displayTwitter(this, "");
			break;

		default:
			result = super.onOptionsItemSelected(item);

		}

		return result;

	}

}
