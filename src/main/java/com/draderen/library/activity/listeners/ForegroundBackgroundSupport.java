package com.draderen.library.activity.listeners;

import android.app.Activity;
import android.content.Intent;

import com.draderen.library.activity.DraderenActivityListener;

/**
 * Counts the app's started screens and tells its listener when the last one stops (the app goes
 * to the background) and when one starts again (back to the foreground). The app counts as in the
 * foreground at launch; a screen stopped to be recreated (rotation) does not count.
 */
public class ForegroundBackgroundSupport implements DraderenActivityListener {

	public interface ForegroundBackgroundListener {
		void onAppToBackground();

		void onAppToForeground();
	}

	private final ForegroundBackgroundListener listener;
	private int startedActivities = 0;
	private boolean inBackground = false;

	public ForegroundBackgroundSupport(ForegroundBackgroundListener listener) {
		this.listener = listener;
	}

	@Override
	public void onStart(Activity activity) {
		startedActivities++;
		if (inBackground) {
			inBackground = false;
			listener.onAppToForeground();
		}
	}

	@Override
	public void onStop(Activity activity) {
		if (startedActivities > 0) {
			startedActivities--;
		}
		if (startedActivities == 0 && !activity.isChangingConfigurations()) {
			inBackground = true;
			listener.onAppToBackground();
		}
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}
}
