/*
 * Opens the full edition's editor on song 101 of the song base, with the same extras the browse
 * tab sends; the song is first placed in a setlist as a base song. The sheet and capo are edited
 * and saved. The sheet is edited again, and the second save is confirmed through a dialog. The
 * test then checks four things: one edited copy exists with the marked-up sheet and the capo, the
 * base sheet is unchanged, the setlist entry now points at the copy, and the result intent carries
 * the copy's id.
 */
package com.gardetix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import app.cifras.BaseType;
import app.cifras.Instrument;
import app.cifras.SaveAction;
import app.dao.ArtistDao;
import app.dao.ChordDao;
import app.dao.MusicDao;
import app.dao.RepertorioOrderer;
import app.dao.RepertorioRepository;
import app.db.FreshDatabases;
import app.model.Chord;
import app.model.SetlistSong;
import app.model.Repertorio;
import app.model.Song;
import app.util.SessionHolder;

import com.cydetro.R;
import com.gardetix.modelo.CurrentHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The full edition's editor on a song of the downloaded song base: the first save keeps the
 * base's sheet and stores an edited copy among the user's songs, which the setlists then play;
 * later saves change that copy.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarEditarCifraTest {


	/**
	 * Idling first lets the confirmation dialog show; idling after the click runs the save it
	 * starts.
	 */
	private static void answerYes() {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void savingASongOfTheBaseKeepsAnEditedCopyThatTheSetlistPlays() throws Exception {
		Context context = FreshDatabases.full();
		CurrentHolder.setCurrent(Instrument.violao);
		// The base song and its sheet are read through the app.data DAOs, while the edited copy is
		// looked up below through the app.dao ones.
		Song original = new app.data.MusicaDao(context).findById(101);
		Chord stored = new app.data.ChordDao(context).loadChord(original);
		Repertorio setlist = new Repertorio(null, "Ensaio");
		new RepertorioOrderer(context).insert(setlist);
		// BaseType.nativa ties this setlist entry to the song in the song base.
		new RepertorioRepository(context).insert(new SetlistSong(null, setlist, original, BaseType.nativa, null));

		// as the browse tab's "edit" opens a song of the base
		Intent intent = new Intent(context, SessionHolder.getInstance().getSession().getCifraActivity());
		intent.putExtra("codigoMusica", original.getId());
		intent.putExtra("nomeArtista", original.getArtist().getName());
		intent.putExtra("letraArtista", original.getArtist().getLetter());
		intent.putExtra("nomeMusica", original.getName());
		// The base type travels as its ordinal int, not as the enum.
		intent.putExtra("tipoBase", BaseType.nativa.ordinal());
		intent.putExtra("afinacao", stored.getTuning());
		intent.putExtra("tom", stored.getKey());
		intent.putExtra("capo", stored.getCapo());
		intent.putExtra("cifra", stored.getText());
		ActionBarEditarCifra editor = Robolectric.buildActivity(ActionBarEditarCifra.class, intent).setup().get();
		EditText sheet = editor.findViewById(R.id.editTextCifra);
		sheet.setText("Intro: G  C\nManhã de feira\n");
		((Spinner) editor.findViewById(R.id.spinnerCapo)).setSelection(3);
		shadowOf(editor).clickMenuItem(R.id.action_salvar);
		// The first save creates the copy; the idle lets that work finish before the second edit.
		shadowOf(Looper.getMainLooper()).idle();
		sheet.setText("Intro: G  C  D\nManhã de feira\n");
		shadowOf(editor).clickMenuItem(R.id.action_salvar);
		answerYes();

		Song copy = new MusicDao(context).findByNameAndArtist("Manhã de Feira", new ArtistDao(context).getArtistByName("Ana Lua").getId());
		assertEquals(SaveAction.edicao, copy.getType());
		// Only one edicao song exists, so the second save changed the copy instead of adding
		// another.
		assertEquals(Integer.valueOf(1), new MusicDao(context).countByType(SaveAction.edicao));
		Chord edited = new ChordDao(context).getChordByMusic(copy);
		// Chord names are wrapped in <b> tags, while the lyric line is left as typed.
		assertEquals("Intro: <b>G</b>  <b>C</b>  <b>D</b>\nManhã de feira\n", edited.getText());
		assertEquals(Integer.valueOf(3), edited.getCapo());
		// The base's own sheet still holds the text it had before the edits.
		assertEquals(stored.getText(), new app.data.ChordDao(context).loadChord(original).getText());
		SetlistSong played = new RepertorioRepository(context).listByRepertorio(setlist).get(0);
		// The setlist entry has become an extra entry pointing at the user's copy.
		assertEquals(BaseType.extra, played.getType());
		assertEquals(copy.getId(), played.getSong().getId());
		// The default of 0 is returned only if the result lacks codigoMusicaEditada.
		assertEquals(copy.getId().intValue(), shadowOf(editor).getResultIntent().getIntExtra("codigoMusicaEditada", 0));
	}
}
