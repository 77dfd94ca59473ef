/*
 * Checks the intents ShareManager starts through a Robolectric activity whose shadow records each
 * started activity in order. Apps are faked by registering components with SEND filters in the
 * shadow package manager; without them the share calls either fail or open a store page, depending
 * on their last flag. The Facebook test checks that the success callback arrives only after queued
 * main-thread work runs.
 */
package com.draderen.library.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.facebook.android.Facebook;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareManagerTest {

	private Activity activity;
	private ShadowActivity shadow;
	/**
	 * Only the path matters here: the tests compare Uri.fromFile of it with the stream extra and
	 * never read the file.
	 */
	private final File image = new File("/sdcard/oferta.png");

	@Before
	public void setUp() {
		// Each test gets a new activity, so apps installed in one test do not carry over to
		// another.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadow = shadowOf(activity);
	}

	/**
	 * Registers the component and a SEND filter with the DEFAULT category for each MIME type,
	 * which lets intent resolution treat the package as installed and able to take those types.
	 */
	private void install(String packageName, String activityName, String... types) throws Exception {
		ComponentName component = new ComponentName(packageName, activityName);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		for (String type : types) {
			filter.addDataType(type);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	@Test
	public void textEmailAndImageSharesOpenTheChooserOrTheNamedApp() throws Exception {
		assertTrue(ShareManager.sharePlainTextByAnyApp(activity, "Precio del gas", "Compartir"));
		// getNextStartedActivity removes the intent it returns, so each later call reads the next
		// started activity, and null once none is left.
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real share intent, so type and text are checked on that inner
		// intent.
		Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", shared.getType());
		assertEquals("Precio del gas", shared.getStringExtra(Intent.EXTRA_TEXT));

		// The compose component accepts HTML, plain text and images, covering both mail calls
		// below.
		install("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail", "text/html", "text/plain", "image/*");
		String[] to = {"cliente@example.com"};
		// The activity is addressed by explicit component, with recipients, subject and the image
		// Uri as extras.
		assertTrue(ShareManager.sharePlainTextAndImageEmailByGmail(activity, to, "Asunto", "Hola", image, false));
		Intent mail = shadow.getNextStartedActivity();
		assertEquals("com.google.android.gm.ComposeActivityGmail", mail.getComponent().getClassName());
		assertEquals("cliente@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Asunto", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.fromFile(image), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		assertTrue(ShareManager.shareHtmlTextEmailByGmail(activity, to, "Asunto", "<b>Hola</b>", false));
		mail = shadow.getNextStartedActivity();
		assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
		// The HTML extra comes back as styled text without its tags; trim removes whitespace left
		// around it by that conversion.
		assertEquals("Hola", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());

		// Twitter wins over TweetDeck; the tweet travels with the image
		install("com.tweetdeck.app", "com.tweetdeck.app.Compose", "image/*", "text/plain");
		install("com.twitter.android", "com.twitter.android.PostActivity", "image/*", "text/plain");
		// The preferred package is registered last, so registration order is not what makes it
		// win.
		assertTrue(ShareManager.shareImageByTwitter(activity, image, "Oferta", false));
		Intent tweet = shadow.getNextStartedActivity();
		assertEquals("com.twitter.android.PostActivity", tweet.getComponent().getClassName());
		assertEquals("Oferta", tweet.getStringExtra(Intent.EXTRA_TEXT));

		assertTrue(ShareManager.shareImageByAnyApp(activity, image, "Enviar"));
		// No app is named here, so the send intent is again wrapped in a chooser.
		Intent any = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", any.getType());
		assertEquals(Uri.fromFile(image), any.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void missingAppsFallBackToTheStorePage() {
		// With no matching app in this test and the fallback flag true, the call still returns
		// true and starts a VIEW intent for the store URL.
		assertTrue(ShareManager.sharePlainTextByWhatsapp(activity, "Hola", true));
		Intent store = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(ShareManager.WHATSAPP_GOOGLEPLAY_URL, store.getDataString());

		assertTrue(ShareManager.shareImageByInstagram(activity, image, "Hola", true));
		assertEquals(ShareManager.INSTAGRAM_GOOGLEPLAY_URL, shadow.getNextStartedActivity().getDataString());

		// No mail app is registered and the fallback flag is false, so the call returns false and
		// starts no activity.
		assertFalse(ShareManager.sharePlainTextEmailByGmail(activity, null, null, "Hola", false));
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void facebookPostReachesTheListener() {
		final List<String> results = new ArrayList<String>();
		FacebookShareManagerListener listener = new FacebookShareManagerListener() {
			public void shareManagerFacebookSuccess() {
				results.add("ok");
			}

			public void shareManagerFacebookError(String description) {
				results.add(description);
			}
		};
		FacebookLink link = new FacebookLink();
		link.name = "Web";
		link.value = "DISA";
		link.link = "https://example.com";
		Vector<FacebookLink> links = new Vector<FacebookLink>();
		links.add(link);

		ShareManager.shareByFacebook(activity, new Facebook("app"), listener, "Título", "https://example.com",
				"Texto", "https://example.com/i.png", null, links);
		// Nothing is reported while the call returns, so the result has to come from work queued
		// on the main thread.
		assertTrue(results.isEmpty());
		// Running the queued main-thread tasks delivers the single success callback.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[ok]", results.toString());
	}
}
