/*
 * Lists the songs a server holds for one artist and downloads their chords into local storage.
 * Each user action builds a DownloadTask with a mode. onPreExecute opens a progress dialog and
 * enqueues a ControlaVolley request. update takes the MessageBus reply into the musicas or cifras
 * field and clears the task's running flag, which ends doInBackground's polling so it can write
 * the received cifras through the FULL or LIGHT DAOs. onPostExecute closes the dialog and passes
 * the result to handleResult, which fills the list, opens the chord viewer or reports how many
 * songs were added. The running task and its dialog sit in static fields shared by every instance
 * of this screen.
 */
package com.gardetix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Artist;
import app.model.Chord;
import app.model.Genre;
import app.model.Song;

import app.listener.ItemClickListener;

import app.cifras.AccountPlan;
import app.cifras.BaseType;
import app.cifras.AppEvent;
import app.cifras.Edition;
import app.cifras.ListingType;
import app.cifras.SaveAction;

import app.purchase.SubscriptionManager;

import app.util.AppUtils;
import app.util.SessionHolder;
import app.util.SettingsStore;

import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.MethodCallSpec;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.ItemViewHolder;
import com.gardetix.modelo.TitleItem;
import com.gardetix.modelo.token.Auth;
import com.gardetix.modelo.token.TokenFiltro;
import com.gardetix.modelo.ItemListAdapter;
import com.gardetix.modelo.volley.Cifra;
import com.gardetix.modelo.volley.RetornoMusica;
import com.gardetix.volley.ControlaVolley;
import com.cydetro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * Serves both as the list's click listener, which starts a single-song task, and as a MessageBus
 * observer, whose update call hands each server reply to the waiting task.
 */
public class ActionBarArtista extends AppCompatActivity implements ItemClickListener, Observer {

    /**
     * Filled by handleResult in mode 0 with the server song list; its adapter and layout manager
     * are replaced on each such result.
     */
    protected RecyclerView recyclerView;
    private Toast toast;
    /**
     * Artist code from the intent extra codigoArtista, 0 when the extra is absent; mode 0 and mode
     * 3 tasks send it to the server.
     */
    private Integer artistId;
    /**
     * Used only as the action bar title.
     */
    private String artistName;
    private TextView foundCountView;
    protected Button saveAllButton;
    /**
     * Static, so it outlives this screen and may already belong to a newer instance; update and
     * onDestroy act on it, and onDestroy checks the owner first.
     */
    private static DownloadTask currentTask;
    /**
     * Static and shared by all tasks: the task constructor clears it, onPreExecute sets it, the
     * store-all methods drive its bar, and onPostExecute dismisses and clears it.
     */
    private static ProgressDialog progressDialog;
    /**
     * Server song list for the artist, set by update from the mode 0 reply; handleResult builds
     * rows from it and downloadSong reads it by index.
     */
    private List<RetornoMusica> musicas;
    /**
     * Chord entries from the last mode 1, 3 or 4 reply, set by update; onPreExecute clears it for
     * every mode but 0 so a previous task's list is not read as the new answer.
     */
    private List<Cifra> cifras;
    /**
     * Index of the version picked in the chooser dialog. Only taps set it, so confirming without a
     * tap uses its previous value, which is 0 on a new screen.
     */
    protected int selectedVersion;
    private final Logger log = Logger.getLogger(ActionBarArtista.class);

    /**
     * Runs one server request and its storage step. onPreExecute sends the request, doInBackground
     * waits on the running and cancelled flags and then stores, and onPostExecute hands the result
     * to handleResult. Mode 0 lists the artist's songs, 1 stores one song's chords and then opens
     * it, 2 only shows a dialog, 3 stores every chord of the artist, and 4 stores one song's
     * chords and reports the count.
     */
    public class DownloadTask extends AsyncTask<Object, Object, Object> {

        private ActionBarArtista activity;
        private int mode;
        /**
         * Volatile because update and onDestroy write them on the main thread while doInBackground
         * polls them on a worker thread.
         */
        private volatile boolean running, cancelled;
        /**
         * Song code for modes 1 and 4, artist code for mode 3; mode 0 sends the screen's artistId
         * instead.
         */
        private Integer codigo;

        private DownloadTask(ActionBarArtista activity, Integer codigo, int mode) {
            this.activity = activity;
            this.mode = mode;
            this.codigo = codigo;
            this.running = true;
            this.cancelled = false;
            // Clearing the shared reference lets the dialog check in onPreExecute pass, so this
            // task opens its own dialog.
            progressDialog = null;
        }

