package com.brivora.goldtelethon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsTheSplashThenTheCharityList() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.showingSplash);
		ShadowLooper.idleMainLooper(MainActivity.SPLASH_TIME, TimeUnit.MILLISECONDS);
		assertFalse(activity.showingSplash);
		Fragment list = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(list instanceof SearchActivity);
		assertTrue(list.isAdded());
	}
}
