/*
 * Lets the user edit a chord sheet's text with its key, capo and tuning, and saves the result to
 * local storage. onCreate takes the song and its values from Intent extras. It loads the stored
 * song only when a song code is given, choosing the loader by the app edition and, in the FULL
 * edition, by the base type. Loading strips carriage returns, #t…# markers and <b> tags, but keeps
 * the bolded words. Saving puts bold back on those words and on every known chord name, then
 * writes through the DAO family of the current edition. The two song fields originalCifra and
 * extraCifra are shared state: which of them is set decides which save path runs, whether Save As
 * is offered and which song id goes back to the caller when ExitDialogTask closes the screen.
 */
package com.gardetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.cifras.AccountPlan;
import app.cifras.BaseType;
import app.cifras.AppEvent;
import app.cifras.DialogType;
import app.cifras.Edition;
import app.cifras.SaveAction;

import app.chords.data.ChordDatabase;

import app.data.ArtistDao;
import app.data.ChordDao;
import app.data.GenreDao;
import app.data.MusicaDao;

import app.dao.MusicDao;

import app.purchase.SetlistRefreshTask;
import app.purchase.SpinnerUtils;
import app.purchase.SubscriptionManager;

import app.ui.AssinaturaDialog;

import app.util.AppUtils;
import app.util.SaveCifraTask;

import app.model.Artist;
import app.model.Chord;
import app.model.Genre;
import app.model.Song;

import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.MessageBus;
import com.cydetro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * Registered with the MessageBus singleton while alive, though its update handler ignores every
 * event.
 */
public class ActionBarEditarCifra extends AppCompatActivity implements Observer {

	private EditText cifraEditText;

	private EditText tuningEdit;
	private TextView songNameView;
	private TextView artistLabel;
	private TextView songLabel;
	private TextView tuningLabel;
	private TextView keyLabel;
	private TextView capoLabel;
	private TextView genreLabel;

	/**
	 * Song from the app.data store; in FULL it is copied to the extra store on first save, in
	 * LIGHT it is updated in place.
	 */
	private Song originalCifra;
	/**
	 * Song from the app.dao store; when set, its id is returned to the caller as
	 * codigoMusicaEditada.
	 */
	private Song extraCifra;

	private BaseType baseType;

	private MessageBus dataNotifier;

	private Spinner keySpinner;
	private Spinner capoSpinner;
	private Spinner genreSpinner;
	private TextView artistNameView;

	private String cifraText;
	private String artistName;
	private String artistLyrics;
	private String songName;
	private String genre;
	private String tuning;
	private String key;
	/**
	 * Capo doubles as the capo spinner position, both when shown and when read back on save.
	 */
	private Integer capo;

	private Toast toast;

	private MenuItem saveAsItem;

	/**
	 * Set true by every successful save; returned as alterouCifra and used to choose the
	 * exit-dialog message.
	 */
	private boolean edited;

	/**
	 * Filled by markBoldLines with indexes of lines whose <b> tag is not at the first character.
	 */
	private List<Integer> boldLineIndexes;
	/**
	 * Words that were bold when the text was loaded, reapplied by AppUtils.boldWords on every
	 * save.
	 */
	private List<String> boldWordList;

	private final Logger log = Logger.getLogger(ActionBarEditarCifra.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.layout_editar_cifra);
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			this.getSupportActionBar().setDisplayShowHomeEnabled(true);
			this.getSupportActionBar().setTitle(this.getResources().getString(R.string.editar_cifra));
			this.getSupportActionBar().setDisplayShowTitleEnabled(true);

			// Starts false so leaving without saving reports no change and shows the unsaved-exit
			// message.
			edited = false;

			dataNotifier = MessageBus.getInstance();

			// Removed again in onDestroy so the singleton does not keep a reference to a finished
			// activity.
			dataNotifier.addObserver(this);

			cifraEditText = findViewById(R.id.editTextCifra);
			// Turns off line wrapping so each text line of the sheet stays on one visual row.
			cifraEditText.setHorizontallyScrolling(true);

			keySpinner = findViewById(R.id.spinnerTom);
			AppUtils.setupNoteSpinner(keySpinner, this);

			tuningEdit = findViewById(R.id.editTextAfinacao);

			capoSpinner = findViewById(R.id.spinnerCapo);
			SpinnerUtils.fillCapoSpinner(capoSpinner, this);

			genreSpinner = findViewById(R.id.spinnerGenero);
			// Genre is for display only here; new artists in LIGHT Save As take whatever genre
			// this spinner had preselected.
			genreSpinner.setEnabled(false);
			SpinnerUtils.fillGenreSpinner(genreSpinner, this);

			artistNameView = findViewById(R.id.textViewNomeArtista);

			songNameView = findViewById(R.id.textViewNomeMusica);

