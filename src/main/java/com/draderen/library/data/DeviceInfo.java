/*
 * Detects and keeps screen, app-version, OS and device-model details in public static fields for
 * the whole process. initDeviceInfo reads them from the given Activity, sorts the device into one
 * of the DEVICE_* classes from its screen size and density, and logs everything. Readers of the
 * fields see only the initial defaults until that call has run, and each later call overwrites
 * them.
 */
package com.draderen.library.data;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.util.DisplayMetrics;

import com.draderen.library.utils.DLog;

public class DeviceInfo {

	/**
	 * Values of deviceType; they are also the indexes into the name table used when logging.
	 */
	public static final int DEVICE_PHONE = 0;
	public static final int DEVICE_TABLET_7 = 1;
	public static final int DEVICE_TABLET_10 = 2;
	public static final int DEVICE_PHONE_RETINA = 3;

	/**
	 * Indexed directly by SDK_INT, so the position of each entry matters: 27 entries cover SDK_INT
	 * 0 to 26, and SDK_INT 26 reads "8.0".
	 */
	public static final String[] ANDROID_VERSION_NAME = {"0","1.0","1.1","1.5","1.6","2.0","2.0.1",
		"2.1","2.2","2.3","2.3.3","3.0","3.1","3.2","4.0","4.0.3",
		"4.1.2","4.2.2","4.3","4.4.2","4.4.3","5.0","5.1","6.0",
		"7.0","7.1","8.0"
	};

	public static boolean screenVariablesInitialized	= false;
	/**
	 * The density of the screen
	 */
	public static float screenDensity		= 1.0f;
	/**
	 * The density of the screen in DPI
	 */
	public static int screenDensityDpi	= DisplayMetrics.DENSITY_DEFAULT;
	/**
	 * The width of the screen
	 */
	public static int screenWidth		= 0;
	/**
	 * The height of the screen
	 */
	public static int screenHeight		= 0;

	/**
	 * The os version number of the device
	 */
	public static int androidOSVersionNumber = 0;

	/**
	 * The os version name of the device
	 */
	public static String androidOSVersionName  = null;

	/**
	 * The model of the device
	 */
	public static String androidDeviceModel  = null;
	/**
	 * The version number of the application
	 */
	public static int appVersionNumber = 0;
	/**
	 * The version name of the application
	 */
	public static String appVersionName = null;

	/**
	 * Set only by initDeviceInfo from the shorter screen side and density.
	 */
	public static int deviceType = DEVICE_PHONE;


	/**
	 * Needs an Activity because the screen size comes from its window manager.
	 */
	public static void initDeviceInfo(Activity ctx) {
		// Retrieve the screen width and height
		DisplayMetrics metrics = new DisplayMetrics();
		ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		screenDensity = metrics.density;
		screenDensityDpi = metrics.densityDpi;
		// Fill version data of the application
		try {
			// If the package lookup fails, the error is logged and both app version fields keep
			// their earlier values (0 and null at first).
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0);
			appVersionNumber = info.versionCode;
			appVersionName = info.versionName;
		} catch(Exception ex) {
			DLog.e("Could not get appVersion info");
		}

		androidOSVersionNumber = android.os.Build.VERSION.SDK_INT;
		try {
			// A newer platform outside the table falls back to a generated name, so SDK_INT 30
			// gives "API 30".
			if(ANDROID_VERSION_NAME.length>android.os.Build.VERSION.SDK_INT)
				androidOSVersionName = ANDROID_VERSION_NAME[android.os.Build.VERSION.SDK_INT];
			else
				androidOSVersionName = "API "+android.os.Build.VERSION.SDK_INT;
		} catch(Exception ex) {
			DLog.e("Could not get androidOSVersionName info");
		}

		androidDeviceModel = android.os.Build.MODEL;

		// The shorter side is used so that portrait and landscape give the same class.
		int minWidth = Math.min(screenWidth, screenHeight);
		int maxWidth = Math.max(screenWidth, screenHeight);

		if (minWidth >= 720) {

			// A wide screen with high density counts as a phone: 1080x1920 at density 3.0 gives
			// DEVICE_PHONE_RETINA, while 800x1280 at density 1.0 gives DEVICE_TABLET_10.
			if (screenDensity > 1.5){
				deviceType = DEVICE_PHONE_RETINA;
			} else {
				deviceType = DEVICE_TABLET_10;
			}

		} else if (minWidth >= 600) {

			deviceType = DEVICE_TABLET_7;
			// Forces the stored and logged density to 1.5 for this class, whatever the device
			// reports; screenDensityDpi keeps the measured value.
			screenDensity = 1.5f;

		} else {

			deviceType = DEVICE_PHONE;

		}
		// Print device info
		DLog.i("#############################");
		DLog.i("######   DEVICE INFO   ######");
		DLog.i("#############################");
		DLog.i("screenWidth = " + screenWidth);
		DLog.i("screenHeight = " + screenHeight);
		DLog.i("screenDensity = " + screenDensity);
		DLog.i("screenDensityDpi = " + screenDensityDpi);
		DLog.i("appVersionName = " + appVersionName);
		DLog.i("appVersionNumber = " + appVersionNumber);
		DLog.i("androidOSVersionNumber = " + androidOSVersionNumber);
		DLog.i("androidOSVersionName = " + androidOSVersionName);
		DLog.i("androidDeviceModel = " + androidDeviceModel);
		// The order must match the DEVICE_* values 0 to 3, or the log shows the wrong name.
		String[] deviceTypeName = {"DEVICE_PHONE", "DEVICE_TABLET_7", "DEVICE_TABLET_10", "DEVICE_PHONE_RETINA"};
		DLog.i("deviceType = " + deviceTypeName[deviceType]);
	}
}
