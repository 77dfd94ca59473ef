/*
 * A Robolectric test that opens PromocionesList and ChequesList and checks their visible text for
 * the entries the web services return. StubServer is started once before the class. shown builds a
 * screen, settles the looper for two seconds so the answers reach the list, and returns the
 * screen's text with one line per view, gathered by StartLauncher.text.
 */
package com.draderen.disa.Promociones;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.draderen.disa.StartLauncher;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PromocionesListTest {

	@BeforeClass
	public static void startServer() throws IOException {
		StubServer.ensureStarted();
	}

	private static String shown(Class<? extends Activity> screen) throws InterruptedException {
		Activity list = Robolectric.buildActivity(screen).setup().get();
		StartLauncher.settle(2000);
		return StartLauncher.text(list);
	}

	@Test
	public void promotionsAndChequesListWhatTheWebServicesAnswer() throws Exception {
		String promotions = shown(PromocionesList.class);
		// A row's title and description appear as consecutive lines.
		assertTrue(promotions, promotions.contains("Segunda bombona al 50%\nCompre dos bombonas"));
		assertTrue(promotions, promotions.contains("Regulador gratis") && promotions.contains("Puntos dobles"));

		String cheques = shown(ChequesList.class);
		assertTrue(cheques, cheques.contains("Cheque 5 € en butano\n5 €, caduca el 20271231"));
		assertTrue(cheques, cheques.contains("Cheque 3 € en lavado") && cheques.contains("Cheque 10 € en revisión"));
	}
}