			artistLabel = findViewById(R.id.textViewArtista);
			songLabel = findViewById(R.id.textViewMusica);
			keyLabel = findViewById(R.id.textViewTom);
			tuningLabel = findViewById(R.id.textViewAfinacao);
			capoLabel = findViewById(R.id.textViewCapo);
			genreLabel = findViewById(R.id.textViewGenero);

			Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/san_francisco.otf");

			artistLabel.setTypeface(typeface, Typeface.BOLD);
			songLabel.setTypeface(typeface, Typeface.BOLD);

			artistNameView.setTypeface(typeface);
			songNameView.setTypeface(typeface);

			genreLabel.setTypeface(typeface, Typeface.BOLD);
			keyLabel.setTypeface(typeface, Typeface.BOLD);
			tuningLabel.setTypeface(typeface, Typeface.BOLD);
			capoLabel.setTypeface(typeface, Typeface.BOLD);

			Intent intent = getIntent();
			// A code of 0, also the default when the extra is missing, means no stored song; the
			// sheet then comes only from Intent extras.
			Integer codigoMusica = intent.getIntExtra("codigoMusica", 0);
			int baseTypeInt = intent.getIntExtra("tipoBase", -1);

			baseType = AppUtils.getChordSourceFromOrdinal(baseTypeInt);

			artistName = intent.getStringExtra("nomeArtista");
			artistLyrics = intent.getStringExtra("letraArtista");
			songName = intent.getStringExtra("nomeMusica");
			genre = intent.getStringExtra("nomeGenero");
			tuning = intent.getStringExtra("afinacao");
			key = intent.getStringExtra("tom");
			// Defaults to 0, the first capo spinner entry.
			capo = intent.getIntExtra("capo", 0);

			cifraText = intent.getStringExtra("cifra");
			// The loaders keep this text when it is non-null, so it must be cleaned here; when
			// codigoMusica is 0 this is its only cleaning before showCifraText.
			if (cifraText != null) {
				cifraText = AppUtils.normalizeText(cifraText);
				cifraText = cifraText.replace("\r", "");
				cifraText = cifraText.replace("#t1#", "");
				cifraText = cifraText.replace("#t2#", "");
				cifraText = cifraText.replace("#/t1#", "");
				cifraText = cifraText.replace("#/t2#", "");
				cifraText = AppUtils.normalizeText(cifraText);
			}

