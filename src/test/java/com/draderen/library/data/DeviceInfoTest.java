/*
 * Checks that DeviceInfo.initDeviceInfo fills its static fields from an activity, under one phone
 * screen configuration and one tablet screen configuration.
 */
package com.draderen.library.data;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void initDeviceInfoFillsTheDeviceFigures() {
		DeviceInfo.initDeviceInfo(Robolectric.buildActivity(Activity.class).setup().get());
		// Width and height swap with orientation, so the smaller side is compared: 360 dp at
		// density 2.0 gives 720 px.
		assertEquals(720, Math.min(DeviceInfo.screenWidth, DeviceInfo.screenHeight));
		assertEquals(2.0f, DeviceInfo.screenDensity, 0f);
		assertEquals(320, DeviceInfo.screenDensityDpi);
		assertEquals(41, DeviceInfo.appVersionNumber);
		assertEquals("4.1", DeviceInfo.appVersionName);
		assertEquals(Build.VERSION.SDK_INT, DeviceInfo.androidOSVersionNumber);
		assertEquals("API " + Build.VERSION.SDK_INT, DeviceInfo.androidOSVersionName);
		assertEquals(Build.MODEL, DeviceInfo.androidDeviceModel);
		assertEquals(DeviceInfo.DEVICE_PHONE_RETINA, DeviceInfo.deviceType);
	}

	@Test
	@Config(qualifiers = "w600dp-h960dp-mdpi")
	public void sevenInchTabletsReportDensityOneAndAHalf() {
		DeviceInfo.initDeviceInfo(Robolectric.buildActivity(Activity.class).setup().get());
		assertEquals(DeviceInfo.DEVICE_TABLET_7, DeviceInfo.deviceType);
		// The configuration is mdpi, which is density 1.0, yet 1.5 is expected once the screen
		// counts as a seven-inch tablet.
		assertEquals(1.5f, DeviceInfo.screenDensity, 0f);
	}
}
