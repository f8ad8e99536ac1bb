/*
 * Builds navigation lists, checks count limits, loads and formats chord text, transposes chord
 * names and wraps small Android file, display, dialog and share tasks, all as static helpers.
 * Navigation builders merge favorite and extra artists or songs into TitleItem lists. Each side
 * comes from its own database, and the first TitleItem argument marks which side an item came
 * from. Edition checks read AppEdition and pick the app.dao classes for FULL and the app.data
 * classes for LIGHT, comparing counts against caps from SettingsStore or AppConfig. Chord text
 * flows from a database blob written to a temporary file and opened as a ZipArchive, which gets a
 * password when encrypted, and then through parseChordSheet and formatChordSheet, which rely on
 * isChordLine, wrapLyricLine and the bold-tag counters. Transposition goes through
 * splitChordNames, convertFlatsToSharps and the twelve-note cycle from getAllNotes, and the class
 * keeps no state beyond a logger and two compiled patterns.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.gardetix.ApplicationCifrasOffline;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.ChordLyrics;
import com.gardetix.modelo.CurrentHolder;
import com.gardetix.modelo.ItemList;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.TitleItem;
import com.gardetix.modelo.TypedItem;
import com.gardetix.modelo.ValueNotifier;
import com.gardetix.modelo.token.Auth;
import com.gardetix.modelo.token.TokenLog;
import com.gardetix.modelo.volley.Artista;
import com.gardetix.modelo.volley.Cifra;
import com.gardetix.modelo.volley.Evento;
import com.gardetix.modelo.volley.Log;
import com.gardetix.modelo.volley.Musica;
import com.gardetix.modelo.volley.Usuario;
import com.obnotia.inapp.SkuDetalhe;
import com.cydetro.R;

import android.icu.text.CharsetDetector;
import android.icu.text.CharsetMatch;
import app.chord.CanvasView;
import app.chord.SixStringChordVariation;
import app.chord.FourStringChordVariation;
import app.chord.UkuleleChordVariation;
import app.cifras.AccountPlan;
import app.cifras.BaseType;
import app.cifras.AnalyticsEvent;
import app.cifras.AppEvent;
import app.cifras.ChordType;
import app.cifras.ContentView;
import app.cifras.DialogType;
import app.cifras.Edition;
import app.cifras.FavoriteType;
import app.cifras.FeedItemType;
import app.cifras.KeyShift;
import app.cifras.ListingType;
import app.cifras.NoteName;
import app.cifras.PlanTier;
import app.cifras.RefreshType;
import app.cifras.SaveAction;
import app.cifras.BassPlayback;
import app.cifras.TransferMode;
import app.crypto.FileHelper;
import app.dao.DatabaseHelper;
import app.dao.MusicDao;
import app.dao.RepertorioOrderer;
import app.dao.RepertorioRepository;
import app.data.DatabaseProvider;
import app.data.MusicaDao;
import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;
import org.apache.commons.lang3.time.DateUtils;
import app.model.Artist;
import app.model.Chord;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;
import app.error.DataException;
import app.model.SetlistSong;
import org.apache.commons.io.FilenameUtils;
import app.list.ListItem;
import app.purchase.SubscriptionManager;
import app.text.TextNormalizer;
import app.ui.AssinaturaDialog;
import app.zip.ZipArchive;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class AppUtils {
	protected static final Logger LOG = Logger.getLogger(AppUtils.class);
	private static final Pattern LEADING_SPACES = Pattern.compile("^\\s+");
	/**
	 * Matches the whitespace run at the very end of a string, including tabs and line breaks;
	 * trimTrailingSpaces erases it, so wrapped pieces lose trailing spaces but keep their leading
	 * ones.
	 */
	private static final Pattern TRAILING_SPACES = Pattern.compile("\\s+$");

	/**
	 * Looks for the same user database file name in three folders: the SettingsStore data
	 * directory (file1), the first external files dir (file2) and the shared-storage app folder
	 * (file3). It returns the path of file2 or file3 only when that copy is strictly larger than
	 * file1. The path of file1 is never returned, so null means the data-directory copy is at
	 * least as large as the others, or an error was logged. A missing file has length 0.
	 */
	public static String findLargestUserDb() {
		try {
			File file1 = new File(SettingsStore.getDataDirectory(ApplicationCifrasOffline.getAppContext()) + ApplicationCifrasOffline.getAppContext().getString(R.string.nome_base_user));
			File file2 = new File(AppUtils.getCachePath(ApplicationCifrasOffline.getAppContext()) + ApplicationCifrasOffline.getAppContext().getString(R.string.nome_base_user));
			File file3 = new File(AppUtils.getAppDataPath(ApplicationCifrasOffline.getAppContext()) + ApplicationCifrasOffline.getAppContext().getString(R.string.nome_base_user));

			// When both candidates exist, file2 wins a tie with file3. Example: lengths file1 10,
			// file2 20, file3 20 give file2; with file1 at 30 and the same others, no branch
			// returns and the result is null.
			if (file3.exists() && file2.exists()) {
				if (file2.length() >= file3.length() && file2.length() > file1.length()) {
					return file2.getAbsolutePath();
				} else if (file3.length() > file2.length() && file3.length() > file1.length()) {
					return file3.getAbsolutePath();
				}
			} else if (file3.exists()) {
				if (file3.length() > file1.length()) {
					return file3.getAbsolutePath();
				}
			} else if (file2.exists()) {
				if (file2.length() > file1.length()) {
					return file2.getAbsolutePath();
				}
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Compares the stored ordinal with the ordinal of copiar, mover and apontar in turn; any other
	 * ordinal gives null.
	 */
	public static TransferMode getCopyModeFromOrdinal(int ordinal) {
		if (ordinal == TransferMode.copiar.ordinal()) {
			return TransferMode.copiar;
		} else if (ordinal == TransferMode.mover.ordinal()) {
			return TransferMode.mover;
		} else if (ordinal == TransferMode.apontar.ordinal()) {
			return TransferMode.apontar;
		}
		return null;
	}

	/**
	 * Shows a modal import prompt. OK opens the system document picker filtered by mimeType, and
	 * the chosen document comes back to the activity under requestCode. Cancel only posts event on
	 * the MessageBus, and only when it is not null. With setCancelable(false), neither Back nor a
	 * tap outside closes it, so one of the two buttons decides.
	 */
	static public void showImportDialog(String message, final String mimeType, final int requestCode, final AppEvent event, final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					Uri uri = Uri.parse(getAppDataPath(ApplicationCifrasOffline.getAppContext()));
					openDocumentPicker(uri, mimeType, requestCode, activity);
				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
				}
			}
		});
		builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (event != null) {
					MessageBus.getInstance().notifyEvent(event);
				}
			}
		});
		// define um titulo para o alerta de dialogo
		builder.setTitle(R.string.importacao_dados);
		// define um icone
		builder.setIcon(R.drawable.icon48x48);
		//Nao deixa fechar o dialogo clicando fora dele
		builder.setCancelable(false);
		// cria o alerta de dialogo e mostra ele na tela
		builder.show();
	}

	/**
	 * Merges favorite and extra artists into one navigation list; either list may be null. Extras
	 * whose name equals a favorite's, ignoring case, are dropped. Favorites go first in their
	 * given order, marked 0. Each remaining extra, marked 9, goes before the first item whose
	 * uppercased title sorts after its own, or at the end. Example: favorites Beta, Delta and
	 * extras alpha, delta, Echo give alpha, Beta, Delta, Echo, with the extra delta dropped.
	 */
	public static List<TitleItem> buildArtistNavList(List<Artist> listaFavoritos, List<Artist> listaExtra, ListingType navTypeFavorito, ListingType navTypeExtra, Context context) {
		List<Artist> favoritos = new ArrayList<>();
		if (listaFavoritos != null) {
			favoritos.addAll(listaFavoritos);
		}
		List<Artist> extras = new ArrayList<>();
		List<TitleItem> navItems = new ArrayList<>();

		if (listaExtra != null) {
			extras.addAll(listaExtra);
			for (int j = 0; j < extras.size(); j++) {
				Artist extra = extras.get(j);
				boolean removeu = false;
				for (int i = 0; !removeu && i < favoritos.size(); i++) {
					// favoritos is a copy of listaFavoritos, so indexing the original with the
					// size of the copy reads the same artists.
					if (listaFavoritos.get(i).getName().equalsIgnoreCase(extra.getName())) {
						extras.remove(extra);
						// Removing shifts the next extra into index j; stepping j back keeps it
						// from being skipped.
						j--;
						removeu = true;
					}
				}
			}
		}

		//Insere nos primeiros lugares os artistas favoritos
		for (Artist favorito : favoritos) {
			navItems.add(new TitleItem(0, favorito.getName(), context.getString(R.string.navegacao_artista_maiusculo), navTypeFavorito, favorito.getId()));
		}

		//Insere os artistas extras
		while (extras.size() > 0) {
			// Plain insertion: favorites are never moved, so the result is alphabetical only as
			// far as the favorites already were. Example: favorites Delta, Beta with the extra
			// Charlie give Charlie, Delta, Beta.
			Artist extra = extras.get(0);
			boolean inserido = false;
			for (int i = 0; !inserido && i < navItems.size(); i++) {
				if (extra.getName().toUpperCase().compareTo(navItems.get(i).getTitle().toUpperCase()) < 0) {
					inserido = true;
					navItems.add(i, new TitleItem(9, extra.getName(), context.getString(R.string.navegacao_artista_maiusculo), navTypeExtra, extra.getId()));
				}
			}
			if (!inserido) {
				navItems.add(new TitleItem(9, extra.getName(), context.getString(R.string.navegacao_artista_maiusculo), navTypeExtra, extra.getId()));
			}
			// Each extra is taken from the front only after it has been placed, so the loop runs
			// once per extra.
			extras.remove(0);
		}
		return navItems;
	}

	/**
	 * Conta quantas posições dos dedos estão ativadas
	 */
	public static Integer countFingeringsFourString(Integer numeroString4, FourStringChordVariation chord) {
		// Counts fingers for a four-string shape on a 6x4 grid, with rows as frets 0 to 5 and
		// columns as strings 1 to 4. A fret outside 0 to 5 throws ArrayIndexOutOfBoundsException,
		// which is logged and turned into null.
		try {
			Integer c = 0;
			//Cria um grid
			int[][] grid = new int[6][4];
			//Zera todas as casas do grid
			for (Integer i = 0; i < 6; i++) {
				for (Integer j = 0; j < 4; j++) {
					grid[i][j] = 0;
				}
			}
			//Coloca os dedos da mão no grid
			grid[chord.getFretString4()][3] = 1;
			// Each string sets exactly one cell in its own column, so two strings on the same fret
			// still give two marks.
			grid[chord.getFretString3()][2] = 1;
			grid[chord.getFretString2()][1] = 1;
			grid[chord.getFretString1()][0] = 1;

			//Se houver uma corda solta, conta mais um dedo
			if (chord.getOpenStrings() > 0) {
				// Open strings add one in total, however many there are.
				c++;
			}

			// The scan goes fret by fret from fret 1, with strings in column order within a fret,
			// and stops right after counting the mark in column numeroString4. If that string is
			// open, its mark sits in row 0 and is never seen, so every fretted string is counted.
			// Example: frets 2, 2, 0, 1 for strings 1 to 4 with one open string. With
			// numeroString4 3, the count starts at 1, and the mark at fret 1 in column 3 brings it
			// to 2 and stops. With numeroString4 0, fret 1 gives 2, then fret 2 column 0 gives 3
			// and stops.
			boolean parar = false;
			//Para cada dedo da mão salva no grid, conta 1
			for (Integer i = 1; i < 6 && !parar; i++) {
				for (Integer j = 0; j < 4 && !parar; j++) {
					if (grid[i][j] == 1) {
						c++;
						if (j == numeroString4) {
							parar = true;
						}
					}
				}
			}
			return c;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * True when the device reports more than one external files dir, such as shared storage plus a
	 * removable card. A null array from getExternalFilesDirsSafe throws on length; the exception
	 * is caught and gives false.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean hasMultipleExternalStorage(Context context) {
		try {
			if (getExternalFilesDirsSafe(context).length > 1) {
				return true;
			}
			return false;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Turns remote Artista records into navigation items in list order, marked 0 and keyed by
	 * getCodigo(); a null list throws.
	 */
	public static List<TitleItem> toNavItemsFromArtists(List<Artista> artistas, ListingType type, Context context) {
		List<TitleItem> navItens = new ArrayList<>();
		//Monta a lista de artistas
		for (Artista artista : artistas) {
			navItens.add(new TitleItem(0, artista.getNome(), context.getString(R.string.navegacao_artista_maiusculo), type, artista.getCodigo()));
		}
		return navItens;
	}

	/**
	 * Conta quantas posições dos dedos estão ativadas
	 */
	public static Integer countFingeringsUkulele(Integer numeroString4, UkuleleChordVariation chord) {
		// Same counting as countFingeringsFourString: frets must be 0 to 5, fret 0 is never counted,
		// and anything out of range gives null.
		try {
			Integer c = 0;
			//Cria um grid
			int[][] grid = new int[6][4];
			//Zera todas as casas do grid
			for (Integer i = 0; i < 6; i++) {
				for (Integer j = 0; j < 4; j++) {
					grid[i][j] = 0;
				}
			}
			//Coloca os dedos da mão no grid
			grid[chord.getFretString4()][3] = 1;
			grid[chord.getFretString3()][2] = 1;
			grid[chord.getFretString2()][1] = 1;
			grid[chord.getFretString1()][0] = 1;

			//Se houver uma corda solta, conta mais um dedo
			if (chord.getOpenStrings() > 0) {
				c++;
			}
			boolean parar = false;
			//Para cada dedo da mão salva no grid, conta 1
			for (Integer i = 1; i < 6 && !parar; i++) {
				for (Integer j = 0; j < 4 && !parar; j++) {
					if (grid[i][j] == 1) {
						c++;
						if (j == numeroString4) {
							parar = true;
						}
					}
				}
			}
			return c;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * False once total has reached the cap for its list type. Artist favorites are measured
	 * against SettingsStore.getSongCount(), song favorites against getArtistCount() and repertorio
	 * against getChordCount(). Example: a cap of 10 gives true for 9 and false for 10. Other types
	 * are not capped here, and an exception gives false. getLimitForType pairs types with the same
	 * caps, so the two must change together.
	 */
	public static boolean isWithinFavoriteLimit(int total, ListingType type) {
		try {
			if ((type == ListingType.favorito_artista || type == ListingType.favorito_artista_extra) && total >= SettingsStore.getSongCount()) {
				return false;
			} else if ((type == ListingType.favorito_musica || type == ListingType.favorito_musica_extra) && total >= SettingsStore.getArtistCount()) {
				return false;
			} else if ((type == ListingType.repertorio) && total >= SettingsStore.getChordCount()) {
				return false;
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * Same as toNavItemsFromArtists for the local Artist model, keyed by getId().
	 */
	public static List<TitleItem> toNavItemsFromArtistList(List<Artist> artistas, ListingType type, Context context) {
		List<TitleItem> navItens = new ArrayList<>();
		//Monta a lista de artistas
		for (Artist artista : artistas) {
			navItens.add(new TitleItem(0, artista.getName(), context.getString(R.string.navegacao_artista_maiusculo), type, artista.getId()));
		}
		return navItens;
	}

	/**
	 * Conta quantas posições dos dedos estão ativadas
	 */
	public static Integer countFingeringsSixString(Integer numeroString6, SixStringChordVariation chord) {
		// Six-string form of the finger count: a 6x6 grid of frets 0 to 5 by strings 1 to 6, with
		// the same open-string bonus, the same stop after column numeroString6 and null for a fret
		// outside 0 to 5. Example: frets 0, 0, 1, 2, 2, 0 for strings 1 to 6 with an open string
		// and numeroString6 4. The count starts at 1, fret 1 column 2 gives 2, and fret 2 columns
		// 3 and 4 give 3 and 4, stopping at 4.
		try {
			Integer c = 0;
			//Cria um grid
			int[][] grid = new int[6][6];
			//Zera todas as casas do grid
			for (Integer i = 0; i < 6; i++) {
				for (Integer j = 0; j < 6; j++) {
					grid[i][j] = 0;
				}
			}
			//Coloca os dedos da mão no grid
			grid[chord.getFretString6()][5] = 1;
			grid[chord.getFretString5()][4] = 1;
			grid[chord.getFretString4()][3] = 1;
			grid[chord.getFretString3()][2] = 1;
			grid[chord.getFretString2()][1] = 1;
			grid[chord.getFretString1()][0] = 1;

			//Se houver uma corda solta, conta mais um dedo
			if (chord.getOpenStrings() > 0) {
				c++;
			}
			boolean parar = false;
			//Para cada dedo da mão salva no grid, conta 1
			for (Integer i = 1; i < 6 && !parar; i++) {
				for (Integer j = 0; j < 6 && !parar; j++) {
					if (grid[i][j] == 1) {
						c++;
						if (j == numeroString6) {
							parar = true;
						}
					}
				}
			}
			return c;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * True while the number of songs saved with SaveAction.edicao, counted through the edition's
	 * own DAO, is below the number AppConfig returns from getWelcomeMessage().getBpm(). It is
	 * false at or above that number, or on any exception, which is not logged. Example: 2 such
	 * saves against 3 give true; 3 against 3 give false. For an edition other than FULL or LIGHT,
	 * the count stays 0.
	 */
	public static boolean isEditionOutdated(Context context) {
		int edicoes = 0;
		try {
			if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
				MusicDao musicDao = new MusicDao(context);
				edicoes = musicDao.countByType(SaveAction.edicao);
			} else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
				MusicaDao musicaDao = new MusicaDao(context);
				edicoes = musicaDao.countByTipo(SaveAction.edicao);
			}

			int max = AppConfig.getInstance().getWelcomeMessage().getBpm();

			if (edicoes < max) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Picks at most five artists for a recent list. Extras named like a favorite are dropped. When
	 * exactly five favorites exist, extras with no recorded access are dropped too. The rest are
	 * ordered by ArtistRankComparator, cut to the first five, re-sorted by ArtistNameComparator,
	 * and marked 0 for favorites and 9 for extras.
	 */
	public static List<TitleItem> buildRecentArtistNav(List<Artist> listaFavoritos, List<Artist> listaExtra, ListingType navTypeFavorito, ListingType navTypeExtra, Context context) {
		List<Artist> favoritos = new ArrayList<>();
		List<Artist> extras = new ArrayList<>();
		if (listaFavoritos != null) {
			favoritos.addAll(listaFavoritos);
		}
		if (listaExtra != null) {
			extras.addAll(listaExtra);
			for (int j = 0; j < extras.size(); j++) {
				Artist extra = extras.get(j);
				boolean removeu = false;
				for (int i = 0; !removeu && i < favoritos.size(); i++) {
					if (favoritos.get(i).getName().equalsIgnoreCase(extra.getName())) {
						extras.remove(extra);
						j--;
						removeu = true;
					}
				}
			}
		}

		// The test is for exactly five, not five or more, so with four favorites, extras never
		// accessed can still fill the list.
		if (favoritos.size() == 5) {
			for (int i = 0; i < extras.size(); i++) {
				Artist extra = extras.get(i);
				if (extra.getAccessCount() == 0) {
					extras.remove(i);
					i--;
				}
			}
		}

		//Monta a lista somente com os itens mais recentemente acessados
		List<RankedArtist> navItens = new ArrayList<>();
		for (Artist favorito : favoritos) {
			navItens.add(new RankedArtist(favorito, navTypeFavorito));
		}
		for (Artist extra : extras) {
			navItens.add(new RankedArtist(extra, navTypeExtra));
		}
		//Ordena, trazendo primeiro os mais acessados
		Collections.sort(navItens, new ArtistRankComparator());
		if (navItens.size() > 5) {
			// subList is a view into the ranked list, so the next sort reorders that front part in
			// place.
			navItens = navItens.subList(0, 5);
		}
		//Ordena, trazendo de A-Z
		Collections.sort(navItens, new ArtistNameComparator());
		List<TitleItem> navItemsSelect = new ArrayList<>();
		for (RankedArtist item : navItens) {
			// If both list types are the same value, every item takes this first branch and is
			// marked 0.
			if (item.getListingType() == navTypeFavorito) {
				navItemsSelect.add(new TitleItem(0, item.getArtist().getName(), context.getString(R.string.navegacao_artista_maiusculo), item.getListingType(), item.getArtist().getId()));
			} else if (item.getListingType() == navTypeExtra) {
				navItemsSelect.add(new TitleItem(9, item.getArtist().getName(), context.getString(R.string.navegacao_artista_maiusculo), item.getListingType(), item.getArtist().getId()));
			}
		}
		return navItemsSelect;
	}

	/**
	 * Builds an SQL expression that uppercases the column and then replaces the acute and grave
	 * forms of A, E, I, O and U with the plain letter. Example: a value Álvaro becomes ALVARO.
	 * Other marks, such as tilde, circumflex or cedilla, pass through unchanged. columnName is
	 * pasted into the text as is, so it must be a column name or an expression.
	 */
	public static String accentInsensitiveSql(String columnName) {
		String sql = "replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(upper(" + columnName
				+ "), '\u00c1', 'A'), '\u00c0', 'A'), '\u00c9', 'E'), '\u00c8', 'E'), '\u00cd', 'I'), '\u00cc', 'I'), '\u00d3', 'O'), '\u00d2', 'O'), '\u00da', 'U'), '\u00d9', 'U')";
		return sql;
	}

	/**
	 * False once the stored favorites of the matching kind, counted through the edition's own DAO,
	 * already reach the cap. Artist types are measured against SettingsStore.getSongCount() and
	 * song types against getArtistCount(). The FULL branch also covers artista_extra and
	 * musica_extra_pesquisa; the LIGHT branch does not. Other types and editions give true, and
	 * any exception gives false.
	 */
	public static boolean canAddItem(ListingType type, Context context) {
		try {
			if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
				app.dao.FavoriteArtistDao favoritosArtistaDao = new app.dao.FavoriteArtistDao(context);
				app.dao.FavoriteMusicDao favoritosMusicaDao = new app.dao.FavoriteMusicDao(context);

				if (type == ListingType.artista || type == ListingType.artista_extra || type == ListingType.artista_pesquisa) {
					List<?> favArtistas;
					favArtistas = favoritosArtistaDao.findAll();
					if (favArtistas.size() >= SettingsStore.getSongCount()) {
						return false;
					}
				} else if (type == ListingType.musica || type == ListingType.musica_extra || type == ListingType.musica_pesquisa || type == ListingType.musica_extra_pesquisa) {
					List<?> favoritos;
					favoritos = favoritosMusicaDao.findAll();
					if (favoritos.size() >= SettingsStore.getArtistCount()) {
						return false;
					}
				}
			} else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
				app.data.FavoriteArtistDao favoritosArtistaDao = new app.data.FavoriteArtistDao(context);
				app.data.FavoriteMusicDao favoritosMusicaDao = new app.data.FavoriteMusicDao(context);

				if (type == ListingType.artista || type == ListingType.artista_pesquisa) {
					List<?> favArtistas;
					favArtistas = favoritosArtistaDao.findAll();
					if (favArtistas.size() >= SettingsStore.getSongCount()) {
						return false;
					}
				} else if (type == ListingType.musica || type == ListingType.musica_extra || type == ListingType.musica_pesquisa) {
					List<?> favoritos;
					favoritos = favoritosMusicaDao.findAll();
					if (favoritos.size() >= SettingsStore.getArtistCount()) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Like buildArtistNavList, but duplicates are kept, favorites are marked 3 and extras 10, and
	 * extras are placed with compareAccentInsensitive, so accents and case do not affect the
	 * position. Example: with favorites Beto and Caio, the extra Ávila goes first and the extra
	 * bruno goes between Beto and Caio.
	 */
	public static List<ListItem> buildSortedNavList(List<Artist> listaFavoritos, List<Artist> listaExtras, ListingType navTypeFavorito, ListingType navTypeExtra, Context context) {
		List<Artist> favoritos = new ArrayList<>();
		if (listaFavoritos != null) {
			favoritos.addAll(listaFavoritos);
		}
		List<Artist> extratos = new ArrayList<>();
		if (listaExtras != null) {
			extratos.addAll(listaExtras);
		}

		List<ListItem> navItems = new ArrayList<>();

		//Insere nos primeiros lugares os artistas favoritos
		for (Artist favorito : favoritos) {
			navItems.add(new TitleItem(3, favorito.getName(), context.getString(R.string.navegacao_artista_maiusculo), navTypeFavorito, favorito.getId()));
		}

		//Insere os artistas extras
		while (extratos.size() > 0) {
			Artist extra = extratos.get(0);
			boolean inserido = false;
			for (int i = 0; !inserido && i < navItems.size(); i++) {
				// The cast holds because this method fills navItems only with TitleItem objects.
				TitleItem titleItem = (TitleItem) navItems.get(i);
				if (AppUtils.compareAccentInsensitive(extra.getName(), titleItem.getTitle()) < 0) {
					inserido = true;
					navItems.add(i, new TitleItem(10, extra.getName(), context.getString(R.string.navegacao_artista_maiusculo), navTypeExtra, extra.getId()));
				}
			}
			if (!inserido) {
				navItems.add(new TitleItem(10, extra.getName(), context.getString(R.string.navegacao_artista_maiusculo), navTypeExtra, extra.getId()));
			}
			extratos.remove(0);
		}
		return navItems;
	}

	/**
	 * Splits one line into pieces that fit largura characters and trims trailing whitespace from
	 * each piece. The two-character text backslash-t is first turned into four spaces; a real tab
	 * character is left as is. A non-chord line breaks after the last space in the window when the
	 * window's last character is not a space. Chord lines, per isChordLine, and windows with no
	 * space are cut hard at largura. Example, width 10: hello wonderful world becomes hello,
	 * wonderful, world. A null line gives an empty list.
	 */
	public static List<String> wrapLyricLine(String linhaOriginal, int largura) {
		String linha;
		List<String> novaLista = new ArrayList<>();
		//Se a linha original for NULL, retorna imediatamente
		if (linhaOriginal == null) {
			return novaLista;
		}
		//Insere 4 espaços no lugar da sequência \t
		linha = linhaOriginal.replace("\\t", "    ");
		//Descobre se é uma linha de cifra
		boolean isLinhaCifra = AppUtils.isChordLine(linha);

		if (linha.length() > largura) {
			String leftOver = linha;
			//Enquanto tiver mais texto do que cabe em uma linha e não é o final
			do {
				if (leftOver.length() > largura) {
					//Se o caracter limite não for um <espaço>, corta fora da maneira correta
					int stringIndex = largura - 1;
					//Se a linha for diferente de cifra
					if (leftOver.charAt(stringIndex) != ' ' && !isLinhaCifra) {
						//Quebra na última possibilidade
						stringIndex = leftOver.substring(0, largura).lastIndexOf(" ");
						//Se encontrou o texto, seta para a posição atual, senão mantém o anterior
						stringIndex = (stringIndex != -1) ? stringIndex : largura - 1;
					}
					// The piece covers indexes 0 to stringIndex, so a break at a space keeps that
					// space in the piece, where trimming removes it, and the next piece starts
					// after it.
					novaLista.add(trimTrailingSpaces(leftOver.substring(0, stringIndex + 1)));
					leftOver = leftOver.substring(stringIndex + 1, leftOver.length());
				} else {
					novaLista.add(trimTrailingSpaces(leftOver));
					leftOver = "";
				}
			} while (leftOver.length() > 0 && !linha.trim().equals(leftOver.trim()));
			// The loop also stops when the leftover trims to the same text as the whole line,
			// which happens when the only space found is leading indentation; the leftover is then
			// added whole. Example, width 10: two spaces followed by abcdefghijklmno give an empty
			// first piece and then abcdefghijklmno unbroken.
			if (linha.trim().equals(leftOver.trim())) {
				//token de emergencia parou o loop - remove quaisquer novas linhas finais
				novaLista.add(trimTrailingSpaces(leftOver));
			}
		} else {
			//Não tem mais do que cabe na linha - remove quaisquer novas linhas finais
			novaLista.add(trimTrailingSpaces(linha));
		}
		return novaLista;
	}

	/**
	 * False once the repertory already holds at least SettingsStore.getLyricCount() entries,
	 * counted through the edition's own DAO. Other editions give true, and any exception gives
	 * false.
	 */
	public static boolean canAddSongToRepertory(Repertorio repertory, Context context) {
		try {
			if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
				RepertorioRepository repertorioOrdererAccessor = new RepertorioRepository(context);
				List<?> musicOrdereds = repertorioOrdererAccessor.listByRepertorio(repertory);
				if (musicOrdereds.size() >= SettingsStore.getLyricCount()) {
					return false;
				}
			} else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
				RepertorioMusicaDao dao = new RepertorioMusicaDao(context);
				List<?> musicOrdereds = dao.listByRepertorio(repertory);
				if (musicOrdereds.size() >= SettingsStore.getLyricCount()) {
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the bass note: the leading run of characters from A to G and # after the last slash.
	 * Example: C7/G#m gives G#. Am, D/ and a slash part starting with any other character give
	 * null. A lowercase flat sign ends the run, so E/Bb gives B.
	 */
	public static String extractBassNote(String acorde) {
		if (acorde == null) {
			return null;
		}
		String acordePrincipal = "";
		String[] partes = acorde.split("/");
		if (partes.length > 1) {
			//O baixo fica na última parte
			String baixo = partes[partes.length - 1];
			for (int i = 0; i < baixo.length() && "ABCDEFG#".contains(String.valueOf(baixo.charAt(i))); i++) {
				acordePrincipal += baixo.charAt(i);
			}
		}
		return !acordePrincipal.equals("") ? acordePrincipal : null;
	}

	/**
	 * Builds the fixed part of the chord archive password: segments A to E joined in that order,
	 * then every character moved down by one with shiftCharsBackward. shareSong and
	 * shareChordSheet hash this together with the artist name moved up by one. Changing any
	 * segment, their order or the shift changes the resulting password.
	 */
	public static String buildKeyString() {
		String keyString = "";
		keyString += buildKeySegmentA();
		keyString += buildKeySegmentB();
		keyString += buildKeySegmentC();
		keyString += buildKeySegmentD();
		keyString += buildKeySegmentE();
		keyString = shiftCharsBackward(keyString);
		return keyString;
	}

	/**
	 * False once the stored repertories already number at least SettingsStore.getChordCount().
	 * Other editions give true, and any exception gives false.
	 */
	public static boolean canAddRepertory(Context context) {
		try {
			if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
				RepertorioOrderer repertorioOrdererAccessor = new RepertorioOrderer(context);
				List<Repertorio> repertories = repertorioOrdererAccessor.listAll();
				if (repertories.size() >= SettingsStore.getChordCount()) {
					return false;
				}
			} else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
				RepertorioDao repertorioAccessor = new RepertorioDao(context);
				List<Repertorio> repertories = repertorioAccessor.listAll();
				if (repertories.size() >= SettingsStore.getChordCount()) {
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the whole file into an array sized from file.length(). read may return fewer bytes
	 * than asked, so the loop keeps reading at the new offset until the array is full or the
	 * stream ends. Ending early throws IOException. The stream is closed in finally on every path.
	 */
	public static byte[] readFileBytes(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		try {
			byte[] data = new byte[(int) file.length()];
			int bytesRead = 0;
			int offset = 0;
			while (offset < data.length
					&& (bytesRead = is.read(data, offset, data.length - offset)) >= 0) {
				offset += bytesRead;
			}
			if (offset < data.length) {
				throw new IOException("Could not completely read file "
						+ file.getName());
			}
			return data;
		} finally {
			is.close();
		}
	}

	/**
	 * BigDecimal.valueOf takes a double, so the float is widened first and its binary value shows:
	 * 0.1f becomes 0.10000000149011612. NaN and infinities throw NumberFormatException, which is
	 * logged and gives null.
	 */
	public static BigDecimal toBigDecimal(float value) {
		try {
			return BigDecimal.valueOf(value);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * First fixed segment of buildKeyString, built from character codes.
	 */
	public static String buildKeySegmentA() {
		String tmp = "";
		tmp += (char) 170;
		tmp += (char) 106;
		return tmp;
	}

	/**
	 * True while saves of type salva plus salva_como stay below the number from AppConfig's
	 * getWelcomeMessage().getSortOrder(). Example: 3 plus 2 against 6 gives true; against 5 it
	 * gives false. Errors give false without logging.
	 */
	public static boolean canSaveMore(Context context) {
		try {
			int saves = 0;
			if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
				final MusicDao musicDao = new MusicDao(context);
				int s1 = musicDao.countByType(SaveAction.salva);
				int s2 = musicDao.countByType(SaveAction.salva_como);
				saves = s1 + s2;
			} else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
				MusicaDao musicaDao = new MusicaDao(context);
				int s1 = musicaDao.countByTipo(SaveAction.salva);
				int s2 = musicaDao.countByTipo(SaveAction.salva_como);
				saves = s1 + s2;
			}

			int max = AppConfig.getInstance().getWelcomeMessage().getSortOrder();

			if (saves < max) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Second fixed segment of buildKeyString.
	 */
	public static String buildKeySegmentB() {
		String tmp = "";
		tmp += (char) 103;
		tmp += (char) 175;
		return tmp;
	}

	/**
	 * Gets a chord text from the native database. It reads the cifr_bb_cifra blob for the music id
	 * and writes it to a temporary file named cifra in the external cache folder. It opens that
	 * file as a ZipArchive, extracts the entry cifra.txt into the same folder, reads it as UTF-8
	 * and deletes both files. If no row matches, data stays null and the write throws
	 * NullPointerException.
	 */
	public static String loadChordText(Integer musicId, String password, Context context) throws DataException, IOException {
		DatabaseProvider database = null;
		byte[] data = null;
		Cursor result;
		String fileDir = SettingsStore.getExternalCachePath(context);
		String finalTxt = "";
		// musicId is an Integer, so pasting it into the SQL yields only digits, a minus sign or
		// the word null.
		String sql = "select cifr_bb_cifra from cifra where musi_cd_musica = " + musicId;

		database = (DatabaseProvider) DatabaseProvider.getDatabase(context);
		result = database.executeQuery(sql);
		// The cursor is closed in finally before any file work starts.
		try {
			if (result != null && result.moveToFirst()) {
				data = result.getBlob(0);
			}
		} finally {
			if (result != null) {
				result.close();
			}
		}

		//Grava o arquivo temporário CCF no sistema de arquivos
		FileOutputStream fos = new FileOutputStream(fileDir + "cifra");
		try {
			fos.write(data);
		} finally {
			fos.close();
		}
		//Abre o arquivo CCF do sistema de arquivo
		File file = new File(fileDir + "cifra");
		ZipArchive zipArchive = new ZipArchive(file);
		// The password is set only for an encrypted archive; a plain one is read without it.
		if (zipArchive.isEncrypted()) {
			zipArchive.setPassword(password);
		}
		//Descompacta o ZIP-PASSWORD contendo o arquivo TXT original
		zipArchive.extractFile("cifra.txt", fileDir);
		//Lê o arquivo TXT original
		File txtFile = new File(fileDir + "cifra.txt");
		FileInputStream fis = new FileInputStream(txtFile);
		try {
			finalTxt = AppUtils.readStreamAsString(fis);
		} finally {
			fis.close();
		}

		//Apaga o arquivo CCF e o TXT
		file.delete();
		txtFile.delete();

		return finalTxt;
	}

	/**
	 * Third fixed segment of buildKeyString.
	 */
	public static String buildKeySegmentC() {
		String tmp = "";
		tmp += (char) 65;
		tmp += (char) 49;
		tmp += (char) 103;
		return tmp;
	}

	/**
	 * Same steps as loadChordText, but chordSource picks the database: nativa reads through
	 * DatabaseProvider and extra through DatabaseHelper. Any other value, null included, runs no
	 * query, so data stays null and the write throws NullPointerException.
	 */
	public static String loadChordTextByType(Integer musicId, BaseType chordSource, String password, Context context) throws DataException, IOException {
		DatabaseProvider database = null;
		DatabaseHelper database2 = null;
		byte[] data = null;
		Cursor result = null;
		String fileDir = SettingsStore.getExternalCachePath(context);
		String finalTxt = "";

		if (chordSource == BaseType.nativa) {
			//Load from first database
			String sql = "select cifr_bb_cifra from cifra where musi_cd_musica = " + musicId;

			database = (DatabaseProvider) DatabaseProvider.getDatabase(context);
			result = database.executeQuery(sql);
		} else if (chordSource == BaseType.extra) {
			String sql = "select cifr_bb_cifra from cifra where musi_cd_musica = " + musicId;

			//Load from secondary database
			database2 = (DatabaseHelper) DatabaseHelper.getDatabase(context);
			result = database2.executeQuery(sql);
		}
		try {
			if (result != null && result.moveToFirst()) {
				data = result.getBlob(0);
			}
		} finally {
			if (result != null) {
				result.close();
			}
		}
		//Grava o arquivo temporário CCF no sistema de arquivos
		FileOutputStream fos = new FileOutputStream(fileDir + "cifra");
		try {
			fos.write(data);
		} finally {
			fos.close();
		}
		//Abre o arquivo CCF do sistema de arquivo
		File file = new File(fileDir + "cifra");
		ZipArchive zipArchive = new ZipArchive(file);
		if (zipArchive.isEncrypted()) {
			zipArchive.setPassword(password);
		}
		//Descompacta o ZIP-PASSWORD contendo o arquivo TXT original
		zipArchive.extractFile("cifra.txt", fileDir);
		//Lê o arquivo TXT original
		File txtFile = new File(fileDir + "cifra.txt");
		FileInputStream fis = new FileInputStream(txtFile);
		try {
			finalTxt = AppUtils.readStreamAsString(fis);
		} finally {
			fis.close();
		}

		//Apaga o arquivo CCF e o TXT
		file.delete();
		txtFile.delete();

		return finalTxt;
	}

	/**
	 * Fourth fixed segment of buildKeyString.
	 */
	public static String buildKeySegmentD() {
		String tmp = "";
		tmp += (char) 103;
		tmp += (char) 77;
		return tmp;
	}

	/**
	 * Splits a chord sheet into ChordLyrics blocks. Lines with a bold tag or passing isChordLine
	 * go to tabs; all others go to letra. A chord line that follows lyrics first closes the open
	 * block. The first lyric line after chords is added and then closes the block along with those
	 * chords. Example: chord C1, lyric L1, lyric L2, chord C2, lyric L3 give the blocks (C1; L1),
	 * (none; L2) and (C2; L3). A null sheet throws; an empty one gives one block holding one empty
	 * lyric line.
	 */
	public static ItemList parseChordSheet(String chordSheet) {
		ItemList itemList = new ItemList();
		List<String> letra = new ArrayList<>();
		List<String> tabs = new ArrayList<>();

		ContentView type = null;
		//Separa as linhas do texto
		for (String line : chordSheet.split("\n")) {
			//Se for uma linha de cifra
			if (containsBoldTag(line) || isChordLine(line)) {
				//Se tiver alguma letra colocada anteriormente
				if (type != null && type == ContentView.letra) {
					//Parece que acho um novo bloco de cifra então quebra cifra e letra em um novo bloco
					if (tabs.size() > 0 || letra.size() > 0) {
						itemList.addItem(new ChordLyrics(tabs, letra));
						tabs = new ArrayList<>();
						letra = new ArrayList<>();
					}
				}
				tabs.add(line);
				type = ContentView.cifraTab;
			} else
			//Se não for uma linha de cifra
			{
				letra.add(line);
				//Se tiver alguma cifra colocada anteriormente
				if (type != null && type == ContentView.cifraTab) {
					//Se encontrar letra depois de uma linha de cifra, então fecha cifra e letra em um novo bloco
					if (tabs.size() > 0 || letra.size() > 0) {
						itemList.addItem(new ChordLyrics(tabs, letra));
						tabs = new ArrayList<>();
						letra = new ArrayList<>();
					}
				}
				type = ContentView.letra;
			}
		}
		//Insere o ultimo bloco de letra/cifra
		if (tabs.size() > 0 || letra.size() > 0) {
			itemList.addItem(new ChordLyrics(tabs, letra));
		}
		return itemList;
	}

	/**
	 * Fifth and last fixed segment of buildKeyString.
	 */
	public static String buildKeySegmentE() {
		String tmp = "";
		tmp += (char) 50;
		tmp += (char) 111;
		tmp += (char) 52;
		return tmp;
	}

	/**
	 * Rewrites bold chords from the map. Each replacement first ends in an underscore just before
	 * the closing tag, so a chord already changed cannot match a later key; those underscores are
	 * stripped at the end. Example: C to D and D to E on bold C, bold D give bold D, bold E in
	 * either HashMap order, where without the marker C could become E. An underscore already
	 * sitting before a closing bold tag in the input is stripped too.
	 */
	public static String replaceBoldChords(HashMap<String, String> oldVersusNew, String chordSheet) {
		for (String old : oldVersusNew.keySet()) {
			String newVal = oldVersusNew.get(old);
			chordSheet = chordSheet.replace("<b>" + old + "</b>", "<b>" + newVal + "_</b>");
		}
		chordSheet = chordSheet.replace("_</b>", "</b>");
		return chordSheet;
	}

	/**
	 * Returns how many extra raw characters the bold tags take within the first largura visible
	 * characters, at 3 per opening tag and 4 per closing tag. Counting within the widened window
	 * can take in more tags, so it recounts until the count stops growing. Example: largura 5 on
	 * bold C, space, hello finds one tag of each kind, giving 7, and the recount at 12 finds no
	 * more, so the result is 7. Wrapping at 12 raw characters then shows C hel.
	 */
	public static int countBoldTagOffset(String originalwrappedString, int largura) {
		boolean goAgain;
		int defaultOffset = 0;
		do {
			goAgain = false;
			int precedingCount = AppUtils.countTagOccurrences(originalwrappedString, "<b>", largura + defaultOffset);
			int followingCount = AppUtils.countTagOccurrences(originalwrappedString, "</b>", largura + defaultOffset);
			if (precedingCount > 0 || followingCount > 0) {
				defaultOffset = precedingCount * 3 + followingCount * 4;
				int precedingCount2 = AppUtils.countTagOccurrences(originalwrappedString, "<b>", largura + defaultOffset);
				int followingCount2 = AppUtils.countTagOccurrences(originalwrappedString, "</b>", largura + defaultOffset);
				if (precedingCount < precedingCount2 || followingCount < followingCount2) {
					defaultOffset = precedingCount2 * 3 + followingCount2 * 4;
					goAgain = true;
				}
			}
		} while (goAgain);
		return defaultOffset;
	}

	/**
	 * Lays out each block as text at charCount visible characters per line. Lines from getLyrics
	 * are wrapped at charCount widened by their bold-tag length from countBoldTagOffset; lines
	 * from getChords are wrapped at plain charCount. The layout then depends on the two line
	 * counts, and any mix not handled below adds nothing for that block. Exceptions are logged and
	 * rethrown as a new Exception carrying only the message.
	 */
	public static String formatChordSheet(ItemList linhas, Integer charCount) throws Exception {
		String wrappedTexto = "";
		try {
			for (ChordLyrics linha : linhas.getItems()) {
				List<List<String>> letraItens = new ArrayList<>();
				List<List<String>> cifraItens = new ArrayList<>();

				//Quebra as linhas descontando o tamanho das tags de negrito
				List<String> letras = linha.getLyrics();
				for (String letra : letras) {
					int countTagBold = countBoldTagOffset(letra, charCount);

					int parseCount = (charCount + countTagBold);
					List<String> wrappedList = AppUtils.wrapLyricLine(letra, parseCount);
					letraItens.add(wrappedList);
				}

				List<String> cifras = linha.getChords();
				for (String cifra : cifras) {
					List<String> wrappedList = AppUtils.wrapLyricLine(cifra, charCount);
					cifraItens.add(wrappedList);
				}

				boolean todasLinhasCriadas = false;

				// Letra only: writes piece 0 of every wrapped line, then a blank line, then piece
				// 1 of every line, and so on until the longest line runs out. Example: lines
				// wrapped into [a1, a2] and [b1] give a1, b1, blank, a2.
				if (letraItens.size() > 0 && cifraItens.size() == 0) {
					int linhaLetra = 0;
					int linhaMaxLetra = 0;
					int maxRegistros = 0;
					while (!todasLinhasCriadas) {
						if (linhaLetra < letraItens.size()) {
							List<String> linhaDaSeq = letraItens.get(linhaLetra);

							if (maxRegistros < linhaDaSeq.size()) {
								//Atualiza o maximo de registros das linhas
								maxRegistros = linhaDaSeq.size();
							}

							if (linhaMaxLetra < linhaDaSeq.size()) {
								wrappedTexto += linhaDaSeq.get(linhaMaxLetra) + '\n';
							}
						}
						linhaLetra++;
						if (linhaLetra == letraItens.size()) {
							linhaMaxLetra++;
							if (linhaMaxLetra == maxRegistros) {
								todasLinhasCriadas = true;
							} else {
								wrappedTexto += '\n';
								linhaLetra = 0;
							}
						}
					}
				} else if (letraItens.size() == 0 && cifraItens.size() > 0) {
					// Chord lines only: every piece of every line is written in order, trimmed on
					// both sides.
					int linhaCifra = 0;

					if (linhaCifra < cifraItens.size()) {
						for (int i = 0; i < cifraItens.size(); i++) {
							List<String> linhaDaSeq = cifraItens.get(i);
							for (int j = 0; j < linhaDaSeq.size(); j++) {
								if (linhaDaSeq.size() > 0) {
									wrappedTexto += linhaDaSeq.get(j).trim() + '\n';
								}
							}
						}
					}
				} else if (letraItens.size() == cifraItens.size()) {
					// Equal counts: only the first line of each list takes part, which for a block
					// of one chord line and one lyric line is the whole block. For each piece
					// index, up to the larger piece count, it writes the getLyrics piece and then
					// the trimmed getChords piece. If both lists were empty, get(0) would throw
					// and the error would be rethrown.
					int maxCifraRegistros = 0;
					List<String> firstLineLetra = letraItens.get(0);
					if (firstLineLetra.size() > 0) {
						maxCifraRegistros = firstLineLetra.size();
					}
					List<String> firstLineCifra = cifraItens.get(0);
					if (maxCifraRegistros < firstLineCifra.size()) {
						maxCifraRegistros = firstLineCifra.size();
					}

					//Insere as linhas dos dois blocos alternadamente
					int linhaTab = 0;

					while (!todasLinhasCriadas) {
						if (linhaTab < letraItens.get(0).size()) {
							String letraLine = letraItens.get(0).get(linhaTab);
							int cifraAtual = 0;
							String cifraLine = "";
							if (linhaTab < cifraItens.get(0).size()) {
								cifraLine = cifraItens.get(0).get(linhaTab);
								//Alinha pela quantidade de espaços iniciais da linha correspondente
								cifraAtual = AppUtils.countLeadingSpaces(cifraLine);
							}
							// Lines the lyric piece up with the chord piece's indent. With n
							// leading spaces on the chord piece, it drops the first n characters
							// of the lyric piece, minus any non-space text inside them. Example: a
							// chord piece of three spaces then G with a lyric piece of three
							// spaces then la la gives la la. An indent longer than the lyric piece
							// gives the lyric piece trimmed.
							String textoFinal = "";
							if (cifraAtual > letraLine.length()) {
								textoFinal = letraLine.trim();
							} else {
								String espacosAntes = letraLine.substring(0, cifraAtual);
								String dif = espacosAntes.trim();
								textoFinal = letraLine.substring(cifraAtual - dif.length(), letraLine.length());
							}
							wrappedTexto += textoFinal + '\n';
						}
						if (linhaTab < cifraItens.get(0).size()) {
							String textoFinalCifra = cifraItens.get(0).get(linhaTab);
							wrappedTexto += textoFinalCifra.trim() + '\n';
						}
						// Ends once the piece index reaches the larger piece count of the two
						// first lines.
						if (linhaTab == maxCifraRegistros - 1) {
							todasLinhasCriadas = true;
						}
						linhaTab++;
					}
				} else if (letraItens.size() > 0 && cifraItens.size() == 1) {
					// Reached only with two or more lyric lines and one chord line, since equal
					// counts were handled above. Lyric pieces are written interleaved as in the
					// lyric-only case, then the chord line's pieces one per line, untrimmed.
					int linhaLetra = 0;
					int linhaMaxLetra = 0;
					int maxRegistros = 0;
					boolean todasLinhasLetrasCriadas = false;
					while (!todasLinhasLetrasCriadas) {
						if (linhaLetra < letraItens.size()) {
							List<String> linhaDaSeq = letraItens.get(linhaLetra);

							if (maxRegistros < linhaDaSeq.size()) {
								//Atualiza o maximo de registros das linhas
								maxRegistros = linhaDaSeq.size();
							}

							if (linhaMaxLetra < linhaDaSeq.size()) {
								wrappedTexto += linhaDaSeq.get(linhaMaxLetra) + '\n';
							}
						}
						linhaLetra++;

						if (linhaLetra == letraItens.size()) {
							linhaMaxLetra++;
							if (linhaMaxLetra == maxRegistros) {
								todasLinhasLetrasCriadas = true;
							} else {
								wrappedTexto += '\n';
								linhaLetra = 0;
							}
						}
					}
					int linhaCifra = 0;
					int linhaMaxCifra = 0;
					// maxRegistros carries over from the lyric loop, so this loop can run extra
					// passes past the chord line's last piece; the size check keeps those passes
					// from writing anything.
					while (!todasLinhasCriadas) {
						if (linhaCifra < cifraItens.size()) {
							List<String> linhaDaSeq = cifraItens.get(linhaCifra);

							if (maxRegistros < linhaDaSeq.size()) {
								//Atualiza o maximo de registros das linhas
								maxRegistros = linhaDaSeq.size();
							}

							if (linhaMaxCifra < linhaDaSeq.size()) {
								wrappedTexto += linhaDaSeq.get(linhaMaxCifra) + '\n';
							}
						}

						linhaCifra++;
						if (linhaCifra == cifraItens.size()) {
							linhaMaxCifra++;
							if (linhaMaxCifra == maxRegistros) {
								todasLinhasCriadas = true;
							} else {
								linhaCifra = 0;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new Exception(e.getMessage());
		}
		return wrappedTexto;
	}

	/**
	 * Returns a value from min inclusive to max exclusive: (3, 7) draws nextInt(4) and gives 3 to
	 * 6. If max is not above min, nextInt throws IllegalArgumentException and the result is -1.
	 * Callers cannot tell that -1 apart from a real draw when the range includes -1.
	 */
	public static int randomInRange(int min, int max) {
		int sorteado;
		try {
			sorteado = new Random().nextInt(max - min);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return -1;
		}
		return sorteado + min;
	}

	/**
	 * Removes only the lowercase bold tags; a null string throws.
	 */
	public static String stripBoldTags(String s) {
		return s.replace("<b>", "").replace("</b>", "");
	}

	/**
	 * Keeps the text between the first and second colon of the URI path, so a path like
	 * /document/primary:Music/Songs gives Music/Songs. A path without a colon throws inside and
	 * gives null.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		try {
			File file = new File(uri.getPath());
			String path1 = file.getPath();  //Retorna por exemplo /document/primary:CifrasOffline. Precisa extrair somente o que esta após o :
			return path1.split(":")[1];
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Drops every line containing |-, -| or --. Every kept line gets a trailing newline, so A,
	 * B--, C joined by newlines becomes A and C, each followed by a newline.
	 */
	public static String removeTableLines(String chordSheet) {
		String temp = "";
		String[] lines = chordSheet.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (!line.contains("|-") && !line.contains("-|") && !line.contains("--")) {
				temp += line + '\n';
			}
		}
		return temp;
	}

	/**
	 * Lists all repertories through the edition's own DAO; another edition or an error gives null,
	 * not an empty list.
	 */
	public static List<Repertorio> loadRepertories() {
		try {
			List<Repertorio> repertorios = null;
			if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
				RepertorioOrderer repertorioOrdererAccessor = new RepertorioOrderer(ApplicationCifrasOffline.getAppContext());
				repertorios = repertorioOrdererAccessor.listAll();
			} else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
				RepertorioDao repertorioAccessor = new RepertorioDao(ApplicationCifrasOffline.getAppContext());
				repertorios = repertorioAccessor.listAll();
			}
			return repertorios;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Groups runs of adjacent Cifra entries whose getMusica().getCodigo() values are equal,
	 * emptying cifrasTemp as it goes. Only neighbours are grouped, so codes 1, 1, 2, 1 give (1,
	 * 1), (2), (1). An empty input gives null; a null code throws.
	 */
	public static List<List<Cifra>> groupCifrasByArtist(List<Cifra> cifrasTemp) {
		List<List<Cifra>> ret = new ArrayList<>();
		List<Cifra> cifras = new ArrayList<>();
		//Se a lista estiver vazia, retorna
		if (cifrasTemp.size() == 0) {
			return null;
		}
		do {
			Cifra c = cifrasTemp.get(0);
			cifras.add(c);
			cifrasTemp.remove(c);
			boolean agrupar;
			do {
				agrupar = false;
				Cifra c2 = null;
				if (cifrasTemp.size() > 0) {
					c2 = cifrasTemp.get(0);
				}
				if (c2 != null) {
					if (c.getMusica().getCodigo().equals(c2.getMusica().getCodigo())) {
						agrupar = true;
						cifras.add(c2);
						cifrasTemp.remove(c2);
					}
				}
			} while (cifrasTemp.size() > 0 && agrupar);
			ret.add(cifras);
			cifras = new ArrayList<>();

		} while (cifrasTemp.size() > 0);
		return ret;
	}

	/**
	 * Rewrites every flat note name in the text as its sharp name. Example: Bb7/Eb gives A#7/D#.
	 * String.replace changes every occurrence of each name at once.
	 */
	public static String replaceFlatsWithSharps(String nota) {
		List<String> nomesAcordes = AppUtils.splitChordNames(nota);
		List<String> nomesNotas = AppUtils.convertFlatsToSharps(nomesAcordes);

		for (int i = 0; i < nomesAcordes.size(); i++) {
			if (nomesAcordes.get(i).contains("b")) {
				//Transforma o acorde em nota e substitui na string
				nota = nota.replace(nomesAcordes.get(i), nomesNotas.get(i));
			}
		}
		return nota;
	}

	/**
	 * Counts semitones going up from nota1 to nota2 in the twelve-note cycle from getAllNotes,
	 * giving 0 to 11. Example: D to C passes the ten notes from D to B, so 10; equal notes give 0.
	 * For a target below the start, the walk has to continue past B back to C. Both notes must be
	 * among the twelve for the walk to reach the target.
	 */
	public static Integer countNotesBetween(NoteName nota1, NoteName nota2) {
		Integer c = 0;
		boolean mesmaNota2Encontrado = false;
		boolean notaEncontrada = false;
		NoteCycle<NoteName> list = getAllNotes();

		while (!mesmaNota2Encontrado) {
			if (list.current() == nota1) {
				notaEncontrada = true;
			}
			if (notaEncontrada) {
				if (list.current() == nota2) {
					mesmaNota2Encontrado = true;
				} else {
					c++;
				}
			}
			//Rotaciona a lista para a proxima nota
			list.advance();
		}
		return c;
	}

	/**
	 * Maps flat names to sharp names from a fixed table; Cb and Fb become the naturals B and E. A
	 * name with a lowercase b that is not in the table becomes null. The result is a new list, and
	 * the input is left unchanged.
	 */
	public static List<String> convertFlatsToSharps(List<String> nomesNotas) {
		HashMap<String, String> map = new HashMap<>();

		map.put("Ab", "G#");
		map.put("Bb", "A#");
		map.put("Cb", "B");
		map.put("Db", "C#");
		map.put("Eb", "D#");
		map.put("Fb", "E");
		map.put("Gb", "F#");

		List<String> listaTransformados = new ArrayList<>();
		for (String nota : nomesNotas) {
			if (nota.contains("b")) {
				nota = map.get(nota);
			}
			listaTransformados.add(nota);
		}
		return listaTransformados;
	}

	/**
	 * Whole days from date1 to date2, truncated toward zero: 36 hours gives 1, and minus 36 hours
	 * gives -1. A null date is logged and gives null.
	 */
	public static Long daysBetween(Date date1, Date date2) {
		try {
			Long diff = date2.getTime() - date1.getTime();
			return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns the first entry whose SKU equals sku, ignoring case; no match or a null list gives
	 * null.
	 */
	public static SkuDetalhe findSkuDetail(String sku, List<SkuDetalhe> skuDetalhes) {
		try {
			for (SkuDetalhe s : skuDetalhes) {
				if (s.getSku().equalsIgnoreCase(sku)) {
					return s;
				}
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
		return null;
	}

	/**
	 * Size of the default display in pixels, filled by getDisplaySize; on error the result is (0,
	 * 0), not null.
	 */
	public static Point getScreenSize(Activity activity) {
		try {
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point p = new Point();
			AppUtils.getDisplaySize(display, p);
			return p;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return new Point(0, 0);
		}
	}

	/**
	 * Size in megabytes of 1024 times 1024 bytes: 1572864 bytes give 1.5. A missing file gives
	 * 0.0.
	 */
	public static Double getFileSizeMb(String path) {
		File f = new File(path);
		double size = 0;
		if (f.exists()) {
			double byteSize = f.length();
			double kb = byteSize / 1024;    //KBytes
			double mb = kb / 1024;            //MBytes
			size = mb;
		}
		return size;
	}

	/**
	 * Path of the first external files dir, with a trailing slash. That entry can be null when its
	 * storage is not available, which throws inside and gives null.
	 */
	public static String getCachePath(Context context) {
		try {
			File[] fls = ContextCompat.getExternalFilesDirs(context.getApplicationContext(), null);
			return fls[0].getAbsolutePath() + "/";
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Moves every character up by one code unit, so abc gives bcd; shiftCharsBackward undoes it.
	 */
	public static String shiftCharsForward(String texto) {
		String strBuilder = "";
		char letra;
		for (int i = 0; i < texto.length(); i++) {
			letra = texto.charAt(i);
			letra += 1;
			strBuilder += letra;
		}
		return strBuilder;
	}

	/**
	 * External storage root, then a fixed app folder, then the package name, ending in a slash.
	 */
	public static String getAppDataPath(Context context) {
		try {
			String raiz = Environment.getExternalStorageDirectory() + "/" + "CifrasOffline" + "/";
			raiz += context.getApplicationContext().getPackageName() + "/";
			return raiz;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Moves every character down by one code unit, so bcd gives abc. buildKeyString and
	 * verifySignature use it to turn stored text into the value they compare or hash.
	 */
	public static String shiftCharsBackward(String texto) {
		String strBuilder = "";
		char letra;
		for (int i = 0; i < texto.length(); i++) {
			letra = texto.charAt(i);
			letra -= 1;
			strBuilder += letra;
		}
		return strBuilder;
	}

	public static String getObbPath(Context context) {
		return context.getObbDir().getAbsolutePath() + "/";
	}

	/**
	 * Maps the running package name, ignoring case, to a PlanTier value, with one branch per known
	 * package; any other package gives null.
	 */
	public static Integer getAppVariantId() {
		try {
			String packageName = ApplicationCifrasOffline.getAppContext().getPackageName();
			if (packageName.equalsIgnoreCase("com.cifrasoffline")) {
				return PlanTier.gratuito.getValue();
			} else if (packageName.equalsIgnoreCase("com.cydetro")) {
				return PlanTier.light.getValue();
			} else if (packageName.equalsIgnoreCase("com.cifrasofflinepro")) {
				return PlanTier.pro.getValue();
			} else if (packageName.equalsIgnoreCase("com.cifrasofflineplus")) {
				return PlanTier.plus.getValue();
			} else if (packageName.equalsIgnoreCase("com.cifrasofflinecavaco")) {
				return PlanTier.cavaco.getValue();
			} else if (packageName.equalsIgnoreCase("com.cifrasofflineteclado")) {
				return PlanTier.teclado.getValue();
			}

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
		return null;
	}

	/**
	 * Below Android 11 this gives the same path as getAppDataPath; from Android 11 on, it gives
	 * the first external media dir of the app. The result ends in a slash, and errors give null.
	 */
	public static String getStoragePath(Context context) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
				String dir = Environment.getExternalStorageDirectory() + "/" + "CifrasOffline" + "/";
				dir += context.getApplicationContext().getPackageName() + "/";
				return dir;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				File[] files = ApplicationCifrasOffline.getAppContext().getExternalMediaDirs();
				return files[0].getAbsolutePath() + "/";
			}
			return null;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Only nativa and extra are checked; any other ordinal gives null.
	 */
	public static BaseType getChordSourceFromOrdinal(int ordinal) {
		if (ordinal == BaseType.nativa.ordinal()) {
			return BaseType.nativa;
		} else if (ordinal == BaseType.extra.ordinal()) {
			return BaseType.extra;
		}
		return null;
	}

	/**
	 * A stored flag: 1 is true, anything else false.
	 */
	public static boolean toBoolean(int value) {
		return value == 1;
	}

	/**
	 * Counts only plain spaces at the start; a tab ends the count, so two spaces, a tab and then A
	 * give 2.
	 */
	public static int countLeadingSpaces(String s) {
		int count = 0;
		boolean parar = false;
		for (int i = 0; !parar && i < s.length(); i++) {
			if (s.charAt(i) == ' ') {
				count++;
			} else {
				parar = true;
			}
		}
		return count;
	}

	/**
	 * Matches the name, ignoring case, against the toString() of twenty ListingType constants. Any
	 * other name, including musica_light and artista_light, gives null; a null name throws.
	 */
	public static ListingType getNavTypeByName(String tipoLista) {
		if (tipoLista.equalsIgnoreCase(ListingType.artista.toString())) {
			return ListingType.artista;
		} else if (tipoLista.equalsIgnoreCase(ListingType.artista_extra.toString())) {
			return ListingType.artista_extra;
		} else if (tipoLista.equalsIgnoreCase(ListingType.artista_pesquisa.toString())) {
			return ListingType.artista_pesquisa;
		} else if (tipoLista.equalsIgnoreCase(ListingType.artista_extra_pesquisa.toString())) {
			return ListingType.artista_extra_pesquisa;
		} else if (tipoLista.equalsIgnoreCase(ListingType.favorito_artista.toString())) {
			return ListingType.favorito_artista;
		} else if (tipoLista.equalsIgnoreCase(ListingType.favorito_artista_extra.toString())) {
			return ListingType.favorito_artista_extra;
		} else if (tipoLista.equalsIgnoreCase(ListingType.favorito_musica.toString())) {
			return ListingType.favorito_musica;
		} else if (tipoLista.equalsIgnoreCase(ListingType.favorito_musica_extra.toString())) {
			return ListingType.favorito_musica_extra;
		} else if (tipoLista.equalsIgnoreCase(ListingType.musica.toString())) {
			return ListingType.musica;
		} else if (tipoLista.equalsIgnoreCase(ListingType.musica_download.toString())) {
			return ListingType.musica_download;
		} else if (tipoLista.equalsIgnoreCase(ListingType.musica_extra.toString())) {
			return ListingType.musica_extra;
		} else if (tipoLista.equalsIgnoreCase(ListingType.musica_pesquisa.toString())) {
			return ListingType.musica_pesquisa;
		} else if (tipoLista.equalsIgnoreCase(ListingType.musica_extra_pesquisa.toString())) {
			return ListingType.musica_extra_pesquisa;
		} else if (tipoLista.equalsIgnoreCase(ListingType.pasta.toString())) {
			return ListingType.pasta;
		} else if (tipoLista.equalsIgnoreCase(ListingType.repertorio.toString())) {
			return ListingType.repertorio;
		} else if (tipoLista.equalsIgnoreCase(ListingType.repertorio_musica.toString())) {
			return ListingType.repertorio_musica;
		} else if (tipoLista.equalsIgnoreCase(ListingType.repertorio_musica_extra.toString())) {
			return ListingType.repertorio_musica_extra;
		} else if (tipoLista.equalsIgnoreCase(ListingType.genero.toString())) {
			return ListingType.genero;
		} else if (tipoLista.equalsIgnoreCase(ListingType.recente.toString())) {
			return ListingType.recente;
		} else if (tipoLista.equalsIgnoreCase(ListingType.recente_extra.toString())) {
			return ListingType.recente_extra;
		}
		return null;
	}

	/**
	 * Parses one chord suffix by exact match, ignoring case, so 7m is read as 7M and c as bass C.
	 * Both the degree sign and dim give diminuto. Bass notes are named only with sharps, so flat
	 * forms and unknown text give null.
	 */
	public static ChordType parseChordType(String s) {
		ChordType type;
		if (s.equalsIgnoreCase("sus2")) {
			type = ChordType.sus2;
		} else if (s.equalsIgnoreCase("sus2-")) {
			type = ChordType.sus2_diminuida;
		} else if (s.equalsIgnoreCase("sus2+")) {
			type = ChordType.sus2_aumentada;
		} else if (s.equalsIgnoreCase("add2")) {
			type = ChordType.add2;
		} else if (s.equalsIgnoreCase("add2-")) {
			type = ChordType.add2_diminuida;
		} else if (s.equalsIgnoreCase("add2+")) {
			type = ChordType.add2_aumentada;
		} else if (s.equalsIgnoreCase("sus4")) {
			type = ChordType.sus4;
		} else if (s.equalsIgnoreCase("sus4-")) {
			type = ChordType.sus4_diminuida;
		} else if (s.equalsIgnoreCase("sus4+")) {
			type = ChordType.sus4_aumentada;
		} else if (s.equalsIgnoreCase("add4")) {
			type = ChordType.add4;
		} else if (s.equalsIgnoreCase("add4-")) {
			type = ChordType.add4_diminuida;
		} else if (s.equalsIgnoreCase("add4+")) {
			type = ChordType.add4_aumentada;
		} else if (s.equalsIgnoreCase("5")) {
			type = ChordType.com5;
		} else if (s.equalsIgnoreCase("5-")) {
			type = ChordType.com5_diminuida;
		} else if (s.equalsIgnoreCase("5+")) {
			type = ChordType.com5_aumentada;
		} else if (s.equalsIgnoreCase("add6")) {
			type = ChordType.add6;
		} else if (s.equalsIgnoreCase("add6-")) {
			type = ChordType.add6_diminuida;
		} else if (s.equalsIgnoreCase("add6+")) {
			type = ChordType.add6_aumentada;
		} else if (s.equalsIgnoreCase("7")) {
			type = ChordType.com7;
		} else if (s.equalsIgnoreCase("7M")) {
			type = ChordType.com7_maior;
		} else if (s.equalsIgnoreCase("9")) {
			type = ChordType.com9;
		} else if (s.equalsIgnoreCase("9-")) {
			type = ChordType.com9_diminuida;
		} else if (s.equalsIgnoreCase("9+")) {
			type = ChordType.com9_aumentada;
		} else if (s.equalsIgnoreCase("add9")) {
			type = ChordType.add9;
		} else if (s.equalsIgnoreCase("add9-")) {
			type = ChordType.add9_diminuida;
		} else if (s.equalsIgnoreCase("add9+")) {
			type = ChordType.add9_aumentada;
		} else if (s.equalsIgnoreCase("11")) {
			type = ChordType.com11;
		} else if (s.equalsIgnoreCase("11-")) {
			type = ChordType.com11_diminuida;
		} else if (s.equalsIgnoreCase("11+")) {
			type = ChordType.com11_aumentada;
		} else if (s.equalsIgnoreCase("add11")) {
			type = ChordType.add11;
		} else if (s.equalsIgnoreCase("add11-")) {
			type = ChordType.add11_diminuida;
		} else if (s.equalsIgnoreCase("add11+")) {
			type = ChordType.add11_aumentada;
		} else if (s.equalsIgnoreCase("13")) {
			type = ChordType.com13;
		} else if (s.equalsIgnoreCase("13-")) {
			type = ChordType.com13_diminuida;
		} else if (s.equalsIgnoreCase("13+")) {
			type = ChordType.com13_aumentada;
		} else if (s.equalsIgnoreCase("add13")) {
			type = ChordType.add13;
		} else if (s.equalsIgnoreCase("add13-")) {
			type = ChordType.add13_diminuida;
		} else if (s.equalsIgnoreCase("add13+")) {
			type = ChordType.add13_aumentada;
		} else if (s.equalsIgnoreCase("\u00b0")) {
			type = ChordType.diminuto;
		} else if (s.equalsIgnoreCase("dim")) {
			type = ChordType.diminuto;
		} else if (s.equalsIgnoreCase("C")) {
			type = ChordType.baixo_C;
		} else if (s.equalsIgnoreCase("C#")) {
			type = ChordType.baixo_C_sustenido;
		} else if (s.equalsIgnoreCase("D")) {
			type = ChordType.baixo_D;
		} else if (s.equalsIgnoreCase("D#")) {
			type = ChordType.baixo_D_sustenido;
		} else if (s.equalsIgnoreCase("E")) {
			type = ChordType.baixo_E;
		} else if (s.equalsIgnoreCase("F")) {
			type = ChordType.baixo_F;
		} else if (s.equalsIgnoreCase("F#")) {
			type = ChordType.baixo_F_sustenido;
		} else if (s.equalsIgnoreCase("G")) {
			type = ChordType.baixo_G;
		} else if (s.equalsIgnoreCase("G#")) {
			type = ChordType.baixo_G_sustenido;
		} else if (s.equalsIgnoreCase("A")) {
			type = ChordType.baixo_A;
		} else if (s.equalsIgnoreCase("A#")) {
			type = ChordType.baixo_A_sustenido;
		} else if (s.equalsIgnoreCase("B")) {
			type = ChordType.baixo_B;
		} else {
			type = null;
		}
		return type;
	}

	/**
	 * Checks the four constants in turn; any other ordinal gives null.
	 */
	public static FavoriteType getFavoriteTypeFromOrdinal(int ordinal) {
		if (ordinal == FavoriteType.artistas_favoritos.ordinal()) {
			return FavoriteType.artistas_favoritos;
		} else if (ordinal == FavoriteType.musicas_favoritas.ordinal()) {
			return FavoriteType.musicas_favoritas;
		} else if (ordinal == FavoriteType.repertorios.ordinal()) {
			return FavoriteType.repertorios;
		} else if (ordinal == FavoriteType.completo.ordinal()) {
			return FavoriteType.completo;
		}
		return null;
	}

	/**
	 * True when the active network is connected or still connecting; isNetworkConnected accepts
	 * only connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo == null) {
			return false;
		}
		return activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Reads every extension in a full suffix with substring tests, one group after another. Each
	 * group adds at most one type, the first branch that matches, so one suffix can yield several
	 * types. Longer forms are tested before shorter ones, such as 7M before 7 and add9 before 9.
	 * Example: 7M(9) gives com7_maior and com9.
	 */
	public static List<ChordType> parseChordExtensions(String s) {
		List<ChordType> tipos = new ArrayList<>();
		if (s.contains("sus2-") || s.contains("2-")) {
			tipos.add(ChordType.sus2_diminuida);
		} else if (s.contains("sus2+") || s.contains("2+")) {
			tipos.add(ChordType.sus2_aumentada);
		} else if (s.contains("sus2") || s.contains("2")) {
			tipos.add(ChordType.sus2);
		}
		if (s.contains("add2-")) {
			tipos.add(ChordType.add2_diminuida);
		} else if (s.contains("add2+")) {
			tipos.add(ChordType.add2_aumentada);
		} else if (s.contains("add2")) {
			tipos.add(ChordType.add2);
		}
		if (s.contains("sus4-") || s.contains("4-")) {
			tipos.add(ChordType.sus4_diminuida);
		} else if (s.contains("sus4+") || s.contains("4+")) {
			tipos.add(ChordType.sus4_aumentada);
		} else if (s.contains("sus4") || s.contains("4")) {
			tipos.add(ChordType.sus4);
		}
		if (s.contains("add4-")) {
			tipos.add(ChordType.add4_diminuida);
		} else if (s.contains("add4+")) {
			tipos.add(ChordType.add4_aumentada);
		} else if (s.contains("add4")) {
			tipos.add(ChordType.add4);
		}
		if (s.contains("5-")) {
			tipos.add(ChordType.com5_diminuida);
		} else if (s.contains("5+")) {
			tipos.add(ChordType.com5_aumentada);
		} else if (s.contains("5")) {
			tipos.add(ChordType.com5);
		}
		if (s.contains("add6-")) {
			tipos.add(ChordType.add6_diminuida);
		} else if (s.contains("add6+")) {
			tipos.add(ChordType.add6_aumentada);
		} else if (s.contains("add6")) {
			tipos.add(ChordType.add6);
		}
		if (s.contains("7M")) {
			tipos.add(ChordType.com7_maior);
		} else if (s.contains("7")) {
			tipos.add(ChordType.com7);
		}
		if (s.contains("add9-")) {
			tipos.add(ChordType.add9_diminuida);
		} else if (s.contains("add9+")) {
			tipos.add(ChordType.add9_aumentada);
		} else if (s.contains("add9")) {
			tipos.add(ChordType.add9);
		} else if (s.contains("9-")) {
			tipos.add(ChordType.com9_diminuida);
		} else if (s.contains("9+")) {
			tipos.add(ChordType.com9_aumentada);
		} else if (s.contains("9")) {
			tipos.add(ChordType.com9);
		}
		if (s.contains("add11-")) {
			tipos.add(ChordType.add11_diminuida);
		} else if (s.contains("add11+")) {
			tipos.add(ChordType.add11_aumentada);
		} else if (s.contains("add11")) {
			tipos.add(ChordType.add11);
		} else if (s.contains("11-")) {
			tipos.add(ChordType.com11_diminuida);
		} else if (s.contains("11+")) {
			tipos.add(ChordType.com11_aumentada);
		} else if (s.contains("11")) {
			tipos.add(ChordType.com11);
		}
		if (s.contains("add13-")) {
			tipos.add(ChordType.add13_diminuida);
		} else if (s.contains("add13+")) {
			tipos.add(ChordType.add13_aumentada);
		} else if (s.contains("add13")) {
			tipos.add(ChordType.add13);
		} else if (s.contains("13-")) {
			tipos.add(ChordType.com13_diminuida);
		} else if (s.contains("13+")) {
			tipos.add(ChordType.com13_aumentada);
		} else if (s.contains("13")) {
			tipos.add(ChordType.com13);
		}
		if (s.contains("\u00b0") || s.contains("dim")) {
			tipos.add(ChordType.diminuto);
		}
		return tipos;
	}

	/**
	 * A null ordinal fails on unboxing, is logged and gives null; an ordinal matching none of the
	 * three constants also gives null.
	 */
	public static BassPlayback getStringStateFromOrdinal(Integer ordinal) {
		try {
			if (ordinal == BassPlayback.tocar.ordinal()) {
				return BassPlayback.tocar;
			} else if (ordinal == BassPlayback.nao_tocar.ordinal()) {
				return BassPlayback.nao_tocar;
			} else if (ordinal == BassPlayback.baixo.ordinal()) {
				return BassPlayback.baixo;
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
		return null;
	}

	/**
	 * Adds a song at the end of a repertory. The count limit is checked only for the free flavor
	 * while the subscription is not recently verified; at the limit, AssinaturaDialog is shown and
	 * false returned. The new entry's order is the current entry count, so a repertory with 3
	 * songs gives order 3. The result is true only when a new row is inserted; an existing entry
	 * or an error shows a toast and gives false.
	 */
	public static boolean adicionarMusicaRepertorio(Repertorio repertorio, Song song, BaseType chordSource, AppCompatActivity context) {
		try {
			if (!SubscriptionManager.getInstance().isRecentlyVerified() && AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
				// Verificar se ainda é possivel adicionar musica no repertorio
				if (!AppUtils.canAddSongToRepertory(repertorio, context)) {
					// Se não conseguir, mostrar uma mensagem
					String mensagem = context.getString(R.string.mensagem_limite_funcionalidade_atingido);
					AssinaturaDialog.mostrar(mensagem, false, DialogType.mensagem_limite_funcionalidade, context.getSupportFragmentManager());
					return false;
				}
			}

			RepertorioRepository repertorioOrdererAccessor = new RepertorioRepository(context);
			int order = repertorioOrdererAccessor.countByRepertorio(repertorio).intValue();

			SetlistSong repertorioOrderer = new SetlistSong(null, repertorio, song, chordSource, order);
			if (!repertorioOrdererAccessor.exists(repertorioOrderer)) {
				repertorioOrdererAccessor.insert(repertorioOrderer);
				AppUtils.showToast(String.format(context.getString(R.string.adicionada_musica_repertorio), song.getName(), repertorio.getName()), context);
				return true;
			} else {
				AppUtils.showToast(String.format(context.getString(R.string.existe_musica_repertorio), song.getName(), repertorio.getName()), context);
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			AppUtils.showToast(context.getString(R.string.problema_adicionar_musica_repertorio), context);
		}
		return false;
	}

	/**
	 * Same flow over the app.data tables. The song is loaded by musicCodigo through MusicaDao, the
	 * order comes from sizeOfRepertorio, and nomeMusica is used only in the toasts.
	 */
	public static boolean adicionarMusicaRepertorio(Repertorio rep, Integer musicCodigo, String nomeMusica, AppCompatActivity context) {
		try {
			if (!SubscriptionManager.getInstance().isRecentlyVerified() && AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
				// Verificar se ainda é possivel adicionar musica no repertorio
				if (!AppUtils.canAddSongToRepertory(rep, context)) {
					// Se não conseguir, mostrar uma mensagem
					String mensagem = context.getString(R.string.mensagem_limite_funcionalidade_atingido);
					AssinaturaDialog.mostrar(mensagem, false, DialogType.mensagem_limite_funcionalidade, context.getSupportFragmentManager());
					return false;
				}
			}

			RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(context);

			int order = repertorioMusicaDao.sizeOfRepertorio(rep);
			MusicaDao musicDao = new MusicaDao(context);
			Song musica = musicDao.findById(musicCodigo);
			RepertorioMusica repertorioMusica = new RepertorioMusica(null, rep, musica, order);
			if (!repertorioMusicaDao.exists(repertorioMusica)) {
				repertorioMusicaDao.insert(repertorioMusica);
				AppUtils.showToast(String.format(context.getString(R.string.adicionada_musica_repertorio), nomeMusica, rep.getName()), context);
				return true;
			} else {
				AppUtils.showToast(String.format(context.getString(R.string.existe_musica_repertorio), nomeMusica, rep.getName()), context);
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			AppUtils.showToast(context.getString(R.string.problema_adicionar_musica_repertorio), context);
		}
		return false;
	}

	/**
	 * True means createNewFile did not throw, not that a new file was made, so an existing file
	 * also gives true.
	 */
	public static boolean createNewFileSafely(File file) {
		try {
			file.createNewFile();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Lists the app's external files dirs, one per storage volume. Any exception gives null, so
	 * callers must check before reading length.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static File[] getExternalFilesDirsSafe(Context context) {
		try {
			return ContextCompat.getExternalFilesDirs(context, null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Builds the analytics payload from the user token in Auth, the session user with its code set
	 * from that token, and an Evento holding the event's value. Nothing is caught, so a missing
	 * token or user propagates.
	 */
	public static TokenLog buildEventLog(AnalyticsEvent evento) {
		TokenLog tokenLog = new TokenLog();
		tokenLog.setTokenUsuario(Auth.getInstance().getTokenUsuario());
		Usuario usuario = SessionState.getInstance().getUser();
		usuario.setCodigo(Auth.getInstance().getTokenUsuario().getUsuario());
		Log log = new Log();
		log.setUsuario(usuario);
		log.setEvento(new Evento(evento.getValue(), null));
		tokenLog.setLog(log);
		return tokenLog;
	}

	/**
	 * Fills the spinner with the twelve sharp note names from C, in the same order as getAllNotes,
	 * so position 0 is C and position 11 is B. The overridden views only call super.
	 */
	public static void setupNoteSpinner(Spinner spinner, Context context) {
		List<String> list = new ArrayList<>();
		list.add("C");
		list.add("C#");
		list.add("D");
		list.add("D#");
		list.add("E");
		list.add("F");
		list.add("F#");
		list.add("G");
		list.add("G#");
		list.add("A");
		list.add("A#");
		list.add("B");
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				// Quando os itens aparecerem
				return super.getDropDownView(position, convertView, parent);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return super.getView(position, convertView, parent);
			}
		};
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
	}

	/**
	 * Wraps exact chord names in bold tags where whitespace surrounds them. It matches a space
	 * before with two spaces, a CR or an LF after; two spaces before with one space after; or a
	 * line start with two spaces or a line end after. Replacements run in list order on the text
	 * as it grows. Example: G, two spaces, Am, newline, la with the names G and Am gives bold G,
	 * two spaces, bold Am, newline, la. A chord at the very end of the text with no newline after
	 * it stays plain.
	 */
	public static String boldWords(String coffFile, List<String> nomesAcordes) {
		// Read as if a line ended before the text, so a chord at its very start is marked as at a line's start.
		coffFile = "\n" + coffFile;
		for (String acorde : nomesAcordes) {
			coffFile = coffFile.replace(" " + acorde + "  ", " <b>" + acorde + "</b>  ")
					.replace(" " + acorde + "\r", " <b>" + acorde + "</b>\r")
					.replace(" " + acorde + "\n", " <b>" + acorde + "</b>\n")
					.replace("\n" + acorde + "  ", "\n<b>" + acorde + "</b>  ")
					.replace("\r" + acorde + "  ", "\r<b>" + acorde + "</b>  ")
					.replace("  " + acorde + " ", "  <b>" + acorde + "</b> ")
					.replace("\n" + acorde + "\n", "\n<b>" + acorde + "</b>\n")
					.replace("\n" + acorde + " \n", "\n<b>" + acorde + "</b> \n");
		}
		return coffFile.substring(1);
	}

	/**
	 * Maps each chord in nomesAcordes to its form moved up by the semitone distance from notaAtual
	 * to notaFutura. Note names are first swapped for numbered markers, then each marker for its
	 * transposed sharp name, so a name written early is not matched again by a later one. Example:
	 * C/E from C to D becomes _0_/_00_ and then D/F#.
	 */
	public static HashMap<String, String> buildTransposeMap(List<String> nomesAcordes, NoteName notaAtual, NoteName notaFutura) {
		HashMap<String, String> map = new HashMap<>();

		int c = AppUtils.countNotesBetween(notaAtual, notaFutura);

		for (String acorde : nomesAcordes) {
			List<String> nomes = AppUtils.splitChordNames(acorde);
			List<String> novosNomes = new ArrayList<>();
			List<String> nomesNotas = convertFlatsToSharps(nomes);
			String cifraTransposta = acorde;

			//Substitui a nota por um marcador
			String separador = "";
			for (int i = 0; i < nomes.size(); i++) {
				separador = "_";
				for (int j = 0; j <= i; j++) {
					separador += "0";
				}
				separador += "_";

				novosNomes.add(separador);

				cifraTransposta = cifraTransposta.replace(nomes.get(i), separador);
			}

			for (int i = 0; i < nomes.size(); i++) {
				NoteName nota = AppUtils.transposeNote(parseNote(nomesNotas.get(i)), c);
				//Substitui o marcador pela nota transposta
				cifraTransposta = cifraTransposta.replace(novosNomes.get(i), noteToString(nota));
			}
			map.put(acorde, cifraTransposta);
		}
		return map;
	}

	/**
	 * Asks for a new repertory name and, on OK, creates the repertory and adds the song as its
	 * first entry. The free flavor without a recent subscription check is stopped at the repertory
	 * limit by AssinaturaDialog. An empty or already used name shows a toast, closes this dialog
	 * and opens a fresh one by calling the method again. If adding the song fails, the new
	 * repertory stays and a toast reports the failure.
	 */
	public static void criarRepertorio(final Song song, final BaseType chordSource, final AppCompatActivity context) {
		try {
			if (!SubscriptionManager.getInstance().isRecentlyVerified() && AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
				// Verificar se ainda é possivel criar repertorios
				if (!AppUtils.canAddRepertory(context)) {
					// Se não conseguir, mostrar uma mensagem
					String mensagem = context.getString(R.string.mensagem_limite_funcionalidade_atingido);
					AssinaturaDialog.mostrar(mensagem, false, DialogType.mensagem_limite_funcionalidade, context.getSupportFragmentManager());
					return;
				}
			}

			androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(context);

			alert.setTitle(context.getString(R.string.digitar_nome));

			alert.setCancelable(false);

			final EditText input = new EditText(context);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			alert.setView(input);

			alert.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int whichButton) {
					try {
						RepertorioDao repertorioOrdererAccessor = new RepertorioOrderer(context);
						//Cria o repertório com o nome digitado
						String nomeArquivo = input.getText().toString();
						if (nomeArquivo.trim().equals("")) {
							AppUtils.showToast(context.getString(R.string.digitar_nome_repertorio), context);
							dialog.cancel();
							AppUtils.criarRepertorio(song, chordSource, context);
							return;
						}

						boolean existeNome = repertorioOrdererAccessor.exists(nomeArquivo.toUpperCase());
						if (!existeNome) {
							Repertorio repertorio = new Repertorio();
							repertorio.setName(nomeArquivo);
							repertorioOrdererAccessor.insert(repertorio);
							// The refresh signal goes out right after the repertory insert, before
							// the song is added.
							ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_repertorio);
							AppUtils.showToast(String.format(context.getString(R.string.repertorio_criado), nomeArquivo), context);

							//Adiciona a música ao repertório
							try {
								RepertorioRepository repertorioOrdererAccessor2 = new RepertorioRepository(context);
								SetlistSong repertorioOrderer = new SetlistSong(null, repertorio, song, chordSource, 0);
								repertorioOrdererAccessor2.insert(repertorioOrderer);
								AppUtils.showToast(String.format(context.getString(R.string.musica_adicionada_repertorio), song.getName(), nomeArquivo), context);
							} catch (Exception e) {
								LOG.error(e.getMessage(), e);
								AppUtils.showToast(context.getString(R.string.problema_adicionar_musica_repertorio), context);
							}
						} else {
							AppUtils.showToast(String.format(context.getString(R.string.repertorio_existente), nomeArquivo), context);
							dialog.cancel();
							AppUtils.criarRepertorio(song, chordSource, context);
						}
					} catch (Exception e) {
						LOG.error(e.getMessage(), e);
						AppUtils.showToast(context.getString(R.string.problema_salvar_novo_repertorio), context);
					}
				}
			});

			alert.setNegativeButton(context.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});

			alert.show();
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * Same dialog flow through the app.data DAOs. The song is loaded by musicId for the first
	 * entry, and nomeMusica is used only in the toasts.
	 */
	public static void criarRepertorio(final Integer musicId, final String nomeMusica, final AppCompatActivity context) {
		try {
			if (!SubscriptionManager.getInstance().isRecentlyVerified() && AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
				// Verificar se ainda é possivel criar repertorios
				if (!AppUtils.canAddRepertory(context)) {
					// Se não conseguir, mostrar uma mensagem
					String mensagem = context.getString(R.string.mensagem_limite_funcionalidade_atingido);
					AssinaturaDialog.mostrar(mensagem, false, DialogType.mensagem_limite_funcionalidade, context.getSupportFragmentManager());
					return;
				}
			}

			androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(context);
			alert.setTitle(context.getString(R.string.digitar_nome));
			alert.setCancelable(false);

			final EditText input = new EditText(context);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			alert.setView(input);

			alert.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int whichButton) {
					try {
						RepertorioDao repertorioOrdererAccessor = new RepertorioDao(context);
						//Cria o repertório com o nome digitado
						String nomeArquivo = input.getText().toString();
						if (nomeArquivo.trim().equals("")) {
							AppUtils.showToast(context.getString(R.string.digitar_nome_repertorio), context);
							dialog.cancel();
							AppUtils.criarRepertorio(musicId, nomeMusica, context);
							return;
						}

						boolean existeNome = repertorioOrdererAccessor.exists(nomeArquivo.toUpperCase());
						if (!existeNome) {
							Repertorio repertorio = new Repertorio();
							repertorio.setName(nomeArquivo);
							repertorioOrdererAccessor.insert(repertorio);
							ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_repertorio);
							AppUtils.showToast(String.format(context.getString(R.string.repertorio_criado), nomeArquivo), context);

							//Adiciona a música ao repertório
							try {
								RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(context);
								MusicaDao musicaDao = new MusicaDao(context);
								RepertorioMusica repertorioMusica = new RepertorioMusica(null, repertorio, musicaDao.findById(musicId), 0);
								repertorioMusicaDao.insert(repertorioMusica);
								AppUtils.showToast(String.format(context.getString(R.string.musica_adicionada_repertorio), nomeMusica, nomeArquivo), context);
							} catch (Exception e) {
								LOG.error(e.getMessage(), e);
								AppUtils.showToast(context.getString(R.string.problema_adicionar_musica_repertorio), context);
							}
						} else {
							AppUtils.showToast(String.format(context.getString(R.string.repertorio_existente), nomeArquivo), context);
							dialog.cancel();
							AppUtils.criarRepertorio(musicId, nomeMusica, context);
						}
					} catch (Exception e) {
						LOG.error(e.getMessage(), e);
						AppUtils.showToast(context.getString(R.string.problema_salvar_novo_repertorio), context);
					}
				}
			});

			alert.setNegativeButton(context.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});

			alert.show();
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * Compares the first signing certificate, as a char string, with myCertSignat moved down one
	 * code unit per character. A mismatch or any exception ends the process at once. myCertSignat
	 * must therefore be the expected signature with every character moved up by one, as
	 * shiftCharsForward produces.
	 */
	public static void verifySignature(Context context, String myCertSignat) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);

			String send = packageInfo.signatures[0].toCharsString();
			String rev = shiftCharsBackward(myCertSignat);

			if (!send.equals(rev)) {
				//Finaliza a aplicação
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			//Finaliza a aplicação
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Returns local midnight at the start of today, moved back one year.
	 */
	public static Date getDateOffset() {
		Date hoje;
		Date toleranceDate;

		hoje = new Date();
		hoje = DateUtils.truncate(hoje, Calendar.DATE);
		toleranceDate = DateUtils.addYears(hoje, -1);

		return toleranceDate;
	}

	/**
	 * Example: Bdim, and B followed by an ordinal indicator, both become B followed by the degree
	 * sign. A null chord throws.
	 */
	public static String normalizeDegreeSymbol(String cifra) {
		//Apenas por garantia verificar se não tem algum "ordinal indication" sendo usado no lugar do "degree symbol"
		return cifra.replace("\u00ba", "\u00b0").replace("dim", "\u00b0");    //Se não achar a cifra diminuta, poderá ser por causa do dim ou por causa de um U+00BA - o que estiver vindo do BD
	}

	/**
	 * Removes every CR and LF anywhere in the text, not only at the ends, then trims, so A, CR,
	 * LF, B gives AB. A null input is logged and gives null.
	 */
	public static String removeLineBreaks(String chordLine) {
		try {
			String texto2 = chordLine.replace("\n", "").replace("\r", "").trim();
			return texto2;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Names the current instrument from string resources. An instrument outside the four cases
	 * gives null, and a null current value throws in the switch and is logged, also giving null.
	 */
	public static String getInstrumentName(Context context) {
		try {
			String instrumento;
			switch (CurrentHolder.getCurrent()) {
				case cavaco:
					instrumento = context.getString(R.string.cavaco);
					break;
				case teclado:
					instrumento = context.getString(R.string.teclado);
					break;
				case ukulele:
					instrumento = context.getString(R.string.ukulele);
					break;
				case violao:
					instrumento = context.getString(R.string.violao);
					break;
				default:
					instrumento = null;
					break;
			}
			return instrumento;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Reads the int versionCode field; getVersionCodeCompat reads the long form through
	 * PackageInfoCompat. A lookup error is logged and gives null.
	 */
	public static Integer getVersionCode(Context context) {
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					context.getPackageName(), 0);
			return info.versionCode;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Shallow copy in the same order; a null list throws.
	 */
	public static List<NoteName> copyNoteList(List<NoteName> nomesNotas) {
		List<NoteName> r = null;
		r = new ArrayList<>(nomesNotas.size());
		for (NoteName n : nomesNotas) {
			r.add(n);
		}
		return r;
	}

	/**
	 * Insere entre um item e outro, itens com o tipo ad
	 */
	public static List<ListItem> insertAds(List<ListItem> lista, int quantidade) {
		// Puts an ad item after every quantidade items and a large ad at the end. The bound is
		// checked against the growing list. Example: 5 items with quantidade 2 give a, b, ad, c,
		// d, ad, e and the large ad; 4 items give a, b, ad, c, d and the large ad. A null or empty
		// list is returned as is, without the large ad. quantidade must be at least 1.
		try {
			if (lista == null || lista.size() == 0) {
				return lista;
			}
			List<ListItem> novaLista = new ArrayList<>(lista);
			int limite = quantidade;
			for (int i = limite; i < novaLista.size(); i += quantidade + 1) {
				TypedItem ad = new TypedItem(FeedItemType.ad);
				novaLista.add(i, ad);
			}
			ListItem i = new TypedItem(FeedItemType.ad_grande);
			novaLista.add(i);
			return novaLista;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * iBinder is the window token of a view in the focused window.
	 */
	public static void hideKeyboard(IBinder iBinder, Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(iBinder, 0);
	}

	/**
	 * Compares with a default-locale Collator at PRIMARY strength, which ignores accents and case.
	 * Ávila and AVILA compare equal, and Ávila sorts before Beto. A new Collator is made on each
	 * call.
	 */
	public static int compareAccentInsensitive(String s1, String s2) {
		Collator c = Collator.getInstance();
		c.setStrength(Collator.PRIMARY);
		return c.compare(s1.toUpperCase(), s2.toUpperCase());
	}

	/**
	 * Returns the first character for grouping. Accented vowels give their plain capital, ASCII
	 * letters and digits keep their own case, and anything else, such as Ç or a symbol, gives A.
	 * Example: ébano gives E and beto gives b. An empty string throws.
	 */
	public static String getFirstLetterNormalized(String texto) {
		String letra = String.valueOf(texto.charAt(0));
		//Agrupa nas letras corretas caracteres extendidos
		if ("ÂÄÀÁÅÃ".contains(letra.toUpperCase())) {
			letra = "A";
		} else if ("ÊËÈÉ".contains(letra.toUpperCase())) {
			letra = "E";
		} else if ("ÌÍÎÏ".contains(letra.toUpperCase())) {
			letra = "I";
		} else if ("ÒÓÔÕÖ".contains(letra.toUpperCase())) {
			letra = "O";
		} else if ("ÙÚÛÜ".contains(letra.toUpperCase())) {
			letra = "U";
		} else if (!("QWERTYUIOPASDFGHJKLZXCVBNM0123456789").contains(letra.toUpperCase())) {
			letra = "A";
		}
		return letra;
	}

	/**
	 * Records one access for the selected item. Native songs raise the count of the song and its
	 * artist through app.data. An extra song is raised through app.dao, and its artist is raised
	 * by name in app.data when found there, else in app.dao. Artists are raised in app.data by id,
	 * and an extra artist falls back to app.dao when its id is not found natively. Other list
	 * types do nothing.
	 */
	public static void updateNavItem(Integer itemId, ListingType type, Context context) throws Exception {
		app.data.ArtistDao artistAccessor = new app.data.ArtistDao(context);
		MusicaDao songAccessor = new MusicaDao(context);

		if (type == ListingType.musica ||
				type == ListingType.musica_light) {
			Song song1;
			song1 = songAccessor.findById(itemId);
			songAccessor.incrementAcesso(song1);
			Artist artist1 = song1.getArtist();
			//Registra o acesso no Artista
			artistAccessor.incrementAccess(artist1);
		} else if (type == ListingType.musica_extra) {
			MusicDao song2Accessor = new MusicDao(context);
			Song song2;
			Artist artist2;
			song2 = song2Accessor.findById(itemId);
			song2Accessor.incrementAccess(song2);
			artist2 = artistAccessor.findByName(song2.getArtist().getName());
			if (artist2 != null) {
				//Registra o acesso no Artista
				artistAccessor.incrementAccess(artist2);
			} else {
				app.dao.ArtistDao artistAccessor2 = new app.dao.ArtistDao(context);
				artistAccessor2.incrementAccessCount(song2.getArtist());
			}
		} else if (type == ListingType.artista ||
				type == ListingType.artista_light) //Registra o acesso no Artista
		{
			artistAccessor.incrementAccess(artistAccessor.findById(itemId));
		} else if (type == ListingType.artista_extra) //Registra o acesso no Artista, existente na outra base de dados
		{
			//Se o item selecionado está na base de dados principal
			Artist artist1 = artistAccessor.findById(itemId);
			if (artist1 != null) {
				artistAccessor.incrementAccess(artist1);
			} else {
				//Senão procura na base secundária
				app.dao.ArtistDao artistAccessor2 = new app.dao.ArtistDao(context);
				artistAccessor2.incrementAccessCount(artistAccessor2.getArtistById(itemId));
			}
		}
	}

	/**
	 * Shares a native song's chord text as plain text. The archive password is FileHelper.hash of
	 * buildKeyString() followed by the artist name moved up one code unit per character, so it
	 * depends on the artist name as stored. Bold tags are removed and the text normalized before
	 * the footer is appended.
	 */
	public static void shareSong(Integer musicId, Context context) throws Exception {
		Intent share = new Intent(Intent.ACTION_SEND);
		MusicaDao songAccessor = new MusicaDao(context);

		Song song = songAccessor.findById(musicId);
		String songName = song.getName();
		String authorName = song.getArtist().getName();
		String password = FileHelper.hash(AppUtils.buildKeyString() + AppUtils.shiftCharsForward(authorName));
		String chordSheet = AppUtils.loadChordText(musicId, password, context);

		chordSheet = AppUtils.normalizeText(AppUtils.stripBoldTags(chordSheet));
		String message = System.getProperty("line.separator") + "* Enviado via Cifras offLine. Disponível em:";
		message += System.getProperty("line.separator") + " - " + context.getString(R.string.link_cifrasoffline_light);

		share.setType("text/plain");

		share.putExtra(android.content.Intent.EXTRA_SUBJECT, songName + " - " + authorName);
		share.putExtra(android.content.Intent.EXTRA_TEXT, System.getProperty("line.separator") + chordSheet + message);

		context.startActivity(Intent.createChooser(share, "Share via"));
	}

	/**
	 * Returns the cap for a capped list type: the same SettingsStore counts as
	 * isWithinFavoriteLimit, plus getLyricCount for repertory songs. Other types and errors give
	 * null.
	 */
	public static Integer getLimitForType(ListingType type) {
		try {
			if (type == ListingType.favorito_artista || type == ListingType.favorito_artista_extra) {
				return SettingsStore.getSongCount();
			} else if (type == ListingType.favorito_musica || type == ListingType.favorito_musica_extra) {
				return SettingsStore.getArtistCount();
			} else if (type == ListingType.repertorio) {
				return SettingsStore.getChordCount();
			} else if (type == ListingType.repertorio_musica || type == ListingType.repertorio_musica_extra) {
				return SettingsStore.getLyricCount();
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Reads the stream as UTF-8 in 1024-character chunks until read returns -1. The stream is not
	 * closed here, since the caller owns it.
	 */
	public static String readStreamAsString(InputStream input) throws IOException {
		int bufferSize = 1024;
		char[] buffer = new char[bufferSize];
		StringBuilder out = new StringBuilder();

		// Since we handle the conversion of bytes to string ourselves, we require
		// that an encoding be provided.
		Reader reader = new InputStreamReader(input, "UTF-8");

		for (int numRead; (numRead = reader.read(buffer, 0, buffer.length)) >= 0; ) {
			out.append(buffer, 0, numRead);
		}

		return out.toString();
	}

	/**
	 * Shares chord text the caller already has, without reading the archive; the song is looked up
	 * only for its name and artist.
	 */
	public static void shareSongText(Integer musicId, String chordSheet, Context context) throws Exception {
		Intent share = new Intent(Intent.ACTION_SEND);
		MusicaDao songAccessor = new MusicaDao(context);
		Song song = songAccessor.findById(musicId);
		String songName = song.getName();
		String authorName = song.getArtist().getName();

		chordSheet = AppUtils.normalizeText(AppUtils.stripBoldTags(chordSheet));
		String message = System.getProperty("line.separator") + context.getString(R.string.enviado_via_cifrasoffline);
		message += System.getProperty("line.separator") + " - " + context.getString(R.string.link_cifrasoffline_light);

		share.setType("text/plain");

		share.putExtra(android.content.Intent.EXTRA_SUBJECT, songName + " - " + authorName);
		share.putExtra(android.content.Intent.EXTRA_TEXT, System.getProperty("line.separator") + chordSheet + message);

		context.startActivity(Intent.createChooser(share, "Share via"));
	}

	/**
	 * Insere entre um item e outro, itens nulos
	 */
	public static List<TitleItem> insertNullSpacers(List<TitleItem> lista, int quantidade) {
		// Puts null placeholders at the positions insertAds uses, plus one null at the end;
		// removeNullItems takes them out again. Example: 5 items with quantidade 2 give a, b,
		// null, c, d, null, e, null.
		try {
			if (lista == null || lista.size() == 0) {
				return lista;
			}
			List<TitleItem> novaLista = new ArrayList<>(lista);
			int limite = quantidade;
			for (int i = limite; i < novaLista.size(); i += quantidade + 1) {
				TitleItem nullItem = null;
				novaLista.add(i, nullItem);
			}
			TitleItem i = null;
			novaLista.add(i);
			return novaLista;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * True only when date is strictly after now; null gives false.
	 */
	public static boolean isDateInFuture(Date date) {
		try {
			Date today = Calendar.getInstance().getTime();
			if (date != null) {
				return today.before(date);
			}
			return false;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Shares a chord sheet under a header: artist, song and a blank line, then the key when set,
	 * the capo when not 0, and the tuning when it differs from standard E A D G B E. The text
	 * comes from loadChordTextByType with the same password scheme as shareSong. A chordSource
	 * other than nativa or extra leaves chord null, so reading it throws.
	 */
	public static void shareChordSheet(Integer musicId, BaseType chordSource, Context context) throws Exception {
		Intent share = new Intent(Intent.ACTION_SEND);
		Song song = null;
		Chord chord = null;
		//Carrega o txt
		if (chordSource == BaseType.nativa) {
			//Load from first database
			MusicaDao songAccessor = new MusicaDao(context);
			app.data.ChordDao chordAccessor = new app.data.ChordDao(context);
			song = songAccessor.findById(musicId);
			chord = chordAccessor.loadChord(song);
		} else if (chordSource == BaseType.extra) {
			//Load from secondary database
			MusicDao songAccessor = new MusicDao(context);
			app.dao.ChordDao chordAccessor = new app.dao.ChordDao(context);
			song = songAccessor.findById(musicId);
			chord = chordAccessor.getChordByMusic(song);
		}

		String tom = chord.getKey();
		int capo = chord.getCapo();
		String afinacao = chord.getTuning();

		String songName = song.getName();
		String authorName = song.getArtist().getName();
		String message = authorName + System.getProperty("line.separator");
		message += songName + System.getProperty("line.separator") + System.getProperty("line.separator");

		if (tom != null) {
			message += String.format(context.getString(R.string.tom_2_pontos), tom) + System.getProperty("line.separator");
		}
		if (capo != 0) {
			message += String.format(context.getString(R.string.capo_2_pontos), capo) + System.getProperty("line.separator");
		}
		if (afinacao != null) {
			if (!afinacao.equals("E A D G B E")) {
				message += String.format(context.getString(R.string.afinacao_2_pontos), afinacao) + System.getProperty("line.separator");
			}
		}
		String password = FileHelper.hash(AppUtils.buildKeyString() + AppUtils.shiftCharsForward(authorName));
		String chordSheet = AppUtils.loadChordTextByType(musicId, chordSource, password, context);

		chordSheet = AppUtils.normalizeText(AppUtils.stripBoldTags(chordSheet));
		String footer = System.getProperty("line.separator") + "* Enviado via Cifras offLine. Disponível em:";
		footer += System.getProperty("line.separator") + " - " + context.getString(R.string.link_cifrasoffline_light);
		footer += System.getProperty("line.separator") + " - " + context.getString(R.string.link_cifrasoffline);

		share.setType("text/plain");

		share.putExtra(android.content.Intent.EXTRA_SUBJECT, songName + " - " + authorName);
		share.putExtra(android.content.Intent.EXTRA_TEXT, message + System.getProperty("line.separator") + chordSheet + footer);

		context.startActivity(Intent.createChooser(share, "Share via"));
	}

	/**
	 * The twelve notes in rising semitone order from C, all named with sharps; countNotesBetween
	 * and transposeNote walk this order.
	 */
	public static NoteCycle<NoteName> getAllNotes() {
		NoteCycle<NoteName> nomesNotas = new NoteCycle<>();
		nomesNotas.add(NoteName.C);
		nomesNotas.add(NoteName.C_sustenido);
		nomesNotas.add(NoteName.D);
		nomesNotas.add(NoteName.D_sustenido);
		nomesNotas.add(NoteName.E);
		nomesNotas.add(NoteName.F);
		nomesNotas.add(NoteName.F_sustenido);
		nomesNotas.add(NoteName.G);
		nomesNotas.add(NoteName.G_sustenido);
		nomesNotas.add(NoteName.A);
		nomesNotas.add(NoteName.A_sustenido);
		nomesNotas.add(NoteName.B);
		return nomesNotas;
	}

	/**
	 * True when the extension is coff in any case: Song.COFF gives true and song.coff.bak gives
	 * false. A null name throws.
	 */
	public static boolean hasCoffExtension(String nomeCifra) {
		//Verifica se o arquivo é .COFF
		String extensao = FilenameUtils.getExtension(nomeCifra);
		if (extensao.toLowerCase().equals("coff")) {
			return true;
		}
		return false;
	}

	/**
	 * Shares text the caller supplies; the song is read from the database that chordSource names,
	 * only for the subject line. Any other source leaves the name and artist empty.
	 */
	public static void shareChordText(Integer musicId, BaseType chordSource, String chordSheet, Context context) throws Exception {
		Intent share = new Intent(Intent.ACTION_SEND);
		String songName = "";
		String authorName = "";
		Song song = null;
		if (chordSource == BaseType.nativa) {
			MusicaDao songAccessor = new MusicaDao(context);
			song = songAccessor.findById(musicId);
			songName = song.getName();
			authorName = song.getArtist().getName();
		} else if (chordSource == BaseType.extra) {
			MusicDao songAccessor2 = new MusicDao(context);
			song = songAccessor2.findById(musicId);
			songName = song.getName();
			authorName = song.getArtist().getName();
		}

		chordSheet = AppUtils.normalizeText(AppUtils.stripBoldTags(chordSheet));
		String message = System.getProperty("line.separator") + context.getString(R.string.enviado_via_cifrasoffline);
		message += System.getProperty("line.separator") + " - " + context.getString(R.string.link_cifrasoffline_light);
		message += System.getProperty("line.separator") + " - " + context.getString(R.string.link_cifrasoffline);

		share.setType("text/plain");

		share.putExtra(android.content.Intent.EXTRA_SUBJECT, songName + " - " + authorName);
		share.putExtra(android.content.Intent.EXTRA_TEXT, System.getProperty("line.separator") + chordSheet + message);

		context.startActivity(Intent.createChooser(share, "Share via"));
	}

	/**
	 * Only the five sharp notes; isSharpNote tests membership here.
	 */
	public static NoteCycle<NoteName> getSharpNotes() {
		NoteCycle<NoteName> nomesNotas = new NoteCycle<>();
		nomesNotas.add(NoteName.C_sustenido);
		nomesNotas.add(NoteName.D_sustenido);
		nomesNotas.add(NoteName.F_sustenido);
		nomesNotas.add(NoteName.G_sustenido);
		nomesNotas.add(NoteName.A_sustenido);
		return nomesNotas;
	}

	/**
	 * Case-sensitive, so only the lowercase opening bold tag counts.
	 */
	public static boolean containsBoldTag(String texto) {
		if (texto.contains("<b>")) {
			return true;
		}
		return false;
	}

	/**
	 * Starts the home activity class held by the current session; errors are logged.
	 */
	public static void openMainActivity(Context context) {
		try {
			context.startActivity(new Intent(context, SessionHolder.getInstance().getSession().getHomeActivity()));
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * Counts how many D characters fit across the screen width minus 40 dp, measured with the
	 * TextView's own paint. Example: at 20 px per D with 700 px to spare, it gives 35. A usable
	 * width of zero or less gives 0.
	 */
	public static Integer countFittingChars(TextView chordText, Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point p = new Point();
		AppUtils.getDisplaySize(display, p);
		float padding = dpToPixels(40);
		float largura = (p.x - padding);
		int c = 0;
		boolean pronto = false;
		String texto = "";
		do {
			texto += "D";
			float tamTexto = chordText.getPaint().measureText(texto);
			//Se a string medida não cabe mais na tela
			if (tamTexto > largura) {
				pronto = true;
			} else {
				c++;
			}
		} while (!pronto);

		return c;
	}

	/**
	 * A line counts as a chord or tab line when it has a bar, a double dash, or a dash followed by
	 * a digit from 0 to 5. Example: e|--3--| counts and well-known does not; a dash followed by 6
	 * to 9 alone does not count.
	 */
	public static boolean isChordLine(String linha) {
		if (linha.contains("|")) {
			return true;
		} else if (linha.contains("--")) {
			return true;
		} else if (linha.contains("-0")) {
			return true;
		} else if (linha.contains("-1")) {
			return true;
		} else if (linha.contains("-2")) {
			return true;
		} else if (linha.contains("-3")) {
			return true;
		} else if (linha.contains("-4")) {
			return true;
		} else if (linha.contains("-5")) {
			return true;
		}
		return false;
	}

	/**
	 * Scales by xdpi over 160, the physical horizontal density, and rounds: at xdpi 320, 10 dp
	 * gives 20 px. dpToPixels uses the logical density instead, so the two can differ.
	 */
	public static int dpToPx(int dp) {
		Resources r = Resources.getSystem();
		float ppi = r.getDisplayMetrics().xdpi;
		int px = Math.round(dp * (ppi / 160f));
		return px;
	}

	/**
	 * Moves each chord in nomesAcordes up or down one semitone on a twelve-note scale starting at
	 * A. Going up, G# wraps to A; going down, A wraps to G#. It uses the same marker scheme as
	 * buildTransposeMap, so a new name is not replaced again. Example: Bb7 with maisMeioTom is
	 * read as A# and becomes B7.
	 */
	public static HashMap<String, String> buildHalfStepTransposeMap(List<String> nomesAcordes, KeyShift keyShift) {
		HashMap<String, String> map = new HashMap<>();
		List<String> notas = new ArrayList<>();
		notas.add("A");
		notas.add("A#");
		notas.add("B");
		notas.add("C");
		notas.add("C#");
		notas.add("D");
		notas.add("D#");
		notas.add("E");
		notas.add("F");
		notas.add("F#");
		notas.add("G");
		notas.add("G#");

		for (String acorde : nomesAcordes) {
			List<String> nomes = AppUtils.splitChordNames(acorde);
			List<String> novosNomes = new ArrayList<>();
			List<String> nomesNotas = convertFlatsToSharps(nomes);
			String cifraTransposta = acorde;

			//Substitui a nota por um marcador
			String separador = "";
			for (int i = 0; i < nomes.size(); i++) {
				separador = "_";
				for (int j = 0; j <= i; j++) {
					separador += "0";
				}
				separador += "_";

				novosNomes.add(separador);

				cifraTransposta = cifraTransposta.replace(nomes.get(i), separador);
			}

			String notaCifra = "";
			if (keyShift == KeyShift.maisMeioTom) {
				for (int i = 0; i < nomes.size(); i++) {
					String nota = novosNomes.get(i);
					int indice = notas.indexOf(nomesNotas.get(i));

					//Substitui o marcador pela nota +1/2 tom
					if (indice < notas.size() - 1) {
						notaCifra = notas.get(indice + 1);
					} else if (indice == notas.size() - 1) {
						notaCifra = notas.get(0);
					}
					cifraTransposta = cifraTransposta.replace(nota, notaCifra);
				}
			} else if (keyShift == KeyShift.menosMeioTom) {
				for (int i = 0; i < nomes.size(); i++) {
					String nota = novosNomes.get(i);
					int indice = notas.indexOf(nomesNotas.get(i));

					//Substitui o marcador pela nota -1/2 tom
					if (indice > 0) {
						notaCifra = notas.get(indice - 1);
					} else if (indice == 0) {
						notaCifra = notas.get(notas.size() - 1);
					}
					cifraTransposta = cifraTransposta.replace(nota, notaCifra);
				}
			}
			map.put(acorde, cifraTransposta);
		}
		return map;
	}

	/**
	 * True for the extension dcoff in any case; hasCoffExtension gives false for such names.
	 */
	public static boolean hasDcoffExtension(String nomeArquivo) {
		//Verifica se o arquivo é .DCOFF
		String extensao = FilenameUtils.getExtension(nomeArquivo);
		if (extensao.toLowerCase().equals("dcoff")) {
			return true;
		}
		return false;
	}

	/**
	 * Inverse of dpToPx: divides by xdpi over 160 and rounds.
	 */
	public static int pxToDp(int px) {
		Resources r = Resources.getSystem();
		float ppi = r.getDisplayMetrics().xdpi;
		int dp = Math.round(px / (ppi / 160f));
		return dp;
	}

	/**
	 * Loads the song from the database that chordSource names; any other source gives null.
	 */
	public static Song getSongByType(Integer idCifra, BaseType chordSource, Context context) throws Exception {
		Song musica = null;
		if (chordSource == BaseType.nativa) {
			MusicaDao musicaAccessor = new MusicaDao(context);
			musica = musicaAccessor.findById(idCifra);
		} else if (chordSource == BaseType.extra) {
			MusicDao musicaAccessor = new MusicDao(context);
			musica = musicaAccessor.findById(idCifra);
		}
		return musica;
	}

	/**
	 * True for ldpi, mdpi and every density not listed. Only hdpi (240) and xhdpi (320) give
	 * false, so 480 dpi also counts as low here.
	 */
	public static boolean isLowDensityScreen(Context context) {
		int dm = context.getResources().getDisplayMetrics().densityDpi;
		switch (dm) {
			case DisplayMetrics.DENSITY_LOW:        //120
			case DisplayMetrics.DENSITY_MEDIUM:        //160
				return true;
			case DisplayMetrics.DENSITY_HIGH:        //240
			case DisplayMetrics.DENSITY_XHIGH:            //320
				return false;
			default:
				return true;
		}
	}

	public static String normalizeText(String generic) {
		return TextNormalizer.normalize(generic);
	}

	/**
	 * Finds a song by artist and song name and returns it with its source as a pair of Song and
	 * BaseType, or null when the artist is not found. LIGHT looks only in the native database.
	 * FULL tries the extra database first and falls back to native when the artist or song is
	 * missing there. The first element is whatever the song lookup returns.
	 */
	public static List<Object> findSongWithType(String artistName, String songName, Context context) throws Exception {
		List<Object> resultado = null;

		app.data.ArtistDao artistAccessor1 = new app.data.ArtistDao(context);
		MusicaDao songAccessor1 = new MusicaDao(context);

		if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
			Artist artista1 = artistAccessor1.findByName(artistName);
			if (artista1 != null) {
				resultado = new ArrayList<>();
				resultado.add(songAccessor1.findByNameAndArtista(songName, artista1.getId()));
				resultado.add(BaseType.nativa);
			}
		} else if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
			//Tenta música extra, se não achar tenta música nativa
			MusicDao songAccessor2 = new MusicDao(context);
			app.dao.ArtistDao artistAccessor2 = new app.dao.ArtistDao(context);
			Artist artista2 = artistAccessor2.getArtistByName(artistName);
			if (artista2 != null) {
				Song musica2 = songAccessor2.findByNameAndArtist(songName, artista2.getId());
				if (musica2 != null) {
					resultado = new ArrayList<>();
					resultado.add(musica2);
					resultado.add(BaseType.extra);
				} else {
					//Tenta música nativa
					Artist artista1 = artistAccessor1.findByName(artistName);
					if (artista1 != null) {
						resultado = new ArrayList<>();
						resultado.add(songAccessor1.findByNameAndArtista(songName, artista1.getId()));
						resultado.add(BaseType.nativa);
					}
				}
			} else {
				//Tenta música nativa
				Artist artista1 = artistAccessor1.findByName(artistName);
				if (artista1 != null) {
					resultado = new ArrayList<>();
					resultado.add(songAccessor1.findByNameAndArtista(songName, artista1.getId()));
					resultado.add(BaseType.nativa);
				}
			}
		}
		return resultado;
	}

	/**
	 * True only for a connected active network; a network that is still connecting gives false,
	 * unlike isNetworkAvailable.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if (ni == null) {
			// There are no active networks.
			return false;
		} else {
			return ni.isConnected();
		}
	}

	/**
	 * Copies a file, or a folder tree by recursing into each child. mkdir makes only the last
	 * folder, so the parent of out must exist. Files are copied in 1 KB chunks, and
	 * try-with-resources closes both streams.
	 */
	public static void copyFileOrDirectory(File in, File out, Context context) throws IOException {
		if (in.isDirectory()) {
			if (!out.exists()) {
				out.mkdir();
			}
			String[] children = in.list();
			for (int i = 0; i < in.listFiles().length; i++) {
				copyFileOrDirectory(new File(in, children[i]), new File(out, children[i]), context);
			}
		} else {
			try (InputStream input = new FileInputStream(in);
				 OutputStream output = new FileOutputStream(out)) {
				byte[] buffer = new byte[1024];
				int size = 0;
				while ((size = input.read(buffer)) > 0) {
					output.write(buffer, 0, size);
				}
			}
		}
	}

	/**
	 * Builds a song list from favorites and extras. Each favorite is replaced in place by the
	 * first extra with the same name, ignoring case and artist; that extra is marked 8 and used
	 * up. A favorite with no match stays, marked 7. Remaining extras go before the first item
	 * whose uppercased title sorts after theirs. The subtitle is the artist name, formatted
	 * through the nome_artista string.
	 */
	public static List<TitleItem> buildSortedArtistNav(List<Song> listaFavoritos, List<Song> listaExtra, ListingType navTypeFavorito, ListingType navTypeExtra, Context context) {
		List<Song> favoritos = new ArrayList<>();
		List<Song> extras = new ArrayList<>();
		if (listaFavoritos != null) {
			favoritos.addAll(listaFavoritos);
		}
		if (listaExtra != null) {
			extras.addAll(listaExtra);
		}

		List<TitleItem> navItems = new ArrayList<>();

		//Insere nos primeiros lugares as músicas favoritas
		for (Song favorito : favoritos) {
			boolean conflito = false;
			for (int i = 0; !conflito && i < extras.size(); i++) {
				Song extra = extras.get(i);
				if (favorito.getName().equalsIgnoreCase(extra.getName())) {
					//Se houver duplicação de nomes, insere a versão extra
					navItems.add(new TitleItem(8, extra.getName(), String.format(context.getString(R.string.nome_artista), extra.getArtist().getName()), navTypeExtra, extra.getId()));
					extras.remove(extra);
					conflito = true;
				}
			}
			//Se não houver conflito, insere a versão favorita
			if (!conflito) {
				navItems.add(new TitleItem(7, favorito.getName(), String.format(context.getString(R.string.nome_artista), favorito.getArtist().getName()), navTypeFavorito, favorito.getId()));
			}
		}

		//Insere as músicas extras
		while (extras.size() > 0) {
			Song extra = extras.get(0);
			boolean inserido = false;
			for (int i = 0; !inserido && i < navItems.size(); i++) {
				if (extra.getName().toUpperCase().compareTo(navItems.get(i).getTitle().toUpperCase()) < 0) {
					inserido = true;
					navItems.add(i, new TitleItem(8, extra.getName(), String.format(context.getString(R.string.nome_artista), extra.getArtist().getName()), navTypeExtra, extra.getId()));
				}
			}
			if (!inserido) {
				navItems.add(new TitleItem(8, extra.getName(), String.format(context.getString(R.string.nome_artista), extra.getArtist().getName()), navTypeExtra, extra.getId()));
			}
			extras.remove(0);
		}
		return navItems;
	}

	public static boolean isSharpNote(NoteName nota) {
		//Verifica se a nota é sustenida
		if (getSharpNotes().contains(nota)) {
			return true;
		}
		return false;
	}

	/**
	 * Copies oldPath + fileName to newPath + fileName by plain concatenation, so both paths need a
	 * trailing separator: /a/, x.txt and /b/ copy /a/x.txt to /b/x.txt. The target folder is
	 * created if missing, and any failure is logged and gives false.
	 */
	public static boolean copyFile(String oldPath, String fileName, String newPath) {
		try {
			File dir = new File(newPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			try (InputStream in = new FileInputStream(oldPath + fileName);
				 OutputStream out = new FileOutputStream(newPath + fileName)) {
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}

				// write the output file
				out.flush();
			}
			return true;
		} catch (FileNotFoundException fnfe1) {
			LOG.error(fnfe1.getMessage(), fnfe1);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Turns remote Musica records into items marked 7, with the artist name as subtitle, keyed by
	 * getCodigo().
	 */
	public static List<TitleItem> toNavItemsFromSongs(List<Musica> musicas, ListingType type, Context context) {
		List<TitleItem> navItens = new ArrayList<>();
		//Monta a lista de músicas
		for (Musica m : musicas) {
			navItens.add(new TitleItem(7, m.getNome(), String.format(context.getString(R.string.nome_artista), m.getArtista().getNome()), type, m.getCodigo()));
		}
		return navItens;
	}

	/**
	 * True when the extension is txt in any case.
	 */
	public static boolean hasTxtExtension(String nomeCifra) {
		//Verifica se o arquivo é .TXT
		String extensao = FilenameUtils.getExtension(nomeCifra);
		if (extensao.toLowerCase().equals("txt")) {
			return true;
		}
		return false;
	}

	/**
	 * Appends the text to cifra.txt in the external cache folder, so repeated calls add to the
	 * same file. Each newline-separated line is written with println, empty lines included. A last
	 * line without a newline is still written, and a trailing newline adds no extra blank line. An
	 * IOException is logged and gives null.
	 */
	public static File writeTextToFile(String chordText) {
		try {
			String fileName = "cifra.txt";
			File myFile = new File(SettingsStore.getExternalCachePath(ApplicationCifrasOffline.getAppContext()) + fileName);
			FileWriter fw = new FileWriter(myFile, true); // true=append
			PrintWriter pw = new PrintWriter(fw);
			String line = "";
			for (int i = 0; i < chordText.length(); i++) {
				if (chordText.charAt(i) != '\n') {
					line += chordText.charAt(i);
				} else {
					pw.println(line);
					line = "";
				}
			}
			if (!line.equals("")) {
				pw.println(line);
			}
			pw.close();
			fw.close();
			return myFile;
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Same as toNavItemsFromSongs for the local Song model, keyed by getId().
	 */
	public static List<TitleItem> toNavItemsFromSongList(List<Song> songs, ListingType type, Context context) {
		List<TitleItem> navItens = new ArrayList<>();
		//Monta a lista de músicas
		for (Song song : songs) {
			navItens.add(new TitleItem(7, song.getName(), String.format(context.getString(R.string.nome_artista), song.getArtist().getName()), type, song.getId()));
		}
		return navItens;
	}

	/**
	 * Fills p in place by calling Display.getSize through reflection; if that fails, it falls back
	 * to the older getWidth and getHeight.
	 */
	private static void getDisplaySize(Display display, Point p) {
		try {
			java.lang.reflect.Method mGetRawH = Display.class.getMethod("getSize", Class.forName("android.graphics.Point"));
			mGetRawH.invoke(display, p);
		} catch (Exception e) {
			//Caso erro ao capturar o tamanho do device
			p.x = display.getWidth();
			p.y = display.getHeight();
		}
	}

	/**
	 * Deletes children before their folder, because a folder must be empty to be deleted; failed
	 * deletes are not reported.
	 */
	public static void deleteRecursively(File f) {
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				deleteRecursively(c);
			}
		}
		f.delete();
	}

	/**
	 * Picks at most five songs for a recent list. Here a favorite is dropped when an extra has the
	 * same name and artist, ignoring case, so the extra copy stays. When exactly five favorites
	 * remain, extras never accessed are dropped. The rest are ordered by DescendingRankComparator,
	 * cut to five and sorted by NameComparator. Favorites are marked 7 and extras 8.
	 */
	public static List<TitleItem> buildRecentSongNav(List<Song> listaFavoritos, List<Song> listaExtra, ListingType navTypeFavorito, ListingType navTypeExtra, Context context) {
		List<Song> favoritos = new ArrayList<>();
		List<Song> extras = new ArrayList<>();
		if (listaFavoritos != null) {
			favoritos.addAll(listaFavoritos);
		}
		if (listaExtra != null) {
			extras.addAll(listaExtra);
			for (int j = 0; j < favoritos.size(); j++) {
				Song favorito = favoritos.get(j);
				boolean removeu = false;
				for (int i = 0; !removeu && i < extras.size(); i++) {
					//Remove as músicas favoritas que estão repetidas na lista extra
					if (extras.get(i).getName().equalsIgnoreCase(favorito.getName()) && extras.get(i).getArtist().getName().equalsIgnoreCase(favorito.getArtist().getName())) {
						// j steps back because the removal shifts the next favorite into index j.
						favoritos.remove(favorito);
						j--;
						removeu = true;
					}
				}
			}
		}
		//Se tiver 5 músicas favoritas, exclui as extras com Count == 0
		if (favoritos.size() == 5) {
			for (int i = 0; i < extras.size(); i++) {
				Song extra = extras.get(i);
				if (extra.getAccess() == 0) {
					extras.remove(i);
					i--;
				}
			}
		}

		List<RankedItem> navItens = new ArrayList<>();
		//Monta a lista somente com os itens mais recentemente acessados
		for (Song favorito : favoritos) {
			navItens.add(new RankedItem(favorito, navTypeFavorito));
		}
		for (Song extra : extras) {
			navItens.add(new RankedItem(extra, navTypeExtra));
		}
		//Ordena, trazendo primeiro os mais acessados
		Collections.sort(navItens, new DescendingRankComparator());
		if (navItens.size() > 5) {
			navItens = navItens.subList(0, 5);
		}
		//Ordena, trazendo de A-Z
		Collections.sort(navItens, new NameComparator());
		List<TitleItem> navItemsSelect = new ArrayList<>();
		for (RankedItem item : navItens) {
			if (item.getListingType() == navTypeFavorito) {
				navItemsSelect.add(new TitleItem(7, item.getSong().getName(), String.format(context.getString(R.string.nome_artista), item.getSong().getArtist().getName()), item.getListingType(), item.getSong().getId()));
			} else if (item.getListingType() == navTypeExtra) {
				navItemsSelect.add(new TitleItem(8, item.getSong().getName(), String.format(context.getString(R.string.nome_artista), item.getSong().getArtist().getName()), item.getListingType(), item.getSong().getId()));
			}
		}
		return navItemsSelect;
	}

	/**
	 * Opens the system document picker for openable files of the given MIME type, and the result
	 * comes back to the activity under result. The flags ask for a read grant that
	 * takePersistableUriPermission can later keep.
	 */
	public static void openDocumentPicker(Uri uri, String type, int result, Activity activity) {
		try {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType(type);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			activity.startActivityForResult(intent, result);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * Multiplies by the logical density and truncates: at density 2.75, 40 dp gives 110 px and 15
	 * dp gives 41.
	 */
	public static int dpToPixels(int dp) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		int px = (int) (dp * displayMetrics.density);
		return px;
	}

	/**
	 * Returns the song name from the database that chordSource names. Any other source gives null,
	 * and a null song throws when read.
	 */
	public static String getSongTitle(Integer chordId, BaseType chordSource, Context context) throws Exception {
		Song musica = null;

		if (chordSource == BaseType.nativa) {
			MusicaDao musicaAccessor = new MusicaDao(context);
			musica = musicaAccessor.findById(chordId);
		} else if (chordSource == BaseType.extra) {
			MusicDao musicaAccessor = new MusicDao(context);
			musica = musicaAccessor.findById(chordId);
		} else {
			return null;
		}
		return musica.getName();
	}

	/**
	 * Reads the whole file and decodes it with the charset that the ICU CharsetDetector guesses.
	 * With no guess, or a charset Java does not support, the platform default is used. Any error
	 * is logged and gives null.
	 */
	public static String readTextFileGuessEncoding(String fileName) {
		String fileContent = null;
		try {
			File file = new File(fileName);
			byte[] buffer = new byte[(int) file.length()];
			DataInputStream f = new DataInputStream(new FileInputStream(file));
			try {
				f.readFully(buffer);
			} finally {
				f.close();
			}

			CharsetMatch match = new CharsetDetector().setText(buffer).detect();
			if (match != null) {
				try {
					fileContent = new String(buffer, match.getName());
				} catch (UnsupportedEncodingException e) {
				}
			}

			if (fileContent == null) {
				fileContent = new String(buffer);
			}
		} catch (Exception ex) {
			LOG.error("Exception in readFileAsStringGuessEncoding(): " + ex);
			ex.printStackTrace();
		}
		return fileContent;
	}

	/**
	 * Modal message box with one OK button that only closes it; neither Back nor a tap outside
	 * closes it.
	 */
	public static void showMessageDialog(String message, String title, Context context) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(message)
					.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			// define um icone
			builder.setIcon(R.drawable.icon48x48);
			// define um titulo para o alerta de dialogo
			builder.setTitle(title);
			//Nao deixa fechar o dialogo clicando fora dele
			builder.setCancelable(false);
			// cria o alerta de dialogo e mostra ele na tela
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Merges song names for one artist from the native and extra databases. A native name matching
	 * an extra name, ignoring case, is replaced by the extra spelling at the native position, and
	 * the unmatched extra names follow. Example: native Alpha and beta with extra BETA and Gamma
	 * give Alpha, BETA, Gamma. The list returned by the extra DAO shrinks in place as matches are
	 * taken.
	 */
	public static List<String> mergeChordLists(String artistName, Context context) throws Exception {
		app.data.ArtistDao artistAccessor1 = new app.data.ArtistDao(context);
		app.dao.ArtistDao artistAccessor2 = new app.dao.ArtistDao(context);
		MusicaDao songAccessor1 = new MusicaDao(context);
		MusicDao songAccessor2 = new MusicDao(context);
		Artist artista1 = artistAccessor1.findByName(artistName);
		Artist artista2 = artistAccessor2.getArtistByName(artistName);
		List<String> cifras1 = new ArrayList<>();
		List<String> cifras2 = new ArrayList<>();
		if (artista1 != null) {
			cifras1 = songAccessor1.findNamesByArtista(artista1);
		}
		if (artista2 != null) {
			cifras2 = songAccessor2.listNamesByArtist(artista2);
		}

		List<String> cifras = new ArrayList<>();
		for (String nome1 : cifras1) {
			boolean inserir = true;
			for (Integer i = 0; inserir && i < cifras2.size(); i++) {
				String nome2 = cifras2.get(i);
				if (nome1.equalsIgnoreCase(nome2)) {
					//Se está repetido, dá prioridade para o nome extra
					cifras.add(nome2);
					cifras2.remove(nome2);
					inserir = false;
				}
			}
			if (inserir) {
				//Se não está repetido
				cifras.add(nome1);
			}
		}
		//Insere o restante, já desconsiderando repetidos
		for (String nome2 : cifras2) {
			cifras.add(nome2);
		}

		return cifras;
	}

	/**
	 * Removes nulls in place. The index advances only past kept items, so a run of nulls is
	 * removed whole.
	 */
	public static void removeNullItems(List<TitleItem> items) {
		try {
			for (int i = 0; i < items.size(); ) {
				TitleItem item = items.get(i);
				if (item == null) {
					items.remove(i);
				} else {
					i++;
				}
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * True only when the path exists; a missing path gives false.
	 */
	public static boolean fileExistsOrDelete(String path, Context context) {
		File f = new File(path);
		if (!f.exists()) {
			f.delete();
			return false;
		}
		return true;
	}

	/**
	 * Finds nota in the getAllNotes cycle and steps up quantidadeRetorno semitones; a count of
	 * zero or less returns nota itself. Example: A up 5 gives D. nota must be one of the twelve
	 * for the search to end.
	 */
	public static NoteName transposeNote(NoteName nota, int quantidadeRetorno) {
		NoteCycle<NoteName> nomesNotas = getAllNotes();

		//Posiciona na nota e avança um determinado número de vezes
		int i = 0;
		boolean parar = false;
		while (!parar) {
			if (nomesNotas.current() == nota) {
				parar = true;
			} else {
				nomesNotas.advance();
			}
		}
		for (i = 0; i < quantidadeRetorno; i++) {
			nomesNotas.advance();
		}
		return nomesNotas.current();
	}

	/**
	 * Removes both ad kinds in place, advancing only past kept items, which undoes insertAds.
	 */
	public static void removeAds(List<ListItem> items) {
		try {
			for (int i = 0; i < items.size(); ) {
				ListItem item = items.get(i);
				if (item.getType() == FeedItemType.ad || item.getType() == FeedItemType.ad_grande) {
					items.remove(i);
				} else {
					i++;
				}
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * True when either database holds any artist, calling the name counters with an empty name and
	 * false. The extra database is checked only in FULL, and errors give false.
	 */
	public static boolean hasSavedData() {
		try {
			app.data.ArtistDao artistAccessor1 = new app.data.ArtistDao(ApplicationCifrasOffline.getAppContext());
			Integer artistas1 = artistAccessor1.countByName("", false);
			if (artistas1 > 0) {
				return true;
			}

			if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
				app.dao.ArtistDao artistAccessor2 = new app.dao.ArtistDao(ApplicationCifrasOffline.getAppContext());
				Integer artistas2 = artistAccessor2.countArtistsByName("", false);
				if (artistas2 > 0) {
					return true;
				}
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Inverse of parseNote, naming each note with sharps; a null note throws in the switch.
	 */
	public static String noteToString(NoteName nota) {
		String str = null;
		switch (nota) {
			case C:
				str = "C";
				break;
			case C_sustenido:
				str = "C#";
				break;
			case D:
				str = "D";
				break;
			case D_sustenido:
				str = "D#";
				break;
			case E:
				str = "E";
				break;
			case F:
				str = "F";
				break;
			case F_sustenido:
				str = "F#";
				break;
			case G:
				str = "G";
				break;
			case G_sustenido:
				str = "G#";
				break;
			case A:
				str = "A";
				break;
			case A_sustenido:
				str = "A#";
				break;
			case B:
				str = "B";
				break;
		}
		return str;
	}

	/**
	 * Removes trailing whitespace, including tabs and line breaks, so abc followed by two spaces
	 * and a CR gives abc.
	 */
	public static String trimTrailingSpaces(final String input) {
		final Matcher matcher = TRAILING_SPACES.matcher(input);
		return matcher.replaceAll("");
	}

	/**
	 * Renders the view at its own wanted size. It is measured with unspecified specs, laid out at
	 * 0, 0 and drawn into its drawing cache, and that bitmap is shown in a new ImageView. The
	 * drawing cache stays enabled on the view afterwards.
	 */
	public static View viewToBitmapView(CanvasView bitmapView, Activity activity) {
		getScreenSize(activity);

		bitmapView.setDrawingCacheEnabled(true);
		bitmapView.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		bitmapView.layout(0, 0, bitmapView.getMeasuredWidth(),
				bitmapView.getMeasuredHeight());

		bitmapView.buildDrawingCache(true);

		Bitmap mBitmap = bitmapView.getDrawingCache();

		ImageView printView = new ImageView(activity);
		printView.setImageBitmap(mBitmap);

		return printView;
	}

	/**
	 * Case-insensitive; only natural and sharp names are known, so a flat such as Bb gives null.
	 */
	public static NoteName parseNote(String nota) {
		if (nota.equalsIgnoreCase("C")) {
			return NoteName.C;
		} else if (nota.equalsIgnoreCase("C#")) {
			return NoteName.C_sustenido;
		} else if (nota.equalsIgnoreCase("D")) {
			return NoteName.D;
		} else if (nota.equalsIgnoreCase("D#")) {
			return NoteName.D_sustenido;
		} else if (nota.equalsIgnoreCase("E")) {
			return NoteName.E;
		} else if (nota.equalsIgnoreCase("F")) {
			return NoteName.F;
		} else if (nota.equalsIgnoreCase("F#")) {
			return NoteName.F_sustenido;
		} else if (nota.equalsIgnoreCase("G")) {
			return NoteName.G;
		} else if (nota.equalsIgnoreCase("G#")) {
			return NoteName.G_sustenido;
		} else if (nota.equalsIgnoreCase("A")) {
			return NoteName.A;
		} else if (nota.equalsIgnoreCase("A#")) {
			return NoteName.A_sustenido;
		} else if (nota.equalsIgnoreCase("B")) {
			return NoteName.B;
		}
		return null;
	}

	/**
	 * Keeps read and write access to treeUri across restarts; if the grant does not allow that,
	 * the exception is only logged.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void takePersistableUriPermission(Uri treeUri, Context context) {
		try {
			context.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * Extrai todas as palavras entre as tags <b> e </b>
	 */
	public static ArrayList<String> extractBoldWords(String chordSheet) {
		// Each pass takes the first opening and the first closing tag. It keeps the trimmed text
		// between them if that text is new and not empty, then drops the text up to the closing
		// tag. Example: bold C, la, bold G, bold C give C and G. If the first closing tag comes
		// before the first opening one, the loop ends there and later pairs are not read.
		ArrayList<String> words = new ArrayList<>();
		boolean lastBoldFound = true;

		//Enquanto tiver tags <b></b>
		do {
			int boldOpenIndex = chordSheet.indexOf("<b>");
			int boldCloseIndex = chordSheet.indexOf("</b>");

			if (boldOpenIndex != -1 && boldCloseIndex != -1 &&
					boldCloseIndex + 3 < chordSheet.length() &&
					boldOpenIndex < boldCloseIndex) {
				String word = chordSheet.substring(boldOpenIndex + 3, boldCloseIndex).trim();
				if (!words.contains(word) && !word.equals("")) {
					words.add(word);
				}
				chordSheet = chordSheet.substring(boldCloseIndex + 3, chordSheet.length());
			} else {
				lastBoldFound = false;
			}
		} while (lastBoldFound);
		return words;
	}

	/**
	 * Collects runs of characters from A to G, b and #, split by any other character. A run that
	 * is only b is dropped, except at the very end of the text. Example: Bbm7/Eb gives Bb and Eb.
	 * Other lowercase letters end a run, so suffixes such as sus or dim give nothing.
	 */
	public static List<String> splitChordNames(String cifra) {
		String temp = "";
		List<String> acordes = new ArrayList<>();
		for (int i = 0; i < cifra.length(); i++) {
			if ("ABCDEFGb#".contains(String.valueOf(cifra.charAt(i))) ||
					cifra.charAt(i) == 'b' ||
					cifra.charAt(i) == '#') {
				temp += String.valueOf(cifra.charAt(i));
			} else {
				if (temp.length() != 1 || !temp.equals("b")) {
					if (temp.equals("")) {
						continue;
					}
					acordes.add(temp);
				}
				temp = "";
			}
		}
		if (temp.length() > 0) {
			acordes.add(temp);
		}
		return acordes;
	}

	/**
	 * Toggles the soft keyboard: it is shown, forced, when hidden, and hidden when shown.
	 */
	public static void toggleKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Versão do Aplicativo
	 *
	 * @return código da versão do Aplicativo
	 */
	@SuppressWarnings("deprecation")
	public static Integer getVersionCodeCompat() {
		// The long version code is cast to int, so only its low 32 bits are kept; errors are
		// logged and give null.
		try {
			return (int) PackageInfoCompat.getLongVersionCode(ApplicationCifrasOffline.getAppContext().getPackageManager().getPackageInfo(ApplicationCifrasOffline.getAppContext().getPackageName(), 0));
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Counts case-insensitive occurrences of tag that start before chars. After each hit, the text
	 * is cut past the tag while chars drops only by the hit index plus one. Each later tag is
	 * therefore measured against a window widened by the tag length minus one. Example: opening
	 * tags at raw positions 0 and 9 with chars 10. The first is found at 0; the second is then at
	 * 6 in the cut text against a window of 9, so the result is 2.
	 */
	public static int countTagOccurrences(String texto, String tag, int chars) {
		int i = 0;
		texto = texto.toUpperCase();
		tag = tag.toUpperCase();
		boolean recursive = false;
		do {
			recursive = false;
			int startTagIndex = texto.indexOf(tag);
			if (startTagIndex != -1 && chars > startTagIndex) {
				i++;
				String t = texto.substring(startTagIndex + tag.length(), texto.length());
				texto = t;
				chars -= startTagIndex + 1;
				recursive = true;
			}
		} while (recursive);

		return i;
	}

	/**
	 * Shows a long toast; errors, such as a call from a thread without a Looper, are only logged.
	 */
	public static void showToast(String message, Context context) {
		try {
			CharSequence text = message;
			Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
			toast.setText(text);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		} catch (Exception e) {
			AppUtils.LOG.error(e.getMessage(), e);
		}
	}
}
