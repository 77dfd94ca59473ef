/*
 * Listener that passes every activity result, whatever its request code, to authorizeCallback of
 * the Facebook object given at construction; its start and stop callbacks do nothing.
 */
package com.draderen.library.activity.listeners;

import android.app.Activity;
import android.content.Intent;

import com.draderen.library.activity.DraderenActivityListener;
import com.facebook.android.Facebook;

/**
 * Hands each screen's activity results to the Facebook session, which takes the sign-in answers.
 */
public class FacebookSupport implements DraderenActivityListener {

	private final Facebook facebook;

	public FacebookSupport(Facebook facebook) {
		this.facebook = facebook;
	}

	@Override
	public void onStart(Activity activity) {
	}

	@Override
	public void onStop(Activity activity) {
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Reached after the activity's own super.onActivityResult, through DraderenActivity.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
}
