package com.draderen.library.lottusse;

/**
 * Which bundled content init asserts in debuggable builds.
 */
public enum LottusseAssertBundleContent {
	ALL, NONE, ONLY_REF_SITE
}
