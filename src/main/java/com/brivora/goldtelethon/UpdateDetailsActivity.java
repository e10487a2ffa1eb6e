/*
 * Lets the user view and edit their contact details. The fields are filled from the default
 * SharedPreferences, and those preferences are treated as the last saved copy. Submitting posts
 * the trimmed field values and the stored user token through AsyncInvokeURLTask. The preferences
 * are overwritten only after the service reports success. The date-of-birth field opens a
 * DatePickerFragment whose callback writes the chosen date back as dd/MM/yyyy. Leaving with
 * unsaved edits asks whether to save and close, discard and close, or stay. The state is kept as a
 * 1-based index into a fixed list of eight names.
 */
package com.brivora.goldtelethon;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UpdateDetailsActivity extends FragmentActivity {

	final static public int TERM_ID = 0;
	/**
	 * Assigned in onCreate before loadView runs, and read again by detailsChanged and after each
	 * successful save.
	 */
	SharedPreferences preferences;
	/**
	 * One Toast shared by every message on this screen; each use calls setText before show, so a
	 * new message replaces the previous text.
	 */
	Toast toast;
	/**
	 * Receives the picked date from the DatePickerFragment set up in showDatePicker. monthOfYear
	 * is 0-based, as Calendar.set expects, so year 1990, month 0, day 5 becomes "05/01/1990". This
	 * is the same pattern showDatePicker parses when the picker is reopened.
	 */
	DatePickerDialog.OnDateSetListener ondate =new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
							  int dayOfMonth) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, monthOfYear, dayOfMonth);
			SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yyyy");
			((EditText)findViewById(R.id.txtDOB)).setText(curFormater.format(calendar.getTime()));
		}

	};


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);


		setContentView(R.layout.activity_updatedetails);


		// The default text is the generic error; later calls swap the text in as needed.
		toast = Toast.makeText(this, R.string.error_UnknowError,
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		 // preferences must be set before loadView, which reads every field from it.
		 preferences = PreferenceManager.getDefaultSharedPreferences(this);
		 loadView();

		Define.GAI.getDefaultTracker().sendView("Update User Details View");
	}

	private void loadView(){
		((EditText)findViewById(R.id.txtFirst)).setText(preferences.getString(getString(R.string.FIRST_NAME),""));
		((EditText)findViewById(R.id.txtLast)).setText(preferences.getString(getString(R.string.LAST_NAME),""));
		((EditText)findViewById(R.id.txtPhoneNumber)).setText(preferences.getString(getString(R.string.CONTACT_NUMBER),""));
		((EditText)findViewById(R.id.txtAddress1)).setText(preferences.getString(getString(R.string.ADDRESS1),""));
		((EditText)findViewById(R.id.txtAddress2)).setText(preferences.getString(getString(R.string.ADDRESS2),""));
		((EditText)findViewById(R.id.txtSuburb)).setText(preferences.getString(getString(R.string.SUBURD),""));
		((EditText)findViewById(R.id.txtPostcode)).setText(preferences.getString(getString(R.string.POSTCODE),""));

		// The list order defines the stored state codes as position plus one, so New South Wales
		// is 1 and Tasmania is 8. Reordering the list changes what every saved or sent code means.
		ArrayList<String> options = new ArrayList<String>(Arrays.asList("New South Wales", "Victoria", "Queensland", "Australian Capital Territory", "South Australia", "Western Australia", "Northern Territory", "Tasmania"));
		Spinner spnState = (Spinner) findViewById(R.id.state_spinner);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, options);
		spnState.setAdapter(spinnerAdapter);
		try{
			// The stored code is turned into a 0-based position, and a missing value defaults to
			// "1", the first entry. For example, a stored "3" selects position 2, Queensland. A
			// non-numeric value makes valueOf throw, and the catch below selects the first entry
			// instead.
			spnState.setSelection(Integer.valueOf(preferences.getString(getString(R.string.STATE),"1"))-1);
		}catch(Exception e){
			spnState.setSelection(0);
		}
		((EditText)findViewById(R.id.txtDOB)).setText(preferences.getString(getString(R.string.DOB),""));
		((EditText)findViewById(R.id.txtDOB)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		Button btnSubmit = (Button)findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// With no connection, nothing is sent and only the connection error is shown.
				if(Define.isOnline(UpdateDetailsActivity.this)){
					updateInfo();
				}else{
					toast.setText(R.string.error_ConnectionError);
					toast.show();
				}
			}
		});
	}

	private void showDatePicker(){
		DatePickerFragment date = new DatePickerFragment();
		/**
		 * Set Up Current Date Into dialog
		 */
		Calendar calender = Calendar.getInstance();
		Bundle args = new Bundle();
		// The picker opens on the date already in the field. It falls back to today when the field
		// is empty or cannot be parsed as dd/MM/yyyy.
		if(!((EditText)findViewById(R.id.txtDOB)).getText().toString().isEmpty()) {
			SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yyyy");
			try {
				Date dtDob = curFormater.parse(((EditText)findViewById(R.id.txtDOB)).getText().toString());
				calender.setTime(dtDob);
			} catch (ParseException e) {
				e.printStackTrace();
				calender = Calendar.getInstance();
			}
		}
		args.putInt("year", calender.get(Calendar.YEAR));
		// Calendar.MONTH is 0-based, which is what DatePicker takes and what ondate gets back.
		args.putInt("month",calender.get(Calendar.MONTH));
		args.putInt("day",calender.get(Calendar.DAY_OF_MONTH));
		date.setArguments(args);
		/**
		 * Set Call back to capture selected date
		 */
		date.setCallBack(ondate);
		date.show(getSupportFragmentManager(), "Date Picker");
	}

	@Override
	public void onBackPressed() {
		// With no edits the screen closes at once. Otherwise the dialog offers three choices. Yes
		// saves and closes only after a successful response. No closes without saving. Cancel has
		// no listener, so it just dismisses the dialog and leaves the screen open.
		if(detailsChanged()){
			new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.contact_details_title)
				.setMessage(R.string.mess_ConfirmDetailsQuit)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// When offline, the Yes choice shows the connection error and the screen
						// stays open with its edits.
						if(Define.isOnline(UpdateDetailsActivity.this)){
							Runnable r = new Runnable() {
								@Override
								public void run() {
									finish();
								}
							};
							// finish is passed as the success callback, so a rejected or failed
							// save keeps the screen open.
							performUpdating(r);
						}else{
							toast.setText(R.string.error_ConnectionError);
							toast.show();
						}
					}

				})
				.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}

				})
				.setNegativeButton(R.string.cancel,null).show();
		}else{
			finish();
		}
	}

	private void updateInfo(){
		// When every field still matches the saved copy, no request is sent and no message is
		// shown.
		if(detailsChanged()){
			Runnable r = new Runnable() {
				@Override
				public void run() {
					toast.setText(getString(R.string.mess_UpdateDetailsSuccess));
					toast.show();
				}
			};
			performUpdating(r);
		}
	}

	private void performUpdating(final Runnable r){
		Log.v("Debug", "perform Update Details");
		// Both names must be non-blank after trimming; otherwise only the empty-name error is
		// shown.
		if (!((TextView)findViewById(R.id.txtFirst)).getText().toString().trim().isEmpty()
			&& !((TextView)findViewById(R.id.txtLast)).getText().toString().trim().isEmpty()) {
			// The wait screen cannot be cancelled and stays up until the response callback
			// dismisses it.
			final Dialog myProgress = new Dialog(UpdateDetailsActivity.this, R.style.SplashScreen);
			myProgress.setContentView(R.layout.wait_screen);
			myProgress.setCancelable(false);
			myProgress.show();
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("first_name",((EditText)findViewById(R.id.txtFirst)).getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("last_name", ((EditText)findViewById(R.id.txtLast)).getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("contact_number", ((EditText)findViewById(R.id.txtPhoneNumber)).getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("address1", ((EditText)findViewById(R.id.txtAddress1)).getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("address2", ((EditText)findViewById(R.id.txtAddress2)).getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("suburb", ((EditText)findViewById(R.id.txtSuburb)).getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("postcode", ((EditText)findViewById(R.id.txtPostcode)).getText().toString().trim()));
			// Sent with the same position-plus-one encoding used for the stored STATE value.
			nameValuePairs.add(new BasicNameValuePair("state", String.valueOf(((Spinner)findViewById(R.id.state_spinner)).getSelectedItemPosition()+1)));
			nameValuePairs.add(new BasicNameValuePair("dob", ((EditText)findViewById(R.id.txtDOB)).getText().toString().trim()));
			// An empty string is sent when no user token is stored.
			nameValuePairs.add(new BasicNameValuePair("user_token", preferences.getString(getString(R.string.USER_TOKEN),"")));


			try {


				AsyncInvokeURLTask task = new AsyncInvokeURLTask(
						R.string.ws_updateDetails, nameValuePairs, true, this,
						new AsyncInvokeURLTask.OnPostExecuteListener() {
							@Override
							public void onPostExecute(JSONObject json) {
								// The wait screen is dismissed before the response is examined, so
								// it closes on success, on rejection and on a parse failure. A
								// null or malformed response throws inside the try and ends in the
								// generic error toast.
								myProgress.dismiss();
								try {
									if (json.getBoolean("success")) {
										Log.v("Update Done", json.toString());
										// The values are read again from the views at response
										// time rather than taken from the pairs that were sent.
										SharedPreferences.Editor editor = preferences.edit();
										editor.putString(getString(R.string.FIRST_NAME),((EditText)findViewById(R.id.txtFirst)).getText().toString().trim());
										editor.putString(getString(R.string.LAST_NAME),((EditText)findViewById(R.id.txtLast)).getText().toString().trim());
										editor.putString(getString(R.string.CONTACT_NUMBER),((EditText)findViewById(R.id.txtPhoneNumber)).getText().toString().trim());
										editor.putString(getString(R.string.ADDRESS1),((EditText)findViewById(R.id.txtAddress1)).getText().toString().trim());
										editor.putString(getString(R.string.ADDRESS2),((EditText)findViewById(R.id.txtAddress2)).getText().toString().trim());
										editor.putString(getString(R.string.SUBURD),((EditText)findViewById(R.id.txtSuburb)).getText().toString().trim());
										editor.putString(getString(R.string.POSTCODE),((EditText)findViewById(R.id.txtPostcode)).getText().toString().trim());
										editor.putString(getString(R.string.STATE),String.valueOf(((Spinner)findViewById(R.id.state_spinner)).getSelectedItemPosition()+1));
										editor.putString(getString(R.string.DOB),((EditText)findViewById(R.id.txtDOB)).getText().toString().trim());
										// commit writes synchronously before r runs. As a result,
										// detailsChanged reports no change for what was just
										// saved, and a later back press closes the screen
										// directly.
										editor.commit();
										if(r != null)
											r.run();
									} else  {
										// A response without success is treated as a rejection,
										// and its errors array is handed to Define.displayError.
										Define.displayError(json.getJSONArray("errors"),UpdateDetailsActivity.this);
									}
								} catch (Exception e) {
									e.printStackTrace();
									toast.setText(getString(R.string.error_UnknowError));
									toast.show();
								}
							}
						});

				task.execute();

			} catch (Exception e) {
				// This reports failures that occur while creating or starting the task. In that
				// case the wait screen shown above is not dismissed here.
				e.printStackTrace();
				toast.setText(getString(R.string.error_UnknowError));
				toast.show();
			}

		} else {
			toast.setText(getString(R.string.error_InputEmptyName));
			toast.show();
		}
	}

	/**
	 * Returns true at the first field whose raw text differs from its saved value. The text is
	 * compared untrimmed while saves trim it, so a trailing space alone counts as a change.
	 */
	private boolean detailsChanged(){
		if(!((EditText)findViewById(R.id.txtFirst)).getText().toString().equals(preferences.getString(getString(R.string.FIRST_NAME),""))){
			return true;
		}else if(!((EditText)findViewById(R.id.txtLast)).getText().toString().equals(preferences.getString(getString(R.string.LAST_NAME),""))){
			return true;
		}else if(!((EditText)findViewById(R.id.txtPhoneNumber)).getText().toString().equals(preferences.getString(getString(R.string.CONTACT_NUMBER),""))){
			return true;
		}else if(!((EditText)findViewById(R.id.txtAddress1)).getText().toString().equals(preferences.getString(getString(R.string.ADDRESS1),""))){
			return true;
		}else if(!((EditText)findViewById(R.id.txtAddress2)).getText().toString().equals(preferences.getString(getString(R.string.ADDRESS2),""))){
			return true;
		}else if(!((EditText)findViewById(R.id.txtSuburb)).getText().toString().equals(preferences.getString(getString(R.string.SUBURD),""))){
			return true;
		}else if(!((EditText)findViewById(R.id.txtPostcode)).getText().toString().equals(preferences.getString(getString(R.string.POSTCODE),""))){
			return true;
		}else if(!((EditText)findViewById(R.id.txtDOB)).getText().toString().equals(preferences.getString(getString(R.string.DOB),""))){
			return true;
		}else{
			Spinner spnState = (Spinner) findViewById(R.id.state_spinner);
			try{
				// The state counts as unchanged when the selected position plus one equals the
				// stored code, which defaults to 1. For example, a stored "4" and a selected
				// position of 3 give 4 == 4.
				if(spnState.getSelectedItemPosition()+1 != Integer.valueOf(preferences.getString(getString(R.string.STATE),"1"))){
					return true;
				}
			}catch(Exception e){
				// an unreadable stored state counts as changed
				return true;
			}
		}
		return false;
	}
	
}
