/*
 * Fixes three Lottusse settings as static enum constants: the LIVE environment, ALL bundled
 * content asserted and NONE for site autoselection; there are no setters, so changing one means
 * editing here and rebuilding.
 */
package com.draderen.disa.constantes;

import com.draderen.library.lottusse.LottusseAssertBundleContent;
import com.draderen.library.lottusse.LottusseAutoselectSite;
import com.draderen.library.lottusse.LottusseEnvironment;

/**
 * Settings of the app: what AppContext passes to Lottusse.init.
 */
public class Constantes {

	public static final LottusseEnvironment LOTTUSSE_ENVIRONMENT = LottusseEnvironment.LIVE;
	public static final LottusseAssertBundleContent LOTTUSSE_ASSERT_BUNDLE_CONTENT = LottusseAssertBundleContent.ALL;
	public static final LottusseAutoselectSite LOTTUSSE_AUTOSELECT_SITE = LottusseAutoselectSite.NONE;
}
