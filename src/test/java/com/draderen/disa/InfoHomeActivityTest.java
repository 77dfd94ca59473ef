/*
 * Robolectric tests of InfoHomeActivity: the version and MID line and the tap that copies the MID,
 * the three share choices, and activity results reaching the Facebook session held by AppContext.
 * share taps the share button, picks an item in the dialog that opens, lets the looper settle and
 * returns the next started activity. The package manager is given activities that accept the share
 * intents, so that those intents resolve. StubServer is started once for the class.
 */
package com.draderen.disa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.draderen.disa.Utils.Utils;
import com.draderen.library.mmm.MMMSavedPreferences;
import com.draderen.library.utils.AlertUtils;
import com.facebook.android.Facebook;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InfoHomeActivityTest {

	@BeforeClass
	public static void startServer() throws IOException {
		StubServer.ensureStarted();
	}

	/**
	 * item is the index in the share dialog: 0 is email, 1 the Facebook post, 2 the plain-text
	 * app, as the tests below use them. Returns null when the choice starts nothing.
	 */
	private static Intent share(InfoHomeActivity info, int item) throws InterruptedException {
		info.findViewById(R.id.btnShare).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
		StartLauncher.settle(200);
		return shadowOf(info).getNextStartedActivity();
	}

	@Test
	public void showsVersionAndMidAndATapCopiesTheMid() {
		InfoHomeActivity info = Robolectric.buildActivity(InfoHomeActivity.class).setup().get();
		String mid = MMMSavedPreferences.getMID(info);
		assertNotNull(mid);
		TextView midView = (TextView) info.findViewById(R.id.txtMID);
		// The whole text must match, including the newline before the MID.
		assertEquals("Versión de la App: 4.1 (60207)\nMID: " + mid, midView.getText().toString());

		midView.performClick();
		// A tap copies only the MID, not the whole line, and confirms with a toast.
		assertEquals(mid, ((ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("MID copiado al portapapeles", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachShareItemShares() throws Exception {
		// AlertUtils keeps its last alert in a static field, which outlives the test (and window) that showed it.
		Field lastAlert = AlertUtils.class.getDeclaredField("alert");
		lastAlert.setAccessible(true);
		// The field is static, so set is called with a null target; it is cleared here before this
		// test shows any share dialog.
		lastAlert.set(null, null);
		// Two activities are registered: one accepting ACTION_SEND of text/plain, and one
		// accepting text/html and text/plain, so the share intents resolve to them.
		IntentFilter tweets = new IntentFilter(Intent.ACTION_SEND);
		tweets.addDataType("text/plain");
		ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(twitter);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(twitter, tweets);
		IntentFilter mails = new IntentFilter(Intent.ACTION_SEND);
		mails.addDataType("text/html");
		mails.addDataType("text/plain");
		ComponentName mail = new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, mails);
		InfoHomeActivity info = Robolectric.buildActivity(InfoHomeActivity.class).setup().get();

		Intent chooser = share(info, 0);
		// The email choice starts a chooser whose wrapped intent is an HTML send that resolves to
		// the mail activity registered above.
		Intent email = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("text/html", email.getType());
		assertEquals(mail, info.getPackageManager().queryIntentActivities(email, 0).get(0).activityInfo.getComponentName());
		String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body, body.contains(info.getString(R.string.shareFB)));
		assertEquals("Te recomiendo esta aplicación", email.getStringExtra(Intent.EXTRA_SUBJECT));

		// Item 1 ends in a success alert rather than a started activity. It is dismissed so that
		// the next share's dialog is the latest one.
		share(info, 1);
		assertEquals("Compartido correctamente", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Item 2 targets the text/plain activity directly by component.
		Intent tweet = share(info, 2);
		assertEquals(twitter, tweet.getComponent());
		assertEquals(info.getString(R.string.shareTW), tweet.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void activityResultsReachTheFacebookSessionThatSharesUse() {
		InfoHomeActivity info = Robolectric.buildActivity(InfoHomeActivity.class).setup().get();
		Intent signIn = new Intent().putExtra("access_token", "token-de-prueba").putExtra("expires_in", "3600");
		// The result arrives with Facebook's default auth request code, and its token and expiry
		// extras must leave the app-wide session valid.
		shadowOf(info).callOnActivityResult(Facebook.DEFAULT_AUTH_ACTIVITY_CODE, Activity.RESULT_OK, signIn);
		assertTrue(((AppContext) info.getApplication()).facebook.isSessionValid());
	}
}
