/*
 * Loads one setlist's songs, or the list of setlists, according to the edition AppEdition reports:
 * the full edition reads through RepertorioOrderer and RepertorioRepository into fullMusicas, the
 * light edition through RepertorioDao and RepertorioMusicaDao into lightMusicas. ItemListAdapter
 * calls back with row positions, which the public methods turn into entries through songAt, typeAt
 * or the lists themselves. Each change to this setlist is written to storage first and then
 * loadMusicas runs, which rereads the list and sets a new adapter, so the rows and the lists are
 * replaced together. The activity observes MessageBus from onCreate until onDestroy.
 */
package com.gardetix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cifras.BaseType;
import app.cifras.AppEvent;
import app.cifras.Edition;
import app.cifras.ListingType;
import app.cifras.PlaybackOrder;
import app.dao.RepertorioOrderer;
import app.dao.RepertorioRepository;
import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;
import app.listener.ChordEditor;
import app.listener.ItemClickListener;
import app.model.Chord;
import app.model.SetlistSong;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;
import app.util.AppUtils;
import app.util.SessionHolder;

import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.ItemListAdapter;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.MethodCallSpec;
import com.gardetix.modelo.TitleItem;
import com.cydetro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * One setlist (repertório) and its songs, in their stored order. Started with codigoRepertorio
 * (int) and editarRepertorio (boolean): while editing, each row has the popup menu of
 * ItemListAdapter (delete, edit the sheet, show the artist, move before or after another song,
 * copy or move to another setlist, sort); otherwise the songs are only listed. A tap on a song
 * plays the setlist from it. Without codigoRepertorio (the tools tab) it lists the setlists, and
 * a tap opens one for editing. Row positions index fullMusicas (full edition) or lightMusicas
 * (light edition) one to one, so the list holds no ad rows.
 */
public class ActionBarRepertorio extends AppCompatActivity implements ItemClickListener, ChordEditor, Observer {

