package com.draderen.library.lottusse;

/**
 * How a site is chosen when no site matches both the country and the language code.
 */
public enum LottusseAutoselectSite {
	NONE, COUNTRY, LANGUAGE, COUNTRY_THEN_LANGUAGE, LANGUAGE_THEN_COUNTRY
}