        /**
         * Stores one song's chords with the FULL-edition app.dao DAOs and returns how many new
         * songs were saved, or null for an empty list or any failure. The artist comes from the
         * first cifra and is used for every song; it is looked up by name and, when missing,
         * created along with its genre. One cifra is saved under the plain song name, several as
         * position-numbered versions, and names already stored are skipped, so repeating a
         * download returns 0.
         */
        private Integer storeMusicas(List<Cifra> cifras) {
            try {
                // An empty list yields null, which mode 4 reports as a failed fetch rather than as
                // zero songs added.
                if (cifras.size() == 0) return null;

                app.dao.ArtistDao sad = new app.dao.ArtistDao(this.activity);

                String artistaNome = cifras.get(0).getMusica().getArtista().getNome(),
                       artistaCodigo = cifras.get(0).getMusica().getArtista().getLetra();
                // Null when the artist has no genre; then no genre row is looked up or created.
                final String genero = (cifras.get(0).getMusica().getArtista().getGenero() == null ? null : cifras.get(0).getMusica().getArtista().getGenero().getNome());

                int numSongs = 0;
                Artist artist = sad.getArtistByName(artistaNome);

                // The genre is resolved only when a new artist row is made; an artist found by
                // name keeps its stored genre.
                if (artist == null) {
                    Genre genre = null;

                    if (genero != null) {
                        final app.dao.GenreDao gd = new app.dao.GenreDao(this.activity);
                        genre = gd.findByName(genero);

                        // A genre name not yet stored is inserted so the new artist can refer to
                        // it.
                        if (genre == null) {
                            genre = new Genre(null, genero);
                            gd.save(genre);
                        }
                    }

                    artist = new Artist();
                    artist.setName(artistaNome);
                    artist.setLetter(artistaCodigo);
                    artist.setGenre(genre);
                    artist.setAccessCount(0);
                    sad.insertArtist(artist);
                }

                app.dao.MusicDao mds = new app.dao.MusicDao(this.activity);
                // Names already stored for this artist; a cifra whose final name appears here is
                // not saved again.
                List<String> musicas = AppUtils.mergeChordLists(artistaNome, this.activity);

                String musicaNome, musicaNomeTmp;

                // A single cifra keeps the plain song name, which is the name handleResult uses to
                // find and open it in mode 1.
                if (cifras.size()==1) {
                    musicaNome = cifras.get(0).getMusica().getNome();

                    if (!musicas.contains(musicaNome)) {
                        final Song song = new Song();
                        song.setArtist(artist);
                        song.setName(musicaNome);
                        song.setType(SaveAction.download);
                        mds.insert(song);

                        app.dao.ChordDao md = new app.dao.ChordDao(this.activity);
                        final Cifra cifra = cifras.get(0);
                        final Chord chord = new Chord(null,
                                song,
                                cifra.getAfinacao(),
                                cifra.getCapo(),
                                cifra.getTom(),
                                cifra.getCifra());
                        md.saveChord(chord);
                        numSongs++;
                    }
                }
                else {
                    // Each entry becomes its own song. For three cifras of song X, the names are
                    // X, a hyphen and versao_base formatted with 1, 2 and 3. Each name is checked
                    // separately, so only versions still missing are added.
                    for (int iPos = 0; iPos < cifras.size(); iPos++) {
                        final Cifra e = cifras.get(iPos);
                        musicaNome = e.getMusica().getNome();
                        // the version number follows the position in the list
                        musicaNomeTmp = musicaNome + " - " + String.format(getString(R.string.versao_base), (iPos + 1));

                        if (!musicas.contains(musicaNomeTmp)) {
                            final Song song = new Song();
                            song.setArtist(artist);
                            song.setName(musicaNomeTmp);
                            song.setType(SaveAction.download);
                            mds.insert(song);

                            app.dao.ChordDao md = new app.dao.ChordDao(this.activity);
                            final Chord chord = new Chord(null,
                                    song,
                                    e.getAfinacao(),
                                    e.getCapo(),
                                    e.getTom(),
                                    e.getCifra());
                            md.saveChord(chord);
                            numSongs++;
                        }
                    }
                }

                // Counts only the songs actually inserted, not the cifras received.
                return numSongs;
            }
            catch (final Exception e) {
                // Any failure shows the storage-error toast and returns null. Songs already
                // written in this call are then not reported as a count.
                log.error(e.getMessage(), e);
                AppUtils.showToast(getString(R.string.problema_armazenar_musicas), this.activity);
                return null;
            }
        }

