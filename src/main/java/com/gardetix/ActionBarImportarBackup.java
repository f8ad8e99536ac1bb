/*
 * Copies a SQLite backup, whose path arrives in the "pathBackup" intent extra, into the app's own
 * stores: artists, songs with chord data, favourite artists and songs, repertoires and per-song
 * viewer settings. onCreate opens the file, binds the progress views and starts FullImportTask or
 * LightImportTask according to AppEdition. The chosen task runs six numbered stages in
 * doInBackground and reports progress through fields it shares with onProgressUpdate, not through
 * publishProgress arguments. When the task ends, onPostExecute posts an atualizar_lista event,
 * shows the summary in a dialog whose OK finishes the activity, and closes the backup database.
 * While importando is set, back and home navigation only show a toast.
 */
package com.gardetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.model.Artist;
import app.model.LightFavoriteArtist;
import app.model.LightFavoriteSong;
import app.model.Chord;
import app.model.ConfiguracaoVisualizador;
import app.model.Genre;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;

import app.model.CifraFavoritaArtista;
import app.model.ViewerSettings;
import app.model.SetlistSong;
import app.model.CifraFavoritaMusica;

import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.ValueNotifier;
import com.cydetro.R;

import app.util.AppUtils;

import app.data.ArtistDao;
import app.data.ChordDao;
import app.data.FavoriteArtistDao;
import app.data.FavoriteMusicDao;
import app.data.GenreDao;
import app.data.MusicaDao;
import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;
import app.data.LightCifraRepository;
import app.dao.RepertorioOrderer;
import app.dao.MusicDao;
import app.dao.RepertorioRepository;
import app.dao.CifraRepository;

import app.cifras.BaseType;
import app.cifras.AppEvent;
import app.cifras.Edition;
import app.cifras.RefreshType;

import org.apache.log4j.Logger;

/**
 * Holds the open backup database and every progress view the import tasks write to. Both tasks are
 * inner classes, so they read and set these fields and call mostrarMensagem and isBackupLegado
 * directly.
 */
public class ActionBarImportarBackup extends AppCompatActivity {

    /**
     * Every caught exception in this class is logged here with its stack trace, including those
     * that also raise a toast.
     */
    private final Logger logger = Logger.getLogger(ActionBarImportarBackup.class);

    /**
     * Set to this activity in onCreate, after the open attempt. mostrarMensagem and isBackupLegado
     * build their dialog, strings and toasts from it, so they need onCreate to have run first.
     */
    private Context context;

    /**
     * Shows the running task's itemEtapa text, rewritten on every progress update.
     */
    private TextView textViewItemEtapa;
    /**
     * Shows the task's etapa counter, such as "3 / 6".
     */
    private TextView textViewPorcentagemEtapa;
    /**
     * Shows percentual with the percentual2casas format on each update.
     */
    private TextView textViewPorcentagem;
    /**
     * Shows nomeRepertorioAtual while the repertoire panel is visible.
     */
    private TextView textViewNomeRepertorio;
    private TextView textViewPorcentagemRepertorio;
    private TextView textViewPorcentagemInserirArtista;
    private TextView textViewNomeInserirArtista;

    /**
     * Song progress inside the current repertoire, 0 to 100, reset at the start of each repertoire
     * in stage 5.
     */
    private ProgressBar progressBarPorcentagemRepertorio;
    private ProgressBar progressBarPorcentagemInserirArtista;
    /**
     * Row progress within the current stage. Each stage sets its max to the stage's row count and
     * its progress to the running count, so 7 of 20 rows fills 35 percent of the bar.
     */
    private ProgressBar progressBarPorcentagem;
    /**
     * Stage counter with max 6, moved to the stage number as each stage starts.
     */
    private ProgressBar progressBarEtapa;

    /**
     * True from the moment a task object is constructed until its onPostExecute finishes.
     * onBackPressed and the home button refuse to leave while it is set.
     */
    private boolean importando;
    /**
     * Set during stage 5 when the backup has repertoires. onProgressUpdate shows the repertoire
     * panel only while it is true.
     */
    private boolean importandoRepertorio;
    /**
     * Drives the artist-insert panel in onProgressUpdate; onCreate starts it false, which keeps
     * that panel hidden.
     */
    private boolean importandoInserirArtista;
    /**
     * Name of the repertoire being imported. The background stage 5 loop writes it and
     * onProgressUpdate copies it into textViewNomeRepertorio.
     */
    private String nomeRepertorioAtual;
    private LinearLayout linearLayoutRepertorio;
    private LinearLayout linearLayoutInserirArtista;
    /**
     * File path read from the intent. It is also formatted into the error toast when the file
     * cannot be opened.
     */
    protected String pathBackup;
    /**
     * The backup opened in onCreate. Every stage reads from it, and onPostExecute closes it. It
     * stays null if opening failed.
     */
    protected SQLiteDatabase database;

