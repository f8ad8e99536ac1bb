/*
 * Lets a signed-in user search a server for artists, browse one artist's songs, open a song's
 * chord sheet, and save one song or an artist's whole catalogue into the local database. Each
 * action creates a SongDownloadTask whose onPreExecute shows a progress dialog and queues a Volley
 * request; its background thread then polls the static loading and failed flags. update() receives
 * the reply through MessageBus, stores it in artistas, musicas or cifras and clears loading. The
 * two save modes then write artists, genres, songs and chords through the LIGHT or FULL edition's
 * DAOs, and handleTaskResult fills the spinner or list, opens the viewer or reports how many songs
 * were added. Free-plan users past their stored search release date who have saved data are
 * offered a rewarded ad before searching.
 */
package com.gardetix;

import app.listener.ItemClickListener;
import app.model.Artist;
import app.model.Chord;
import app.model.Genre;
import app.model.Song;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardetix.modelo.MethodCallSpec;
import com.gardetix.modelo.TitleItem;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.ItemViewHolder;
import com.gardetix.modelo.token.Auth;
import com.gardetix.modelo.token.TokenFiltro;
import com.gardetix.modelo.ItemListAdapter;
import com.gardetix.modelo.volley.Cifra;
import com.gardetix.modelo.volley.RetornoArtista;
import com.gardetix.modelo.volley.RetornoMusica;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.StateNotifier;
import com.gardetix.volley.ControlaVolley;
import com.cydetro.R;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;

import app.util.AppUtils;
import app.util.ConnectionManager;
import app.util.EventLogger;
import app.util.SessionHolder;
import app.util.SettingsStore;
import app.purchase.SubscriptionManager;

import app.cifras.AccountPlan;
import app.cifras.AnalyticsEvent;
import app.cifras.AppEvent;
import app.cifras.ConnectionState;
import app.cifras.Edition;
import app.cifras.ListingType;
import app.cifras.SaveAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * Acts as the click listener for the song list adapter and as Observer of two singletons:
 * MessageBus, which delivers server replies and subscription events, and StateNotifier, whose
 * flags enable or disable the search controls. Both registrations are made in onCreate and removed
 * in onDestroy.
 */
public class ActionBarDownload extends AppCompatActivity implements ItemClickListener, Observer {
    /**
     * Static, so the reference outlives any one activity instance; each new start overwrites it
     * without cancelling the task it held.
     */
    private static SongDownloadTask currentTask;
    /**
     * Shared by both task types and static: SongDownloadTask.onPreExecute assigns it, the mode 3
     * save loops drive its bar, and each onPostExecute dismisses and nulls it.
     */
    private static ProgressDialog progressDialog;

    /**
     * Set true by each new SongDownloadTask and cleared by update() once the requested list is
     * stored; doInBackground keeps polling while it is true. Because it is volatile, a list field
     * written before it is cleared is visible to the background thread after that thread reads the
     * cleared value.
     */
    private static volatile boolean loading;
    /**
     * Set by onPreExecute when there is no network and by update() on a Volley error or an
     * unauthenticated user. It ends the background wait early, makes doInBackground return null,
     * and makes handleTaskResult ignore the list fields. Being static, a new task resets it for
     * every task still waiting.
     */
    private static volatile boolean failed;

    /**
     * Holds the last SearchDialogTask started; here it is only used for the blocking no-network
     * message of mode 1.
     */
    private SearchDialogTask dialogTask;

    protected boolean searchRunning;
    protected boolean pendingSearch;

    /**
     * StateNotifier singleton observed from onCreate; its isFlagB value decides whether the search
     * controls are enabled.
     */
    private StateNotifier connectionState;

    private TextView musicasCountText;

    private Toast toast;

    protected TextView buscarArtistaText;

    private ImageView lineImage2;
    private ImageView lineImage3;

    /**
     * Index chosen in the multi-version picker of handleTaskResult mode 2; the Load button opens
     * cifras at this index and passes this value plus one as the version number.
     */
    protected int selectedVersion;

    /**
     * Last song list received for the selected artist. downloadSong indexes it by list position,
     * so the rows built from it must keep its order.
     */
    private List<RetornoMusica> musicas;

    /**
     * Last artist list from a name search. The spinner adapter is built from it in the same order,
     * so a spinner position is also an index here.
     */
    private List<RetornoArtista> artistas;

    /**
     * Loaded rewarded ad, or null while loading, after a load failure and after the ad is
     * dismissed.
     */
    private com.google.android.gms.ads.rewarded.RewardedAd rewardAd;

    /**
     * True when Watch was tapped before the rewarded ad finished loading; onAdLoaded then shows
     * the ad at once.
     */
    private boolean pendingReward;

    protected RecyclerView musicList;
    protected Button saveAllButton;

    private final Logger logger = Logger.getLogger(ActionBarDownload.class);

    /**
     * Host view for the native ad; its visibility follows the subscription checks in onCreate,
     * onConfigurationChanged and update().
     */
    private TemplateView templateView;
    /**
     * Native ad currently attached to templateView, kept so it can be destroyed when a reload
     * replaces it or when the activity is destroyed.
     */
    private NativeAd loadedNativeAd;

    private EditText searchField;

    private TextView artistasCountText;

    private ImageButton searchButton;

    protected Spinner artistSpinner;

    /**
     * Chord versions from the last song or artist request; both the save methods and the viewer
     * branch read it after the wait ends.
     */
    private List<Cifra> cifras;

    protected Context context;

    /**
     * True only while searchArtist is inside execute; the spinner listener skips loading songs for
     * a selection made during that window.
     */
    protected boolean searching;

    /**
     * Runs one server request and, for modes 3 and 4, stores what it returns. Mode 0 queues an
     * artist search by name, 1 an artist's song list, 2 a song's chords for viewing, 3 all chords
     * by artist for saving, and 4 a song's chords for saving. The request runs through Volley;
     * this task only waits for its reply on the background thread and then saves or hands over.
     */
    public class SongDownloadTask extends AsyncTask<Object, Object, Object> {
        private ActionBarDownload activity;
        private int mode;
        /**
         * Wrapped into TokenFiltro with the user's token: the trimmed artist name in mode 0, an
         * artist code in modes 1 and 3, a song id or code in modes 2 and 4.
         */
        private Object args;

        /**
         * Resets the shared flags for this request. It runs before execute, so doInBackground
         * waits for this reply instead of seeing the cleared loading flag left by the previous
         * one.
         */
        private SongDownloadTask(ActionBarDownload activity, Object args, int mode) {
            this.activity = activity;
            this.mode = mode;
            this.args = args;
            loading = true;
            failed = false;
            // Drops the shared reference without dismissing anything, so the null check in
            // onPreExecute passes and a new dialog is built for this task.
            progressDialog = null;
        }

