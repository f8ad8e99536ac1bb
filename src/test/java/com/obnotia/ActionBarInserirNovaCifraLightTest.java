/*
 * Exercises ActionBarInserirNovaCifraLight, the screen that stores a new sheet that is typed in or
 * loaded from a text file, on a fresh light base. Its static helpers are also used by the editor
 * test: lightEdition builds the empty base and selects violao, open launches the screen, answerYes
 * confirms the latest AlertDialog, and pickTextFile writes SHEET in a given charset, exposes the
 * file through a FileProvider and feeds its URI back as the picker's result. The tests cover
 * saving a loaded file as a new song, the file chooser for older devices, a non-UTF-8 file, the
 * back-key prompt and the checks made before saving.
 */
package com.obnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.LoggedInServer.await;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.cifras.Instrument;
import app.cifras.SaveAction;
import app.data.ArtistDao;
import app.data.ChordDao;
import app.data.MusicaDao;
import app.db.FreshDatabases;
import app.model.Artist;
import app.model.Chord;
import app.model.Song;
import app.util.SessionHolder;

import com.cydetro.R;
import com.gardetix.modelo.CurrentHolder;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The new chord sheet screen of the tools tab: the sheet comes from a .txt file picked in the
 * system's document picker, and is saved as a new song of a new artist.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarInserirNovaCifraLightTest {

	/**
	 * The accented words make a wrong decoding visible; the sheet has no <b> tags, and the test
	 * expects it stored exactly as written.
	 */
	static final String SHEET = "Intro: Am  E7\nQuem acha vive se perdendo\nBatuque é um privilégio\n";

	private Context context;

	/** The light edition on the free plan, as its splash sets it up, on a new empty base. */
	static Context lightEdition() throws Exception {
		// FreshDatabases.light supplies the context, backed by a new empty light base.
		Context context = FreshDatabases.light();
		// Sets violao as the current instrument through CurrentHolder before any screen is opened.
		CurrentHolder.setCurrent(Instrument.violao);
		return context;
	}

	@Before
	public void startLightEdition() throws Exception {
		context = lightEdition();
	}

	static ActionBarInserirNovaCifraLight open(Context context) {
		// The launch intent is built from the current session's insert activity, and the activity
		// built from it is ActionBarInserirNovaCifraLight.
		Intent intent = new Intent(context, SessionHolder.getInstance().getSession().getInsertChordActivity());
		return Robolectric.buildActivity(ActionBarInserirNovaCifraLight.class, intent).setup().get();
	}

	static void answerYes() {
		// Idles before reading the dialog so that a posted dialog is showing, and idles again
		// after the click so its handler has run.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the file, written in that charset, in the document picker that the load button opens. */
	static void pickTextFile(ActionBarInserirNovaCifraLight screen, String name, Charset charset) throws Exception {
		// The file goes in the app's external files directory, and getUriForFile throws
		// IllegalArgumentException unless that directory is covered by the com.cydetro.provider
		// FileProvider.
		File file = new File(screen.getExternalFilesDir(null), name);
		Files.write(file.toPath(), SHEET.getBytes(charset));
		Uri uri = FileProvider.getUriForFile(screen, "com.cydetro.provider", file);

		screen.findViewById(R.id.buttonCarregarCifra).performClick();
		// The load button asks for confirmation before it starts the picker.
		answerYes();
		// The picker never runs; its started intent is taken from the shadow and answered with
		// RESULT_OK and the file's URI.
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		EditText sheet = screen.findViewById(R.id.editTextNovaCifra);
		// the file is copied on a background thread, then handed to the screen on the bus
		await(() -> sheet.getText().length() > 0);
	}

	@Test
	public void insertsASheetFromATextFileAsANewSong() throws Exception {
		ActionBarInserirNovaCifraLight screen = open(context);
		((EditText) screen.findViewById(R.id.editTextArtistaNovaCifra)).setText("Noel Rosa");
		((EditText) screen.findViewById(R.id.editTextMusicaNovaCifra)).setText("Feitio de oração");
		pickTextFile(screen, "feitio.txt", StandardCharsets.UTF_8);
		assertEquals(SHEET, ((EditText) screen.findViewById(R.id.editTextNovaCifra)).getText().toString());

		shadowOf(screen).clickMenuItem(R.id.action_salvar);
		answerYes();
		assertTrue(screen.isFinishing());
		Artist artist = new ArtistDao(context).findByName("Noel Rosa");
		Song song = new MusicaDao(context).findByNameAndArtista("Feitio de oração", artist.getId());
		// A sheet entered on this screen is stored with SaveAction.manualmente.
		assertEquals(SaveAction.manualmente, song.getType());
		Chord chord = new ChordDao(context).loadChord(song);
		assertEquals(SHEET, chord.getText());
		// No tuning was typed, yet the stored tuning is expected to be E A D G B E.
		assertEquals("E A D G B E", chord.getTuning());
	}

	@Test
	public void theFileChooserOfOlderDevicesReadsItsTextFileAsLatin1() throws Exception {
		ActionBarInserirNovaCifraLight screen = open(context);
		// The older chooser lists external storage, so the sheet is written there in Latin-1 next
		// to a non-text file that must not be offered.
		File folder = Environment.getExternalStorageDirectory();
		folder.mkdirs();
		Files.write(new File(folder, "feitio.txt").toPath(), SHEET.getBytes(StandardCharsets.ISO_8859_1));
		Files.write(new File(folder, "capa.jpg").toPath(), new byte[] {1});

		// The chooser is opened directly, without the load button's confirmation step.
		screen.openFileBrowser();
		androidx.appcompat.app.AlertDialog chooser = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		RecyclerView files = (RecyclerView) ((ViewGroup) chooser.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
		// The RecyclerView is measured and laid out by hand so that its rows get view holders;
		// without a layout pass findViewHolderForAdapterPosition returns null.
		files.measure(0, 0);
		files.layout(0, 0, 480, 2000);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < files.getAdapter().getItemCount(); i++) {
			names.add(((TextView) files.findViewHolderForAdapterPosition(i).itemView.findViewById(android.R.id.text1)).getText().toString());
		}
		// only the text files are offered
		assertFalse(names.contains("capa.jpg"));
		// Clicking a row selects that file, and the positive button loads it; the assert that
		// follows does not wait, so the load has finished by then.
		files.findViewHolderForAdapterPosition(names.indexOf("feitio.txt")).itemView.performClick();
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(SHEET, ((EditText) screen.findViewById(R.id.editTextNovaCifra)).getText().toString());
	}

	@Test
	public void aTextFileInAnotherCharsetKeepsItsAccents() throws Exception {
		ActionBarInserirNovaCifraLight screen = open(context);
		// The file is written in ISO-8859-1, yet the screen must show the same accented text as it
		// does for UTF-8.
		pickTextFile(screen, "feitio.txt", StandardCharsets.ISO_8859_1);
		assertEquals(SHEET, ((EditText) screen.findViewById(R.id.editTextNovaCifra)).getText().toString());
	}

	@Test
	public void theBackKeyAsksFirstAndNoKeepsTheTypedSheet() throws Exception {
		ActionBarInserirNovaCifraLight screen = open(context);
		EditText sheet = screen.findViewById(R.id.editTextNovaCifra);
		sheet.setText(SHEET);
		// Both the down and up events are dispatched, as a real key press produces both.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The exit prompt is awaited rather than read at once, and the screen must still be open
		// while it shows.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertFalse(screen.isFinishing());
		// Answering no leaves the screen open with the typed sheet kept.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.isFinishing());
		assertEquals(SHEET, sheet.getText().toString());
	}

	@Test
	public void savingAsksForWhatIsMissingAndRefusesASongTheArtistHas() throws Exception {
		// A stored artist with one song and no chord sheet, so a refused save shows up as
		// hasChords staying false.
		Artist noel = new Artist(null, null, "Noel Rosa", "N", 0);
		new ArtistDao(context).insertArtist(noel);
		new MusicaDao(context).insert(new Song(null, noel, "Com que roupa", SaveAction.download, 0));
		ActionBarInserirNovaCifraLight screen = open(context);
		EditText song = screen.findViewById(R.id.editTextMusicaNovaCifra);
		EditText sheet = screen.findViewById(R.id.editTextNovaCifra);

		// Each save stops at the first missing field, in this order: artist name, song name, sheet
		// text, and then the check for a song the artist already has.
		shadowOf(screen).clickMenuItem(R.id.action_salvar);
		assertEquals(screen.getString(R.string.inserir_nome_artista), ShadowToast.getTextOfLatestToast());
		// a stored artist's name: its letter is taken and can't be changed
		((EditText) screen.findViewById(R.id.editTextArtistaNovaCifra)).setText("Noel Rosa");
		// Typing a stored artist's name selects that artist's letter in the spinner and disables
		// the spinner.
		Spinner letter = screen.findViewById(R.id.spinnerLetra);
		assertEquals("N", letter.getSelectedItem());
		assertFalse(letter.isEnabled());
		shadowOf(screen).clickMenuItem(R.id.action_salvar);
		assertEquals(screen.getString(R.string.inserir_nome_musica), ShadowToast.getTextOfLatestToast());
		song.setText("Com que roupa");
		shadowOf(screen).clickMenuItem(R.id.action_salvar);
		assertEquals(screen.getString(R.string.inserir_text_cifra), ShadowToast.getTextOfLatestToast());
		sheet.setText(SHEET);
		shadowOf(screen).clickMenuItem(R.id.action_salvar);
		// With every field filled but a song the artist already has, the toast names both, and
		// that song still has no chords.
		assertEquals(screen.getString(R.string.musica_existe_artista, "Com que roupa", "Noel Rosa"), ShadowToast.getTextOfLatestToast());
		assertFalse(new ChordDao(context).hasChords(new MusicaDao(context).findByNameAndArtista("Com que roupa", noel.getId())));

		song.setText("Feitio de oração");
		shadowOf(screen).clickMenuItem(R.id.action_salvar);
		// Saving under the stored artist reuses it, so a search for "Noel" still finds a single
		// artist, and the new song holds SHEET.
		assertEquals(1, new ArtistDao(context).searchTopByName("Noel", false).size());
		assertEquals(SHEET, new ChordDao(context).loadChord(new MusicaDao(context).findByNameAndArtista("Feitio de oração", noel.getId())).getText());
	}
}
