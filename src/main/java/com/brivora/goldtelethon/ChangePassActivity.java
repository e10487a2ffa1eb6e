/*
 * Screen where a signed-in user changes their password. The submit button, or the Go action on the
 * confirm field, runs changePass, which checks connectivity, non-empty fields and the new-password
 * rules. It then shows a non-cancellable wait dialog and posts the old and new passwords with the
 * stored user token through an AsyncInvokeURLTask. The listener dismisses the dialog and either
 * confirms and closes the screen or shows the server's errors.
 */
package com.brivora.goldtelethon;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import com.brivora.goldtelethon.AsyncInvokeURLTask.OnPostExecuteListener;

public class ChangePassActivity extends Activity {
	
	public static final int TERM_ID = 0;
	
	Toast toast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_changepass);
		
		// One centered toast is reused for all feedback, so a new message replaces the current
		// text instead of queuing another toast.
		toast = Toast.makeText(this, R.string.error_UnknowError, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);

		loadView();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Define.GAI.getDefaultTracker().sendView("Change Password");
	}
	
	private void loadView()
	{
		Button btn = (Button) findViewById(R.id.btn_cancel);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btn = (Button) findViewById(R.id.btn_submit);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changePass();
			}
		});
		
		EditText txt = (EditText) findViewById(R.id.txtConfirmNewPassword);
		txt.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView arg0, int action, KeyEvent event) {
				boolean handle = false;
				// Only the Go IME action submits. Other actions return false and fall through to
				// default handling.
				if (action == EditorInfo.IME_ACTION_GO) {
					changePass();
					handle = true;
				}
				return handle;
			}
		});
	}
	
	private void changePass()
	{
		try
		{
			// When offline, only a connection error is shown and nothing is sent.
			if(Define.isOnline(this))
			{
				String errorMsm = "";
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				String oldPass = ((TextView) findViewById(R.id.txtOldPassword)).getText()
						.toString();
				String newPass = ((TextView) findViewById(R.id.txtNewPassword)).getText()
						.toString();
				String confirmNewPass = ((TextView) findViewById(R.id.txtConfirmNewPassword)).getText()
						.toString();
				if(oldPass.length() != 0 && newPass.length() != 0 && confirmNewPass.length() != 0)
				{
					errorMsm += isValidPass(newPass, confirmNewPass);
					if(!errorMsm.isEmpty())
					{
						toast.setText(errorMsm);
						toast.show();
					}
					else
					{
						// The dialog cannot be cancelled, so the user stays blocked until the
						// listener dismisses it.
						final Dialog myProgress = new Dialog(this, R.style.SplashScreen);
						myProgress.setContentView(R.layout.wait_screen);
						myProgress.setCancelable(false);
						myProgress.show();
						
						ArrayList<NameValuePair> input = new ArrayList<NameValuePair>(3);
						input.add(new BasicNameValuePair("old_password", oldPass));
						input.add(new BasicNameValuePair("new_password", newPass));
						// An empty token is sent if none is stored, and the server's reply decides
						// the outcome.
						input.add(new BasicNameValuePair("user_token", prefs.getString(getString(R.string.USER_TOKEN), "")));
						
						try {
							AsyncInvokeURLTask getData = new AsyncInvokeURLTask(R.string.ws_changePass, input, true, this,
									new OnPostExecuteListener() {
										@Override
										public void onPostExecute(JSONObject result) {
											myProgress.dismiss();
											try {
												// A null result from a failed request, or a missing
												// success key, throws here and lands in the catch,
												// which shows the change-password error.
												if (result.getBoolean("success")) {
													toast.setText(getString(R.string.mess_ChangePassSuccess));
													toast.show();
													finish();
												} else {
													Define.displayError(result.getJSONArray("errors"), ChangePassActivity.this);
												}
											} catch (Exception e) {
												e.printStackTrace();
												toast.setText(getString(R.string.error_ChangePassError));
												toast.show();
											}
										}
									});
							getData.execute();
						} catch (Exception e) {
							e.printStackTrace();
							toast.setText(getString(R.string.error_UnknowError));
							toast.show();
						}
					}
				}
				else
				{
					toast.setText(getString(R.string.error_InputEmpty));
					toast.show();
				}
			}
			else
			{
				toast.setText(R.string.error_ConnectionError);
				toast.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			toast.setText(getString(R.string.error_UnknowError));
			toast.show();
		}
	}
	
	/**
	 * Returns an empty string when the password is valid; otherwise it returns one message ending
	 * in a newline. Length is checked first, so a password under 4 characters gets the
	 * invalid-password message without the match check. For example, abc fails on length, while
	 * abcd with the confirmation abce fails on mismatch.
	 */
	private String isValidPass(String pass, String confirmPass)
	{
		String result = "";
		if (pass.length() >= 4) {
			if (!pass.contentEquals(confirmPass)) {
				Log.v("Debug", "Passwords do not match");
				result = getString(R.string.error_PasswordNotMatch) + "\n";
			}
		}
		else
		{
			result = getString(R.string.error_InvalidPassword) + "\n";
		}
		return result;
	}
}
