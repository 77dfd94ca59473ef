/*
 * Robolectric tests that drive the app from SplashScreen to the main screen and through
 * MMMFirebaseMessagingService, checking the results in three places: devices StubServer has
 * recorded under the MID, messages logged under the DisaTracking tag, and activities started on
 * the shadow application. push turns key/value pairs into an intent, runs it through a newly
 * created service and lets the main looper settle. nextScreen takes one entry off the
 * started-activity queue. StubServer is started once before the class, and each test clears
 * DisaAppActivity.instance afterwards so that later inbox updates cannot reach its screens.
 */
package com.draderen.disa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.draderen.disa.Gas.Gas;
import com.draderen.disa.Promociones.ChequesList;
import com.draderen.disa.Promociones.PromocionesList;
import com.draderen.disa.SplashScreen.SplashScreen;
import com.draderen.disa.ofertas.OfertasList;
import com.draderen.library.lottusse.Lottusse;
import com.draderen.library.mmm.MMM;
import com.draderen.library.mmm.MMMFirebaseMessagingService;
import com.draderen.library.mmm.MMMSavedPreferences;
import com.google.android.gms.location.LocationServices;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {

	/**
	 * Runs once before the class's tests, so every test can reach StubServer.
	 */
	@BeforeClass
	public static void startServer() throws IOException {
		StubServer.ensureStarted();
	}

	@After
	public void forgetMainScreen() {
		// The test leaves its screens undestroyed; later tests' inbox updates must not reach them.
		DisaAppActivity.instance = null;
	}

	/**
	 * The MID saved in preferences; check-in records and tracking lines are keyed by it, so
	 * assertions build their expected text from it.
	 */
	private static String mid() {
		return MMMSavedPreferences.getMID(RuntimeEnvironment.getApplication());
	}

	/**
	 * A substring match against every message logged under DisaTracking, so the expected fragment
	 * may be part of a longer line.
	 */
	private static boolean tracked(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DisaTracking")) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fields come as alternating key and value: push("ca", "1", "si", "102") sets extras ca=1 and
	 * si=102. An odd count reads past the end and throws ArrayIndexOutOfBoundsException.
	 */
	private static void push(String... fields) throws InterruptedException {
		Intent message = new Intent();
		for (int i = 0; i < fields.length; i += 2) {
			message.putExtra(fields[i], fields[i + 1]);
		}
		// The intent reaches the service through onStartCommand; settle(500) then runs the work
		// the service posts to the main looper.
		Robolectric.buildService(MMMFirebaseMessagingService.class, message).create().startCommand(0, 1);
		StartLauncher.settle(500);
	}

	/**
	 * Returns null when nothing was started, Intent.class for an intent without a component, and
	 * otherwise the target activity's class. Each call removes one entry from the queue.
	 */
	private static Class<?> nextScreen() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next == null ? null : next.getComponent() == null ? Intent.class : classOf(next);
	}

	/**
	 * An unknown class name fails the test as an AssertionError rather than as a checked
	 * exception.
	 */
	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void startReachesMainScreenWithBundledContentAndCheckin() throws Exception {
		// Robolectric builds the application the manifest declares, and the checks below assume it
		// is AppContext.
		assertTrue(RuntimeEnvironment.getApplication() instanceof AppContext);
		// follow opens each screen the splash starts, in turn, until no more are started, and
		// returns the last one.
		Activity screen = StartLauncher.follow(Robolectric.buildActivity(SplashScreen.class).setup().get());

		assertTrue(screen instanceof DisaAppActivity);
		// The bundled structured content has to be loaded by the end of start-up, so the config
		// entry already has its share link.
		assertNotNull(Lottusse.getInstance().getGlobalStructuredContent("config").getString("share", "link"));
		// Check-in is proven by StubServer holding a device for this MID and marking it active.
		StubServer.MMMApi.Device device = StubServer.MMMApi.devices.get(mid());
		assertNotNull("check-in of " + mid(), device);
		assertTrue(device.active);
		// The screen's text doubles as the failure message, so a failing run shows what was on
		// screen.
		assertTrue(StartLauncher.text(screen), StartLauncher.text(screen).contains("Pide tu bombona de butano"));
	}

	@Test
	public void eachSectionButtonOpensItsScreen() {
		DisaAppActivity main = Robolectric.buildActivity(DisaAppActivity.class).setup().get();
		// Buttons and expected screens are paired by index, and each click must start exactly that
		// activity.
		int[] buttons = {R.id.btnGas, R.id.btnInfo, R.id.btnPromociones, R.id.btnCheques, R.id.btnOfertas};
		Class<?>[] screens = {Gas.class, InfoHomeActivity.class, PromocionesList.class, ChequesList.class, OfertasList.class};
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i], nextScreen());
		}
	}

	@Test
	public void pushesReachAppContextAndInboxUpdateRefreshesMainScreen() throws Exception {
		StartLauncher.settle(1000);
		ActivityController<DisaAppActivity> main = Robolectric.buildActivity(DisaAppActivity.class).setup();
		// Drops screens started while the main screen was being built, so nextScreen below sees
		// only what the pushes start.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

		// Here sd carries an event name. The tracking line reads "event", then sd, ci and the MID,
		// separated by slashes.
		push("ca", "1", "si", "102", "sd", "EventoSilencioso", "ci", "31");
		assertTrue(tracked("event EventoSilencioso / 31 / " + mid()));

		// Here sd names an activity relative to the app package, and that activity is started.
		push("ca", "1", "si", "103", "sd", ".Promociones.ChequesList", "ci", "32");
		assertEquals(ChequesList.class, nextScreen());

		// The gv field and the other g-prefixed fields are tracked as MMMGeofenceReceived with
		// this push's ci.
		push("ca", "1", "gv", "1", "si", "4", "ci", "33", "sm", "Gasolinera cercana", "gf", "0", "gt", "4102444800",
				"glat", "28.46", "glng", "-16.25", "grad", "200");
		assertTrue(tracked("event MMMGeofenceReceived / 33 / " + mid()));

		// In the background a push becomes a notification; opening it brings the app back, and the
		// inbox update that follows shows the message on the main screen.
		main.pause().stop();
		// Once the main screen is stopped, the push must not change its text directly.
		push("sm", "Oferta de butano", "si", "4", "ci", "34");
		assertFalse(StartLauncher.text(main.get()).contains("Oferta de butano"));
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The saved intent of the first notification's content PendingIntent is the one that
		// tapping the notification would send.
		Intent opened = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(PromocionesList.class, classOf(opened));
		// Opening the target with that intent logs both the campaign line and the click event for
		// ci 34.
		Robolectric.buildActivity(PromocionesList.class, opened).setup();
		assertTrue(tracked("campaign 34 / MMM / Android"));
		assertTrue(tracked("event MMMCampaignClicked / 34 / " + mid()));
		// Gives the inbox update that follows the click time to reach the main screen, which still
		// exists.
		StartLauncher.settle(2000);
		assertTrue(StartLauncher.text(main.get()), StartLauncher.text(main.get()).contains("Oferta de butano"));
	}

	@Test
	public void backgroundAndForegroundReachMMM() throws Exception {
		ActivityController<DisaAppActivity> main = Robolectric.buildActivity(DisaAppActivity.class).setup();
		StartLauncher.settle(1000);

		// Stopping the screen and then sending the user info must leave the device inactive at
		// StubServer. Resuming must mark it active again.
		main.pause().stop();
		MMM.getInstance().updateUserInfoInMMMServer();
		StartLauncher.settle(1000);
		assertFalse(StubServer.MMMApi.devices.get(mid()).active);

		main.start().resume();
		StartLauncher.settle(1000);
		assertTrue(StubServer.MMMApi.devices.get(mid()).active);
	}

	@Test
	public void mainScreenAsksForLocationUntilGrantedThenTheZonesAreRegistered() throws Exception {
		ActivityController<DisaAppActivity> asking = Robolectric.buildActivity(DisaAppActivity.class).setup();
		// ACCESS_FINE_LOCATION is not yet granted, so setup asks for it.
		assertNotNull(shadowOf(asking.get()).getLastRequestedPermission());
		asking.pause().stop();
		StartLauncher.settle(1000);

		// The zone list is static and shared across tests, so it is emptied before checking what
		// this screen registers.
		LocationServices.GeofencingApi.geofences.clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		DisaAppActivity granted = Robolectric.buildActivity(DisaAppActivity.class).setup().get();
		// With the permission granted the screen does not ask again, and after settling it
		// registers at least one zone.
		assertNull(shadowOf(granted).getLastRequestedPermission());
		StartLauncher.settle(2000);
		assertFalse(LocationServices.GeofencingApi.geofences.isEmpty());
	}
}
