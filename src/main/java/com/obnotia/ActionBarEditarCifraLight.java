/*
 * Android screen that edits a chord sheet's text, key, tuning and capo, and stores the result
 * through the app's DAOs. onCreate builds the views and reads the launching intent. A nonzero song
 * id loads the stored song and its chord sheet; otherwise the text, names and settings carried in
 * the intent are shown. Bold tags are stripped for display, and the bolded words are kept in a
 * field so that saving can pass them back through AppUtils.boldWords together with every chord
 * name from ChordDatabase. Save updates or creates the song, and save-as copies it under a new
 * name; like leaving, both end in a confirmation dialog that returns the song id and a changed
 * flag to the caller.
 */
package com.obnotia;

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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;
import app.data.ArtistDao;
import app.data.ChordDao;
import app.data.GenreDao;
import app.data.MusicaDao;
import app.purchase.SetlistRefreshTask;
import app.purchase.SpinnerUtils;
import app.purchase.SubscriptionManager;
import app.ui.AssinaturaDialog;
import app.chords.data.ChordDatabase;
import app.cifras.AccountPlan;
import app.cifras.AppEvent;
import app.cifras.DialogType;
import app.cifras.SaveAction;

import app.model.Artist;
import app.model.Chord;
import app.model.Genre;
import app.model.Song;