        /**
         * Saves the chord versions of one song through the FULL edition DAOs in app.dao and
         * returns how many songs were added: 0 when every name already exists, null for an empty
         * list or any exception, after logging it and showing a toast. A single version keeps the
         * song's name; several become the name, a dash and versao_base formatted with 1, 2, 3 and
         * so on, so three versions of one song can add three songs.
         */
        private Integer saveSongsFull(List<Cifra> cifras) {
            try {
                // An empty reply returns null, which handleTaskResult reports as a failed fetch
                // rather than as zero songs added.
                if (cifras.size() == 0) {
                    return null;
                }

                app.data.ArtistDao dataArtistDao = new app.data.ArtistDao(activity);
                app.dao.ArtistDao artistaDao = new app.dao.ArtistDao(activity);

                // Only the first chord's artist is read; every song saved below is linked to that
                // artist.
                String nomeArtista = cifras.get(0).getMusica().getArtista().getNome();
                String letraArtista = cifras.get(0).getMusica().getArtista().getLetra();
                String generoArtista = cifras.get(0).getMusica().getArtista().getGenero() == null ? null : cifras.get(0).getMusica().getArtista().getGenero().getNome();

                dataArtistDao.findByName(nomeArtista);
                // The name lookup decides whether an artist row is created; a match is reused as
                // it is, without touching its letter or genre.
                Artist artista = artistaDao.getArtistByName(nomeArtista);

                if (artista == null) {
                    Genre genero = null;

                    // The genre is resolved only when a new artist is created; a stored genre with
                    // the same name is reused, otherwise one is saved first so the new artist can
                    // refer to it.
                    if (generoArtista != null) {
                        app.dao.GenreDao generoDao = new app.dao.GenreDao(activity);
                        genero = generoDao.findByName(generoArtista);

                        if (genero == null) {
                            genero = new Genre(null, generoArtista);

                            generoDao.save(genero);
                        }
                    }

                    artista = new Artist();
                    artista.setName(nomeArtista);
                    artista.setLetter(letraArtista);
                    artista.setGenre(genero);
                    // New artists start with an access count of zero.
                    artista.setAccessCount(0);

                    // Inserted before any song, since every Song built below points at this
                    // artist.
                    artistaDao.insertArtist(artista);
                }

                int retorno = 0;

                app.data.MusicaDao dataMusicaDao = new app.data.MusicaDao(activity);
                app.dao.MusicDao musicaDao = new app.dao.MusicDao(activity);

                // Names already stored for this artist as AppUtils returns them; a version whose
                // name is in this list is skipped, so repeating a download adds nothing and
                // returns 0.
                List<String> titles = AppUtils.mergeChordLists(nomeArtista, activity);

                String nomeMusica;

                if (cifras.size() == 1) {
                    nomeMusica = cifras.get(0).getMusica().getNome();

                    if (!titles.contains(nomeMusica)) {
                        Song musica = new Song();
                        musica.setArtist(artista);
                        musica.setName(nomeMusica);
                        musica.setType(SaveAction.download);

                        // The song is inserted before the chord that refers to it is saved.
                        musicaDao.insert(musica);

                        app.dao.ChordDao cifraDao = new app.dao.ChordDao(activity);
                        cifraDao.saveChord(new Chord(null, musica, cifras.get(0).getAfinacao(), cifras.get(0).getCapo(), cifras.get(0).getTom(), cifras.get(0).getCifra()));

                        // Counts only inserted songs, so skipped duplicates lower the number
                        // reported to the user.
                        retorno++;
                    }
                }
                else {
                    for (int i = 0; i < cifras.size(); i++) {
                        Cifra cifra = cifras.get(i);

                        // Example: for the second of three versions i is 1, so the name is the
                        // song name, a dash and versao_base formatted with 2.
                        nomeMusica = cifra.getMusica().getNome() + " - " + String.format(activity.getString(R.string.versao_base), i + 1);

                        if (!titles.contains(nomeMusica)) {
                            Song musica = new Song();
                            musica.setArtist(artista);
                            musica.setName(nomeMusica);
                            musica.setType(SaveAction.download);

                            musicaDao.insert(musica);

                            app.dao.ChordDao cifraDao = new app.dao.ChordDao(activity);
                            cifraDao.saveChord(new Chord(null, musica, cifra.getAfinacao(), cifra.getCapo(), cifra.getTom(), cifra.getCifra()));

                            retorno++;
                        }
                    }
                }

                return retorno;
            }
            catch (Exception ex) {
                activity.logger.error(ex.getMessage(), ex);

                AppUtils.showToast(activity.getString(R.string.problema_armazenar_musicas), activity);

                return null;
            }
        }

        /**
         * LIGHT edition counterpart of saveSongsFull with the same naming, skipping, counting and
         * null rules, using the DAOs in app.data. Here the name lookup both decides whether to
         * create the artist and supplies the row that songs are linked to.
         */
        private Integer saveSongsLight(List<Cifra> cifras) {
            try {
                if (cifras.size() == 0) {
                    return null;
                }

                app.data.ArtistDao dataArtistDao = new app.data.ArtistDao(activity);

                String nomeArtista = cifras.get(0).getMusica().getArtista().getNome();
                String letraArtista = cifras.get(0).getMusica().getArtista().getLetra();
                String nomeGenero = cifras.get(0).getMusica().getArtista().getGenero() == null ? null : cifras.get(0).getMusica().getArtista().getGenero().getNome();

                // The found or newly inserted artist is the one whose stored names are read next
                // and to which each new song is linked.
                Artist artista = dataArtistDao.findByName(nomeArtista);

                if (artista == null) {
                    Genre genero = null;

                    if (nomeGenero != null) {
                        app.data.GenreDao generoDao = new app.data.GenreDao(activity);
                        genero = generoDao.findByName(nomeGenero);

                        if (genero == null) {
                            genero = new Genre(null, nomeGenero);

                            generoDao.insert(genero);
                        }
                    }

                    artista = new Artist();
                    artista.setName(nomeArtista);
                    artista.setLetter(letraArtista);
                    artista.setGenre(genero);

                    dataArtistDao.insertArtist(artista);
                }

                int retorno = 0;

                String nomeMusica;

                app.data.MusicaDao dataMusicaDao = new app.data.MusicaDao(activity);
                app.data.ChordDao dataCifraDao = new app.data.ChordDao(activity);

                // Queried after the artist is resolved, so a just-inserted artist is looked up
                // too; a version whose name is in the result is skipped.
                List<String> titles = dataMusicaDao.findNamesByArtista(artista);

                if (cifras.size() == 1) {
                    nomeMusica = cifras.get(0).getMusica().getNome();

                    if (!titles.contains(nomeMusica)) {
                        Song musica = new Song();
                        musica.setArtist(artista);
                        musica.setName(nomeMusica);
                        musica.setType(SaveAction.download);

                        dataMusicaDao.insert(musica);

                        dataCifraDao.saveChord(new Chord(null, musica, cifras.get(0).getAfinacao(), cifras.get(0).getCapo(), cifras.get(0).getTom(), cifras.get(0).getCifra()));

                        retorno++;
                    }
                }
                else {
                    for (int i = 0; i < cifras.size(); i++) {
                        Cifra cifra = cifras.get(i);

                        nomeMusica = cifra.getMusica().getNome() + " - " + String.format(activity.getString(R.string.versao_base), i + 1);

                        if (!titles.contains(nomeMusica)) {
                            Song musica = new Song();
                            musica.setArtist(artista);
                            musica.setName(nomeMusica);
                            musica.setType(SaveAction.download);

                            dataMusicaDao.insert(musica);

                            dataMusicaDao = new app.data.MusicaDao(activity);
                            dataCifraDao.saveChord(new Chord(null, musica, cifra.getAfinacao(), cifra.getCapo(), cifra.getTom(), cifra.getCifra()));

                            retorno++;
                        }
                    }
                }

                return retorno;
            }
            catch (Exception ex) {
                activity.logger.error(ex.getMessage(), ex);

                AppUtils.showToast(activity.getString(R.string.problema_armazenar_musicas), activity);

                return null;
            }
        }

