/*
 * Checks the dialogs and toasts AlertUtils builds, through Robolectric shadows that expose the
 * latest dialog and toast. A shared list records every button, item and cancel callback as a name
 * plus the index it received, so each test can compare what fired with one string. Overloads
 * taking strings and resource ids are both covered, including a call made off the main thread that
 * only shows its dialog after the main looper runs.
 */
package com.draderen.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.draderen.disa.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlertUtilsTest {

	private Activity activity;
	/**
	 * Not cleared between tests explicitly; a new test instance per test method starts it empty.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Records the label with the which value, for example "no -3" for the neutral button or "item
	 * 1" for the second list entry.
	 */
	private DialogInterface.OnClickListener click(final String name) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				calls.add(name + " " + which);
			}
		};
	}

	private static AlertDialog latest() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void alertsByTextShowTitleMessageAndButtons() {
		// The second button lands on the neutral slot, and because listeners are given the dialog
		// is not cancelable.
		AlertUtils.showAlert(activity, "Título", "Mensaje", "Sí", click("si"), "No", click("no"));
		AlertDialog two = latest();
		assertEquals("Título", shadowOf(two).getTitle().toString());
		assertEquals("Mensaje", shadowOf(two).getMessage().toString());
		assertFalse(shadowOf(two).isCancelable());
		assertEquals("Sí", two.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// Button clicks reach the listener through the main looper, so it is idled before the
		// check; -3 is the value of BUTTON_NEUTRAL.
		two.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[no -3]", calls.toString());

		// One button is neutral; no listener leaves it cancelable; a new alert replaces the shown one
		AlertUtils.showAlert(activity, "", "Hecho", "Ok", null);
		// With a null listener the dialog stays cancelable and the unused positive button is
		// hidden.
		AlertDialog first = latest();
		assertTrue(shadowOf(first).isCancelable());
		assertEquals("Ok", first.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals(View.GONE, first.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		// Showing this three-argument alert dismisses the previous one, and it gets an empty
		// title.
		AlertUtils.showAlert(activity, "Mensaje corto", "Vale", null);
		assertFalse(first.isShowing());
		assertEquals("Mensaje corto", shadowOf(latest()).getMessage().toString());
		assertEquals("", shadowOf(latest()).getTitle().toString());
	}

	@Test
	public void alertsByIdAndCancelOffTheMainThread() throws Exception {
		final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				calls.add("cancel");
			}
		};
		// The worker thread has no looper of its own, so the dialog reaches the main thread only
		// as a posted task.
		Thread worker = new Thread(new Runnable() {
			public void run() {
				AlertUtils.showAlert(activity, R.string.app_name, android.R.string.dialog_alert_title,
						android.R.string.ok, null, android.R.string.cancel, null, true, cancel);
			}
		});
		worker.start();
		worker.join();
		// join makes sure the task is posted before the main looper runs it and the dialog is
		// shown.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = latest();
		assertEquals("DISA", shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(android.R.string.ok),
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(activity.getString(android.R.string.cancel),
				dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		// cancel reaches the listener only after the main looper runs, hence the idle before the
		// check.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[cancel]", calls.toString());
	}

	@Test
	public void pickersHandTheTappedIndex() {
		AlertUtils.showPicker(activity, "Elija", new String[] {"Gas", "Gasóleo"}, click("item"));
		ShadowAlertDialog picker = shadowOf(latest());
		assertEquals("Elija", picker.getTitle().toString());
		assertEquals("Gasóleo", picker.getItems()[1].toString());
		// Unlike button clicks, the item click reaches the listener without idling the looper and
		// passes the tapped index.
		picker.clickOnItem(1);
		assertEquals("[item 1]", calls.toString());

		// The resource overload loads title and items from ids; with a null listener the picker
		// stays cancelable.
		AlertUtils.showPicker(activity, R.string.app_name, android.R.array.phoneTypes, null);
		picker = shadowOf(latest());
		assertEquals("DISA", picker.getTitle().toString());
		assertEquals(activity.getResources().getStringArray(android.R.array.phoneTypes)[0], picker.getItems()[0].toString());
		assertTrue(picker.isCancelable());
	}

	@Test
	public void toastsShowTextLengthAndGravity() {
		AlertUtils.showToast(activity, "Sin teléfono");
		assertEquals("Sin teléfono", ShadowToast.getTextOfLatestToast());
		// The one-argument toast uses the long duration.
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

		// AlertUtils.LENGTH_SHORT maps to Toast.LENGTH_SHORT, and the gravity comes through with
		// its offsets.
		AlertUtils.showToast(activity, R.string.app_name, AlertUtils.LENGTH_SHORT, Gravity.TOP, 0, 10);
		Toast toast = ShadowToast.getLatestToast();
		assertEquals("DISA", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
		assertEquals(Gravity.TOP, toast.getGravity());
	}
}
