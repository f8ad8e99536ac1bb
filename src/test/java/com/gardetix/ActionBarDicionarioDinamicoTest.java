/*
 * Builds the chord builder on a fresh light-edition database with the keyboard as the instrument.
 * It then drives the root, scale and bass spinners and the multi-choice extensions dialog, idling
 * the main looper after each change before reading the notes text. It also checks that one
 * keyboard drawing is drawn and how wide it is, that refresh returns to the starting chord, and
 * that confirming the instrument dialog on the keyboard keeps the setting and starts the builder
 * again.
 */
package com.gardetix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.cifras.Edition;
import app.cifras.Instrument;
import app.db.FreshDatabases;
import app.util.SettingsStore;

import com.cydetro.R;
import com.gardetix.modelo.CurrentHolder;
import com.gardetix.modelo.MultiSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The chord builder, opened from the tools tab on the keyboard: root, scale, extensions and bass
 * make a chord whose notes are drawn on the keyboard; the refresh action starts over.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarDicionarioDinamicoTest {

	/**
	 * Spinner selections and dialog clicks post their work to the main looper, so the notes text
	 * changes only after this runs.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void buildsAChordAndDrawsItOnTheKeyboard() throws Exception {
		// FreshDatabases.start returns a context backed by a new copy of the light base, so each
		// run starts from the same data.
		Context context = FreshDatabases.start(Edition.LIGHT, "light.obb");
		SettingsStore.setInstrument(Instrument.teclado, context);
		// CurrentHolder is set from the stored setting so that both hold the keyboard when the
		// screen reads them.
		CurrentHolder.setCurrent(SettingsStore.getInstrument(context));
		ActionBarDicionarioDinamico screen = Robolectric.buildActivity(ActionBarDicionarioDinamico.class,
				new Intent(context, ActionBarDicionarioDinamico.class)).setup().get();
		idle();
		TextView notes = screen.findViewById(R.id.textViewNotas);
		RelativeLayout keyboard = screen.findViewById(R.id.layoutAcordeView);
		// With nothing chosen, the builder starts on the C major triad.
		assertEquals("C - E - G", notes.getText().toString());

		// D minor with a seventh, over F
		((Spinner) screen.findViewById(R.id.spinnerFundamental)).setSelection(2);
		idle();
		((Spinner) screen.findViewById(R.id.spinnerEscala)).setSelection(1);
		idle();
		MultiSpinner extensions = screen.findViewById(R.id.multiSpinner);
		extensions.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The item is found by its text "7" in the spinner's own list, so the click does not
		// depend on where the extension sits.
		shadowOf(dialog).clickOnItem(extensions.getItems().indexOf("7"));
		// Only the positive button commits the checked extensions; the notes stay unchanged until
		// then.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("D - F - A - C", notes.getText().toString());
		((Spinner) screen.findViewById(R.id.spinnerBaixo)).setSelection(5);
		idle();
		// The chosen bass note is put in front of the chord's notes: F, then D - F - A - C.
		assertEquals("F - D - F - A - C", notes.getText().toString());
		// one keyboard drawing, as wide as its 17 white keys
		assertEquals(1, keyboard.getChildCount());
		ImageView drawing = (ImageView) keyboard.getChildAt(0);
		// 17 white keys at 25 px each, plus 1 px: 17 * 25 + 1 = 426 px of intrinsic width.
		assertEquals(17 * 25 + 1, drawing.getDrawable().getIntrinsicWidth());

		// Refresh drops root, scale, extensions and bass, so the notes return to C - E - G.
		shadowOf(screen).clickMenuItem(R.id.action_refresh);
		idle();
		assertEquals("C - E - G", notes.getText().toString());

		// OK with the keyboard shown checked keeps it, and the builder with it
		shadowOf(screen).clickMenuItem(R.id.action_instrumento);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The keyboard sits at position 1 of the instrument list and is checked as the current
		// instrument.
		assertEquals(1, dialog.getListView().getCheckedItemPosition());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Instrument.teclado, SettingsStore.getInstrument(context));
		// Even when the same instrument is kept, the screen starts a new builder.
		assertEquals(ActionBarDicionarioDinamico.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
