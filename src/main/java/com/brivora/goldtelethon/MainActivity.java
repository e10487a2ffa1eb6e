package com.brivora.goldtelethon;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The launcher: shows the splash while the charity list (SearchActivity) loads beneath it, and
 * leads through its menu to the donor's account screens.
 */
public class MainActivity extends FragmentActivity {

	static final int SPLASH_TIME = 2000;

	/** While true, SearchActivity shows no wait dialog of its own. */
	boolean showingSplash = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			final Dialog splash = new Dialog(this, R.style.SplashScreen);
			splash.setContentView(R.layout.splash_screen);
			splash.setCancelable(false);
			splash.show();
			showingSplash = true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					splash.dismiss();
					showingSplash = false;
				}
			}, SPLASH_TIME);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new SearchActivity()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.layout.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.receipts:
			startActivity(new Intent(this, ReceiptActivity.class));
			return true;
		case R.id.change_password:
			startActivity(new Intent(this, ChangePassActivity.class));
			return true;
		case R.id.update_details:
			startActivity(new Intent(this, UpdateDetailsActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
