/*
 * Shows the splash layout and passes any push extras to MMM. After SPLASH_DELAY milliseconds
 * (1500), it opens the main screen and finishes itself, so Back does not return here.
 */
package com.draderen.disa.SplashScreen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.draderen.disa.DisaAppActivity;
import com.draderen.disa.R;
import com.draderen.library.activity.DraderenActivity;
import com.draderen.library.mmm.MMM;

/**
 * Launcher and MMM's default screen for notifications: shows the logo, then opens the main screen.
 */
public class SplashScreen extends DraderenActivity {

	static final long SPLASH_DELAY = 1500;

	/**
	 * Bound to the main looper, so openMain runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable openMain = new Runnable() {
		@Override
		public void run() {
			startActivity(new Intent(SplashScreen.this, DisaAppActivity.class));
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		MMM.getInstance().checkPushInIntentExtras(getIntent().getExtras());
		handler.postDelayed(openMain, SPLASH_DELAY);
	}

	@Override
	protected void onDestroy() {
		// Removing the pending runnable stops the main screen from opening after the splash has
		// already been closed.
		handler.removeCallbacks(openMain);
		super.onDestroy();
	}
}
