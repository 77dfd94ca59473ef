/*
 * Robolectric tests that walk the Gas section's screens the way the app opens them, with
 * StubServer answering their requests. Before each test the AsyncTask executor is replaced so that
 * requests run on the calling thread, while their results are still delivered through the main
 * looper. That is why the helpers idle the looper after each open and each tap. open builds an
 * activity from an intent's component, tap clicks a view and opens what the screen started, and
 * acceptCall checks and confirms the call dialog. Assertions read shown text, adapter rows,
 * SharedPreferences, toasts and started intents.
 */
package com.draderen.disa.Gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.draderen.disa.R;
import com.draderen.disa.Utils.Utils;
import com.draderen.library.lottusse.Lottusse;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * The Gas section through its screens as the app opens them, against the web-services stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GasTest {

	/**
	 * Runs once per class, so every test can reach StubServer.
	 */
	@BeforeClass
	public static void startServer() throws IOException {
		StubServer.ensureStarted();
	}

	@Before
	public void runRequestsInline() {
		// Each request runs when it starts; its answer still reaches the screen through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable task) {
				// No thread is used, so a request that blocks also holds up the test thread.
				task.run();
			}
		});
	}

	/**
	 * Runs the tasks queued on the paused main looper that are due now; delayed tasks are not
	 * advanced.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The intent must name a component, or getComponent() returns null and this line throws. The
	 * class must be an Activity, or asSubclass throws ClassCastException.
	 */
	private static Activity open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	private static Activity open(Class<? extends Activity> screen) throws ClassNotFoundException {
		return open(new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/**
	 * Takes the next activity this screen started off the queue, or null when there is none.
	 */
	private static Intent next(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	/** Taps the view and opens the screen that it starts. */
	private static Activity tap(Activity from, int id) throws ClassNotFoundException {
		from.findViewById(id).performClick();
		return open(next(from));
	}

	/**
	 * A null view is passed, and the position is used as the id too, so the list's listener gets
	 * the row index twice.
	 */
	private static void tapRow(Activity screen, int listId, int position) {
		((ListView) screen.findViewById(listId)).performItemClick(null, position, position);
		idle();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a fresh row view from the adapter rather than reading the laid-out list, so rows off
	 * screen can be read too. The row layout must contain cellTitle.
	 */
	private static String row(Activity screen, int listId, int position) {
		ListView list = (ListView) screen.findViewById(listId);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.cellTitle)).getText().toString();
	}

	/** The number the open call dialog offers; "yes" is pressed and the intent that it starts returned. */
	private static Intent acceptCall(Activity screen, String number) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(number, shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent call = next(screen);
		// The intent's data must be the tel: URI of the same number, spaces included as shown.
		assertEquals("tel:" + number, call.getDataString());
		return call;
	}

	@Test
	public void gasStoresThePricesThatContratacionesShows() throws Exception {
		Activity gas = open(Gas.class);
		// Opening Gas fetches the prices and stores them; Contrataciones then shows the stored
		// values.
		Activity prices = tap(gas, R.id.contratacionesBT);

		assertEquals("18,45\u20ac", text(prices, R.id.Propano11TV));
		assertEquals("58,30\u20ac", text(prices, R.id.Propano35TV));
		assertEquals("16,75\u20ac", text(prices, R.id.Butano11TV));
		assertEquals("51,60\u20ac", text(prices, R.id.Butano40TV));
		assertEquals("22,90\u20ac", text(prices, R.id.nub));
		// A price that no view shows is checked in the MisPreferencias file under its key.
		assertEquals("84,60\u20ac", gas.getSharedPreferences("MisPreferencias", 0).getString("IndustrialVisitaInspeccion", null));
		// The header text must be a Spanned whose first URLSpan points to the contract request
		// URL.
		Spanned header = (Spanned) ((TextView) prices.findViewById(R.id.headerTV)).getText();
		assertEquals(Utils.getContractRequestUrl(), header.getSpans(0, header.length(), URLSpan.class)[0].getURL());
	}

	@Test
	public void callConfirmationDialsWithoutThePermissionAndCallsWithIt() throws Exception {
		Activity prices = open(Contrataciones.class);
		View phone = prices.findViewById(R.id.phone);

		phone.performClick();
		// The neutral button closes the dialog without starting anything.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertNull(next(prices));

		phone.performClick();
		// Without CALL_PHONE, confirming only opens the dialer (ACTION_DIAL). After the permission
		// is granted, the same tap places the call (ACTION_CALL).
		assertEquals(Intent.ACTION_DIAL, acceptCall(prices, "900 000 000").getAction());

		shadowOf(prices.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		phone.performClick();
		assertEquals(Intent.ACTION_CALL, acceptCall(prices, "900 000 000").getAction());
	}

	@Test
	public void accessoriesOpenTheDetailWhoseArrowsStopAtBothEnds() throws Exception {
		Activity list = tap(open(QueesNub.class), R.id.accesoriosBT);
		assertEquals(3, ((ListView) list.findViewById(R.id.accesoriosList)).getAdapter().getCount());
		assertEquals("Tubo flexible", row(list, R.id.accesoriosList, 1));

		// Row 1 of the three is the middle accessory, so the arrows can be checked in both
		// directions.
		tapRow(list, R.id.accesoriosList, 1);
		Activity detail = open(next(list));
		View left = detail.findViewById(R.id.imageView3);
		View right = detail.findViewById(R.id.imageView4);
		assertEquals("Tubo flexible", text(detail, R.id.titleNT));

		// From the middle item, one step right reaches the last item, where the right arrow is
		// hidden. Two steps left reach the first item, where the left arrow is hidden and the
		// right one shows again.
		right.performClick();
		assertEquals("Carro portabotellas", text(detail, R.id.titleNT));
		assertEquals(View.INVISIBLE, right.getVisibility());
		left.performClick();
		left.performClick();
		assertEquals("Regulador nu-b", text(detail, R.id.titleNT));
		assertEquals("Regulador de presi\u00f3n de conexi\u00f3n r\u00e1pida para la botella nu-b.", text(detail, R.id.textNT));
		assertEquals(View.INVISIBLE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
	}

	@Test
	public void autogasPromotionLeadsToTheFaqAndToTheInstallersOfAnIsland() throws Exception {
		// A thread-safe list, because the image loader calls the downloader from its own threads.
		final List<String> images = new CopyOnWriteArrayList<String>();
		// The singleton loader is destroyed and set up again with a downloader that records each
		// URI it is asked for and then fails, so no image is fetched.
		ImageLoader.getInstance().destroy();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(RuntimeEnvironment.getApplication())
				.imageDownloader(new ImageDownloader() {
					@Override
					public InputStream getStream(String imageUri, Object extra) throws IOException {
						images.add(imageUri);
						throw new IOException("no images here");
					}
				}).build());

		Activity promo = tap(open(Gas.class), R.id.autogasBT);
		// Polls up to 100 times at 50 ms, about 5 seconds, for the loader thread to ask for its
		// first image.
		for (int i = 0; i < 100 && images.isEmpty(); i++) {
			Thread.sleep(50);
		}
		// The first image requested must be the Android promo image from the config content.
		assertEquals(Lottusse.getInstance().getGlobalStructuredContent("config").getString("gasPromoImage", "imageAndroid"),
				images.get(0));

		Activity autogas = tap(promo, R.id.btnGo);
		Activity faq = tap(autogas, R.id.faqBT);
		assertEquals("Autogas", text(faq, R.id.TitleAutogas));
		ListView questions = (ListView) faq.findViewById(R.id.faqList);
		// Row views are built straight from the adapter. The second question's title begins with a
		// newline, then its number.
		View second = questions.getAdapter().getView(1, null, questions);
		assertTrue(((TextView) second.findViewById(R.id.faqTitle)).getText().toString().startsWith("\n2. \u00bfCada cu\u00e1nto"));

		// Island row 0 opens its installers. Their row 1 shows name and phone on two lines, and
		// tapping row 0 offers that installer's number.
		tapRow(autogas, R.id.islandsList, 0);
		Activity installers = open(next(autogas));
		assertEquals(2, ((ListView) installers.findViewById(R.id.listView1)).getAdapter().getCount());
		assertEquals("Gas Norte Tenerife\n922 000 103", row(installers, R.id.listView1, 1));
		tapRow(installers, R.id.listView1, 0);
		assertEquals(Intent.ACTION_DIAL, acceptCall(installers, "922 000 101").getAction());
	}

	@Test
	public void revisionesGroupsTheInstallersOfEveryIsland() throws Exception {
		Activity revisiones = tap(open(Gas.class), R.id.revisionesBT);
		// The progress dialog shown while loading must be closed once the answer has been handled.
		assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
		// Tapping the heading makes the grouped list visible.
		revisiones.findViewById(R.id.empresasInstaladorasTV).performClick();
		ExpandableListView list = (ExpandableListView) revisiones.findViewById(R.id.listEmpresas);
		assertEquals(View.VISIBLE, list.getVisibility());

		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		String[] islands = revisiones.getResources().getStringArray(R.array.empresas);
		// Installer counts per island, in the order of the empresas array. counts is indexed by
		// the same i, so it needs as many entries as the array.
		int[] counts = { 2, 2, 1, 1, 1, 1 };
		assertEquals(islands.length, adapter.getGroupCount());
		for (int i = 0; i < islands.length; i++) {
			View group = adapter.getGroupView(i, false, null, list);
			assertEquals(islands[i], ((TextView) group.findViewById(R.id.cellTitle)).getText().toString());
			assertEquals(counts[i], adapter.getChildrenCount(i));
		}
		// The second installer of the second island.
		View child = adapter.getChildView(1, 1, true, null, list);
		assertEquals("Gas Sur Canarias", ((TextView) child.findViewById(R.id.cellTitle)).getText().toString());

		// The screen opened by obligacionesBT must show the service phone number in its text.
		assertTrue(text(tap(revisiones, R.id.obligacionesBT), R.id.textView5).contains("900 000 000"));
	}

	@Test
	public void compraOpensWarehousesToCallAndPointsOfSaleWithTheirDetails() throws Exception {
		Activity compra = tap(open(Gas.class), R.id.compraBT);

		// The screen that almacenBT opens itself starts the list screen, so the next started
		// intent is read from it and opened.
		Activity warehouses = open(next(tap(compra, R.id.almacenBT)));
		assertEquals("Venta en almac\u00e9n :", text(warehouses, R.id.subtitle));
		assertEquals(3, ((ListView) warehouses.findViewById(R.id.listView1)).getAdapter().getCount());
		tapRow(warehouses, R.id.listView1, 0);
		assertEquals(Intent.ACTION_DIAL, acceptCall(warehouses, "922 000 701").getAction());
		tapRow(warehouses, R.id.listView1, 1);
		// A warehouse without a phone shows the noTelf toast instead of the call dialog.
		assertEquals(warehouses.getString(R.string.noTelf), ShadowToast.getTextOfLatestToast());

		Activity points = open(next(tap(compra, R.id.puntosVentaBT)));
		assertEquals("Puntos de venta :", text(points, R.id.subtitle));
		assertEquals(4, ((ListView) points.findViewById(R.id.listView1)).getAdapter().getCount());
		tapRow(points, R.id.listView1, 1);
		Activity point = open(next(points));
		assertEquals("Supermercado La Vega", text(point, R.id.nameTV));
		point.findViewById(R.id.callBT).performClick();
		// The point's call button starts the tel: intent directly, with no dialog to confirm.
		assertEquals("tel:928 000 802", next(point).getDataString());
	}

	@Test
	public void unreachableServerShowsTheError() throws Exception {
		// The test relies on the app reading webservices.url when the request is made. The old
		// value is kept so that the finally block can restore it for later tests.
		String url = System.getProperty("webservices.url");
		// Binding to port 0 and closing the socket again yields a loopback port on which nothing
		// listens, so the connection is refused.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		closed.close();
		System.setProperty("webservices.url", "http://127.0.0.1:" + closed.getLocalPort() + "/ws");
		try {
			Activity revisiones = open(Revisiones.class);
			// A failed request shows the connection error toast, and the list still has its six
			// island groups.
			assertEquals("Error de conexion", ShadowToast.getTextOfLatestToast());
			ExpandableListView list = (ExpandableListView) revisiones.findViewById(R.id.listEmpresas);
			assertEquals(6, list.getExpandableListAdapter().getGroupCount());
		} finally {
			System.setProperty("webservices.url", url);
		}
	}
}
