package com.gardetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.chord.CanvasView;
import app.chord.InstrumentFactory;
import app.chords.data.ChordDao;
import app.chords.data.FourStringVariationDao;
import app.chords.data.SixStringVariationDao;
import app.chords.data.UkuleleVariationDao;
import app.cifras.BaseType;
import app.cifras.AppEvent;
import app.cifras.Edition;
import app.cifras.Instrument;
import app.cifras.KeyShift;
import app.cifras.ListingType;
import app.cifras.PlaybackOrder;
import app.cifras.RefreshType;
import app.cifras.SaveAction;
import app.cifras.ThemeMode;
import app.dao.CifraRepository;
import app.dao.RecentDao;
import app.dao.RepertorioOrderer;
import app.dao.RepertorioRepository;
import app.data.ArtistDao;
import app.data.FavoriteArtistDao;
import app.data.FavoriteMusicDao;
import app.data.GenreDao;
import app.data.LightCifraRepository;
import app.data.MusicaDao;
import app.data.RecenteDao;
import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;
import app.model.Artist;
import app.model.LightFavoriteArtist;
import app.model.LightFavoriteSong;
import app.model.CifraFavoritaArtista;
import app.model.ViewerSettings;
import app.model.Chord;
import app.model.SetlistSong;
import app.model.ChordSource;
import app.model.CifraFavoritaMusica;
import app.model.ConfiguracaoVisualizador;
import app.model.Genre;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;
import app.purchase.SetlistRefreshTask;
import app.util.AppUtils;
import app.util.SaveCifraTask;
import app.util.SettingsStore;
import app.util.YoutubeSearchTask;

import com.cydetro.R;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.CodeMessagePair;
import com.gardetix.modelo.CurrentHolder;
import com.gardetix.modelo.GestureScrollView;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.MethodCallSpec;
import com.gardetix.modelo.ValueNotifier;
import com.gardetix.service.FloatingViewYoutubeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;

import org.apache.log4j.Logger;

/**
 * The chord-sheet viewer of both editions. It shows one song, given by codigoMusica and tipoBase
 * (an BaseType ordinal), or the song a setlist's playback order picks (codigoRepertorio,
 * acaoRepertorio, posicaoRepertorio), or a sheet handed over as text (nomeArtista, nomeMusica,
 * cifra, tom, afinacao, capo, versaoCifra). A caller that started it for a result gets
 * alterouCifra, true once the sheet was saved. The light edition's subclass adds the free plan's
 * limits and its ads around the actions here.
 */
public class VisualizadorActivity extends AppCompatActivity implements Observer {

	protected final Logger logger = Logger.getLogger(VisualizadorActivity.class);

	protected Activity activity;

	/** The next-song bar (layoutPassarMusica); its height is a fixed size in the layout. */
	protected View chordContainer;
	/** The sliding drawer with the diagrams of the sheet's chords. */
	protected View chordsDrawer;
	/** The auto-scroll button, floating over the bottom right corner. */
	protected View removeAdButtonHost;

	/** The setlist being played, null when the song was opened on its own. */
	protected Repertorio fullRepertoire;
	/** The setlist's songs in playback order: fullSongs in the full edition, lightSongs in the light one. */
	protected List<SetlistSong> fullSongs;
	protected List<RepertorioMusica> lightSongs;
	protected int songIndex;

	protected boolean autoScroll;
	protected Timer refreshTimer;
	protected ScrollView scrollView;

	private TextView songNameView;
	private TextView artistNameView;
	private TextView tuningView;
	private TextView capoView;
	private TextView cifraView;
	private TextView nextSongView;
	private Spinner keySpinner;
	private View drawerHandle;
	private View drawerContent;
	private LinearLayout chordsLayout;
	private Toast toast;
	private final Handler handler = new Handler();

	/** The song shown, null for a sheet handed over as text and not saved yet. */
	private Song currentSong;
	private BaseType baseType;
	private String artistName;
	private String artistLetter;
	private String genreName;
	private String songName;
	private String tuning;
	private Integer capo;
	private String key;
	private String versaoCifra;
	/** The sheet as shown, with its chords between <b> and </b>, in the key chosen. */
	private String cifraText;

	private Integer fontSize;
	private Integer scrollSpeed;
	private String videoId;
	private boolean videoShowing;

	private boolean alterouCifra;
	private boolean selectingKey;

	private final Runnable stopAction = new Runnable() {
		@Override
		public void run() {
			stopAutoScroll();
		}
	};

