package com.draderen.disa.constantes;

import com.draderen.library.lottusse.LottusseAssertBundleContent;
import com.draderen.library.lottusse.LottusseAutoselectSite;
import com.draderen.library.lottusse.LottusseEnvironment;

/**
 * Settings of the app: what AppContext passes to Lottusse.init.
 */
public class Constantes {

	public static final LottusseEnvironment XMLContents = LottusseEnvironment.LIVE;
	public static final LottusseAssertBundleContent L_lotusseActivado = LottusseAssertBundleContent.ALL;
	public static final LottusseAutoselectSite RESTCUSTOM_URL = LottusseAutoselectSite.NONE;
}