			// An edition other than FULL or LIGHT runs no loader, leaving the views with the
			// defaults set above.
			if (codigoMusica != 0) {

				if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
					loadCifraFromSource(codigoMusica, baseType);
				} else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
					loadCifraLight(codigoMusica);
				}

			} else {
				// Both song fields stay null on this path, so Save As is hidden and Save creates a
				// new song.
				showCifraText(cifraText);
			}

		} catch (Exception e) {
            log.error(e.getMessage(), e);
			showToast(getString(R.string.problema_carregar_funcionalidade));
		}

	}

	/**
	 * The nativa source reads through app.data.MusicaDao and app.data.ChordDao, and the extra source
	 * through app.dao.MusicDao and app.dao.ChordDao. Both song fields are cleared first, so afterwards at
	 * most one of them refers to the loaded song. Key and text passed by the caller take
	 * precedence over stored ones, while tuning, capo, names and genre always come from storage.
	 */
	private void loadCifraFromSource(Integer sourceID, BaseType type) {
		try {

			// Stays null when type is neither nativa nor extra, which the check after the branches
			// reports.
			Song sourceSong = null;

			originalCifra = null;
			extraCifra = null;

			MusicaDao musicaDao = new MusicaDao(this);
			app.dao.MusicDao musicDao = new app.dao.MusicDao(this);

			// The nativa path reads through the app.data DAOs and the extra path through the
			// app.dao DAOs; both fill the same fields.
			if (type == BaseType.nativa) {
				sourceSong = musicaDao.findById(sourceID);
				originalCifra = sourceSong;
				artistName = originalCifra.getArtist().getName();
				songName = originalCifra.getName();
				ChordDao cifraDao = new ChordDao(this);
				Chord cifra = cifraDao.loadChord(originalCifra);
				tuning = cifra.getTuning();

				if (key == null) {
					key = cifra.getKey();
				}

				capo = cifra.getCapo();
				genre = originalCifra.getArtist().getGenre() != null ? originalCifra.getArtist().getGenre().getName() : null;

				if (cifraText == null) {
					cifraText = cifra.getText();
				}

			} else if (type == BaseType.extra) {
				sourceSong = musicDao.findById(sourceID);
				extraCifra = sourceSong;
				artistName = extraCifra.getArtist().getName();
				songName = extraCifra.getName();
				app.dao.ChordDao cifraDao = new app.dao.ChordDao(this);
				Chord cifra = cifraDao.getChordByMusic(extraCifra);
				tuning = cifra.getTuning();

				if (key == null) {
					key = cifra.getKey();
				}

				capo = cifra.getCapo();

				genre = extraCifra.getArtist().getGenre() != null ? extraCifra.getArtist().getGenre().getName() : null;

				if (cifraText == null) {
					cifraText = cifra.getText();
				}
			}

			// A null from findById does not reach this check; it throws while dereferencing above
			// and is handled by the catch.
			if (sourceSong == null) {
				showToast(getString(R.string.problema_carregar_musica));
				return;
			}

			if (cifraText == null) {
				showToast(getString(R.string.problema_carregar_cifra));
				return;
			}

			// Stored text gets the same cleaning that onCreate gives Intent text.
			cifraText = cifraText.replace("\r", "");
			cifraText = cifraText.replace("#t1#", "");
			cifraText = cifraText.replace("#t2#", "");
			cifraText = cifraText.replace("#/t1#", "");
			cifraText = cifraText.replace("#/t2#", "");
			cifraText = AppUtils.normalizeText(cifraText);

			boldLineIndexes = new ArrayList<>();

			// Must run before markBoldLines strips the <b> tags, or save would have no bold words
			// to restore.
			boldWordList = AppUtils.extractBoldWords(cifraText);

			cifraEditText.setText(markBoldLines(cifraText, boldLineIndexes));

			artistNameView.setText(artistName);

			songNameView.setText(songName);

			tuningEdit.setText(tuning);

			ArrayAdapter myAdap = (ArrayAdapter) keySpinner.getAdapter();

			// ArrayAdapter.getPosition returns the index of the matching entry, or -1 when key is
			// not in the note list.
			int spinnerKeyPosition = myAdap.getPosition(key);

			keySpinner.setSelection(spinnerKeyPosition);

			// Example: capo 3 selects the fourth entry, and saving reads the selected position
			// back as 3.
			capoSpinner.setSelection(capo);

			// Selects the artist's genre by name, or the "undefined genre" entry when the artist
			// has none.
			if (sourceSong.getArtist().getGenre() != null) {
				ArrayAdapter myAdapGenero = (ArrayAdapter) genreSpinner.getAdapter();
				int spinnerGeneroPosition = myAdapGenero.getPosition(sourceSong.getArtist().getGenre().getName());
				genreSpinner.setSelection(spinnerGeneroPosition);
			} else {
				ArrayAdapter myAdapGenero = (ArrayAdapter) genreSpinner.getAdapter();
				int spinnerGeneroPosition = myAdapGenero.getPosition(getString(R.string.genero_nao_definido));
				genreSpinner.setSelection(spinnerGeneroPosition);
			}

		} catch (Exception e) {
            log.error(e.getMessage(), e);
			showToast(getString(R.string.problema_carregar_cifra));
		}
	}

	/**
	 * Displays the values that came from the Intent without reading storage, using the genre name
	 * passed in rather than a stored artist.
	 */
	private void showCifraText(String cifraText) {
		try {

			if (cifraText == null) {
				showToast(getString(R.string.problema_carregar_cifra));
				return;
			}

			boldLineIndexes = new ArrayList<>();

			boldWordList = AppUtils.extractBoldWords(cifraText);

			// Bold words are taken before this call for the same reason as in loadCifraFromSource.
			cifraText = markBoldLines(cifraText, boldLineIndexes);

			cifraEditText.setText(cifraText);

			artistNameView.setText(artistName);

			songNameView.setText(songName);

			tuningEdit.setText(tuning);

			ArrayAdapter myAdap = (ArrayAdapter) keySpinner.getAdapter();

			int spinnerKeyPosition = myAdap.getPosition(key);

			keySpinner.setSelection(spinnerKeyPosition);

			capoSpinner.setSelection(capo);

			if (genre != null) {
				ArrayAdapter myAdapGenero = (ArrayAdapter) genreSpinner.getAdapter();
				int spinnerGeneroPosition = myAdapGenero.getPosition(genre);
				genreSpinner.setSelection(spinnerGeneroPosition);
			} else {
				ArrayAdapter myAdapGenero = (ArrayAdapter) genreSpinner.getAdapter();
				int spinnerGeneroPosition = myAdapGenero.getPosition(getString(R.string.genero_nao_definido));
				genreSpinner.setSelection(spinnerGeneroPosition);
			}

		} catch (Exception e) {
            log.error(e.getMessage(), e);
			showToast(getString(R.string.problema_carregar_cifra));
		}
	}

	/**
	 * LIGHT-edition loader that reads only the app.data store and also refreshes artistLyrics from
	 * the stored artist. It runs from onCreate and again after a LIGHT Save As to show the new
	 * song.
	 */
	private void loadCifraLight(Integer codigoMusica) {

		try {

			genreSpinner.setEnabled(false);

			// Cleared so the result intent never carries an extra-store id in the LIGHT edition.
			extraCifra = null;

			MusicaDao musicaDao = new MusicaDao(this);

			originalCifra = musicaDao.findById(codigoMusica);

			artistName = originalCifra.getArtist().getName();

			artistLyrics = originalCifra.getArtist().getLetter();

			songName = originalCifra.getName();

			ChordDao cifraDao = new ChordDao(this);
			Chord cifra = cifraDao.loadChord(originalCifra);

			tuning = cifra.getTuning();

			// After Save As, key is already the chosen key, so the new song keeps it instead of
			// reading the stored one.
			if (key == null) {
				key = cifra.getKey();
			}

			capo = cifra.getCapo();

			genre = originalCifra.getArtist().getGenre() != null ? originalCifra.getArtist().getGenre().getName() : null;

			// After Save As, cifraText still holds the just-saved bolded text, so it is reused;
			// markBoldLines then strips its tags and the bold words are extracted again, now
			// including chord names.
			if (cifraText == null) {
				cifraText = cifra.getText();
			}

			if (cifraText == null) {
				showToast(getString(R.string.problema_carregar_cifra));
				return;
			}

			cifraText = cifraText.replace("\r", "");
			cifraText = cifraText.replace("#t1#", "");
			cifraText = cifraText.replace("#t2#", "");
			cifraText = cifraText.replace("#/t1#", "");
			cifraText = cifraText.replace("#/t2#", "");
			cifraText = AppUtils.normalizeText(cifraText);

			boldLineIndexes = new ArrayList<>();

			boldWordList = AppUtils.extractBoldWords(cifraText);

			cifraEditText.setText(markBoldLines(cifraText, boldLineIndexes));

			artistNameView.setText(artistName);

			songNameView.setText(songName);

			tuningEdit.setText(cifra.getTuning());

			ArrayAdapter myAdap = (ArrayAdapter) keySpinner.getAdapter();

			int spinnerKeyPosition = myAdap.getPosition(key);

			keySpinner.setSelection(spinnerKeyPosition);

			capoSpinner.setSelection(capo);

			if (originalCifra.getArtist().getGenre() != null) {
				ArrayAdapter myAdapGenero = (ArrayAdapter) genreSpinner.getAdapter();
				int spinnerGeneroPosition = myAdapGenero.getPosition(originalCifra.getArtist().getGenre().getName());
				genreSpinner.setSelection(spinnerGeneroPosition);
			} else {
				ArrayAdapter myAdapGenero = (ArrayAdapter) genreSpinner.getAdapter();
				int spinnerGeneroPosition = myAdapGenero.getPosition(getString(R.string.genero_nao_definido));
				genreSpinner.setSelection(spinnerGeneroPosition);
			}

		} catch (Exception e) {
            log.error(e.getMessage(), e);
			showToast(getString(R.string.problema_carregar_cifra));
		}

	}

	private String markBoldLines(String cifraText, List<Integer> boldLines) {

		try {

			String[] lines = cifraText.split("\n");// quebra o texto em linhas

			for (int x = 0; x < lines.length; x++) {
				String line = lines[x];
				int boldLine = line.indexOf("<b>");
				if (boldLine > 0) {
					boldLines.add(x);
				}
			}

			cifraText = cifraText.replace("<b>", "");
			cifraText = cifraText.replace("</b>", "");

			return cifraText;

		} catch (Exception e) {
            log.error(e.getMessage(), e);
			return null;
		}

	}

	/**
	 * Save As is offered only when a stored song is loaded, judged from the song fields at the
	 * time the menu is built.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		try {

			getMenuInflater().inflate(R.menu.menu_actionbar_editar_cifra, menu);

			saveAsItem = menu.findItem(R.id.action_salvar_como);

			if (originalCifra != null || extraCifra != null) {
				saveAsItem.setVisible(true);
			} else {
				saveAsItem.setVisible(false);
			}
		} catch (Exception e) {
            log.error(e.getMessage(), e);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		try {
			// Unregisters from the singleton bus and cancels the shared toast so neither outlives
			// the activity.
			MessageBus.getInstance().deleteObserver(this);
			if (toast != null) {
				toast.cancel();
			}
			super.onDestroy();
		} catch (Exception e) {
            log.error(e.getMessage(), e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and routed through the confirmation dialog, which finishes the activity
		// only if the user agrees.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new ExitDialogTask(ActionBarEditarCifra.this, 0).execute(null, null, null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// The action-bar up button follows the same confirm-before-exit path as the back key.
		if (id == android.R.id.home) {
			new ExitDialogTask(ActionBarEditarCifra.this, 0).execute(null, null, null);
			return true;
		} else if (id == R.id.action_salvar) {

			if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
				saveCifra();
			} else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
				saveCifraLight();
			}

		} else if (id == R.id.action_salvar_como) {

			if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
				showSaveAsDialog(songName);
			} else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
				showSaveAsDialogLight(songName);
			}

		}

		// Every item is reported as handled, including ones no branch matched.
		return true;
	}

	/**
	 * FULL-edition save, which always writes through the app.dao DAOs and ends, when nothing
	 * fails, by asking to leave the editor. It has three cases. A nativa song is copied into the
	 * extra store. An existing extra song has its chord updated. Text that came only from the
	 * Intent is stored as a new or matching song.
	 */
	protected void saveCifra() {

		try {

			app.dao.ChordDao chordDao = new app.dao.ChordDao(this);
			MusicDao musicDao = new MusicDao(this);

			// Carriage returns are removed, then bold is restored first on the words bold at load
			// time and then on every chord name in ChordDatabase.
			cifraText = cifraEditText.getText().toString();
			cifraText = cifraText.replace("\r", "");
			cifraText = AppUtils.boldWords(cifraText, boldWordList);
			cifraText = AppUtils.boldWords(cifraText, ChordDatabase.getInstance(this).getChordNames());
			capo = capoSpinner.getSelectedItemPosition();
			key = keySpinner.getSelectedItem().toString();
			tuning = tuningEdit.getText().toString();

			// First save of a nativa song: finds or creates the artist by name, copying genre and
			// lyrics from the nativa artist, then inserts a new edicao song with this chord.
			if (extraCifra == null && originalCifra != null) {

				app.dao.ArtistDao artistDao = new app.dao.ArtistDao(this);

				Artist artist = artistDao.getArtistByName(artistName);

				if (artist == null) {
					artist = new Artist(null, originalCifra.getArtist().getGenre(), artistName, originalCifra.getArtist().getLetter(), 0);
					artistDao.insertArtist(artist);
				}

				extraCifra = new Song(null, artist, songName, SaveAction.edicao, 0);

				musicDao.insert(extraCifra);

				Chord cifra = new Chord(null, extraCifra, tuning, capo, key, cifraText);
				chordDao.saveChord(cifra);

				edited = true;

				// Switched before the task runs, so the task receives nativa as the source type
				// and extra as the target type.
				baseType = BaseType.extra;

				SaveCifraTask sequenceTask = new SaveCifraTask(this, originalCifra, BaseType.nativa, extraCifra, baseType, false);
				sequenceTask.execute(null, null, null);

				List<Object> data = new ArrayList<>();

				// The refresh event carries a single null payload here, unlike Save As, which
				// sends the artist id.
				data.add(null);

				dataNotifier.notifyEventWithList(AppEvent.refresh_artista_atual, data);

				// Cleared so a later save in this session takes the update branch for extraCifra.
				originalCifra = null;

			} else if (extraCifra != null) {

				// Cleared so the result and later saves refer only to the extra-store song.
				originalCifra = null;

				Chord cifra = new Chord(null, extraCifra, tuning, capo, key, cifraText);
				chordDao.updateChord(cifra);

				// Marks the song as edited before it is written back with the update.
				extraCifra.setType(SaveAction.edicao);

				musicDao.update(extraCifra);

				edited = true;

			} else if (extraCifra == null && originalCifra == null) {

				app.dao.ArtistDao artistDao = new app.dao.ArtistDao(getApplicationContext());

				Artist artist = artistDao.getArtistByName(artistName);

				if (artist == null) {
					app.dao.GenreDao genreDao = new app.dao.GenreDao(getApplicationContext());
					Genre genre = this.genre != null ? genreDao.findByName(this.genre) : null;
					artist = new Artist(null, genre, artistName, this.artistLyrics, 0);
					artistDao.insertArtist(artist);
				}

				extraCifra = musicDao.findByNameAndArtist(songName, artist.getId());

				// A song with the same name already exists for this artist; its chord is
				// overwritten instead of creating a duplicate.
				if (extraCifra != null) {

					Chord cifra = new Chord(null, extraCifra, tuning, capo, key, cifraText);
					chordDao.updateChord(cifra);

					edited = true;

					new ExitDialogTask(ActionBarEditarCifra.this, 1).execute(null, null, null);
					// Returns here so the exit dialog below is not shown a second time.
					return;
				}

				extraCifra = new Song(null, artist, songName, SaveAction.edicao, 0);

				musicDao.insert(extraCifra);

				app.dao.ChordDao cifraDao = new app.dao.ChordDao(getApplicationContext());

				cifraDao.saveChord(new Chord(null, extraCifra, tuning, capo, key, cifraText));

				// Posted only when a new song was inserted, unlike the refresh_artista_atual event
				// of the nativa branch.
				MessageBus.getInstance().notifyEvent(AppEvent.atualizar_lista);

				edited = true;

			}

			new ExitDialogTask(ActionBarEditarCifra.this, 1).execute(null, null, null);

		} catch (Exception e) {
            log.error(e.getMessage(), e);
			showToast(getString(R.string.problema_salvar_cifra));
		}
	}

	/**
	 * FULL-edition Save As: asks for a name, stores the current editor contents as a new
	 * salva_como song in the extra store, then reloads it as the song being edited. A blank or
	 * already-used name reopens the dialog.
	 */
	protected void showSaveAsDialog(final String nomeMusica) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		try {

			alert.setTitle(getString(R.string.digite_nome_musica));
			alert.setIcon(R.drawable.icon48x48);
			alert.setCancelable(false);

			// Set an EditText view to get user input
			final EditText songNameEditText = new EditText(this);
			songNameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			songNameEditText.setText(nomeMusica);

			alert.setView(songNameEditText);

			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					try {

						// The source is captured first because loadCifraFromSource, called below,
						// clears both song fields.
						Song sourceSong = null;
						BaseType sourceType = null;

						if (originalCifra != null) {
							sourceSong = originalCifra;
							sourceType = BaseType.nativa;
						} else if (extraCifra != null) {
							sourceSong = extraCifra;
							sourceType = BaseType.extra;
						}

						String value = songNameEditText.getText().toString();

						// A blank name reopens the dialog with the original song name.
						if (value.trim().equals("")) {
							showToast(getString(R.string.digite_um_nome_musica));
							dialog.cancel();
							showSaveAsDialog(nomeMusica);
							return;
						}

						app.dao.ArtistDao artistDao = new app.dao.ArtistDao(ActionBarEditarCifra.this);

						Artist artist = artistDao.getArtistByName(artistName);

						if (artist == null) {
							artist = new Artist(null, originalCifra.getArtist().getGenre(), artistName, originalCifra.getArtist().getLetter(), 0);
							artistDao.insertArtist(artist);
						}

						MusicDao musicDao = new MusicDao(getApplicationContext());

						Song song = musicDao.findByNameAndArtist(value, artist.getId());

						// A duplicate name for this artist reopens the dialog holding the typed
						// name, so the user can change it.
						if (song != null) {
							showToast(getString(R.string.musica_existente));
							dialog.cancel();
							showSaveAsDialog(value);
							return;
						}

						cifraText = cifraEditText.getText().toString();
						cifraText = cifraText.replace("\r", "");
						cifraText = AppUtils.boldWords(cifraText, boldWordList);
						cifraText = AppUtils.boldWords(cifraText, ChordDatabase.getInstance(ActionBarEditarCifra.this).getChordNames());

						Song musica = new Song(null, artist, value, SaveAction.salva_como, 0);

						musicDao.insert(musica);

						capo = capoSpinner.getSelectedItemPosition();
						key = keySpinner.getSelectedItem().toString();
						tuning = tuningEdit.getText().toString();

						Chord cifra = new Chord(null, musica, tuning, capo, key, cifraText);

						app.dao.ChordDao cifraDao = new app.dao.ChordDao(getApplicationContext());

						cifraDao.saveChord(cifra);

						// Reloading sets extraCifra to the new song and clears originalCifra, so
						// the result id and any later Save refer to the copy. cifraText and key
						// are non-null here, so the editor keeps them.
						loadCifraFromSource(musica.getId(), BaseType.extra);

						edited = true;

						// Passes the song captured before saving as the source and the new song as
						// the extra-type target.
						SaveCifraTask sequenceTask = new SaveCifraTask(ActionBarEditarCifra.this, sourceSong, sourceType, musica, BaseType.extra, false);
						sequenceTask.execute(null, null, null);

						new ExitDialogTask(ActionBarEditarCifra.this, 1).execute(null, null, null);

						// atualiza a lista de musicas pois uma nova foi adicionada com
						// "salva como", baseado no ID do artista

						List<Object> data = new ArrayList<>();

						data.add(artist.getId());

						dataNotifier.notifyEventWithList(AppEvent.refresh_artista_atual, data);

					} catch (Exception e) {
                        log.error(e.getMessage(), e);
						showToast(getString(R.string.problema_salvar_musica));
					}
				}
			});

			alert.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			alert.show();

		} catch (Exception e) {
            log.error(e.getMessage(), e);
		}

	}

	/**
	 * LIGHT-edition Save As: the same name prompt, storing the new song through the app.data DAOs.
	 * It runs only when the access check passes and otherwise shows the subscription dialog.
	 */
	protected void showSaveAsDialogLight(final String nomeMusica) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		try {

			// Proceeds if the subscription was recently verified, the plan is not GRATUITA, or
			// AppUtils.isEditionOutdated returns true.
			if (SubscriptionManager.getInstance().isRecentlyVerified() || AppEdition.getInstance2().getFlavor() != AccountPlan.GRATUITA || AppUtils.isEditionOutdated(this)) {

				alert.setTitle(getString(R.string.digite_nome_musica));
				alert.setIcon(R.drawable.icon48x48);
				alert.setCancelable(false);

				// Set an EditText view to get user input
				final EditText songNameEditText = new EditText(this);
				songNameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
				songNameEditText.setText(nomeMusica);

				alert.setView(songNameEditText);

				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						try {

							String value = songNameEditText.getText().toString();

							if (value.trim().equals("")) {
								showToast(getString(R.string.digite_um_nome_musica));
								dialog.cancel();
								showSaveAsDialogLight(nomeMusica);
								return;
							}

							// Stays null when the sheet came only from the Intent; it is handed to
							// SetlistRefreshTask as is.
							Integer codigoMusicaOriginal = null;

							if (originalCifra != null) {
								codigoMusicaOriginal = originalCifra.getId();
							}

							ArtistDao artistDao = new ArtistDao(ActionBarEditarCifra.this);

							Artist artista = artistDao.findByName(artistName);

							if (artista == null) {
								GenreDao genreDAO = new GenreDao(ActionBarEditarCifra.this);
								// The genre comes from the disabled spinner, so it is the entry
								// preselected when the sheet was loaded.
								Genre genre = genreDAO.findByName(genreSpinner.getSelectedItem().toString());
								artista = new Artist(null, genre, artistName, artistLyrics, 0);
								artistDao.insertArtist(artista);
							}

							MusicaDao musicaDao = new MusicaDao(getApplicationContext());

							Song musica = musicaDao.findByNameAndArtista(value, artista.getId());

							if (musica != null) {
								showToast(getString(R.string.musica_existente));
								dialog.cancel();
								showSaveAsDialogLight(value);
								return;
							}

							cifraText = cifraEditText.getText().toString();
							cifraText = cifraText.replace("\r", "");
							cifraText = AppUtils.boldWords(cifraText, boldWordList);
							cifraText = AppUtils.boldWords(cifraText, ChordDatabase.getInstance(ActionBarEditarCifra.this).getChordNames());

							musica = new Song(null, artista, value, SaveAction.salva_como, 0);
							musicaDao.insert(musica);

							Integer capoSelecionado = capoSpinner.getSelectedItemPosition();
							String tom = keySpinner.getSelectedItem().toString();
							String afinacao = tuningEdit.getText().toString();

							Chord cifra = new Chord(null, musica, afinacao, capoSelecionado, tom, cifraText);
							ChordDao cifraDao = new ChordDao(getApplicationContext());
							cifraDao.saveChord(cifra);
							// Set before reloading because loadCifraLight reads the stored key
							// only when key is null.
							key = tom;

							// Makes originalCifra the new song, so later saves update it in place.
							loadCifraLight(musica.getId());

							edited = true;

							SetlistRefreshTask sequenceTask = new SetlistRefreshTask(ActionBarEditarCifra.this, codigoMusicaOriginal, musica.getId(), false);
							sequenceTask.execute(null, null, null);

							new ExitDialogTask(ActionBarEditarCifra.this, 1).execute(null, null, null);

							// atualiza a lista de musicas pois uma nova foi adicionada com
							// "salva como", baseado no ID do artista

							List<Object> data = new ArrayList<>();

							data.add(artista.getId());

							dataNotifier.notifyEventWithList(AppEvent.refresh_artista_atual, data);

						} catch (Exception e) {
                            log.error(e.getMessage(), e);
							showToast(getString(R.string.problema_salvar_musica));
						}
					}
				});

				alert.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				alert.show();

			} else {

				AssinaturaDialog.mostrar(getString(R.string.mensagem_limite_funcionalidade_atingido), false, DialogType.mensagem_limite_funcionalidade, getSupportFragmentManager());

			}

		} catch (Exception e) {
            log.error(e.getMessage(), e);
		}

	}

	/**
	 * LIGHT-edition save behind the same access check as LIGHT Save As. It updates the loaded
	 * song's chord, or stores Intent-only text as a new edicao song.
	 */
	protected void saveCifraLight() {

		try {

			if (SubscriptionManager.getInstance().isRecentlyVerified() || AppEdition.getInstance2().getFlavor() != AccountPlan.GRATUITA || AppUtils.isEditionOutdated(this)) {

				ChordDao cifraDao = new ChordDao(this);
				MusicaDao musicaDao = new MusicaDao(this);

				cifraText = cifraEditText.getText().toString();
				cifraText = cifraText.replace("\r", "");
				cifraText = AppUtils.boldWords(cifraText, boldWordList);
				cifraText = AppUtils.boldWords(cifraText, ChordDatabase.getInstance(this).getChordNames());
				capo = capoSpinner.getSelectedItemPosition();
				key = keySpinner.getSelectedItem().toString();
				tuning = tuningEdit.getText().toString();

				// A loaded song has its chord rewritten in place; no new song is created.
				if (originalCifra != null) {

					Chord cifra = new Chord(null, originalCifra, tuning, capo, key, cifraText);
					cifraDao.updateChord(cifra);

				} else {

					ArtistDao artistDao = new ArtistDao(getApplicationContext());

					Artist artist = artistDao.findByName(artistName);

					if (artist == null) {
						GenreDao genreDao = new GenreDao(getApplicationContext());
						Genre genre = this.genre != null ? genreDao.findByName(this.genre) : null;
						artist = new Artist(null, genre, artistName, this.artistLyrics, 0);
						artistDao.insertArtist(artist);
					}

					Song song = musicaDao.findByNameAndArtista(songName, artist.getId());

					// A stored song with the same name and artist sends the user to Save As, and
					// this save stops before setting edited.
					if (song != null) {
						showToast(getString(R.string.musica_existente));
						showSaveAsDialogLight(songName);
						return;
					}

					// The new song becomes originalCifra so the next save takes the in-place
					// update branch.
					originalCifra = new Song(null, artist, songName, SaveAction.edicao, 0);

					musicaDao.insert(originalCifra);

					ChordDao cifra2Dao = new ChordDao(getApplicationContext());

					cifra2Dao.saveChord(new Chord(null, originalCifra, tuning, capo, key, cifraText));

					MessageBus.getInstance().notifyEvent(AppEvent.atualizar_lista);

				}

				edited = true;

				new ExitDialogTask(ActionBarEditarCifra.this, 1).execute(null, null, null);

			} else {

				AssinaturaDialog.mostrar(getString(R.string.mensagem_limite_funcionalidade_atingido), false, DialogType.mensagem_limite_funcionalidade, getSupportFragmentManager());
			}

		} catch (Exception e) {
            log.error(e.getMessage(), e);
			showToast(getString(R.string.problema_salvar_cifra));
		}
	}

	/**
	 * One Toast instance is created lazily and reused; each call replaces its text, so a new
	 * message replaces the one showing.
	 */
	void showToast(String messageToShow) {

		if (toast == null) {
			toast = Toast.makeText(this, messageToShow, Toast.LENGTH_LONG);
		}

		toast.setText(messageToShow);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * AsyncTask whose background step does nothing; all the work is in onPreExecute, which builds
	 * and shows the exit confirmation on the UI thread. Confirming sets RESULT_OK with
	 * alterouCifra, and with codigoMusicaEditada when extraCifra is set, then finishes the
	 * activity.
	 */
	public class ExitDialogTask extends AsyncTask<Object, Object, Object> {

		private Activity activity;
		private int actionType;
		private AlertDialog.Builder dialog;

		/**
		 * @param activity   Activity que chamou a classe
		 * @param actionType 0 ao sair do editor, 1 apos salvar a cifra
		 */
		public ExitDialogTask(Activity activity, int actionType) {
			this.activity = activity;
			this.actionType = actionType;
		}

		@Override
		protected Object doInBackground(Object... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {

			// Only drops the builder reference; the dialog it showed stays open until the user
			// answers.
			if (dialog != null) {
				dialog = null;
			}

		}

		@Override
		protected void onPreExecute() {

			dialog = new AlertDialog.Builder(activity);
			dialog.setTitle(getString(R.string.editar_cifra));
			dialog.setIcon(R.drawable.icon48x48);
			dialog.setCancelable(false);
			// The negative answer just closes the dialog, leaving the editor open.
			dialog.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					return;
				}
			});

			// Leaving from back or up: the message depends on whether a save happened, but both
			// positive answers return the same result.
			if (actionType == 0) {
				if (edited) {
					dialog.setMessage(getString(R.string.sair_editor_cifras)).setPositiveButton("Sim", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {

							final Intent resultIntent = new Intent();

							if (extraCifra != null) {
								resultIntent.putExtra("codigoMusicaEditada", extraCifra.getId());
							}

							resultIntent.putExtra("alterouCifra", edited);
							// RESULT_OK is sent even when nothing was saved; alterouCifra is what
							// tells the caller whether anything changed.
							setResult(RESULT_OK, resultIntent);

							activity.finish();
						}
					});
				} else {
					dialog.setMessage(getString(R.string.sair_editor_cifras_sem_salvar)).setPositiveButton("Sim", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {

							final Intent resultIntent = new Intent();

							if (extraCifra != null) {
								resultIntent.putExtra("codigoMusicaEditada", extraCifra.getId());
							}

							resultIntent.putExtra("alterouCifra", edited);
							setResult(RESULT_OK, resultIntent);

							activity.finish();
						}
					});
				}

			} else if (actionType == 1) {
				// Shown after a save; the positive answer returns the result and closes the
				// editor, the negative keeps editing.
				dialog.setMessage(getString(R.string.sair_editor_musica_salva)).setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						final Intent resultIntent = new Intent();

						if (extraCifra != null) {
							resultIntent.putExtra("codigoMusicaEditada", extraCifra.getId());
						}

						resultIntent.putExtra("alterouCifra", edited);
						setResult(RESULT_OK, resultIntent);

						activity.finish();
					}
				});
			}

			// With an actionType other than 0 or 1, the dialog shows only the title and the "no"
			// button.
			dialog.show();

		}

	}

	/**
	 * Events from MessageBus arrive here but are not acted on; registration has no effect beyond
	 * receiving them.
	 */
	@Override
	public void update(Observable observable, Object data) {

	}
}
