/*
 * Exercises ActionBarEditarCifraLight on the empty light base that
 * ActionBarInserirNovaCifraLightTest.lightEdition sets up, with one artist, one downloaded song
 * and its chord stored before each test. open rebuilds the launch extras from the stored chord, so
 * the editor starts from what the base holds. Dialogs are driven by idling the main looper and
 * pressing buttons on the latest AlertDialog. The tests cover a plain save and its result intent,
 * a save under a new name with its name checks and setlist move, and the case where five songs of
 * type edicao are stored: then both saves open AssinaturaDialog and nothing changes.
 */
package com.obnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import app.cifras.BaseType;
import app.cifras.SaveAction;
import app.data.ArtistDao;
import app.data.ChordDao;
import app.data.MusicaDao;
import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;
import app.model.Artist;
import app.model.Chord;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;
import app.ui.AssinaturaDialog;
import app.util.SessionHolder;

import com.cydetro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The light edition's chord sheet editor, opened as the browse tab opens it on a stored song: the
 * sheet's text, key, tuning and capo are edited and saved, or saved as another song, on the free
 * plan within its edit cap.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarEditarCifraLightTest {

	private Context context;
	private Artist artist;
	private Song song;

	@Before
	public void storeASong() throws Exception {
		context = ActionBarInserirNovaCifraLightTest.lightEdition();
		artist = new Artist(null, null, "Noel Rosa", "N", 0);
		new ArtistDao(context).insertArtist(artist);
		song = new Song(null, artist, "Com que roupa", SaveAction.download, 0);
		new MusicaDao(context).insert(song);
		// The stored sheet wraps its chords in <b> tags; tuning E A D G B E, capo 2 and key G are
		// what open passes on as extras.
		new ChordDao(context).saveChord(new Chord(null, song, "E A D G B E", 2, "G", "Intro: <b>G</b>  <b>D7</b>\nAgora vou mudar minha conduta\n"));
	}

	/** The extras that the browse tab's "edit" passes for a song of the light base. */
	private ActionBarEditarCifraLight open() throws Exception {
		Chord chord = new ChordDao(context).loadChord(song);
		Intent intent = new Intent(context, SessionHolder.getInstance().getSession().getCifraActivity());
		intent.putExtra("codigoMusica", song.getId());
		intent.putExtra("nomeArtista", artist.getName());
		intent.putExtra("letraArtista", artist.getLetter());
		intent.putExtra("nomeMusica", song.getName());
		// tipoBase travels as the enum's ordinal, not as its name.
		intent.putExtra("tipoBase", BaseType.nativa.ordinal());
		intent.putExtra("afinacao", chord.getTuning());
		intent.putExtra("tom", chord.getKey());
		intent.putExtra("capo", chord.getCapo());
		intent.putExtra("cifra", chord.getText());
		return Robolectric.buildActivity(ActionBarEditarCifraLight.class, intent).setup().get();
	}

	private static AlertDialog latestDialog() {
		// Idles the main looper first, so any work posted to show a dialog has run before the
		// latest AlertDialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling after the click lets any work the button posts run before the test checks the
		// outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void editsTheSheetKeyTuningAndCapoAndSavesThem() throws Exception {
		ActionBarEditarCifraLight editor = open();
		EditText sheet = editor.findViewById(R.id.editTextCifra);
		Spinner key = editor.findViewById(R.id.spinnerTom);
		Spinner capo = editor.findViewById(R.id.spinnerCapo);
		// The editor shows the sheet with its <b> tags stripped: "Intro: <b>G</b>  <b>D7</b>"
		// appears as "Intro: G  D7".
		assertEquals("Intro: G  D7\nAgora vou mudar minha conduta\n", sheet.getText().toString());
		assertEquals("G", key.getSelectedItem());
		// The stored capo of 2 is selected at position 2, so capo positions match capo values, as
		// does position 0 with the saved capo of 0 below.
		assertEquals(2, capo.getSelectedItemPosition());

		sheet.setText("E  D7  A\nAgora vou mudar minha conduta\nEu vou pra luta\n");
		// Position 9 of the key spinner is expected to hold A, the key read back after saving.
		key.setSelection(9);
		capo.setSelection(0);
		((EditText) editor.findViewById(R.id.editTextAfinacao)).setText("D A D G B E");
		shadowOf(editor).clickMenuItem(R.id.action_salvar);
		// Saving first asks for confirmation, and the positive button confirms it.
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);

		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		Intent result = shadowOf(editor).getResultIntent();
		// The result carries the edited song's id, and alterouCifra is true because the sheet text
		// changed.
		assertEquals(song.getId().intValue(), result.getIntExtra("codigoMusicaEditada", 0));
		assertTrue(result.getBooleanExtra("alterouCifra", false));
		Chord saved = new ChordDao(context).loadChord(song);
		// the chords it knew and the dictionary's chord names come back in bold, the first one too
		assertEquals("<b>E</b>  <b>D7</b>  <b>A</b>\nAgora vou mudar minha conduta\nEu vou pra luta\n", saved.getText());
		assertEquals("A", saved.getKey());
		assertEquals(Integer.valueOf(0), saved.getCapo());
		assertEquals("D A D G B E", saved.getTuning());
	}

	@Test
	public void savesAsANewSongOnlyUnderAFreeNameAndMovesTheSetlistToIt() throws Exception {
		Repertorio setlist = new Repertorio(null, "Ensaio");
		new RepertorioDao(context).insert(setlist);
		new RepertorioMusicaDao(context).insert(new RepertorioMusica(null, setlist, song, null));
		ActionBarEditarCifraLight editor = open();
		((EditText) editor.findViewById(R.id.editTextCifra)).setText("Intro: G  C\nAgora vou mudar minha conduta\n");

		// The name prompt opens prefilled with the current song name, and its view is the EditText
		// itself.
		shadowOf(editor).clickMenuItem(R.id.action_salvar_como);
		AlertDialog ask = latestDialog();
		EditText name = (EditText) shadowOf(ask).getView();
		assertEquals("Com que roupa", name.getText().toString());
		// the artist already has a song of that name: asked again, with the name typed
		press(ask, DialogInterface.BUTTON_POSITIVE);
		assertEquals(editor.getString(R.string.musica_existente), ShadowToast.getTextOfLatestToast());
		ask = latestDialog();
		name = (EditText) shadowOf(ask).getView();
		assertEquals("Com que roupa", name.getText().toString());
		// a blank name: asked again
		name.setText("  ");
		// A name of only spaces is refused like an empty one, and the prompt comes back.
		press(ask, DialogInterface.BUTTON_POSITIVE);
		assertEquals(editor.getString(R.string.digite_um_nome_musica), ShadowToast.getTextOfLatestToast());
		ask = latestDialog();
		name = (EditText) shadowOf(ask).getView();
		name.setText("Com que roupa (ao vivo)");
		press(ask, DialogInterface.BUTTON_POSITIVE);

		MusicaDao songs = new MusicaDao(context);
		// The copy is stored under the same artist, with type salva_como.
		Song copy = songs.findByNameAndArtista("Com que roupa (ao vivo)", artist.getId());
		assertNotNull(copy);
		assertEquals(SaveAction.salva_como, copy.getType());
		assertEquals("Intro: <b>G</b>  <b>C</b>\nAgora vou mudar minha conduta\n", new ChordDao(context).loadChord(copy).getText());
		// The original song keeps its old sheet; only the copy gets the new text.
		assertEquals("Intro: <b>G</b>  <b>D7</b>\nAgora vou mudar minha conduta\n", new ChordDao(context).loadChord(song).getText());
		// The setlist entry that pointed to the original now points to the copy.
		assertEquals(copy.getId(), new RepertorioMusicaDao(context).listByRepertorio(setlist).get(0).getSong().getId());
		// One more dialog is confirmed, and the result intent then names the copy's id, not the
		// original's.
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(copy.getId().intValue(), shadowOf(editor).getResultIntent().getIntExtra("codigoMusicaEditada", 0));
	}

	@Test
	public void theFreePlanSavesNothingOnceItsEditsAreUsedUp() throws Exception {
		// Five songs of type edicao, stored next to the downloaded song, before the editor opens.
		for (int i = 1; i <= 5; i++) {
			new MusicaDao(context).insert(new Song(null, artist, "Editada " + i, SaveAction.edicao, 0));
		}
		ActionBarEditarCifraLight editor = open();
		((EditText) editor.findViewById(R.id.editTextCifra)).setText("Intro: C\n");

		shadowOf(editor).clickMenuItem(R.id.action_salvar);
		shadowOf(Looper.getMainLooper()).idle();
		// Instead of the confirmation dialog, the save opens AssinaturaDialog as a fragment tagged
		// with its class name.
		assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("AssinaturaDialog"));
		((AssinaturaDialog) editor.getSupportFragmentManager().findFragmentByTag("AssinaturaDialog")).dismissNow();
		// The first AssinaturaDialog is dismissed at once, so a dialog found by that tag next can
		// only have come from the save-as action.
		shadowOf(editor).clickMenuItem(R.id.action_salvar_como);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("AssinaturaDialog"));
		// No AlertDialog was shown in this test, so neither the save confirmation nor the name
		// prompt appeared.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(editor.isFinishing());
		// The stored sheet is unchanged, still with its <b> tags.
		assertEquals("Intro: <b>G</b>  <b>D7</b>\nAgora vou mudar minha conduta\n", new ChordDao(context).loadChord(song).getText());
	}
}
