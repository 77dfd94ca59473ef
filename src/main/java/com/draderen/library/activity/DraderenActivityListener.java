package com.draderen.library.activity;

import android.app.Activity;
import android.content.Intent;

/**
 * What a DraderenActivity hands on of its lifecycle to each of the application's default listeners.
 */
public interface DraderenActivityListener {

	void onStart(Activity activity);

	void onStop(Activity activity);

	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
