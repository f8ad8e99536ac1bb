package com.gardetix;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.robolectric.shadows.ShadowAlertDialog;

/** Waits while a screen's background task (a download, a migration, a restore) runs to the dialog it ends with. */
public final class BackgroundWork {

	public static AlertDialog awaitDialog(String what) throws InterruptedException {
		AlertDialog dialog = null;
		for (int i = 0; i < 300 && dialog == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		}
		assertNotNull(what, dialog);
		return dialog;
	}
}
