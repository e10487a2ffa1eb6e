package com.brivora.goldtelethon;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Thanks the donor once the donation portal reports success, and reports the donation, with the
 * portal's success link, to analytics.
 */
public class SuccessActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_success);
		Define.gaTracker.sendEvent("Donation", "Success", getIntent().getStringExtra("link"), 1L);
		Define.GAI.getDefaultTracker().sendView("Success View");
	}
}