    /**
     * Shows the import summary in a dialog that cannot be cancelled, so OK is the only way out. OK
     * sets RESULT_OK and finishes the activity whatever the summary says. A null message is
     * replaced by the generic problem text. If building or showing the dialog throws, a toast with
     * the problem text appears instead, the exception is logged, and the activity stays open.
     */
    public void mostrarMensagem(String mensagem) {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            if (mensagem == null)
                mensagem = context.getString(R.string.problema_importar_backup);

            alertDialogBuilder
                    .setMessage(mensagem)
                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });

            alertDialogBuilder.setIcon(R.drawable.icon48x48);
            alertDialogBuilder.setTitle(context.getString(R.string.importacao));
            // Without this, back or a tap outside would dismiss the dialog and leave the activity
            // open without setResult being called.
            alertDialogBuilder.setCancelable(false);

            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
        catch (Exception e) {
            AppUtils.showToast(context.getString(R.string.problema_importar_backup), context);
            logger.error(e.getMessage(), e);
        }
    }

    public boolean isBackupLegado() {
        boolean isBackupLegado = false;

        try {
            Cursor cursor = database.rawQuery("SELECT COUNT(*) AS quantidade FROM pragma_table_info('favorito_artista') WHERE name='faar_vl_tipo_base'", null);

            if (cursor != null && cursor.moveToFirst()) {
                if (cursor.moveToFirst()) {
                    int quantidade = cursor.getInt(0);

                    // No column row found means favourites carry no base type, so callers select
                    // the constant 1 in its place.
                    if (quantidade == 0)
                        isBackupLegado = true;
                }
            }

            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            AppUtils.showToast(context.getString(R.string.problema_importar_backup), context);
            logger.error(e.getMessage(), e);
        }

        return isBackupLegado;
    }

    /**
     * Back is refused with a toast while importando is true. Once the task's onPostExecute clears
     * the flag, back behaves normally.
     */
    @Override
    public void onBackPressed() {
        if (importando)
            AppUtils.showToast(getString(R.string.aguardar_importacao), this);
        else
            super.onBackPressed();
    }

    /**
     * Opens the backup, binds the progress views, hides the repertoire and artist-insert panels
     * and starts one import task. The task constructors set importando, so navigation is blocked
     * from that point on. If AppEdition reports neither FULL nor LIGHT, no task runs, importando
     * stays false and the screen keeps its initial state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_importacao_backup);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.importacao_dados));
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        try {
            pathBackup = getIntent().getStringExtra("pathBackup");

            try {
                // With a full path, openOrCreateDatabase opens that file. If this throws, database
                // stays null, the task started below throws on its first database call, and its
                // catch turns the summary into the generic problem text. onPostExecute's null
                // check then skips the close.
                database = openOrCreateDatabase(pathBackup, MODE_PRIVATE, null);
            }
            catch (Exception e) {
                // The activity is passed here directly because context is not yet assigned at this
                // point.
                AppUtils.showToast(String.format(getString(R.string.erro_acessar_arquivo), pathBackup), ActionBarImportarBackup.this);
                logger.error(e.getMessage(), e);
            }

            // Assigned only after the open attempt; everything later that shows a toast or dialog
            // relies on it.
            context = this;
            importando = false;
            progressBarPorcentagem = findViewById(R.id.progressBarPorcentagem);
            textViewItemEtapa = findViewById(R.id.textViewItemEtapa);
            progressBarEtapa = findViewById(R.id.progressBarEtapa);
            textViewPorcentagem = findViewById(R.id.textViewPorcentagem);
            textViewPorcentagemEtapa = findViewById(R.id.textViewPorcentagemEtapa);
            textViewPorcentagem = findViewById(R.id.textViewPorcentagem);
            linearLayoutRepertorio = findViewById(R.id.linearLayoutRepertorio);
            textViewNomeRepertorio = findViewById(R.id.textViewNomeRepertorio);
            textViewPorcentagemRepertorio = findViewById(R.id.textViewPorcentagemRepertorio);
            progressBarPorcentagemRepertorio = findViewById(R.id.progressBarPorcentagemRepertorio);

            // Both optional panels start hidden. onProgressUpdate shows each one only while its
            // flag is true.
            linearLayoutRepertorio.setVisibility(View.GONE);
            textViewPorcentagemRepertorio.setVisibility(View.GONE);
            progressBarPorcentagemRepertorio.setVisibility(View.GONE);
            importandoRepertorio = false;

            linearLayoutInserirArtista = findViewById(R.id.linearLayoutInserirArtista);
            textViewNomeInserirArtista = findViewById(R.id.textViewNomeInserirArtista);
            textViewPorcentagemInserirArtista = findViewById(R.id.textViewPorcentagemInserirArtista);
            progressBarPorcentagemInserirArtista = findViewById(R.id.progressBarPorcentagemInserirArtista);

            linearLayoutInserirArtista.setVisibility(View.GONE);
            textViewPorcentagemInserirArtista.setVisibility(View.GONE);
            progressBarPorcentagemInserirArtista.setVisibility(View.GONE);
            importandoInserirArtista = false;

            // The edition chooses the target stores. FullImportTask keeps nativa and extra content
            // apart by BaseType and inserts through the app.dao classes. LightImportTask has no
            // base types and uses only the app.data classes.
            if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                FullImportTask fullImportTask = new FullImportTask(ActionBarImportarBackup.this);
                // The three null parameters are never read, because doInBackground ignores its
                // arguments.
                fullImportTask.execute(new String[]{null, null, null});
            }
            else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                LightImportTask lightImportTask = new LightImportTask(ActionBarImportarBackup.this);
                lightImportTask.execute(new String[]{null, null, null});
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Treats the action bar's up button like back: a toast while importing, otherwise finish. It
     * returns true in both cases, so the up event is consumed even when refused.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                if (importando)
                    AppUtils.showToast(getString(R.string.aguardar_importacao), this);
                else
                    finish();

                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Imports artists, chords, favourites, repertoires and viewer settings in six stages. The
     * nativa and extra bases are kept apart by BaseType.
     */
    private class FullImportTask extends AsyncTask<String, Integer, String> {

        /**
         * The enclosing activity, passed to every DAO constructor and used for string lookups in
         * doInBackground.
         */
        private ActionBarImportarBackup activity;

        /**
         * Percentage of the current stage, 0.0 to 100.0, written on the background thread and read
         * by onProgressUpdate. publishProgress arguments are ignored, so fields like this carry
         * all progress.
         */
        private Double percentual;
        /**
         * Whole percent of the current repertoire's songs handled. Integer division truncates, so
         * 1 of 3 songs shows 33.
         */
        private Integer percentualRepertorio;
        private String etapa;
        private String itemEtapa;
        /**
         * Summary built line by line across stages. onPostExecute shows this field, which holds
         * the same text doInBackground returns.
         */
        private String resultado;

        /**
         * Sets importando as soon as the task object exists, before execute runs, so the
         * navigation guard already holds when onPreExecute starts.
         */
        public FullImportTask(ActionBarImportarBackup activity) {
            this.activity = activity;
            importando = true;
        }

        /**
         * Runs on the UI thread after doInBackground. The finally block clears importando and
         * closes the backup even if the notification or the dialog throws, so navigation is
         * released in every case.
         */
        @Override
        protected void onPostExecute(String resultado) {
            try {
                // Posts atualizar_lista with this task's class before the dialog opens, so
                // listening screens can reload while the summary is on screen.
                MessageBus.getInstance().notifyEventWithClass(AppEvent.atualizar_lista, getClass());
                mostrarMensagem(this.resultado);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            } finally {
                importando = false;

                if (database != null)
                    database.close();
            }
        }

        /**
         * Ignores its arguments and redraws from the task fields and the activity's flags. Stages
         * 1 and 2 pass 0, stage 5 sometimes passes the repertoire percent and other calls pass
         * nothing, and all are handled alike.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            try {
                textViewItemEtapa.setText(itemEtapa);
                textViewPorcentagemEtapa.setText(etapa);
                textViewPorcentagem.setText(String.format(getString(R.string.percentual2casas), percentual));

                // Visibility follows importandoRepertorio on every update, so the panel disappears
                // on the first update after stage 5 clears the flag.
                if (importandoRepertorio) {
                    linearLayoutRepertorio.setVisibility(View.VISIBLE);
                    textViewPorcentagemRepertorio.setVisibility(View.VISIBLE);
                    progressBarPorcentagemRepertorio.setVisibility(View.VISIBLE);
                    textViewNomeRepertorio.setText(nomeRepertorioAtual);
                    progressBarPorcentagemRepertorio.setProgress(percentualRepertorio);
                    textViewPorcentagemRepertorio.setText(String.format(getString(R.string.percentual), percentualRepertorio));
                }
                else {
                    linearLayoutRepertorio.setVisibility(View.GONE);
                    textViewPorcentagemRepertorio.setVisibility(View.GONE);
                    progressBarPorcentagemRepertorio.setVisibility(View.GONE);
                }

                // Only visibility is switched here; this task never fills the artist-insert bar or
                // its text.
                if (importandoInserirArtista) {
                    linearLayoutInserirArtista.setVisibility(View.VISIBLE);
                    textViewPorcentagemInserirArtista.setVisibility(View.VISIBLE);
                    progressBarPorcentagemInserirArtista.setVisibility(View.VISIBLE);
                }
                else {
                    linearLayoutInserirArtista.setVisibility(View.GONE);
                    textViewPorcentagemInserirArtista.setVisibility(View.GONE);
                    progressBarPorcentagemInserirArtista.setVisibility(View.GONE);
                }
            }
            catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        /**
         * Resets the bars before the first stage. The stage bar's max of 6 matches the six stages.
         * The row bar's max of 100 is replaced by each stage's row count whenever that stage has
         * rows.
         */
        @Override
        protected void onPreExecute() {
            progressBarEtapa.setProgress(0);
            progressBarEtapa.setMax(6);

            progressBarPorcentagem.setProgress(0);
            progressBarPorcentagem.setMax(100);

            progressBarPorcentagemRepertorio.setProgress(0);
            progressBarPorcentagemRepertorio.setMax(100);

            percentual = 0.0;
            percentualRepertorio = 0;
        }

        /**
         * Runs the six stages in order: artists, songs with chords, favourite artists, favourite
         * songs, repertoires and viewer settings. Each stage opens its own cursor on the backup
         * and skips its body when the cursor is empty, and stages 2 to 6 each add a summary line.
         * From stage 3 on, each row's base type, or the constant 1 on legacy backups, picks the
         * nativa or extra stores by ordinal. Any exception ends the import.
         */
        @Override
        protected String doInBackground(String... arg0) {
            try {
                Cursor cursor = null;

                // Artistas
                if (database.getVersion() == 3000 || database.getVersion() == 3100000)
                    cursor = database.rawQuery("select arti_nm_artista, arti_vl_letra, gene_cd_genero   from artista order by arti_nm_artista", null);
                else
                    cursor = database.rawQuery("select arti_nm_artista, null, null " +
                                                "  from artista_extra order by arti_nm_artista", null);

                // Both queries yield name, letter and genre columns in that order, so the loop
                // indexes them the same way. An empty result skips the whole stage, including its
                // label and its step on the stage bar.
                if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                    app.dao.ArtistDao artistDao = new app.dao.ArtistDao(activity);
                    app.dao.GenreDao genreDao = new app.dao.GenreDao(activity);

                    etapa = "1 / 6";
                    itemEtapa = getString(R.string.migrando_artistas);
                    percentual = 0.0;
                    publishProgress();
                    progressBarEtapa.setProgress(1);

                    // The row bar's max becomes the row count, so its progress is simply the
                    // running count.
                    progressBarPorcentagem.setMax(cursor.getCount());
                    cursor.moveToFirst();

                    int count = 0;

                    while (!cursor.isAfterLast()) {
                        count++;
                        progressBarPorcentagem.setProgress(count);

                        // With 12 artists the third row gives 100.0 * 3 / 12 = 25.0; the 100.0
                        // factor keeps the division in floating point.
                        percentual = (100.0 * count) / cursor.getCount();
                        publishProgress(0);

                        String nomeArtista;
                        String vocal;

                        // For other versions the stored name goes through
                        // AppUtils.shiftCharsBackward before use, and the letter is computed from
                        // that result with getFirstLetterNormalized instead of being read from the
                        // backup.
                        if (database.getVersion() == 3000 || database.getVersion() == 3100000) {
                            nomeArtista = cursor.getString(0);
                            vocal = cursor.getString(1);
                        }
                        else {
                            nomeArtista = AppUtils.shiftCharsBackward(cursor.getString(0));
                            vocal = AppUtils.getFirstLetterNormalized(nomeArtista);
                        }

                        // Artists are matched by exact name through app.dao.ArtistDao. An existing
                        // artist is left untouched, so importing the same backup twice adds no
                        // artists.
                        Artist artist = artistDao.getArtistByName(nomeArtista);

                        if (artist == null) {
                            // When genreDao finds no genre for the stored id, the artist is
                            // inserted with a null genre. Either way the letter comes from the
                            // branch above and the access count starts at 0.
                            Genre genre = genreDao.findById(cursor.getInt(2));

                            if (genre != null)
                                artistDao.insertArtist(new Artist(null, genre, nomeArtista, vocal, 0));
                            else
                                artistDao.insertArtist(new Artist(null, null, nomeArtista, vocal, 0));
                        }

                        cursor.moveToNext();
                    }
                }

                if (cursor != null)
                    cursor.close();

                // Músicas e Cifras
                if (database.getVersion() == 3000 || database.getVersion() == 3100000)
                    cursor = database.rawQuery("select musi_nm_musica, arti_nm_artista, arti_vl_letra, cifr_bb_cifra, musi_vl_tipo, gene_cd_genero, cifr_tx_afinacao, cifr_vl_capo, cifr_tx_tom   from musica, cifra, artista " +
                                                "where musica.musi_cd_musica = cifra.musi_cd_musica " +
                                                "  and artista.arti_cd_artista = musica.arti_cd_artista", null);
                else
                    cursor = database.rawQuery("select musi_nm_musica, arti_nm_artista, null, muci_bb_cifra, musi_vl_tipo, null, 'E B G D A E' , 0, 'C' " +
                                                "  from musica_extra, musica_cifra_extra, artista_extra " +
                                                " where musica_extra.musi_cd_musica = musica_cifra_extra.musi_cd_musica " +
                                                "  and artista_extra.arti_cd_artista = musica_extra.arti_cd_artista", null);

                // Counts only chords actually saved, which happens only for songs created in this
                // run. Songs already present are skipped together with their chords.
                int countCifras = 0;

                // Columns are song, artist, letter, chord blob, type code, genre, tuning, capo and
                // key. The query for other versions supplies the fixed tuning 'E B G D A E', capo
                // 0 and key 'C', with null letter and genre.
                if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                    MusicaDao musicaDao = new MusicaDao(activity);
                    app.dao.GenreDao genreDao = new app.dao.GenreDao(activity);
                    app.dao.ArtistDao artistDao = new app.dao.ArtistDao(activity);
                    app.dao.MusicDao musicDao = new app.dao.MusicDao(activity);
                    app.dao.ChordDao chordDao = new app.dao.ChordDao(activity);

                    etapa = "2 / 6";
                    itemEtapa = getString(R.string.migrando_musicas);
                    percentual = 0.0;
                    publishProgress();
                    progressBarEtapa.setProgress(2);

                    progressBarPorcentagem.setMax(cursor.getCount());
                    cursor.moveToFirst();

                    int count = 0;

                    while (!cursor.isAfterLast()) {
                        count++;
                        progressBarPorcentagem.setProgress(count);

                        percentual = (100.0 * count) / cursor.getCount();
                        publishProgress(0);

                        String nomeArtista;
                        String nomeMusica;
                        String vocal;

                        if (database.getVersion() == 3000 || database.getVersion() == 3100000) {
                            nomeArtista = cursor.getString(1);
                            nomeMusica = cursor.getString(0);
                            vocal = cursor.getString(2);
                        }
                        else {
                            nomeArtista = AppUtils.shiftCharsBackward(cursor.getString(1));
                            nomeMusica = AppUtils.shiftCharsBackward(cursor.getString(0));
                            vocal = AppUtils.getFirstLetterNormalized(nomeArtista);
                        }

                        // Looked up again because the song below needs an artist with an id. A
                        // missing artist is inserted with the same genre and letter rules as stage
                        // 1, and the lookup below reads getId from that inserted object.
                        Artist artist = artistDao.getArtistByName(nomeArtista);

                        if (artist == null) {
                            Genre genre = genreDao.findById(cursor.getInt(5));

                            if (genre != null)
                                artist = new Artist(null, genre, nomeArtista, vocal, 0);
                            else
                                artist = new Artist(null, null, nomeArtista, vocal, 0);

                            artistDao.insertArtist(artist);
                        }

                        // Songs are matched by name within the artist. A match leaves both the
                        // song and its chord as they are.
                        Song song = musicDao.findByNameAndArtist(nomeMusica, artist.getId());

                        if (song == null) {
                            // The backup's numeric type code is mapped through
                            // MusicaDao.tipoFromCode, and the song starts with access count 0.
                            song = new Song(null, artist, nomeMusica, musicaDao.tipoFromCode(cursor.getInt(4)), 0);
                            musicDao.insert(song);

                            // Checked after the insert so that a chord already stored for this
                            // song is not duplicated. The blob in column 3 goes to saveChordData,
                            // and tuning, capo and key come from columns 6 to 8.
                            if (!chordDao.hasChordForMusic(song)) {
                                Chord chord = new Chord();

                                chord.setSong(song);
                                chord.setTuning(cursor.getString(6));
                                chord.setCapo(cursor.getInt(7));
                                chord.setKey(cursor.getString(8));

                                chordDao.saveChordData(chord, cursor.getBlob(3));
                                countCifras++;
                            }
                        }

                        cursor.moveToNext();
                    }
                }

                if (cursor != null)
                    cursor.close();

                resultado = "";

                // For example, 0 chords gives the "Nenhuma" line, 1 the singular line, and 5 gives
                // "5 Cifras foram importadas.".
                if (countCifras == 0)
                    resultado = "Nenhuma Cifra foi importada.";
                else if (countCifras == 1)
                    resultado = "1 Cifra foi importada.";
                else if (countCifras > 1)
                    resultado = countCifras + " Cifras foram importadas.";

                // Backups below version 3000 end here, so their summary holds only the chord line
                // and stages 3 to 6 never start. Version 3000 and above continue, including
                // versions whose first two stages read the extra tables.
                if (database.getVersion() < 3000)
                    return resultado;

                // Counts favourites inserted in either base. Rows already favourited, or whose
                // artist is not found locally, add nothing.
                int countFavoritoArtista = 0;

                // Legacy backups have no base-type column, so the constant 1 is selected. Every
                // row is then handled as the BaseType constant whose ordinal is 1.
                if (!isBackupLegado())
                    cursor = database.rawQuery("select arti_nm_artista, faar_vl_tipo_base " +
                                                " from favorito_artista, artista " +
                                                "where artista.arti_cd_artista = favorito_artista.arti_cd_artista", null);
                else
                    cursor = database.rawQuery("select arti_nm_artista, 1 " +
                                                "  from favorito_artista, artista " +
                                                "where artista.arti_cd_artista = favorito_artista.arti_cd_artista", null);

                // Label and bars are set before the cursor is checked, so stages 3 to 6 appear on
                // screen even when the backup has no rows for them.
                etapa = "3 / 6";
                itemEtapa = getString(R.string.importando_backup_favorito_artista);
                percentual = 0.0;
                publishProgress();
                progressBarEtapa.setProgress(3);
                progressBarPorcentagem.setProgress(0);

                // The stage body needs a non-empty cursor. The percentage then climbs to 100 as
                // count reaches getCount.
                if (cursor != null && cursor.moveToFirst()) {
                    if (cursor.getCount() > 0) {
                        progressBarPorcentagem.setMax(cursor.getCount());
                        publishProgress();
                        int count = 0;

                        app.data.ArtistDao artistDataDao = new app.data.ArtistDao(activity);
                        app.dao.ArtistDao artistDao = new app.dao.ArtistDao(activity);
                        app.dao.FavoriteArtistDao favoriteArtistDao = new app.dao.FavoriteArtistDao(activity);

                        cursor.moveToFirst();

                        while (!cursor.isAfterLast()) {
                            count++;

                            // The stored base type is compared with BaseType ordinals, so
                            // reordering BaseType changes how existing backups are read. Rows
                            // matching neither nativa nor extra are skipped but still advance the
                            // percentage.
                            if (cursor.getInt(1) == BaseType.nativa.ordinal()) {
                                // Native artists are looked up through app.data.ArtistDao. If
                                // app.dao.ArtistDao lacks one, it is copied there by name, genre and
                                // vocal, so both stores know the artist.
                                Artist artist = artistDataDao.findByName(cursor.getString(0));

                                if (artist != null && favoriteArtistDao.findByArtist(artist.getId(), BaseType.nativa) == null) {
                                    favoriteArtistDao.insert(new CifraFavoritaArtista(null, artist, BaseType.nativa));
                                    countFavoritoArtista++;

                                    if (artistDao.getArtistByName(artist.getName()) == null) {
                                        Artist artist1 = new Artist();

                                        artist1.setName(artist.getName());
                                        artist1.setGenre(artist.getGenre());
                                        artist1.setLetter(artist.getLetter());
                                        artist1.setAccessCount(0);

                                        artistDao.insertArtist(artist1);
                                    }
                                }
                            }
                            else if (cursor.getInt(1) == BaseType.extra.ordinal()) {
                                // Extra artists are looked up only in app.dao.ArtistDao, the store
                                // stages 1 and 2 insert into, and nothing is copied.
                                Artist artist = artistDao.getArtistByName(cursor.getString(0));

                                // A favourite is inserted at most once per artist and base type,
                                // so one artist can be a favourite in both bases.
                                if (artist != null && favoriteArtistDao.findByArtist(artist.getId(), BaseType.extra) == null) {
                                    favoriteArtistDao.insert(new CifraFavoritaArtista(null, artist, BaseType.extra));
                                    countFavoritoArtista++;
                                }
                            }

                            progressBarPorcentagem.setProgress(count);
                            percentual = (100.0 * count) / cursor.getCount();
                            publishProgress();
                            cursor.moveToNext();
                        }
                    }

                    // Artist refresh is requested whenever the favourites query returned rows,
                    // even if nothing was inserted. The check after the summary requests it again
                    // when any favourite was added.
                    ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);
                }

                if (countFavoritoArtista == 0)
                    resultado += "\nNenhum Artista favorito foi importado.";
                else if (countFavoritoArtista == 1)
                    resultado += "\n1 Artista favorito foi importado.";
                else if (countFavoritoArtista > 1)
                    resultado += "\n" + countFavoritoArtista + " Artistas favoritos foram importados.";

                if (countFavoritoArtista > 0)
                    ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);

                int countFavoritoMusica = 0;

                if (cursor != null)
                    cursor.close();

                // The join ties each favourite to its song and to that song's own artist, so a row
                // whose favourite artist differs from the song's artist is not returned.
                if (!isBackupLegado())
                    cursor = database.rawQuery("select arti_nm_artista, musi_nm_musica, famu_vl_tipo_base " +
                                                " from favorito_musica, artista, musica " +
                                                "where favorito_musica.arti_cd_artista = artista.arti_cd_artista " +
                                                "  and artista.arti_cd_artista = musica.arti_cd_artista " +
                                                "  and  musica.musi_cd_musica = favorito_musica.musi_cd_musica", null);
                else
                    cursor = database.rawQuery("select arti_nm_artista, musi_nm_musica, 1 " +
                                                " from favorito_musica, artista, musica " +
                                                "where favorito_musica.arti_cd_artista = artista.arti_cd_artista " +
                                                "  and artista.arti_cd_artista = musica.arti_cd_artista " +
                                                "  and  musica.musi_cd_musica = favorito_musica.musi_cd_musica", null);

                etapa = "4 / 6";
                itemEtapa = getString(R.string.importando_backup_favorito_musica);
                percentual = 0.0;
                publishProgress();
                progressBarEtapa.setProgress(4);
                progressBarPorcentagem.setProgress(0);

                if (cursor != null && cursor.moveToFirst()) {
                    if (cursor.getCount() > 0) {
                        progressBarPorcentagem.setMax(cursor.getCount());
                        publishProgress();
                        int count = 0;

                        app.data.ArtistDao artistDataDao = new app.data.ArtistDao(activity);
                        app.dao.MusicDao musicDao = new app.dao.MusicDao(activity);
                        app.data.MusicaDao musicDataDao = new app.data.MusicaDao(activity);
                        app.dao.ArtistDao artistDao = new app.dao.ArtistDao(activity);
                        app.dao.FavoriteMusicDao favoriteMusicDao = new app.dao.FavoriteMusicDao(activity);

                        cursor.moveToFirst();

                        while (!cursor.isAfterLast()) {
                            count++;

                            // Native favourites resolve artist and song through the app.data
                            // classes. The copy into app.dao.ArtistDao follows stage 3 but takes
                            // the song's own artist.
                            if (cursor.getInt(2) == BaseType.nativa.ordinal()) {
                                Artist artist = artistDataDao.findByName(cursor.getString(0));
                                Song song = artist != null ? musicDataDao.findByNameAndArtista(cursor.getString(1), artist.getId()) : null;

                                if (song != null && favoriteMusicDao.findByMusic(song.getId(), BaseType.nativa) == null) {
                                    // The favourite stores song.getArtist() rather than the artist
                                    // looked up above, so it carries whatever artist the song
                                    // record holds.
                                    favoriteMusicDao.insert(new CifraFavoritaMusica(null, song.getArtist(), song, BaseType.nativa));
                                    countFavoritoMusica++;

                                    if (artistDao.getArtistByName(song.getArtist().getName()) == null) {
                                        Artist artist1 = new Artist();

                                        artist1.setName(song.getArtist().getName());
                                        artist1.setGenre(song.getArtist().getGenre());
                                        artist1.setLetter(song.getArtist().getLetter());
                                        artist1.setAccessCount(0);

                                        artistDao.insertArtist(artist1);
                                    }
                                }
                            }
                            else if (cursor.getInt(2) == BaseType.extra.ordinal()) {
                                // Extra favourites resolve artist and song through the app.dao
                                // classes filled by stages 1 and 2, with no artist copy.
                                Artist artist = artistDao.getArtistByName(cursor.getString(0));
                                Song song = artist != null ? musicDao.findByNameAndArtist(cursor.getString(1), artist.getId()) : null;

                                if (song != null && favoriteMusicDao.findByMusic(song.getId(), BaseType.extra) == null) {
                                    favoriteMusicDao.insert(new CifraFavoritaMusica(null, song.getArtist(), song, BaseType.extra));
                                    countFavoritoMusica++;
                                }
                            }

                            progressBarPorcentagem.setProgress(count);
                            percentual = (100.0 * count) / cursor.getCount();
                            publishProgress();
                            cursor.moveToNext();
                        }
                    }

                    // Song lists are asked to refresh whenever the query returned rows, whether or
                    // not a favourite was inserted.
                    ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_musicas);
                }

                if (countFavoritoMusica == 0)
                    resultado += "\nNenhuma Música favorita foi importada.";
                else if (countFavoritoMusica == 1)
                    resultado += "\n1 Música favorita foi importada.";
                else if (countFavoritoMusica > 1)
                    resultado += "\n" + countFavoritoMusica + " Músicas favoritas foram importadas.";

                if (cursor != null)
                    cursor.close();

                // Counts songs added to any repertoire. Newly created repertoires are not counted
                // themselves.
                int countRepertorioMusica = 0;

                // Repertoires are read in the backup's natural order, and each one is matched
                // locally by name inside the loop.
                cursor = database.rawQuery("select repe_cd_repertorio, repe_nm_repertorio " +
                        " from repertorio", null);
                etapa = "5 / 6";
                itemEtapa = getString(R.string.importando_backup_repertorios);
                percentual = 0.0;
                publishProgress();
                progressBarEtapa.setProgress(5);
                progressBarPorcentagem.setProgress(0);

                if (cursor != null && cursor.moveToFirst()) {
                    if (cursor.getCount() > 0) {
                        progressBarPorcentagem.setMax(cursor.getCount());
                        // Setting the flag before the first publishProgress makes the repertoire
                        // panel appear with that update.
                        importandoRepertorio = true;
                        publishProgress();
                        int countRepertorios = 0;

                        // A RepertorioOrderer acts as the RepertorioDao here; one instance serves
                        // every repertoire.
                        RepertorioDao repertorioDao = new RepertorioOrderer(activity);
                        cursor.moveToFirst();

                        while (!cursor.isAfterLast()) {
                            countRepertorios++;

                            progressBarPorcentagem.setProgress(countRepertorios);
                            // Written before this repertoire's updates, so the panel shows the
                            // name of the repertoire whose songs are being counted.
                            nomeRepertorioAtual = cursor.getString(1);
                            progressBarPorcentagemRepertorio.setProgress(0);
                            progressBarPorcentagemRepertorio.setMax(100);
                            percentualRepertorio = 0;

                            // Novo Repertório
                            Repertorio repertorio = repertorioDao.findByName(cursor.getString(1));

                            // An unmatched name creates a new repertoire. An existing one receives
                            // the imported songs after the songs it already holds.
                            if (repertorio == null) {
                                repertorio = new Repertorio(null, cursor.getString(1));

                                repertorioDao.insert(repertorio);
                                ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_repertorio);
                            }

                            String sql;

                            // The backup's own repertoire id selects its songs in remu_vl_ordem
                            // order, so they are appended locally in that same order.
                            if (!isBackupLegado())
                                sql = "select musi_cd_musica, remu_vl_tipo_base " +
                                        " from repertorio_musica " +
                                        " where repe_cd_repertorio = " + cursor.getInt(0) + " order by remu_vl_ordem";
                            else
                                sql = "select musi_cd_musica, 1 " +
                                        " from repertorio_musica " +
                                        " where repe_cd_repertorio = " + cursor.getInt(0) + " order by remu_vl_ordem";

                            Cursor cursorMusicas = database.rawQuery(sql, null);
                            // These helpers are created anew for every repertoire.
                            RepertorioRepository repertorioRepository = new RepertorioRepository(activity);
                            MusicaDao musicaDao = new MusicaDao(activity);
                            app.dao.MusicDao musicDao = new app.dao.MusicDao(activity);

                            int count = 0;
                            cursorMusicas.moveToFirst();

                            while (!cursorMusicas.isAfterLast()) {
                                ++count;
                                // Integer percent of this repertoire's songs: the 2nd of 8 gives
                                // 200 / 8 = 25. An empty song list never enters the loop, because
                                // isAfterLast is true on an empty cursor.
                                percentualRepertorio = (100 * count) / cursorMusicas.getCount();
                                publishProgress(percentualRepertorio);

                                // Native entries use the backup's musi_cd_musica directly as a
                                // local id in MusicaDao.findById, so they match only when the ids
                                // agree. An id with no local song is skipped.
                                if (cursorMusicas.getInt(1) == BaseType.nativa.ordinal()) {
                                    Song song = musicaDao.findById(cursorMusicas.getInt(0));

                                    if (song != null) {
                                        SetlistSong chordItem = new SetlistSong(null, repertorio, song, BaseType.nativa, 0);

                                        // exists is asked about the new entry before its order is
                                        // set. If it reports none, the song goes at getMaxOrder +
                                        // 1, so a repertoire whose highest order is 4 gets 5, then
                                        // 6.
                                        if (!repertorioRepository.exists(chordItem)) {
                                            Integer ordem = repertorioRepository.getMaxOrder(repertorio);
                                            chordItem.setOrder(ordem + 1);
                                            repertorioRepository.insert(chordItem);
                                            countRepertorioMusica++;
                                        }
                                    }
                                }
                                else if (cursorMusicas.getInt(1) == BaseType.extra.ordinal()) {
                                    // Extra entries cannot use the id directly. The backup's
                                    // musica and artista tables supply the song and artist names,
                                    // which are then looked up in the app.dao stores, and this
                                    // cursor is closed after each entry.
                                    app.dao.ArtistDao artistDao = new app.dao.ArtistDao(activity);
                                    sql = "select musi_nm_musica, arti_nm_artista " +
                                            " from musica, artista " +
                                            " where artista.arti_cd_artista = musica.arti_cd_artista " +
                                            "  and musica.musi_cd_musica = " + cursorMusicas.getInt(0);
                                    Cursor cursorArtista = database.rawQuery(sql, null);

                                    if (cursorArtista.moveToFirst()) {
                                        Artist artist = artistDao.getArtistByName(cursorArtista.getString(1));
                                        Song song = artist != null ? musicDao.findByNameAndArtist(cursorArtista.getString(0), artist.getId()) : null;

                                        if (song != null) {
                                            SetlistSong chordItem = new SetlistSong(null, repertorio, song, BaseType.extra, 0);

                                            if (!repertorioRepository.exists(chordItem)) {
                                                Integer ordem = repertorioRepository.getMaxOrder(repertorio);
                                                chordItem.setOrder(ordem + 1);
                                                repertorioRepository.insert(chordItem);
                                                countRepertorioMusica++;
                                            }
                                        }
                                    }
                                    cursorArtista.close();
                                }

                                // The stage percent counts repertoires started, so with 4
                                // repertoires it reads 25.0 throughout the first one. The song
                                // percent is recomputed after the entry is handled.
                                percentual = (100.0 * countRepertorios) / cursor.getCount();
                                percentualRepertorio = (100 * count) / cursorMusicas.getCount();
                                publishProgress();
                                cursorMusicas.moveToNext();
                            }

                            cursorMusicas.close();
                            cursor.moveToNext();
                        }
                    }

                    // Repertoire lists are asked to refresh whenever the backup has repertoire
                    // rows.
                    ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_repertorio);
                }

                if (countRepertorioMusica == 0)
                    resultado += "\nNenhuma Música foi importada ao Repertório.";
                else if (countRepertorioMusica == 1)
                    resultado += "\n1 Música foi importada ao Repertório.";
                else if (countRepertorioMusica > 1)
                    resultado += "\n" + countRepertorioMusica + " Músicas foram importadas ao Repertório.";

                if (countRepertorioMusica > 0)
                    ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_repertorio);

                // Cleared before stage 6, so the next progress update hides the repertoire panel.
                importandoRepertorio = false;

                etapa = "6 / 6";
                itemEtapa = getString(R.string.importando_personalizacao_visualizador);
                percentual = 0.0;
                publishProgress();
                progressBarEtapa.setProgress(6);
                progressBarPorcentagem.setProgress(0);

                int countPersonalizado = 0;
                // One repository serves both bases, and settings are keyed by song id and base
                // type.
                CifraRepository cifraRepository = new CifraRepository(activity);

                if (cursor != null)
                    cursor.close();

                // Columns are song id, base type or the constant 1 on legacy backups, scroll, font
                // size, mp3, video and annotation.
                if (!isBackupLegado())
                    cursor = database.rawQuery("select musi_cd_musica, visu_vl_tipo_base, visu_vl_rolagem, visu_vl_tamanho_fonte, visu_vl_mp3, visu_vl_video, visu_vl_anotacao " +
                                                " from visualizador", null);
                else
                    cursor = database.rawQuery("select musi_cd_musica, 1, visu_vl_rolagem, visu_vl_tamanho_fonte, visu_vl_mp3, visu_vl_video, visu_vl_anotacao " +
                            " from visualizador", null);

                if (cursor != null && cursor.moveToFirst()) {
                    int count = 0;

                    if (cursor.getCount() > 0) {
                        progressBarPorcentagem.setMax(cursor.getCount());
                        publishProgress();

                        app.data.MusicaDao musicaDao = new app.data.MusicaDao(activity);
                        app.dao.MusicDao musicDao = new MusicDao(activity);

                        cursor.moveToFirst();

                        while (!cursor.isAfterLast()) {
                            count++;

                            // Native settings use the backup id directly as a local song id, as in
                            // stage 5. Extra settings look the same id up in app.dao.MusicDao.
                            if (cursor.getInt(1) == BaseType.nativa.ordinal()) {
                                Song song = musicaDao.findById(cursor.getInt(0));

                                if (song != null) {
                                    ViewerSettings audioInfo = cifraRepository.getViewerSettings(song.getId(), BaseType.nativa);

                                    // Counted whether the settings are then updated or inserted.
                                    // Songs not found locally are not counted.
                                    ++countPersonalizado;

                                    // Existing settings for this song and base are overwritten
                                    // with the backup's values. Otherwise a new record is built
                                    // with its song id and base type set first.
                                    if (audioInfo != null) {
                                        audioInfo.setScroll(cursor.getInt(2));
                                        audioInfo.setFontSize(cursor.getInt(3));
                                        audioInfo.setMp3(cursor.getString(4));
                                        audioInfo.setVideo(cursor.getString(5));
                                        audioInfo.setAnnotation(cursor.getString(6));

                                        cifraRepository.updateViewerSettings(audioInfo);
                                    }
                                    else {
                                        audioInfo = new ViewerSettings();

                                        audioInfo.setSongId(song.getId());
                                        audioInfo.setBaseType(BaseType.nativa);
                                        audioInfo.setScroll(cursor.getInt(2));
                                        audioInfo.setFontSize(cursor.getInt(3));
                                        audioInfo.setMp3(cursor.getString(4));
                                        audioInfo.setVideo(cursor.getString(5));
                                        audioInfo.setAnnotation(cursor.getString(6));
                                        cifraRepository.insertViewerSettings(audioInfo);
                                    }
                                }
                            }
                            else if (cursor.getInt(1) == BaseType.extra.ordinal()) {
                                Song song = musicDao.findById(cursor.getInt(0));

                                if (song != null) {
                                    ViewerSettings audioInfo = cifraRepository.getViewerSettings(song.getId(), BaseType.extra);

                                    ++countPersonalizado;

                                    if (audioInfo != null) {
                                        audioInfo.setScroll(cursor.getInt(2));
                                        audioInfo.setFontSize(cursor.getInt(3));
                                        audioInfo.setMp3(cursor.getString(4));
                                        audioInfo.setVideo(cursor.getString(5));
                                        audioInfo.setAnnotation(cursor.getString(6));

                                        cifraRepository.updateViewerSettings(audioInfo);
                                    }
                                    else {
                                        audioInfo = new ViewerSettings();

                                        audioInfo.setSongId(song.getId());
                                        audioInfo.setBaseType(BaseType.extra);
                                        audioInfo.setScroll(cursor.getInt(2));
                                        audioInfo.setFontSize(cursor.getInt(3));
                                        audioInfo.setMp3(cursor.getString(4));
                                        audioInfo.setVideo(cursor.getString(5));
                                        audioInfo.setAnnotation(cursor.getString(6));
                                        cifraRepository.insertViewerSettings(audioInfo);
                                    }
                                }
                            }

                            cursor.moveToNext();
                        }
                    }

                    // Bar and percentage are set once, after the loop, so this stage jumps from 0
                    // to 100 instead of climbing. With no rows the whole block is skipped.
                    progressBarPorcentagem.setProgress(count);
                    percentual = (100.0 * count) / cursor.getCount();
                    publishProgress();
                }

                if (cursor != null)
                    cursor.close();

                if (countPersonalizado == 0)
                    resultado += "\nNenhuma Música foi personalizada para o visualizador.";
                else if (countPersonalizado == 1)
                    resultado += "\n1 Música foi personalizada para o visualizador.";
                else if (countPersonalizado > 1)
                    resultado += "\n" + countPersonalizado + " Músicas foram personalizadas para o visualizador.";
            }
            catch(Exception e) {
                logger.error(e.getMessage(), e);
                resultado = activity.getString(R.string.problema_importar_backup);
            }

            return resultado;
        }
    }

    /**
     * The same six-stage import for the LIGHT edition, writing only through the app.data classes.
     * It has no base types: favourites, repertoire entries and viewer settings are matched by
     * names or ids alone, and no query depends on isBackupLegado. Unlike FullImportTask, it
     * inserts viewer settings only when a song has none and never overwrites them.
     */
    private class LightImportTask extends AsyncTask<String, Integer, String> {

        /**
         * The enclosing activity, used for DAO constructors and string lookups.
         */
        private ActionBarImportarBackup activity;

        private Double percentual;
        private Integer percentualRepertorio;
        /**
         * Percent shown on the artist-insert bar and text while importandoInserirArtista is true.
         */
        private Integer percentualInserirArtista;
        private String etapa;
        private String itemEtapa;
        private String resultado;

        /**
         * Sets importando before execute, so the navigation guard holds from construction on.
         */
        public LightImportTask(ActionBarImportarBackup activity) {
            this.activity = activity;
            importando = true;
        }

        /**
         * Shows the summary and releases navigation. The finally block clears importando and
         * closes the backup even if the notification or the dialog throws.
         */
        @Override
        protected void onPostExecute(String resultado) {
            try {
                MessageBus.getInstance().notifyEventWithClass(AppEvent.atualizar_lista, getClass());
                mostrarMensagem(this.resultado);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            } finally {
                importando = false;

                if (database != null)
                    database.close();
            }
        }

        /**
         * Ignores its arguments and redraws from the task fields and the activity's flags, as in
         * FullImportTask.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            try {
                textViewItemEtapa.setText(itemEtapa);
                textViewPorcentagemEtapa.setText(etapa);
                textViewPorcentagem.setText(String.format(getString(R.string.percentual2casas), percentual));

                if (importandoRepertorio) {
                    linearLayoutRepertorio.setVisibility(View.VISIBLE);
                    textViewPorcentagemRepertorio.setVisibility(View.VISIBLE);
                    progressBarPorcentagemRepertorio.setVisibility(View.VISIBLE);
                    textViewNomeRepertorio.setText(nomeRepertorioAtual);
                    progressBarPorcentagemRepertorio.setProgress(percentualRepertorio);
                    textViewPorcentagemRepertorio.setText(String.format(getString(R.string.percentual), percentualRepertorio));
                }
                else {
                    linearLayoutRepertorio.setVisibility(View.GONE);
                    textViewPorcentagemRepertorio.setVisibility(View.GONE);
                    progressBarPorcentagemRepertorio.setVisibility(View.GONE);
                }

                // Unlike the full variant, this one also fills the artist-insert bar and text from
                // percentualInserirArtista while the panel is visible.
                if (importandoInserirArtista) {
                    linearLayoutInserirArtista.setVisibility(View.VISIBLE);
                    textViewPorcentagemInserirArtista.setVisibility(View.VISIBLE);
                    progressBarPorcentagemInserirArtista.setVisibility(View.VISIBLE);
                    progressBarPorcentagemInserirArtista.setProgress(percentualInserirArtista);
                    textViewPorcentagemInserirArtista.setText(String.format(getString(R.string.percentual), percentualInserirArtista));
                }
                else {
                    linearLayoutInserirArtista.setVisibility(View.GONE);
                    textViewPorcentagemInserirArtista.setVisibility(View.GONE);
                    progressBarPorcentagemInserirArtista.setVisibility(View.GONE);
                }
            }
            catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        /**
         * Resets the bars; the stage bar's max of 6 matches the six stages, and each stage resets
         * the row bar's max to its row count.
         */
        @Override
        protected void onPreExecute() {
            progressBarEtapa.setProgress(0);
            progressBarEtapa.setMax(6);

            progressBarPorcentagem.setProgress(0);
            progressBarPorcentagem.setMax(100);

            progressBarPorcentagemRepertorio.setProgress(0);
            progressBarPorcentagemRepertorio.setMax(100);

            percentual = 0.0;
            percentualRepertorio = 0;
        }

        /**
         * Same stage order and version handling as FullImportTask. Stages 1 and 2 copy artists and
         * songs with chords, versions below 3000 stop there, and stages 3 to 6 import favourites,
         * repertoires and viewer settings keyed only by name or id.
         */
        @Override
        protected String doInBackground(String... arg0) {
            try {
                Cursor cursor = null;

                // Artistas
                if (database.getVersion() == 3000 || database.getVersion() == 3100000)
                    cursor = database.rawQuery("select arti_nm_artista, arti_vl_letra, gene_cd_genero   from artista order by arti_nm_artista", null);
                else
                    cursor = database.rawQuery("select arti_nm_artista, null, null " +
                            "  from artista_extra order by arti_nm_artista", null);

                // Columns are name, letter and genre for either query. An empty result skips the
                // stage, including its label.
                if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                    ArtistDao artistDao = new ArtistDao(activity);
                    GenreDao genreDao = new GenreDao(activity);

                    etapa = "1 / 6";
                    itemEtapa = getString(R.string.migrando_artistas);
                    percentual = 0.0;
                    publishProgress();
                    progressBarEtapa.setProgress(1);

                    progressBarPorcentagem.setMax(cursor.getCount());
                    cursor.moveToFirst();
                    int count = 0;

                    while (!cursor.isAfterLast()) {
                        count++;
                        progressBarPorcentagem.setProgress(count);

                        // The 100.0 factor keeps the division in floating point: 5 of 20 artists
                        // gives 25.0.
                        percentual = (100.0 * count) / cursor.getCount();
                        publishProgress(0);

                        String nomeArtista;
                        String vocal;

                        if (database.getVersion() == 3000 || database.getVersion() == 3100000) {
                            nomeArtista = cursor.getString(0);
                            vocal = cursor.getString(1);
                        }
                        else {
                            // Other versions pass the stored name through
                            // AppUtils.shiftCharsBackward and derive the letter from the result.
                            nomeArtista = AppUtils.shiftCharsBackward(cursor.getString(0));
                            vocal = AppUtils.getFirstLetterNormalized(nomeArtista);
                        }

                        // Matched by exact name through app.data.ArtistDao; existing artists are
                        // kept unchanged.
                        Artist artist = artistDao.findByName(nomeArtista);

                        if (artist == null) {
                            // A stored genre id with no local genre inserts the artist with a null
                            // genre.
                            Genre genre = genreDao.findById(cursor.getInt(2));

                            if (genre != null)
                                artistDao.insertArtist(new Artist(null, genre, nomeArtista, vocal, 0));
                            else
                                artistDao.insertArtist(new Artist(null, null, nomeArtista, vocal, 0));
                        }

                        cursor.moveToNext();
                    }
                }

                if (cursor != null)
                    cursor.close();

                // Músicas e Cifras
                if (database.getVersion() == 3000 || database.getVersion() == 3100000)
                    cursor = database.rawQuery("select musi_nm_musica, arti_nm_artista, arti_vl_letra, cifr_bb_cifra, musi_vl_tipo, gene_cd_genero, cifr_tx_afinacao, cifr_vl_capo, cifr_tx_tom   from musica, cifra, artista " +
                            "where musica.musi_cd_musica = cifra.musi_cd_musica " +
                            "  and artista.arti_cd_artista = musica.arti_cd_artista", null);
                else
                    cursor = database.rawQuery("select musi_nm_musica, arti_nm_artista, null, muci_bb_cifra, musi_vl_tipo, null, 'E B G D A E' , 0, 'C' " +
                            "  from musica_extra, musica_cifra_extra, artista_extra " +
                            " where musica_extra.musi_cd_musica = musica_cifra_extra.musi_cd_musica " +
                            "  and artista_extra.arti_cd_artista = musica_extra.arti_cd_artista", null);

                int countCifras = 0;

                // Same column layout as the full import: song, artist, letter, blob, type code,
                // genre, tuning, capo, key.
                if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                    GenreDao genreDao = new GenreDao(activity);
                    ArtistDao artistDao = new ArtistDao(activity);
                    MusicaDao musicaDao = new MusicaDao(activity);
                    ChordDao chordDao = new ChordDao(activity);

                    etapa = "2 / 6";
                    itemEtapa = getString(R.string.migrando_musicas);
                    percentual = 0.0;
                    publishProgress();
                    progressBarEtapa.setProgress(2);

                    progressBarPorcentagem.setMax(cursor.getCount());
                    cursor.moveToFirst();
                    int count = 0;

                    while (!cursor.isAfterLast()) {
                        count++;
                        progressBarPorcentagem.setProgress(count);

                        percentual = (100.0 * count) / cursor.getCount();
                        publishProgress(0);

                        String nomeArtista;
                        String nomeMusica;
                        String vocal;

                        if (database.getVersion() == 3000 || database.getVersion() == 3100000) {
                            nomeArtista = cursor.getString(1);
                            nomeMusica = cursor.getString(0);
                            vocal = cursor.getString(2);
                        }
                        else {
                            nomeArtista = AppUtils.shiftCharsBackward(cursor.getString(1));
                            nomeMusica = AppUtils.shiftCharsBackward(cursor.getString(0));
                            vocal = AppUtils.getFirstLetterNormalized(nomeArtista);
                        }

                        // A missing artist is created here so the song lookup below has an id to
                        // use.
                        Artist artist = artistDao.findByName(nomeArtista);

                        if (artist == null) {
                            Genre genre = genreDao.findById(cursor.getInt(5));

                            if (genre != null)
                                artist = new Artist(null, genre, nomeArtista, vocal, 0);
                            else
                                artist = new Artist(null, null, nomeArtista, vocal, 0);

                            artistDao.insertArtist(artist);
                        }

                        // Songs are matched by name within the artist in MusicaDao. Only newly
                        // inserted songs get a chord, and only when hasChords reports none.
                        Song song = musicaDao.findByNameAndArtista(nomeMusica, artist.getId());

                        if (song == null) {
                            song = new Song(null, artist, nomeMusica, musicaDao.tipoFromCode(cursor.getInt(4)), 0);
                            musicaDao.insert(song);

                            if (!chordDao.hasChords(song)) {
                                Chord chord = new Chord();

                                chord.setSong(song);
                                chord.setTuning(cursor.getString(6));
                                chord.setCapo(cursor.getInt(7));
                                chord.setKey(cursor.getString(8));

                                chordDao.saveChordData(chord, cursor.getBlob(3));
                                countCifras++;
                            }
                        }

                        cursor.moveToNext();
                    }
                }

                if (cursor != null)
                    cursor.close();

                // Summary lines are appended from here on, each starting with a newline.
                resultado = "";

                if (countCifras == 0)
                    resultado = "Nenhuma Cifra foi importada.";
                else if (countCifras == 1)
                    resultado = "1 Cifra foi importada.";
                else if (countCifras > 1)
                    resultado = countCifras + " Cifras foram importadas.";

                // Backups below version 3000 end after stage 2 with only the chord line.
                if (database.getVersion() < 3000)
                    return resultado;

                // No base-type column is read, so one query serves legacy and newer backups alike.
                cursor = database.rawQuery("select arti_nm_artista " +
                        " from favorito_artista, artista " +
                        "where favorito_artista.arti_cd_artista = artista.arti_cd_artista", null);

                etapa = "3 / 6";
                itemEtapa = getString(R.string.importando_backup_favorito_artista);
                percentual = 0.0;
                publishProgress();
                progressBarEtapa.setProgress(3);
                progressBarPorcentagem.setProgress(0);

                int countFavoritoArtista = 0;

                // The stage body needs a non-empty cursor; the percentage reaches 100 on the last
                // row.
                if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                    progressBarPorcentagem.setMax(cursor.getCount());
                    publishProgress();
                    int count = 0;

                    ArtistDao artistDao = new ArtistDao(activity);
                    FavoriteArtistDao favoriteArtistDao = new FavoriteArtistDao(activity);

                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        count++;
                        Artist artist = artistDao.findByName(cursor.getString(0));

                        if (artist != null) {
                            // Deduplicated by artist id, so an artist that is already a favourite
                            // is neither inserted again nor counted.
                            if (favoriteArtistDao.findByArtistId(artist.getId()) == null) {
                                favoriteArtistDao.insert(new LightFavoriteArtist(null, artist));
                                countFavoritoArtista++;
                            }
                        }

                        progressBarPorcentagem.setProgress(count);
                        percentual = (100.0 * count) / cursor.getCount();
                        publishProgress();
                        cursor.moveToNext();
                    }
                }

                if (countFavoritoArtista == 0)
                    resultado += "\nNenhum Artista favorito foi importado.";
                else if (countFavoritoArtista == 1)
                    resultado += "\n1 Artista favorito foi importado.";
                else if (countFavoritoArtista > 1)
                    resultado += "\n" + countFavoritoArtista + " Artistas favoritos foram importados.";

                // Unlike the full import, artist refresh is requested only when at least one
                // favourite was added.
                if (countFavoritoArtista > 0)
                    ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);

                if (cursor != null)
                    cursor.close();

                // The join keeps only favourites whose artist is also the song's artist.
                cursor = database.rawQuery("select arti_nm_artista, musi_nm_musica " +
                        " from favorito_musica, artista, musica " +
                        "where favorito_musica.arti_cd_artista = artista.arti_cd_artista " +
                        "  and favorito_musica.musi_cd_musica = musica.musi_cd_musica " +
                        "  and musica.arti_cd_artista = artista.arti_cd_artista", null);

                etapa = "4 / 6";
                itemEtapa = getString(R.string.importando_backup_favorito_musica);
                percentual = 0.0;
                publishProgress();
                progressBarEtapa.setProgress(4);
                progressBarPorcentagem.setProgress(0);

                int countFavoritoMusica = 0;

                if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                    progressBarPorcentagem.setMax(cursor.getCount());
                    publishProgress();
                    int count = 0;

                    ArtistDao artistDao = new ArtistDao(activity);
                    MusicaDao musicaDao = new MusicaDao(activity);
                    FavoriteMusicDao favoriteMusicDao = new FavoriteMusicDao(activity);

                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        count++;

                        Artist artist = artistDao.findByName(cursor.getString(0));

                        if (artist != null) {
                            Song song = musicaDao.findByNameAndArtista(cursor.getString(1), artist.getId());

                            if (song != null) {
                                // Deduplicated by song id. The favourite stores the looked-up
                                // artist together with the song.
                                if (favoriteMusicDao.findByMusicId(song.getId()) == null) {
                                    favoriteMusicDao.insert(new LightFavoriteSong(null, artist, song));
                                    countFavoritoMusica++;
                                }
                            }
                        }

                        progressBarPorcentagem.setProgress(count);
                        percentual = (100.0 * count) / cursor.getCount();
                        publishProgress();
                        cursor.moveToNext();
                    }
                }

                if (countFavoritoMusica == 0)
                    resultado += "\nNenhuma Música favorita foi importada.";
                else if (countFavoritoMusica == 1)
                    resultado += "\n1 Música favorita foi importada.";
                else if (countFavoritoMusica > 1)
                    resultado += "\n" + countFavoritoMusica + " Músicas favoritas foram importadas.";

                // Song lists are refreshed only when a favourite was added.
                if (countFavoritoMusica > 0)
                    ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_musicas);

                if (cursor != null)
                    cursor.close();

                int countRepertorioMusica = 0;

                cursor = database.rawQuery("select repe_cd_repertorio, repe_nm_repertorio " +
                        " from repertorio", null);
                etapa = "5 / 6";
                itemEtapa = getString(R.string.importando_backup_repertorios);
                percentual = 0.0;
                publishProgress();
                progressBarEtapa.setProgress(5);
                progressBarPorcentagem.setProgress(0);

                // Setting importandoRepertorio before the first update makes the repertoire panel
                // appear with it.
                if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                    progressBarPorcentagem.setMax(cursor.getCount());
                    importandoRepertorio = true;
                    publishProgress();
                    int countRepertorios = 0;

                    RepertorioDao repertorioDao = new RepertorioDao(activity);
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        countRepertorios++;

                        progressBarPorcentagem.setProgress(countRepertorios);
                        nomeRepertorioAtual = cursor.getString(1);
                        progressBarPorcentagemRepertorio.setProgress(0);
                        progressBarPorcentagemRepertorio.setMax(100);
                        percentualRepertorio = 0;

                        // Novo Repertório
                        Repertorio repertorio = repertorioDao.findByName(cursor.getString(1));

                        if (repertorio == null) {
                            repertorio = new Repertorio(null, cursor.getString(1));

                            repertorioDao.insert(repertorio);
                            ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_repertorio);
                        }

                        // Songs are resolved to names through the backup's own musica and artista
                        // tables, in remu_vl_ordem order, then looked up locally by artist name
                        // and song name. Entries with no local match are skipped.
                        String sql = "select musi_nm_musica, arti_nm_artista " +
                                " from repertorio_musica, musica, artista " +
                                " where repertorio_musica.musi_cd_musica = musica.musi_cd_musica " +
                                "   and artista.arti_cd_artista = musica.arti_cd_artista " +
                                "  and repe_cd_repertorio = " + cursor.getInt(0) + " order by remu_vl_ordem";

                        Cursor cursorMusicas = database.rawQuery(sql, null);
                        // repertorioDao is replaced with a fresh instance per repertoire, and the
                        // next iteration's findByName uses this new one.
                        repertorioDao = new RepertorioDao(activity);
                        RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(activity);
                        MusicaDao musicaDao = new MusicaDao(activity);
                        ArtistDao artistDao = new ArtistDao(activity);

                        int count = 0;
                        cursorMusicas.moveToFirst();

                        while (!cursorMusicas.isAfterLast()) {
                            ++count;
                            // Integer percent of this repertoire: 3 of 4 songs gives 300 / 4 = 75.
                            percentualRepertorio = (100 * count) / cursorMusicas.getCount();
                            publishProgress(percentualRepertorio);

                            Artist artist = artistDao.findByName(cursorMusicas.getString(1));

                            if (artist != null) {
                                Song song = musicaDao.findByNameAndArtista(cursorMusicas.getString(0), artist.getId());

                                // exists receives an entry with a null order. If it reports none,
                                // the song goes at getMaxOrder + 1, so after an existing order of
                                // 2 the next song gets 3.
                                if (song != null && !repertorioMusicaDao.exists(new RepertorioMusica(null, repertorio, song, null))) {
                                    Integer ordem = repertorioMusicaDao.getMaxOrder(repertorio);
                                    repertorioMusicaDao.insert(new RepertorioMusica(null, repertorio, song, ordem + 1));
                                    countRepertorioMusica++;
                                }
                            }

                            // The stage percent counts repertoires started, while the song percent
                            // is recomputed after each entry.
                            percentual = (100.0 * countRepertorios) / cursor.getCount();
                            percentualRepertorio = (100 * count) / cursorMusicas.getCount();
                            publishProgress();
                            cursorMusicas.moveToNext();
                        }

                        cursorMusicas.close();
                        cursor.moveToNext();
                    }
                }

                if (countRepertorioMusica == 0)
                    resultado += "\nNenhuma Música foi importada ao Repertório.";
                else if (countRepertorioMusica == 1)
                    resultado += "\n1 Música foi importada ao Repertório.";
                else if (countRepertorioMusica > 1)
                    resultado += "\n" + countRepertorioMusica + " Músicas foram importadas ao Repertório.";

                if (countRepertorioMusica > 0)
                    ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_repertorio);

                // Cleared before stage 6 so the next update hides the repertoire panel.
                importandoRepertorio = false;

                etapa = "6 / 6";
                itemEtapa = getString(R.string.importando_personalizacao_visualizador);
                percentual = 0.0;
                publishProgress();
                progressBarEtapa.setProgress(6);
                progressBarPorcentagem.setProgress(0);

                int countPersonalizado = 0;
                LightCifraRepository lightCifraRepository = new LightCifraRepository(activity);

                if (cursor != null)
                    cursor.close();

                // No base-type column here, so each column index below is one lower than in the
                // full import.
                cursor = database.rawQuery("select musi_cd_musica, visu_vl_rolagem, visu_vl_tamanho_fonte, visu_vl_mp3, visu_vl_video, visu_vl_anotacao " +
                        " from visualizador", null);

                if (cursor != null && cursor.moveToFirst()) {
                    int count = 0;

                    if (cursor.getCount() > 0) {
                        progressBarPorcentagem.setMax(cursor.getCount());
                        publishProgress();

                        MusicaDao musicaDao = new MusicaDao(activity);

                        cursor.moveToFirst();

                        while (!cursor.isAfterLast()) {
                            count++;

                            // The backup's musi_cd_musica is used directly as a local song id.
                            Song song = musicaDao.findById(cursor.getInt(0));

                            // Settings are inserted only when the song exists locally and has none
                            // yet. Existing settings keep their values and are not counted.
                            if (song != null && lightCifraRepository.findByMusicId(song.getId()) == null) {
                                ++countPersonalizado;

                                ConfiguracaoVisualizador visualizador = new ConfiguracaoVisualizador();
                                visualizador.setMusicId(song.getId());
                                visualizador.setScroll(cursor.getInt(1));
                                visualizador.setFontSize(cursor.getInt(2));
                                visualizador.setMp3(cursor.getString(3));
                                visualizador.setVideo(cursor.getString(4));
                                visualizador.setAnnotation(cursor.getString(5));
                                lightCifraRepository.insert(visualizador);
                            }

                            cursor.moveToNext();
                        }
                    }

                    // Set once after the loop, so this stage jumps straight to 100 when it has
                    // rows.
                    progressBarPorcentagem.setProgress(count);
                    percentual = (100.0 * count) / cursor.getCount();
                    publishProgress();
                }

                if (cursor != null)
                    cursor.close();

                if (countPersonalizado == 0)
                    resultado += "\nNenhuma Música foi personalizada para o visualizador.";
                else if (countPersonalizado == 1)
                    resultado += "\n1 Música foi personalizada para o visualizador.";
                else if (countPersonalizado > 1)
                    resultado += "\n" + countPersonalizado + " Músicas foram personalizadas para o visualizador.";
            }
            catch(Exception e) {
                logger.error(e.getMessage(), e);
                resultado = activity.getString(R.string.problema_importar_backup);
            }

            return resultado;
        }
    }
}
