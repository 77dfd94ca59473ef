/*
 * Sets up the OfertasList screen while the shared local server is running and checks its displayed
 * text. Two current pull messages must appear, with title and body on separate lines, and two
 * other messages must not.
 */
package com.draderen.disa.ofertas;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draderen.disa.StartLauncher;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OfertasListTest {

	@BeforeClass
	public static void startServer() throws IOException {
		// Started once for the class, before any screen asks it for messages.
		StubServer.ensureStarted();
	}

	@Test
	public void listsTheActivePullMessagesOfItsScreen() throws Exception {
		OfertasList offers = Robolectric.buildActivity(OfertasList.class).setup().get();
		StartLauncher.settle(2000);
		String shown = StartLauncher.text(offers);
		assertTrue(shown, shown.contains("Butano a domicilio\nEntrega gratuita de bombonas este fin de semana"));
		assertTrue(shown, shown.contains("Bombona nu-b"));
		assertFalse(shown, shown.contains("Oferta caducada") || shown.contains("Lavado gratis"));
	}
}
