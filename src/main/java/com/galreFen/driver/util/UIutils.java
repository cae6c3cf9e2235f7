package com.galreFen.driver.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Static dialog helpers. Dialogs are built and shown on the main thread, whatever thread calls.
 */
public class UIutils {

	private static final String TAG = "UIutils";

	private static void runOnMainThread(Context context, Runnable task) {
		// An Activity runs the task at once when called on its UI thread; any other context always
		// posts, so the task runs later even from the main thread.
		if (context instanceof Activity)
			((Activity) context).runOnUiThread(task);
		else
			new Handler(Looper.getMainLooper()).post(task);
	}

	/**
	 * Dismisses a dialog that is showing; a null dialog or a window that is already gone is ignored.
	 */
	public static void closeDialog(DialogInterface dialog) {
		try {
			if (dialog == null)
				return;
			// isShowing exists only on Dialog, so any other DialogInterface is dismissed without
			// the check.
			if (!(dialog instanceof Dialog) || ((Dialog) dialog).isShowing())
				dialog.dismiss();
		} catch (Exception e) {
			// Dismissing a dialog whose window is gone can throw; that case is only logged.
			Tlog.w(TAG, "closeDialog: " + e);
		}
	}

	/**
	 * Closes the dialog after timeout milliseconds, on the main thread.
	 */
	public static void killDialog(final DialogInterface dialog, int timeout) {
		// The task cannot be cancelled and keeps the dialog referenced until it runs; a timeout of
		// zero or less runs it on the next pass of the main loop.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				closeDialog(dialog);
			}
		}, timeout);
	}

	public static void showToast(final Context context, final String message, final int duration) {
		runOnMainThread(context, new Runnable() {
			@Override
			public void run() {
				// The context is held until the posted task runs.
				Toast.makeText(context, message, duration).show();
			}
		});
	}

	public static void showSimpleOkDialog(Context context, String title, String message, String okText) {
		showSimpleOkDialog(context, title, message, okText, null);
	}

	/**
	 * A listener of null makes OK just close the dialog.
	 */
	public static void showSimpleOkDialog(Context context, String title, String message, String okText,
			DialogInterface.OnClickListener okListener) {
		showSimpleYesNoDialog(context, title, message, okText, okListener, null, null);
	}

	/**
	 * A null noText leaves out the second button.
	 */
	public static void showSimpleYesNoDialog(final Context context, final String title, final String message,
			final String yesText, final DialogInterface.OnClickListener yesListener, final String noText,
			final DialogInterface.OnClickListener noListener) {
		runOnMainThread(context, new Runnable() {
			@Override
			public void run() {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(title);
					builder.setMessage(message);
					// Back does not close the dialog; only its buttons do.
					builder.setCancelable(false);
					builder.setPositiveButton(yesText, yesListener != null ? yesListener : new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							closeDialog(dialog);
						}
					});
					if (noText != null)
						builder.setNegativeButton(noText, noListener);
					builder.show();
				} catch (Exception e) {
					// A failure to build or show is only logged; the caller gets no sign of it.
					Tlog.e(TAG, "showSimpleYesNoDialog", e);
				}
			}
		});
	}

	/**
	 * The plate trimmed and upper-cased, or the fallback when there is none.
	 */
	public static String formatLicensePlate(String plate, String fallback) {
		// Example: " ab-12 " gives "AB-12"; null or "   " gives the fallback.
		if (plate == null || plate.trim().length() == 0)
			return fallback;
		return plate.trim().toUpperCase();
	}
}