        /**
         * LIGHT-edition counterpart of storeMusicas, using the app.data DAOs. It follows the same
         * artist, genre and version-naming rules, but a new artist gets no access count and the
         * existing names come from MusicaDao.findNamesByArtista.
         */
        private Integer storeMusicasLight(List<Cifra> cifras) {
            try {
                if (cifras.size() == 0) return null;

                app.data.ArtistDao sad = new app.data.ArtistDao(this.activity);

                String artistaNome = cifras.get(0).getMusica().getArtista().getNome(),
                       artistaCodigo = cifras.get(0).getMusica().getArtista().getLetra();
                final String genero = (cifras.get(0).getMusica().getArtista().getGenero() == null ? null : cifras.get(0).getMusica().getArtista().getGenero().getNome());

                int numSongs = 0;
                Artist artist = sad.findByName(artistaNome);

                if (artist == null) {
                    Genre genre = null;

                    if (genero != null) {
                        final app.data.GenreDao gd = new app.data.GenreDao(this.activity);
                        genre = gd.findByName(genero);

                        if (genre == null) {
                            genre = new Genre(null, genero);
                            gd.insert(genre);
                        }
                    }

                    artist = new Artist();
                    artist.setName(artistaNome);
                    artist.setLetter(artistaCodigo);
                    artist.setGenre(genre);
                    sad.insertArtist(artist);
                }

                app.data.MusicaDao mds = new app.data.MusicaDao(this.activity);
                app.data.ChordDao md = new app.data.ChordDao(this.activity);

                // Read after the artist row is resolved or inserted, so the query always has an
                // artist to match against.
                final List<String> names = mds.findNamesByArtista(artist);

                String musicaNome, musicaNomeTmp;

                if (cifras.size()==1) {
                    musicaNome = cifras.get(0).getMusica().getNome();

                    if (!names.contains(musicaNome)) {
                        final Song song = new Song();
                        song.setArtist(artist);
                        song.setName(musicaNome);
                        song.setType(SaveAction.download);
                        mds.insert(song);

                        final Chord chord = new Chord(null,
                                song,
                                cifras.get(0).getAfinacao(),
                                cifras.get(0).getCapo(),
                                cifras.get(0).getTom(),
                                cifras.get(0).getCifra());
                        md.saveChord(chord);
                        numSongs++;
                    }
                }
                else {
                    // Same positional numbering as storeMusicas: the second of two cifras is saved
                    // with version number 2.
                    for (int iPos = 0; iPos < cifras.size(); iPos++) {
                        final Cifra c = cifras.get(iPos);
                        musicaNome = c.getMusica().getNome();
                        // the version number follows the position in the list
                        musicaNomeTmp = musicaNome + " - " + String.format(getString(R.string.versao_base), (iPos + 1));

                        if (!names.contains(musicaNomeTmp)) {
                            final Song song = new Song();
                            song.setArtist(artist);
                            song.setName(musicaNomeTmp);
                            song.setType(SaveAction.download);
                            mds.insert(song);

                            mds = new app.data.MusicaDao(this.activity);
                            final Chord chord = new Chord(null,
                                    song,
                                    c.getAfinacao(),
                                    c.getCapo(),
                                    c.getTom(),
                                    c.getCifra());
                            md.saveChord(chord);
                            numSongs++;
                        }
                    }
                }

                return numSongs;
            }
            catch (final Exception e) {
                // As in storeMusicas, a failure discards the partial count and returns null after
                // the error toast.
                log.error(e.getMessage(), e);
                AppUtils.showToast(getString(R.string.problema_armazenar_musicas), this.activity);
                return null;
            }
        }

        /**
         * Stores every chord returned for the artist (mode 3, FULL edition) and returns how many
         * songs were added, or null for null, empty or failing input. The cifras are grouped by
         * AppUtils.groupCifrasByArtist. A group of one keeps the plain name, and a larger group
         * gets versao_hifen_base names numbered from 1. The horizontal progress dialog advances
         * one step per group.
         */
        private Integer storeAllMusicas(List<Cifra> cifras) {
            // A null list returns null before the try, so no error toast is shown for it.
            if (cifras == null) return null;

            try {
                if (cifras.size() == 0) return null;

                app.dao.ArtistDao ads = new app.dao.ArtistDao(this.activity);
                app.dao.MusicDao mds = new app.dao.MusicDao(this.activity);

                String artistaNome = cifras.get(0).getMusica().getArtista().getNome(),
                       artistaCodigo = cifras.get(0).getMusica().getArtista().getLetra();

                final String genero = (cifras.get(0).getMusica().getArtista().getGenero() == null ? null : cifras.get(0).getMusica().getArtista().getGenero().getNome());

                int numSongs = 0;
                Genre genre = null;

                // Runs before the artist lookup, so a missing genre row is created even when the
                // artist exists already, though only a new artist is given the genre.
                if (genero != null) {
                    final app.dao.GenreDao gd = new app.dao.GenreDao(this.activity);
                    genre = gd.findByName(genero);

                    if (genre == null) {
                        genre = new Genre(null, genero);
                        gd.save(genre);
                    }
                }

                Artist artist = ads.getArtistByName(artistaNome);

                if (artist == null) {
                    artist = new Artist();
                    artist.setName(artistaNome);
                    artist.setLetter(artistaCodigo);
                    artist.setGenre(genre);
                    artist.setAccessCount(0);
                    ads.insertArtist(artist);
                }

                // Each inner list holds cifras that share a group, and the group size decides
                // whether their names get a version number.
                final List<List<Cifra>> cifrasAgrupadas = AppUtils.groupCifrasByArtist(cifras);
                final List<String> musicas = AppUtils.mergeChordLists(artistaNome, this.activity);

                String musicaNome;
                // The bar counts groups, not cifras: with 4 groups the maximum is 4 and progress
                // moves through 1, 2, 3 and 4 as each group starts.
                progressDialog.setMax(cifrasAgrupadas.size());
                int i = 0;

                for (int iPos = 0; iPos < cifrasAgrupadas.size(); iPos++) {
                    i++;
                    progressDialog.setProgress(i);

                    final List<Cifra> grupo = cifrasAgrupadas.get(iPos);

                    for (int x = 0; x < grupo.size(); x++) {
                        final Cifra cifra = grupo.get(x);
                        musicaNome = cifra.getMusica().getNome();
                        // For a group of three versions of X, the names are versao_hifen_base
                        // formatted with X and 1, 2 or 3; a lone cifra stays X.
                        if (grupo.size() > 1) musicaNome = String.format(getString(R.string.versao_hifen_base), musicaNome, (x + 1));

                        // Matching is on the full name, so a stored plain X doesn't block X's
                        // numbered versions, and a numbered version doesn't block plain X.
                        if (!musicas.contains(musicaNome)) {
                            final Song song = new Song();
                            song.setArtist(artist);
                            song.setName(musicaNome);
                            song.setType(SaveAction.download);
                            mds.insert(song);

                            app.dao.ChordDao md = new app.dao.ChordDao(this.activity);
                            final Chord chord = new Chord(null,
                                    song,
                                    cifra.getAfinacao(),
                                    cifra.getCapo(),
                                    cifra.getTom(),
                                    cifra.getCifra());
                            md.saveChord(chord);
                            numSongs++;
                        }
                    }
                }

                return numSongs;
            }
            catch (final Exception e) {
                // A failure partway through returns null even though earlier groups are already
                // stored, so the caller shows the download-problem dialog.
                log.error(e.getMessage(), e);
                AppUtils.showToast(getString(R.string.problema_armazenar_musicas), this.activity);
                return null;
            }
        }

