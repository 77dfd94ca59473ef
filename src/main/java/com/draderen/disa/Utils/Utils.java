package com.draderen.disa.Utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;

import com.draderen.disa.AppContext;
import com.draderen.library.lottusse.Lottusse;
import com.draderen.library.lottusse.LottusseStructuredContent;

import org.json.JSONObject;

/**
 * Static helpers shared by the app's screens and its web-service client.
 */
public class Utils {

	// ---- Web services: addresses, parameters, SOAP names, card, timeouts ----

	/**
	 * An address of the web services: the path that the Lottusse "webservices" content gives,
	 * on its base "url", which the system property webservices.url replaces when set.
	 */
	private static String getWebServiceUrl(String... path) {
		LottusseStructuredContent webServices = Lottusse.getInstance().getGlobalStructuredContent("webservices");
		return System.getProperty("webservices.url", webServices.getString("url")) + webServices.getString(path);
	}

	/** A name of a club SOAP service ("urlClubDisa" in the "webservices" content). */
	private static String getClubValue(String service, String key) {
		return Lottusse.getInstance().getGlobalStructuredContent("webservices").getString("urlClubDisa", service, key);
	}

	/** Frequently asked questions. */
	public static String getDefaultUrl() {
		return getWebServiceUrl("urlPreguntasFrecuentes");
	}

	/** The price list for a date given as year-month-day, sent as yyyyMMdd. */
	public static String formatDateParameter(String date) {
		return getWebServiceUrl("urlPrecios") + date.replace("-", "");
	}

	/** The installers of an island, by its code (TF, GC, FU, LA, PA, GO). */
	public static String formatIslandParameter(String islandCode) {
		return getWebServiceUrl("urlInstaladores") + islandCode;
	}

	/** The installers of an island, by its code. */
	public static String buildInstallersRequest(String islandCode) {
		return formatIslandParameter(islandCode);
	}

	public static String getSavingsUrl(String postalCode, String category) {
		return String.format(getWebServiceUrl("urlAhorro"), postalCode, category);
	}

	/** Promotions opened from a push message, answered as plain JSON. */
	public static String getPromotionsPushUrl() {
		return getWebServiceUrl("urlPromocionesPush");
	}

	public static String getZoneCodeUrl(String postalCode, String town) {
		return String.format(getWebServiceUrl("urlCodigoZona"), postalCode, town);
	}

	public static String getZoneUrl(String zoneCode) {
		return getWebServiceUrl("urlZona") + zoneCode;
	}

	public static String getPostalCodeDataUrl() {
		return getWebServiceUrl("urlDatosCodigoPostal");
	}

	/** The geocoding service (not one of the company's), from the "webservices" content. */
	public static String getGeocodeUrl(String latitude, String longitude) {
		return String.format(Lottusse.getInstance().getGlobalStructuredContent("webservices").getString("urlGeocode"), latitude, longitude);
	}

	/** Milliseconds. */
	public static int getConnectTimeout() {
		return 15000;
	}

	/** The club card number saved at login, or null. */
	public static String getCardNumber(Context context) {
		return context.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).getString("tarjeta", null);
	}

	public static String getCategoriesMethodName() {
		return getClubValue("urlCategorias", "method");
	}

	public static String getCategoriesNamespace() {
		return getClubValue("urlCategorias", "namespace");
	}

	public static String getCategoriesServiceUrl() {
		return getWebServiceUrl("urlClubDisa", "urlCategorias", "url");
	}

	public static String getCategoriesSoapAction() {
		return getCategoriesNamespace() + getCategoriesMethodName();
	}

	public static String getCardPointsMethodName() {
		return getClubValue("urlLogin", "method");
	}

	public static String getCardPointsNamespace() {
		return getClubValue("urlLogin", "namespace");
	}

	public static String getCardPointsServiceUrl() {
		return getWebServiceUrl("urlClubDisa", "urlLogin", "url");
	}

	public static String getCardPointsSoapAction() {
		return getCardPointsNamespace() + getCardPointsMethodName();
	}

	public static String getGiftChequesMethodName() {
		return getClubValue("urlPuntosTarjeta", "method1V1");
	}

	public static String getGiftChequesNamespace() {
		return getClubValue("urlPuntosTarjeta", "namespace");
	}

	public static String getGiftChequesServiceUrl() {
		return getWebServiceUrl("urlClubDisa", "urlPuntosTarjeta", "url");
	}

	public static String getGiftChequesSoapAction() {
		return getGiftChequesNamespace() + getGiftChequesMethodName();
	}

	public static String getPrizeMethodName() {
		return getClubValue("urlPuntosTarjeta", "method2V1");
	}

	public static String getPrizeNamespace() {
		return getGiftChequesNamespace();
	}

	public static String getPrizeServiceUrl() {
		return getGiftChequesServiceUrl();
	}

	public static String getPrizeSoapAction() {
		return getPrizeNamespace() + getPrizeMethodName();
	}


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

	/** Cheques listed by ChequesList (push screen 5). */
	public static String getChequesUrl() {
		return getWebServiceUrl("urlCheques");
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

	/** The nu-b accessories listed by AccesoriosList. */
	public static String getAccessoriesUrl() {
		return getWebServiceUrl("urlAccesorios");
	}

	/** The bottled gas sale points of a type: 2 points of sale, else warehouse sale (Venta.saleType). */
	public static String getSalePointsUrl(int saleType) {
		return getWebServiceUrl("urlPuntosVenta") + saleType;
	}

}
