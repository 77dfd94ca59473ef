/*
 * Tests Lottusse, which loads versioned structured and binary content from the bundle or from
 * newer files in the app's files directory, picks a site by country and language, and updates its
 * files from a server. setUp clears the singleton by reflection and pins the locale, so each test
 * starts from a fresh instance that has to be initialised before any content is read.
 * writeDownloads plants files under files/lottusse whose timestamps are newer than the bundle's.
 * The update tests use the server named by the "lottusse.url" property and record listener
 * callbacks as strings.
 */
package com.draderen.library.lottusse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LottusseTest {

	/**
	 * Bundle timestamp passed to every init; downloaded files are stamped one past it so that they
	 * count as newer.
	 */
	static final long BUNDLE = 1587116302L;
	/**
	 * Lists two versions, three global structured contents, one binary content and three sites.
	 * Only ES carries country and language names, and ES/es is the reference site.
	 */
	static final String GLOBAL = "{\"versions\":[{\"version\":\"4.2\"},{\"version\":\"4.1\"}],\"sc\":[\"config\",\"webservices\",\"tipos\"],"
			+ "\"bc\":[\"logo\"],\"sites\":[{\"cc\":\"ES\",\"cn\":\"España\",\"lc\":\"es\",\"ln\":\"Español\",\"sc\":[],\"bc\":[]},"
			+ "{\"cc\":\"PT\",\"lc\":\"pt\",\"sc\":[],\"bc\":[]},{\"cc\":\"GB\",\"lc\":\"en\",\"sc\":[],\"bc\":[]}],\"refsite\":{\"cc\":\"ES\",\"lc\":\"es\"}}";

	Context context;
	Lottusse lottusse;

	@Before
	public void setUp() throws Exception {
		// Nulling the singleton's field keeps one test's loaded state from leaking into the next.
		Field shared = Lottusse.class.getDeclaredField("sharedInstance");
		shared.setAccessible(true);
		shared.set(null, null);
		context = RuntimeEnvironment.getApplication();
		lottusse = Lottusse.getInstance();
		// Site choice reads the default locale, so it is fixed here; the site-choice test changes
		// it for each case.
		Locale.setDefault(new Locale("es", "ES"));
	}

	void init(boolean fromBundle, LottusseAutoselectSite autoselect) {
		lottusse.init(context, "disa", "disa", "4.1", LottusseEnvironment.LIVE, BUNDLE, fromBundle,
				LottusseAssertBundleContent.ALL, autoselect);
	}

	/** A newer download in documents: the three-site globalconfig, a content of every kind and a binary one. */
	void writeDownloads() throws Exception {
		// Each file name is the two identifiers and the version given to init, followed by the
		// content name.
		write("disa_disa_4.1_globalconfig", GLOBAL.getBytes(StandardCharsets.UTF_8));
		write("disa_disa_4.1_tipos", ("{\"a\":{\"n\":7,\"si\":true,\"d\":2.5,\"o\":{\"k\":\"v\"},\"l\":[1,2]}}")
				.getBytes(StandardCharsets.UTF_8));
		write("disa_disa_4.1_logo", new byte[] { 1, 2, 3 });
	}

	void write(String name, byte[] data) throws Exception {
		File dir = new File(context.getFilesDir(), "lottusse");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(data);
		out.close();
		// Stamping the file one past BUNDLE makes it win over the bundled copy at the next init.
		LottusseSavedPreferences.setFileTimestamp(context, name, BUNDLE + 1);
	}

	void forgetSelection() {
		// With no saved country and language, the next init chooses a site afresh instead of
		// restoring the last one.
		LottusseSavedPreferences.setLastSelectedCountryCode(context, "disa", "disa", "4.1", null);
		LottusseSavedPreferences.setLastSelectedLanguageCode(context, "disa", "disa", "4.1", null);
	}

	void waitFor(List<String> events, int count) throws Exception {
		// Polls for up to ten seconds in 20 ms steps, idling the main looper so that callbacks
		// posted there run.
		for (int i = 0; i < 500 && events.size() < count; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void initLoadsBundledThenNewerDownloadedContent() throws Exception {
		// This first init reads only bundled content, and ES/es ends up selected.
		init(true, LottusseAutoselectSite.NONE);
		assertEquals("https://www.disa.example/promo/autogas.png",
				lottusse.getGlobalStructuredContent("config").getString("gasPromoImage", "imageAndroid"));
		assertEquals("ConsultaChequesRegalo", lottusse.getGlobalStructuredContent("webservices")
				.getString("urlClubDisa", "urlPuntosTarjeta", "method1V1"));
		assertEquals("ES", lottusse.getSelectedSiteCountryCode());
		assertEquals("es", lottusse.getSelectedSiteLanguageCode());
		assertEquals("España", lottusse.getSelectedSiteCountryName());
		assertEquals("Español", lottusse.getSelectedSiteTranslation().getString("idioma"));

		writeDownloads();
		// The second init reads the newer downloaded files planted just above.
		init(false, LottusseAutoselectSite.NONE);
		LottusseStructuredContent tipos = lottusse.getGlobalStructuredContent("tipos");
		assertEquals(7, tipos.getInt("a", "n"));
		assertTrue(tipos.getBoolean("a", "si"));
		assertEquals(2.5, tipos.getDouble("a", "d"), 0);
		assertEquals("v", tipos.getJSONObject("a", "o").getString("k"));
		assertEquals(2, tipos.getJSONArray("a", "l").getInt(1));
		// A missing key gives an empty string rather than an exception.
		assertEquals("", tipos.getString("a", "falta"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, lottusse.getGlobalBinaryContent("logo").getData());
		assertEquals(3, lottusse.getGlobal().getSites().size());
		// A site without its own translation falls back to the reference site's file.
		lottusse.selectSite(lottusse.getGlobal().getSite("PT", "pt"));
		assertTrue(lottusse.refreshSelectedSiteContent());
		assertEquals("Español", lottusse.getSelectedSiteTranslation().getString("idioma"));
	}

	@Test
	public void siteChoiceFollowsLocaleAndAutoselectMode() throws Exception {
		writeDownloads();
		// Each row is language, country, autoselect mode and the expected site as
		// country_language; the sites are ES/es, GB/en and PT/pt, with ES/es as reference. For
		// en_PT, COUNTRY picks PT_pt by country and LANGUAGE picks GB_en by language. NONE takes
		// only an exact match, so it falls back to ES_es. fr_FR matches neither way and also ends
		// at ES_es.
		Object[][] cases = {
				{ "en", "GB", LottusseAutoselectSite.NONE, "GB_en" },
				{ "en", "PT", LottusseAutoselectSite.NONE, "ES_es" },
				{ "en", "PT", LottusseAutoselectSite.COUNTRY, "PT_pt" },
				{ "en", "PT", LottusseAutoselectSite.LANGUAGE, "GB_en" },
				{ "en", "PT", LottusseAutoselectSite.COUNTRY_THEN_LANGUAGE, "PT_pt" },
				{ "en", "PT", LottusseAutoselectSite.LANGUAGE_THEN_COUNTRY, "GB_en" },
				{ "fr", "FR", LottusseAutoselectSite.COUNTRY_THEN_LANGUAGE, "ES_es" },
		};
		for (Object[] c : cases) {
			forgetSelection();
			Locale.setDefault(new Locale((String) c[0], (String) c[1]));
			init(false, (LottusseAutoselectSite) c[2]);
			String message = c[0] + "_" + c[1] + " " + c[2];
			assertEquals(message, c[3], lottusse.getSelectedSiteCountryCode() + "_" + lottusse.getSelectedSiteLanguageCode());
			// findSiteForCountryCode takes country, then language, and must agree with what init
			// chose.
			LottusseSite found = lottusse.findSiteForCountryCode((String) c[1], (String) c[0]);
			assertEquals(message, c[3], found.getCountryCode() + "_" + found.getLanguageCode());
		}
	}

	@Test
	public void globalOrSiteWithoutAContentListIsNotReadable() throws Exception {
		// A global with sc but no bc list is rejected, and so is a site missing either list.
		assertNull(LottusseGlobal.parseGlobalData(("{\"versions\":[{\"version\":\"4.1\"}],\"sc\":[],\"sites\":[],"
				+ "\"refsite\":{\"cc\":\"ES\",\"lc\":\"es\"}}").getBytes(StandardCharsets.UTF_8)));
		assertNull(LottusseSite.parseSiteData("{\"cc\":\"ES\",\"lc\":\"es\",\"bc\":[]}".getBytes(StandardCharsets.UTF_8)));
		assertNull(LottusseSite.parseSiteData("{\"cc\":\"ES\",\"lc\":\"es\",\"sc\":[]}".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void updateDownloadsOnlyNewerContentAndReportsToListeners() throws Exception {
		server.StubServer.ensureStarted();
		init(false, LottusseAutoselectSite.NONE);
		final List<String> events = new ArrayList<String>();
		final LottusseUpdateResult[] finished = new LottusseUpdateResult[1];
		lottusse.addLottusseListener(new LottusseListener() {
			public void lottusseGlobalUpdateResult(LottusseUpdateStatus status) {
				events.add("globalconfig " + status.getName());
			}

			public void lottusseGlobalContentUpdateResult(LottusseUpdateStatus status, String contentName) {
				events.add(contentName + " " + status.getName());
			}

			public void lottusseSiteContentUpdateResult(LottusseUpdateStatus status, String contentName) {
				events.add("ES/es " + contentName + " " + status.getName());
			}

			public void lottusseUpdateFinished(LottusseUpdateResult result) {
				finished[0] = result;
			}
		});
		// Runs the whole update on this thread; its listener calls reach the list once the main
		// looper is idled.
		lottusse.updateLottusseContentsSynchronized();
		shadowOf(Looper.getMainLooper()).idle();
		// Each remove checks for one event and consumes it, so the isEmpty check below proves
		// these five were the only events.
		assertTrue(events.remove("globalconfig UPDATED"));
		assertTrue(events.remove("config UPDATED"));
		assertTrue(events.remove("webservices NO_UPDATE_NEEDED"));
		assertTrue(events.remove("gf_estaciones NO_UPDATE_NEEDED"));
		assertTrue(events.remove("ES/es translation NO_UPDATE_NEEDED"));
		assertTrue(events.isEmpty());
		assertEquals(LottusseUpdateStatus.UPDATED, finished[0].globalUpdateResult());
		assertEquals(LottusseUpdateStatus.UPDATED, finished[0].globalContentUpdateResult("config"));
		// A name that is not in the global content list gets UNKNOWN_CONTENT_NAME_ERROR.
		assertEquals(LottusseUpdateStatus.UNKNOWN_CONTENT_NAME_ERROR, finished[0].globalContentUpdateResult("otro"));
		// The saved config timestamp is now the one the update downloaded, in place of the
		// bundle's.
		assertEquals(1600000000L, LottusseSavedPreferences.getFileTimestamp(context, "disa_disa_4.1_config"));
		assertTrue(new String(Files.readAllBytes(new File(lottusse.getGlobalContentFilePathInDocuments("config")).toPath()),
				StandardCharsets.UTF_8).contains("autogas-2020.png"));

		// Written to disk only: read at the next init.
		assertTrue(lottusse.getGlobalStructuredContent("config").getString("gasPromoImage", "imageAndroid").endsWith("autogas.png"));
		// Re-initialising picks up the new config, and a second update then finds nothing newer.
		init(false, LottusseAutoselectSite.NONE);
		assertTrue(lottusse.getGlobalStructuredContent("config").getString("gasPromoImage", "imageAndroid").endsWith("autogas-2020.png"));
		lottusse.updateLottusseContentsSynchronized();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LottusseUpdateStatus.NO_UPDATE_NEEDED, finished[0].globalContentUpdateResult("config"));

		String url = System.getProperty("lottusse.url");
		// With the base on a closed port every timestamp fetch fails; the finally restores the
		// shared server's address for later tests.
		System.setProperty("lottusse.url", "http://127.0.0.1:1/lottusse");
		try {
			lottusse.updateLottusseContentsSynchronized();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			System.setProperty("lottusse.url", url);
		}
		assertEquals(LottusseUpdateStatus.TIMESTAMP_DOWNLOAD_ERROR, finished[0].globalUpdateResult());
		assertEquals(LottusseUpdateStatus.TIMESTAMP_DOWNLOAD_ERROR, finished[0].globalContentUpdateResult("webservices"));
		assertEquals(LottusseUpdateStatus.TIMESTAMP_DOWNLOAD_ERROR, finished[0].siteContentUpdateResult("translation"));
	}

	@Test
	public void selectSiteAndDownloadContentForSite() throws Exception {
		server.StubServer.ensureStarted();
		writeDownloads();
		init(false, LottusseAutoselectSite.NONE);
		// The PT selection is saved and restored by the next init, as the assertion below checks.
		LottusseSite portugal = lottusse.findSiteForCountryCode("PT", "pt");
		lottusse.selectSite(portugal);
		init(false, LottusseAutoselectSite.NONE);
		assertEquals("PT", lottusse.getSelectedSiteCountryCode());

		final List<String> events = new ArrayList<String>();
		DownloadContentListener listener = new DownloadContentListener() {
			public void contentDownloaded(String contentName, LottusseUpdateStatus status) {
				events.add(contentName + " " + status);
			}

			public void allContentDownloadedAndLoaded() {
				events.add("loaded");
			}

			public void error(Exception e) {
				events.add("error " + e);
			}
		};
		// The host has no PT/pt content; ES/es is there and current.
		lottusse.downloadContentForSite(portugal, true, listener);
		// The PT attempt produces one event, the missing translation timestamp, and no "loaded"
		// follows.
		waitFor(events, 1);
		assertEquals("[translation TIMESTAMP_DOWNLOAD_ERROR]", events.toString());
		// For the default site the content is current, so the listener hears "loaded" and the
		// selection moves back to ES.
		lottusse.downloadContentForSite(lottusse.getDefaultSite(), true, listener);
		waitFor(events, 2);
		assertEquals("loaded", events.get(1));
		assertEquals("ES", lottusse.getSelectedSiteCountryCode());
	}

	@Test
	public void filePathsVersionsAndStaging() throws Exception {
		server.StubServer.ensureStarted();
		init(true, LottusseAutoselectSite.NONE);
		assertTrue(lottusse.getGlobalFilePathInDocuments().endsWith("/lottusse/disa_disa_4.1_globalconfig"));
		assertTrue(lottusse.getSiteContentFilePathInDocuments("translation", "ES", "es")
				.endsWith("/lottusse/disa_disa_4.1_ES_es_translation"));
		// The UAT environment prefixes the file name with "UAT_".
		assertEquals("UAT_disa_disa_4.1_config", lottusse.globalContentFilename("config", LottusseEnvironment.UAT));
		assertEquals("4.1", lottusse.getCurrentVersion());
		assertEquals("4.1", lottusse.getLatestAvailableVersion());
		// The global URL is the base, then the two identifiers, the version and globalconfig.json.
		assertEquals(System.getProperty("lottusse.url") + "/disa/disa/4.1/globalconfig.json", lottusse.buildGlobalUrl());

		String url = System.getProperty("lottusse.url");
		// Without the property, getUrlBase falls back to its built-in live address; enabling
		// staging switches to the staging address and marks the library version.
		System.clearProperty("lottusse.url");
		try {
			assertEquals("https://s3.amazonaws.com/content-live.example", lottusse.getUrlBase());
			lottusse.setStagingEnabled(true);
			assertEquals("https://s3.amazonaws.com/content-staging-live.example", lottusse.getUrlBase());
			assertEquals("1.0 Staging", lottusse.getLottusseVersion());
		} finally {
			System.setProperty("lottusse.url", url);
		}
	}
}
