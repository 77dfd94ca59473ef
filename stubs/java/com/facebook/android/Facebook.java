package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the old Facebook Android SDK session (com.facebook.android.Facebook), a sign-in
 * service that cannot be had here. authorize opens a session at once and dialog completes at once,
 * each through its DialogListener; nothing is sent anywhere.
 */
public class Facebook {

	public interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	private static final long SESSION_LENGTH = 60L * 60L * 1000L;

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;
	private int posts = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = appId + "-" + System.currentTimeMillis();
		accessExpires = System.currentTimeMillis() + SESSION_LENGTH;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(SESSION_LENGTH / 1000));
		listener.onComplete(values);
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (!isSessionValid()) {
			listener.onFacebookError(new FacebookError("No valid session for " + action));
			return;
		}
		Bundle values = new Bundle();
		values.putString("post_id", appId + "_" + (++posts));
		listener.onComplete(values);
	}
}
