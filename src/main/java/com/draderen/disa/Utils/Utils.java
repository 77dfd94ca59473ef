package com.draderen.disa.Utils;

import android.content.Context;

import com.draderen.library.lottusse.Lottusse;
import com.draderen.library.lottusse.LottusseStructuredContent;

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


	// ---- Gas section ----

}