        /**
         * Saves every chord returned for an artist through the FULL DAOs and returns the number of
         * songs added, or null on a null or empty list or any exception. Chords are split by
         * AppUtils.groupCifrasByArtist and each group moves the horizontal progress bar by one.
         * Unlike saveSongsFull, the genre is resolved before the artist lookup, so a missing genre
         * row is saved even when the artist already exists.
         */
        private Integer saveAllFull(List<Cifra> cifras) {
            // Checked before the try, so a missing list yields null without logging or a toast.
            if (cifras == null) {
                return null;
            }

            try {
                if (cifras.size() == 0) {
                    return null;
                }

                app.data.ArtistDao dataArtistDao = new app.data.ArtistDao(activity);
                app.dao.ArtistDao artistaDao = new app.dao.ArtistDao(activity);
                app.dao.MusicDao musicaDao = new app.dao.MusicDao(activity);

                String nomeArtista = cifras.get(0).getMusica().getArtista().getNome();
                String letraArtista = cifras.get(0).getMusica().getArtista().getLetra();
                String generoArtista = cifras.get(0).getMusica().getArtista().getGenero() == null ? null : cifras.get(0).getMusica().getArtista().getGenero().getNome();

                Genre genero = null;

                if (generoArtista != null) {
                    app.dao.GenreDao generoDao = new app.dao.GenreDao(activity);
                    genero = generoDao.findByName(generoArtista);

                    if (genero == null) {
                        genero = new Genre(null, generoArtista);

                        generoDao.save(genero);
                    }
                }

                dataArtistDao.findByName(nomeArtista);

                Artist artista = artistaDao.getArtistByName(nomeArtista);

                if (artista == null) {
                    artista = new Artist();
                    artista.setName(nomeArtista);
                    artista.setLetter(letraArtista);
                    artista.setGenre(genero);
                    artista.setAccessCount(0);

                    artistaDao.insertArtist(artista);
                }

                int retorno = 0;

                app.data.MusicaDao dataMusicaDao = new app.data.MusicaDao(activity);

                // Each group is treated like one song's versions: a group of one keeps the plain
                // name, a larger group gets numbered names.
                List<List<Cifra>> groups = AppUtils.groupCifrasByArtist(cifras);

                List<String> titles = AppUtils.mergeChordLists(nomeArtista, activity);
                String nomeMusica;

                List<Cifra> backup;

                // Relies on the horizontal dialog built by onPreExecute in mode 3; the bar's
                // maximum is the number of groups, not of chords.
                progressDialog.setMax(groups.size());

                int progressStatus = 0;

                // Example: with groups [[a, b], [c]] the bar reads 1 of 2, then 2 of 2; a and b
                // are saved as versao_hifen formatted with their name and 1 and 2, and c under its
                // own name.
                for (int g = 0; g < groups.size(); g++) {
                    progressStatus++;

                    progressDialog.setProgress(progressStatus);

                    backup = groups.get(g);

                    for (int i = 0; i < backup.size(); i++) {
                        Cifra cifra = backup.get(i);

                        nomeMusica = cifra.getMusica().getNome();

                        // Numbering starts at 1 inside each group, so two groups can both produce
                        // a version 1 if their song names differ.
                        if (backup.size() > 1) {
                            nomeMusica = String.format(activity.getString(R.string.versao_hifen), nomeMusica, i + 1);
                        }

                        if (!titles.contains(nomeMusica)) {
                            Song musica = new Song();
                            musica.setArtist(artista);
                            musica.setName(nomeMusica);
                            musica.setType(SaveAction.download);

                            musicaDao.insert(musica);

                            app.dao.ChordDao cifraDao = new app.dao.ChordDao(activity);
                            cifraDao.saveChord(new Chord(null, musica, cifra.getAfinacao(), cifra.getCapo(), cifra.getTom(), cifra.getCifra()));

                            retorno++;
                        }
                    }
                }

                return retorno;
            }
            catch (Exception ex) {
                activity.logger.error(ex.getMessage(), ex);

                AppUtils.showToast(activity.getString(R.string.problema_armazenar_musicas), activity);

                return null;
            }
        }

        /**
         * LIGHT edition counterpart of saveAllFull with the same grouping, progress and naming
         * rules. Genre rows go through app.data.GenreDao, and the names to skip come from
         * findNamesByArtista for the resolved artist.
         */
        private Integer saveAllLight(List<Cifra> cifras) {
            if (cifras == null) {
                return null;
            }

            try {
                if (cifras.size() == 0) {
                    return null;
                }

                app.data.ArtistDao dataArtistDao = new app.data.ArtistDao(activity);

                String nomeArtista = cifras.get(0).getMusica().getArtista().getNome();
                String letraArtista = cifras.get(0).getMusica().getArtista().getLetra();
                String generoArtista = cifras.get(0).getMusica().getArtista().getGenero() == null ? null : cifras.get(0).getMusica().getArtista().getGenero().getNome();

                Genre genero = null;

                if (generoArtista != null) {
                    app.data.GenreDao generoDao = new app.data.GenreDao(activity);
                    genero = generoDao.findByName(generoArtista);

                    if (genero == null) {
                        genero = new Genre(null, generoArtista);

                        generoDao.insert(genero);
                    }
                }

                Artist artista = dataArtistDao.findByName(nomeArtista);

                if (artista == null) {
                    artista = new Artist();
                    artista.setName(nomeArtista);
                    artista.setLetter(letraArtista);
                    artista.setGenre(genero);

                    dataArtistDao.insertArtist(artista);
                }

                app.data.MusicaDao dataMusicaDao = new app.data.MusicaDao(activity);

                List<String> titles = dataMusicaDao.findNamesByArtista(artista);

                int retorno = 0;

                String nomeMusica;

                // Grouping happens after the artist is resolved; all groups are saved under that
                // one artist.
                List<List<Cifra>> groups = AppUtils.groupCifrasByArtist(cifras);

                List<Cifra> backup;

                // Uses the same horizontal dialog that onPreExecute creates for mode 3, with one
                // step per group.
                progressDialog.setMax(groups.size());

                int progressStatus = 0;

                for (int g = 0; g < groups.size(); g++) {
                    progressStatus++;

                    progressDialog.setProgress(progressStatus);

                    backup = groups.get(g);

                    for (int i = 0; i < backup.size(); i++) {
                        Cifra cifra = backup.get(i);

                        nomeMusica = cifra.getMusica().getNome();

                        if (backup.size() > 1) {
                            nomeMusica = String.format(activity.getString(R.string.versao_hifen), nomeMusica, i + 1);
                        }

                        if (!titles.contains(nomeMusica)) {
                            Song musica = new Song();
                            musica.setArtist(artista);
                            musica.setName(nomeMusica);
                            musica.setType(SaveAction.download);

                            dataMusicaDao.insert(musica);

                            app.data.ChordDao dataCifraDao = new app.data.ChordDao(activity);
                            dataCifraDao.saveChord(new Chord(null, musica, cifra.getAfinacao(), cifra.getCapo(), cifra.getTom(), cifra.getCifra()));

                            retorno++;
                        }
                    }
                }

                return retorno;
            }
            catch (Exception ex) {
                activity.logger.error(ex.getMessage(), ex);

                AppUtils.showToast(activity.getString(R.string.problema_armazenar_musicas), activity);

                return null;
            }
        }

        /**
         * Called from onPostExecute, so handleTaskResult always runs on the UI thread with the
         * result and this task's mode.
         */
        private void deliverResult(Object result) {
            if (activity != null) {
                activity.handleTaskResult(result, mode);
            }
        }