	/**
	 * Runs when the auto-scroll reaches the end of a setlist song: after the pass-song delay the
	 * next song opens and scrolls on its own.
	 */
	private final Runnable nextSongAction = new Runnable() {
		@Override
		public void run() {
			int seconds = SettingsStore.getPassSongMinutes(activity) * 60 + SettingsStore.getPassSongSeconds(activity);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing() && nextSong()) {
						startAutoScroll();
					}
				}
			}, seconds * 1000L);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.layout_visualizador);
			activity = this;
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);

			MessageBus.getInstance().addObserver(this);

			scrollView = findViewById(R.id.scrollViewCifra);
			songNameView = findViewById(R.id.textViewNomeMusica);
			artistNameView = findViewById(R.id.textViewNomeArtista);
			tuningView = findViewById(R.id.textViewAfinacao);
			capoView = findViewById(R.id.textViewCapo);
			cifraView = findViewById(R.id.textViewCifra);
			keySpinner = findViewById(R.id.spinnerTom);
			chordContainer = findViewById(R.id.layoutPassarMusica);
			nextSongView = findViewById(R.id.textViewProximaMusica);
			chordsDrawer = findViewById(R.id.slidingDrawer);
			drawerHandle = findViewById(R.id.buttonAcordes);
			drawerContent = findViewById(R.id.horizontalScrollViewAcordes);
			chordsLayout = findViewById(R.id.layoutAcordes);
			removeAdButtonHost = findViewById(R.id.buttonRolagem);

			((GestureScrollView) scrollView).setVisualizadorActivity(this);
			final View adView = findViewById(R.id.relativeLayoutaAD);
			adView.post(new Runnable() {
				@Override
				public void run() {
					((GestureScrollView) scrollView).setTamanhoAdView(adView.getHeight());
				}
			});

			cifraView.setTypeface(Typeface.MONOSPACE);
			// A tap on the sheet shows or hides the action bar, to play with the whole screen.
			cifraView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getSupportActionBar().isShowing()) {
						getSupportActionBar().hide();
					} else {
						getSupportActionBar().show();
					}
					onDisplayUpdated(getSupportActionBar().isShowing());
				}
			});
			removeAdButtonHost.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (autoScroll) {
						stopAutoScroll();
					} else {
						startAutoScroll();
					}
				}
			});
			findViewById(R.id.buttonProximaMusica).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					nextSong();
				}
			});
			findViewById(R.id.buttonMusicaAnterior).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					previousSong();
				}
			});

			AppUtils.setupNoteSpinner(keySpinner, this);
			keySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!selectingKey) {
						transposeTo(position);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// The screen stays on while a song is played.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			Intent intent = getIntent();
			int codigoMusica = intent.getIntExtra("codigoMusica", 0);
			int codigoRepertorio = intent.getIntExtra("codigoRepertorio", 0);

			if (codigoRepertorio != 0) {
				loadRepertoire(codigoRepertorio, PlaybackOrder.values()[intent.getIntExtra("acaoRepertorio", PlaybackOrder.primeira_musica.ordinal())],
						intent.getIntExtra("posicaoRepertorio", 0), codigoMusica);
			}

			if (repertoireSize() > 0) {
				showRepertoireSong(songIndex);
			} else if (codigoMusica != 0) {
				loadSong(codigoMusica, AppUtils.getChordSourceFromOrdinal(intent.getIntExtra("tipoBase", BaseType.nativa.ordinal())));
			} else {
				loadText(intent);
			}
			updateNextSongBar();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			showToast(getString(R.string.problema_carregar_cifra));
		}
		// The screen that opened the viewer shows a loading panel until the song is up.
		MessageBus.getInstance().notifyEvent(AppEvent.ocultar_loadingpanel);
	}

	/**
	 * Loads the setlist and puts its songs in the playback order asked for; songIndex points at
	 * the song to start with.
	 */
	private void loadRepertoire(int codigoRepertorio, PlaybackOrder order, int position, int codigoMusica) throws Exception {
		songIndex = 0;
		if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
			fullRepertoire = new RepertorioOrderer(this).findById(codigoRepertorio);
			RepertorioRepository repository = new RepertorioRepository(this);
			if (order == PlaybackOrder.musicas_ordenadas) {
				fullSongs = repository.listSortedByTitle(fullRepertoire);
			} else if (order == PlaybackOrder.artistas_musicas_ordenadas) {
				fullSongs = repository.listSortedByArtistTitle(fullRepertoire);
			} else {
				fullSongs = repository.listByRepertorio(fullRepertoire);
			}
			if (order == PlaybackOrder.aleatorio) {
				fullSongs = shuffle(fullSongs);
			}
			for (int i = 0; i < fullSongs.size(); i++) {
				SetlistSong item = fullSongs.get(i);
				if ((order == PlaybackOrder.selecao_usuario && item.getOrder() == position)
						|| (order == PlaybackOrder.primeira_musica && item.getSong().getId() == codigoMusica)) {
					songIndex = i;
				}
			}
		} else {
			fullRepertoire = new RepertorioDao(this).findById(codigoRepertorio);
			RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(this);
			if (order == PlaybackOrder.musicas_ordenadas) {
				lightSongs = repertorioMusicaDao.listSortedByMusica(fullRepertoire);
			} else if (order == PlaybackOrder.artistas_musicas_ordenadas) {
				lightSongs = repertorioMusicaDao.listSortedByRepertorio(fullRepertoire);
			} else {
				lightSongs = repertorioMusicaDao.listByRepertorio(fullRepertoire);
			}
			if (order == PlaybackOrder.aleatorio) {
				lightSongs = shuffle(lightSongs);
			}
			for (int i = 0; i < lightSongs.size(); i++) {
				RepertorioMusica item = lightSongs.get(i);
				if ((order == PlaybackOrder.selecao_usuario && item.getOrder() == position)
						|| (order == PlaybackOrder.primeira_musica && item.getSong().getId() == codigoMusica)) {
					songIndex = i;
				}
			}
		}
		if (repertoireSize() == 0) {
			showToast(getString(R.string.nenhuma_musica_repertorio));
		}
	}

	private <T> List<T> shuffle(List<T> list) {
		List<T> shuffled = new ArrayList<>(list);
		Collections.shuffle(shuffled);
		return shuffled;
	}

	private int repertoireSize() {
		if (fullSongs != null) {
			return fullSongs.size();
		} else if (lightSongs != null) {
			return lightSongs.size();
		}
		return 0;
	}

	private Song repertoireSong(int index) {
		return fullSongs != null ? fullSongs.get(index).getSong() : lightSongs.get(index).getSong();
	}

	private void showRepertoireSong(int index) {
		stopAutoScroll();
		songIndex = index;
		loadSong(repertoireSong(index).getId(), fullSongs != null ? fullSongs.get(index).getType() : BaseType.nativa);
		scrollView.scrollTo(0, 0);
		updateNextSongBar();
	}

	/**
	 * Opens the setlist's next song; false at the last song or without a setlist.
	 */
	protected boolean nextSong() {
		if (songIndex < repertoireSize() - 1) {
			showRepertoireSong(songIndex + 1);
			return true;
		}
		return false;
	}

	protected boolean previousSong() {
		if (repertoireSize() > 0 && songIndex > 0) {
			showRepertoireSong(songIndex - 1);
			return true;
		}
		return false;
	}

	private void updateNextSongBar() {
		if (repertoireSize() > 0 && SettingsStore.isShowNextSong(this)) {
			if (songIndex < repertoireSize() - 1) {
				nextSongView.setText(String.format(getString(R.string.proxima_musica), repertoireSong(songIndex + 1).getName()));
			} else {
				nextSongView.setText(String.format(getString(R.string.indice_musica_repertorio), fullRepertoire.getName(), getString(R.string.ultima_musica)));
			}
			showNextSongButton();
		} else {
			hideNextSongButton();
		}
	}

	/**
	 * Loads a stored song: the light edition reads its own base, the full edition the native base
	 * (app.data) or the user's base (app.dao) by its type.
	 */
	private void loadSong(Integer codigoMusica, BaseType type) {
		try {
			Chord chord;
			if (AppEdition.getInstance2().getEdition() == Edition.FULL && type == BaseType.extra) {
				currentSong = new app.dao.MusicDao(this).findById(codigoMusica);
				chord = new app.dao.ChordDao(this).getChordByMusic(currentSong);
			} else {
				currentSong = new MusicaDao(this).findById(codigoMusica);
				chord = new app.data.ChordDao(this).loadChord(currentSong);
			}
			baseType = type;
			artistName = currentSong.getArtist().getName();
			artistLetter = currentSong.getArtist().getLetter();
			genreName = currentSong.getArtist().getGenre() != null ? currentSong.getArtist().getGenre().getName() : null;
			songName = currentSong.getName();
			versaoCifra = "";
			tuning = chord.getTuning();
			capo = chord.getCapo();
			key = chord.getKey();
			loadViewerSettings();
			showSheet(chord.getText());
			registerAccess();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			showToast(getString(R.string.problema_carregar_cifra));
		}
	}

	/**
	 * A sheet handed over as text (a server song): nothing is stored until the user saves it.
	 */
	private void loadText(Intent intent) {
		currentSong = null;
		baseType = null;
		artistName = intent.getStringExtra("nomeArtista");
		artistLetter = intent.getStringExtra("letraArtista");
		genreName = intent.getStringExtra("nomeGenero");
		songName = intent.getStringExtra("nomeMusica");
		tuning = intent.getStringExtra("afinacao");
		capo = intent.getIntExtra("capo", 0);
		key = intent.getStringExtra("tom");
		versaoCifra = intent.getStringExtra("versaoCifra");
		loadViewerSettings();
		showSheet(intent.getStringExtra("cifra"));
	}

	private void showSheet(String text) {
		if (text == null) {
			showToast(getString(R.string.problema_carregar_cifra));
			return;
		}
		text = AppUtils.normalizeText(text).replace("\r", "");
		text = text.replace("#t1#", "").replace("#t2#", "").replace("#/t1#", "").replace("#/t2#", "");
		cifraText = text;

		String title = songName;
		if (versaoCifra != null && !versaoCifra.equals("")) {
			title = String.format(getString(R.string.musica_versao), songName, versaoCifra);
		}
		getSupportActionBar().setTitle(title);
		songNameView.setText(title);
		artistNameView.setText(artistName);
		tuningView.setText(tuning != null && !tuning.equals("") ? String.format(getString(R.string.afinacao_2_pontos), tuning) : "");
		capoView.setText(capo != null && capo > 0 ? String.format(getString(R.string.capo_2_pontos), String.valueOf(capo)) : "");
		selectKey();
		renderSheet();
		loadChordDiagrams();
		invalidateOptionsMenu();
		onDisplayUpdated(getSupportActionBar().isShowing());
	}

	/**
	 * Shows cifraText wrapped to the screen's width, chords in bold and in colour, in the
	 * colours of the scheme chosen in the settings.
	 */
	private void renderSheet() {
		if (cifraText == null) {
			return;
		}
		String text = cifraText;
		if (!SettingsStore.isShowTablature(this)) {
			text = AppUtils.removeTableLines(text);
		}
		cifraView.setTextSize(fontSize);
		try {
			text = AppUtils.formatChordSheet(AppUtils.parseChordSheet(text), AppUtils.countFittingChars(cifraView, this));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		ThemeMode theme = SettingsStore.getColorScheme(this);
		int background = Color.WHITE;
		int textColor = Color.BLACK;
		int chordColor = getResources().getColor(R.color.primaria);
		if (theme == ThemeMode.noturno1) {
			background = Color.BLACK;
			textColor = Color.WHITE;
			chordColor = Color.YELLOW;
		} else if (theme == ThemeMode.noturno2) {
			background = Color.BLACK;
			textColor = Color.LTGRAY;
			chordColor = Color.CYAN;
		}
		scrollView.setBackgroundColor(background);
		cifraView.setTextColor(textColor);
		songNameView.setTextColor(textColor);

		SpannableStringBuilder builder = new SpannableStringBuilder();
		int from = 0;
		int open;
		while ((open = text.indexOf("<b>", from)) != -1) {
			int close = text.indexOf("</b>", open);
			if (close == -1) {
				break;
			}
			builder.append(text.substring(from, open));
			int start = builder.length();
			builder.append(text.substring(open + 3, close));
			builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.setSpan(new ForegroundColorSpan(chordColor), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			from = close + 4;
		}
		builder.append(text.substring(from));
		cifraView.setText(builder);
	}

	/**
	 * The drawer shows a diagram of each chord of the sheet, for the instrument chosen in the
	 * app; it stays closed and empty when chords are not to be shown.
	 */
	private void loadChordDiagrams() {
		chordsLayout.removeAllViews();
		if (!SettingsStore.isShowChord(this) || CurrentHolder.getCurrent() == null || CurrentHolder.getCurrent() == Instrument.teclado) {
			chordsDrawer.setVisibility(View.GONE);
			return;
		}
		chordsDrawer.setVisibility(View.VISIBLE);
		try {
			ChordDao chordDao = new ChordDao(this);
			for (String name : AppUtils.extractBoldWords(cifraText)) {
				CodeMessagePair chord = chordDao.findByName(name);
				if (chord == null) {
					continue;
				}
				List<ChordSource> variations;
				if (CurrentHolder.getCurrent() == Instrument.cavaco) {
					variations = new FourStringVariationDao(this).loadVariations(chord);
				} else if (CurrentHolder.getCurrent() == Instrument.ukulele) {
					variations = new UkuleleVariationDao(this).loadVariations(chord);
				} else {
					variations = new SixStringVariationDao(this).loadVariations(chord);
				}
				if (variations.size() > 0) {
					CanvasView instrument = InstrumentFactory.createInstrument(CurrentHolder.getCurrent(), variations.get(0), this, AppUtils.getScreenSize(this), false);
					chordsLayout.addView(AppUtils.viewToBitmapView(instrument, this));
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Puts the key spinner on the sheet's key; it stays hidden when the sheet has no key it knows.
	 */
	private void selectKey() {
		int position = keyPosition(key);
		keySpinner.setVisibility(position == -1 ? View.GONE : View.VISIBLE);
		if (position != -1) {
			selectingKey = true;
			keySpinner.setSelection(position, false);
			keySpinner.post(new Runnable() {
				@Override
				public void run() {
					selectingKey = false;
				}
			});
		}
	}

	/** The position of a key's root note in the key spinner, -1 when there is none. */
	@SuppressWarnings("unchecked")
	private int keyPosition(String key) {
		if (key == null) {
			return -1;
		}
		List<String> notes = AppUtils.splitChordNames(key);
		if (notes.isEmpty() || !key.startsWith(notes.get(0))) {
			return -1;
		}
		return ((ArrayAdapter<String>) keySpinner.getAdapter()).getPosition(AppUtils.convertFlatsToSharps(notes.subList(0, 1)).get(0));
	}

	/** Transposes the sheet and its key to the key at the spinner's position. */
	private void transposeTo(int position) {
		int current = keyPosition(key);
		if (current == -1 || current == position || cifraText == null) {
			return;
		}
		List<String> chords = AppUtils.extractBoldWords(cifraText);
		if (!chords.contains(key)) {
			chords.add(key);
		}
		HashMap<String, String> map = AppUtils.buildTransposeMap(chords, AppUtils.parseNote((String) keySpinner.getItemAtPosition(current)),
				AppUtils.parseNote((String) keySpinner.getItemAtPosition(position)));
		applyTranspose(map);
	}

	/** Moves the sheet and its key half a tone up or down. */
	private void transposeHalfStep(KeyShift shift) {
		if (cifraText == null) {
			return;
		}
		List<String> chords = AppUtils.extractBoldWords(cifraText);
		if (key != null && !chords.contains(key)) {
			chords.add(key);
		}
		applyTranspose(AppUtils.buildHalfStepTransposeMap(chords, shift));
	}

	private void applyTranspose(HashMap<String, String> map) {
		cifraText = AppUtils.replaceBoldChords(map, cifraText);
		if (key != null && map.containsKey(key)) {
			key = map.get(key);
		}
		selectKey();
		renderSheet();
		loadChordDiagrams();
	}

	/**
	 * Font size, scroll speed and video of the song, from the viewer settings of its base; the
	 * app's defaults for a song with none.
	 */
	private void loadViewerSettings() {
		fontSize = SettingsStore.getDefaultFontSize(this);
		scrollSpeed = SettingsStore.getDefaultScrollSpeed(this);
		videoId = null;
		try {
			if (currentSong == null) {
				return;
			}
			if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
				ViewerSettings settings = new CifraRepository(this).getViewerSettings(currentSong.getId(), baseType);
				if (settings != null) {
					// A column left empty reads as 0: the default stays.
					fontSize = settings.getFontSize() > 0 ? settings.getFontSize() : fontSize;
					scrollSpeed = settings.getScroll() > 0 ? settings.getScroll() : scrollSpeed;
					videoId = settings.getVideo();
				}
			} else {
				ConfiguracaoVisualizador settings = new LightCifraRepository(this).findByMusicId(currentSong.getId());
				if (settings != null) {
					fontSize = settings.getFontSize() > 0 ? settings.getFontSize() : fontSize;
					scrollSpeed = settings.getScroll() > 0 ? settings.getScroll() : scrollSpeed;
					videoId = settings.getVideo();
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	private void saveViewerSettings() {
		try {
			if (currentSong == null) {
				return;
			}
			if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
				CifraRepository repository = new CifraRepository(this);
				ViewerSettings settings = repository.getViewerSettings(currentSong.getId(), baseType);
				boolean exists = settings != null;
				if (!exists) {
					settings = new ViewerSettings();
					settings.setSongId(currentSong.getId());
					settings.setBaseType(baseType);
				}
				settings.setFontSize(fontSize);
				settings.setScroll(scrollSpeed);
				settings.setVideo(videoId);
				if (exists) {
					repository.updateViewerSettings(settings);
				} else {
					repository.insertViewerSettings(settings);
				}
			} else {
				LightCifraRepository repository = new LightCifraRepository(this);
				ConfiguracaoVisualizador settings = repository.findByMusicId(currentSong.getId());
				boolean exists = settings != null;
				if (!exists) {
					settings = new ConfiguracaoVisualizador();
					settings.setMusicId(currentSong.getId());
				}
				settings.setFontSize(fontSize);
				settings.setScroll(scrollSpeed);
				settings.setVideo(videoId);
				if (exists) {
					repository.update(settings);
				} else {
					repository.insert(settings);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * The song goes to the top of the recent songs, and its and its artist's access counts go up.
	 */
	private void registerAccess() {
		try {
			if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
				RecentDao recentDao = new RecentDao(this);
				recentDao.replace(currentSong.getArtist(), currentSong, baseType);
				recentDao.trimToLimit();
				AppUtils.updateNavItem(currentSong.getId(), baseType == BaseType.extra ? ListingType.musica_extra : ListingType.musica, this);
			} else {
				RecenteDao recenteDao = new RecenteDao(this);
				recenteDao.deleteByMusica(currentSong.getArtist(), currentSong);
				AppUtils.updateNavItem(currentSong.getId(), ListingType.musica_light, this);
			}
			MessageBus.getInstance().notifyEvent(AppEvent.forcar_refresh_recente);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Called after the screen's display changes (the sheet shown, the action bar shown or
	 * hidden); supportActionDisplayed tells whether the action bar is showing.
	 */
	protected void onDisplayUpdated(boolean supportActionDisplayed) {
		// Flings over the ad area at the bottom are not swipes.
		((GestureScrollView) scrollView).setTamanhoAdView(findViewById(R.id.relativeLayoutaAD).getHeight());
	}

	protected void startAutoScroll() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		autoScroll = true;
		((Button) removeAdButtonHost).setText(getString(R.string.parar_rolagem));
		refreshTimer = new Timer();
		// One pixel a tick: speed 1 scrolls 10 pixels a second, each step up 10 more.
		refreshTimer.schedule(new AutoScrollTask(this, stopAction, nextSongAction), 0, 100 / Math.max(1, Math.min(scrollSpeed, 100)));
	}

	protected void stopAutoScroll() {
		autoScroll = false;
		handler.removeCallbacksAndMessages(null);
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}
		((Button) removeAdButtonHost).setText(getString(R.string.rolar));
	}

	public View getBottomLayout() {
		return drawerContent;
	}

	public View getCollapseButton() {
		return drawerHandle;
	}

	public View getChordContainer() {
		return chordContainer;
	}

	/**
	 * Shows the next-song bar, with the chord drawer above it and the auto-scroll button above both.
	 */
	public void showNextSongButton() {
		try {
			chordContainer.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.ABOVE, R.id.layoutPassarMusica);
			layoutParams.height = AppUtils.dpToPixels(150);
			chordsDrawer.setLayoutParams(layoutParams);

			layoutParams = (RelativeLayout.LayoutParams) removeAdButtonHost.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			layoutParams.setMargins(0, 0, AppUtils.dpToPixels(20), AppUtils.dpToPixels(30 + AppUtils.pxToDp(chordContainer.getLayoutParams().height)));
			removeAdButtonHost.setLayoutParams(layoutParams);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void hideNextSongButton() {
		try {
			chordContainer.setVisibility(View.GONE);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.ABOVE, fullRepertoire != null ? R.id.layoutPassarMusica : R.id.relativeLayoutaAD);
			layoutParams.height = AppUtils.dpToPixels(150);
			chordsDrawer.setLayoutParams(layoutParams);

			layoutParams = (RelativeLayout.LayoutParams) removeAdButtonHost.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			layoutParams.setMargins(0, 0, AppUtils.dpToPixels(20), AppUtils.dpToPixels(30));
			removeAdButtonHost.setLayoutParams(layoutParams);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * A sheet handed over as text must be saved before it can be a favourite or join a setlist.
	 */
	private boolean isStored() {
		if (currentSong == null) {
			showToast(getString(R.string.salvar_musica_antes));
			return false;
		}
		return true;
	}

	/**
	 * A native artist is copied into the user's base before it or its song becomes a favourite.
	 */
	private void copyArtistToUserBase(Artist artist) throws Exception {
		app.dao.ArtistDao artistDao = new app.dao.ArtistDao(this);
		if (artistDao.getArtistByName(artist.getName()) == null) {
			artistDao.insertArtist(new Artist(null, artist.getGenre(), artist.getName(), artist.getLetter(), 0));
		}
	}

	protected void favoriteArtist() {
		try {
			if (!isStored()) {
				return;
			}
			Artist artist = currentSong.getArtist();
			if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
				app.dao.FavoriteArtistDao favoriteArtistDao = new app.dao.FavoriteArtistDao(this);
				if (baseType != BaseType.extra) {
					copyArtistToUserBase(artist);
				}
				BaseType type = baseType == BaseType.extra ? BaseType.extra : BaseType.nativa;
				if (favoriteArtistDao.exists(artist.getId(), type)) {
					showToast(getString(R.string.artista_cadastrado_favorito));
					return;
				}
				favoriteArtistDao.insert(new CifraFavoritaArtista(null, artist, type));
			} else {
				FavoriteArtistDao favoriteArtistDao = new FavoriteArtistDao(this);
				if (favoriteArtistDao.existsForArtist(artist.getId())) {
					showToast(getString(R.string.artista_cadastrado_favorito));
					return;
				}
				favoriteArtistDao.insert(new LightFavoriteArtist(null, artist));
			}
			ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);
			showToast(getString(R.string.artista_favoritado));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			showToast(getString(R.string.problema_armazenar_favorito));
		}
	}

	/**
	 * Makes the song a favourite; false when it was not added (already a favourite, or not stored).
	 */
	protected boolean addToFavorites() {
		try {
			if (!isStored()) {
				return false;
			}
			if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
				app.dao.FavoriteMusicDao favoriteMusicDao = new app.dao.FavoriteMusicDao(this);
				BaseType type = baseType == BaseType.extra ? BaseType.extra : BaseType.nativa;
				if (type == BaseType.nativa) {
					copyArtistToUserBase(currentSong.getArtist());
				}
				if (favoriteMusicDao.exists(currentSong.getId(), type)) {
					showToast(getString(R.string.musica_cadastrada_favorita));
					return false;
				}
				favoriteMusicDao.insert(new CifraFavoritaMusica(null, currentSong.getArtist(), currentSong, type));
			} else {
				FavoriteMusicDao favoriteMusicDao = new FavoriteMusicDao(this);
				if (favoriteMusicDao.existsForMusic(currentSong.getId())) {
					showToast(getString(R.string.musica_cadastrada_favorita));
					return false;
				}
				favoriteMusicDao.insert(new LightFavoriteSong(null, currentSong.getArtist(), currentSong));
			}
			ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_musicas);
			showToast(getString(R.string.musica_favoritada));
			return true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			showToast(getString(R.string.problema_armazenar_favorito));
		}
		return false;
	}

	/**
	 * Saves the sheet as shown (in the key chosen) in the user's base: over the song itself when
	 * it is the user's, else as a new song of the user's, which then takes the old one's place in
	 * the setlists, favourites and recent songs.
	 */
	protected void salvarCifraAtual() {
		try {
			boolean ownSong = currentSong != null && (AppEdition.getInstance2().getEdition() == Edition.LIGHT || baseType == BaseType.extra);
			if (ownSong) {
				Chord chord = new Chord(null, currentSong, tuning, capo, key, cifraText);
				if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
					new app.dao.ChordDao(this).updateChord(chord);
				} else {
					new app.data.ChordDao(this).updateChord(chord);
				}
			} else if (!storeAsNewSong(songName, SaveAction.salva, true)) {
				showToast(getString(R.string.musica_existente));
				return;
			}
			alterouCifra = true;
			showToast(getString(R.string.musica_salva));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			showToast(getString(R.string.problema_salvar_cifra));
		}
	}

	/**
	 * Asks for a name and saves the sheet as shown as a new song of the same artist. The dialog
	 * opens again, with the name typed, until a name the artist has no song under is given or the
	 * user cancels.
	 */
	protected void showRenameDialog(final String name) {
		try {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(getString(R.string.digite_nome_musica));
			dialogBuilder.setIcon(R.drawable.icon48x48);
			dialogBuilder.setCancelable(false);
			final EditText nameField = new EditText(this);
			nameField.setInputType(InputType.TYPE_CLASS_TEXT);
			nameField.setText(name);
			dialogBuilder.setView(nameField);
			dialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						String newName = nameField.getText().toString();
						if (newName.trim().equals("")) {
							showToast(getString(R.string.digite_um_nome_musica));
							dialog.cancel();
							showRenameDialog(name);
							return;
						}
						if (!storeAsNewSong(newName, SaveAction.salva_como, false)) {
							showToast(getString(R.string.musica_existente));
							dialog.cancel();
							showRenameDialog(newName);
							return;
						}
						alterouCifra = true;
						showToast(getString(R.string.musica_salva));
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
						showToast(getString(R.string.problema_salvar_musica));
					}
				}
			});
			dialogBuilder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			dialogBuilder.show();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Stores the sheet as shown as a song named name of the current artist, in the light base or
	 * the full edition's user base, creating the artist there when missing. With overwrite, an
	 * existing song of that name takes the sheet; without, it makes this return false. The new
	 * song becomes the one shown.
	 */
	private boolean storeAsNewSong(String name, SaveAction action, boolean overwrite) throws Exception {
		Song oldSong = currentSong;
		BaseType oldType = baseType;
		Song song;
		if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
			app.dao.ArtistDao artistDao = new app.dao.ArtistDao(this);
			Artist artist = artistDao.getArtistByName(artistName);
			if (artist == null) {
				Genre genre = genreName != null ? new app.dao.GenreDao(this).findByName(genreName) : null;
				artist = new Artist(null, genre, artistName, artistLetter, 0);
				artistDao.insertArtist(artist);
			}
			app.dao.MusicDao musicDao = new app.dao.MusicDao(this);
			song = musicDao.findByNameAndArtist(name, artist.getId());
			if (song != null && !overwrite) {
				return false;
			}
			if (song != null) {
				new app.dao.ChordDao(this).updateChord(new Chord(null, song, tuning, capo, key, cifraText));
			} else {
				song = new Song(null, artist, name, action, 0);
				musicDao.insert(song);
				new app.dao.ChordDao(this).saveChord(new Chord(null, song, tuning, capo, key, cifraText));
			}
			baseType = BaseType.extra;
			if (oldSong != null) {
				new SaveCifraTask(this, oldSong, oldType, song, BaseType.extra, true).execute();
			}
		} else {
			ArtistDao artistDao = new ArtistDao(this);
			Artist artist = artistDao.findByName(artistName);
			if (artist == null) {
				Genre genre = genreName != null ? new GenreDao(this).findByName(genreName) : null;
				artist = new Artist(null, genre, artistName, artistLetter, 0);
				artistDao.insertArtist(artist);
			}
			MusicaDao musicaDao = new MusicaDao(this);
			song = musicaDao.findByNameAndArtista(name, artist.getId());
			if (song != null && !overwrite) {
				return false;
			}
			if (song != null) {
				new app.data.ChordDao(this).updateChord(new Chord(null, song, tuning, capo, key, cifraText));
			} else {
				song = new Song(null, artist, name, action, 0);
				musicaDao.insert(song);
				new app.data.ChordDao(this).saveChord(new Chord(null, song, tuning, capo, key, cifraText));
			}
			baseType = BaseType.nativa;
			if (oldSong != null) {
				new SetlistRefreshTask(this, oldSong.getId(), song.getId(), true).execute();
			}
		}
		currentSong = song;
		songName = name;
		versaoCifra = "";
		getSupportActionBar().setTitle(songName);
		songNameView.setText(songName);
		saveViewerSettings();
		MessageBus.getInstance().notifyEvent(AppEvent.atualizar_lista);
		invalidateOptionsMenu();
		return true;
	}

	/**
	 * Lists the setlists, with a new one first; picking one adds the song to it.
	 */
	private void showRepertoireDialog() {
		try {
			if (!isStored()) {
				return;
			}
			final List<Repertorio> repertorios = AppUtils.loadRepertories();
			List<String> names = new ArrayList<>();
			names.add(getString(R.string.novo_repertorio));
			for (Repertorio repertorio : repertorios) {
				names.add(repertorio.getName());
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.incluir_repertorio));
			builder.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
							AppUtils.criarRepertorio(currentSong, baseType, VisualizadorActivity.this);
						} else {
							AppUtils.criarRepertorio(currentSong.getId(), currentSong.getName(), VisualizadorActivity.this);
						}
					} else {
						adicionarMusicaAoRepertorio(repertorios.get(which - 1), keySpinner.getSelectedItemPosition(), baseType);
					}
				}
			});
			builder.setNegativeButton(getString(R.string.cancelar), null);
			builder.show();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			showToast(getString(R.string.problema_carregar_repertorio));
		}
	}

	/**
	 * Adds the song shown to a setlist, at its end. indexTom is the key it is shown in (a key
	 * spinner position); a setlist keeps the song, not a key.
	 */
	protected void adicionarMusicaAoRepertorio(Repertorio repAtual, Integer indexTom, BaseType ad) {
		if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
			AppUtils.adicionarMusicaRepertorio(repAtual, currentSong, ad, this);
		} else {
			AppUtils.adicionarMusicaRepertorio(repAtual, currentSong.getId(), currentSong.getName(), this);
		}
	}

	/**
	 * Plays the song's video in the floating player; without one, searches YouTube for it, and
	 * the video picked (video_identificador) is kept with the song and played.
	 */
	private void showVideo(boolean search) {
		if (search || videoId == null || videoId.equals("")) {
			new YoutubeSearchTask(artistName, songName, this).execute();
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
			showToast(getString(R.string.permitir_sobreposicao));
			startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
			return;
		}
		Intent intent = new Intent(this, FloatingViewYoutubeService.class);
		intent.setAction(videoId);
		intent.putExtra("play", true);
		startService(intent);
	}

	/**
	 * The viewer's preferences: chords, tablatures, the next-song bar, passing on to the next song
	 * at the end of the auto-scroll, and the colours. They apply at once and to every song.
	 */
	private void showPreferencesDialog() {
		final boolean[] checked = {SettingsStore.isShowChord(this), SettingsStore.isShowTablature(this),
				SettingsStore.isShowNextSong(this), SettingsStore.isEnablePassSong(this)};
		ThemeMode theme = SettingsStore.getColorScheme(this);
		final int[] scheme = {theme == null ? 0 : theme.ordinal()};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.preferencias_visualizador));
		builder.setMultiChoiceItems(new String[]{getString(R.string.mostrar_acordes), getString(R.string.mostrar_tablaturas),
				getString(R.string.mostrar_proxima_musica), getString(R.string.passar_musica_rolagem)}, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
		builder.setNeutralButton(getString(R.string.cores), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new AlertDialog.Builder(activity).setTitle(getString(R.string.cores))
						.setSingleChoiceItems(new String[]{getString(R.string.cores_padrao), getString(R.string.cores_noturno1), getString(R.string.cores_noturno2)},
								scheme[0], new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SettingsStore.setColorScheme(ThemeMode.values()[which], activity);
								renderSheet();
								dialog.dismiss();
							}
						}).show();
			}
		});
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SettingsStore.setShowChord(checked[0], activity);
				SettingsStore.setShowTablature(checked[1], activity);
				SettingsStore.setShowNextSong(checked[2], activity);
				SettingsStore.setEnablePassSong(checked[3], activity);
				renderSheet();
				loadChordDiagrams();
				updateNextSongBar();
			}
		});
		builder.setNegativeButton(getString(R.string.cancelar), null);
		builder.show();
	}

	@Override
	public void update(Observable observable, Object data) {
		try {
			if (!(observable instanceof MessageBus)) {
				return;
			}
			final MethodCallSpec methodCallSpec = (MethodCallSpec) data;
			final AppEvent event = methodCallSpec.getDirection();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (event == AppEvent.onSwipeLeft) {
							nextSong();
						} else if (event == AppEvent.onSwipeRight) {
							previousSong();
						} else if (event == AppEvent.video_identificador) {
							videoId = (String) methodCallSpec.getArgs().get(0);
							saveViewerSettings();
							showVideo(false);
						} else if (event == AppEvent.video_exibindo) {
							videoShowing = true;
							invalidateOptionsMenu();
						} else if (event == AppEvent.video_fechando) {
							videoShowing = false;
							invalidateOptionsMenu();
						} else if (event == AppEvent.video_erro) {
							showToast(getString(R.string.problema_exibir_video));
						} else if (event == AppEvent.forcar_refresh_repertorio && fullRepertoire != null) {
							// The song shown was replaced in the setlist by its saved copy; the playing order stays.
							if (fullSongs != null) {
								fullSongs.get(songIndex).setSong((Song) methodCallSpec.getArgs().get(0));
								fullSongs.get(songIndex).setType((BaseType) methodCallSpec.getArgs().get(1));
							} else {
								lightSongs.get(songIndex).setSong((Song) methodCallSpec.getArgs().get(0));
							}
							updateNextSongBar();
						}
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			});
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_actionbar_visualizador, menu);
		menu.findItem(R.id.menu_fechar_video).setVisible(videoShowing);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				finish();
			} else if (id == R.id.menu_favoritar_musica) {
				addToFavorites();
			} else if (id == R.id.menu_favoritar_artista) {
				favoriteArtist();
			} else if (id == R.id.menu_salvar) {
				salvarCifraAtual();
			} else if (id == R.id.menu_salvar_como) {
				showRenameDialog(songName);
			} else if (id == R.id.menu_incluir_repertorio) {
				showRepertoireDialog();
			} else if (id == R.id.menu_meio_tom_acima) {
				transposeHalfStep(KeyShift.maisMeioTom);
			} else if (id == R.id.menu_meio_tom_abaixo) {
				transposeHalfStep(KeyShift.menosMeioTom);
			} else if (id == R.id.menu_aumentar_fonte || id == R.id.menu_diminuir_fonte) {
				fontSize = Math.max(8, fontSize + (id == R.id.menu_aumentar_fonte ? 2 : -2));
				saveViewerSettings();
				renderSheet();
			} else if (id == R.id.menu_rolagem_rapida || id == R.id.menu_rolagem_lenta) {
				scrollSpeed = Math.max(1, scrollSpeed + (id == R.id.menu_rolagem_rapida ? 1 : -1));
				saveViewerSettings();
				if (autoScroll) {
					startAutoScroll();
				}
			} else if (id == R.id.menu_assistir_video) {
				showVideo(false);
			} else if (id == R.id.menu_associar_video) {
				showVideo(true);
			} else if (id == R.id.menu_fechar_video) {
				MessageBus.getInstance().notifyEvent(AppEvent.video_fechar);
			} else if (id == R.id.menu_preferencias_visualizador) {
				showPreferencesDialog();
			} else if (id == R.id.menu_compartilhar) {
				if (isStored()) {
					AppUtils.shareChordText(currentSong.getId(), baseType == BaseType.extra ? BaseType.extra : BaseType.nativa, cifraText, this);
				}
			} else {
				return super.onOptionsItemSelected(item);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			showToast(getString(R.string.problema_funcionalidade));
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The sheet is wrapped again for the new width.
		renderSheet();
	}

	@Override
	public void finish() {
		Intent data = new Intent();
		data.putExtra("alterouCifra", alterouCifra);
		setResult(RESULT_OK, data);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		try {
			stopAutoScroll();
			handler.removeCallbacksAndMessages(null);
			MessageBus.getInstance().deleteObserver(this);
			if (toast != null) {
				toast.cancel();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		super.onDestroy();
	}

	/**
	 * One toast is reused, so a new message replaces the one on screen.
	 */
	protected void showToast(String message) {
		if (toast == null) {
			toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		}
		toast.setText(message);
		toast.show();
	}
}