        /**
         * LIGHT-edition counterpart of storeAllMusicas, using the app.data DAOs. Grouping, naming,
         * progress and counting work the same way, but a new artist gets no access count and the
         * existing names come from MusicaDao.findNamesByArtista.
         */
        private Integer storeAllMusicasLight(List<Cifra> cifras) {
            if (cifras == null) return null;

            try {
                if (cifras.size() == 0) return null;

                app.data.ArtistDao ads = new app.data.ArtistDao(this.activity);

                String artistaNome = cifras.get(0).getMusica().getArtista().getNome(),
                       artistaCodigo = cifras.get(0).getMusica().getArtista().getLetra();

                final String genero = (cifras.get(0).getMusica().getArtista().getGenero() == null ? null : cifras.get(0).getMusica().getArtista().getGenero().getNome());

                int numSongs = 0;
                Genre genre = null;

                if (genero != null) {
                    final app.data.GenreDao gd = new app.data.GenreDao(this.activity);
                    genre = gd.findByName(genero);

                    if (genre == null) {
                        genre = new Genre(null, genero);
                        gd.insert(genre);
                    }
                }

                Artist artist = ads.findByName(artistaNome);

                if (artist == null) {
                    artist = new Artist();
                    artist.setName(artistaNome);
                    artist.setLetter(artistaCodigo);
                    artist.setGenre(genre);
                    ads.insertArtist(artist);
                }

                app.data.MusicaDao mds = new app.data.MusicaDao(this.activity);
                // This list is not refreshed inside the loop, so a name produced twice in one call
                // passes the check both times.
                final List<String> musicas = mds.findNamesByArtista(artist);
                final List<List<Cifra>> cifrasAgrupadas = AppUtils.groupCifrasByArtist(cifras);

                String musicaNome;
                // Same group-based progress as storeAllMusicas: the maximum equals the number of
                // groups.
                progressDialog.setMax(cifrasAgrupadas.size());
                int i = 0;

                for (int iPos = 0; iPos < cifrasAgrupadas.size(); iPos++) {
                    i++;
                    progressDialog.setProgress(i);

                    final List<Cifra> grupo = cifrasAgrupadas.get(iPos);

                    for (int x = 0; x < grupo.size(); x++) {
                        final Cifra cifra = grupo.get(x);
                        musicaNome = cifra.getMusica().getNome();
                        if (grupo.size() > 1) musicaNome = String.format(getString(R.string.versao_hifen_base), musicaNome, (x + 1));

                        if (!musicas.contains(musicaNome)) {
                            final Song song = new Song();
                            song.setArtist(artist);
                            song.setName(musicaNome);
                            song.setType(SaveAction.download);
                            mds.insert(song);

                            app.data.ChordDao md = new app.data.ChordDao(this.activity);
                            final Chord chord = new Chord(null,
                                    song,
                                    cifra.getAfinacao(),
                                    cifra.getCapo(),
                                    cifra.getTom(),
                                    cifra.getCifra());
                            md.saveChord(chord);
                            numSongs++;
                        }
                    }
                }

                return numSongs;
            }
            catch (final Exception e) {
                log.error(e.getMessage(), e);
                AppUtils.showToast(getString(R.string.problema_armazenar_musicas), this.activity);
                return null;
            }
        }

        /**
         * Hands the result and this task's mode to the owning screen's handleResult, which chooses
         * the message or next screen by mode.
         */
        private void deliverResult(Object obj) {
            if (this.activity != null) this.activity.handleResult(obj, this.mode);
        }