        /**
         * Polls every 50 ms until update() stores a reply and clears loading or until failed is
         * set, then saves for modes 3 and 4. Modes 0 to 2 only wait and return null, because
         * handleTaskResult reads their data from the activity's fields. An edition other than
         * LIGHT or FULL leaves the switch and also returns null.
         */
        @Override
        protected Object doInBackground(Object... params) {
            try {
                while (loading && !failed) {
                    try {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException ex) {
                        // An interrupt is only logged and the loop goes on polling.
                        activity.logger.error(ex.getMessage(), ex);
                    }
                }

                // After a failure nothing is saved; the null result makes handleTaskResult show
                // its failure message for modes 3 and 4.
                if (failed) {
                    return null;
                }

                switch (mode) {
                    case 3:
                        if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
                            // activity.cifras is read only here, after update() stored it before
                            // clearing the volatile loading flag, so the background thread sees
                            // the new list.
                            return saveAllLight(activity.cifras);
                        }
                        else if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
                            return saveAllFull(activity.cifras);
                        }
                        break;

                    case 4:
                        if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
                            return saveSongsLight(activity.cifras);
                        }
                        else if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
                            return saveSongsFull(activity.cifras);
                        }
                        break;
                }
            }
            catch (Exception ex) {
                activity.logger.error(ex.getMessage(), ex);
            }

            return null;
        }

        /**
         * The shared progress dialog is dismissed before the result is delivered, so any dialog
         * that handleTaskResult opens is not covered by it.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            deliverResult(result);
        }

        /**
         * Runs on the calling thread during execute. With no network it shows a warning, sets
         * failed so the background wait ends at once, and queues nothing. Otherwise it shows the
         * mode's progress dialog and queues the Volley request whose reply reaches update()
         * through MessageBus.
         */
        @Override
        protected void onPreExecute() {
            try {
                if (!AppUtils.isNetworkConnected(activity)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

                    dialog.setIcon(R.drawable.icon48x48);
                    dialog.setTitle(activity.getString(R.string.sem_conexao));
                    dialog.setMessage(activity.getString(R.string.verifique_conexao)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    dialog.show();

                    // Without this the background thread would go on polling, since no request is
                    // queued whose reply could clear loading.
                    failed = true;

                    return;
                }
            }
            catch (Exception ex) {
                activity.logger.error(ex.getMessage(), ex);
            }

            // The constructor nulled the shared reference just before, so this branch is taken for
            // each new task.
            if (progressDialog == null) {
                switch (mode) {
                    case 0:
                        progressDialog = ProgressDialog.show(activity, activity.getString(R.string.aguarde), activity.getString(R.string.baixando_artistas), false, false);

                        try {
                            // A failure building the filter or queuing the request is only logged
                            // and no request is sent.
                            TokenFiltro filtro = new TokenFiltro(Auth.getInstance().getTokenUsuario(), args);

                            ControlaVolley.getInstance().enqueueArtistas(filtro, activity);
                        }
                        catch (Exception ex) {
                            activity.logger.error(ex.getMessage(), ex);
                        }
                        break;

                    case 1:
                        progressDialog = ProgressDialog.show(activity, activity.getString(R.string.aguarde), activity.getString(R.string.baixando_musicas), false, false);

                        try {
                            TokenFiltro filtro = new TokenFiltro(Auth.getInstance().getTokenUsuario(), args);

                            ControlaVolley.getInstance().enqueueMusica(filtro, activity);
                        }
                        catch (Exception ex) {
                            activity.logger.error(ex.getMessage(), ex);
                        }
                        break;

                    case 2:
                        try {
                            progressDialog = ProgressDialog.show(activity, activity.getString(R.string.aguarde), activity.getString(R.string.carregando_musica), false, false);

                            TokenFiltro filtro = new TokenFiltro(Auth.getInstance().getTokenUsuario(), args);

                            ControlaVolley.getInstance().enqueueCifrasByMusica(filtro, activity);
                        }
                        catch (Exception ex) {
                            activity.logger.error(ex.getMessage(), ex);
                        }
                        break;

                    case 3:
                        try {
                            // Mode 3 gets a horizontal, non-cancelable dialog because the save
                            // loop later sets its maximum and steps its progress per group.
                            progressDialog = new ProgressDialog(activity);

                            progressDialog.setMessage(activity.getString(R.string.realizando_download_musicas));
                            progressDialog.setTitle(activity.getString(R.string.aguarde));
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setCancelable(false);

                            progressDialog.show();

                            TokenFiltro filtro = new TokenFiltro(Auth.getInstance().getTokenUsuario(), args);

                            ControlaVolley.getInstance().enqueueCifrasByNomeArtista(filtro, activity);
                        }
                        catch (Exception ex) {
                            activity.logger.error(ex.getMessage(), ex);
                        }
                        break;

                    case 4:
                        try {
                            progressDialog = ProgressDialog.show(activity, activity.getString(R.string.aguarde), activity.getString(R.string.realizando_download_musica), false, false);

                            TokenFiltro filtro = new TokenFiltro(Auth.getInstance().getTokenUsuario(), args);

                            ControlaVolley.getInstance().enqueueCifrasByMusica(filtro, activity);
                        }
                        catch (Exception ex) {
                            activity.logger.error(ex.getMessage(), ex);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Shows a dialog around a background step that does no work of its own. Mode 0 shows a
     * progress dialog, 1 an OK message whose background step lasts until OK is pressed, 2 a
     * version picker built in the background step, and 3 a tip dialog whose checkbox stores the
     * download-tip setting. ActionBarDownload starts only mode 1.
     */
    public class SearchDialogTask extends AsyncTask<Object, Object, Object> {
        // Set from the dialog button on the UI thread and polled from the background thread.
        private volatile boolean waiting;
        private AlertDialog.Builder dialog;
        private ActionBarDownload activity;
        private String message;
        private int mode;

        private SearchDialogTask(ActionBarDownload activity, String message, int mode) {
            this.activity = activity;
            this.message = message;
            this.mode = mode;
        }

        /**
         * In mode 1 the background thread spins without sleeping until the OK listener clears
         * waiting, so onPostExecute runs only after the user closes the message.
         */
        @Override
        protected Object doInBackground(Object... params) {
            switch (mode) {
                case 0:
                case 1:
                    while (waiting) {
                    }
                    break;

                // params[0] must be a CharSequence array; tapping an entry shows its text as a
                // toast.
                case 2:
                    dialog.setTitle(activity.getString(R.string.selecione_versao));

                    dialog.setItems((CharSequence[]) params[0], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            activity.showToast(String.valueOf(((CharSequence[]) params[0])[id]));
                        }
                    });

                    dialog.create().show();
                    break;

                case 3:
                    break;
            }

            return null;
        }

        /**
         * Mode 0 dismisses and clears the shared progressDialog; modes 1 and 2 only drop the
         * builder reference.
         */
        @Override
        protected void onPostExecute(Object result) {
            switch (mode) {
                case 0:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    break;

                case 1:
                    if (dialog != null) {
                        dialog = null;
                    }
                    break;

                case 2:
                    if (dialog != null) {
                        dialog = null;
                    }
                    break;

                case 3:
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            // Set before the dialog appears so the background spin starts in the waiting state;
            // only the OK buttons of modes 1 and 3 clear it.
            waiting = true;

            switch (mode) {
                case 0:
                    if (progressDialog == null) {
                        progressDialog = ProgressDialog.show(activity, activity.getString(R.string.aguarde), message, false);
                    }
                    break;

                case 1:
                    dialog = new AlertDialog.Builder(activity);

                    dialog.setCancelable(false);
                    dialog.setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            waiting = false;
                        }
                    });

                    dialog.show();
                    break;

                case 2:
                    dialog = new AlertDialog.Builder(activity);

                    dialog.setCancelable(false);
                    break;

                case 3:
                    dialog = new AlertDialog.Builder(activity);

                    dialog.setCancelable(false);

                    View view = View.inflate(activity, R.layout.layout_dica, null);
                    CheckBox cb = view.findViewById(R.id.checkboxDica);

                    // Each change of the checkbox is stored at once through SettingsStore, without
                    // waiting for OK.
                    cb.setOnCheckedChangeListener( (buttonView, isChecked) -> SettingsStore.setShowDownloadTip(isChecked, activity));

                    dialog.setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            waiting = false;
                        }
                    });

                    dialog.setMessage(message);

                    dialog.setView(view);
                    dialog.setIcon(R.drawable.icon48x48);
                    dialog.setTitle(activity.getString(R.string.dicas));

                    dialog.show();
                    break;
            }
        }
    }

    /**
     * Reads the song id from the clicked row's id view and starts mode 2, which fetches that
     * song's chords and opens the viewer from handleTaskResult. Id text that is not a number fails
     * to parse and shows the chord-load problem toast instead.
     */
    @Override
    public void onItemClick(View view, int position) {
        try {
            ItemViewHolder holder = new ItemViewHolder(view);

            int idMusica = Integer.parseInt(holder.getIdView().getText().toString());

            currentTask = new SongDownloadTask(this, idMusica, 2);
            currentTask.execute(null, null, null);
        }
        catch (Exception ex) {
            AppUtils.showToast(getString(R.string.problema_carregar_cifra), this);

            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Starts mode 4 for the song at this position in musicas; a missing list or an out-of-range
     * position throws and is only logged.
     */
    public void downloadSong(int position) {
        try {
            currentTask = new SongDownloadTask(this, musicas.get(position).getCodigo(), 4);
            currentTask.execute(null, null, null);
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Offline or disconnected sessions get a login prompt instead of a search: Yes opens
     * ActivityLogin and finishes this activity, No only closes the prompt. Otherwise mode 0 starts
     * with the trimmed name.
     */
    protected void searchArtist(String artista) {
        try {

            // The state is read twice from ConnectionManager; either modo_offline or desconectado
            // blocks the search.
            if (ConnectionManager.getInstance().getState() == ConnectionState.modo_offline || ConnectionManager.getInstance().getState() == ConnectionState.desconectado) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);

                dialog.setIcon(R.drawable.icon48x48);
                dialog.setTitle(context.getString(R.string.servidor));
                dialog.setCancelable(false);
                dialog.setMessage(context.getString(R.string.conectar_servidor_login));

                dialog.setPositiveButton(context.getString(R.string.sim), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();

                            Intent intent = new Intent(ActionBarDownload.this, ActivityLogin.class);

                            startActivity(intent);

                            finish();
                        }
                        catch (Exception ex) {
                            logger.error(ex.getMessage(), ex);
                        }
                    }
                });

                dialog.setNegativeButton(context.getString(R.string.nao), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialog.setIcon(R.drawable.icon48x48);
                dialog.setCancelable(false);

                dialog.show();

                return;
            }

            // execute runs onPreExecute synchronously and then returns, so searching is true only
            // while the dialog is shown and the request queued, not while the reply is awaited.
            searching = true;

            currentTask = new SongDownloadTask(this, artista.trim(), 0);
            // doInBackground does not read the argument given to execute; the request uses the
            // trimmed name passed to the constructor.
            currentTask.execute(artista, null, null);

            searching = false;
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Starts mode 1 with the code of the artist at this spinner position, relying on the spinner
     * and artistas sharing one order.
     */
    public void loadArtistSongs(int position) {
        try {
            currentTask = new SongDownloadTask(this, artistas.get(position).getCodigo(), 1);
            currentTask.execute(null, null, null);
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Requests one native ad for the admob_native_repertorio unit; when it arrives it replaces the
     * ad shown in templateView. A load failure is ignored, so an ad loaded earlier stays in place.
     */
    protected void loadNativeAd() {
        try {
            com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(context, getString(R.string.admob_native_repertorio));

            builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                @Override
                public void onNativeAdLoaded(NativeAd nativeAd) {
                    try {
                        com.google.android.ads.nativetemplates.NativeTemplateStyle styles = new com.google.android.ads.nativetemplates.NativeTemplateStyle.Builder().build();

                        // a reload replaces the ad shown before
                        if (loadedNativeAd != null)
                            loadedNativeAd.destroy();
                        // Kept so the next reload or onDestroy can destroy it.
                        loadedNativeAd = nativeAd;
                        templateView.setStyles(styles);
                        templateView.setNativeAd(nativeAd);
                    }
                    catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }
            });

            com.google.android.gms.ads.AdListener listener = new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError p0) {
                }
            };

            builder.withAdListener(listener);

            com.google.android.gms.ads.nativead.NativeAdOptions options = new com.google.android.gms.ads.nativead.NativeAdOptions.Builder().build();

            builder.withNativeAdOptions(options);

            com.google.android.gms.ads.AdLoader loader = builder.build();

            com.google.android.gms.ads.AdRequest request = new com.google.android.gms.ads.AdRequest.Builder().build();

            loader.loadAd(request);
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Starts mode 3 for the artist currently selected in the spinner, whose code goes into the
     * request for that artist's chords.
     */
    public void downloadAllSongs() {
        try {
            currentTask = new SongDownloadTask(this, artistas.get(artistSpinner.getSelectedItemPosition()).getCodigo(), 3);
            currentTask.execute(null, null, null);
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Called from onCreate and on each StateNotifier notification; the song list, search field and
     * search button always change together.
     */
    public void setControlsEnabled(boolean enabled) {
        this.musicList.setEnabled(enabled);
        this.searchField.setEnabled(enabled);
        this.searchButton.setEnabled(enabled);
    }

    /**
     * Toggles both counts, the spinner, the list, the save-all button and both divider images
     * together; GONE rather than INVISIBLE, so hidden views take no space.
     */
    protected void setResultsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;

        this.artistasCountText.setVisibility(visibility);
        this.musicasCountText.setVisibility(visibility);
        this.artistSpinner.setVisibility(visibility);
        this.musicList.setVisibility(visibility);
        this.saveAllButton.setVisibility(visibility);
        this.lineImage2.setVisibility(visibility);
        this.lineImage3.setVisibility(visibility);
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the toast already on screen instead
     * of queuing another.
     */
    public void showToast(String text) {
        if (toast == null) {
            toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        }

        toast.setText(text);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * On each configuration change the native ad is reloaded for free-plan users whose
     * subscription is not recently verified; for everyone else templateView is hidden.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            if (!SubscriptionManager.getInstance().isRecentlyVerified() && AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
                loadNativeAd();
            }
            else {
                templateView.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Wires views and listeners, registers with MessageBus and StateNotifier, and starts with
     * results hidden until a search returns artists. Any exception during setup is only logged, so
     * a failure part way leaves later views unwired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.layout_download);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.download_de_cifras));
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            // Registered before any task can start, so Volley replies posted to MessageBus reach
            // update() and end the background wait.
            MessageBus.getInstance().addObserver(this);

            context = this;

            searchField = findViewById(R.id.editTextArtista);
            buscarArtistaText = findViewById(R.id.textBuscarArtista);
            artistasCountText = findViewById(R.id.textArtistaEncontrados);
            musicasCountText = findViewById(R.id.textMusicasEncontrados);

            lineImage2 = findViewById(R.id.imageViewLinha2);
            lineImage3 = findViewById(R.id.imageViewLinha3);

            artistSpinner = findViewById(R.id.spinnerArtista);

            // One typeface loaded from assets is applied to the three labels and the search field.
            Typeface sanFrancisco = Typeface.createFromAsset(getAssets(), "fonts/san_francisco.otf");

            buscarArtistaText.setTypeface(sanFrancisco, Typeface.BOLD);
            artistasCountText.setTypeface(sanFrancisco, Typeface.BOLD);
            musicasCountText.setTypeface(sanFrancisco, Typeface.BOLD);

            searchField.setTypeface(sanFrancisco);

            templateView = findViewById(R.id.templateViewNativoDownload);
            musicList = findViewById(R.id.recyclerView);

            saveAllButton = findViewById(R.id.buttonSalvarTodas);

            // Saves the whole catalogue of the spinner's current artist; the button is visible
            // only while setResultsVisible(true) holds.
            saveAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        downloadAllSongs();
                    }
                    catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }
            });

            DividerItemDecoration divisoria = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);

            divisoria.setDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.line_divider));

            musicList.addItemDecoration(divisoria);

            // The native ad is shown only to free-plan users whose subscription is not recently
            // verified; for others templateView keeps the visibility the layout gives it.
            if (!SubscriptionManager.getInstance().isRecentlyVerified() && AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
                templateView.setVisibility(View.VISIBLE);

                loadNativeAd();
            }

            searchField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down Enter event searches, so one press does not search once
                    // for down and again for up.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            performSearch();

                            return true;
                        }
                    }

                    return false;
                }
            });

            artistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                    try {
                        // Each selection first checks the network; without it a warning is shown
                        // and no songs are loaded.
                        if (!AppUtils.isNetworkConnected(context)) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(context);

                            dialog.setIcon(R.drawable.icon48x48);
                            dialog.setTitle(getString(R.string.sem_conexao));
                            dialog.setCancelable(false);
                            dialog.setMessage(getString(R.string.verifique_conexao)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                            dialog.show();

                            return;
                        }

                        // Free users whose server-search release date is no longer valid, with
                        // saved data, must watch the reward ad first. Results are hidden
                        // meanwhile. Everyone else loads the songs directly.
                        if (!searching) {
                            if (!SubscriptionManager.getInstance().isRecentlyVerified() && AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
                                if (!AppUtils.isDateInFuture(SettingsStore.getServerSearchReleaseDate(context)) && AppUtils.hasSavedData()) {
                                    setResultsVisible(false);

                                    showRewardDialog();
                                }
                                else {
                                    loadArtistSongs(position);
                                }
                            }
                            else {
                                loadArtistSongs(position);
                            }
                        }
                    }
                    catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            pendingSearch = false;
            searchRunning = false;

            searchButton = findViewById(R.id.imageButtonPesquisarDownload);

            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Same gate as the spinner: free users without a valid release date and
                        // with saved data get the reward offer instead of a search.
                        if (!SubscriptionManager.getInstance().isRecentlyVerified() && AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
                            if (!AppUtils.isDateInFuture(SettingsStore.getServerSearchReleaseDate(context)) && AppUtils.hasSavedData()) {
                                showRewardDialog();
                            }
                            else {
                                performSearch();
                            }
                        }
                        else {
                            performSearch();
                        }
                    }
                    catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }
            });

            try {
                if (!AppUtils.isNetworkConnected(this)) {
                    showToast(getString(R.string.verifique_conexao));

                    // Without network at startup both a toast and the blocking OK message of
                    // SearchDialogTask mode 1 appear.
                    dialogTask = new SearchDialogTask(this, getString(R.string.verifique_conexao), 1);
                    dialogTask.execute(null, null, null);
                }
            }
            catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }

            // Results stay hidden until handleTaskResult mode 0 receives at least one artist.
            setResultsVisible(false);

            connectionState = StateNotifier.getInstance();
            connectionState.addObserver(this);

            // isFlagB is applied to the controls now only when isFlagA holds; otherwise they stay
            // as the layout enables them until the next notification.
            if (connectionState.isFlagA()) {
                setControlsEnabled(connectionState.isFlagB());
            }
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Removes this activity from both singletons, which would otherwise keep it reachable and keep
     * calling update() on it, and releases the native ad before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        try {
            MessageBus.getInstance().deleteObserver(this);

            if (connectionState != null) {
                connectionState.deleteObserver(this);
            }

            if (loadedNativeAd != null)
                loadedNativeAd.destroy();
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button finishes this activity instead of navigating to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called by both observed singletons. A StateNotifier change re-applies isFlagB to the
     * controls. A MessageBus reply stores its first argument in the matching list field and then
     * clears loading, releasing the waiting SongDownloadTask; an error or an unauthenticated user
     * sets failed instead. Subscription events hide the native ad, or show and reload it.
     */
    @Override
    public void update(Observable observable, Object o) {
        try {
            MethodCallSpec metodo = (MethodCallSpec) o;

            // StateNotifier is checked first; any other source is handled only if it is
            // MessageBus.
            if (observable instanceof StateNotifier) {
                setControlsEnabled(connectionState.isFlagB());
            }
            else if (observable instanceof MessageBus) {
                if (metodo.getDirection() == AppEvent.volley_on_error_response) {
                    // Ends the background wait; the task then returns null and handleTaskResult
                    // shows its failure message or ignores the stale list.
                    failed = true;

                    AppUtils.showToast(getString(R.string.servidor_verifique_conexao), this);
                }
                else if (metodo.getDirection() == AppEvent.volley_musicas_by_artista) {
                    // The list is stored before loading is cleared; in the other order the
                    // background thread could move on before the new list is visible to it.
                    musicas = (List<RetornoMusica>) metodo.getArgs().get(0);

                    loading = false;
                }
                else if (metodo.getDirection() == AppEvent.volley_cifras_by_musica) {
                    cifras = (List<Cifra>) metodo.getArgs().get(0);

                    loading = false;
                }
                else if (metodo.getDirection() == AppEvent.volley_cifras_by_artista) {
                    cifras = (List<Cifra>) metodo.getArgs().get(0);

                    loading = false;
                } else if (metodo.getDirection() == AppEvent.volley_artistas_filtro) {
                    artistas = (List<RetornoArtista>) metodo.getArgs().get(0);

                    loading = false;
                }
                else if (metodo.getDirection() == AppEvent.usuario_nao_autenticado) {
                    // Both flags are set so the wait ends and the result is treated as a failure.
                    loading = false;

                    failed = true;
                }
                else if (metodo.getDirection() == AppEvent.assinatura_ativa) {
                    // Posted to the UI thread so the view is touched there whichever thread
                    // notifies.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            templateView.setVisibility(View.GONE);
                        }
                    });
                }
                else if (metodo.getDirection() == AppEvent.sem_assinatura_ativa) {
                    // Shows the template and requests a fresh native ad when MessageBus reports no
                    // active subscription.
                    this.templateView.setVisibility(View.VISIBLE);

                    loadNativeAd();
                }
            }
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Starts loading a rewarded ad and at once shows the offer with Watch, Subscribe and Cancel,
     * so the ad may arrive before or after Watch is tapped; pendingReward covers the later case. A
     * reward whose type matches Reward_Pesquisa_Servidor, ignoring case, stores a new release date
     * from AppUtils.getDateOffset() and runs performSearch.
     */
    private void showRewardDialog() {
        try {
            // Cleared first, so a Watch tap from an earlier offer does not make this newly loaded
            // ad show by itself.
            pendingReward = false;

            com.google.android.gms.ads.AdRequest request = new com.google.android.gms.ads.AdRequest.Builder().build();

            // Loading uses the admob_reward_pesquisa_servidor unit, the same id that is logged
            // with the view event.
            com.google.android.gms.ads.rewarded.RewardedAd.load(this, getString(R.string.admob_reward_pesquisa_servidor), request, new com.google.android.gms.ads.rewarded.RewardedAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError adError) {
                    try {
                        rewardAd = null;

                        // A failed load only warns when the network is down; otherwise a later
                        // Watch tap finds rewardAd null and just marks the reward pending.
                        if (!AppUtils.isNetworkConnected(context)) {
                            androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(context);

                            dialog.setIcon(R.drawable.icon48x48);
                            dialog.setTitle(getString(R.string.sem_conexao));
                            dialog.setCancelable(false);
                            dialog.setMessage(getString(R.string.verifique_conexao)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                            dialog.show();
                        }
                    }
                    catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }

                @Override
                public void onAdLoaded(com.google.android.gms.ads.rewarded.RewardedAd ad) {
                    // Stored so a Watch tap that comes after loading can show it directly.
                    rewardAd = ad;

                    rewardAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                            logger.error(adError.getMessage());
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Cleared on dismiss, so each loaded ad is shown once and the next
                            // offer loads a new one.
                            rewardAd = null;
                        }
                    });

                    // Handles a Watch tap made while the ad was still loading: the flag is
                    // cleared, the view is logged and the ad is shown immediately.
                    if (pendingReward) {
                        pendingReward = false;
                        AnalyticsEvent eventName = AnalyticsEvent.visualizar_reward_ad;

                        EventLogger.getInstance().logEvent(eventName, getString(R.string.admob_reward_pesquisa_servidor));

                        rewardAd.show(ActionBarDownload.this, new com.google.android.gms.ads.OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(com.google.android.gms.ads.rewarded.RewardItem rewardItem) {
                                try {
                                    if (rewardItem.getType().equalsIgnoreCase("Reward_Pesquisa_Servidor")) {
                                        // With the new date stored, later searches skip the reward
                                        // gate for as long as AppUtils.isDateInFuture holds for
                                        // it.
                                        SettingsStore.setServerSearchReleaseDate(AppUtils.getDateOffset(), context);

                                        performSearch();
                                    }
                                }
                                catch (Exception ex) {
                                    logger.error(ex.getMessage(), ex);
                                }
                            }
                        });
                    }
                }
            });

            final androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);

            alert.setMessage(R.string.mensagem_video_premiado_liberar_dia);

            alert.setPositiveButton(getString(R.string.assistir_video), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        // An ad already loaded is shown at once with the same reward handling as
                        // the pending path in onAdLoaded.
                        if (rewardAd != null) {
                            AnalyticsEvent eventName = AnalyticsEvent.visualizar_reward_ad;

                            EventLogger.getInstance().logEvent(eventName, getString(R.string.admob_reward_pesquisa_servidor));

                            rewardAd.show(ActionBarDownload.this, new com.google.android.gms.ads.OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(com.google.android.gms.ads.rewarded.RewardItem rewardItem) {
                                    try {
                                        if (rewardItem.getType().equalsIgnoreCase("Reward_Pesquisa_Servidor")) {
                                            SettingsStore.setServerSearchReleaseDate(AppUtils.getDateOffset(), context);

                                            performSearch();
                                        }
                                    }
                                    catch (Exception ex) {
                                        logger.error(ex.getMessage(), ex);
                                    }
                                }
                            });

                            pendingReward = false;
                        }
                        else {
                            // No ad yet: onAdLoaded shows it when it arrives; if loading fails,
                            // nothing is shown.
                            pendingReward = true;
                        }
                    }
                    catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }
            });

            alert.setNeutralButton(getString(R.string.assinar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        // Subscribe opens the main activity through AppUtils and then closes this
                        // offer.
                        AppUtils.openMainActivity(context);

                        dialog.cancel();
                    }
                    catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }
            });

            alert.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            alert.setIcon(R.drawable.icon48x48);
            alert.setTitle(getString(R.string.app_name_default));
            alert.setCancelable(false);
            alert.show();
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    /**
     * Acts on the finished task on the UI thread. Modes 0 to 2 read the list fields that update()
     * filled and check failed; modes 3 and 4 read the count the save returned, where null means
     * the fetch or save failed and 0 that every song already existed. A positive count posts
     * atualizar_lista on MessageBus for its other observers.
     */
    private void handleTaskResult(Object result, int mode) {
        try {
            List<String> nomes = new ArrayList<>();
            List<TitleItem> list;

            int actualCount;
            String item;

            String message;

            switch (mode) {
                case 0:
                    // A failed wait delivered no artist list; an older one is not shown again.
                    if (artistas == null || failed) {
                        return;
                    }

                    for (RetornoArtista artista : artistas) {
                        nomes.add(artista.getNome());
                    }

                    // Spinner entries keep the order of artistas, so a spinner position stays
                    // usable as an index into that list.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinnerlayoutdownload, nomes) {
                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            View view = super.getDropDownView(position, convertView, parent);

                            // The typeface is loaded from assets for every row view the spinner
                            // asks for, in both the closed and dropdown views.
                            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/san_francisco.otf");

                            ((TextView) view).setTypeface(font);

                            return view;
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);

                            Typeface font = Typeface.createFromAsset(getAssets(),"fonts/san_francisco.otf");

                            ((TextView) view).setTypeface(font);

                            return view;
                        }
                    };

                    adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);

                    artistSpinner.setAdapter(adapter);

                    // An empty artist list gets a not-found toast and keeps the results hidden.
                    if (adapter.getCount() == 0) {
                        showToast(getString(R.string.nenhum_artista_encontrado));
                    }

                    if (adapter.getCount() > 0) {
                        setResultsVisible(true);
                    }
                    else {
                        setResultsVisible(false);
                    }
                    break;

                case 1:
                    // A null list or a failed wait means no song list was delivered. An empty list
                    // means the artist has no songs on the server.
                    if (musicas == null || failed) {
                        AppUtils.showToast(getString(R.string.problema_baixar_lista_musicas), context);

                        return;
                    }

                    // An empty list is a valid reply and gets its own message rather than the
                    // download-problem toast.
                    if (musicas.size() == 0) {
                        AppUtils.showToast(getString(R.string.nenhum_item_encontrado_base), context);

                        return;
                    }

                    // musicas has at least one entry here, so only the one-item and many-item
                    // texts can appear; for 12 songs itens_encontrados is formatted with 12.
                    message = musicas.size() == 0 ? getString(R.string.nenhum_item_encontrado) : musicas.size() == 1 ? getString(R.string.um_item_encontrado) : String.format(getString(R.string.itens_encontrados), musicas.size());

                    AppUtils.showToast(message, context);

                    list = new ArrayList<>();

                    item = getString(R.string.musica_servidor);

                    for (RetornoMusica musica : musicas) {
                        // Each row is typed musica_download and carries the song's server code.
                        list.add(new TitleItem(5, musica.getNome(), item, ListingType.musica_download, musica.getCodigo()));
                    }

                    // This activity is passed as the click listener, so tapping a row reaches
                    // onItemClick and starts mode 2.
                    ItemListAdapter itemAdapter = new ItemListAdapter(this, list, false, true, false, this, getString(R.string.admob_native_navegacao));

                    musicList.setAdapter(itemAdapter);

                    LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

                    musicList.setLayoutManager(layoutManager);
                    break;

                case 2:
                    try {
                        if (cifras == null || failed) {
                            AppUtils.showToast(getString(R.string.problema_carregar_cifra), this);

                            return;
                        }

                        // A single version opens the viewer directly; zero versions do nothing.
                        if (cifras.size() == 1) {
                            Cifra cifra = cifras.get(0);

                            // The viewer class is taken from the session held by SessionHolder.
                            Intent intent = new Intent(this, SessionHolder.getInstance().getSession().getCifraActivity());

                            intent.putExtra("nomeArtista", cifra.getMusica().getArtista().getNome());
                            intent.putExtra("nomeMusica", cifra.getMusica().getNome());
                            intent.putExtra("letraArtista", cifra.getMusica().getArtista().getLetra());
                            intent.putExtra("cifra", cifra.getCifra());
                            // Left empty for a single version; the picker path below passes the
                            // 1-based number of the chosen version.
                            intent.putExtra("versaoCifra", "");

                            if (cifra.getMusica().getArtista().getGenero() != null) {
                                intent.putExtra("nomeGenero", cifra.getMusica().getArtista().getGenero().getNome());
                            }

                            intent.putExtra("afinacao", cifra.getAfinacao());
                            intent.putExtra("tom", cifra.getTom());
                            intent.putExtra("capo", cifra.getCapo());

                            startActivity(intent);
                        }
                        else if (cifras.size() > 1) {
                            // Several versions open a picker first, and only its Load button
                            // starts the viewer.
                            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

                            dialog.setIcon(R.drawable.icon48x48);
                            dialog.setTitle(getString(R.string.selecione_versao));
                            dialog.setCancelable(false);

                            ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.select_dialog_singlechoice);

                            // Entries are versao formatted with 1 to n, so with three versions the
                            // picker lists versions 1, 2 and 3 and marks the first as checked.
                            for (int i = 0; i < cifras.size(); i++) {
                                arrayAdapter.add(String.format(getString(R.string.versao), (i + 1)));
                            }

                            dialog.setSingleChoiceItems(arrayAdapter, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int selectedPosition) {
                                    // Only records the choice; nothing opens until Load is
                                    // pressed.
                                    selectedVersion = selectedPosition;
                                }
                            });

                            dialog.setPositiveButton(getString(R.string.carregar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int selectedPosition) {
                                    dialog.cancel();
                                    dialog.dismiss();

                                    // Example: picking the second entry sets selectedVersion to 1,
                                    // so cifras at index 1 opens and versaoCifra is sent as 2.
                                    Cifra cifra = cifras.get(selectedVersion);

                                    Intent intent = new Intent(ActionBarDownload.this, SessionHolder.getInstance().getSession().getCifraActivity());

                                    intent.putExtra("nomeArtista", cifra.getMusica().getArtista().getNome());
                                    intent.putExtra("nomeMusica", cifra.getMusica().getNome());
                                    intent.putExtra("letraArtista", cifra.getMusica().getArtista().getLetra());
                                    intent.putExtra("cifra", cifra.getCifra());
                                    intent.putExtra("versaoCifra", String.valueOf(selectedVersion + 1));

                                    if (cifra.getMusica().getArtista().getGenero() != null) {
                                        intent.putExtra("nomeGenero", cifra.getMusica().getArtista().getGenero().getNome());
                                    }

                                    intent.putExtra("afinacao", cifra.getAfinacao());
                                    intent.putExtra("tom", cifra.getTom());
                                    intent.putExtra("capo", cifra.getCapo());

                                    startActivity(intent);

                                    showToast(getResources().getString(R.string.carregando_musica));
                                }
                            });

                            dialog.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    dialog.cancel();
                                }
                            });

                            dialog.setIcon(R.drawable.icon48x48);
                            // This later call overrides the earlier setCancelable(false), so the
                            // picker can be cancelled.
                            dialog.setCancelable(true);

                            AlertDialog alert = dialog.create();

                            alert.show();
                        }
                    }
                    catch (Exception ex) {
                        AppUtils.showToast(getString(R.string.problema_carregar_cifra), this);

                        logger.error(ex.getMessage(), ex);
                    }
                    break;

                case 3:
                    // Null covers an empty reply, a failed wait and a failed save, all reported as
                    // a download problem.
                    if (result == null) {
                        AppUtils.showMessageDialog(getString(R.string.problema_baixar_musicas), getString(R.string.download_musicas), this);

                        return;
                    }

                    // Unboxes the Integer count returned by saveAllLight or saveAllFull.
                    actualCount = (int) result;

                    if (actualCount == 0) {
                        AppUtils.showMessageDialog(getString(R.string.nenhuma_musica_adicionada_artista), getString(R.string.download_musicas), this);
                    }

                    if (actualCount == 1) {
                        AppUtils.showMessageDialog(getString(R.string.uma_musica_adicionada), getString(R.string.download_musicas), this);
                    }

                    if (actualCount > 1) {
                        AppUtils.showMessageDialog(String.format(getString(R.string.musicas_adicionadas), actualCount), getString(R.string.download_musicas), this);
                    }

                    // Zero added songs stop here, so the refresh is posted only when something was
                    // stored.
                    if (actualCount <= 0) {
                        return;
                    }

                    MessageBus.getInstance().notifyEvent(AppEvent.atualizar_lista);
                    break;

                case 4:
                    // Same reporting as mode 3 for a single song, with its own failure message.
                    if (result == null) {
                        AppUtils.showMessageDialog(getString(R.string.nao_buscou_cifra), getString(R.string.download_musicas), this);

                        return;
                    }

                    actualCount = (int) result;

                    if (actualCount == 0) {
                        item = getString(R.string.nenhuma_musica_adicionada_artista);
                        message = getString(R.string.download_musicas);

                        AppUtils.showMessageDialog(item, message, this);
                    }
                    else if (actualCount == 1) {
                        item = getString(R.string.uma_musica_adicionada);
                        message = getString(R.string.download_musicas);

                        AppUtils.showMessageDialog(item, message, this);
                    }
                    else if (actualCount > 1) {
                        item = String.format(getString(R.string.musicas_adicionadas), actualCount);
                        message = getString(R.string.download_musicas);

                        AppUtils.showMessageDialog(item, message, this);
                    }

                    if (actualCount <= 0) {
                        return;
                    }

                    MessageBus.getInstance().notifyEvent(AppEvent.atualizar_lista);
                    break;
            }
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Checks the network and the search text and hides the keyboard before handing the text to
     * searchArtist, which applies the offline-session check and starts mode 0. Without network the
     * blocking OK message of SearchDialogTask mode 1 appears and nothing is searched.
     */
    private void performSearch() {
        try {
            // The first network check returns early; an exception while checking is only logged,
            // and the search goes on.
            if (!AppUtils.isNetworkConnected(ActionBarDownload.this)) {
                dialogTask = new SearchDialogTask(ActionBarDownload.this, getString(R.string.verifique_conexao), 1);
                dialogTask.execute(null, null, null);

                return;
            }
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        // A field with no text only shows a prompt toast.
        if ((searchField.getText().toString().equals("")) || (searchField.getText().toString() == null)) {
            showToast(getString(R.string.inserir_texto_busca));

            return;
        }

        hideKeyboard();

        try {
            if (!AppUtils.isNetworkConnected(this)) {
                showToast(getString(R.string.verifique_conexao));

                AlertDialog.Builder dialog = new AlertDialog.Builder(ActionBarDownload.this);

                dialog.setIcon(R.drawable.icon48x48);
                dialog.setTitle(getString(R.string.sem_conexao));
                dialog.setMessage(getString(R.string.verifique_conexao)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                return;
            }
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        // The untrimmed text is passed on; searchArtist trims it for the request.
        searchArtist(searchField.getText().toString());

        searchRunning = true;
    }
}
