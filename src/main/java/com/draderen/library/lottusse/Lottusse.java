package com.draderen.library.lottusse;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class Lottusse {

	public static final String LOTTUSSE_VERSION = "1.0";
	private static final String LOTTUSSE_BASE_URL_DEV = "https://s3.amazonaws.com/content-dev.example";
	private static final String LOTTUSSE_BASE_URL_UAT = "https://s3.amazonaws.com/content-uat.example";
	private static final String LOTTUSSE_BASE_URL_LIVE = "https://s3.amazonaws.com/content-live.example";

	private static final String LOTTUSSE_BASE_URL_DEV_STG = "https://s3.amazonaws.com/content-staging-dev.example";
	private static final String LOTTUSSE_BASE_URL_UAT_STG = "https://s3.amazonaws.com/content-staging-uat.example";
	private static final String LOTTUSSE_BASE_URL_LIVE_STG = "https://s3.amazonaws.com/content-staging-live.example";

	/**
	 * Bytes read per chunk in copy.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 4096;
	/**
	 * In milliseconds: 30000 is 30 seconds. It is used only as the connect timeout.
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT = 30000;

	private static final String TAG = Lottusse.class.getName();

	private Context context = null;
	private String clientName = null;
	private String appName = null;
	private String contentVersion = null;
	private LottusseEnvironment environment = LottusseEnvironment.LIVE;
	private long bundleContentsTimestamp = 0;
	private boolean loadFromBundle = true;
	private LottusseAssertBundleContent assertBundleContentMode = LottusseAssertBundleContent.ALL;
	private LottusseAutoselectSite autoselectSite = LottusseAutoselectSite.NONE;

	private boolean stagingEnabled =false;
	
	List<LottusseListener> lottusseListeners = new ArrayList<LottusseListener>();

	private boolean siteContentLoaded = false;

	private LottusseGlobal global = null;
	private LottusseSite selectedSite = null;

	private static Lottusse sharedInstance = null;

	// UI thread handler
	Handler uiThreadHandler = new Handler(Looper.getMainLooper());

	private Lottusse() {
		super();
	}

	/**
	 * Close failures are swallowed so they cannot replace the result or an exception already in
	 * flight.
	 */
	static void closeSilently(Closeable closeable) {
		if (closeable != null)
			try {
				closeable.close();
			} catch (Exception ignore) {
			}
	}

	/**
	 * Reads until the end of the stream. A null input copies nothing, and neither stream is closed
	 * here.
	 */
	static void copy(InputStream in, OutputStream out)
			throws IOException {
		if (in != null) {
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			for (int n; -1 != (n = in.read(buffer));)
				out.write(buffer, 0, n);
		}
	}

	static void disconnectSilently(HttpURLConnection connection) {
		if (connection != null)
			try {
				connection.disconnect();
			} catch (Exception ignore) {
			}
	}

	/**
	 * Created lazily on the first call.
	 */
	public static Lottusse getInstance() {
		if (sharedInstance == null) {
			sharedInstance = new Lottusse();
		}
		return sharedInstance;
	}

	/**
	Adds a new Lottusse listener, unless it is already registered.
	@param listener the listener
	*/
	public void addLottusseListener(LottusseListener listener) {
		// Duplicates are detected with equals, so the same listener is never added twice.
		if (!lottusseListeners.contains(listener))
			lottusseListeners.add(listener);
	}

	void assertBundleContent(LottusseEnvironment environment,
			LottusseAssertBundleContent assertMode) {

		// Skip if no content to assert
		if (assertMode == LottusseAssertBundleContent.NONE)
			return;

		// Skip assertion in non-debuggable builds
		boolean debugBuild = ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		if (!debugBuild)
			return;

		Log.i(TAG, "Asserting bundle content...");

		// Build the Global Content filenames
		LottusseGlobal global = LottusseGlobal
				.parseGlobalData(readFileFromBundle(globalFilename(environment)));

		for (String contentName : global.getStructuredContentNames()) {
			globalContentFilename(contentName, environment);
		}

		for (String contentName : global.getBinaryContentNames()) {
			globalContentFilename(contentName, environment);
		}

		if (assertMode == LottusseAssertBundleContent.ONLY_REF_SITE) {
			LottusseSite defaultSite = global.getDefaultSite();

			for (String contentName : defaultSite
					.getStructuredContentNames()) {
				siteContentFilename(contentName, defaultSite.getCountryCode(),
						defaultSite.getLanguageCode(), environment);
			}

			for (String contentName : global.getDefaultSite()
					.getBinaryContentNames()) {
				siteContentFilename(contentName, defaultSite.getCountryCode(),
						defaultSite.getLanguageCode(), environment);
			}

		} else {

			// Build the Site Content filenames for all the sites
			for (LottusseSite site : global.getSites()) {

				for (String contentName : site.getStructuredContentNames()) {
					siteContentFilename(contentName, site.getCountryCode(),
							site.getLanguageCode(), environment);
				}

				for (String contentName : site.getBinaryContentNames()) {
					siteContentFilename(contentName, site.getCountryCode(),
							site.getLanguageCode(), environment);
				}

			}

		}

	}

	/**
	 * Every URL is built from the base, client, app and the Content Version given to init.
	 */
	String buildGlobalBinaryContentUrl(String contentName) {
		String url = getUrlBase() + "/" + clientName + "/" + appName + "/"
				+ contentVersion + "/" + contentName;
		Log.i(TAG, "URL: " + url);
		return url;
	}

	String buildGlobalContentTimestampUrl(String contentName) {
		String url = getUrlBase() + "/" + clientName + "/" + appName + "/"
				+ contentVersion + "/" + contentName + "_timestamp.json";
		Log.i(TAG, "URL: " + url);
		return url;
	}

	String buildGlobalStructuredContentUrl(String contentName) {
		String url = getUrlBase() + "/" + clientName + "/" + appName + "/"
				+ contentVersion + "/" + contentName + ".json";
		Log.i(TAG, "URL: " + url);
		return url;
	}

	String buildGlobalTimestampUrl() {
		String url = getUrlBase() + "/" + clientName + "/" + appName + "/"
				+ contentVersion + "/globalconfig_timestamp.json";
		Log.i(TAG, "URL: " + url);
		return url;
	}

	String buildGlobalUrl() {
		String url = getUrlBase() + "/" + clientName + "/" + appName + "/"
				+ contentVersion + "/globalconfig.json";
		Log.i(TAG, "URL: " + url);
		return url;
	}

	String buildSiteBinaryContentUrl(String contentName, String countryCode,
			String languageCode) {
		String url = getUrlBase() + "/" + clientName + "/" + appName + "/"
				+ contentVersion + "/" + countryCode + "/" + languageCode + "/"
				+ contentName;
		Log.i(TAG, "URL: " + url);
		return url;
	}

	String buildSiteContentTimestampUrl(String contentName,
			String countryCode, String languageCode) {
		String url = getUrlBase() + "/" + clientName + "/" + appName + "/"
				+ contentVersion + "/" + countryCode + "/" + languageCode + "/"
				+ contentName + "_timestamp.json";
		Log.i(TAG, "URL: " + url);
		return url;
	}

	/**
	 * Example: base/acme/shop/2/ES/es/menu.json. Binary content URLs have no extension, and
	 * timestamp URLs end in _timestamp.json.
	 */
	String buildSiteStructuredContentUrl(String contentName,
			String countryCode, String languageCode) {
		String url = getUrlBase() + "/" + clientName + "/" + appName + "/"
				+ contentVersion + "/" + countryCode + "/" + languageCode + "/"
				+ contentName + ".json";
		Log.i(TAG, "URL: " + url);
		return url;
	}

	/**
	 * Each content file is read for the site, falling back to the file of the same name for the
	 * global default site. The first content that cannot be read throws -100008, and contents
	 * already parsed stay set on the site. This method never returns false; failure is signalled
	 * only by the exception.
	 */
	boolean doLoadSiteContentForSite(LottusseSite site)
			throws LottusseException {

		// Parse the Site Structured Content
		for (String contentName : site.getStructuredContentNames()) {
			byte[] data = readFile(siteContentFilename(contentName,
					site.getCountryCode(), site.getLanguageCode(), environment),
					siteContentFilename(contentName, global.getDefaultSite()
							.getCountryCode(), global.getDefaultSite()
							.getLanguageCode(), environment));

			if (data == null)
				throw new LottusseException(
						-100008,
						"Error reading file for content named \""
								+ contentName + "\" for country "
								+ site.getCountryCode() + " and language "
								+ site.getLanguageCode());

			LottusseStructuredContent structuredContent = LottusseStructuredContent
					.parseStructuredContentData(data);
			site.setStructuredContent(contentName, structuredContent);
		}

		// Parse the Site Binary Content
		for (String contentName : site.getBinaryContentNames()) {
			byte[] data = readFile(siteContentFilename(contentName,
					site.getCountryCode(), site.getLanguageCode(), environment),
					siteContentFilename(contentName, global.getDefaultSite()
							.getCountryCode(), global.getDefaultSite()
							.getLanguageCode(), environment));

			if (data == null)
				throw new LottusseException(
						-100008,
						"Error reading file for content named \""
								+ contentName + "\" for country "
								+ site.getCountryCode() + " and language "
								+ site.getLanguageCode());

			LottusseBinaryContent binaryContent = LottusseBinaryContent
					.parseBinaryContentData(data);
			site.setBinaryContent(contentName, binaryContent);
		}

		return true;
	}

	void doUnloadSiteContentButSite(LottusseSite keepSite) {

		for (LottusseSite site : global.getSites()) {
			if (!site.getCountryCode().equals(keepSite.getCountryCode())
					|| !site.getLanguageCode().equals(
							keepSite.getLanguageCode())) {

				for (String contentName : site.getStructuredContentNames()) {
					site.setStructuredContent(contentName, null);
				}

				for (String contentName : site.getBinaryContentNames()) {
					site.setBinaryContent(contentName, null);
				}
			}
		}

	}

	/**
	Downloads Site Content for a Site on a background thread and optionally loads it into memory.
	
	Each Structured Content and Binary Content file is synced with the backend; the download stops at the first content that is not up to date.
	Listener notifications are posted on the UI thread.
	@param site the Site to download and load content for
	@param loadWhenFinished if true, it loads the Site Content into memory when the download is finished. If false, you will have to load the Site Content manually using the loadSiteContentForSite method
	@param listener used to receive download progress
	 */
	public void downloadContentForSite(final LottusseSite site,
			final boolean loadWhenFinished,
			final DownloadContentListener listener) {

		BackgroundExecutor.execute(new Runnable() {

			@Override
			public void run() {

				try {

					for (final String contentName : site
							.getStructuredContentNames()) {
						final LottusseUpdateStatus status = syncSiteStructuredContent(contentName,
								site.getCountryCode(), site.getLanguageCode());

						// Only a content that isUpToDate rejects produces a contentDownloaded
						// callback. The remaining contents are then skipped, and
						// allContentDownloadedAndLoaded is not sent.
						if (!LottusseUtils.isUpToDate(status)) {
							if (listener != null)
								uiThreadHandler.post(new Runnable() {

									@Override
									public void run() {
										listener.contentDownloaded(
												contentName, status);
									}
								});
							return;
						}
					}

					for (final String contentName : site
							.getBinaryContentNames()) {
						final LottusseUpdateStatus status = syncSiteBinaryContent(contentName,
								site.getCountryCode(), site.getLanguageCode());

						if (!LottusseUtils.isUpToDate(status)) {
							if (listener != null)
								uiThreadHandler.post(new Runnable() {

									@Override
									public void run() {
										listener.contentDownloaded(
												contentName, status);
									}
								});
							return;
						}
					}

					if (loadWhenFinished) {
						try {
							// Runs on the background thread, so selectedSite and the saved codes
							// change off the UI thread.
							loadSiteContentForSite(site, true);
						} catch (final LottusseException e) {
							if (listener != null)
								uiThreadHandler.post(new Runnable() {

									@Override
									public void run() {
										listener.error(e);
									}
								});
							return;
						}
					}

					if (listener != null)
						uiThreadHandler.post(new Runnable() {

							@Override
							public void run() {
								listener.allContentDownloadedAndLoaded();
							}
						});

				} catch (final Exception ex) {
					if (listener != null)
						uiThreadHandler.post(new Runnable() {

							@Override
							public void run() {
								listener.error(ex);
							}
						});
				}

			}
		});

	}

	/**
	 * Requires global to be loaded. loadGlobalContent leaves it null when the global file cannot
	 * be read, and getSites then fails. Tries the exact country and language pair first, then the
	 * autoselect mode, then the default site.
	 */
	void ensureSelectedSite() {

		// The saved codes are keyed by client, app and Content Version. A new Content Version
		// therefore starts again from the device locale.
		String lastCountry = LottusseSavedPreferences
				.getLastSelectedCountryCode(context, clientName, appName,
						contentVersion);
		String lastLanguage = LottusseSavedPreferences
				.getLastSelectedLanguageCode(context, clientName, appName,
						contentVersion);

		// Fall back to the device locale when no site was saved
		if (lastCountry == null || lastLanguage == null) {
			lastCountry = getDeviceCountryCode(context);
			lastLanguage = getDeviceLanguageCode(context);
		}

		boolean siteSelected = false;

		Set<LottusseSite> sites = global.getSites();

		for (LottusseSite site : sites)
			if (site.getCountryCode().equals(lastCountry)
					&& site.getLanguageCode().equals(lastLanguage)) {
				this.selectedSite = site;
				siteSelected = true;
			}

		// Each mode only acts when the exact pair matched no site.
		switch (autoselectSite) {

		case NONE:
			break;

		case COUNTRY:
			if (!siteSelected)
				for (LottusseSite site : sites)
					if (site.getCountryCode().equals(lastCountry)) {
						this.selectedSite = site;

						siteSelected = true;
					}
			break;

		case LANGUAGE:
			if (!siteSelected)
				for (LottusseSite site : sites)
					if (site.getLanguageCode().equals(lastLanguage)) {
						this.selectedSite = site;

						siteSelected = true;
					}
			break;

		case COUNTRY_THEN_LANGUAGE:
			if (!siteSelected) {
				for (LottusseSite site : sites)
					if (site.getCountryCode().equals(lastCountry)) {
						this.selectedSite = site;

						siteSelected = true;
					}

				if (!siteSelected)
					for (LottusseSite site : sites)
						if (site.getLanguageCode().equals(lastLanguage)) {
							this.selectedSite = site;

							siteSelected = true;
						}
			}
			break;

		case LANGUAGE_THEN_COUNTRY:
			if (!siteSelected) {
				for (LottusseSite site : sites)
					if (site.getLanguageCode().equals(lastLanguage)) {
						this.selectedSite = site;

						siteSelected = true;
					}

				if (!siteSelected)
					for (LottusseSite site : sites)
						if (site.getCountryCode().equals(lastCountry)) {
							this.selectedSite = site;

							siteSelected = true;
						}
			}
			break;

		default:
			break;
		}

		if (!siteSelected) {
			this.selectedSite = global.getDefaultSite();
		}

	}

	JSONObject executeJSONRequest(String url) throws LottusseException {

		byte[] response = executeRequest(url);

		try {
			// Decoded as UTF-8 whatever the response's Content-Type says. Any parse failure
			// becomes -100003 without the cause attached.
			return new JSONObject(new String(response, Charset.forName("UTF-8")));
		} catch (Exception ex) {
			throw new LottusseException(
					-100003,
					"Error converting response to JSON");
		}
	}

	void executeJSONRequestAsync(final String url,
			final JSONResponseListener listener) {
		// Both callbacks run on the UI thread. The listener must be non-null.
		BackgroundExecutor.execute(new Runnable() {

			@Override
			public void run() {

				try {
					final JSONObject response = executeJSONRequest(url);
					uiThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.done(response, url);
						}
					});
				} catch (final Exception e) {
					uiThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.failure(e);
						}
					});
				}

			}
		});
	}

	/**
	 * Only a 200 response returns a body. A status of -1 or any other status throws -100005. Only
	 * the connect timeout is set on the connection.
	 */
	byte[] executeRequest(String url) throws LottusseException {

		InputStream in = null;
		ByteArrayOutputStream out = null;
		HttpURLConnection connection = null;

		try {

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setInstanceFollowRedirects(true);
			connection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
			connection.setDoInput(true);
			connection.setDoOutput(false);
			connection.setRequestMethod("GET");

			int status = connection.getResponseCode();

			if (status == -1)
				throw new LottusseException(
						-100005,
						"Could not retrieve response code from connection.");

			if (status != HttpURLConnection.HTTP_OK)
				throw new LottusseException(
						-100005,
						"Request returned HTTP status code: " + status);

			// Reached only after a 200, so the error stream is read only when getInputStream
			// fails.
			try {
				in = connection.getInputStream();
			} catch (IOException ignore) {
				in = connection.getErrorStream();
			}

			out = new ByteArrayOutputStream();
			// A null stream copies nothing and gives an empty array.
			copy(in, out);

			return out.toByteArray();

		} catch (SocketTimeoutException ex) {
			throw new LottusseException(
					-100002,
					"Timeout connecting to server", ex);
		} catch (UnknownHostException ex) {
			throw new LottusseException(
					-100004,
					"There is no connectivity with server", ex);
		} catch (SocketException ex) {
			throw new LottusseException(
					-100004,
					"There is no connectivity with server", ex);
		} catch (Exception ex) {
			throw new LottusseException(
					-100001,
					"An Exception occurred", ex);
		} finally {
			// Closing a ByteArrayOutputStream has no effect. The connection is disconnected only
			// after the body has been read or the request has failed.
			closeSilently(in);
			closeSilently(out);
			disconnectSilently(connection);
		}

	}

	/**
	 * Both callbacks run on the UI thread. The listener must be non-null.
	 */
	void executeRequestAsync(final String url,
			final ResponseListener listener) {
		BackgroundExecutor.execute(new Runnable() {

			@Override
			public void run() {

				try {
					final byte[] response = executeRequest(url);
					uiThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.done(response, url);
						}
					});
				} catch (final Exception e) {
					uiThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.failure(e);
						}
					});
				}

			}
		});
	}

	/**
	 * The last charset parameter wins, and its value is kept as written, quotes included. Example:
	 * "text/html; Charset=ISO-8859-1" gives ISO-8859-1. With no charset parameter the result is
	 * UTF-8.
	 */
	String extractStringEncodingFromContentType(String contentType) {

		String charset = "";

		if (contentType != null) {

			String[] values = contentType.split(";");
			for (String value : values) {
				value = value.trim();
				if (value.toLowerCase(Locale.US).startsWith("charset=")) {
					charset = value.substring("charset=".length());
				}
			}

		}

		if ("".equals(charset))
			charset = "UTF-8";

		return charset;
	}

	/**
	 * Only the top level of assets/lottusse is listed, and the name must match exactly.
	 */
	boolean fileExistsInBundle(String filename) {

		try {

			List<String> files = Arrays.asList(context.getResources()
					.getAssets().list("lottusse"));
			return files.contains(filename);

		} catch (IOException e) {
			Log.e(TAG,
					"Error listing files in lottusse folder of app assets", e);
			return false;
		}

	}

	/**
	 * Creates the lottusse folder under the app files directory as a side effect.
	 */
	boolean fileExistsInDocuments(String filename) {

		File docsDir = new File(context.getFilesDir(), "lottusse");

		docsDir.mkdirs();

		File file = new File(docsDir, filename);

		return file.exists();
	}

	/**
	 * Looks up the Site matching both codes; otherwise falls back according
	 * to the configured autoselect mode, and finally to the Initial Reference
	 * Site.
	 * 
	 * @param countryCode
	 * @param languageCode
	 * @return Site for the Country Code and Language Code depends on the
	 *         configured autoselect mode
	 */
	public LottusseSite findSiteForCountryCode(String countryCode,
			String languageCode) {

		// Search for exactly that Country Code and Language Code
		Set<LottusseSite> sites = global.getSites();
		for (LottusseSite site : sites)
			if (site.getCountryCode().equals(countryCode)
					&& site.getLanguageCode().equals(languageCode))
				return site;

		switch (autoselectSite) {

		case NONE:
			return global.getDefaultSite();

		case COUNTRY:
			for (LottusseSite site : sites)
				if (site.getCountryCode().equals(countryCode))
					return site;
			return global.getDefaultSite();

		case LANGUAGE:
			for (LottusseSite site : sites)
				if (site.getLanguageCode().equals(languageCode))
					return site;
			return global.getDefaultSite();

		case COUNTRY_THEN_LANGUAGE:
			for (LottusseSite site : sites)
				if (site.getCountryCode().equals(countryCode))
					return site;
			for (LottusseSite site : sites)
				if (site.getLanguageCode().equals(languageCode))
					return site;
			return global.getDefaultSite();

		case LANGUAGE_THEN_COUNTRY:
			for (LottusseSite site : sites)
				if (site.getLanguageCode().equals(languageCode))
					return site;
			for (LottusseSite site : sites)
				if (site.getCountryCode().equals(countryCode))
					return site;
			return global.getDefaultSite();

		default:
			return global.getDefaultSite();

		}

	}

	/**
	 * Returns the Content Version configured at initialization
	 * @return the Content Version configured at initialization
	 */
	public String getCurrentVersion() {
		return contentVersion;
	}

	/**
	 * Returns the Initial Reference Site, the default Site of the Global Content
	 * @return the Initial Reference Site
	 * 
	 */
	public LottusseSite getDefaultSite() {
		return global.getDefaultSite();
	}

	/**
	 * 	Returns the device's Country Code, cut to two letters
	 * 
	 * @return the device's Country Code, cut to two letters
	 */
	public String getDeviceCountryCode(Context context) {
		// Longer codes are cut to two characters. Example: a three-digit region such as 419
		// becomes 41.
		String deviceCountryCode = Locale.getDefault().getCountry();

		if (deviceCountryCode != null) {
			if (deviceCountryCode.length() > 2) {
				deviceCountryCode = deviceCountryCode.substring(0, 2);
			}
		} else {
			deviceCountryCode = "";
		}

		return deviceCountryCode;
	}
	
	/**
	 * 	Returns the device's Language Code, cut to two letters
	 * 
	 * @return the device's Language Code, cut to two letters
	 */
	public String getDeviceLanguageCode(Context context) {
		// Longer codes are cut to two characters. Example: a three-letter code such as haw becomes
		// ha.
		String deviceLanguageCode = Locale.getDefault().getLanguage();

		if (deviceLanguageCode != null) {
			if (deviceLanguageCode.length() > 2) {
				deviceLanguageCode = deviceLanguageCode.substring(0, 2);
			}
		} else {
			deviceLanguageCode = "";
		}

		return deviceLanguageCode;
	}

	/**
	 * Returns the configured Global Content
	 * @return the configured Global Content
	 */
	public LottusseGlobal getGlobal() {
		return global;
	}

	/**
	 * Returns the configured Global Binary Content for a Global Binary Content name
	 * @param name Global Binary Content name
	 * @return the configured Global Binary Content for that Global Binary Content name
	 */
	public LottusseBinaryContent getGlobalBinaryContent(String name) {
		return global.getBinaryContent(name);
	}
	
	/** Returns the full path of downloaded Global Content file for a Global Content name
	 * 
	 * @param name the Global Content name
	 * @return Returns the full path of downloaded Global Content file for a Global Content name
	 */
	public String getGlobalContentFilePathInDocuments(String name) {
		File docsDir = new File(context.getFilesDir(), "lottusse");
		File file = new File(docsDir, globalContentFilename(name, environment));
		return file.getAbsolutePath();
	}

	/**
	 * Returns the full path of downloaded Global Content configuration file
	 * @return full path of downloaded Global Content configuration file
	 */
	public String getGlobalFilePathInDocuments() {
		File docsDir = new File(context.getFilesDir(), "lottusse");
		File file = new File(docsDir, globalFilename(environment));
		return file.getAbsolutePath();
	}

	/**
	 * Returns the configured Global Structured Content for a  Global Structured Content name
	 * @param name Global Structured Content name
	 * @return the configured Global Structured Content for that Global Structured Content name
	 */
	public LottusseStructuredContent getGlobalStructuredContent(String name) {
		return global.getStructuredContent(name);
	}

	/**
	 * Returns the latest Content Version that exists in Lottusse backend, as read from the Global Content
	 * @return the latest Content Version that exists in Lottusse backend
	 */
	public String getLatestAvailableVersion() {
		return global.getLatestAvailableVersion();
	}

	/**
	 * Returns the current Lottusse library version
	 * @return Lottusse library version
	 */
	public String getLottusseVersion() {
		// Example: "1.0 Staging" when staging is enabled.
		return stagingEnabled?LOTTUSSE_VERSION+" Staging":LOTTUSSE_VERSION;
	}

	/**
	 * Returns the currently selected Site
	 * @return the currently selected Site
	 */
	public LottusseSite getSelectedSite() {
		return selectedSite;
	}

	/**
	 * Returns the configured Site Binary Content for a Site Binary Content name for the currently selected Site
	 * @param name Site Binary Content name
	 * @return the configured Site Binary Content for that Site Binary Content name for the currently selected Site or null if no Site is selected
	 */
	public LottusseBinaryContent getSelectedSiteBinaryContent(String name) {
		return (selectedSite == null) ? null : selectedSite
				.getBinaryContent(name);
	}

	/**
	 * Returns the currently selected Site's Country Code
	 * @return the currently selected Site's Country Code
	 */
	public String getSelectedSiteCountryCode() {
		return (selectedSite == null) ? null : selectedSite.getCountryCode();
	}

	/**
	 * Returns the currently selected Site's Country name
	 * @return the currently selected Site's Country name
	 */
	public String getSelectedSiteCountryName() {
		return (selectedSite == null) ? null : selectedSite.getCountryName();
	}

	/**
	 * Returns the currently selected Site's Language Code
	 * @return the currently selected Site's Language Code
	 */
	public String getSelectedSiteLanguageCode() {
		return (selectedSite == null) ? null : selectedSite.getLanguageCode();
	}

	/**
	 * Returns the currently selected Site's Language name
	 * @return the currently selected Site's Language name
	 */
	public String getSelectedSiteLanguageName() {
		return (selectedSite == null) ? null : selectedSite.getLanguageName();
	}

	/**
	 * Returns the configured Site Structured Content for Site Structured Content name for the currently selected Site
	 * @param name Site Structured Content name
	 * @return the configured Site Structured Content for that Site Structured Content name for the currently selected Site or null if no Site is selected
	 */
	public LottusseStructuredContent getSelectedSiteStructuredContent(
			String name) {
		return (selectedSite == null) ? null : selectedSite
				.getStructuredContent(name);
	}

	/**
	 * Returns the translation Site Structured Content for the currently selected Site
	 * @return the translation Site Structured Content for the currently selected Site
	 */
	public LottusseStructuredContent getSelectedSiteTranslation() {
		return (selectedSite == null) ? null : selectedSite.getTranslation();
	}
	
	/** Returns the full path of downloaded Site Content file for a Site Content name, Country Code and Language Code
	 *  
	 * @param name the Site Content name
	 * @param countryCode the Country Code
	 * @param languageCode the Language Code
	 * @return Returns the full path of downloaded Site Content file for a Site Content name, Country Code and Language Code
	 */
	public String getSiteContentFilePathInDocuments(String name,
			String countryCode, String languageCode) {
		File docsDir = new File(context.getFilesDir(), "lottusse");
		File file = new File(docsDir, siteContentFilename(name, countryCode,
				languageCode, environment));
		return file.getAbsolutePath();
	}

	/**
	 * The staging flag selects a separate base URL for each environment. It is read on every URL
	 * build, so toggling it affects all later requests.
	 */
	String getUrlBase() {
		String baseUrl = "";
		if(stagingEnabled)
		{
			switch (environment) {
			case DEV:
				baseUrl = LOTTUSSE_BASE_URL_DEV_STG;
				break;
			case UAT:
				baseUrl = LOTTUSSE_BASE_URL_UAT_STG;
				break;
			case LIVE:
				baseUrl = LOTTUSSE_BASE_URL_LIVE_STG;
				break;
			}
		}else{
			
		
		switch (environment) {
		case DEV:
			baseUrl = LOTTUSSE_BASE_URL_DEV;
			break;
		case UAT:
			baseUrl = LOTTUSSE_BASE_URL_UAT;
			break;
		case LIVE:
			baseUrl = LOTTUSSE_BASE_URL_LIVE;
			break;
		}
		}
		// The setting lottusse.url points every environment at another content host.
		return System.getProperty("lottusse.url", baseUrl);
	}

	/**
	 * The local name is the environment prefix (DEV_, UAT_, none for LIVE), then client, app,
	 * Content Version and content name joined by underscores. Example: UAT, acme, shop, 2 and menu
	 * give UAT_acme_shop_2_menu. Staging does not change the name, so staging and regular
	 * downloads share files and stored timestamps.
	 */
	String globalContentFilename(String contentName,
			LottusseEnvironment environment) {
		String environmentPrefix = null;
		switch (environment) {
		case DEV:
			environmentPrefix = "DEV_";
			break;
		case UAT:
			environmentPrefix = "UAT_";
			break;
		case LIVE:
			environmentPrefix = "";
			break;
		}
		return environmentPrefix + clientName + "_" + appName + "_"
				+ contentVersion + "_" + contentName;
	}

	/**
	 * The local name ends in globalconfig without an extension, while the URL ends in
	 * globalconfig.json.
	 */
	String globalFilename(LottusseEnvironment environment) {
		String environmentPrefix = null;
		switch (environment) {
		case DEV:
			environmentPrefix = "DEV_";
			break;
		case UAT:
			environmentPrefix = "UAT_";
			break;
		case LIVE:
			environmentPrefix = "";
			break;
		}
		return environmentPrefix + clientName + "_" + appName + "_"
				+ contentVersion + "_" + "globalconfig";
	}

	/**
	 * Initializes the Lottusse engine.
	 * @param context Context for your current activity instance
	 * @param clientName your client name
	 * @param appName your application name
	 * @param contentVersion the Content Version to use
	 * @param environment the Content Environment environment to use
	 * @param bundleContentsTimestamp the timestamp of the Content shipped in the application Bundle/Assets folder
	 * @param loadFromBundle if true loads the Global Content and the Site Content from the version stored in the application Bundle/Assets folder and does not call for new updates on Lottusse backend.
	 * @param assertMode specifies how to assert that all the right Content is present in the application Bundle/Assets folder
	 * @param autoselectSite tells us how to autoselect a Site
	 */
	public void init(Context context, String clientName, String appName,
			String contentVersion, LottusseEnvironment environment,
			long bundleContentsTimestamp, boolean loadFromBundle,
			LottusseAssertBundleContent assertMode,
			LottusseAutoselectSite autoselectSite) {
		Log.i(TAG, "Initializing Lottusse instance...");

		// Bundle-only mode asserts every site's content, whatever assertMode was passed.
		if (loadFromBundle)
			assertMode = LottusseAssertBundleContent.ALL;

		this.context = context;
		this.clientName = clientName;
		this.appName = appName;
		this.contentVersion = contentVersion;
		this.environment = environment;
		this.bundleContentsTimestamp = bundleContentsTimestamp;
		this.loadFromBundle = loadFromBundle;
		this.autoselectSite = autoselectSite;
		// Cleared before refreshAllContent so nothing from an earlier init survives if the new
		// global file cannot be read.
		this.global = null;
		this.selectedSite = null;
		this.assertBundleContentMode = assertMode;

		// Runs before refreshAllContent and parses the bundled global file itself. It does nothing
		// in non-debuggable builds.
		assertBundleContent(this.environment, this.assertBundleContentMode);

		refreshAllContent();
	}

	public boolean isStagingEnabled() {
		return stagingEnabled;
	}

	/**
	 * Missing Global Content files are skipped silently, whereas missing Site Content throws. A
	 * missing global file leaves global as it was.
	 */
	void loadGlobalContent() {

		// Parse the Global Content
		byte[] data = readFile(globalFilename(environment));

		if (data != null) {
			global = LottusseGlobal.parseGlobalData(data);

			// Parse the Global Structured Content
			for (String contentName : global.getStructuredContentNames()) {
				data = readFile(globalContentFilename(contentName, environment));

				if (data != null) {
					LottusseStructuredContent structuredContent = LottusseStructuredContent
							.parseStructuredContentData(data);
					global.setStructuredContent(contentName, structuredContent);
				}
			}

			// Parse the Global Binary Content
			for (String contentName : global.getBinaryContentNames()) {
				data = readFile(globalContentFilename(contentName, environment));

				if (data != null) {
					LottusseBinaryContent binaryContent = LottusseBinaryContent
							.parseBinaryContentData(data);
					global.setBinaryContent(contentName, binaryContent);
				}
			}
		}

	}

	/**
	 * Loads locally stored Site Content of a site into memory, unless it is
	 * already loaded for the same Country Code and Language Code.
	 * Errors are logged.
	 * @param site the Site
	 * @return true if you could completely load the Site Content false in another case
	 */
	public boolean loadSiteContentForSite(LottusseSite site) {
		boolean loadResult = false;

		try {

			loadResult = loadSiteContentForSite(site, false);
		} catch (LottusseException e) {

			Log.e(TAG, "Error refreshing selected site's content", e);

		}

		return loadResult;
	}

	/**
	 * Loads locally stored Site Content of a site into memory, unloads the
	 * Site Content of the other sites and makes it the selected Site.
	 * 
	 * @param site
	 *            the Site
	 * @param forceReload
	 *            if true, it forces a load into memory whatever the Content
	 *            Country Code and the Content Language Code combination is
	 * @return true if you could completely load the Site Content false in
	 *         another case
	 * @throws LottusseException
	 */
	public boolean loadSiteContentForSite(LottusseSite site, boolean forceReload)
			throws LottusseException {

		boolean loadResult = false;

		String lastCountry = LottusseSavedPreferences
				.getLastSelectedCountryCode(context, clientName, appName,
						contentVersion);
		String lastLanguage = LottusseSavedPreferences
				.getLastSelectedLanguageCode(context, clientName, appName,
						contentVersion);

		// The disk read is skipped only when content was loaded before and the site matches the
		// saved codes. With forceReload the content is always read.
		if (forceReload
				|| !siteContentLoaded
				|| !site.getCountryCode().equals(lastCountry)
				|| !site.getLanguageCode().equals(lastLanguage)) {

			loadResult = doLoadSiteContentForSite(site);
			if (loadResult) {
				doUnloadSiteContentButSite(site);

				siteContentLoaded = true;

				// Preferences and selectedSite change only after every content file of the site
				// has been parsed. A LottusseException leaves both as they were.
				LottusseSavedPreferences.setLastSelectedCountryCode(context,
						clientName, appName, contentVersion,
						site.getCountryCode());
				LottusseSavedPreferences.setLastSelectedLanguageCode(context,
						clientName, appName, contentVersion,
						site.getLanguageCode());

				this.selectedSite = site;
			}

		} else {
			loadResult = true;
		}

		return loadResult;
	}

	/**
	 * No fallback, so a missing file yields null.
	 */
	byte[] readFile(String name) {
		return readFile(name, null);
	}

	byte[] readFile(String name, String fallbackName) {

		byte[] data = null;

		// The stored timestamp is the one saved with the documents copy. Example: with a bundle
		// timestamp of 1000 and a stored 900, the bundle is read and the documents copy is
		// rewritten stamped 1000. On the next read 1000 < 1000 is false, so the documents copy is
		// used. A later sync that stores 1200 keeps the documents copy ahead of the bundle.
		long storedTimestamp = LottusseSavedPreferences.getFileTimestamp(
				context, name);

		// When loading from bundle or if storedTimestamp < bundleContentsTimestamp
		// just read content from bundle
		if (loadFromBundle || storedTimestamp < bundleContentsTimestamp) {

			data = readFileFromBundle(name);
			if (data == null) {
				if (fallbackName != null) {
					Log.e(TAG, "Error reading file " + name
							+ " from bundle. Defaulting to " + fallbackName);

					// The fallback bytes are written to documents under the fallback's own name,
					// not under name. The primary file is therefore still missing on the next
					// read, and the fallback is taken again.
					data = readFileFromBundle(fallbackName);
					if (data != null)
						writeFileToDocuments(fallbackName, data, true,
								bundleContentsTimestamp);
				}
			} else {
				// Copying the bundled bytes into documents with the bundle timestamp is what sends
				// later reads down the documents branch.
				writeFileToDocuments(name, data, true,
						bundleContentsTimestamp);
			}

		} else {
			// otherwise we have newer updates, so
			// read from downloads directory

			data = readFileFromDocuments(name);
			if (data == null) {
				Log.e(TAG, "Error reading file " + name + " from documents");

				data = readFileFromBundle(name);
				if (data == null) {
					if (fallbackName != null) {
						Log.e(TAG, "Error reading file " + name
								+ " from bundle. Defaulting to " + fallbackName);

						// In this branch the fallback is looked up in documents first. If it is
						// found there, nothing is written.
						data = readFileFromDocuments(fallbackName);
						if (data == null) {
							// most likely the data never got created in
							// documents dir, so create it from bundle
							data = readFileFromBundle(fallbackName);
							if (data != null)
								writeFileToDocuments(fallbackName, data, true,
										bundleContentsTimestamp);
						}
					}
				} else {
					writeFileToDocuments(name, data, true,
							bundleContentsTimestamp);
				}

			}

		}

		return data;
	}

	/**
	 * Returns null when the asset cannot be opened or read; the error is logged.
	 */
	byte[] readFileFromBundle(String name) {

		byte[] data = null;

		AssetManager am = context.getAssets();

		InputStream in = null;
		ByteArrayOutputStream out = null;

		try {

			in = am.open("lottusse/" + name);

			out = new ByteArrayOutputStream();
			copy(in, out);

			data = out.toByteArray();

		} catch (Exception e) {

			Log.e(TAG, "Error reading lottusse/" + name + " from bundle");

		} finally {
			closeSilently(in);
			closeSilently(out);
		}

		return data;
	}

	/**
	 * Returns null when the file is missing or unreadable; the error is logged.
	 */
	byte[] readFileFromDocuments(String name) {

		byte[] data = null;

		File docsDir = new File(context.getFilesDir(), "lottusse");

		docsDir.mkdirs();

		File file = new File(docsDir, name);

		ByteArrayOutputStream out = null;
		BufferedInputStream in = null;

		try {

			in = new BufferedInputStream(new FileInputStream(file));

			out = new ByteArrayOutputStream();
			copy(in, out);

			data = out.toByteArray();

		} catch (Exception e) {

			Log.e(TAG, "Error reading " + file.getAbsolutePath());

		} finally {
			closeSilently(in);
			closeSilently(out);
		}

		return data;
	}

	/**
	 * Loads locally stored version of content into memory. Loads the Global
	 * Content into memory. Loads the Site Content of the currently selected
	 * Site into memory.
	 * 
	 * @return true if you could completely load the content files locally
	 *         available false in another case
	 */
	public boolean refreshAllContent() {

		Log.i(TAG, "Refreshing all content...");

		loadGlobalContent();

		// Order matters here. The site is chosen from the just-loaded global before its content is
		// read.
		ensureSelectedSite();

		return refreshSelectedSiteContent();

	}

	/**
	 * Loads local version of content into memory. Loads the Site Content of the
	 * currently selected Site into memory.
	 * 
	 * @return true if you could completely load the Site Content false in
	 *         another case
	 */
	public boolean refreshSelectedSiteContent() {
		boolean loadResult = false;
		try {

			// Forced, so the content is read again even when the selected site is already loaded.
			loadResult = loadSiteContentForSite(selectedSite, true);
		} catch (LottusseException e) {

			Log.e(TAG, "Error refreshing selected site's content", e);

		}
		return loadResult;
	}

	/**
	 * Removes all the listeners.
	 * 
	 */
	public void removeAllLottusseListener() {
		this.lottusseListeners.clear();
	}

	/**
	 * Removes existing listener. If the listener is not existing, nothing
	 * happens. If is existing, it is removed.
	 * @param listener
	 *            the listener
	 */
	public void removeLottusseListener(LottusseListener listener) {
		if (this.lottusseListeners.contains(listener))
			this.lottusseListeners.remove(listener);
	}

	/** Selects a Site. The currently selected Site is a concept local to the device and does not affect other devices. The selection is saved in the preferences.
	 * 
	 * @param selectedSite the Site to be used as the default current Site
	 */
	public void selectSite(LottusseSite selectedSite) {

		if (this.selectedSite == null
				|| !selectedSite.getCountryCode().equals(
						this.selectedSite.getCountryCode())
				|| !selectedSite.getLanguageCode().equals(
						this.selectedSite.getLanguageCode())) {
			// The saved codes are about to match the new site. Without clearing this flag, a later
			// non-forced loadSiteContentForSite would see the match and skip reading the site's
			// content.
			this.siteContentLoaded = false;
		}

		LottusseSavedPreferences.setLastSelectedCountryCode(context, clientName, appName, contentVersion,
				selectedSite.getCountryCode());
		LottusseSavedPreferences.setLastSelectedLanguageCode(context, clientName, appName, contentVersion,
				selectedSite.getLanguageCode());

		// Nothing is loaded here. selectedSite can hold a site without content until
		// loadSiteContentForSite or refreshSelectedSiteContent runs.
		this.selectedSite = selectedSite;

	}

	
	public void setStagingEnabled(boolean enabled) {
		this.stagingEnabled  = enabled;
	}

	/**
	 * Adds country and language before the content name. Example: UAT_acme_shop_2_ES_es_menu.
	 */
	String siteContentFilename(String contentName, String countryCode,
			String languageCode, LottusseEnvironment environment) {
		String environmentPrefix = null;
		switch (environment) {
		case DEV:
			environmentPrefix = "DEV_";
			break;
		case UAT:
			environmentPrefix = "UAT_";
			break;
		case LIVE:
			environmentPrefix = "";
			break;
		}
		return environmentPrefix + clientName + "_" + appName + "_"
				+ contentVersion + "_" + countryCode + "_" + languageCode
				+ "_" + contentName;
	}

	/**
	 * Same flow as syncGlobalConfig, for one Global Binary Content. Its content URL has no
	 * extension.
	 */
	LottusseUpdateStatus syncGlobalBinaryContent(String contentName) {

		LottusseUpdateStatus status = null;

		JSONObject timestampResponse = null;
		byte[] response = null;

		try {

			timestampResponse = executeJSONRequest(buildGlobalContentTimestampUrl(contentName));

		} catch (LottusseException e) {

			Log.e(TAG, "Error syncing Global Content: " + contentName, e);

		}

		if (timestampResponse == null) {
			status = LottusseUpdateStatus.TIMESTAMP_DOWNLOAD_ERROR;
		} else {

			long serverTimestamp = timestampResponse.optLong("timestamp");
			long storedTimestamp = LottusseSavedPreferences.getFileTimestamp(
					context,
					globalContentFilename(contentName, environment));

			if (storedTimestamp < serverTimestamp) {

				try {

					response = executeRequest(buildGlobalBinaryContentUrl(contentName));

				} catch (LottusseException e) {

					Log.e(TAG, "Error syncing Global Config", e);

				}

				if (response == null) {
					status = LottusseUpdateStatus.CONTENT_DOWNLOAD_ERROR;
				} else {

					if (writeFileToDocuments(
							globalContentFilename(contentName, environment),
							response, true, serverTimestamp))
						status = LottusseUpdateStatus.UPDATED;
					else
						status = LottusseUpdateStatus.WRITE_FILE_ERROR;
				}

			} else
				status = LottusseUpdateStatus.NO_UPDATE_NEEDED;
		}

		return status;
	}

	LottusseUpdateStatus syncGlobalConfig() {

		LottusseUpdateStatus status = null;

		JSONObject timestampResponse = null;
		byte[] response = null;

		try {

			// Any failure fetching the timestamp is logged and reported as
			// TIMESTAMP_DOWNLOAD_ERROR instead of being thrown.
			timestampResponse = executeJSONRequest(buildGlobalTimestampUrl());

		} catch (LottusseException e) {

			Log.e(TAG, "Error syncing Global Config", e);

		}

		if (timestampResponse == null) {
			status = LottusseUpdateStatus.TIMESTAMP_DOWNLOAD_ERROR;
		} else {

			// optLong yields 0 when the field is absent or not a number. The download is then
			// skipped unless the stored timestamp is negative.
			long serverTimestamp = timestampResponse.optLong("timestamp");
			long storedTimestamp = LottusseSavedPreferences.getFileTimestamp(
					context, globalFilename(environment));

			// The comparison is strict, so an equal timestamp counts as current. The server
			// timestamp is saved with the file, and the next check compares against it.
			if (storedTimestamp < serverTimestamp) {

				try {

					response = executeRequest(buildGlobalUrl());

				} catch (LottusseException e) {

					Log.e(TAG, "Error syncing Global Config", e);

				}

				if (response == null) {
					status = LottusseUpdateStatus.CONTENT_DOWNLOAD_ERROR;
				} else {

					// A zero-length response is reported as WRITE_FILE_ERROR, since
					// writeFileToDocuments refuses empty data.
					if (writeFileToDocuments(globalFilename(environment),
							response, true, serverTimestamp))
						status = LottusseUpdateStatus.UPDATED;
					else
						status = LottusseUpdateStatus.WRITE_FILE_ERROR;
				}

			} else
				status = LottusseUpdateStatus.NO_UPDATE_NEEDED;
		}

		return status;
	}

	/**
	 * Same flow as syncGlobalConfig, for one Global Structured Content fetched as JSON.
	 */
	LottusseUpdateStatus syncGlobalStructuredContent(String contentName) {

		LottusseUpdateStatus status = null;

		JSONObject timestampResponse = null;
		byte[] response = null;

		try {

			timestampResponse = executeJSONRequest(buildGlobalContentTimestampUrl(contentName));

		} catch (LottusseException e) {

			Log.e(TAG, "Error syncing Global Content: " + contentName, e);

		}

		if (timestampResponse == null) {
			status = LottusseUpdateStatus.TIMESTAMP_DOWNLOAD_ERROR;
		} else {

			long serverTimestamp = timestampResponse.optLong("timestamp");
			long storedTimestamp = LottusseSavedPreferences.getFileTimestamp(
					context,
					globalContentFilename(contentName, environment));

			if (storedTimestamp < serverTimestamp) {

				try {

					response = executeRequest(buildGlobalStructuredContentUrl(contentName));

				} catch (LottusseException e) {

					Log.e(TAG, "Error syncing Global Config", e);

				}

				if (response == null) {
					status = LottusseUpdateStatus.CONTENT_DOWNLOAD_ERROR;
				} else {

					if (writeFileToDocuments(
							globalContentFilename(contentName, environment),
							response, true, serverTimestamp))
						status = LottusseUpdateStatus.UPDATED;
					else
						status = LottusseUpdateStatus.WRITE_FILE_ERROR;
				}

			} else
				status = LottusseUpdateStatus.NO_UPDATE_NEEDED;
		}

		return status;
	}

	/**
	 * Same flow as syncGlobalConfig, for one Site Binary Content of the given country and
	 * language.
	 */
	LottusseUpdateStatus syncSiteBinaryContent(String contentName,
			String countryCode, String languageCode) {

		LottusseUpdateStatus status = null;

		JSONObject timestampResponse = null;
		byte[] response = null;

		try {

			timestampResponse = executeJSONRequest(buildSiteContentTimestampUrl(
					contentName, countryCode, languageCode));

		} catch (LottusseException e) {

			Log.e(TAG, "Error syncing Site Content: " + contentName, e);

		}

		if (timestampResponse == null) {
			status = LottusseUpdateStatus.TIMESTAMP_DOWNLOAD_ERROR;
		} else {

			long serverTimestamp = timestampResponse.optLong("timestamp");
			long storedTimestamp = LottusseSavedPreferences.getFileTimestamp(
					context, siteContentFilename(contentName, countryCode,
							languageCode, environment));

			if (storedTimestamp < serverTimestamp) {

				try {

					response = executeRequest(buildSiteBinaryContentUrl(contentName, countryCode, languageCode));

				} catch (LottusseException e) {

					Log.e(TAG, "Error syncing Site Config", e);

				}

				if (response == null) {
					status = LottusseUpdateStatus.CONTENT_DOWNLOAD_ERROR;
				} else {

					if (writeFileToDocuments(siteContentFilename(contentName,
							countryCode, languageCode, environment), response,
							true, serverTimestamp))
						status = LottusseUpdateStatus.UPDATED;
					else
						status = LottusseUpdateStatus.WRITE_FILE_ERROR;
				}

			} else
				status = LottusseUpdateStatus.NO_UPDATE_NEEDED;
		}

		return status;
	}

	/**
	 * Same flow as syncGlobalConfig, for one Site Structured Content of the given country and
	 * language.
	 */
	LottusseUpdateStatus syncSiteStructuredContent(String contentName,
			String countryCode, String languageCode) {

		LottusseUpdateStatus status = null;

		JSONObject timestampResponse = null;
		byte[] response = null;

		try {

			timestampResponse = executeJSONRequest(buildSiteContentTimestampUrl(
					contentName, countryCode, languageCode));

		} catch (LottusseException e) {

			Log.e(TAG, "Error syncing Site Content: " + contentName, e);

		}

		if (timestampResponse == null) {
			status = LottusseUpdateStatus.TIMESTAMP_DOWNLOAD_ERROR;
		} else {

			long serverTimestamp = timestampResponse.optLong("timestamp");
			long storedTimestamp = LottusseSavedPreferences.getFileTimestamp(
					context, siteContentFilename(contentName, countryCode,
							languageCode, environment));

			if (storedTimestamp < serverTimestamp) {

				try {

					response = executeRequest(buildSiteStructuredContentUrl(
							contentName, countryCode, languageCode));

				} catch (LottusseException e) {

					Log.e(TAG, "Error syncing Site Config", e);

				}

				if (response == null) {
					status = LottusseUpdateStatus.CONTENT_DOWNLOAD_ERROR;
				} else {

					if (writeFileToDocuments(siteContentFilename(contentName,
							countryCode, languageCode, environment), response,
							true, serverTimestamp))
						status = LottusseUpdateStatus.UPDATED;
					else
						status = LottusseUpdateStatus.WRITE_FILE_ERROR;
				}

			} else
				status = LottusseUpdateStatus.NO_UPDATE_NEEDED;
		}

		return status;
	}

	/**
	 * Runs every sync on the caller thread and posts each result to the UI thread as soon as it is
	 * known. Content names come from the global and selectedSite already in memory. The config
	 * downloaded here is not parsed, and nothing downloaded is loaded into memory. Requires global
	 * and selectedSite to be non-null.
	 */
	public void syncUpdateLottusseContents() {

		final LottusseUpdateResult results = new LottusseUpdateResult();

		// Synchronously update the Global Configuration
		final LottusseUpdateStatus status = syncGlobalConfig();

		results.setGlobalUpdateResult(status);

		uiThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				for (LottusseListener lottusseListener : lottusseListeners) {
					lottusseListener.lottusseGlobalUpdateResult(status);
				}
			}
		});

		// Synchronously update the Global Structured Content
		for (String contentName : global.getStructuredContentNames()) {
			final LottusseUpdateStatus contentStatus = syncGlobalStructuredContent(contentName);

			results.setGlobalContentUpdateResult(contentName, contentStatus);

			uiThreadHandler.post(new Runnable() {

				@Override
				public void run() {
					for (LottusseListener lottusseListener : lottusseListeners) {
						lottusseListener.lottusseGlobalContentUpdateResult(contentStatus,
								contentName);
					}
				}
			});
		}

		// Synchronously update the Global Binary Content
		for (String contentName : global.getBinaryContentNames()) {

			final LottusseUpdateStatus contentStatus = syncGlobalBinaryContent(contentName);

			results.setGlobalContentUpdateResult(contentName, contentStatus);

			uiThreadHandler.post(new Runnable() {

				@Override
				public void run() {
					for (LottusseListener lottusseListener : lottusseListeners) {
						lottusseListener.lottusseGlobalContentUpdateResult(contentStatus,
								contentName);
					}

				}
			});
		}

		// Synchronously update the Site Structured Content
		for (String contentName : selectedSite.getStructuredContentNames()) {
			final LottusseUpdateStatus contentStatus = syncSiteStructuredContent(contentName,
					selectedSite.getCountryCode(),
					selectedSite.getLanguageCode());

			results.setSiteContentUpdateResult(contentName, contentStatus);

			uiThreadHandler.post(new Runnable() {

				@Override
				public void run() {
					for (LottusseListener lottusseListener : lottusseListeners) {
						lottusseListener.lottusseSiteContentUpdateResult(contentStatus,
								contentName);
					}

				}
			});
		}

		// Synchronously update the Site Binary Content
		for (String contentName : selectedSite.getBinaryContentNames()) {
			final LottusseUpdateStatus contentStatus = syncSiteBinaryContent(contentName,
					selectedSite.getCountryCode(),
					selectedSite.getLanguageCode());

			results.setSiteContentUpdateResult(contentName, contentStatus);

			uiThreadHandler.post(new Runnable() {

				@Override
				public void run() {
					for (LottusseListener lottusseListener : lottusseListeners) {
						lottusseListener.lottusseSiteContentUpdateResult(contentStatus,
								contentName);
					}

				}
			});
		}
		
		// Posted last, so on the UI thread it runs after every per-item callback above.
		uiThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				for (LottusseListener lottusseListener : lottusseListeners) 
					lottusseListener.lottusseUpdateFinished(results);
			}
		});
	}

	/**
	 * Updates Lottusse Content from the backend on a background thread,
	 * unless content is loaded from the bundle. The Global Content and the
	 * Site Content of the currently selected Site are synced, and listeners
	 * are notified of each result on the UI thread.
	 */
	public void updateLottusseContents() {
		if (!this.loadFromBundle) {
			BackgroundExecutor.executor.execute(new Runnable() {

				@Override
				public void run() {
					syncUpdateLottusseContents();
				}
			});
		}
	}

	/**
	 * Updates Lottusse Content from the backend while blocking
	 * the caller thread, unless content is loaded from the bundle.
	 */
	public void updateLottusseContentsSynchronized() {
		if (!this.loadFromBundle) {
			syncUpdateLottusseContents();
		}
	}

	/**
	 * Returns false for null or empty data without touching the stored timestamp. With overwrite
	 * false and an existing file, only the timestamp is updated and the bytes are ignored. The
	 * timestamp is stored only after the bytes are copied, so a failed write keeps the old
	 * timestamp and the next sync downloads again.
	 */
	boolean writeFileToDocuments(String name, byte[] data, boolean overwrite,
			long timestamp) {

		boolean success = true;

		if (data == null || data.length == 0) {
			success = false;
		} else {

			if (!overwrite && fileExistsInDocuments(name)) {
				LottusseSavedPreferences.setFileTimestamp(context, name,
						timestamp);
			} else {

				File docsDir = new File(context.getFilesDir(), "lottusse");

				docsDir.mkdirs();

				File file = new File(docsDir, name);

				FileOutputStream out = null;
				ByteArrayInputStream in = null;

				try {

					out = new FileOutputStream(file);

					in = new ByteArrayInputStream(data);

					copy(in, out);

					LottusseSavedPreferences.setFileTimestamp(context, name,
							timestamp);

				} catch (Exception e) {

					Log.e(TAG, "Error writing " + file.getAbsolutePath());

					success = false;

				} finally {
					closeSilently(in);
					closeSilently(out);
				}

			}

		}

		return success;
	}

}