        /**
         * Mode 0 and mode 2 return null after the wait. Mode 1 stores like mode 4, but
         * handleResult then reads cifras rather than the returned count.
         */
        @Override
        protected Object doInBackground(Object... params) {
            try {
                // waits until the server response arrives through update()
                while (this.running && !this.cancelled) {
                    try {
                        // Polls every 50 ms, so a reply one second after sending ends the wait
                        // after about 20 checks; an interruption is only logged and polling
                        // continues.
                        Thread.sleep(50);
                    }
                    catch (final InterruptedException e) {
                        log.error(e.getMessage(), e);
                    }
                }

                // A cancelled task stores nothing and returns null. Cancellation comes from a
                // missing network, a failed request, an error reply or a destroyed screen.
                if (this.cancelled) return null;

                // The edition picks the DAO family: LIGHT uses app.data and FULL uses app.dao. Any
                // other edition stores nothing and returns null.
                if (this.mode == 3) {
                    if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                        return this.storeAllMusicasLight(cifras);
                    }
                    else if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                        return this.storeAllMusicas(cifras);
                    }
                }
                else if (this.mode == 1 || this.mode == 4) {
                    if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                        return this.storeMusicasLight(cifras);
                    }
                    else if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                        return this.storeMusicas(cifras);
                    }
                }
            }
            catch (final Exception e) {
                log.error(e.getMessage(), e);
            }

            return null;
        }

        /**
         * Set by update on an error reply, by onDestroy, and by onPreExecute on failure;
         * doInBackground then returns null without storing.
         */
        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        /**
         * Cleared by update once the reply's list is in its field, which ends the polling loop.
         */
        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A task cancelled by its screen's onDestroy leaves the new screen's dialog alone.
            if (this.activity.isDestroyed()) return;

            // Dismisses whatever dialog the shared field holds, then clears it so the next task
            // opens its own.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Delivered even when the result is null, so a failed or cancelled task still reaches
            // handleResult's error messages.
            this.deliverResult(result);
        }

        @Override
        protected void onPreExecute() {
            // An earlier task's cifras must not be read as this task's answer.
            if (this.mode != 0) cifras = null;
            try {
                // Without network, a notice that can't be dismissed by back is shown and the task
                // is cancelled before any dialog or request. doInBackground then returns at once
                // and handleResult reports the null result.
                if (!AppUtils.isNetworkAvailable(this.activity)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                    builder.setIcon(R.drawable.icon48x48);
                    builder.setTitle(getString(R.string.sem_conexao));
                    builder.setCancelable(false);
                    builder.setMessage(getString(R.string.verifique_conexao)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing!
                        }
                    });
                    builder.show();
                    this.cancelled = true;
                    return;
                }
            } catch (final Exception e) {
                log.error(e.getMessage(), e);
            }

            if (progressDialog != null) return;

            // Each mode shows its dialog before enqueuing its request. If building the request
            // throws, the task is cancelled so doInBackground does not wait for a reply.
            switch (this.mode) {
                case 1:
                    try {
                        progressDialog = ProgressDialog.show(this.activity, getString(R.string.aguarde), getString(R.string.carregando_musica_servidor), false, false);
                        final TokenFiltro tf = new TokenFiltro(Auth.getInstance().getTokenUsuario(), codigo);
                        // Asks for the chords of song codigo; the task then waits until update
                        // puts them in cifras.
                        ControlaVolley.getInstance().enqueueCifrasByMusica(tf, this.activity);
                    }
                    catch (final Exception e) {
                        log.error(e.getMessage(), e);
                        this.cancelled = true;
                    }
                    break;

                case 0:
                    progressDialog = ProgressDialog.show(this.activity, getString(R.string.aguarde), getString(R.string.baixando_musicas), false, false);
                    try {
                        final TokenFiltro tf = new TokenFiltro(Auth.getInstance().getTokenUsuario(), artistId);
                        // Sends the screen's artistId rather than codigo; the two hold the same
                        // value when onCreate starts this task.
                        ControlaVolley.getInstance().enqueueMusica(tf, this.activity);
                    }
                    catch (final Exception e) {
                        log.error(e.getMessage(), e);
                        this.cancelled = true;
                    }
                    break;

                // Only opens a dialog; this mode sends no request.
                case 2:
                    try {
                        progressDialog = ProgressDialog.show(this.activity, getString(R.string.aguarde), getString(R.string.baixando_cifras), false, false);
                    }
                    catch (final Exception e) {
                        log.error(e.getMessage(), e);
                    }
                    break;

                case 3:
                    try {
                        // Built by hand instead of with ProgressDialog.show so the horizontal
                        // style is set before the dialog appears, which lets storeAllMusicas's
                        // setMax and setProgress draw a bar.
                        progressDialog = new ProgressDialog(this.activity);
                        progressDialog.setMessage(getString(R.string.realizando_download_musicas));
                        progressDialog.setTitle(getString(R.string.aguarde));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        final TokenFiltro tf = new TokenFiltro(Auth.getInstance().getTokenUsuario(), codigo);
                        ControlaVolley.getInstance().enqueueCifrasByArtista(tf, this.activity);
                    }
                    catch (final Exception e) {
                        log.error(e.getMessage(), e);
                        this.cancelled = true;
                    }
                    break;

                // Sends the same request as mode 1; the two modes differ only in what handleResult
                // does with the outcome.
                case 4:
                    try {
                        progressDialog = ProgressDialog.show(this.activity, getString(R.string.aguarde), getString(R.string.realizando_download_musica), false, false);

                        final TokenFiltro tf = new TokenFiltro(Auth.getInstance().getTokenUsuario(), codigo);
                        ControlaVolley.getInstance().enqueueCifrasByMusica(tf, this.activity);
                    }
                    catch (final Exception e) {
                        log.error(e.getMessage(), e);
                        this.cancelled = true;
                    }
                    break;
            }
        }
    }

    /**
     * Turns a finished task's outcome into UI according to its mode. Modes 3 and 4 report the
     * count the store methods returned, mode 1 opens the stored song or a version chooser built
     * from cifras, and mode 0 fills the list from musicas. Modes 0 and 1 ignore obj and read the
     * fields update filled; mode 2 has no branch and does nothing.
     */
    private void handleResult(Object obj, int mode) {
        try {
            String text = "";

            switch (mode) {
                case 3:
                    if (obj == null) {
                        AppUtils.showMessageDialog(getString(R.string.problema_baixar_musicas), getString(R.string.download_musicas), this);
                        return;
                    }

                    Integer integer = (Integer) obj;

                    // Wording by count: 0 gives the none-added text, 1 the single-song text, and 7
                    // formats musicas_adicionadas_artista with 7.
                    if (integer == 0) text = getString(R.string.nenhuma_musica_adicionada_artista);
                    if (integer == 1) text = getString(R.string.uma_musica_adicionada);
                    if (integer > 1) text = String.format(getString(R.string.musicas_adicionadas_artista), integer);

                    AppUtils.showMessageDialog(text, getString(R.string.download_musicas), this);

                    // The list-refresh event goes out only when something was added, so
                    // re-downloading an artist whose songs are all stored refreshes nothing.
                    if (integer > 0) {
                        MessageBus.getInstance().notifyEvent(AppEvent.atualizar_lista);
                    }
                    break;

                case 4:
                    // A null result means the network check, the request, the reply or the storage
                    // failed, and it gets its own fetch-failure message.
                    integer = (Integer) obj;

                    if (integer == null) {
                        AppUtils.showMessageDialog(getString(R.string.nao_buscou_cifra), getString(R.string.download_musicas), this);
                    }
                    else {
                        if (integer == 0) text = getString(R.string.nenhuma_musica_adicionada_artista);
                        if (integer == 1) text = getString(R.string.uma_musica_adicionada);
                        // Uses musicas_adicionadas, not the artist-wide text that mode 3 uses for
                        // the same count.
                        if (integer > 1) text = String.format(getString(R.string.musicas_adicionadas), integer);

                        if (integer > 0) {
                            MessageBus.getInstance().notifyEvent(AppEvent.atualizar_lista);
                        }

                        AppUtils.showMessageDialog(text, getString(R.string.download_musicas), this);
                    }
                    break;

                case 1:
                    try {
                        // Null means no reply list arrived after onPreExecute cleared it, as after
                        // a network or server error; an empty list means the song has no chords.
                        if (cifras == null) {
                            AppUtils.showToast(getString(R.string.problema_carregar_cifra), this);
                            return;
                        }

                        if (cifras.size() == 0) {
                            AppUtils.showToast(getString(R.string.musica_sem_cifra), this);
                            return;
                        }

                        // With one cifra, the song was stored under its plain name, so it is
                        // looked up by that name and opened directly.
                        if (cifras.size()==1) {
                            MessageBus.getInstance().notifyEvent(AppEvent.atualizar_lista);
                            final Cifra cifra = cifras.get(0);
                            AppUtils.showToast(getString(R.string.carregando_musica), this);
                            // The result is read as a Song at index 0 and a BaseType at index 1;
                            // null gives the load-failure toast.
                            List<Object> lo = AppUtils.findSongWithType(cifra.getMusica().getArtista().getNome(), cifra.getMusica().getNome(), this);

                            if (lo != null) {
                                Song song = (Song) lo.get(0);
                                BaseType baseos = (BaseType) lo.get(1);

                                final Intent iVisualizarCifra = new Intent(this, SessionHolder.getInstance().getSession().getVisualizarCifraActivity());
                                iVisualizarCifra.putExtra("codigoMusica", song.getId());
                                iVisualizarCifra.putExtra("nomeMusica", song.getName());
                                // The viewer receives the BaseType as its ordinal, so reordering
                                // that enum changes what an already-built intent means.
                                iVisualizarCifra.putExtra("tipoBase", baseos.ordinal());
                                // If a viewer is already in the task, the screens above it are
                                // closed and it is reused rather than a second one being stacked.
                                iVisualizarCifra.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(iVisualizarCifra);
                            }
                            else
                                AppUtils.showToast(getString(R.string.problema_carregar_cifra), this);
                        }
                        else {
                            // Several cifras were stored as separate versions, so the user picks
                            // which one to open.
                            if (cifras.size() > 1) {
                                MessageBus.getInstance().notifyEvent(AppEvent.atualizar_lista);
                                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setIcon(R.drawable.icon48x48);
                                builder.setCancelable(false);
                                builder.setTitle(getString(R.string.selecione_versao));

                                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
                                // One entry per cifra, numbered from 1, in the same order the
                                // store methods numbered the versions.
                                for (int i = 0; i<cifras.size(); i++) arrayAdapter.add(String.format(
                                            getString(R.string.versao_base),
                                            (i + 1)));

                                // Entry 0 is shown checked, but selectedVersion changes only when
                                // an entry is tapped.
                                builder.setSingleChoiceItems(arrayAdapter, 0,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            selectedVersion = which;
                                        }
                                    }
                                );

                                builder.setPositiveButton(getString(R.string.carregar),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                dialog.cancel();
                                                dialog.dismiss();
                                                showToast(getResources().getString(R.string.carregando_musica));
                                                // selectedVersion indexes cifras: for the third
                                                // entry it is 2, and the lookup name is built with
                                                // 3.
                                                Cifra cifra = cifras.get(selectedVersion);
                                                // The stored name is rebuilt from the song name and
                                                // the 1-based version number to find the matching
                                                // song row.
                                                final String musicaNome = String.format(getString(R.string.versao_hifen_base), cifra.getMusica().getNome(), (selectedVersion + 1));
                                                List<Object> lo = AppUtils.findSongWithType(cifra.getMusica().getArtista().getNome(), musicaNome, ActionBarArtista.this);

                                                if (lo != null) {
                                                    Song song = (Song) lo.get(0);
                                                    BaseType baseos = (BaseType) lo.get(1);

                                                    final Intent iVisualizarCifra = new Intent(ActionBarArtista.this, SessionHolder.getInstance().getSession().getVisualizarCifraActivity());
                                                    iVisualizarCifra.putExtra("codigoMusica", song.getId());
                                                    iVisualizarCifra.putExtra("nomeMusica", song.getName());
                                                    iVisualizarCifra.putExtra("tipoBase", baseos.ordinal());
                                                    iVisualizarCifra.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(iVisualizarCifra);
                                                }
                                                else
                                                    AppUtils.showToast(getString(R.string.problema_carregar_cifra), ActionBarArtista.this);
                                            }
                                            catch (Exception e) {
                                                AppUtils.showToast(getString(R.string.problema_carregar_cifra), ActionBarArtista.this);
                                                log.error(e.getMessage(), e);
                                            }
                                        }
                                    }
                                );

                                builder.setNegativeButton(getString(R.string.cancelar),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            dialog.cancel();
                                        }
                                    }
                                );

                                builder.setIcon(R.drawable.icon48x48);
                                // This later call overrides the setCancelable(false) above, so
                                // back closes the chooser.
                                builder.setCancelable(true);
                                builder.create().show();
                            }
                        }
                    }
                    catch (final Exception e) {
                        AppUtils.showToast(getString(R.string.problema_carregar_cifra), this);
                        log.error(e.getMessage(), e);
                    }
                    break;

                case 0:
                    try {
                        // Null means no song list reply reached update, as after an error reply or
                        // with no network.
                        if (musicas == null) {
                            AppUtils.showToast(getString(R.string.problema_baixar_lista_musicas), this);
                            return;
                        }

                        if (musicas.size() == 0) {
                            AppUtils.showToast(getString(R.string.nenhum_item_encontrado_base), this);
                            return;
                        }

                        // musicas is non-empty here, so the none-found text is always replaced:
                        // one song gives the single text, and 12 songs format itens_encontrados
                        // with 12.
                        text = getString(R.string.nenhum_item_encontrado);
                        if (musicas.size() == 1) text = getString(R.string.um_item_encontrado);
                        if (musicas.size() > 1) text = String.format(getString(R.string.itens_encontrados), musicas.size());

                        AppUtils.showToast(text, this);

                        final List<TitleItem> titles = new ArrayList<>();

                        // Each server song becomes one row carrying its server code.
                        for (final RetornoMusica rm : musicas) {
                            titles.add(new TitleItem(
                                    5,
                                    rm.getNome(),
                                    getString(R.string.musica_servidor),
                                    ListingType.musica_download,
                                    rm.getCodigo()));
                        }

                        // On the free plan without a recent subscription check,
                        // AppUtils.insertNullSpacers adds null entries spaced by
                        // SettingsStore.getAdItemCount, so list positions can differ from musicas
                        // indexes.
                        final List<TitleItem> list =
                            (!SubscriptionManager.getInstance().isRecentlyVerified() && AppEdition.getInstance().getFlavor() == AccountPlan.GRATUITA) ?
                                AppUtils.insertNullSpacers(titles, SettingsStore.getAdItemCount()) :
                            titles;

                        final ItemListAdapter adapter = new ItemListAdapter(
                                this,
                                list,
                                false,
                                true,
                                false,
                                this,
                                getString(R.string.admob_native_pesquisa));

                        // Both the adapter and the layout manager are replaced on every mode 0
                        // result.
                        recyclerView.setAdapter(adapter);
                        final LinearLayoutManager lm = new LinearLayoutManager(this,
                                LinearLayoutManager.VERTICAL,
                                false);
                        recyclerView.setLayoutManager(lm);
                    }
                    catch (final Exception e) {
                        log.error(e.getMessage(), e);
                    }
                    break;
            }
        }
        catch (final Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Starts a mode 4 task for the song at index iPosItem of musicas, so the index must refer to
     * musicas rather than to a row of the spaced list. A bad index or a null musicas throws and is
     * only logged.
     */
    public void downloadSong(int iPosItem) {
        try {
            currentTask = new DownloadTask(this, musicas.get(iPosItem).getCodigo(), 4);
            currentTask.execute(null, null, null);
        }
        catch (final Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Starts a mode 3 task for the whole artist; the save-all button calls it.
     */
    public void downloadAllSongs() {
        try {
            currentTask = new DownloadTask(this, artistId, 3);
            currentTask.execute(null, null, null);
        }
        catch (final Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queueing behind it.
     */
    public void showToast(String message) {
        if (toast == null) toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setText(message);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void onItemClick(View view, int position) {
        try {
            // The song code is read back from the tapped row's id text; text that is not an
            // integer throws and shows the load-failure toast.
            final ItemViewHolder holder = new ItemViewHolder(view);
            final Integer codigo = Integer.parseInt(holder.getIdView().getText().toString());

            // Mode 1 stores the song and then opens it or offers its versions.
            currentTask = new DownloadTask(this, codigo, 1);
            currentTask.execute(null, null, null);
        }
        catch (Exception e) {
            AppUtils.showToast(getString(R.string.problema_carregar_cifra), this);
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If any step below throws, the rest of onCreate, including the first task, is skipped and
        // the error is only logged.
        try {
            setContentView(R.layout.layout_musicas);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Registered before the first task starts, so update is in place when the song list
            // reply arrives.
            MessageBus.getInstance().addObserver(this);
            final Intent it = getIntent();

            // 0 is used when the extra is missing.
            artistId = it.getIntExtra("codigoArtista", 0);
            artistName = it.getStringExtra("nomeArtista");

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_action_person);
            getSupportActionBar().setDisplayOptions(7);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(artistName);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            recyclerView = findViewById(R.id.recyclerView);
            final DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
            mDividerItemDecoration.setDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.line_divider));
            recyclerView.addItemDecoration(mDividerItemDecoration);
            foundCountView = findViewById(R.id.textMusicasEncontrados);
            final Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/san_francisco.otf");
            foundCountView.setTypeface(typeface, Typeface.BOLD);

            saveAllButton = findViewById(R.id.buttonSalvarTodas);

            saveAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        downloadAllSongs();
                    }
                    catch (final Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            });

            // Mode 0 fetches the artist's song list as soon as the screen opens.
            currentTask = new DownloadTask(this, artistId, 0);
            currentTask.execute(null, null, null);
        }
        catch (final Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Unregistering keeps later replies from reaching this destroyed screen.
            MessageBus.getInstance().deleteObserver(this);
            // currentTask is static and may already belong to a newer instance of this screen, so
            // only a task owned by this instance is cancelled.
            if (currentTask != null && currentTask.activity == this) currentTask.setCancelled(true);
        }
        catch (final Exception e) {
            log.error(e.getMessage(), e);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        try {
            // The cast comes before the source check, so an arg that is not a MethodCallSpec
            // throws and is only logged.
            final MethodCallSpec mcs = (MethodCallSpec) arg;

            if (o instanceof MessageBus) {
                // An error reply cancels the current task and ends its wait; its onPostExecute
                // then reports the failure for its mode.
                if (mcs.getDirection() == AppEvent.volley_on_error_response) {
                    currentTask.setCancelled(true);
                    currentTask.setRunning(false);
                    AppUtils.showToast(getString(R.string.servidor_verifique_conexao), ActionBarArtista.this);
                    return;
                }

                // Mode 0 reply: the artist's song list.
                if (mcs.getDirection() == AppEvent.volley_musicas_by_artista) {
                    musicas = (List<RetornoMusica>) mcs.getArgs().get(0);
                    // The list is assigned before running is cleared, so the worker, which reads
                    // the volatile flag, sees the new list once the wait ends.
                    currentTask.setRunning(false);
                } else if (mcs.getDirection() == AppEvent.volley_cifras_by_musica) {
                    // Single-song and whole-artist replies fill the same cifras field; the current
                    // task's mode decides how it is stored.
                    cifras = (List<Cifra>) mcs.getArgs().get(0);
                    currentTask.setRunning(false);
                } else if (mcs.getDirection() == AppEvent.volley_cifras_by_artista) {
                    // Whole-artist reply, later grouped and stored by storeAllMusicas or
                    // storeAllMusicasLight.
                    cifras = (List<Cifra>) mcs.getArgs().get(0);
                    currentTask.setRunning(false);
                }
            }
        }
        catch (final Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
