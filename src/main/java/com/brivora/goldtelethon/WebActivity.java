/*
 * Shows a web page in a WebView behind a waiting dialog and watches loaded URLs for a callback URL
 * that uses the app's referer scheme. A "success" host adds the "target_success" extra to the push
 * tags, refreshes user info when the URL's user_token differs from the stored one, then opens
 * SuccessActivity with the link. A "cancel" host refreshes user info the same way and closes.
 * Other URLs carrying user_token are remembered in tempToken, which onBackPressed uses for the
 * same refresh. On pre-Honeycomb devices flagged "isLower", the link opens in an external browser
 * instead, and the callback arrives later as an intent handled by onNewIntent and
 * loadForLowerVersion.
 */
package com.brivora.goldtelethon;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.urbanairship.push.PushManager;

import java.util.Set;

public class WebActivity extends Activity {

	Toast toast;
	/**
	 * Latest user_token seen in a non-callback URL; stays empty until such a URL loads, and
	 * onBackPressed compares it with the stored token.
	 */
	String tempToken = "";
	/**
	 * Set once a page finishes loading, so dismissing the wait dialog afterwards does not close
	 * the activity.
	 */
	boolean bDone = false;
	/**
	 * Marks that onCreate handed the link to the external browser, so onResume can close the
	 * activity when the user comes back without a callback.
	 */
	boolean bCreated = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_webview);
		// One Toast is reused for every error, with its text swapped by setText before each show.
		toast = Toast.makeText(this, R.string.error_UnknowError, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);

		try{
			if (getIntent().getStringExtra("web_link") != null){
				if(getIntent().getBooleanExtra("isLower", false) && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
					bCreated = true;
					successLink = getIntent().getStringExtra("web_link");
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("web_link")));
					browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(browserIntent);
					return;
				}
				loadView(getIntent().getStringExtra("web_link"));
			}else{
				// Without a "web_link" extra the activity expects to be opened by a callback URI;
				// if there is no data, getScheme throws and the catch below shows the error and
				// finishes.
				Uri data = getIntent().getData();
				String scheme = data.getScheme();
				Log.v("Debug", "Web open scheme " + scheme);

				if (scheme.contains(getString(R.string.app_referer))){
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
						loadForLowerVersion(getIntent());
					}	
				}			
			}
		}catch (Exception ex){
			toast.setText(getString(R.string.error_UnknowError));
			toast.show();
			ex.printStackTrace();
			finish();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		try{
			Log.v("Debug", "Load View");
			Log.v("Debug", "Load View Success: " + getIntent().getStringExtra("target_success"));
			Uri data = intent.getData();
			String scheme = data.getScheme();
			Log.v("Debug", "Web open scheme " + scheme);
					
			if (scheme.contains(getString(R.string.app_referer))){
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
					loadForLowerVersion(intent);
				}	
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		// setIntent runs last, so loadForLowerVersion above still reads "target_success" from the
		// intent that first started this activity.
		super.onNewIntent(intent);
		setIntent(intent);
	}
	
	@Override
	protected void onResume()
	{
		try{
			Log.v("Debug", "Resume View");
			Uri data = getIntent().getData();
			// onNewIntent runs before onResume, so a returning callback intent carries data and is
			// not closed here; a plain return from the browser has no data and finishes.
			if (bCreated && data == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
				finish();
			}
		}catch (Exception e){
			e.printStackTrace();
			finish();
		}
		super.onResume();
	}
	
	
	/**
	 * Handles a callback URI delivered as an intent on pre-Honeycomb devices, with the same
	 * success and cancel steps as onLoadResource in loadView.
	 */
	private void loadForLowerVersion(Intent intent){
		
		try{
			final Uri data = intent.getData();

			final WebView webview = (WebView) findViewById(R.id.webview);
			String scheme = data.getScheme();
			String host = data.getHost();

			Log.v("Debug", "Web open scheme " + data.toString());


			if (scheme.contains(getString(R.string.app_referer))){
				webview.setVisibility(View.GONE);
				Log.v("Debug", "Web open host " + host);
				
				// "success" matches any host containing that word, while "cancel" below must equal
				// the host ignoring case.
				if (host.contains("success")){
					final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

					String user_token = data.getQueryParameter("user_token");
					Log.v("Debug", "Web Resume token received");
					if (getIntent().getStringExtra("target_success") != null){
						// Adds the tag to the current tag set and writes the whole set back.
						Set<String> tags = PushManager.shared().getTags();
						tags.add(getIntent().getStringExtra("target_success"));
						PushManager.shared().setTags(tags);
					}


					final Intent successIntent = new Intent(this, SuccessActivity.class);
					// When the token differs from the stored one, SuccessActivity starts only
					// after loadUserInfo runs its callback; otherwise it starts at once.
					if (!user_token.equals(sp.getString(getString(R.string.USER_TOKEN), ""))){					
						Define.loadUserInfo(user_token, this, new Runnable(){
							@Override
							public void run() {
								successIntent.putExtra("link", data.toString());
								startActivity(successIntent);								
								webview.setVisibility(View.GONE);
								finish();
							}
						});					
					}else{
						successIntent.putExtra("link", data.toString());
						startActivity(successIntent);								
						webview.setVisibility(View.GONE);
						finish();
					}
				}
				else if (host.equalsIgnoreCase("cancel")){
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

					String user_token = data.getQueryParameter("user_token");
					Log.v("Debug", "Web Resume token received");
					if (user_token != null){
						if (!user_token.equals(sp.getString(getString(R.string.USER_TOKEN), ""))){
							// When offline, the stored user info is left unchanged and the
							// activity closes after a connection error toast.
							if (Define.isOnline(this)){
								Define.loadUserInfo(user_token, this, new Runnable(){
									@Override
									public void run() {
										finish();
									}
								});					
							}else{
								toast.setText(R.string.error_ConnectionError);
								toast.show();
								finish();
							}
						}else{
							finish();
						}
					}else{
						finish();
					}
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
			finish();
		}		
	}

	/**
	 * Holds the link handed to the external browser in onCreate.
	 */
	String successLink = "";
	@Override
	public void onBackPressed()
	{
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		// Back closes the activity, but when tempToken differs from the stored token it first
		// refreshes user info and finishes in the callback.
		if (!tempToken.equals(sp.getString(getString(R.string.USER_TOKEN), ""))){
			if (Define.isOnline(this)){
				Define.loadUserInfo(tempToken, this, new Runnable(){
					@Override
					public void run() {
						finish();
					}
				});					
			}else{
				toast.setText(R.string.error_ConnectionError);
				toast.show();
				finish();
			}
		}else{
			finish();
		}		
	}

	/**
	 * Loads the link with JavaScript enabled and reacts to callback URLs through the WebViewClient
	 * below.
	 */
	private void loadView(String link){
		Log.v("Debug", "Web Create :" + link);
		final Dialog myProgress = new Dialog(this, R.style.SplashScreen);
		myProgress.setContentView(R.layout.wait_screen);
		myProgress.setCancelable(true);
		myProgress.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				dialog.dismiss();
				// Cancelling the dialog before any page finishes loading closes the whole
				// activity.
				if (!bDone)
					finish();
			}
		});
		myProgress.show();
		try{
			final WebView webview = (WebView) findViewById(R.id.webview);

			webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			webview.loadUrl(link);
			webview.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
					// Any SSL error cancels that load instead of proceeding.
					handler.cancel();

				}

				// Called for every resource URL, including the callback URL, which is why the
				// callback is detected here rather than in a URL override.
				@Override
				public void onLoadResource(WebView view, String url)
				{


					try{
						Uri data = Uri.parse(url);
						String host = data.getHost();

						Log.v("Debug", "Web open scheme " + url);

						if (url.contains(getString(R.string.app_referer) + "://")){
							webview.setVisibility(View.GONE);
							Log.v("Debug", "Web open host " + host);
							if (host.contains("success")){
								final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(WebActivity.this);

								String user_token = data.getQueryParameter("user_token");
								Log.v("Debug", "Web Resume token received");
								if (getIntent().getStringExtra("target_success") != null){
									Set<String> tags = PushManager.shared().getTags();
									tags.add(getIntent().getStringExtra("target_success"));
									PushManager.shared().setTags(tags);
								}


								final Intent successIntent = new Intent(WebActivity.this, SuccessActivity.class);
								if (!user_token.equals(sp.getString(getString(R.string.USER_TOKEN), ""))){					
									Define.loadUserInfo(user_token, WebActivity.this, new Runnable(){
										@Override
										public void run() {
											successIntent.putExtra("link", url);
											startActivity(successIntent);								
											webview.setVisibility(View.GONE);
											finish();
										}
									});					
								}else{
									successIntent.putExtra("link", url);
                                    startActivity(successIntent);
									webview.setVisibility(View.GONE);
									finish();
								}
							}
							else if (host.equalsIgnoreCase("cancel")){
								SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(WebActivity.this);



								String user_token = data.getQueryParameter("user_token");
								Log.v("Debug", "Web Resume token received");
								if (user_token != null){
									if (!user_token.equals(sp.getString(getString(R.string.USER_TOKEN), ""))){
										if (Define.isOnline(WebActivity.this)){
											Define.loadUserInfo(user_token, WebActivity.this, new Runnable(){
												@Override
												public void run() {
													finish();
												}
											});					
										}else{
											toast.setText(R.string.error_ConnectionError);
											toast.show();
											finish();
										}
									}else{
										finish();
									}
								}else{
									finish();
								}
							}
						}else{
							// Remember the latest token seen so onBackPressed can refresh the user info
							if (data.isHierarchical() && data.getQueryParameter("user_token") != null){
								String user_token = data.getQueryParameter("user_token");
								Log.v("Debug", "Web Resume token received");
								if (user_token != null)
									if (!user_token.equals(tempToken))
										tempToken = user_token;
							}
						}
						// Runs on every resource load and only warns; loading continues while
						// offline.
						if (!Define.isOnline(WebActivity.this)){
							toast.setText(R.string.error_ConnectionError);
							toast.show();
						}
					}catch (Exception ex){
						ex.printStackTrace();
						// Dismissing while bDone is still false also triggers finish through the
						// dismiss listener.
						myProgress.dismiss();
						finish();
					}


					super.onLoadResource(view, url);

				}

				@Override
				public void onPageFinished(WebView view, String url)
				{
					findViewById(android.R.id.content).setVisibility(View.VISIBLE);

					// Set before dismiss so the dismiss listener sees it and keeps the activity
					// open.
					bDone = true;
					myProgress.dismiss();
				}        
			});
		}catch(Exception e){
			myProgress.dismiss();
			toast.setText(getString(R.string.error_UnknowError));
			toast.show();
			e.printStackTrace();
			finish();
		}

	}
}
