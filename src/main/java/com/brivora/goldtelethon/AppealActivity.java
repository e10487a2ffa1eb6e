/*
 * Shows one fundraising appeal fetched from a web service. onCreate prepares a reusable toast and
 * a wait dialog, then loadView posts the appeal and optional charity IDs and passes the JSON reply
 * to displayView. displayView fills in the title, an image or embedded YouTube frame, and the HTML
 * description. Only once the description page finishes loading does its WebViewClient draw the
 * progress thermometer and call setCharities to add donate rows. The bDone flag is shared between
 * the dialog's dismiss listener and the reply callback, so only a dismissal made before the reply
 * arrives closes the screen.
 */
package com.brivora.goldtelethon;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Tracker;
import com.keyes.youtube.OpenYouTubePlayerActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppealActivity extends Activity {
	/**
	 * Wait dialog shown while the request runs; dismissing it finishes the activity unless bDone
	 * is already true.
	 */
	Dialog myProgress;
	/**
	 * Single toast reused for every error message; its text is replaced before each show, so only
	 * one message is visible at a time.
	 */
	Toast toast;
	/**
	 * Set to true by the reply callback; read by the wait dialog's dismiss listener.
	 */
	boolean bDone = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_appeal);
		toast = Toast.makeText(this, R.string.error_UnknowError, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
        // Must exist before loadView, which sets its layout and listener and shows it.
        myProgress = new Dialog(this, R.style.SplashScreen);
        loadView();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * When offline, loadView only shows the connection-error toast, and no request or wait dialog
	 * is made.
	 */
	private void loadView(){
		if (Define.isOnline(this)) {
			myProgress.setContentView(R.layout.wait_screen);
			myProgress.setCancelable(true);
			// Hides the layout until the reply arrives so a half-filled screen is not seen; the
			// reply callback makes it visible again.
			findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
			myProgress.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					dialog.dismiss();
					// Leave the screen if the wait dialog is closed before the details arrived
					if (bDone == false) {
						AppealActivity.this.finish();
					}
				}
			});
			myProgress.show();
			String charityID = getIntent().getStringExtra("charity_id");
			String appealID = getIntent().getStringExtra("appeal_id");
			// Starts with room for appeal_id only. When the intent also carries charity_id, it is
			// replaced by a two-entry list, so the request holds appeal_id plus charity_id. For
			// example, an intent with only appeal_id sends a single pair.
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			if (charityID != null) {
                nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("appeal_id",appealID));
                nameValuePairs.add(new BasicNameValuePair("charity_id",charityID));
            } else {
            	 nameValuePairs.add(new BasicNameValuePair("appeal_id",appealID));
            }
			try {
				AsyncInvokeURLTask task = new AsyncInvokeURLTask(R.string.ws_getAppealDetails,nameValuePairs, true, AppealActivity.this, new AsyncInvokeURLTask.OnPostExecuteListener() {				
					@Override
					public void onPostExecute(JSONObject json) {
						findViewById(android.R.id.content).setVisibility(View.VISIBLE);
						// Must come before dismiss, because dismiss triggers the listener, which
						// would otherwise finish the activity.
						bDone = true;
						myProgress.dismiss();
						// If any key that displayView requires is missing, the error toast is
						// shown and the screen closes.
						try {
							displayView(json);
							Log.v("Debug",json.toString());
						} catch (Exception e) {
							e.printStackTrace();
							toast.setText(R.string.error_UnknowError);
							toast.show();
							finish();
						}
						
					}
				});
				task.execute();
			} catch (Exception e) {
				e.printStackTrace();
				toast.setText(R.string.error_UnknowError);
				toast.show();
			}
		}else{
			toast.setText(R.string.error_ConnectionError);
			toast.show();
		}
	}
	/**
	 * Throws JSONException when appeal_image_url, appeal_title or appeal_description is missing;
	 * loadView's callback catches it.
	 */
	private void displayView(final JSONObject json) throws JSONException{
		findViewById(R.id.img_share).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					Define.showSharingMenu(AppealActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
					toast.setText(getString(R.string.error_UnknowError));
					toast.show();					
				}

			}
		});
	    // Disk-cached, exactly scaled RGB_565 images with no load delay, used for the appeal
	    // image.
	    DisplayImageOptions imgOptions = new DisplayImageOptions.Builder()
        	.resetViewBeforeLoading()
        	.delayBeforeLoading(0)
            .cacheOnDisc()	            
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new SimpleBitmapDisplayer())
            .handler(new Handler())
            .build();
	    String urlString = json.getString("appeal_image_url");
	    final String theName = json.getString("appeal_title"); 
	    ((TextView)findViewById(R.id.appeal_title)).setText(theName);
	    // Reports a screen view named after the appeal title to the analytics tracker.
	    Tracker myDefault = Define.GAI.getDefaultTracker();
	    myDefault.sendView(theName);
	    
	    Log.v("Debug", "Image: " + urlString);
	    
		try {
			// A non-null youtube_video_id switches to the embedded video. Otherwise the image is
			// shown and the video frame and spinner are hidden. The catch branch repeats this
			// image fallback without the display options.
			if (!json.isNull("youtube_video_id")) {
				setVideoFrame(json.getString("youtube_video_id"));
			} else {
				findViewById(R.id.appeal_image).setVisibility(View.VISIBLE);
			    AnotherImageLoader.getInstance_2().displayImage(urlString, (ImageView)findViewById(R.id.appeal_image),imgOptions);
			    findViewById(R.id.progressBarWait).setVisibility(View.GONE);
			    findViewById(R.id.webviewVideo).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			findViewById(R.id.appeal_image).setVisibility(View.VISIBLE);
		    AnotherImageLoader.getInstance_2().displayImage(urlString, (ImageView)findViewById(R.id.appeal_image));
		    findViewById(R.id.progressBarWait).setVisibility(View.GONE);
		    findViewById(R.id.webviewVideo).setVisibility(View.GONE);
		}
	    
	    String html;
	    // Large screens get a bigger font and side margins. The description text is inserted
	    // unchanged into the body as HTML.
	    if (Define.isLargeScreen(this)) {
	    	 html = "<html><body style=\"font-size:22px; line-height:27px; font-family:Helvetica;text-shadow:0px 1px #fff; margin:0px 20px 0px 20px;\">" + json.getString("appeal_description") + "</body></html>";
		} else {
			 html = "<html><body style=\"font-size:13px; line-height:18px; font-family:Helvetica;text-shadow:0px 1px #fff\">" + json.getString("appeal_description") + "</body></html>";
		}
	   

	    
	    String mime = "text/html";
	    String encoding = "utf-8";
	    final WebView myWebView = (WebView) findViewById(R.id.webview);
	    myWebView.getSettings().setJavaScriptEnabled(true);
	    // This client chains the rest of the screen, since the thermometer and charity list are
	    // only built after the description page finishes loading.
	    myWebView.setWebViewClient(new WebViewClient(){
	    	@Override
	    	public void onPageFinished(WebView view, String url) {
	    		final WebView thermometerWebView=(WebView) findViewById(R.id.wv_thermometer);
	    		try {
					// The thermometer appears only when both amounts are present and non-null. For
					// example, target 1000 and raised 250 give the call
					// loadThermometer(1000.0,250.0), because Java prints doubles with a decimal.
					if ((!json.isNull("target_amount")) && (!json.isNull("raised_amount"))) {
						thermometerWebView.setVisibility(View.VISIBLE);
	   					final double target = json.getDouble("target_amount");
	    				final double raised = json.getDouble("raised_amount");	    				
	    				thermometerWebView.loadUrl("file:///android_asset/thermometer_iphone.html");
	    		    	thermometerWebView.getSettings().setJavaScriptEnabled(true);
	    		    	thermometerWebView.setWebViewClient(new WebViewClient(){
	    		    		@Override
	    		    		public void onPageFinished(WebView view, String url) {
	    		    			// The JavaScript call is deferred to this callback so it runs
	    		    			// after the asset page has loaded.
	    		    			thermometerWebView.loadUrl("javascript:loadThermometer("+target + ","+ raised + ")");

	    		    		}
	    		    	});
	   				} else {
						thermometerWebView.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					thermometerWebView.setVisibility(View.GONE);
				}
	    		setCharities(json, theName);
	    		super.onPageFinished(view, url);
	    	}

	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            Log.v("Debug","Link appeal: " + url);
	            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            startActivity(intent);
	            return true;
	        }
	    });
	    myWebView.loadDataWithBaseURL(null, html, mime, encoding, null); 	
	}
	/**
	 * Inflates one row per entry in supported_charities and adds it to ll_charity_list. A row
	 * whose fields fail is skipped, while an empty or missing array hides the whole list.
	 */
	private void setCharities(final JSONObject json, final String theName){
		LayoutInflater inflater;
		try {
			JSONArray charityList = json.getJSONArray("supported_charities");
			if (charityList.length()>0) {
				for (int i = 0; i < charityList.length(); i++) {
					final JSONObject aCharity  = charityList.getJSONObject(i);
					inflater = LayoutInflater.from(AppealActivity.this);   

					View charityItem = inflater.inflate(R.layout.charity_button_item, null);
				 	try {
				 		ImageView img_logo = (ImageView)charityItem.findViewById(R.id.img_logo);		 			
			 			Define.imageLoader.displayImage(aCharity.getString("charity_logo_url"), img_logo);
			 			TextView lblCharityName  = (TextView)charityItem.findViewById(R.id.lbl_charity_item_name);
			 			lblCharityName.setText(aCharity.getString("charity_name"));
			 			Button btnCharityDonate =(Button)charityItem.findViewById(R.id.btn_donate_charity_item);
			 			if (Define.isLargeScreen(this)) {
			 				final float scale = getResources().getDisplayMetrics().density;
			 				// Converts 60dp to pixels with rounding; for example, density 2.0
			 				// gives 60 * 2.0 + 0.5 = 120.5, truncated to 120.
			 				int pixels = (int) (60 * scale + 0.5f);
			 				lblCharityName.setHeight(pixels);
			 				btnCharityDonate.setTextSize(22);
						}
			 			btnCharityDonate.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								try {
									if (Define.isOnline(AppealActivity.this)) {
										SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppealActivity.this);
										// The link carries the row's charity_id, the appeal_id
										// from the launching intent and a referrer, with the user
										// token and tracking parameters appended after.
										String link = "https://donate-portal.example/donate?charity_id=" + aCharity.getString("charity_id") + "&appeal_id=" + getIntent().getStringExtra("appeal_id");
										link = link + "&referrer=charityapp";
										// The stored user token is appended only when it is
										// non-empty.
										if (!"".equals(preferences.getString(getString(R.string.USER_TOKEN), ""))) {
 	    									link = link + "&user_token=" + preferences.getString(getString(R.string.USER_TOKEN), "");
 	    								}										
										// The appeal title is URL-encoded for utm_term; for
										// example, "Winter Appeal" becomes "Winter%20Appeal".
										link = link + "&app_key=YOUR_APP_KEY&utm_source=charity+app&utm_medium=app&utm_term=" + Uri.encode(theName) + "&utm_campaign=donate" + "&native_success_screen=true"; 
										Define.gaTracker.sendEvent("Donation", "Appeal",theName, 1L);
	    								Intent browserIntent = new Intent(AppealActivity.this, WebActivity.class);
	    								browserIntent.putExtra("web_link", link);
	    								browserIntent.putExtra("target_success", theName);
	    								// Devices older than Honeycomb get an extra isLower flag
	    								// for WebActivity.
	    								if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
	    									browserIntent.putExtra("isLower", true);
	    								}
	    								AppealActivity.this.startActivity(browserIntent);
									} else {
										toast.setText(R.string.error_ConnectionError);
										toast.show();
									}
								} catch (Exception e) {
									toast.setText(AppealActivity.this.getString(R.string.error_UnknowError));
									toast.show();
									e.printStackTrace();
								}
							}
						});
			 			LinearLayout ll = (LinearLayout)findViewById(R.id.ll_charity_list);
			 			ll.addView(charityItem);
		 			} catch (Exception e) {
		 				e.printStackTrace();
		 			}	
				}	
			} else {
				findViewById(R.id.ll_charity_list).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			findViewById(R.id.ll_charity_list).setVisibility(View.GONE);
		}
	}
	/**
	 * INVISIBLE rather than GONE hides the image while keeping its layout space, which the video
	 * frame then occupies.
	 */
	private void setVideoFrame(final String videoID) {
		findViewById(R.id.appeal_image).setVisibility(View.INVISIBLE);
		String videoURL = "http://www.youtube.com/embed/" + videoID +"?rel=0&showinfo=0";
		WebView myWebView = (WebView) findViewById(R.id.webviewVideo);
		myWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		myWebView.setVisibility(View.VISIBLE);
		
		String html = "<html><head> <style type=\"text/css\">iframe {position:absolute;  margin-top:0%%; margin-left:0%%}" +
				"body {background-color:#000; margin:0;}</style></head><body><iframe width=\"100%%\" height=\"100%%\"" + " src=" + videoURL +
				" frameborder=\"0\" allowfullscreen></iframe></body></html>";
		String mime = "text/html";
		String encoding = "utf-8";
		myWebView.getSettings().setJavaScriptEnabled(true);
		
		myWebView.loadDataWithBaseURL(null, html, mime, encoding, null); 
		myWebView.setWebViewClient(new WebViewClient(){
     		@Override
     		public void onPageFinished(WebView view, String url) {
     			// Hides the loading spinner once the embedded player page has loaded.
     			findViewById(R.id.progressBarWait).setVisibility(View.GONE);
     		}

     	});
		// A tap on the embedded video opens the native YouTube player
		myWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Log.i("Video", "Video Playing....");
					if (Define.isOnline(AppealActivity.this)) {
						 if (videoID != null && !videoID.trim().equals("")) {                               
		                     Intent lVideoIntent = new Intent(null, Uri.parse("ytv://"+videoID),
			                                                  AppealActivity.this, OpenYouTubePlayerActivity.class);
		                     startActivity(lVideoIntent);                                                        	
	                     }
					} else {
						toast.setText(R.string.error_ConnectionError);
						toast.show();
					}					
				 }    
			    // Returning true consumes every touch, so the embedded iframe never receives taps
			    // itself.
			    return true;
			}

		 });
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.layout.menu_share, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Facebook and Twitter items are handled here; any other item is passed to the superclass,
		// whose result is returned.
		boolean isCatched = false;
		switch (item.getItemId()) {
		case R.id.facebook:
			Define.displayFacebook(this, "");
			isCatched = true;
			break;
		case R.id.twitter:
			Define.displayTwitter(this, "");
			isCatched = true;
			break;

		default:
			isCatched = super.onOptionsItemSelected(item);
			break;
		}
		return isCatched;			
	}

}
