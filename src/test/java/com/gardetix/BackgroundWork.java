package com.gardetix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Waits while a screen's background work (a download, a migration, a restore, a server request)
 * runs: lets the main looper run, where Volley and the screens' tasks deliver, until a condition
 * holds, and fails after ten seconds.
 */
public final class BackgroundWork {

	public static void await(BooleanSupplier condition) {
		await("timed out", condition);
	}

	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail(what);
	}

	/** Waits for the dialog that the work ends with. */
	public static AlertDialog awaitDialog(String what) {
		await(what, () -> ShadowAlertDialog.getLatestDialog() != null);
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}
}
