/*
 * Runs WebServiceCliente requests end to end under Robolectric against a local HTTP server. Each
 * test starts a request with a Screen as its listener, then answer() pumps the main looper until
 * onResponse or onError fires. setUp points requests at the shared StubServer under "/ws" and
 * initialises Lottusse, whose "webservices" content holds the service addresses. Depending on the
 * call, answers arrive as a JSONArray, a JSONObject, a list of Estacion or a ksoap2 SoapObject.
 */
package com.draderen.disa.WebServiceCliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.draderen.disa.Entidades.Estacion;
import com.draderen.disa.Utils.Utils;
import com.draderen.disa.constantes.Constantes;
import com.draderen.library.lottusse.Lottusse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebServiceClienteTest {

	/** A screen that asks the web services, as the app's screens do. */
	public static class Screen extends Activity implements WebServiceListener {
		/**
		 * Holds the last answer; answer() hands it over and sets it back to null so the next
		 * request starts unanswered.
		 */
		Object result;
		/**
		 * Set by onError and never cleared by answer(); a test that expects a later answer must
		 * clear it first, or answer() would return at once.
		 */
		boolean error;

		public void onResponse(Object result) {
			this.result = result;
		}

		public void onError() {
			error = true;
		}
	}

	String base;
	Screen screen;

	@Before
	public void setUp() throws Exception {
		// Every request path below hangs off this root plus "/ws".
		base = server.StubServer.ensureStarted() + "/ws";
		screen = Robolectric.setupActivity(Screen.class);
		// As AppContext.initLottusse: the "webservices" content holds the addresses.
		Lottusse.getInstance().init(screen.getApplication(), "disa", "disa", "4.1", Constantes.LOTTUSSE_ENVIRONMENT, 1587116302L, false,
				Constantes.LOTTUSSE_ASSERT_BUNDLE_CONTENT, Constantes.LOTTUSSE_AUTOSELECT_SITE);
	}

	@After
	public void tearDown() {
		// Some tests point the web-service base at a dead port or a short-lived server; this sets
		// it back to the shared server's address.
		System.setProperty("webservices.url", base);
	}

	/** Waits for the answer on the UI thread, then readies the screen for the next request. */
	Object answer() throws Exception {
		// Up to 500 rounds of a 20 ms sleep, about ten seconds, ending as soon as either callback
		// has fired; idling the main looper runs the callbacks posted there.
		for (int i = 0; i < 500 && screen.result == null && !screen.error; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Object result = screen.result;
		screen.result = null;
		return result;
	}

	@Test
	public void newsAndPromotionsInTheStringForm() throws Exception {
		WebServiceCliente.fetchNews(base + "/noticias?Isla=TF", screen);
		assertEquals(2, ((JSONArray) answer()).length());

		WebServiceCliente.fetchPromotions(base + "/promociones?Isla=GC", screen);
		assertEquals("Regulador gratis", ((JSONArray) answer()).getJSONObject(0).getString("Titulo"));
	}

	@Test
	public void fetchSavingsByPostalCodeAndCategory() throws Exception {
		WebServiceCliente.fetchSavings("38001", "domestico", screen);
		assertEquals(91.0, ((JSONObject) answer()).getDouble("AhorroAnual"), 0.001);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void fetchStationsFallsBackToTheSavedThenTheBundledFile() throws Exception {
		// With no saved copy, a path the server does not answer falls back to the bundled file,
		// which holds three stations.
		new File(screen.getFilesDir(), "estacionesServicioDisa.json").delete();
		WebServiceCliente.fetchStations(base + "/ninguna", screen);
		assertEquals(3, ((List<Estacion>) answer()).size());

		// A good answer gives six stations and is saved, as the offline request below shows.
		WebServiceCliente.fetchStations(base + "/estaciones", screen);
		assertEquals(6, ((List<Estacion>) answer()).size());
		// An answer that is no list keeps the saved one
		WebServiceCliente.fetchStations(base + "/noticias?Isla=TF", screen);
		answer();
		assertTrue(screen.error);
		// Cleared because answer() stops at once while error is set.
		screen.error = false;
		// Nothing listens on port 1, so the six stations come from the file saved above.
		WebServiceCliente.fetchStations("http://127.0.0.1:1/ws/estaciones", screen);
		List<Estacion> saved = (List<Estacion>) answer();
		assertEquals(6, saved.size());
		assertEquals("Estación La Laguna", saved.get(1).nombre);

		WebServiceCliente.fetchStationsLocal(base + "/estaciones?Isla=TF", screen);
		assertEquals(28.4874, ((List<Estacion>) answer()).get(1).latitud, 0.0001);
	}

	@Test
	public void clubServicesAnswerPerCard() throws Exception {
		// The club calls take no card or password arguments; they read both from these
		// preferences.
		screen.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit()
				.putString("tarjeta", "7000000000000018").putString("Contraseña", "4321").commit();
		WebServiceCliente.fetchCardLogin(Utils.getCardPointsServiceUrl(), screen);
		assertEquals("1500", ((SoapObject) answer()).getProperty("Puntos"));

		WebServiceCliente.fetchCategories(Utils.getCategoriesServiceUrl(), screen);
		SoapObject category = (SoapObject) ((SoapObject) answer()).getProperty("Categoria");
		assertEquals("Hogar", category.getProperty("Nombre"));
		assertEquals("Bombona de butano", ((SoapObject) ((SoapObject) category.getProperty("Productos")).getProperty("Producto")).getProperty("Nombre"));

		WebServiceCliente.fetchGiftCheques(screen);
		assertEquals("CR-1001", ((SoapObject) ((SoapObject) answer()).getProperty("ChequeRegalo")).getProperty("Codigo"));

		WebServiceCliente.fetchPrize("P01", "CLUB26", screen);
		SoapObject prize = (SoapObject) answer();
		assertEquals("OK", prize.getProperty("Resultado"));
		assertEquals("700", prize.getProperty("PuntosRestantes"));
	}

	@Test
	public void wrongCardPasswordIsRefused() throws Exception {
		// Same card with a password the server refuses: the login must end in onError.
		screen.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit()
				.putString("tarjeta", "7000000000000018").putString("Contraseña", "0000").commit();
		WebServiceCliente.fetchCardLogin(Utils.getCardPointsServiceUrl(), screen);
		answer();
		assertTrue(screen.error);
	}

	@Test
	public void fetchSyncLeavesTheScreenFreeWhileItWaits() throws Exception {
		// A backlog of one lets the connection open at the socket level, but nothing ever reads or
		// answers, so the request hangs.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		long start = System.currentTimeMillis();
		WebServiceCliente.fetchSync("http://127.0.0.1:" + silent.getLocalPort() + "/instaladores", screen);
		// fetchSync must return well within five seconds instead of blocking on the silent server,
		// and it shows a dialog while the request is pending.
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Closing the socket ends the hung request, and answer() lets its callback run before the
		// next test starts.
		silent.close();
		answer();
	}

	@Test
	public void answersWithoutTheXmlListEndInError() throws Exception {
		// A one-element array lets the handler read whatever body the current step has set.
		final String[] body = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				byte[] bytes = body[0].getBytes("UTF-8");
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ws";
		try {
			// An HTML page in place of the XML answer must end in onError.
			body[0] = "<html><body>Servicio no disponible<br></body></html>";
			WebServiceCliente.fetchSync(url + "/instaladores", screen);
			answer();
			assertTrue(screen.error);

			screen.error = false;
			// An empty string element, with no list inside, must end in onError too.
			body[0] = "<string xmlns=\"http://tempuri.org/\"/>";
			// fetchDefault takes no address, so the property is pointed at this server first;
			// tearDown restores it.
			System.setProperty("webservices.url", url);
			WebServiceCliente.fetchDefault(screen);
			answer();
			assertTrue(screen.error);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void unreachableServerEndsInError() throws Exception {
		System.setProperty("webservices.url", "http://127.0.0.1:1/ws");
		WebServiceCliente.fetchDefault(screen);
		answer();
		assertTrue(screen.error);
	}
}
