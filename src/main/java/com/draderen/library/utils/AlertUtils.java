package com.draderen.library.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Static helpers for dialogs and toasts. Each method, when called off the main thread, posts the
 * same call to the main looper and returns at once, so the UI appears later and the caller cannot
 * rely on it being visible on return.
 */
public class AlertUtils {

	/**
	 * Passed straight to Toast.makeText as the duration, so these match Toast.LENGTH_SHORT (0) and
	 * Toast.LENGTH_LONG (1).
	 */
	public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
	public static final int LENGTH_LONG = Toast.LENGTH_LONG;
	/**
	 * Last dialog created by any showAlert overload, int or String. It is only read and written on
	 * the main thread, so it needs no locking. Pickers never touch it, so a new alert does not
	 * dismiss a picker.
	 */
	static AlertDialog alert = null;

	/**
	 * Private constructor so this utility class won't be instantiated
	 */
	private AlertUtils() {

	}
	/**
	 * 
	 * @return true if the caller is running in the UI Thread.
	 */
	public static boolean isUIThread() {
		// A thread without a Looper gets null here and counts as not the UI thread.
		if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Shows an AlertDialog for notification reasons.
	 * 
	 * @param context The {@link Context} that will be used to build the dialog.
	 * @param alertTitleId The string resource for the title of the alert.
	 * @param alertMsgId The string resource for the message of the alert.
	 * @param okBtnTextId The string resource for the button of the alert.
	 * @param listener A callback for when the button is clicked. 
	 */
	public static void showAlert(final Context context, final int alertTitleId,
			final int alertMsgId, final int okBtnTextId, final DialogInterface.OnClickListener listener) {
		// One neutral button, no title check changes. The dialog is cancelable only when no
		// listener is given, so a caller who supplies a click callback makes back and outside taps
		// do nothing.
		showAlert(context, alertTitleId, alertMsgId, okBtnTextId, listener, 
				0, null, listener == null, null);
	}

	/**
	 * Shows an AlertDialog for notification reasons.
	 * 
	 * @param context The {@link Context} that will be used to build the dialog.
	 * @param alertTitleId The string resource for the title of the alert.
	 * @param alertMsgId The string resource for the message of the alert.
	 * @param okBtnTextId The string resource for the first button of the alert.
	 * @param listener A callback for when the first button is clicked. 
	 * @param okBtnTextId2 The string resource for the second button of the alert.
	 * @param listener2 A callback for when the second button is clicked.
	 */
	public static void showAlert(final Context context, final int alertTitleId,
			final int alertMsgId, final int okBtnTextId, final DialogInterface.OnClickListener listener,
			final int okBtnTextId2, final DialogInterface.OnClickListener listener2) {
		// Cancelable only when both listeners are null; a single callback is enough to force the
		// user to press a button.
		showAlert(context, alertTitleId, alertMsgId, okBtnTextId, listener, 
				okBtnTextId2, listener2, listener == null && listener2 == null, null);
	}

	/**
	 * Shows an AlertDialog for notification reasons.
	 * 
	 * @param context The {@link Context} that will be used to build the dialog.
	 * @param alertTitleId The string resource for the title of the alert.
	 * @param alertMsgId The string resource for the message of the alert.
	 * @param okBtnTextId The string resource for the first button of the alert.
	 * @param listener A callback for when the first button is clicked. 
	 * @param okBtnTextId2 The string resource for the second button of the alert.
	 * @param listener2 A callback for when the second button is clicked.
	 * @param cancelable Whether the dialog can be canceled.
	 * @param cancelListener A listener for the canceled dialog event.
	 */
	public static void showAlert(final Context context, final int alertTitleId,
			final int alertMsgId, final int okBtnTextId, final DialogInterface.OnClickListener listener,
			final int okBtnTextId2, final DialogInterface.OnClickListener listener2,
			final boolean cancelable, final DialogInterface.OnCancelListener cancelListener) {
		// Builders and dialogs must be created and shown on the main thread; any other caller
		// takes the repost branch below.
		if (AlertUtils.isUIThread() ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(cancelable);
			// A resource id of 0 means the part is left out, since 0 is never a valid resource id.
			if(alertTitleId!=0)
				builder.setTitle(alertTitleId);
			if(alertMsgId!=0)
				builder.setMessage(alertMsgId);
			// With one button, it becomes the neutral button. With two, the first is positive and
			// the second neutral. If okBtnTextId is 0 but okBtnTextId2 is set, only the neutral
			// button with listener2 is shown.
			if(okBtnTextId!=0){
				if(okBtnTextId2==0)
					builder.setNeutralButton(okBtnTextId, listener);
				else
					builder.setPositiveButton(okBtnTextId, listener);
			}
			if(okBtnTextId2!=0)
				builder.setNeutralButton(okBtnTextId2, listener2);
			
			// A null listener is allowed. It fires only on cancel (back, outside tap, cancel()),
			// not when a button closes the dialog.
			builder.setOnCancelListener(cancelListener);
			// Only one alert at a time: one still showing from an earlier call is dismissed and
			// replaced. Dismiss is not cancel, so its cancel listener does not run.
			if (alert != null && alert.isShowing()) {
				alert.dismiss();
			}
			alert = builder.create();
			alert.show();
		} else {
			// Arguments are captured as finals; the posted call then runs on the main thread and
			// takes the branch above.
			final Handler handler = new Handler(Looper.getMainLooper());
			final Runnable oShow = new Runnable() {
				@Override
				public void run() {
					showAlert(context, alertTitleId, alertMsgId, okBtnTextId, listener,
							okBtnTextId2, listener2, cancelable, cancelListener);
				}
			};
			// This returns before the dialog exists; nothing is shown until the main looper runs
			// the posted call.
			handler.post(oShow);
		}
	}
	
	/**
	 * Shows an AlertDialog without title for notification reasons.
	 * 
	 * @param context The {@link Context} that will be used to build the dialog.
	 * @param title The string resource for the message of the alert.
	 * @param msg The string resource for the button of the alert.
	 * @param listener A callback for when the button is clicked. 
	 */
	public static void showAlert(final Context context, final int title,
			final int msg, final DialogInterface.OnClickListener listener) {
		// The arguments shift: title is used as the message id and msg as the button id, and the
		// dialog has no title.
		showAlert(context, 0, title, msg, listener, 
				0, null, listener == null, null);
	}
	
	/**
	 * Shows an AlertDialog without title for notification reasons.
	 * 
	 * @param context The {@link Context} that will be used to build the dialog.
	 * @param title The string for the message of the alert.
	 * @param msg The string for the button of the alert.
	 * @param listener A callback for when the button is clicked. 
	 */
	public static void showAlert(final Context context, final String title,
			final String msg, final DialogInterface.OnClickListener listener) {
		// Same shift as the int form: title becomes the message and msg the button text; no title
		// is set.
		showAlert(context, null, title, msg, listener, null, 
				null, listener == null, null);
	}
	
	/**
	 * Shows an AlertDialog for notification reasons.
	 * 
	 * @param context The {@link Context} that will be used to build the dialog.
	 * @param title The string for the title of the alert.
	 * @param msg The string for the message of the alert.
	 * @param okBtn The string for the button of the alert.
	 * @param listener A callback for when the button is clicked. 
	 */
	public static void showAlert(final Context context, final String title,
			final String msg, final String okBtn, final DialogInterface.OnClickListener listener) {
		// Single neutral button; cancelable only when listener is null.
		showAlert(context, title, msg, okBtn, listener, null, 
				null, listener == null, null);
	}

	/**
	 * Shows an AlertDialog for notification reasons.
	 * 
	 * @param context The {@link Context} that will be used to build the dialog.
	 * @param title The string for the title of the alert.
	 * @param msg The string for the message of the alert.
	 * @param okBtn The string for the first button of the alert.
	 * @param listener A callback for when the first button is clicked. 
	 * @param okBtn2 The string for the second button of the alert.
	 * @param listener2 A callback for when the second button is clicked.
	 */
	public static void showAlert(final Context context, final String title,
			final String msg, final String okBtn, final DialogInterface.OnClickListener listener,
			final String okBtn2, final DialogInterface.OnClickListener listener2) {
		// Cancelable only when both listeners are null.
		showAlert(context, title, msg, okBtn, listener, okBtn2, 
				listener2, listener == null && listener2 == null, null);
	}

	/**
	 * Shows an AlertDialog for notification reasons.
	 * 
	 * @param context The {@link Context} that will be used to build the dialog.
	 * @param alertTitle The string for the title of the alert.
	 * @param alertMsg The string for the message of the alert.
	 * @param okBtnText The string for the first button of the alert.
	 * @param listener A callback for when the first button is clicked. 
	 * @param okBtnText2 The string for the second button of the alert.
	 * @param listener2 A callback for when the second button is clicked.
	 * @param cancelable Whether the dialog can be canceled.
	 * @param cancelListener A listener for the canceled dialog event.
	 */
	public static void showAlert(final Context context, final String alertTitle,
			final String alertMsg, final String okBtnText, final DialogInterface.OnClickListener listener,
			final String okBtnText2, final DialogInterface.OnClickListener listener2,
			final boolean cancelable, final DialogInterface.OnCancelListener cancelListener) {
		// null means the part is left out, mirroring the 0 checks of the int version.
		if (AlertUtils.isUIThread() ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(cancelable);
			if(alertTitle!=null)
				builder.setTitle(alertTitle);
			if(alertMsg!=null)
				builder.setMessage(alertMsg);
			// Button placement follows the int version: one button is neutral; two give positive
			// plus neutral.
			if(okBtnText!=null){
				if(okBtnText2==null)
					builder.setNeutralButton(okBtnText, listener);
				else
					builder.setPositiveButton(okBtnText, listener);
			}
			if(okBtnText2!=null)
				builder.setNeutralButton(okBtnText2, listener2);
			
			builder.setOnCancelListener(cancelListener);
			// Shares the alert field with the int version, so an alert from either family replaces
			// one from the other.
			if (alert != null && alert.isShowing()) {
				alert.dismiss();
			}
			alert = builder.create();
			alert.show();
		} else {
			final Handler handler = new Handler(Looper.getMainLooper());
			final Runnable oShow = new Runnable() {
				@Override
				public void run() {
					showAlert(context, alertTitle, alertMsg, okBtnText, listener,
							okBtnText2, listener2, cancelable, cancelListener);
				}
			};
			handler.post(oShow);
		}
	}
	
	/**
	 * Shows a modal dialog with the list from the received resources array
	 * 
	 * @param context The {@link Context} that will be used to build the dialog.
	 * @param title The title of the dialog
	 * @param icon The icon of the dialog, if any.
	 * @param items The items of the list
	 * @param listener A callback for when an item is clicked.
	 */
	public static void showPicker(final Context context, final int title, final int icon,
			final int items, final DialogInterface.OnClickListener listener) {
		// Cancelable only when listener is null.
		showPicker(context, title, icon, items, listener, listener == null, null);
	}

	/**
	 * Shows a modal dialog with the list from the received resources array
	 * 
	 * @param context The {@link Context} that will be used to build the dialog.
	 * @param title The title of the dialog
	 * @param icon The icon of the dialog, if any.
	 * @param items The items of the list
	 * @param listener A callback for clicked items.
	 * @param cancelable Whether the dialog can be canceled.
	 * @param cancelListener A listener for canceled dialog event.
	 */
	public static void showPicker(final Context context, final int title, final int icon,
			final int items, final DialogInterface.OnClickListener listener, final boolean cancelable,
			final DialogInterface.OnCancelListener cancelListener) {
		// Pickers are not stored in alert, so several can stack, and none is dismissed by a later
		// call.
		if (AlertUtils.isUIThread() ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(cancelable);
			// Icon id 0 means no icon; title 0 means no title.
			if(icon!=0)
				builder.setIcon(icon);
			if(title!=0)
				builder.setTitle(title);
			// items is an array resource id; the listener gets the index of the tapped entry in
			// that array.
			builder.setItems(items, listener);
			
			builder.setOnCancelListener(cancelListener);
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			final Handler handler = new Handler(Looper.getMainLooper());
			final Runnable oShow = new Runnable() {
				@Override
				public void run() {
					showPicker(context, title, icon, items, listener, cancelable, cancelListener);
				}
			};
			handler.post(oShow);
		}
	}

	/**
	 * Shows a modal dialog with the list from the received resources array
	 * 
	 * @param context The {@link Context} that will be used to build the dialog.
	 * @param title The title of the dialog
	 * @param items The items of the list
	 * @param listener A callback for when an item is clicked.
	 */
	public static void showPicker(Context context, int title, int items, DialogInterface.OnClickListener listener) {
		// No icon; cancelable only when listener is null.
		showPicker(context, title, 0, items, listener, listener == null, null);
	}

	/**
	 * Shows a modal dialog with the list from the received resources array
	 * 
	 * @param context The {@link Context} that will be used to build the dialog.
	 * @param items The items of the list
	 * @param listener A callback for when an item is clicked.
	 */
	public static void showPicker(Context context, int items, DialogInterface.OnClickListener listener) {
		// No title and no icon; cancelable only when listener is null.
		showPicker(context, 0, 0, items, listener, listener == null, null);
	}

	/**
	 * Shows a modal dialog with the list from the received list.
	 * 
	 * @param context The {@link Context} that will be used to build the dialog.
	 * @param title The title of the dialog
	 * @param icon The icon of the dialog, if any.
	 * @param items The items of the list
	 * @param listener A callback for when an item is clicked.
	 */
	public static void showPicker(final Context context, final String title, final int icon,
			final String[] items, final DialogInterface.OnClickListener listener) {
		showPicker(context, title, icon, items, listener, listener == null, null);
	}

	/**
	 * Shows a modal dialog with the list from the received list.
	 * 
	 * @param context The {@link Context} that will be used to build the dialog.
	 * @param title The title of the dialog
	 * @param icon The icon of the dialog, if any.
	 * @param items The items of the list
	 * @param listener A callback for when an item is clicked.
	 * @param cancelable Whether the dialog can be canceled.
	 * @param cancelListener A listener for canceled dialog event.
	 */
	public static void showPicker(final Context context, final String title, final int icon,
			final String[] items, final DialogInterface.OnClickListener listener, final boolean cancelable,
			final DialogInterface.OnCancelListener cancelListener) {
		// Same flow as the resource picker, but with a String title and a String array of items.
		if (AlertUtils.isUIThread() ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(cancelable);
			if(icon!=0)
				builder.setIcon(icon);
			if(title!=null)
				builder.setTitle(title);
			// The listener gets the index of the tapped entry within items.
			builder.setItems(items, listener);
			builder.setOnCancelListener(cancelListener);
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			final Handler handler = new Handler(Looper.getMainLooper());
			final Runnable oShow = new Runnable() {
				@Override
				public void run() {
					showPicker(context, title, icon, items, listener, cancelable, cancelListener);
				}
			};
			handler.post(oShow);
		}
	}

	/**
	 * Shows a modal dialog with the list from the received list.
	 * 
	 * @param context The {@link Context} that will be used to build the dialog.
	 * @param title The title of the dialog
	 * @param items The items of the list
	 * @param listener A callback for when an item is clicked.
	 */
	public static void showPicker(Context context, String title, String[] items, DialogInterface.OnClickListener listener) {
		showPicker(context, title, 0, items, listener, listener == null, null);
	}

	/**
	 * Shows a modal dialog with the list from the received list.
	 * 
	 * @param context The {@link Context} that will be used to build the dialog.
	 * @param items The items of the list
	 * @param listener A callback for when an item is clicked.
	 */
	public static void showPicker(Context context, String[] items, DialogInterface.OnClickListener listener) {
		// No title and no icon; cancelable only when listener is null.
		showPicker(context, null, 0, items, listener, listener == null, null);
	}

	/**
	 * Shows a modal dialog with the list from the received list.
	 * 
	 * @param context The {@link Context} that will be used to build the dialog.
	 * @param items The items of the list
	 * @param listener A callback for when an item is clicked.
	 * @param cancelable Whether the dialog can be canceled.
	 * @param cancelListener A listener for canceled dialog event.
	 */
	public static void showPicker(Context context, String[] items, DialogInterface.OnClickListener listener,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		// The caller chooses cancelability here, unlike the other short overloads.
		showPicker(context, null, 0, items, listener, cancelable, cancelListener);
	}

	/**
	 * Displays a {@link Toast} with the specified message and the length is
	 * {@link AlertUtils#LENGTH_LONG}, by default.
	 * 
	 * @param context The {@link Context} that will be used to show the message.
	 * @param messageId The string resource for the message to show.
	 */
	public static void showToast(final Context context, final int messageId) {
		if (AlertUtils.isUIThread() ) {
			// Length is always LENGTH_LONG in this overload.
			Toast.makeText(context, messageId, LENGTH_LONG).show();
		} else {
			final Handler handler = new Handler(Looper.getMainLooper());
			final Runnable oShow = new Runnable() {
				@Override
				public void run() {
					showToast(context, messageId);
				}
			};
			handler.post(oShow);
		}
	}
	
	/**
	 * Displays a {@link Toast} with the specified message and length.
	 * 
	 * @param context The {@link Context} that will be used to show the message.
	 * @param messageId The string resource for the message to show.
	 * @param length {@link AlertUtils#LENGTH_SHORT} or {@link AlertUtils#LENGTH_LONG}.
	 */
	public static void showToast(final Context context, final int messageId,
			final int length) {
		if (AlertUtils.isUIThread() ) {
			// length is passed through unchanged; callers are expected to use LENGTH_SHORT or
			// LENGTH_LONG.
			Toast.makeText(context, messageId, length).show();
		} else {
			final Handler handler = new Handler(Looper.getMainLooper());
			final Runnable oShow = new Runnable() {
				@Override
				public void run() {
					showToast(context, messageId, length);
				}
			};
			handler.post(oShow);
		}
	}

	/**
	 * Displays a {@link Toast} with the specified message and the length is
	 * {@link AlertUtils#LENGTH_LONG}, by default, and the gravity must be
	 * using {@link android.view.Gravity}.
	 * 
	 * @param context The {@link Context} that will be used to show the message.
	 * @param messageId The string resource for the message to show.
	 * @param gravity The gravity for the {@link Toast}.
	 * @param x The X position of the {@link Toast}.
	 * @param y The Y position of the {@link Toast}.
	 */
	public static void showToast(final Context context, final int messageId,
			final int gravity, final int x, final int y) {
		if (AlertUtils.isUIThread() ) {
			Toast toast = Toast.makeText(context, messageId, LENGTH_LONG);
			// gravity takes android.view.Gravity flags; x and y are pixel offsets from that
			// anchor.
			toast.setGravity(gravity, x, y);
			toast.show();
		} else {
			final Handler handler = new Handler(Looper.getMainLooper());
			final Runnable oShow = new Runnable() {
				@Override
				public void run() {
					showToast(context, messageId, gravity, x, y);
				}
			};
			handler.post(oShow);
		}
	}
	
	/**
	 * Displays a {@link Toast} with the specified message and length, and the
	 * gravity must be using {@link android.view.Gravity}.
	 * 
	 * @param context The {@link Context} that will be used to show the message.
	 * @param messageId The string resource for the message to show.
	 * @param length {@link AlertUtils#LENGTH_SHORT} or {@link AlertUtils#LENGTH_LONG}.
	 * @param gravity The gravity for the {@link Toast}.
	 * @param x The X position of the {@link Toast}.
	 * @param y The Y position of the {@link Toast}.
	 */
	public static void showToast(final Context context, final int messageId,
			final int length, final int gravity, final int x, final int y) {
		if (AlertUtils.isUIThread() ) {
			Toast toast = Toast.makeText(context, messageId, length);
			// Gravity must be set before show() so the toast appears in place.
			toast.setGravity(gravity, x, y);
			toast.show();
		} else {
			final Handler handler = new Handler(Looper.getMainLooper());
			final Runnable oShow = new Runnable() {
				@Override
				public void run() {
					showToast(context, messageId, length, gravity, x, y);
				}
			};
			handler.post(oShow);
		}
	}

	/**
	 * Displays a {@link Toast} with the specified message and the length is
	 * {@link AlertUtils#LENGTH_LONG}, by default.
	 * 
	 * @param context The {@link Context} that will be used to show the message.
	 * @param message The message to show.
	 */
	public static void showToast(final Context context, final String message) {
		if (AlertUtils.isUIThread() ) {
			// Length is always LENGTH_LONG in this overload.
			Toast.makeText(context, message, LENGTH_LONG).show();
		} else {
			final Handler handler = new Handler(Looper.getMainLooper());
			final Runnable oShow = new Runnable() {
				@Override
				public void run() {
					showToast(context, message);
				}
			};
			handler.post(oShow);
		}
	}
	
	/**
	 * Displays a {@link Toast} with the specified message and length.
	 * 
	 * @param context The {@link Context} that will be used to show the message.
	 * @param message The message to show.
	 * @param length {@link AlertUtils#LENGTH_SHORT} or {@link AlertUtils#LENGTH_LONG}.
	 */
	public static void showToast(final Context context, final String message, final int length) {
		if (AlertUtils.isUIThread() ) {
			Toast.makeText(context, message, length).show();
		} else {
			final Handler handler = new Handler(Looper.getMainLooper());
			final Runnable oShow = new Runnable() {
				@Override
				public void run() {
					showToast(context, message, length);
				}
			};
			handler.post(oShow);
		}
	}

	/**
	 * Displays a {@link Toast} with the specified message and the length is
	 * {@link AlertUtils#LENGTH_LONG}, by default, and the gravity must be
	 * using {@link android.view.Gravity}.
	 * 
	 * @param context The {@link Context} that will be used to show the message.
	 * @param message The message to show.
	 * @param gravity The gravity for the {@link Toast}.
	 * @param x The X position of the {@link Toast}.
	 * @param y The Y position of the {@link Toast}.
	 */
	public static void showToast(final Context context, final String message,
			final int gravity, final int x, final int y) {
		if (AlertUtils.isUIThread() ) {
			// LENGTH_LONG with custom placement; the offsets are in pixels.
			Toast toast = Toast.makeText(context, message, LENGTH_LONG);
			toast.setGravity(gravity, x, y);
			toast.show();
		} else {
			final Handler handler = new Handler(Looper.getMainLooper());
			final Runnable oShow = new Runnable() {
				@Override
				public void run() {
					showToast(context, message, gravity, x, y);
				}
			};
			handler.post(oShow);
		}
	}
	
	/**
	 * Displays a {@link Toast} with the specified message and length, and the
	 * gravity must be using {@link android.view.Gravity}.
	 * 
	 * @param context The {@link Context} that will be used to show the message.
	 * @param message The message to show.
	 * @param length {@link AlertUtils#LENGTH_SHORT} or {@link AlertUtils#LENGTH_LONG}.
	 * @param gravity The gravity for the {@link Toast}.
	 * @param x The X position of the {@link Toast}.
	 * @param y The Y position of the {@link Toast}.
	 */
	public static void showToast(final Context context, final String message,
			final int length, final int gravity, final int x, final int y) {
		if (AlertUtils.isUIThread() ) {
			Toast toast = Toast.makeText(context, message, length);
			toast.setGravity(gravity, x, y);
			toast.show();
		} else {
			final Handler handler = new Handler(Looper.getMainLooper());
			final Runnable oShow = new Runnable() {
				@Override
				public void run() {
					showToast(context, message, length, gravity, x, y);
				}
			};
			handler.post(oShow);
		}
	}

}
