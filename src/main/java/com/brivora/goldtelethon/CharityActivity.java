/*
 * Shows the details of one charity whose id arrives as the "charity_id" intent extra. When online,
 * loadCharity hides the content, shows a cancelable wait dialog and starts an AsyncInvokeURLTask;
 * its callback reveals the content and passes the JSON to displayView. displayView fills the
 * title, renders the description in a WebView, wires the donate button to open WebActivity with a
 * built donation link, and adds one clickable row per appeal. The bDone flag ties the task
 * callback to the dialog's dismiss listener, so only a dismissal before the data arrives closes
 * the screen.
 */
package com.brivora.goldtelethon;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivora.goldtelethon.AsyncInvokeURLTask.OnPostExecuteListener;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CharityActivity extends Activity {

	/**
	 * A single toast is reused for every message; callers set its text just before each show.
	 */
	Toast toast;
	/**
	 * Written only by the task callback and read by the wait dialog's dismiss listener.
	 */
	boolean bDone=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_charity);
		
		// The initial text is overwritten by each later setText call.
		toast = Toast.makeText(this, R.string.error_UnknowError, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		
		loadCharity();
		
	}
	private void loadCharity() {
		if (Define.isOnline(this)){				
					final Dialog myProgress = new Dialog(CharityActivity.this, R.style.SplashScreen);
					myProgress.setContentView(R.layout.wait_screen);
					// Being cancelable lets the back key dismiss the dialog, which fires the
					// listener below.
					myProgress.setCancelable(true);
					
					// Stays hidden until the task callback makes it visible again.
					findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
					myProgress.setOnDismissListener(new OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								dialog.dismiss();
								// leave the screen if the wait dialog is closed before the data arrived
								if(!bDone){
									finish();
								}	
							}
						});
					
					
					myProgress.show();


				// The request carries one parameter, the charity id taken from the launching
				// intent.
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("charity_id", getIntent().getStringExtra("charity_id")));
				try{ 
					AsyncInvokeURLTask task = new AsyncInvokeURLTask(R.string.ws_getCharityDetails, nameValuePairs, true, this, new OnPostExecuteListener() {

						@Override
						public void onPostExecute(JSONObject result) {
							// This must be set before dismiss(), because dismiss() runs the
							// listener, which would otherwise finish the activity.
							bDone = true;
							myProgress.dismiss();
							findViewById(android.R.id.content).setVisibility(View.VISIBLE);
							
							try {
								// If displayView throws, for example when a description key is
								// absent, the error toast is shown and the screen closes.
								displayView(result);
								Log.v("Debug", result.toString());
							}
							catch(Exception e){
								e.printStackTrace();
								toast.setText(R.string.error_UnknowError);
								toast.show();
								finish();						
							}
							
						}
					}
					); 
					task.execute();
				} 
				catch(Exception e){
					// This is reached only if building or starting the task throws.
					e.printStackTrace();
					toast.setText(R.string.error_UnknowError);
					toast.show();
				}
				
		}
		
		else
		{
			// When offline, no request is made and the activity stays open.
			toast.setText(R.string.error_ConnectionError);
			toast.show();
		}
		
	}
	/**
	 * getString throws JSONException for a missing description or logo URL, and that propagates to
	 * the callback's catch; a missing title is swallowed below.
	 */
	private void displayView(final JSONObject json) throws Exception{
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The title and analytics view sit in their own try, so a missing charity_name does not
		// stop the rest of the layout.
		try{
			((TextView)findViewById(R.id.lbl_title)).setText(json.getString("charity_name")); //set Title
			Tracker myDefault = Define.GAI.getDefaultTracker();
			myDefault.sendView(json.getString("charity_name"));
		}
		catch(Exception e){}
		
		findViewById(R.id.img_share).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					Define.showSharingMenu(CharityActivity.this);
				}
				catch(Exception e){
					e.printStackTrace();
					toast.setText(getString(R.string.error_UnknowError));
					toast.show();
				}
				
				
			}
		});
		
		//load description
		String html="";
		// Only this charity id gets its logo floated at the left of the description text.
		if ( getIntent().getStringExtra("charity_id").equals("142") ){
			
			if (Define.isLargeScreen(this)){
				Log.v("Debug", "Large Screen");
				// The large layout uses a 22px font, and its logo may grow to 180px inside a box
				// styled at 70px.
				html = "<html><body style=\"font-size:22px; line-height:27px; font-family:Helvetica; background-color:#ffffff\"><div style=\"border:2px solid #fff;float:left;margin:2px 11px 7px 11px; width: 70px; height: 70px; background: white; display: table;\"><div style=\"display:table-cell; vertical-align: middle; text-align: center;\"><img src=\""
						+json.getString("charity_logo_url")+"\" style=\"max-width: 180px; max-height: 180px;\"/></div></div>"+json.getString("charity_description")+"</body></html>";	
			}
			else{
				html = "<html><body style=\"font-size:13px; line-height:18px; font-family:Helvetica; background-color:#ffffff\"><div style=\"border:2px solid #fff;float:left;margin:2px 14px 7px 14px; width: 70px; height: 70px; background: white; display: table;\"><div style=\"display:table-cell; vertical-align: middle; text-align: center;\"><img src=\""
						+json.getString("charity_logo_url")+"\" style=\"max-width: 70px; max-height: 70px;\"/></div></div>"+json.getString("charity_description")+"</body></html>";
			}
			
			
		}
		else if (Define.isLargeScreen(this)){
			Log.v("Debug", "Large Screen");
			html = "<html><body style=\"font-size:22px; line-height:27px; font-family:Helvetica; background-color:#ffffff\">"+json.getString("charity_description")+"</body></html>";
		}
		
		else {
			html = "<html><body style=\"font-size:13px; line-height:18px; font-family:Helvetica; background-color:#ffffff\">"+json.getString("charity_description")+"</body></html>";			
		}
		
		
		String mime        = "text/html";
		String encoding    = "utf-8";
		// JavaScript is enabled before the description HTML is loaded with a null base URL.
		final WebView myWebView = (WebView) findViewById(R.id.webview);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.loadDataWithBaseURL(null, html, mime, encoding, null);
		
		//....Load Donate button........
		Button btnDonate = (Button)findViewById(R.id.btn_donate);
		// setTextSize(float) uses scaled pixels, so this is 24sp.
		if (Define.isLargeScreen(this)) btnDonate.setTextSize(24);
		btnDonate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					if(Define.isOnline(CharityActivity.this)){
						// For example, with a stored token "abc" the link gets the charity id,
						// then the referrer, then "&user_token=abc", then the key, the tracking
						// fields with the URI-encoded charity name, and the success flag. Without
						// a stored token the user_token part is left out.
						String link = "https://donate.example/donate?charity_id=" + getIntent().getStringExtra("charity_id");
						link += "&referrer=sampleapp";
						if(!"".equals(preferences.getString(getString(R.string.USER_TOKEN), ""))) link +="&user_token="+preferences.getString(getString(R.string.USER_TOKEN), "");
						link +="&app_key=YOUR_APP_KEY&utm_source=sample+app&utm_medium=app&utm_term="+Uri.encode(json.getString("charity_name"))+"&utm_campaign=donate";
						link +="&native_success_screen=true";
						// Each donate tap records one event, with value 1, labelled with the
						// charity name.
						Define.gaTracker.sendEvent("Donation", "Charity", json.getString("charity_name"), 1L);
						Intent browserIntent = new Intent( CharityActivity.this, WebActivity.class);
						browserIntent.putExtra("web_link", link);
						browserIntent.putExtra("target_success", json.getString("charity_name"));
						// The isLower extra is added only below API level 11.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)	 browserIntent.putExtra("isLower",true);
						startActivity(browserIntent);
					}
					else{
						toast.setText(R.string.error_ConnectionError);
						toast.show();
					}
				}
				catch(JSONException e){
					toast.setText(getString(R.string.error_UnknowError));
					toast.show();

					e.printStackTrace();
				}
			}
		});
		
		// Any exception in this block hides the whole appeal section.
		try{
			// This is a case-insensitive exact match on the whole name, which changes the section
			// heading.
			if (json.getString("charity_name").toLowerCase().equals("our kids"))
				((TextView)findViewById(R.id.lbl_appeal_title)).setText("Kids");
	
			//load Appeal list
			JSONArray appealList = json.getJSONArray("appeals");
			// An empty appeals array also hides the section.
			if (appealList.length()>0){
				for (int i=0; i<appealList.length(); i++){
					final JSONObject aAppeal = appealList.getJSONObject(i);

					// Each row is inflated without a parent and appended to ll_appeal_list in
					// array order.
					View appealItem = LayoutInflater.from(this).inflate(R.layout.appeal_button_item, null);
					((TextView)appealItem.findViewById(R.id.lbl_appeal_item_name)).setText(aAppeal.getString("appeal_title"));
					
					ImageView img_logo = (ImageView)appealItem.findViewById(R.id.img_logo);
					
					// Image fetching is delegated to the shared loader in Define.
					Define.imageLoader.displayImage(aAppeal.getString("appeal_image_url"), img_logo);
					
					// The id is captured per row, so each listener opens the appeal from its own
					// array entry.
					final String appealID = aAppeal.getString("appeal_id");
					appealItem.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Connectivity is checked again on each tap, because it may have
							// changed since loading.
							if(Define.isOnline(CharityActivity.this)){
								Intent i = new Intent(CharityActivity.this, AppealActivity.class);
								i.putExtra("appeal_id", appealID);
								startActivity(i);
							}
							else{
								toast.setText(R.string.error_ConnectionError);
								toast.show();
							}
							
						}
					});
					((LinearLayout)findViewById(R.id.ll_appeal_list)).addView(appealItem);		
				}				
			}
			else {
				findViewById(R.id.lbl_appeal_title).setVisibility(View.GONE);
				findViewById(R.id.ll_appeal_list).setVisibility(View.GONE);
			}
		}
		catch(Exception e){
			findViewById(R.id.lbl_appeal_title).setVisibility(View.GONE);
			findViewById(R.id.ll_appeal_list).setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.layout.menu_share, menu);
		// Returning true lets the share menu be shown.
		return true;
	}

	
	//share
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Handle item selection
		    switch (item.getItemId()) {
		        // Each share action passes empty text to its Define helper.
		        case R.id.facebook:
		            Define.displayFacebook(this, "");
		            return true;
		            
		        case R.id.twitter:
		            Define.displayTwitter(this, "");
		            return true;
		        // Items other than these two are passed to the default handling.
		        default:
		            return super.onOptionsItemSelected(item);
		    }
		}

}
