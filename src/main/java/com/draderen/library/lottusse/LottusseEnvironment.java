package com.draderen.library.lottusse;

/**
 * Content environment: picks the base URL and the local file name prefix.
 */
public enum LottusseEnvironment {
	DEV, UAT, LIVE
}
