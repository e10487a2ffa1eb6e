package com.keyes.youtube;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the YouTube player activity, a video renderer that is not rebuilt here: it shows
 * the id of the video that it was opened for ("ytv://ID") and plays nothing.
 */
public class OpenYouTubePlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Video " + getIntent().getData().getHost());
		setContentView(text);
	}
}
