/*
 * Opens the chord dictionary on a fresh light-edition database with the guitar as the set
 * instrument, then waits until the fingering gallery has an adapter. The first test counts the
 * chords and filters them by name. It also checks how many fingerings each chosen chord has, then
 * uses the instrument dialog both to keep the guitar and to switch to cavaquinho, which starts a
 * new dictionary. The second test renders with native graphics and samples pixels below each
 * string of the D chord's diagram to see which strings are played.
 */
package com.gardetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.LoggedInServer.await;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import app.cifras.Edition;
import app.cifras.Instrument;
import app.db.FreshDatabases;
import app.util.SettingsStore;

import com.cydetro.R;
import com.gardetix.modelo.CurrentHolder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The chord dictionary, opened from the tools tab: it lists the instrument's chords, filters them by
 * name, shows every fingering of the chosen chord and switches to another instrument's dictionary.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarDicionarioTest {

	/**
	 * Reads every item of the spinner's adapter as text, in adapter order, so chord lists can be
	 * compared or searched by name.
	 */
	private static List<String> names(Spinner spinner) {
		List<String> names = new ArrayList<>();
		SpinnerAdapter adapter = spinner.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getItem(i).toString());
		}
		return names;
	}

	/**
	 * Builds the activity through create, start and resume. It then waits with the server helper's
	 * await until the gallery has an adapter, which is set only once the chord's fingerings are
	 * loaded.
	 */
	private static ActionBarDicionario open(Intent intent) {
		ActionBarDicionario screen = Robolectric.buildActivity(ActionBarDicionario.class, intent).setup().get();
		Gallery gallery = screen.findViewById(R.id.gallery);
		await(() -> gallery.getAdapter() != null);
		return screen;
	}

	/** The dictionary opened on the guitar, the instrument of the settings. */
	private static ActionBarDicionario openOnGuitar() throws Exception {
		// A fresh light base each time, so the counts below do not depend on earlier tests.
		Context context = FreshDatabases.start(Edition.LIGHT, "light.obb");
		SettingsStore.setInstrument(Instrument.violao, context);
		// CurrentHolder is set from the stored setting so both hold the guitar when the screen
		// opens.
		CurrentHolder.setCurrent(SettingsStore.getInstrument(context));
		return open(new Intent(context, ActionBarDicionario.class));
	}

	@Test
	public void listsFiltersAndShowsEveryFingeringOnTheChosenInstrument() throws Exception {
		ActionBarDicionario screen = openOnGuitar();
		Spinner chords = screen.findViewById(R.id.spinnerAcordes);
		Gallery gallery = screen.findViewById(R.id.gallery);
		RelativeLayout diagram = screen.findViewById(R.id.layoutAcordeView);
		// The light base has 15 guitar chords, and A is selected first.
		assertEquals(15, chords.getAdapter().getCount());
		// the first chord's two guitar fingerings, the first of them drawn large
		assertEquals("A", chords.getSelectedItem());
		assertEquals(2, gallery.getAdapter().getCount());
		assertTrue(diagram.getChildAt(0) instanceof ImageView);

		((EditText) screen.findViewById(R.id.editTextFitroDic)).setText("Am");
		screen.findViewById(R.id.imageButtonPesquisarDic).performClick();
		// The filter applies only when the search button is tapped; the wait ends once just Am and
		// Am7 remain.
		await(() -> chords.getAdapter().getCount() == 2);
		assertEquals("[Am, Am7]", names(chords).toString());
		chords.setSelection(1);
		// Am7 has a single guitar fingering, so the gallery shrinks to one item.
		await(() -> gallery.getAdapter().getCount() == 1);

		// the instrument menu: OK with the guitar shown checked keeps it
		shadowOf(screen).clickMenuItem(R.id.action_instrumento);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The guitar is position 3 in the instrument list; cavaquinho, chosen below, is position
		// 0.
		assertEquals(3, dialog.getListView().getCheckedItemPosition());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Instrument.violao, SettingsStore.getInstrument(screen));
		// Takes the restart intent queued by keeping the guitar, so the next
		// getNextStartedActivity returns only the cavaquinho one.
		shadowOf(screen).getNextStartedActivity();
		// cavaquinho reopens the dictionary on its own chords
		shadowOf(screen).clickMenuItem(R.id.action_instrumento);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Instrument.cavaco, SettingsStore.getInstrument(screen));
		assertTrue(screen.isFinishing());
		// Choosing another instrument finishes this screen and starts the dictionary again.
		Intent again = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActionBarDicionario.class.getName(), again.getComponent().getClassName());

		// The started intent is built into a new activity, as the system would do.
		ActionBarDicionario cavaquinho = open(again);
		Spinner cavaquinhoChords = cavaquinho.findViewById(R.id.spinnerAcordes);
		assertEquals(15, cavaquinhoChords.getAdapter().getCount());
		// Cavaquinho's first chord has one fingering, drawn large in the diagram layout.
		assertEquals(1, ((Gallery) cavaquinho.findViewById(R.id.gallery)).getAdapter().getCount());
		assertTrue(((RelativeLayout) cavaquinho.findViewById(R.id.layoutAcordeView)).getChildAt(0) instanceof ImageView);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void drawsTheGuitarChordWithTheLowestStringOnTheLeft() throws Exception {
		ActionBarDicionario screen = openOnGuitar();
		Spinner chords = screen.findViewById(R.id.spinnerAcordes);
		// D is found by name rather than by position in the list.
		chords.setSelection(names(chords).indexOf("D"));
		await(() -> ((Gallery) screen.findViewById(R.id.gallery)).getAdapter().getCount() == 1);

		ImageView diagram = (ImageView) ((RelativeLayout) screen.findViewById(R.id.layoutAcordeView)).getChildAt(0);
		// NATIVE graphics mode makes the canvas really draw, so getPixel reads the diagram's
		// actual pixels.
		Bitmap chart = ((BitmapDrawable) diagram.getDrawable()).getBitmap();
		// below each string, from the left: a played string's ring, or an x (strings 6 and 5, not played)
		StringBuilder marks = new StringBuilder();
		for (int string = 0; string < 6; string++) {
			// Samples x = 62, 103, 144, 185, 226, 267 at y = 350, one point 41 px apart below each
			// string. A transparent pixel is read as an unplayed string and marked x; anything
			// else is marked o.
			marks.append(chart.getPixel(62 + string * 41, 350) == Color.TRANSPARENT ? "x" : "o");
		}
		assertEquals("xxoooo", marks.toString());
	}
}
