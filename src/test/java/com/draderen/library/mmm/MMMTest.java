/*
 * Drives MMM's push, inbox, pull-message and geofence handling through its real entry points under
 * Robolectric. Pushes arrive as intents through MMMFirebaseMessagingService, server calls go to
 * StubServer's MMMApi, and zones land in the geofences map of LocationServices.GeofencingApi.
 * setUp resets the MMM and Lottusse singletons, initialises Lottusse before MMM so geofence groups
 * can use its content, and waits for the first good check-in. Every listener callback becomes a
 * string in events; count and await read that log while idling the main looper, and drain waits
 * out queued background work after each test.
 */
package com.draderen.library.mmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.draderen.disa.constantes.Constantes;
import com.draderen.library.lottusse.Lottusse;
import com.draderen.library.lottusse.LottusseListener;
import com.draderen.library.lottusse.LottusseUpdateResult;
import com.draderen.library.lottusse.LottusseUpdateStatus;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MMMTest {

	/** Hands its extras to MMM, as the app's screens do. */
	public static class PromocionesScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Handing over the launch extras is how a tapped notification reaches MMM, which then
			// reports the click and marks the campaign read.
			MMM.getInstance().checkPushInIntentExtras(getIntent().getExtras());
		}
	}

	/**
	 * Copy-on-write, since callbacks may append from other threads while count() iterates.
	 */
	final List<String> events = new CopyOnWriteArrayList<String>();
	Application app;
	MMM mmm;
	String base;

	/** Records each MMM callback as "name:values". */
	final MMMListener listener = new MMMListener() {
		public void gcmError(String errorCode) { events.add("gcmError:" + errorCode); }
		public void gcmRegistrationSuccess(String id) { events.add("registered:" + id); }
		public void gcmUnregistrationSuccess(String id) { events.add("unregistered:" + id); }
		public void mmmAnonymousUserPositionLoggingCheckinError(int code) { events.add("anonymousError:" + code); }
		public void mmmAnonymousUserPositionLoggingCheckinSuccess() { events.add("anonymous"); }
		public void mmmAppReceivedForegroundPushNotificationFromMMM(String message, int screenID, String screenData, String type, boolean vibrate, int campaignID, String callbackURL, int expandable) {
			events.add("foreground:" + campaignID + ":" + message);
		}
		public void mmmAppReceivedSilentPushNotificationFromMMM(int screenID, String screenData, int campaignID, String callbackURL, int priority) {
			events.add("silent:" + screenID + ":" + screenData + ":" + campaignID);
		}
		// Failures log their code and success logs 0, so "checkin:0" counts successful check-ins.
		public void mmmCheckinError(int code) { events.add("checkin:" + code); }
		public void mmmCheckinSuccess() { events.add("checkin:0"); }
		public void mmmDidReceiveGeofenceFromMMM(String message, int screenID, String screenData, String categoryName, boolean vibrate, int campaignID, String url, long startTime, long endTime, long a, long b, long c, boolean r, String geofenceID, double latitude, double longitude, int range, String regionID) {
			// For example "geofence:801:28.4636:150" holds the campaign, latitude and radius.
			events.add("geofence:" + campaignID + ":" + latitude + ":" + range);
		}
		public void mmmDidReceiveSilentRequestToTrackAnalyticsEvent(String category, String action, String label) {
			events.add("event:" + category + "," + action + "," + label);
		}
		public void mmmDidReceiveSilentRequestToTrackAnalyticsPageView(String name) { events.add("pageview:" + name); }
		public void mmmDuplicatedPushMessageReceived(String message, int screenID, String screenData, String type, boolean vibrate, int campaignID, String callbackURL) {
			events.add("duplicate:" + campaignID);
		}
		public void mmmGeofenceTriggered(String message, int screenID, String screenData, String categoryName, boolean vibrate, int campaignID, String url, long startTime, long endTime, long a, long b, long c, boolean r, String geofenceID, double latitude, double longitude, int range, String regionID) {
			events.add("triggered:" + campaignID);
		}
		public void mmmUpdateInboxAndGeofencesError(int code) { events.add("inbox:" + code); }
		public void mmmUpdateInboxAndGeofencesSuccess() { events.add("inbox:0"); }
		public void mmmUserClickedPushNotificationFromMMM(String message, int screenID, String screenData, String type, boolean vibrate, int campaignID, String callbackURL, int expandable) {
			events.add("clicked:" + campaignID + ":" + screenID);
		}
	};

	/** A fresh MMM set up as AppContext sets it up, registered with the stand-in server. */
	@Before
	public void setUp() throws Exception {
		base = StubServer.ensureStarted();
		// Nulling both singletons' instance fields gives each test fresh instances.
		for (Class<?> type : new Class<?>[]{MMM.class, Lottusse.class}) {
			Field shared = type.getDeclaredField("sharedInstance");
			shared.setAccessible(true);
			shared.set(null, null);
		}
		// These registries are static and outlive a test, so they are emptied here.
		LocationServices.GeofencingApi.geofences.clear();
		LocationServices.FusedLocationApi.listeners.clear();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Lottusse comes first because MMM is handed this instance for geofence groups below.
		Lottusse.getInstance().init(app, "disa", "disa", "4.1", Constantes.LOTTUSSE_ENVIRONMENT, 1587116302L, false, Constantes.LOTTUSSE_ASSERT_BUNDLE_CONTENT, Constantes.LOTTUSSE_AUTOSELECT_SITE);
		mmm = MMM.getInstance();
		mmm.init(app, android.R.drawable.sym_def_app_icon, Activity.class, "YOUR_MMM_SECRET", "DISA");
		mmm.addMMMListener(listener);
		mmm.enableGeofencesWithLottusseInstance(Lottusse.getInstance());
		mmm.configureNotifications(true, true, true, 0xFFFFFFFF);
		// A tapped push for screen id 4 opens PromocionesScreen.
		mmm.setScreenToLauchForID(4, PromocionesScreen.class);
		mmm.updateMMMRegistrationStatus();
		// Registration ends in a check-in; waiting for its success means each test starts
		// registered with a saved token.
		await("checkin:0", 1);
	}

	/** Lets the background work of this test (MMM's, Lottusse's and what they post) end before the next one. */
	@After
	public void drain() throws Exception {
		// Three rounds, because idling the looper can run work that queues more background work.
		for (int i = 0; i < 3; i++) {
			new BackgroundWorkDrain().onSetupApplicationState();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	int count(String event) {
		int n = 0;
		for (String e : events) {
			if (e.equals(event)) n++;
		}
		return n;
	}

	void await(String event, int times) throws Exception {
		// Up to 500 rounds of idling and a 20 ms sleep. The final idle lets late callbacks land,
		// so the exact count also fails when there are too many.
		for (int i = 0; i < 500 && count(event) < times; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(events.toString(), times, count(event));
	}

	/** Delivers a push through the push service, as Firebase does; values are key, value pairs. */
	void push(String... data) {
		// Each key and value pair becomes a string extra on the messaging-event intent.
		Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
		for (int i = 0; i < data.length; i += 2) {
			intent.putExtra(data[i], data[i + 1]);
		}
		// startCommand hands the intent to the service the way a delivered push arrives.
		Robolectric.buildService(MMMFirebaseMessagingService.class, intent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	Notification notification(int id) throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications can appear after the service returns, so this polls for up to five seconds
		// and gives null if none appears.
		for (int i = 0; i < 250 && shadowOf(nm).getNotification(id) == null; i++) {
			Thread.sleep(20);
		}
		return shadowOf(nm).getNotification(id);
	}

	StubServer.MMMApi.Device device() {
		// The server keys devices by the MID saved at registration.
		return StubServer.MMMApi.devices.get(MMMSavedPreferences.getMID(app));
	}

	@Test
	public void registrationChecksInWithTokenAndTagsAndUnregisteringEmptiesTheToken() throws Exception {
		String token = MMMSavedPreferences.getToken(app);
		assertTrue(events.contains("registered:" + token));
		assertEquals(token, device().token);

		mmm.setCustomTag("cliente", "oro");
		mmm.updateUserInfoInMMMServer();
		await("checkin:0", 2);
		assertEquals("oro", device().tags.get("cliente"));
		// MMM sends its own version tag beside the custom ones.
		assertEquals("1.9", device().tags.get("mmm_version"));

		mmm.unregisterForPushNotifications();
		await("checkin:0", 3);
		assertTrue(events.contains("unregistered:" + token));
		// Unregistering checks in again, now with an empty token.
		assertEquals("", device().token);

		// A check-in signed with another API key is refused and reported
		MMMSavedPreferences.setApiKey(app, "OTRA_CLAVE");
		mmm.updateUserInfoInMMMServer();
		await("checkin:" + MMM.R_ERROR_INVALID_KEY, 1);
	}

	@Test
	public void foregroundCheckinIsFollowedByTheInboxUpdate() throws Exception {
		// Entering the foreground checks in, marks the device active and then updates the inbox.
		mmm.appDidEnterForeground();
		await("checkin:0", 2);
		await("inbox:0", 1);
		assertTrue(device().active);
		List<Integer> ids = new ArrayList<Integer>();
		for (MMMCampaign campaign : MMMCampaign.getAllCampaigns()) {
			ids.add(campaign.campaignId);
		}
		// Campaigns of the last year only
		assertTrue(ids.toString(), ids.contains(201) && ids.contains(202) && !ids.contains(150));
		assertTrue(MMMCampaign.getCampaignForId(202).shortMessage.contains("cheques"));
		assertEquals(301, MMMGeofenceCampaign.getAllCampaigns().get(0).campaignId);
		// and its zone is registered
		awaitZones(1);
		// Zones are keyed by region number starting at "1"; this one keeps campaign 301's 200 m
		// radius.
		assertEquals(200f, LocationServices.GeofencingApi.geofences.get("1").radius, 0f);
	}

	@Test
	public void pushPostsNotificationStoresItAndItsTapOpensTheScreen() throws Exception {
		// The ci value doubles as the notification id, which is why notification(501) finds it.
		push("sm", "Tu bombona con descuento", "ct", "Bombonas", "si", "4", "sd", "oferta=7", "ci", "501");
		Notification posted = notification(501);
		// A text-only push uses the big-text style and is stored unread until tapped.
		assertEquals("android.app.Notification$BigTextStyle", posted.extras.getString(Notification.EXTRA_TEMPLATE));
		assertEquals("Tu bombona con descuento", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertFalse(MMMCampaign.getCampaignForId(501).isRead);

		// The intent saved inside the pending intent targets the screen registered for id 4.
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(PromocionesScreen.class.getName(), tap.getComponent().getClassName());
		Robolectric.buildActivity(PromocionesScreen.class, tap).create();
		assertTrue(events.contains("clicked:501:4"));
		assertTrue(MMMCampaign.getCampaignForId(501).isRead);

		push("sm", "Tu bombona con descuento", "ct", "Bombonas", "si", "4", "sd", "oferta=7", "ci", "501");
		// The same campaign id arriving again is reported as a duplicate.
		await("duplicate:501", 1);

		mmm.setScreenToLauchForID(12, PromocionesScreen.class);
		// With sbp and a thumb address given, the image is fetched from the server and shown in
		// the big-picture style.
		push("sm", "Nueva estación", "si", "12", "ci", "502", "sbp", "1", "thumb", base + "/v1/endpoints/media/campaign.png");
		Notification picture = notification(502);
		assertEquals("android.app.Notification$BigPictureStyle", picture.extras.getString(Notification.EXTRA_TEMPLATE));
		assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));
		// A second notification for the same screen leaves the first one its own campaign
		push("sm", "Otra estación", "si", "12", "ci", "504");
		notification(504);
		// Tapping the first notification must report 502, not the later 504 for the same screen.
		Robolectric.buildActivity(PromocionesScreen.class, shadowOf(notification(502).contentIntent).getSavedIntent()).create();
		assertTrue(events.toString(), events.contains("clicked:502:12") && !events.contains("clicked:504:12"));

		mmm.appDidEnterForeground();
		push("sm", "Oferta en primer plano", "si", "4", "ci", "503");
		await("foreground:503:Oferta en primer plano", 1);
		// In the foreground the push goes to the listener and no notification is posted.
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(503));
	}

	@Test
	public void silentPushesDoTheirCommands() throws Exception {
		// Logs each finished Lottusse update, which is how command 1004 is observed.
		Lottusse.getInstance().addLottusseListener(new LottusseListener() {
			public void lottusseGlobalContentUpdateResult(LottusseUpdateStatus status, String name) { }
			public void lottusseGlobalUpdateResult(LottusseUpdateStatus status) { }
			public void lottusseSiteContentUpdateResult(LottusseUpdateStatus status, String name) { }
			public void lottusseUpdateFinished(LottusseUpdateResult result) { events.add("lottusse"); }
		});
		// A push with ca set to 1 runs the command whose number is in si, and sd carries its
		// argument.
		push("ca", "1", "si", "1004", "ci", "600");
		await("lottusse", 1);

		push("sm", "Campaña a borrar", "si", "4", "ci", "601");
		push("ca", "1", "si", "1002", "sd", "601", "ci", "602");
		// 1002 removes the campaign whose id is in sd.
		assertNull(MMMCampaign.getCampaignForId(601));

		// With gv set the push stores a geofence campaign, and 1003 with that id in sd removes it
		// again.
		push("ca", "1", "gv", "1", "ci", "603", "sm", "Zona", "gf", "0", "gt", "9999999999", "glat", "28.1", "glng", "-15.4", "grad", "100");
		assertEquals(603, MMMGeofenceCampaign.getAllCampaigns().get(0).campaignId);
		push("ca", "1", "si", "1003", "sd", "603", "ci", "604");
		assertTrue(MMMGeofenceCampaign.getAllCampaigns().isEmpty());

		mmm.addMMMPullMessagesListener(new MMMPullMessagesListener() {
			public void mmmPullMessagesUpdateSuccess(int screenId) { events.add("pull:" + screenId); }
			public void mmmPullMessagesUpdateFailure() { events.add("pull:error"); }
		});
		mmm.updatePullMessages(8);
		await("pull:8", 1);
		// 1005 with 403 in sd leaves the messages fetched for screen 8 empty.
		push("ca", "1", "si", "1005", "sd", "403", "ci", "605");
		assertTrue(MMMPullMessage.getPullMessagesForScreenId(8).isEmpty());

		push("ca", "1", "si", "1006", "sd", "Inicio", "ci", "606");
		// 1007 splits sd on the bullet into category, action and label; with only two parts the
		// label arrives as null.
		push("ca", "1", "si", "1007", "sd", "Promo\u2022Click\u2022Banner", "ci", "607");
		push("ca", "1", "si", "1007", "sd", "Promo\u2022Click", "ci", "608");
		// A screen id that names no command goes to the silent-push callback with its data and
		// campaign.
		push("ca", "1", "si", "102", "sd", "MMMCampaign", "ci", "609");
		await("pageview:Inicio", 1);
		await("event:Promo,Click,Banner", 1);
		await("event:Promo,Click,null", 1);
		await("silent:102:MMMCampaign:609", 1);
	}

	/** Enters the registered zones of these region numbers, as the device's geofencing does. */
	void enterZones(String... regions) throws Exception {
		// Fires the pending intent MMM registered, with an enter transition for the given region
		// ids.
		Intent entered = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
				.putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, regions);
		LocationServices.GeofencingApi.pendingIntent.send(app, 0, entered);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void awaitZones(int count) throws Exception {
		// Zones register in the background, so this polls for up to five seconds before asserting
		// the exact count.
		for (int i = 0; i < 250 && LocationServices.GeofencingApi.geofences.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(count, LocationServices.GeofencingApi.geofences.size());
	}

	@Test
	public void geofenceCampaignRegistersItsZoneAndEnteringTriggersItWithinItsRules() throws Exception {
		// Campaign times are seconds since the epoch, hence the division.
		long now = System.currentTimeMillis() / 1000;
		// The window runs from an hour ago to a day ahead. With the last trigger backdated 400 s,
		// a second trigger passes and a third does not; backdated 4000 s, past the 3600 given
		// here, the count starts over.
		push("ca", "1", "gv", "1", "ci", "801", "sm", "Bienvenido a la estación", "si", "12", "gf", String.valueOf(now - 3600),
				"gt", String.valueOf(now + 86400), "gr", "3600", "mt", "2", "glat", "28.4636", "glng", "-16.2518", "grad", "150");
		// Not yet started: stored, its zone registered, never triggered
		push("ca", "1", "gv", "1", "ci", "802", "sm", "Mañana", "si", "12", "gf", String.valueOf(now + 3600),
				"gt", String.valueOf(now + 86400), "glat", "28.0", "glng", "-16.0", "grad", "300");
		await("geofence:801:28.4636:150", 1);
		// A campaign with its own coordinates gets a one-zone group named "sgf_" plus its id.
		assertEquals("sgf_801", MMMGeofenceCampaign.getAllCampaigns().get(0).geofenceGroup.name);
		awaitZones(2);
		List<Float> radii = new ArrayList<Float>();
		for (Geofence zone : LocationServices.GeofencingApi.geofences.values()) {
			radii.add(zone.radius);
		}
		assertTrue(radii.toString(), radii.contains(150f) && radii.contains(300f));

		// Both zones are entered, but only 801 fires, since 802 has not started.
		enterZones("1", "2");
		await("triggered:801", 1);
		assertNotNull(notification(801));
		// Silence time: entering again at once does nothing
		enterZones("1", "2");
		assertEquals(1, count("triggered:801"));
		// Past the silence time, the second trigger of the recall interval passes, the third does not
		MMMSavedPreferences.setLastGeofenceTriggeredPushTimestampForCampaignId(app, 801, now - 400);
		enterZones("1", "2");
		await("triggered:801", 2);
		enterZones("1", "2");
		assertEquals(2, count("triggered:801"));
		// A new recall interval starts over
		MMMSavedPreferences.setLastGeofenceTriggeredPushTimestampForCampaignId(app, 801, now - 4000);
		enterZones("1", "2");
		await("triggered:801", 3);
		assertEquals(0, count("triggered:802"));
	}

	@Test
	public void groupCampaignRegistersItsLottusseZonesNearestFirstAndTriggersWithinBusinessHours() throws Exception {
		// The mock location is the point the group's zones are ranked from, nearest first.
		Location here = new Location("gps");
		here.setLatitude(28.4690);
		here.setLongitude(-16.2560);
		LocationServices.FusedLocationApi.setMockLocation(mmm.getGoogleApiClient(), here);
		long now = System.currentTimeMillis() / 1000;
		// gg names the Lottusse group whose stations become zones, and with bh set each trigger
		// must fall within that station's business hours.
		push("ca", "1", "gv", "1", "ci", "901", "sm", "Lavado gratis", "si", "12", "gf", String.valueOf(now - 3600),
				"gt", String.valueOf(now + 86400), "bh", "1", "gg", "estaciones");
		// A second campaign of the group leaves each zone one geofence
		push("ca", "1", "gv", "1", "ci", "902", "sm", "Café gratis", "si", "12", "gf", String.valueOf(now - 3600),
				"gt", String.valueOf(now + 86400), "bh", "1", "gg", "estaciones");
		// Three stations give three geofences, even though two campaigns use them.
		awaitZones(3);
		// gf_estaciones ranked from the given position (from 0,0 Las Palmas would come first)
		assertEquals(28.4682, LocationServices.GeofencingApi.geofences.get("1").latitude, 1e-6);
		assertEquals(28.4874, LocationServices.GeofencingApi.geofences.get("2").latitude, 1e-6);
		assertEquals(28.1235, LocationServices.GeofencingApi.geofences.get("3").latitude, 1e-6);
		// A zone with its business hours goes whole through an object stream
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(MMMGeofenceZone.getAllZones().get(0));
		out.close();
		MMMGeofenceZone zone = (MMMGeofenceZone) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("00:00-23:59", zone.businessHours.getString("sun"));

		// Santa Cruz is open all week; La Laguna lists no business hours
		enterZones("1");
		// One zone entry fires both campaigns of the group.
		await("triggered:901", 1);
		await("triggered:902", 1);
		// Backdating 901 this far rules out the repeat limits, so only zone 2's missing hours keep
		// it from firing.
		MMMSavedPreferences.setLastGeofenceTriggeredPushTimestampForCampaignId(app, 901, now - 100000);
		enterZones("2");
		assertEquals(1, count("triggered:901"));
	}

	@Test
	public void pullMessagesAreFetchedStoredAndListedActiveByTheirDates() throws Exception {
		mmm.addMMMPullMessagesListener(new MMMPullMessagesListener() {
			public void mmmPullMessagesUpdateSuccess(int screenId) { events.add("pull:" + screenId); }
			public void mmmPullMessagesUpdateFailure() { events.add("pull:error"); }
		});
		mmm.updatePullMessages(7);
		await("pull:7", 1);
		List<MMMPullMessage> stored = MMMPullMessage.getPullMessagesForScreenId(7);
		// Both messages for screen 7 are stored, 402 first, but only one is within its dates now.
		assertEquals(2, stored.size());
		assertEquals(402, stored.get(0).messageId);
		List<MMMPullMessage> active = MMMPullMessage.getPullMessagesCurrentlyActiveForScreenId(7);
		assertEquals(1, active.size());
		assertEquals("LAVA40", active.get(0).coupon);
		assertEquals("Lavado gratis", active.get(0).title);
	}
}
