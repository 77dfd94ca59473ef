/*
 * Base activity that forwards onStart, onStop and onActivityResult to the listeners supplied by
 * the application, calling super first each time. The list is fetched again on every callback and
 * is empty when the application is not a DraderenApplicationContext or returns null, so such apps
 * run with no forwarding.
 */
package com.draderen.library.activity;

import android.app.Activity;
import android.content.Intent;

import java.util.Collections;
import java.util.List;

/**
 * Base of every screen: hands its lifecycle to the application's default listeners.
 */
public class DraderenActivity extends Activity {

	private List<DraderenActivityListener> listeners() {
		List<DraderenActivityListener> listeners = null;
		if (getApplication() instanceof DraderenApplicationContext) {
			listeners = ((DraderenApplicationContext) getApplication()).getDefaultListeners();
		}
		return listeners != null ? listeners : Collections.<DraderenActivityListener>emptyList();
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (DraderenActivityListener listener : listeners()) {
			listener.onStart(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (DraderenActivityListener listener : listeners()) {
			listener.onStop(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (DraderenActivityListener listener : listeners()) {
			listener.onActivityResult(this, requestCode, resultCode, data);
		}
	}
}