import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.MessageBus;
import com.cydetro.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ActionBarEditarCifraLight extends AppCompatActivity {

    private final Logger logger = Logger.getLogger(ActionBarEditarCifraLight.class);

    private EditText cifraEditText;
    private EditText afinacaoEditText;
    private Spinner tomSpinner;
    private Spinner capoSpinner;
    /**
     * Disabled in onCreate and on every load, so it only displays the genre; save-as still reads
     * its selection when it has to create the artist.
     */
    private Spinner generoSpinner;

    private TextView nomeArtistaTextView;
    private TextView nomeMusicaTextView;
    private TextView artistaTextView;
    private TextView musicaTextView;
    private TextView tomTextView;
    private TextView afinacaoTextView;
    private TextView capoTextView;
    private TextView generoTextView;

    /**
     * Shown only if a stored song was loaded by the time the menu was built.
     */
    private MenuItem menuSalvarComo;

    /**
     * Set to true after each successful save and never reset here; the exit dialog picks its
     * message from it and returns it to the caller as alterouCifra.
     */
    private boolean cifraAlterada;
    /**
     * Words that carried bold tags when the text was loaded; the editor shows them untagged, so
     * both save paths hand this list to AppUtils.boldWords.
     */
    private List<String> palavrasNegrito;
    /**
     * Indices of lines that held a bold tag, filled by marcarLinhasNegrito.
     */
    private List<Integer> linhasNegrito;
    /**
     * One Toast reused by mostrarToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast;

    /**
     * Working chord text shared by onCreate, the loaders and the save paths; if it is already set
     * when carregarCifraPorCodigo runs, it is used instead of the stored text.
     */
    private String textoCifra;

    /**
     * Song being edited. Null means the text came from the intent with no stored song, which hides
     * save-as and makes salvarCifra find or create the song by artist and name.
     */
    private Song cifraAtual;

    /**
     * Metadata from the intent or the loaded song; it fills the views and, with no loaded song, is
     * used to find or create the artist and song.
     */
    private String nomeArtista;
    private String letraArtista;
    private String nomeMusica;
    private String nomeGenero;
    private String afinacao;
    private String tom;
    /**
     * Capo count, which is also the capo spinner position: capo 3 selects position 3, and saving
     * with position 3 selected stores 3.
     */
    private Integer capo;

    /**
     * Loads the song by id, then its chord sheet, and fills the views. Key and text come from
     * storage only while still null, so values from the intent or set by save-as win; tuning, capo
     * and genre always come from storage. A lookup that returns null fails on the next dereference
     * and, like any exception here, is logged and reported in a toast without closing the screen.
     */
    private void carregarCifraPorCodigo(Integer codigoMusica) {

        Integer index;

        try {

            generoSpinner.setEnabled(false);

            // Cleared first, so if the lookup throws, no earlier song stays current and save-as
            // stays hidden.
            cifraAtual = null;

            MusicaDao musicaService = new MusicaDao(this);

            cifraAtual = musicaService.findById(codigoMusica);

            nomeArtista = cifraAtual.getArtist().getName();
            letraArtista = cifraAtual.getArtist().getLetter();
            nomeMusica = cifraAtual.getName();

            ChordDao chordDao = new ChordDao(this);
            Chord chord = chordDao.loadChord(cifraAtual);

            afinacao = chord.getTuning();

            // A key passed in the intent stays selected over the stored one.
            if (tom == null) {
                tom = chord.getKey();
            }

            capo = chord.getCapo();

            nomeGenero = null;

            if (cifraAtual.getArtist().getGenre() != null) {
                nomeGenero = cifraAtual.getArtist().getGenre().getName();

            }

            // Save-as assigns the just-edited text before reloading, so the editor keeps that
            // text.
            if (textoCifra == null) {
                textoCifra = chord.getText();
            }

            // Tratamento para não enviar a cifra com erro

            if (textoCifra == null) {
                // Returning here leaves the editor empty, although tuning, key and capo fields
                // were already filled from storage.
                mostrarToast(getString(R.string.problema_carregar_cifra));
                return;
            }

            // Carriage returns and the #t1#, #t2#, #/t1# and #/t2# markers are removed so they
            // never reach the editor.
            textoCifra = textoCifra.replace("\r", "");

            textoCifra = textoCifra.replace("#t1#", "");

            textoCifra = textoCifra.replace("#t2#", "");

            textoCifra = textoCifra.replace("#/t1#", "");

            textoCifra = textoCifra.replace("#/t2#", "");

            textoCifra = AppUtils.normalizeText(textoCifra);

            linhasNegrito = new ArrayList<>();

            // Bold words are captured before marcarLinhasNegrito removes the tags; this list is
            // what the save paths re-apply.
            palavrasNegrito = AppUtils.extractBoldWords(textoCifra);

            // Remove as marcações de negrito para não exibi-las

            cifraEditText.setText(marcarLinhasNegrito(textoCifra, linhasNegrito));
            nomeArtistaTextView.setText(nomeArtista);
            nomeMusicaTextView.setText(nomeMusica);
            afinacaoEditText.setText(chord.getTuning());

            // The key string is matched by equals against the key adapter's entries, so it must
            // equal one of them exactly to select it.
            tomSpinner.setSelection(((ArrayAdapter<String>) tomSpinner.getAdapter()).getPosition(tom));

            capoSpinner.setSelection(capo);

            // An artist with no genre selects the "genre not defined" entry instead.
            if (cifraAtual.getArtist().getGenre() != null) {

                index = ((ArrayAdapter<String>) generoSpinner.getAdapter()).getPosition(cifraAtual.getArtist().getGenre().getName());

            } else index = (((ArrayAdapter<String>) generoSpinner.getAdapter()).getPosition(getString(R.string.genero_nao_definido)));

            generoSpinner.setSelection(index);

        } catch (Exception ex) {

            logger.error(ex.getMessage(), ex);
            mostrarToast(getString(R.string.problema_carregar_cifra));

        }

    }

    /**
     * Shows text passed in the intent, using the metadata fields onCreate already read; nothing is
     * read from storage and cifraAtual stays null. Null text only shows an error toast and leaves
     * the views empty.
     */
    private void carregarCifraLocal(String cifra) {

        int index;

        try {

            if (cifra == null) {

                mostrarToast(getString(R.string.problema_carregar_cifra));
                return;

            } else {

                linhasNegrito = new ArrayList<>();
                palavrasNegrito = AppUtils.extractBoldWords(cifra);

                // Remove as marcações de negrito para não exibi-las

                cifra = marcarLinhasNegrito(cifra, linhasNegrito);

                cifraEditText.setText(cifra);

                nomeArtistaTextView.setText(nomeArtista);
                nomeMusicaTextView.setText(nomeMusica);
                afinacaoEditText.setText(afinacao);

                tomSpinner.setSelection(((ArrayAdapter<String>) tomSpinner.getAdapter()).getPosition(tom));

                // capo falls back to 0 when the intent lacks it, selecting the first capo entry.
                capoSpinner.setSelection(capo);

                if (nomeGenero != null) {

                    index = ((ArrayAdapter<String>) generoSpinner.getAdapter()).getPosition(nomeGenero);

                } else index = (((ArrayAdapter<String>) generoSpinner.getAdapter()).getPosition(getString(R.string.genero_nao_definido)));

                generoSpinner.setSelection(index);

            }

        } catch (Exception ex) {

            logger.error(ex.getMessage(), ex);
            mostrarToast(getString(R.string.problema_carregar_cifra));

        }
    }

    private String marcarLinhasNegrito(String texto, List<Integer> linhas) {

        try {

            String[] linhasNegrito = texto.split("\n");

            for (int count = 0; count < linhasNegrito.length; count++) {

                if (linhasNegrito[count].indexOf("<b>") > 0) {

                    linhas.add(count);

                }
            }

            // Only the tags go; the words they wrapped stay as plain text.
            texto = texto.replace("<b>", "");
            texto = texto.replace("</b>", "");

        } catch (Exception ex) {

            logger.error(ex.getMessage(), ex);
            return null;

        }

        return texto;
    }

    /**
     * Builds the text to store from the editor and writes it with the current key, capo and
     * tuning. A loaded song just has its chord sheet replaced; otherwise the artist and song are
     * found by name or created. Every successful path sets cifraAlterada and opens the mode-1 exit
     * dialog; failures are logged and shown in a toast.
     */
    protected void salvarCifra() {

        Artist artistaService = null;
        Artist artista;
        ArtistDao artistDao = null;

        Song musicaService;
        MusicaDao musicaDao;

        Genre generoCifra;
        GenreDao generoDao = null;

        Chord chord;

        ChordDao chordDao;

        try {

            // On the free plan, unless the subscription was recently verified or
            // AppUtils.isEditionOutdated is true, saving is refused and the subscription dialog is
            // shown.
            if (!SubscriptionManager.getInstance().isRecentlyVerified() &&
                    AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA &&
                    !AppUtils.isEditionOutdated(this)) {

                AssinaturaDialog.mostrar(getString(R.string.mensagem_limite_funcionalidade_atingido),
                        false, DialogType.mensagem_limite_funcionalidade, getSupportFragmentManager());
                return;

            }

            chordDao = new ChordDao(this);
            musicaDao = new MusicaDao(this);

            generoCifra = null;

            // The editor text loses carriage returns and is then passed through AppUtils.boldWords
            // twice: first with the words that were bold on load, then with every chord name in
            // ChordDatabase.
            textoCifra = cifraEditText.getText().toString();

            textoCifra = textoCifra.replace("\r", "");

            textoCifra = AppUtils.boldWords(textoCifra, palavrasNegrito);

            ChordDatabase db = ChordDatabase.getInstance(this);
            List<String> acordes = db.getChordNames();

            textoCifra = AppUtils.boldWords(textoCifra, acordes);

            // The spinner and tuning values are copied into the fields, so later dialogs and
            // reloads see what was stored.
            if (cifraAtual != null) {

                capo = capoSpinner.getSelectedItemPosition();

                tom = tomSpinner.getSelectedItem().toString();

                afinacao = afinacaoEditText.getText().toString();

                chord = new Chord(null, cifraAtual, afinacao, capo, tom, textoCifra);

                chordDao.updateChord(chord);

                cifraAlterada = true;

                // Mode 1 offers to leave now that the song is saved.
                DialogoSairTask dialog = new DialogoSairTask(this, 1);
                dialog.execute(null, null, null);

            } else {

                artistaService = null;

                // With no loaded song the artist is found by name or created; its genre is looked
                // up by name only when the intent supplied one, else it stays null.
                artistDao = new ArtistDao(getApplicationContext());
                artista = artistDao.findByName(nomeArtista);

                if (artista == null) {

                    generoDao = new GenreDao(getApplicationContext());

                    if (nomeGenero != null) {

                        generoCifra = generoDao.findByName(nomeGenero);

                    }

                    artistaService = new Artist(null, generoCifra, nomeArtista, letraArtista, 0);

                    artistDao.insertArtist(artistaService);

                } else artistaService = artista;

                // Name plus artist id decides between updating an existing song and creating a new
                // one.
                musicaService = musicaDao.findByNameAndArtista(nomeMusica, artistaService.getId());

                if (musicaService != null) {

                    // Se a cifra já existe salva ela
                    cifraAtual = musicaService;

                    capo = capoSpinner.getSelectedItemPosition();
                    tom = tomSpinner.getSelectedItem().toString();
                    afinacao = afinacaoEditText.getText().toString();

                    chord = new Chord(null, cifraAtual, afinacao, capo, tom, textoCifra);

                    chordDao.updateChord(chord);

                    cifraAlterada = true;

                    DialogoSairTask dialog = new DialogoSairTask(this, 1);
                    dialog.execute(null, null, null);

                    // This branch already opened the dialog; without the return the shared tail
                    // below would open a second one.
                    return;

                } else {

                    // Senão cria a cifra e salva ela
                    Song cifra = new Song(null, artistaService, nomeMusica, SaveAction.edicao, 0);

                    cifraAtual = cifra;

                    // The song is inserted before its chord sheet is built, and the sheet refers
                    // to it through cifraAtual.
                    musicaDao.insert(cifra);

                    capo = capoSpinner.getSelectedItemPosition();
                    tom = tomSpinner.getSelectedItem().toString();
                    afinacao = afinacaoEditText.getText().toString();

                    ChordDao chordDao2 = new ChordDao(getApplicationContext());

                    chord = new Chord(null, cifraAtual, afinacao, capo, tom, textoCifra);

                    chordDao2.saveChord(chord);

                    // Only a newly created song sends atualizar_lista; updates don't.
                    MessageBus.getInstance().notifyEvent(AppEvent.atualizar_lista);

                }

                cifraAlterada = true;

                DialogoSairTask dialog = new DialogoSairTask(this, 1);
                dialog.execute(null, null, null);

            }

        } catch (Exception ex) {

            logger.error(ex.getMessage(), ex);
            mostrarToast(getString(R.string.problema_salvar_cifra));

        }

    }

    /**
     * Asks for a song name, prefilled with nome, and stores a copy of the edited text under it for
     * the same artist, with the same plan check as salvarCifra. A blank name or one the artist
     * already has shows a toast, closes the dialog and calls this method again, so the prompt
     * returns until a free name is given or the user cancels.
     */
    protected void salvarCifraComo(final String nome) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        try {

            if (!SubscriptionManager.getInstance().isRecentlyVerified() &&
                    AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA &&
                    !AppUtils.isEditionOutdated(this)) {

                AssinaturaDialog.mostrar(getString(R.string.mensagem_limite_funcionalidade_atingido),
                        false, DialogType.mensagem_limite_funcionalidade, getSupportFragmentManager());

                return;

            }

            dialogBuilder.setTitle(getString(R.string.digite_nome_musica));

            dialogBuilder.setCancelable(false);
            dialogBuilder.setIcon(R.drawable.icon48x48);

            dialogBuilder.setCancelable(false);

            final EditText campoNome = new EditText(this);
            campoNome.setInputType(InputType.TYPE_CLASS_TEXT);
            campoNome.setText(nome);

            dialogBuilder.setView(campoNome);

            dialogBuilder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {

                public void onClick(android.content.DialogInterface dialog, int whichButton) {

                    try {

                        String novoNome = campoNome.getText().toString();

                        // A blank entry reopens the prompt with the original nome, not what was
                        // typed.
                        if (novoNome.trim().equals("")) {

                            mostrarToast(getString(R.string.digite_um_nome_musica));
                            dialog.cancel();
                            salvarCifraComo(nome);
                            return;

                        }

                        MusicaDao musicaDao;
                        ChordDao chordDao;
                        Song musica;
                        Chord chord;
                        ArtistDao artistDao;
                        Artist artista;

                        // The old id is captured before carregarCifraPorCodigo replaces
                        // cifraAtual, so the setlist refresh gets both old and new ids; it stays
                        // null when no song was loaded.
                        Integer codigoMusicaCifraAtual = null;
                        if (cifraAtual != null)
                            codigoMusicaCifraAtual = cifraAtual.getId();

                        chordDao = new ChordDao(getApplicationContext());

                        artistDao = new ArtistDao(ActionBarEditarCifraLight.this);
                        artista = artistDao.findByName(nomeArtista);

                        // A missing artist is created with the genre named by the spinner's
                        // current selection.
                        if (artista == null) {

                            // Pega o genero
                            GenreDao generoDao = new GenreDao(ActionBarEditarCifraLight.this);
                            Genre genero = generoDao.findByName(generoSpinner.getSelectedItem().toString());
                            artista = new Artist(null, genero, nomeArtista, letraArtista, 0);
                            artistDao.insertArtist(artista);

                        }

                        musicaDao = new MusicaDao(getApplicationContext());

                        musica = musicaDao.findByNameAndArtista(novoNome, artista.getId());

                        if (musica == null) {

                            // Same text rebuild as salvarCifra: carriage returns removed, then the
                            // remembered words and all chord names passed through
                            // AppUtils.boldWords.
                            textoCifra = cifraEditText.getText().toString();
                            textoCifra = textoCifra.replace("\r", "");
                            textoCifra = AppUtils.boldWords(textoCifra, palavrasNegrito);
                            textoCifra = AppUtils.boldWords(textoCifra, ChordDatabase.getInstance(ActionBarEditarCifraLight.this).getChordNames());

                            musica = new Song(null, artista, novoNome, SaveAction.salva_como, 0);
                            musicaDao.insert(musica);

                            Integer capoNova = capoSpinner.getSelectedItemPosition();
                            String tomNovo = tomSpinner.getSelectedItem().toString();
                            String afinacaoNova = afinacaoEditText.getText().toString();

                            chord = new Chord(null, musica, afinacaoNova, capoNova, tomNovo, textoCifra);
                            ChordDao chordDao2 = new ChordDao(getApplicationContext());
                            chordDao2.saveChord(chord);

                            // tom and textoCifra are set before reloading because
                            // carregarCifraPorCodigo keeps non-null values, so the editor shows
                            // the new key and the saved text, with its tags stripped again and its
                            // bold words re-extracted.
                            tom = tomNovo;

                            // Reloading makes the copy the current song, so later saves and the
                            // exit result use its id.
                            carregarCifraPorCodigo(musica.getId());

                            cifraAlterada = true;

                            // Receives the previous song id, which may be null, and the new one.
                            SetlistRefreshTask refreshSetlistTask = new SetlistRefreshTask(ActionBarEditarCifraLight.this, codigoMusicaCifraAtual, musica.getId(), false);
                            refreshSetlistTask.execute(null, null, null);

                            DialogoSairTask dialogoSair = new DialogoSairTask(ActionBarEditarCifraLight.this, 1);
                            dialogoSair.execute(null, null, null);

                            List<Object> argumentos = new ArrayList<>();
                            argumentos.add(artista.getId());

                            // Sends the artist id so listeners of refresh_artista_atual know which
                            // artist changed.
                            MessageBus.getInstance().notifyEventWithList(AppEvent.refresh_artista_atual, argumentos);

                        } else {

                            mostrarToast(getString(R.string.musica_existente));

                            dialog.cancel();

                            // A duplicate name reopens the prompt prefilled with what was typed.
                            salvarCifraComo(novoNome);

                        }

                    } catch (Exception ex) {

                        logger.error(ex.getMessage(), ex);
                        mostrarToast(getString(R.string.problema_salvar_musica));

                    }

                }

            });

            dialogBuilder.setNegativeButton(getString(R.string.cancelar), new android.content.DialogInterface.OnClickListener() {

                public void onClick(android.content.DialogInterface dialog, int whichButton) {

                    dialog.cancel();

                }

            });

            dialogBuilder.show();

        } catch (Exception ex) {

            // A failure while building the dialog is only logged; nothing is saved.
            logger.error(ex.getMessage(), ex);

        }

    }

    /**
     * Creates the toast on first use, then only swaps its text, so rapid messages don't pile up.
     */
    void mostrarToast(String mensagem) {

        if (toast == null) {

            toast = Toast.makeText(this, mensagem, Toast.LENGTH_LONG);

        }

        toast.setText(mensagem);

        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Wires the views, fills the key, capo and genre spinners, then reads the intent and picks the
     * loader. Any failure is logged and reported in a toast while the screen stays open.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Integer codigoMusica;

        super.onCreate(savedInstanceState);

        try {

            setContentView(R.layout.layout_editar_cifra);

            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.editar_cifra));
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            cifraAlterada = false;

            cifraEditText = findViewById(R.id.editTextCifra);
            // Long lines scroll sideways instead of wrapping.
            cifraEditText.setHorizontallyScrolling(true);

            tomSpinner = findViewById(R.id.spinnerTom);

            AppUtils.setupNoteSpinner(tomSpinner, this);

            afinacaoEditText = findViewById(R.id.editTextAfinacao);

            capoSpinner = findViewById(R.id.spinnerCapo);

            SpinnerUtils.fillCapoSpinner(capoSpinner, this);

            generoSpinner = findViewById(R.id.spinnerGenero);

            generoSpinner.setEnabled(false);

            SpinnerUtils.fillGenreSpinner(generoSpinner, this);

            nomeArtistaTextView = findViewById(R.id.textViewNomeArtista);
            nomeMusicaTextView = findViewById(R.id.textViewNomeMusica);

            artistaTextView = findViewById(R.id.textViewArtista);
            musicaTextView = findViewById(R.id.textViewMusica);
            tomTextView = findViewById(R.id.textViewTom);
            afinacaoTextView = findViewById(R.id.textViewAfinacao);
            capoTextView = findViewById(R.id.textViewCapo);
            generoTextView = findViewById(R.id.textViewGenero);

            // Labels use the bundled font in bold; the artist and song names use it in regular
            // weight.
            Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/san_francisco.otf");

            artistaTextView.setTypeface(typeFace, Typeface.BOLD);
            musicaTextView.setTypeface(typeFace, Typeface.BOLD);

            nomeArtistaTextView.setTypeface(typeFace);
            nomeMusicaTextView.setTypeface(typeFace);

            generoTextView.setTypeface(typeFace, Typeface.BOLD);
            tomTextView.setTypeface(typeFace, Typeface.BOLD);
            afinacaoTextView.setTypeface(typeFace, Typeface.BOLD);
            capoTextView.setTypeface(typeFace, Typeface.BOLD);

            Intent intent = getIntent();
            // 0 is both the default and the marker for "no stored song", which sends control to
            // carregarCifraLocal.
            codigoMusica = intent.getIntExtra("codigoMusica", 0);
            nomeArtista = intent.getStringExtra("nomeArtista");
            letraArtista = intent.getStringExtra("letraArtista");
            nomeMusica = intent.getStringExtra("nomeMusica");
            nomeGenero = intent.getStringExtra("nomeGenero");
            afinacao = intent.getStringExtra("afinacao");
            tom = intent.getStringExtra("tom");
            capo = intent.getIntExtra("capo", 0);
            textoCifra = intent.getStringExtra("cifra");

            // Tratamento para não exibir a cifra com erro

            if (textoCifra != null) {

            // Intent text gets the same cleanup as stored text, and if an id is also given this
            // cleaned text replaces the stored text in carregarCifraPorCodigo.
            textoCifra = AppUtils.normalizeText(textoCifra);

            textoCifra = textoCifra.replace("\r", "");

            textoCifra = textoCifra.replace("#t1#", "");

            textoCifra = textoCifra.replace("#t2#", "");

            textoCifra = textoCifra.replace("#/t1#", "");

            textoCifra = textoCifra.replace("#/t2#", "");

            textoCifra = AppUtils.normalizeText(textoCifra);

            }

            if (codigoMusica != 0)

                carregarCifraPorCodigo(codigoMusica);

            else carregarCifraLocal(textoCifra);

        } catch (Exception ex) {

            logger.error(ex.getMessage(), ex);
            mostrarToast(getString(R.string.problema_carregar_funcionalidade));

        }

    }

    /**
     * Cria o menu na barra de acção
     *
     * @param menu O menu a ser criado
     * @return O resultado de super.onCreateOptionsMenu
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try {

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_actionbar_editar_cifra, menu);

            menuSalvarComo = menu.findItem(R.id.action_salvar_como);

            // Save-as is offered only when a stored song is loaded at this point.
            if (cifraAtual != null)

                menuSalvarComo.setVisible(true);

            else menuSalvarComo.setVisible(false);

        } catch (Exception ex) {

            logger.error(ex.getMessage(), ex);

        }

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    protected void onDestroy() {

        // Stops a showing toast so it doesn't outlive the screen.
        if (toast != null) {

            toast.cancel();
        }

        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed and replaced by the mode-0 exit confirmation, so the screen only closes
        // through that dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            DialogoSairTask dialog = new DialogoSairTask(ActionBarEditarCifraLight.this, 0);
            dialog.execute(null, null, null);

            return true;

        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            DialogoSairTask dialog = new DialogoSairTask(ActionBarEditarCifraLight.this, 0);
            dialog.execute(null, null, null);
        } else if (itemId == R.id.action_salvar) {
            salvarCifra();
        } else if (itemId == R.id.action_salvar_como) {
            salvarCifraComo(nomeMusica);
        }

        // Every item is reported as handled, including unmatched ones.
        return true;
    }

    /**
     * AsyncTask whose background step does nothing: the dialog is built and shown in onPreExecute
     * on the UI thread, and onPostExecute only drops the builder. The activity finishes with
     * RESULT_OK only when the user confirms; the "no" button just closes the dialog.
     */
    public class DialogoSairTask extends AsyncTask<Object, Object, Object> {

        private AlertDialog.Builder dialogBuilder;
        private int modo;
        private Activity activity;

        /**
         * Diálogo para confirmar a saída do editor
         *
         * @param activity Activity a ser finalizada
         * @param modo     0 para sair do editor, 1 após salvar a cifra
         */

        public DialogoSairTask(Activity activity, int modo) {

            this.activity = activity;
            this.modo = modo;

        }

        /**
         * Execução do Thread
         *
         * @param params Parâmetros do Thread
         * @return nulo
         */

        @Override
        protected Object doInBackground(Object... params) {

            // No work; the task exists only so onPreExecute and onPostExecute run.
            return null;

        }

        /**
         * Descarta a referência ao construtor do diálogo
         *
         * @param object Objeto de retorno do thread
         */

        @Override
        protected void onPostExecute(Object object) {

            if (dialogBuilder != null)

                dialogBuilder = null;

        }

        /**
         * Cria e exibe o diálogo
         */

        @Override
        protected void onPreExecute() {

            dialogBuilder = new AlertDialog.Builder(activity);

            dialogBuilder.setTitle(ActionBarEditarCifraLight.this.getString(R.string.editar_cifra));
            dialogBuilder.setIcon(R.drawable.icon48x48);
            dialogBuilder.setCancelable(false);

            dialogBuilder.setNegativeButton(getString(R.string.nao), new android.content.DialogInterface.OnClickListener() {

                public void onClick(android.content.DialogInterface dialog, int whichButton) {
                }

            });

            // Mode 0's wording depends on whether anything was saved during this session.
            if (modo == 0) {

                if (cifraAlterada)

                    dialogBuilder.setMessage(getString(R.string.sair_editor_cifras));

                else dialogBuilder.setMessage(getString(R.string.sair_editor_cifras_sem_salvar));

                dialogBuilder.setPositiveButton("Sim", new android.content.DialogInterface.OnClickListener() {

                    public void onClick(android.content.DialogInterface dialog, int whichButton) {

                        Intent intent = new Intent();

                        // codigoMusicaEditada is added only when a song is loaded or was saved;
                        // alterouCifra is always sent.
                        if (cifraAtual != null)

                            intent.putExtra("codigoMusicaEditada", cifraAtual.getId());

                        intent.putExtra("alterouCifra", cifraAlterada);

                        setResult(android.app.Activity.RESULT_OK, intent);

                        activity.finish();

                    }
                });

            } else if (modo == 1) {

                // Mode 1 follows a successful save and returns the same result as mode 0.
                dialogBuilder.setMessage(getString(R.string.sair_editor_musica_salva)).setPositiveButton(getString(R.string.sim), new android.content.DialogInterface.OnClickListener() {

                    public void onClick(android.content.DialogInterface dialog, int whichButton) {

                        Intent intent = new Intent();

                        if (cifraAtual != null)

                            intent.putExtra("codigoMusicaEditada", cifraAtual.getId());

                        intent.putExtra("alterouCifra", cifraAlterada);

                        setResult(android.app.Activity.RESULT_OK, intent);

                        activity.finish();

                    }

                });

            }

            // Any other mode still shows a dialog with only the "no" button.
            dialogBuilder.show();

        }

    }

}
