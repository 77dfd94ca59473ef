package com.draderen.disa.Utils;

/**
 * Static helpers shared by the app's screens and its web-service client.
 */
public class Utils {

	// ---- Web services: addresses, parameters, SOAP names, card, timeouts ----


	// ---- Screens: typefaces, tracking, sharing, images, push screen data ----


	// ---- Gas section ----

}
