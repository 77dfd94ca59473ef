package com.draderen.disa.Utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;

import com.draderen.disa.AppContext;
import com.draderen.library.lottusse.Lottusse;

import org.json.JSONObject;

/**
 * Static helpers shared by the app's screens and its web-service client.
 */
public class Utils {

	// ---- Web services: addresses, parameters, SOAP names, card, timeouts ----


	// ---- Screens: typefaces, tracking, sharing, images, push screen data ----

	/**
	 * No analytics SDK is in the app: every tracked event, screen and campaign is logged under this tag.
	 */
	private static final String TRACKING_TAG = "DisaTracking";

	public static Typeface getTextTypeface(Context context) {
		return Typeface.SANS_SERIF;
	}

	public static Typeface getTitleTypeface(Context context) {
		return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
	}

	public static Typeface getButtonTypeface(Context context) {
		return Typeface.DEFAULT_BOLD;
	}

	public static Typeface getDetailTitleTypeface(Context context) {
		return Typeface.create(Typeface.SERIF, Typeface.BOLD);
	}

	public static void trackEvent(String category, String action, String label) {
		trackEventWithValue(category, action, label, -1);
	}

	public static void trackEvent(String category, String action, String label, long value) {
		trackEventWithValue(category, action, label, value);
	}

	/**
	 * A negative value means the event has none.
	 */
	public static void trackEventWithValue(String category, String action, String label, long value) {
		Log.i(TRACKING_TAG, "event " + category + " / " + action + " / " + label + (value < 0 ? "" : " = " + value));
	}

	public static void trackScreen(String name) {
		Log.i(TRACKING_TAG, "screen " + name);
	}

	public static void trackView(String name) {
		Log.i(TRACKING_TAG, "view " + name);
	}

	public static void trackCampaign(String campaign, String source, String medium) {
		Log.i(TRACKING_TAG, "campaign " + campaign + " / " + source + " / " + medium);
	}

	private static String getConfigString(String... path) {
		return Lottusse.getInstance().getGlobalStructuredContent("config").getString(path);
	}

	public static String getShareTitle() {
		return getConfigString("share", "title");
	}

	public static String getShareLink() {
		return getConfigString("share", "link");
	}

	public static String getDownloadLink() {
		return getConfigString("share", "download");
	}

	public static String getContractRequestUrl() {
		return getConfigString("contractRequest", "url");
	}

	/**
	 * The item's image file under the images base URL; null when the item names none.
	 */
	public static String getImageUrl(JSONObject item) {
		String image = item.optString("Imagen", "");
		return image.length() == 0 ? null : getConfigString("images", "base") + image;
	}

	public static String getDefaultImageUrl() {
		return getConfigString("images", "default");
	}

	/**
	 * Silent push 103: the data names the screen to open, by its class name, or relative to the
	 * app's package when it starts with a dot (".Promociones.PromocionesList").
	 */
	public static void handlePushScreenData(String screenData) {
		Context context = AppContext.appContext;
		String className = screenData.startsWith(".") ? context.getPackageName() + screenData : screenData;
		try {
			Intent intent = new Intent(context, Class.forName(className));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ClassNotFoundException e) {
			Log.w(TRACKING_TAG, "Unknown screen in push data: " + screenData);
		} catch (ActivityNotFoundException e) {
			Log.w(TRACKING_TAG, "Unknown screen in push data: " + screenData);
		}
	}


	// ---- Gas section ----

}