    private final Logger logger = Logger.getLogger(ActionBarRepertorio.class);
    protected RecyclerView recyclerView;
    private TextView foundCountView;
    /**
     * Stays null in setlist-list mode; onItemClick and update use that null to tell the two modes
     * apart.
     */
    private Repertorio repertorio;
    /**
     * Passed to ItemListAdapter by loadMusicas; false when the extra is absent.
     */
    private boolean editarRepertorio;
    /**
     * Only the list of the running edition is filled; both start empty, so lookups made before the
     * first load simply find nothing.
     */
    private List<SetlistSong> fullMusicas = new ArrayList<SetlistSong>();
    private List<RepertorioMusica> lightMusicas = new ArrayList<RepertorioMusica>();
    /**
     * Filled only in setlist-list mode.
     */
    private List<Repertorio> repertorios;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A failure anywhere in setup is logged and reported with a toast, and the activity stays
        // open with whatever was set up so far.
        try {
            setContentView(R.layout.layout_repertorio);
            // Told when a saved sheet replaces a song of the setlists; onDestroy removes it.
            MessageBus.getInstance().addObserver(this);

            // 0 is also the default when the extra is missing, so a start without it shows the
            // setlists instead of songs.
            int codigoRepertorio = getIntent().getIntExtra("codigoRepertorio", 0);
            editarRepertorio = getIntent().getBooleanExtra("editarRepertorio", false);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setIcon(R.drawable.repertorio);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            recyclerView = findViewById(R.id.recyclerView);
            DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
            divider.setDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.line_divider));
            recyclerView.addItemDecoration(divider);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            foundCountView = findViewById(R.id.textMusicasEncontrados);

            if (codigoRepertorio == 0) {
                getSupportActionBar().setTitle(getString(R.string.repertorios));
                loadRepertorios();
                return;
            }
            // The setlist is read by the same edition's data class that loadMusicas will use for
            // its songs.
            if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                repertorio = new RepertorioOrderer(this).findById(codigoRepertorio);
            } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                repertorio = new RepertorioDao(this).findById(codigoRepertorio);
            }
            getSupportActionBar().setTitle(repertorio.getName());
            loadMusicas();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            AppUtils.showToast(getString(R.string.problema_carregar_repertorio), this);
        }
    }

    /**
     * The setlists, for the start without codigoRepertorio.
     */
    private void loadRepertorios() throws Exception {
        // Any edition other than full reads through RepertorioDao here.
        if (AppEdition.getInstance().getEdition() == Edition.FULL) {
            repertorios = new RepertorioOrderer(this).listAll();
        } else {
            repertorios = new RepertorioDao(this).listAll();
        }
        List<TitleItem> items = new ArrayList<TitleItem>();
        // Rows are added in the order of repertorios, so in onItemClick row position n is
        // repertorios.get(n).
        for (Repertorio setlist : repertorios) {
            items.add(new TitleItem(6, setlist.getName(), null, ListingType.repertorio, setlist.getId()));
        }
        showCount(items.size(), getString(R.string.nenhuma_repertorio_encontrado));
        recyclerView.setAdapter(new ItemListAdapter(this, items, false, false, false, this, getString(R.string.admob_native_repertorio)));
    }

    /**
     * Reads the setlist's songs in their stored order and shows one row per song: the row's id
     * is the setlist entry's id, which the reorder menus send back to indexOfMusicaById.
     */
    private void loadMusicas() {
        try {
            List<TitleItem> items = new ArrayList<TitleItem>();
            if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                fullMusicas = new RepertorioRepository(this).listByRepertorio(repertorio);
                for (SetlistSong item : fullMusicas) {
                    // Songs from the extra base get the first argument 8 and the
                    // repertorio_musica_extra listing type; the others get 7 and
                    // repertorio_musica.
                    boolean extra = item.getType() == BaseType.extra;
                    items.add(new TitleItem(extra ? 8 : 7, item.getSong().getName(),
                            String.format(getString(R.string.nome_artista), item.getSong().getArtist().getName()),
                            extra ? ListingType.repertorio_musica_extra : ListingType.repertorio_musica, item.getId()));
                }
            } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                // Light-edition entries carry no base type, so every row uses 7 and
                // repertorio_musica.
                lightMusicas = new RepertorioMusicaDao(this).listByRepertorio(repertorio);
                for (RepertorioMusica item : lightMusicas) {
                    items.add(new TitleItem(7, item.getSong().getName(),
                            String.format(getString(R.string.nome_artista), item.getSong().getArtist().getName()),
                            ListingType.repertorio_musica, item.getId()));
                }
            }
            showCount(items.size(), getString(R.string.nenhuma_musica_repertorio));
            // A new adapter replaces the old one on each load, so the rows match the list just
            // read.
            recyclerView.setAdapter(new ItemListAdapter(this, items, true, editarRepertorio, false, this, getString(R.string.admob_native_repertorio)));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            AppUtils.showToast(getString(R.string.problema_carregar_repertorio), this);
        }
    }

    private void showCount(int size, String none) {
        // For example, 0 rows shows the caller's empty message, 1 row the singular text, and 5
        // rows formats itens_encontrados with 5.
        foundCountView.setText(size == 0 ? none : size == 1 ? getString(R.string.um_item_encontrado) : String.format(getString(R.string.itens_encontrados), size));
    }

    public List<SetlistSong> getFullMusicas() {
        return fullMusicas;
    }

    public List<RepertorioMusica> getLightMusicas() {
        return lightMusicas;
    }

    /**
     * The row position of the setlist entry with this id, or -1.
     */
    public int indexOfMusicaById(int id) {
        // A linear scan of the running edition's list; an unknown id, or an edition that is
        // neither full nor light, gives -1.
        if (AppEdition.getInstance().getEdition() == Edition.FULL) {
            for (int i = 0; i < fullMusicas.size(); i++) {
                if (fullMusicas.get(i).getId() == id) return i;
            }
        } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
            for (int i = 0; i < lightMusicas.size(); i++) {
                if (lightMusicas.get(i).getId() == id) return i;
            }
        }
        return -1;
    }

    /**
     * newPosition counts the moved song too: the index of the song to go before, or that index
     * plus one to go after it. The new order is stored as 0..n-1.
     */
    public void reorderFullMusica(SetlistSong item, int newPosition) {
        try {
            // indexOf matches by equals; for an item not in the list it gives -1, remove then
            // throws, and the catch below reports it.
            int oldPosition = fullMusicas.indexOf(item);
            fullMusicas.remove(oldPosition);
            // Removing first shifts later songs up by one. In A,B,C,D, moving A after C gives
            // newPosition 3, stored at 2: B,C,A,D; moving D before B gives newPosition 1, stored
            // at 1: A,D,B,C.
            fullMusicas.add(oldPosition < newPosition ? newPosition - 1 : newPosition, item);
            // Every entry is rewritten and not only the moved one, because the order of each song
            // between the two positions shifts.
            saveFullOrder(fullMusicas);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            AppUtils.showToast(getString(R.string.problema_reordenar_musicas), this);
        }
        // Runs after a failure too, so the rows are rebuilt from what storage holds.
        loadMusicas();
    }

    public void reorderLightMusica(RepertorioMusica item, int newPosition) {
        try {
            // Same steps as reorderFullMusica, on the light edition's list and data class.
            int oldPosition = lightMusicas.indexOf(item);
            lightMusicas.remove(oldPosition);
            lightMusicas.add(oldPosition < newPosition ? newPosition - 1 : newPosition, item);
            saveLightOrder(lightMusicas);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            AppUtils.showToast(getString(R.string.problema_reordenar_musicas), this);
        }
        loadMusicas();
    }

    private void saveFullOrder(List<SetlistSong> list) throws Exception {
        RepertorioRepository dao = new RepertorioRepository(this);
        for (int i = 0; i < list.size(); i++) {
            // Orders are renumbered from 0 by list position, so whatever orders were stored before
            // are replaced.
            list.get(i).setOrder(i);
            dao.update(list.get(i));
        }
    }

    private void saveLightOrder(List<RepertorioMusica> list) throws Exception {
        RepertorioMusicaDao dao = new RepertorioMusicaDao(this);
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setOrder(i);
            dao.updateOrder(list.get(i));
        }
    }

    /**
     * Menu "sort by song": stores the setlist sorted by song name.
     */
    public void reloadFullMusicas() {
        try {
            if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                // The sorted list from storage is only saved here; loadMusicas below rereads it,
                // so fullMusicas is replaced, not sorted in place.
                saveFullOrder(new RepertorioRepository(this).listSortedByTitle(repertorio));
            } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                saveLightOrder(new RepertorioMusicaDao(this).listSortedByMusica(repertorio));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            AppUtils.showToast(getString(R.string.problema_reordenar_musicas), this);
        }
        loadMusicas();
    }

    /**
     * Menu "sort by artist and song": stores the setlist sorted by artist, then song name.
     */
    public void reloadLightMusicas() {
        try {
            if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                saveFullOrder(new RepertorioRepository(this).listSortedByArtistTitle(repertorio));
            } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                saveLightOrder(new RepertorioMusicaDao(this).listSortedByRepertorio(repertorio));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            AppUtils.showToast(getString(R.string.problema_reordenar_musicas), this);
        }
        loadMusicas();
    }

    /**
     * Copies the song to the end of another setlist; true when it was added.
     */
    public boolean addFullMusicaToRepertorio(SetlistSong item, int repertorioId) {
        try {
            Repertorio destino = new RepertorioOrderer(this).findById(repertorioId);
            // The song's base type is passed along with the song, and the result of
            // adicionarMusicaRepertorio is returned as it is.
            return AppUtils.adicionarMusicaRepertorio(destino, item.getSong(), item.getType(), this);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            AppUtils.showToast(getString(R.string.problema_adicionar_musica_repertorio), this);
            return false;
        }
    }

    public boolean addLightMusicaToRepertorio(RepertorioMusica item, int repertorioId) {
        try {
            Repertorio destino = new RepertorioDao(this).findById(repertorioId);
            // The light edition passes only the song's id and name.
            return AppUtils.adicionarMusicaRepertorio(destino, item.getSong().getId(), item.getSong().getName(), this);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            AppUtils.showToast(getString(R.string.problema_adicionar_musica_repertorio), this);
            return false;
        }
    }

    /**
     * Copies the song to another setlist, then takes it out of this one.
     */
    public void moveFullMusicaToRepertorio(SetlistSong item, int repertorioId) {
        try {
            // addFullMusicaToRepertorio catches its own errors and returns false, so a failed copy
            // leaves the song in this setlist.
            if (addFullMusicaToRepertorio(item, repertorioId)) {
                new RepertorioRepository(this).delete(item);
                // Runs after the delete so the remaining songs of this setlist are renumbered
                // without the removed one.
                new RepertorioOrderer(this).renumberMusicas(repertorio);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            AppUtils.showToast(getString(R.string.problema_excluir_item), this);
        }
        loadMusicas();
    }

    public void moveLightMusicaToRepertorio(RepertorioMusica item, int repertorioId) {
        try {
            // As in the full edition, only a successful copy leads to the delete.
            if (addLightMusicaToRepertorio(item, repertorioId)) {
                new RepertorioMusicaDao(this).delete(item);
                new RepertorioDao(this).renumberMusicas(repertorio);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            AppUtils.showToast(getString(R.string.problema_excluir_item), this);
        }
        loadMusicas();
    }

    /**
     * Asks, then takes the song at position out of the setlist and closes the gap in the order.
     */
    public void showDeleteMusicaDialog(final int position) {
        try {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // One listener serves both buttons, and only the Yes button deletes.
                    if (which != DialogInterface.BUTTON_POSITIVE) return;
                    try {
                        if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                            // position is the row that was tapped when the dialog was built.
                            new RepertorioRepository(ActionBarRepertorio.this).delete(fullMusicas.get(position));
                            new RepertorioOrderer(ActionBarRepertorio.this).renumberMusicas(repertorio);
                        } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                            new RepertorioMusicaDao(ActionBarRepertorio.this).delete(lightMusicas.get(position));
                            new RepertorioDao(ActionBarRepertorio.this).renumberMusicas(repertorio);
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        AppUtils.showToast(getString(R.string.problema_excluir_item), ActionBarRepertorio.this);
                    }
                    loadMusicas();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.icon48x48);
            builder.setTitle(getString(R.string.excluir));
            builder.setMessage(String.format(getString(R.string.excluir_musica_repertorio), songAt(position).getName(), repertorio.getName()))
                    .setPositiveButton(getString(R.string.sim), listener).setNegativeButton(getString(R.string.nao), listener).show();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Any edition other than full reads lightMusicas.
     */
    private Song songAt(int position) {
        if (AppEdition.getInstance().getEdition() == Edition.FULL) {
            return fullMusicas.get(position).getSong();
        }
        return lightMusicas.get(position).getSong();
    }

    private BaseType typeAt(int position) {
        if (AppEdition.getInstance().getEdition() == Edition.FULL) {
            return fullMusicas.get(position).getType();
        }
        // Light-edition entries carry no base type, so they count as the native base.
        return BaseType.nativa;
    }

    /**
     * Opens the song at position in the chord editor, with the sheet read from its base.
     */
    @Override
    public void editChord(int position) {
        try {
            Song song = songAt(position);
            BaseType tipoBase = typeAt(position);
            Chord cifra;
            // Extra-base sheets come from app.dao.ChordDao, all others from app.data.ChordDao.
            if (tipoBase == BaseType.extra) {
                cifra = new app.dao.ChordDao(this).getChordByMusic(song);
            } else {
                cifra = new app.data.ChordDao(this).loadChord(song);
            }
            // The editor activity class is taken from the current session, not fixed here.
            Intent intent = new Intent(this, SessionHolder.getInstance().getSession().getCifraActivity());
            intent.putExtra("codigoMusica", song.getId());
            intent.putExtra("nomeArtista", song.getArtist().getName());
            intent.putExtra("letraArtista", song.getArtist().getLetter());
            intent.putExtra("nomeMusica", song.getName());
            // The base type travels as its ordinal, so the receiver must map it back with the same
            // BaseType order.
            intent.putExtra("tipoBase", tipoBase.ordinal());
            // The genre is optional, and nomeGenero is left out when the artist has none.
            if (song.getArtist().getGenre() != null) {
                intent.putExtra("nomeGenero", song.getArtist().getGenre().getName());
            }
            intent.putExtra("afinacao", cifra.getTuning());
            intent.putExtra("tom", cifra.getKey());
            intent.putExtra("capo", cifra.getCapo());
            intent.putExtra("cifra", cifra.getText());
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            AppUtils.showToast(getString(R.string.problema_carregar_cifra), this);
        }
    }

    /**
     * Shows the artist of the song at position on the main screen's browse tab.
     */
    public void openSelectedItem(int position) {
        try {
            List<Object> params = new ArrayList<Object>();
            // The event carries the artist id, then its listing type, with extra-base songs mapped
            // to artista_extra.
            params.add(songAt(position).getArtist().getId());
            params.add(typeAt(position) == BaseType.extra ? ListingType.artista_extra : ListingType.artista);
            MessageBus.getInstance().notifyEventWithList(AppEvent.carregar_musica_artista, params);
            finish();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * A song row plays the setlist from that song; a setlist row (the list without
     * codigoRepertorio) opens that setlist for editing.
     */
    @Override
    public void onItemClick(View view, int position) {
        try {
            Intent intent;
            // repertorio is null only in setlist-list mode, where position indexes repertorios.
            if (repertorio == null) {
                intent = new Intent(this, SessionHolder.getInstance().getSession().getRepertorioActivity());
                intent.putExtra("codigoRepertorio", repertorios.get(position).getId());
                intent.putExtra("editarRepertorio", true);
            } else {
                // The loading panel and toast are shown before the player activity is started.
                MessageBus.getInstance().notifyEvent(AppEvent.exibir_loadingpanel);
                AppUtils.showToast(getString(R.string.carregando_musica), this);
                intent = new Intent(this, SessionHolder.getInstance().getSession().getPlayerActivity());
                intent.putExtra("codigoRepertorio", repertorio.getId());
                intent.putExtra("acaoRepertorio", PlaybackOrder.selecao_usuario.ordinal());
                // the viewer finds the song by its stored order in the setlist
                intent.putExtra("posicaoRepertorio", AppEdition.getInstance().getEdition() == Edition.FULL
                        ? fullMusicas.get(position).getOrder() : lightMusicas.get(position).getOrder());
                // songAt and typeAt read the same position as posicaoRepertorio, so the id, name,
                // base and order all describe one entry.
                intent.putExtra("codigoMusica", songAt(position).getId());
                intent.putExtra("nomeMusica", songAt(position).getName());
                intent.putExtra("tipoBase", typeAt(position).ordinal());
            }
            startActivity(intent);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            AppUtils.showToast(getString(R.string.problema_funcionalidade_item), this);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the observer stops the bus from calling update on this activity once it is
        // gone.
        MessageBus.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * forcar_refresh_repertorio: a saved sheet took the place of a song in the setlists.
     */
    @Override
    public void update(Observable o, Object arg) {
        try {
            // arg is the object the bus passed to notifyObservers, cast to MethodCallSpec to read
            // its event; setlist-list mode ignores the event.
            if (o instanceof MessageBus && repertorio != null
                    && ((MethodCallSpec) arg).getDirection() == AppEvent.forcar_refresh_repertorio) {
                // Observable calls update on whichever thread notified, so the reload, which
                // touches views, is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadMusicas();
                    }
                });
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
