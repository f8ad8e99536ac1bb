/*
 * Shows one of four library sections in a list (favourite artists, favourite songs, setlists or
 * recent songs) and runs the actions offered on their rows. The section comes from the "setlist"
 * argument in onActivityCreated and is kept in setlistType by showSetlist. Each loader branches on
 * AppEdition's edition: it reads the app.dao stores in the FULL edition and the app.data stores in
 * the LIGHT edition, builds TitleItem rows, passes them through AppUtils.insertAds for the
 * GRATUITA flavor when no subscription was recently verified, and installs a new adapter. Most row
 * actions read the row back from the adapter by position, then change a store or start the player,
 * chord or setlist activity with intent extras. Between onActivityCreated and onDestroyView the
 * fragment observes ValueNotifier and MessageBus, and it reloads its section on the UI thread when
 * a matching refresh arrives.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import app.cifras.AccountPlan;
import app.cifras.BaseType;
import app.cifras.AppEvent;
import app.cifras.DialogType;
import app.cifras.Edition;
import app.cifras.EntityType;
import app.cifras.LibrarySection;
import app.cifras.ListingType;
import app.cifras.PlaybackOrder;
import app.cifras.RefreshType;
import app.cifras.TargetType;
import app.dao.ArtistDao;
import app.dao.ChordDao;
import app.dao.FavoriteArtistDao;
import app.dao.FavoriteMusicDao;
import app.dao.MusicDao;
import app.dao.RecentDao;
import app.dao.RepertorioOrderer;
import app.dao.RepertorioRepository;
import app.data.MusicaDao;
import app.data.RecenteDao;
import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;
import app.model.CifraFavoritaArtista;
import app.model.SetlistSong;
import app.model.CifraFavoritaMusica;
import app.model.RecentItem;
import app.listener.ChordEditor;
import app.list.ListItem;
import app.model.Artist;
import app.model.LightFavoriteArtist;
import app.model.LightFavoriteSong;
import app.model.Chord;
import app.model.LightRecentSong;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;
import app.purchase.SubscriptionManager;
import app.util.AppUtils;
import app.util.ExitConfirmTask;
import app.util.SessionHolder;
import app.util.SettingsStore;

import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.MethodCallSpec;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.MixedListAdapter;
import com.gardetix.modelo.SongListAdapter;
import com.gardetix.modelo.ItemViewHolder;
import com.gardetix.modelo.TitleItem;
import com.gardetix.modelo.ValueNotifier;
import com.cydetro.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Observer ties the fragment to ValueNotifier and MessageBus through update, and ChordEditor is
 * met by editChord.
 */
public class SetlistFragment extends ListFragment implements Observer, ChordEditor {
    protected final Logger logger = Logger.getLogger(SetlistFragment.class);
    private RelativeLayout mainLayout;
    /**
     * One Toast is shared by showMessage and reused, so a new message replaces the text of the
     * current one instead of stacking another toast. onPause and the back key cancel it.
     */
    private Toast toast;
    /**
     * Set by the view's key listener when a key-down arrives. Until then onBackKey ignores
     * key-ups, so a release whose press this view never saw does nothing.
     */
    protected boolean keyDownHandled;
    /**
     * The section now on screen, written by showSetlist. onListItemClick and update branch on it,
     * so a refresh for another section is ignored.
     */
    protected LibrarySection setlistType;
    /**
     * Order for favourite songs from SettingsStore. loadFavoriteSongs groups by artist then title
     * for EntityType.artista, and sorts by title only for EntityType.musica.
     */
    private EntityType favoritesSort;
    /**
     * Order handed to the recent-song stores. It is re-read from SettingsStore before each reload
     * of the recent list.
     */
    private TargetType recentSongs;
    /**
     * Cached from getActivity() in onActivityCreated before any list loads. Many DAO constructors,
     * dialogs and toasts use it, so code that runs before that point sees null.
     */
    private Activity activity;
    /**
     * Static, so every instance of this fragment shares it. Each loader stores the dialog it shows
     * here, and dismissProgress closes it and sets the field to null.
     */
    private static ProgressDialog progressDialog;

    /**
     * Closes and forgets the shared dialog. The loaders call it at the end of the try and again in
     * finally, and the second call does nothing because the field is already null.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Builds the favourite-artists list. In FULL, the favourite records are split into native and
     * extra id lists by BaseType, and both artist sets are merged by AppUtils.buildSortedNavList.
     * In LIGHT every favourite is native, and rows are built in the order findByIds returns them.
     * Any exception shows problema_carregar_artistas_favoritos as a toast, and the dialog is
     * dismissed on every path through finally.
     */
    private void loadFavoriteArtists() {
        try {

            // The last argument true makes the dialog indeterminate. It stays up until
            // dismissProgress runs.
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.aguarde), getString(R.string.buscando_artistas_favoritos), true);

            // Starts empty, so an edition that is neither FULL nor LIGHT still reaches the count
            // message with zero rows.
            List<ListItem> itens = new Vector<ListItem>();

            if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                FavoriteArtistDao favoriteArtistDao = new FavoriteArtistDao(getActivity());

                List<CifraFavoritaArtista> favoriteArtists = favoriteArtistDao.findAll();

                List<Integer> nativeIds = new ArrayList<>();
                List<Integer> adIds = new ArrayList<>();
                if (favoriteArtists != null) {
                    for (CifraFavoritaArtista favoriteArtist : favoriteArtists) {
                        // A try for each record: a favourite whose artist lookup throws is logged
                        // and skipped, and the remaining favourites still load.
                        try {
                            // Records whose type is neither nativa nor extra go into neither id
                            // list and produce no row.
                            if (favoriteArtist.getType() == BaseType.nativa) {
                                nativeIds.add(favoriteArtist.getArtist().getId());
                            } else if (favoriteArtist.getType() == BaseType.extra) {
                                adIds.add(favoriteArtist.getArtist().getId());
                            }
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                }

                app.data.ArtistDao dao = new app.data.ArtistDao(getActivity());
                ArtistDao addao = new ArtistDao(getActivity());

                // Native ids are resolved by app.data.ArtistDao and extra ids by
                // app.dao.ArtistDao. The two ListingType values tell buildSortedNavList how to tag
                // rows from each list, and openArtistSongs and removeFavorite later route on those
                // tags.
                itens = AppUtils.buildSortedNavList(
                        dao.findByIds(nativeIds),
                        addao.getArtistsByIds(adIds),
                        ListingType.favorito_artista,
                        ListingType.favorito_artista_extra,
                        getActivity());

            } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                app.data.FavoriteArtistDao favoriteArtistDao = new app.data.FavoriteArtistDao(getActivity());

                List<LightFavoriteArtist> favoriteArtists = favoriteArtistDao.findAll();

                List<Integer> ids = new ArrayList<>();
                if (favoriteArtists != null) {
                    for (LightFavoriteArtist favoriteArtist : favoriteArtists) {
                        ids.add(favoriteArtist.getArtist().getId());
                    }
                }

                app.data.ArtistDao artistDao = new app.data.ArtistDao(getActivity());
                List<Artist> artists = artistDao.findByIds(ids);

                itens = new ArrayList<ListItem>();
                if (artists != null) {
                    for (Artist artist : artists) {
                        // LIGHT rows pass the artist id and favorito_artista, so removeFavorite
                        // and openArtistSongs treat them as native artists. activity.getString
                        // needs the field set in onActivityCreated.
                        itens.add(new TitleItem(3, artist.getName(), activity.getString(R.string.navegacao_artista_maiusculo), ListingType.favorito_artista, artist.getId()));
                    }
                }
            }

            // Ads are inserted only when both checks hold: no recently verified subscription and
            // the GRATUITA flavor. The second argument to insertAds here comes from
            // SettingsStore.getAdItemCount().
            if (!SubscriptionManager.getInstance().isRecentlyVerified()) {
                if (AppEdition.getInstance().getFlavor() == AccountPlan.GRATUITA) {
                    itens = AppUtils.insertAds(itens, SettingsStore.getAdItemCount());
                }
            }

            // The adapter is built on the list after the ad step, so the positions that row
            // actions later receive index into this combined list.
            SongListAdapter adapter = new SongListAdapter(this, R.layout.list, R.id.title, itens, false, true, getString(R.string.admob_native_setlist));

            setListAdapter(adapter);

            // Zero rows picks nenhum_item_encontrado, one picks um_item_encontrado, and otherwise
            // itens_encontrados is formatted with the size; for 5 rows it gets 5. The count is
            // taken after insertAds.
            showMessage(itens.size() == 0 ? getString(R.string.nenhum_item_encontrado) : itens.size() == 1 ? getString(R.string.um_item_encontrado) : String.format(getString(R.string.itens_encontrados), itens.size()), true);

            dismissProgress();

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            AppUtils.showToast(getString(R.string.problema_carregar_artistas_favoritos), activity);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Opens the player on the setlist's first entry. The player reads these extra keys and
     * receives PlaybackOrder and BaseType as ordinals, so the key names and the enum order are
     * shared with it.
     */
    private void startFirstSongFull(Repertorio setlist) {
        try {
            showMessage(getString(R.string.carregando_primeira_musica), true);

            // findFirst returns null for a setlist with no entries. That case shows
            // nenhuma_musica_repertorio and starts nothing.
            RepertorioRepository setlistSongDao = new RepertorioRepository(getActivity());
            SetlistSong setlistSong = setlistSongDao.findFirst(setlist);
            if (setlistSong != null) {
                // Posted only once an entry exists, so an empty setlist never raises the loading
                // panel.
                MessageBus.getInstance().notifyEvent(AppEvent.exibir_loadingpanel);
                Intent intent = new Intent(getActivity(), SessionHolder.getInstance().getSession().getPlayerActivity());
                intent.putExtra("codigoRepertorio", setlist.getId());
                intent.putExtra("acaoRepertorio", PlaybackOrder.primeira_musica.ordinal());
                intent.putExtra("codigoMusica", setlistSong.getSong().getId());
                intent.putExtra("nomeMusica", setlistSong.getSong().getName());
                // The base type is taken from the setlist entry itself, not fixed as in the LIGHT
                // path, so the first entry decides whether the player treats it as nativa or
                // extra.
                intent.putExtra("tipoBase", setlistSong.getType().ordinal());
                startActivity(intent);
            } else {
                showMessage(getString(R.string.nenhuma_musica_repertorio), false);
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            showMessage(getString(R.string.problema_funcionalidade_item), false);
        }
    }

    /**
     * The light edition has only native songs, so tipoBase is always BaseType.nativa.
     */
    private void startFirstSongLight(Repertorio repertorio) {
        try {
            showMessage(getString(R.string.carregando_primeira_musica), true);

            RepertorioMusicaDao dao = new RepertorioMusicaDao(getActivity());
            // The LIGHT store is asked for the first entry. A null result again means an empty
            // setlist.
            RepertorioMusica setlistSong = dao.findFirstByRepertorio(repertorio);
            if (setlistSong != null) {
                MessageBus.getInstance().notifyEvent(AppEvent.exibir_loadingpanel);
                Intent intent = new Intent(getActivity(), SessionHolder.getInstance().getSession().getPlayerActivity());
                intent.putExtra("codigoRepertorio", repertorio.getId());
                intent.putExtra("acaoRepertorio", PlaybackOrder.primeira_musica.ordinal());
                intent.putExtra("codigoMusica", setlistSong.getSong().getId());
                intent.putExtra("nomeMusica", setlistSong.getSong().getName());
                intent.putExtra("tipoBase", BaseType.nativa.ordinal());
                startActivity(intent);
            } else {
                showMessage(getString(R.string.nenhuma_musica_repertorio), false);
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            showMessage(getString(R.string.problema_funcionalidade_item), false);
        }
    }

    /**
     * Asks before deleting a setlist through RepertorioOrderer, the FULL store. The negative
     * button shares the listener but matches no case, so it only closes the dialog. A successful
     * delete reloads the setlist list through loadRepertorios so the row disappears. A failure
     * leaves the list as it was and shows problema_excluir_repertorio.
     */
    private void confirmDeleteRepertorioFull(final Repertorio repertorio) {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which carries the button id; only BUTTON_POSITIVE is handled.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            try {
                                RepertorioOrderer repService = new RepertorioOrderer(activity);
                                repService.delete(repertorio);
                                showMessage(getString(R.string.repertorio_excluido), false);
                                // Reloading rebuilds the adapter from the store; if the last
                                // setlist was removed, loadRepertorios clears the adapter and
                                // shows its empty message.
                                loadRepertorios();
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                                showMessage(getString(R.string.problema_excluir_repertorio), false);
                            }
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(R.drawable.icon48x48);
            // Not cancelable, so back and outside touches do not close the dialog, and the user
            // must pick sim or nao.
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.excluir));
            builder.setMessage(getString(R.string.excluir_repertorio_musicas_associadas)).setPositiveButton(getString(R.string.sim), dialogClickListener).setNegativeButton(getString(R.string.nao), dialogClickListener).show();

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Same confirmation as confirmDeleteRepertorioFull, but the delete goes through RepertorioDao,
     * the LIGHT edition's setlist store.
     */
    private void confirmDeleteRepertorioLight(final Repertorio repertorio) {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            try {
                                RepertorioDao repService = new RepertorioDao(activity);
                                repService.delete(repertorio);
                                showMessage(getString(R.string.repertorio_excluido), false);
                                loadRepertorios();
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                                showMessage(getString(R.string.problema_excluir_repertorio), false);
                            }
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(R.drawable.icon48x48);
            builder.setTitle(getString(R.string.excluir));
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.excluir_repertorio_musicas_associadas)).setPositiveButton(getString(R.string.sim), dialogClickListener).setNegativeButton(getString(R.string.nao), dialogClickListener).show();

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }


    /**
     * Posts carregar_musica_artista with the list [artist id, ListingType] for the row at
     * position, and picks the artist store from the row's nav type. Favourite-artist rows give
     * their key directly. Song rows look up the song first and send its artist. Rows of any other
     * type send nothing. Failures are logged and shown as problema_funcionalidade_item.
     */
    public void openArtistSongs(final Integer position) {

        try {
            SongListAdapter ca = (SongListAdapter) this.getListAdapter();

            // An empty adapter skips everything. Otherwise position must be in range, and a row
            // that is not a TitleItem makes the cast below throw into the catch.
            if (ca.getCount() > 0) {

                TitleItem fl = (TitleItem) ca.getItem(position);

                if (fl.getNavType() == ListingType.favorito_artista) {
                    List<Object> params = new ArrayList<Object>();
                    // For artist rows, getCount() is sent as the artist id together with the
                    // ListingType the receiver should load it as.
                    params.add(fl.getCount());
                    params.add(ListingType.artista);
                    MessageBus.getInstance().notifyEventWithList(AppEvent.carregar_musica_artista, params);
                } else if (fl.getNavType() == ListingType.favorito_artista_extra) {

                    List<Object> params = new ArrayList<Object>();
                    params.add(fl.getCount());
                    params.add(ListingType.artista_extra);
                    MessageBus.getInstance().notifyEventWithList(AppEvent.carregar_musica_artista, params);
                } else if (fl.getNavType() == ListingType.favorito_musica || fl.getNavType() == ListingType.recente) {

                    // Native song rows, favourite or recent, are resolved through MusicaDao only
                    // to reach the song's artist id.
                    MusicaDao songDao = new MusicaDao(activity);
                    Song song = songDao.findById(fl.getCount());
                    List<Object> params = new ArrayList<Object>();
                    params.add(song.getArtist().getId());
                    params.add(ListingType.artista);

                    MessageBus.getInstance().notifyEventWithList(AppEvent.carregar_musica_artista, params);
                } else if (fl.getNavType() == ListingType.favorito_musica_extra || fl.getNavType() == ListingType.recente_extra) {

                    MusicDao dao = new MusicDao(activity);
                    app.data.ArtistDao artistDao = new app.data.ArtistDao(activity);
                    Song song = dao.findById(fl.getCount());

                    // An extra song is matched by artist name against the native artist store. If
                    // a native artist with that name exists, its id is sent with
                    // ListingType.artista. Otherwise the song's own artist id is sent with
                    // artista_extra. For example, an extra song by an artist also listed natively
                    // with id 12 sends [12, artista].
                    Artist artist = artistDao.findByName(song.getArtist().getName());
                    List<Object> params = new ArrayList<Object>();
                    if (artist != null) {
                        params.add(artist.getId());
                        params.add(ListingType.artista);
                    } else {
                        params.add(song.getArtist().getId());
                        params.add(ListingType.artista_extra);
                    }
                    MessageBus.getInstance().notifyEventWithList(AppEvent.carregar_musica_artista, params);
                }
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            showMessage(getString(R.string.problema_funcionalidade_item), false);
        }
    }

    /**
     * Adds the artist of the song row at position to the favourites. GRATUITA users without a
     * recently verified subscription must first pass AppUtils.canAddItem, or AssinaturaDialog is
     * shown and nothing is stored. A duplicate reports artista_cadastrado_favorito and returns
     * before any insert. Each successful insert sets forcar_refresh_artista on ValueNotifier, and
     * update on a fragment showing the artist section answers by reloading.
     */
    public void addArtistFavorite(final Integer position) {
        try {
            SongListAdapter songListAdapter = (SongListAdapter) this.getListAdapter();

            if (songListAdapter.getCount() > 0) {
                TitleItem titleItem = (TitleItem) songListAdapter.getItem(position);

                if (!SubscriptionManager.getInstance().isRecentlyVerified()) {
                    if (AppEdition.getInstance().getFlavor() == AccountPlan.GRATUITA) {
                        // The limit is checked against ListingType.artista no matter which kind of
                        // row was tapped.
                        if (!AppUtils.canAddItem(ListingType.artista, getActivity())) {
                            AssinaturaDialog.mostrar(getString(R.string.mensagem_limite_funcionalidade_atingido), false, DialogType.mensagem_limite_funcionalidade, getChildFragmentManager());
                            return;
                        }
                    }
                }

                // Only song rows act. Artist and setlist rows pass both branches and end without a
                // message.
                if (titleItem.getNavType() == ListingType.favorito_musica || titleItem.getNavType() == ListingType.recente) {

                    if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                        app.dao.ArtistDao artistDao = new app.dao.ArtistDao(activity);
                        FavoriteArtistDao favoriteArtistDao = new FavoriteArtistDao(activity);
                        MusicaDao songDao = new MusicaDao(activity);
                        Song musica = songDao.findById(titleItem.getCount());

                        // In FULL, the artist is looked up by name in app.dao.ArtistDao and
                        // inserted there when missing, before the favourite record is written.
                        Artist artist = artistDao.getArtistByName(musica.getArtist().getName());
                        if (artist == null) {
                            artistDao.insertArtist(new Artist(null, musica.getArtist().getGenre(), musica.getArtist().getName(), musica.getArtist().getLetter(), 0));
                        }
                        // The duplicate check and the new favourite both use the id of the song's
                        // own artist, not an id from the row that may have just been inserted.
                        Integer idArtista = musica.getArtist().getId();
                        if (!favoriteArtistDao.exists(idArtista, BaseType.nativa)) {
                            favoriteArtistDao.insert(new CifraFavoritaArtista(null, musica.getArtist(), BaseType.nativa));
                            // Setting this value is what makes observing fragments reload. Without
                            // it, an artist list already on screen would not show the new
                            // favourite until it was reopened.
                            ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);
                        } else {
                            this.showMessage(getString(R.string.artista_cadastrado_favorito), false);
                            return;
                        }
                    } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                        app.data.FavoriteArtistDao favoriteArtistDao = new app.data.FavoriteArtistDao(activity);
                        app.data.MusicaDao musicaDao = new app.data.MusicaDao(activity);
                        Song song = musicaDao.findById(titleItem.getCount());

                        app.data.ArtistDao artistDao = new app.data.ArtistDao(activity);
                        Artist existingArtist = artistDao.findByName(song.getArtist().getName());
                        // The LIGHT store keeps a single kind of favourite artist, so the
                        // duplicate check uses the artist id alone, with no BaseType.
                        if (!favoriteArtistDao.existsForArtist(song.getArtist().getId())) {
                            favoriteArtistDao.insert(new LightFavoriteArtist(null, song.getArtist()));
                            ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);
                        } else {
                            this.showMessage(getString(R.string.artista_cadastrado_favorito), false);
                            return;
                        }
                    }


                    // Reached only after an insert, because every duplicate branch above returns
                    // first.
                    this.showMessage(getString(R.string.artista_favoritado), false);
                } else if (titleItem.getNavType() == ListingType.favorito_musica_extra || titleItem.getNavType() == ListingType.recente_extra) {

                    // Extra song rows prefer a native artist of the same name. If one exists, it
                    // is favourited as nativa under its native id. If not, the song's own artist
                    // is favourited as extra.
                    MusicDao dao = new MusicDao(activity);
                    FavoriteArtistDao favoriteArtistDao = new FavoriteArtistDao(activity);
                    Song song = dao.findById(titleItem.getCount());

                    app.data.ArtistDao artistDao = new app.data.ArtistDao(activity);
                    Artist artist = artistDao.findByName(song.getArtist().getName());
                    if (artist != null) {
                        if (!favoriteArtistDao.exists(artist.getId(), BaseType.nativa)) {
                            favoriteArtistDao.insert(new CifraFavoritaArtista(null, artist, BaseType.nativa));
                            ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);
                        } else {
                            showMessage(getString(R.string.artista_cadastrado_favorito), false);
                            return;
                        }
                    } else {
                        // No native match, so the check and the insert use the extra artist id
                        // with BaseType.extra.
                        if (!favoriteArtistDao.exists(song.getArtist().getId(), BaseType.extra)) {
                            favoriteArtistDao.insert(new CifraFavoritaArtista(null, song.getArtist(), BaseType.extra));
                            ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);
                        } else {
                            showMessage(getString(R.string.artista_cadastrado_favorito), false);
                            return;
                        }
                    }
                    showMessage(getString(R.string.artista_favoritado), false);
                }

            }

        } catch (Exception e) {
            // The failure message is sent with always true, so showMessage shows it only while
            // isInLayout() is true.
            showMessage(getString(R.string.problema_armazenar_favorito), true);
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Adds the song of a recent row to the favourites. Only recente and recente_extra rows act,
     * and any other nav type, favourite rows included, ends silently. Messages here go through
     * AppUtils.showToast, not showMessage. Each insert sets forcar_refresh_musicas, which makes a
     * fragment showing the songs section reload.
     */
    public void addSongFavorite(final Integer position) {
        try {
            SongListAdapter songListAdapter = (SongListAdapter) this.getListAdapter();

            if (songListAdapter.getCount() > 0) {
                TitleItem titleItem = (TitleItem) songListAdapter.getItem(position);
                // This LIGHT test must stay ahead of the plain recente branch below. Otherwise
                // LIGHT recent rows would be written through the FULL FavoriteMusicDao.
                if (titleItem.getNavType() == ListingType.recente && AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                    // the light edition keeps its favourites in its own base
                    app.data.FavoriteMusicDao dao = new app.data.FavoriteMusicDao(activity);
                    Song song = new MusicaDao(activity).findById(titleItem.getCount());
                    // Duplicate check by song id alone; a match shows musica_cadastrada_favorita
                    // and stores nothing.
                    if (dao.existsForMusic(song.getId())) {
                        AppUtils.showToast(getString(R.string.musica_cadastrada_favorita), activity);
                        return;
                    }
                    // The LIGHT favourite stores both the song and its artist, taken from the
                    // loaded song.
                    dao.insert(new LightFavoriteSong(null, song.getArtist(), song));
                    ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_musicas);
                    AppUtils.showToast(getString(R.string.musica_favoritada), activity);
                } else if (titleItem.getNavType() == ListingType.recente) {
                    // FULL native recent row: the song comes from MusicaDao and the favourite
                    // record is tagged BaseType.nativa.
                    FavoriteMusicDao dao = new FavoriteMusicDao(activity);
                    CifraFavoritaMusica fav = new CifraFavoritaMusica();
                    MusicaDao songDao = new MusicaDao(activity);
                    Song song = songDao.findById(titleItem.getCount());

                    // The song id and BaseType.nativa go to exists. On a hit, only
                    // musica_cadastrada_favorita is shown.
                    if (!dao.exists(song.getId(), BaseType.nativa)) {
                        fav.setSong(song);
                        fav.setArtist(song.getArtist());
                        fav.setType(BaseType.nativa);
                        dao.insert(fav);
                        ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_musicas);

                        AppUtils.showToast(getString(R.string.musica_favoritada), activity);
                    } else {
                        AppUtils.showToast(getString(R.string.musica_cadastrada_favorita), activity);
                        return;
                    }
                } else if (titleItem.getNavType() == ListingType.recente_extra) {
                    // FULL extra recent row: the same steps, but the song comes from MusicDao and
                    // the record is tagged BaseType.extra.
                    FavoriteMusicDao dao = new FavoriteMusicDao(activity);
                    CifraFavoritaMusica fav = new CifraFavoritaMusica();
                    MusicDao songDao = new MusicDao(activity);
                    Song song = songDao.findById(titleItem.getCount());

                    if (!dao.exists(song.getId(), BaseType.extra)) {
                        fav.setSong(song);
                        fav.setArtist(song.getArtist());
                        fav.setType(BaseType.extra);
                        dao.insert(fav);
                        ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_musicas);

                        AppUtils.showToast(getString(R.string.musica_favoritada), activity);
                    } else {
                        AppUtils.showToast(getString(R.string.musica_cadastrada_favorita), activity);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the lookups or inserts ends here with problema_armazenar_favorito as
            // a toast.
            AppUtils.showToast(getString(R.string.problema_armazenar_favorito), activity);
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Builds the favourite-songs list in the order named by dl, using insertion sort. Each song
     * goes in just before the first row it should come before, so itens stays sorted after every
     * insert; n songs cost up to n²/2 comparisons. In FULL, native songs are placed first, then
     * extra songs go into the same list, so both kinds mix in one order. A dl that is neither
     * artista nor musica leaves the list empty. The dialog is dismissed on every path through
     * finally.
     */
    public void loadFavoriteSongs(EntityType dl) {
        try {
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.aguarde), getString(R.string.buscando_musicas_favoritas), true);

            // Empty to begin with; each insertion loop below keeps it sorted.
            List<ListItem> itens = new ArrayList<ListItem>();

            if (AppEdition.getInstance().getEdition() == Edition.FULL) {

                FavoriteMusicDao favoriteDao = new FavoriteMusicDao(getActivity());

                // FULL keeps native and extra favourite ids apart by BaseType, and the songs are
                // fetched from two stores: MusicaDao for native and MusicDao for extra.
                List<Integer> nativeFavorites = favoriteDao.findIdsByType(BaseType.nativa);
                List<Integer> adFavorites = favoriteDao.findIdsByType(BaseType.extra);

                MusicaDao musicDaoFavNativas = new MusicaDao(activity);

                MusicDao musicDaoFavExtras = new MusicDao(activity);

                // The returned lists may hold null entries; the loops below log and skip them.
                List<Song> songsNativas = musicDaoFavNativas.findByIds(nativeFavorites);
                List<Song> songsExtras = musicDaoFavExtras.findByIds(adFavorites);

                if (dl == EntityType.artista) {

                    for (Song song : songsNativas) {

                        // A null song is logged and skipped so the remaining favourites still
                        // load.
                        if (song == null) {
                            logger.error("M\u00fasica NULL nas Favoritas [SetListFragment - listarMusicasFavoritos]");
                            continue;
                        }

                        Integer _id = song.getId();
                        String _titulo = song.getName();
                        String _autor = song.getArtist().getName();

                        // The subtitle is nome_artista formatted with the artist name. The
                        // insertion loop later recovers the name by stripping the format's fixed
                        // text.
                        TitleItem fl = new TitleItem(4, _titulo, String.format(getString(R.string.nome_artista), _autor), ListingType.favorito_musica, _id);
                        // Set once the song is placed. The loop's condition stops at that point,
                        // so each song is added exactly once.
                        boolean inserted = false;
                        // insert keeping the list ordered by artist, then by title
                        for (int i = 0; !inserted && i < itens.size(); i++) {

                            TitleItem current = (TitleItem) itens.get(i);
                            String currentTitle = current.getTitle();
                            // Recovers the row's artist name: the nome_artista text with its %1$s
                            // placeholder removed is deleted from the subtitle. If the format were
                            // "by %1$s", the subtitle "by Ana" would give "Ana".
                            String currentAuthor = current.getSubtitle().replace(getString(R.string.nome_artista).replace("%1$s", ""), "");

                            // A new artist that sorts after this row's artist moves on. An artist
                            // that sorts before is inserted here. One that compares equal but
                            // differs by equals() also moves on. For example, rows [Ana/A, Ana/C,
                            // Bia/B] and a new Ana/B: at Ana/A the artist matches and B is not
                            // less than A, so it moves on; at Ana/C, B is less than C, so it is
                            // inserted at index 1.
                            if (AppUtils.compareAccentInsensitive(_autor, currentAuthor) >= 0) {
                                if (!_autor.equals(currentAuthor)) {
                                    continue;
                                }
                                if (AppUtils.compareAccentInsensitive(_titulo, currentTitle) >= 0) {
                                    // A title that is not smaller moves on to the artist's
                                    // next entry, so each artist's songs stay in title order.
                                    continue;
                                }
                                itens.add(i, fl);
                            } else {
                                // Every later row has an artist that sorts after this one, so the
                                // song opens its artist's group here.
                                itens.add(i, fl);
                            }
                            inserted = true;
                        }
                        // No earlier place was found, so the song goes to the end. This also
                        // covers the first song into an empty list.
                        if (!inserted) {
                            itens.add(fl);
                        }
                    }

                    // Extra favourites are merged into the same sorted list by the same rules.
                    // Their rows are tagged favorito_musica_extra, so removeFavorite and the click
                    // handler send them to the extra stores.
                    for (Song song : songsExtras) {

                        if (song == null) {
                            logger.error("M\u00fasica NULL nas Favoritas [SetListFragment - listarMusicasFavoritos]");
                            continue;
                        }

                        Integer _id = song.getId();
                        String _titulo = song.getName();
                        String _autor = song.getArtist().getName();

                        TitleItem fl = new TitleItem(11, _titulo, String.format(getString(R.string.nome_artista), _autor), ListingType.favorito_musica_extra, _id);
                        boolean inserted = false;
                        // insert keeping the list ordered by artist, then by title
                        for (int i = 0; !inserted && i < itens.size(); i++) {

                            TitleItem current = (TitleItem) itens.get(i);
                            String currentTitle = current.getTitle();
                            String currentAuthor = current.getSubtitle().replace(getString(R.string.nome_artista).replace("%1$s", ""), "");

                            if (AppUtils.compareAccentInsensitive(_autor, currentAuthor) >= 0) {
                                if (!_autor.equals(currentAuthor)) {
                                    continue;
                                }
                                if (AppUtils.compareAccentInsensitive(_titulo, currentTitle) >= 0) {
                                    continue;
                                }
                                itens.add(i, fl);
                            } else {
                                itens.add(i, fl);
                            }
                            inserted = true;
                        }
                        if (!inserted) {
                            itens.add(fl);
                        }
                    }
                } else if (dl == EntityType.musica) {
                    // Title-only order: the artist plays no part in the position.
                    for (Song song : songsNativas) {

                        if (song == null) {
                            logger.error("M\u00fasica NULL nas Favoritas [SetListFragment - listarMusicasFavoritos]");
                            continue;
                        }

                        Integer _id = song.getId();
                        String _titulo = song.getName();
                        String _autor = song.getArtist().getName();

                        TitleItem fl = new TitleItem(4, _titulo, String.format(getString(R.string.nome_artista), _autor), ListingType.favorito_musica, _id);
                        boolean inserted = false;
                        // insert keeping the list ordered by title
                        for (int i = 0; !inserted && i < itens.size(); i++) {
                            String currentTitle = ((TitleItem) itens.get(i)).getTitle();

                            // Both titles are upper-cased before the accent-insensitive compare.
                            // The strict less-than places a new title after any equal title
                            // already present, so equal titles keep their arrival order, native
                            // before extra. For example, existing [Amor, Luz] and new "luz"
                            // compares equal to "Luz" and goes after it.
                            if (AppUtils.compareAccentInsensitive(_titulo.toUpperCase(), currentTitle.toUpperCase()) < 0) {
                                itens.add(i, fl);
                                inserted = true;
                            }
                        }
                        // A title not smaller than any existing title goes last.
                        if (!inserted) {
                            itens.add(fl);
                        }
                    }
                    // Extra songs use the same title rule and land after native songs of equal
                    // title.
                    for (Song song : songsExtras) {

                        if (song == null) {
                            logger.error("M\u00fasica NULL nas Favoritas [SetListFragment - listarMusicasFavoritos]");
                            continue;
                        }

                        Integer _id = song.getId();
                        String _titulo = song.getName();
                        String _autor = song.getArtist().getName();

                        TitleItem fl = new TitleItem(11, _titulo, String.format(getString(R.string.nome_artista), _autor), ListingType.favorito_musica_extra, _id);
                        boolean inserted = false;
                        // insert keeping the list ordered by title
                        for (int i = 0; !inserted && i < itens.size(); i++) {
                            String currentTitle = ((TitleItem) itens.get(i)).getTitle();

                            if (AppUtils.compareAccentInsensitive(_titulo.toUpperCase(), currentTitle.toUpperCase()) < 0) {
                                itens.add(i, fl);
                                inserted = true;
                            }
                        }
                        if (!inserted) {
                            itens.add(fl);
                        }
                    }
                }
            } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {

                // LIGHT reads every favourite song id from one store, and every row is tagged
                // favorito_musica.
                app.data.FavoriteMusicDao favoriteMusicDao = new app.data.FavoriteMusicDao(getActivity());
                List<Integer> ids = favoriteMusicDao.findAllMusicIds();

                app.data.MusicaDao musicaDao = new app.data.MusicaDao(activity);
                List<Song> songs = musicaDao.findByIds(ids);

                if (dl == EntityType.artista) {

                    for (Song song : songs) {

                        Integer _id = song.getId();
                        String _titulo = song.getName();
                        String _autor = song.getArtist().getName();

                        TitleItem fl = new TitleItem(4, _titulo, String.format(getString(R.string.nome_artista), _autor), ListingType.favorito_musica, _id);
                        boolean inserted = false;
                        // insert keeping the list ordered by artist, then by title
                        for (int i = 0; !inserted && i < itens.size(); i++) {

                            String currentTitle = ((TitleItem) itens.get(i)).getTitle();
                            String currentAuthor = ((TitleItem) itens.get(i)).getSubtitle().replace(getString(R.string.nome_artista).replace("%1$s", ""), "");

                            // Unlike the FULL artist branch, the artist and title compares here
                            // use upper-cased strings. The same-artist test still uses equals() on
                            // the original names.
                            if (AppUtils.compareAccentInsensitive(_autor.toUpperCase(), currentAuthor.toUpperCase()) >= 0) {
                                if (!_autor.equals(currentAuthor)) {
                                    continue;
                                }
                                if (AppUtils.compareAccentInsensitive(_titulo.toUpperCase(), currentTitle.toUpperCase()) >= 0) {
                                    continue;
                                }
                                itens.add(i, fl);
                            } else {
                                itens.add(i, fl);
                            }
                            inserted = true;
                        }
                        if (!inserted) {
                            itens.add(fl);
                        }
                    }
                } else if (dl == EntityType.musica) {

                    // Title-only order for LIGHT, with the same strict less-than rule as the FULL
                    // title branch.
                    for (Song song : songs) {

                        Integer _id = song.getId();
                        String _titulo = song.getName();
                        String _autor = song.getArtist().getName();

                        TitleItem fl = new TitleItem(4, _titulo, String.format(getString(R.string.nome_artista), _autor), ListingType.favorito_musica, _id);
                        boolean inserted = false;
                        // insert keeping the list ordered by title
                        for (int i = 0; !inserted && i < itens.size(); i++) {
                            String currentTitle = ((TitleItem) itens.get(i)).getTitle();

                            if (AppUtils.compareAccentInsensitive(_titulo.toUpperCase(), currentTitle.toUpperCase()) < 0) {
                                itens.add(i, fl);
                                inserted = true;
                            }
                        }
                        if (!inserted) {
                            itens.add(fl);
                        }

                    }
                }

            }

            if (!SubscriptionManager.getInstance().isRecentlyVerified()) {
                if (AppEdition.getInstance().getFlavor() == AccountPlan.GRATUITA) {
                    // Here the second argument to insertAds is a fixed 7, not the SettingsStore
                    // value used by the artist and setlist lists.
                    itens = AppUtils.insertAds(itens, 7);
                }
            }

            // The new adapter replaces the old one, so earlier removals made in place by
            // removeFavorite are replaced by the store's current contents.
            SongListAdapter adapter = new SongListAdapter(this, R.layout.list, R.id.title, itens, true, true, getString(R.string.admob_native_setlist));

            setListAdapter(adapter);

            // Same count message as the other loaders, counted after the ad step.
            showMessage(itens.size() == 0 ? getString(R.string.nenhum_item_encontrado) : itens.size() == 1 ? getString(R.string.um_item_encontrado) : String.format(getString(R.string.itens_encontrados), itens.size()), true);

            dismissProgress();

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            AppUtils.showToast(getString(R.string.problema_carregar_musicas_favoritas), activity);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Lists recent songs in the order the store returns for rs; unlike the favourites, this method
     * does no sorting. FULL rows are tagged recente or recente_extra from each record's BaseType,
     * and LIGHT rows are tagged recente. removeRecentSong and the recent refresh event both come
     * back through this method.
     */
    public void loadRecentSongs(TargetType rs) {
        try {
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.aguarde), getString(R.string.buscando_musicas_favoritas), true);

            List<ListItem> itens = new ArrayList<ListItem>();

            if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                RecentDao recentDao = new RecentDao(getActivity());
                // The ordering is passed to the store; the loop below keeps that order.
                List<RecentItem> sorted = recentDao.findSorted(rs);

                // A try for each record: one whose song or artist is missing is logged and
                // dropped, and the rest still list.
                for (RecentItem recent : sorted) {
                    try {
                        String tempo = recent.getSong().getName();
                        String tempo2 = recent.getArtist().getName();
                        TitleItem fl = null;
                        // The row type follows the record's base, and that decides whether later
                        // clicks and actions go to the native or the extra stores.
                        if (recent.getType() == BaseType.nativa) {
                            fl = new TitleItem(4, tempo, String.format(getString(R.string.nome_artista), tempo2), ListingType.recente, recent.getSong().getId());
                        }
                        if (recent.getType() == BaseType.extra) {
                            fl = new TitleItem(11, tempo, String.format(getString(R.string.nome_artista), tempo2), ListingType.recente_extra, recent.getSong().getId());
                        }
                        itens.add(fl);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {

                RecenteDao recenteDao = new RecenteDao(getActivity());

                List<LightRecentSong> favorites = recenteDao.listOrdered(rs);

                // In LIGHT every record is native, so each row is recente.
                for (LightRecentSong fav : favorites) {
                    try {
                        String tempo = fav.getSong().getName();
                        String tempo2 = fav.getArtist().getName();
                        TitleItem fl = new TitleItem(4, tempo, String.format(getString(R.string.nome_artista), tempo2), ListingType.recente, fav.getSong().getId());
                        itens.add(fl);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }

            }

            if (!SubscriptionManager.getInstance().isRecentlyVerified()) {
                if (AppEdition.getInstance().getFlavor() == AccountPlan.GRATUITA) {
                    itens = AppUtils.insertAds(itens, 7);
                }
            }

            SongListAdapter adapter = new SongListAdapter(this, R.layout.list, R.id.title, itens, true, true, getString(R.string.admob_native_setlist));

            setListAdapter(adapter);

            showMessage(itens.size() == 0 ? getString(R.string.nenhum_item_encontrado) : itens.size() == 1 ? getString(R.string.um_item_encontrado) : String.format(getString(R.string.itens_encontrados), itens.size()), true);

            dismissProgress();

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            AppUtils.showToast(getString(R.string.problema_carregar_musicas_recentes), activity);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Lists every setlist as a row tagged ListingType.repertorio, keyed by setlist id, in the
     * order listAll returns. An empty result clears the adapter, shows
     * nenhuma_repertorio_encontrado and returns before the ad step. The finally block still
     * dismisses the dialog on that early return.
     */
    public void loadRepertorios() {
        try {
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.aguarde), getString(R.string.buscando_repertorio), true);

            List<ListItem> itens = new ArrayList<ListItem>();

            if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                RepertorioOrderer repService = new RepertorioOrderer(getActivity());

                List<Repertorio> setlists = repService.listAll();

                // Clearing the adapter removes rows left from an earlier load, such as the setlist
                // just deleted.
                if (setlists.size() == 0) {
                    setListAdapter(null);
                    showMessage(getString(R.string.nenhuma_repertorio_encontrado), true);
                    return;
                }
                Iterator<Repertorio> it = setlists.iterator();
                while (it.hasNext()) {
                    Repertorio repertorio = it.next();
                    // Setlist rows carry only a name, with a null subtitle. The id goes in as the
                    // row key that onListItemClick reads back from the row's id view.
                    itens.add(new TitleItem(4, repertorio.getName(), null, ListingType.repertorio, repertorio.getId()));
                }

            } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {

                RepertorioDao repService = new RepertorioDao(getActivity());
                List<Repertorio> setlists = repService.listAll();

                if (setlists.size() == 0) {
                    setListAdapter(null);
                    showMessage(getString(R.string.nenhuma_repertorio_encontrado), true);
                    return;
                }

                Iterator<Repertorio> it = setlists.iterator();
                while (it.hasNext()) {
                    Repertorio repertorio = it.next();
                    itens.add(new TitleItem(4, repertorio.getName(), null, ListingType.repertorio, repertorio.getId()));

                }

            }

            // Same ad rule as the other lists, with the count taken from
            // SettingsStore.getAdItemCount().
            if (!SubscriptionManager.getInstance().isRecentlyVerified()) {
                if (AppEdition.getInstance().getFlavor() == AccountPlan.GRATUITA) {
                    itens = AppUtils.insertAds(itens, SettingsStore.getAdItemCount());
                }
            }

            // Setlists use MixedListAdapter with the list_titulo layout rather than the
            // SongListAdapter of the song and artist lists.
            MixedListAdapter adapter = new MixedListAdapter(this, R.layout.list_titulo, R.id.title, itens, getString(R.string.admob_native_repertorio));

            setListAdapter(adapter);

            showMessage(itens.size() == 0 ? getString(R.string.nenhum_item_encontrado) : itens.size() == 1 ? getString(R.string.um_item_encontrado) : String.format(getString(R.string.itens_encontrados), itens.size()), true);

            dismissProgress();

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            showMessage(getString(R.string.problema_carregar_repertorio), true);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Handles a key-up passed on by the view's key listener, and returns true on every path, so
     * every key-up it receives counts as consumed. For KEYCODE_BACK it cancels any pending toast,
     * then runs ExitConfirmTask. Nothing happens until a key-down has set keyDownHandled.
     */
    public boolean onBackKey(int keyCode, KeyEvent event) {
        if (!keyDownHandled) return true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The toast is cancelled and set to null, so the next showMessage creates a fresh one.
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
            final ExitConfirmTask task = new ExitConfirmTask(getActivity());

            task.execute(null, null, null);
        }
        return true;
    }

    /**
     * Stores the section, then runs its loader. For musica, the load uses the favoritesSort
     * already held, read in onActivityCreated or on the previous call, and the fresh setting is
     * stored afterwards. For recente, the setting is read before the load. Exceptions are logged
     * only.
     */
    public void showSetlist(LibrarySection setlistType) {
        try {
            this.setlistType = setlistType;
            if (setlistType == LibrarySection.artista) {
                loadFavoriteArtists();
            } else if (setlistType == LibrarySection.musica) {
                loadFavoriteSongs(favoritesSort);
                favoritesSort = SettingsStore.getFavoriteSongOrder(getActivity());
            } else if (setlistType == LibrarySection.repertorio) {
                loadRepertorios();
            } else if (setlistType == LibrarySection.recente) {
                recentSongs = SettingsStore.getRecentOrder(getActivity());
                loadRecentSongs(recentSongs);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Shows msg in the shared long toast, creating it on first use and afterwards replacing its
     * text and duration. With always true, nothing is shown unless isInLayout() returns true; with
     * always false, the toast is shown every time.
     */
    void showMessage(String msg, boolean always) {
        if (!this.isInLayout() && always) return;
        if (toast == null) toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
        // Reusing one toast means a later message overwrites an earlier one that is still showing,
        // instead of queuing behind it.
        toast.setText(msg);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Reads the tapped row's type and id back from its views through ItemViewHolder, not from the
     * adapter. GRATUITA users without a recently verified subscription may open a row only when
     * AppUtils.isWithinFavoriteLimit accepts its position; otherwise AssinaturaDialog shows the
     * limit from getLimitForType. After that, setlistType decides: artist rows post
     * carregar_musica_artista, song and recent rows start the player, and setlist rows open the
     * setlist activity. Failures show problema_funcionalidade_item.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            ItemViewHolder holder = new ItemViewHolder(v);
            ListingType navType = null;

            // A row view without a type view leaves navType null. No branch below matches null, so
            // such a row starts nothing.
            if (holder.getTypeView() != null)
                navType = AppUtils.getNavTypeByName(holder.getTypeView().getText().toString());

            if (!SubscriptionManager.getInstance().isRecentlyVerified()) {
                if (AppEdition.getInstance().getFlavor() == AccountPlan.GRATUITA) {
                    // The limit is checked by list position, so ad rows before a row count toward
                    // its position.
                    if (!AppUtils.isWithinFavoriteLimit(position, navType)) {
                        String message = String.format(getString(R.string.mensagem_limite_acesso_item), AppUtils.getLimitForType(navType));
                        AssinaturaDialog.mostrar(message, false, DialogType.mensagem_limite_funcionalidade, getChildFragmentManager());
                        return;
                    }
                }
            }

            if (setlistType == LibrarySection.artista) {

                if (navType == ListingType.favorito_artista) {
                    List<Object> params = new ArrayList<Object>();
                    // The id is parsed from the text of the row's id view. Text that is not a
                    // number throws NumberFormatException, which the catch turns into
                    // problema_funcionalidade_item.
                    params.add(Integer.parseInt((holder.getIdView().getText().toString())));
                    params.add(ListingType.artista);
                    MessageBus.getInstance().notifyEventWithList(AppEvent.carregar_musica_artista, params);

                } else if (navType == ListingType.favorito_artista_extra) {
                    List<Object> params = new ArrayList<Object>();
                    params.add(Integer.parseInt(holder.getIdView().getText().toString()));
                    params.add(ListingType.artista_extra);
                    MessageBus.getInstance().notifyEventWithList(AppEvent.carregar_musica_artista, params);

                }

            } else if (setlistType == LibrarySection.musica || setlistType == LibrarySection.recente) {

                Intent it = null;
                // Favourite and recent native rows share one path, and the player gets tipoBase
                // nativa as an ordinal.
                if (navType == ListingType.favorito_musica || navType == ListingType.recente) {

                    MessageBus.getInstance().notifyEvent(AppEvent.exibir_loadingpanel);

                    this.showMessage(getString(R.string.carregando_musica), false);
                    it = new Intent(getActivity(), SessionHolder.getInstance().getSession().getPlayerActivity());
                    it.putExtra("codigoMusica", Integer.parseInt(holder.getIdView().getText().toString()));
                    it.putExtra("nomeMusica", holder.getTitleView().getText().toString());
                    // The player reads codigoMusica, nomeMusica and tipoBase. nomeMusica is taken
                    // from the row's title view, not from the store.
                    it.putExtra("tipoBase", BaseType.nativa.ordinal());

                } else if (navType == ListingType.favorito_musica_extra || navType == ListingType.recente_extra) {
                    MessageBus.getInstance().notifyEvent(AppEvent.exibir_loadingpanel);

                    this.showMessage(getString(R.string.carregando_musica), false);
                    it = new Intent(getActivity(), SessionHolder.getInstance().getSession().getPlayerActivity());
                    it.putExtra("codigoMusica", Integer.parseInt(holder.getIdView().getText().toString()));
                    it.putExtra("nomeMusica", holder.getTitleView().getText().toString());
                    it.putExtra("tipoBase", BaseType.extra.ordinal());

                } else {
                    // Any other type, null included, returns here, before startActivity could
                    // receive the null intent.
                    return;
                }

                startActivity(it);

            } else if (setlistType == LibrarySection.repertorio) {
                // The setlist is loaded by the id in the row, and its getId() goes into the
                // intent. A lookup that returns null throws at getId and ends in the catch.
                ItemViewHolder holder2 = new ItemViewHolder(v);
                Repertorio setlist = null;

                if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                    RepertorioOrderer repService = new RepertorioOrderer(activity);
                    setlist = repService.findById(Integer.parseInt(holder2.getIdView().getText().toString()));
                } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                    RepertorioDao repService = new RepertorioDao(activity);
                    setlist = repService.findById(Integer.parseInt(holder2.getIdView().getText().toString()));
                }

                Intent it = new Intent(activity, SessionHolder.getInstance().getSession().getRepertorioActivity());
                if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                    it.putExtra("codigoRepertorio", setlist.getId());
                    // editarRepertorio is true on a row tap. runRepertorioAction sends false for
                    // code 4 and true for code 5.
                    it.putExtra("editarRepertorio", true);
                } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                    it.putExtra("codigoRepertorio", setlist.getId());
                    it.putExtra("editarRepertorio", true);
                }

                startActivity(it);
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            this.showMessage(getString(R.string.problema_funcionalidade_item), false);
        }
    }

    /**
     * Set-up order matters. The sort settings are read before any loader runs, both observers are
     * registered, and the activity field is cached before showSetlist, because loaders and row
     * actions read it. The key listener is set last, once the view exists. An exception is logged
     * and shown as problema_carregar_repertorio.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Both orderings are read here so the first load of either section has a value.
            favoritesSort = SettingsStore.getFavoriteSongOrder(getActivity());
            recentSongs = SettingsStore.getRecentOrder(getActivity());

            // Both observers are added here. onDestroyView removes both.
            ValueNotifier.getInstance().addObserver(this);
            // Registered here and removed in onDestroyView, so refreshes reach only a fragment
            // whose view exists.
            MessageBus.getInstance().addObserver(this);

            activity = this.getActivity();

            // Turns on ListView text filtering for the rows of whichever adapter is installed.
            getListView().setTextFilterEnabled(true);

            // getArguments() must not be null. Bundle.getInt returns 0 when the key is missing,
            // and 0 selects the LibrarySection whose ordinal is 0.
            Integer idSetlist = getArguments().getInt("setlist");

            // The int is matched against LibrarySection ordinals, so the caller and the enum must
            // keep the same order. A value that matches none loads no list.
            if (idSetlist.equals(LibrarySection.artista.ordinal()))
                showSetlist(LibrarySection.artista);
            else if (idSetlist.equals(LibrarySection.musica.ordinal()))
                showSetlist(LibrarySection.musica);
            else if (idSetlist.equals(LibrarySection.repertorio.ordinal()))
                showSetlist(LibrarySection.repertorio);
            else if (idSetlist.equals(LibrarySection.recente.ordinal()))
                showSetlist(LibrarySection.recente);

            // Every event returns true, so the view consumes every key it receives. Key-downs only
            // set keyDownHandled, and key-ups go to onBackKey.
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        return onBackKey(keyCode, event);
                    }
                    // This flag is what allows a later key-up to act in onBackKey.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) keyDownHandled = true;
                    return true;
                }
            });

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            showMessage(getString(R.string.problema_carregar_repertorio), true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View v = inflater.inflate(R.layout.layout_setlist, container, false);

        // Looked up in the inflated layout and kept in mainLayout.
        mainLayout = v.findViewById(R.id.layoutMainFavoritos);
        return v;
    }

    /**
     * Unregisters from ValueNotifier and MessageBus before the view is torn down, so refresh
     * events stop reaching this view.
     */
    @Override
    public void onDestroyView() {
        try {
            ValueNotifier.getInstance().deleteObserver(this);
            MessageBus.getInstance().deleteObserver(this);
            super.onDestroyView();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The toast is cancelled but kept, so the next showMessage reuses it.
        if (toast != null) toast.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Starts the player in PlaybackOrder.aleatorio over the whole setlist. findFirst serves only
     * as an emptiness check. Unlike startFirstSongFull, the intent carries codigoMusica 0, an
     * empty nomeMusica and no tipoBase extra.
     */
    protected void startRandomSongFull(Repertorio setlist) {
        try {
            showMessage(getString(R.string.carregando_musicas_aleatoriamente), true);

            RepertorioRepository setlistSongDao = new RepertorioRepository(getActivity());
            // A null first entry means the setlist is empty; nenhuma_musica_repertorio is shown
            // and the player is not started.
            SetlistSong setlistSong = setlistSongDao.findFirst(setlist);
            if (setlistSong != null) {
                MessageBus.getInstance().notifyEvent(AppEvent.exibir_loadingpanel);
                Intent intent = new Intent(getActivity(), SessionHolder.getInstance().getSession().getPlayerActivity());
                intent.putExtra("codigoRepertorio", setlist.getId());
                intent.putExtra("acaoRepertorio", PlaybackOrder.aleatorio.ordinal());
                // No song is chosen here, so the song extras are 0 and empty.
                intent.putExtra("codigoMusica", 0);
                intent.putExtra("nomeMusica", "");
                startActivity(intent);
            } else {
                showMessage(getString(R.string.nenhuma_musica_repertorio), false);
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            showMessage(getString(R.string.problema_funcionalidade_item), false);
        }
    }

    /**
     * LIGHT counterpart of startRandomSongFull; RepertorioMusicaDao supplies the emptiness check.
     */
    protected void startRandomSongLight(Repertorio repertorio) {
        try {
            showMessage(getString(R.string.carregando_musicas_aleatoriamente), true);

            RepertorioMusicaDao setlistSongDao = new RepertorioMusicaDao(getActivity());
            RepertorioMusica setlistSong = setlistSongDao.findFirstByRepertorio(repertorio);
            if (setlistSong != null) {
                MessageBus.getInstance().notifyEvent(AppEvent.exibir_loadingpanel);
                Intent intent = new Intent(getActivity(), SessionHolder.getInstance().getSession().getPlayerActivity());
                intent.putExtra("codigoRepertorio", repertorio.getId());
                intent.putExtra("acaoRepertorio", PlaybackOrder.aleatorio.ordinal());
                intent.putExtra("codigoMusica", 0);
                intent.putExtra("nomeMusica", "");
                startActivity(intent);
            } else {
                showMessage(getString(R.string.nenhuma_musica_repertorio), false);
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            showMessage(getString(R.string.problema_funcionalidade_item), false);
        }
    }


    /**
     * Deletes the favourite behind the row at position from its store, then removes that row from
     * the current adapter in place and notifies it; the list is not reloaded. The nav type decides
     * the store and the BaseType: favorito_artista goes to nativa in FULL or to the LIGHT store,
     * favorito_artista_extra goes to extra, and the song types follow the same pattern. Other row
     * types return with no message. Unlike the add paths, no ValueNotifier refresh is set.
     */
    public void removeFavorite(int position) {
        // Holds the success message that the chosen branch sets; a branch that returns early never
        // shows it.
        String tx = "";
        try {
            SongListAdapter ca = (SongListAdapter) this.getListAdapter();
            // Unlike the other row actions, no empty-adapter check comes first; an out-of-range
            // position throws into the catch.
            TitleItem fl = (TitleItem) ca.getItem(position);
            if (fl.getNavType() == ListingType.favorito_artista) {

                if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                    FavoriteArtistDao favoriteArtistDao = new FavoriteArtistDao(getActivity());
                    // In FULL, the record is found by the artist key together with its BaseType,
                    // then deleted.
                    CifraFavoritaArtista favoriteArtist = favoriteArtistDao.findByArtist(fl.getCount(), BaseType.nativa);
                    favoriteArtistDao.delete(favoriteArtist);
                    // The row is removed from the adapter only after the store delete; a failing
                    // delete jumps to the catch first, so the row stays on screen.
                    ca.remove(fl);
                    ca.notifyDataSetChanged();
                } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                    app.data.FavoriteArtistDao favoriteArtistDao = new app.data.FavoriteArtistDao(getActivity());
                    LightFavoriteArtist favoriteArtist = favoriteArtistDao.findByArtistId(fl.getCount());
                    favoriteArtistDao.delete(favoriteArtist);
                    ca.remove(fl);
                    ca.notifyDataSetChanged();
                } else {
                    // favorito_artista rows in an edition other than FULL or LIGHT return without
                    // a message.
                    return;
                }

                tx = getString(R.string.artista_excluido_favorito);
            } else if (fl.getNavType() == ListingType.favorito_artista_extra) {

                // Extra artists exist only in the FULL store, so this branch does not check the
                // edition.
                FavoriteArtistDao favoriteArtistDao = new FavoriteArtistDao(getActivity());
                CifraFavoritaArtista favoriteArtist = favoriteArtistDao.findByArtist(fl.getCount(), BaseType.extra);
                favoriteArtistDao.delete(favoriteArtist);
                ca.remove(fl);
                ca.notifyDataSetChanged();

                tx = getString(R.string.artista_excluido_favorito);
            } else if (fl.getNavType() == ListingType.favorito_musica) {

                if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                    FavoriteMusicDao favoriteMusicDao = new FavoriteMusicDao(getActivity());
                    CifraFavoritaMusica favoriteMusic = favoriteMusicDao.findByMusic(fl.getCount(), BaseType.nativa);
                    favoriteMusicDao.delete(favoriteMusic);
                    ca.remove(fl);
                    ca.notifyDataSetChanged();
                } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {

                    app.data.FavoriteMusicDao favoriteMusicDao = new app.data.FavoriteMusicDao(getActivity());
                    // In LIGHT, the favourite record is found by song id alone and deleted in one
                    // step.
                    favoriteMusicDao.delete(favoriteMusicDao.findByMusicId(fl.getCount()));
                    ca.remove(fl);
                    ca.notifyDataSetChanged();
                }

                tx = getString(R.string.musica_excluida_favorito);
            } else if (fl.getNavType() == ListingType.favorito_musica_extra) {


                // Extra songs also exist only in the FULL store, and their record is found with
                // BaseType.extra.
                FavoriteMusicDao favoriteMusicDao = new FavoriteMusicDao(getActivity());
                CifraFavoritaMusica favoriteMusic = favoriteMusicDao.findByMusic(fl.getCount(), BaseType.extra);
                favoriteMusicDao.delete(favoriteMusic);
                ca.remove(fl);
                ca.notifyDataSetChanged();

                tx = getString(R.string.musica_excluida_favorito);
            } else {
                return;
            }
            // Sent with always true, so it shows only while isInLayout() is true.
            showMessage(tx, true);
        } catch (Exception e) {
            showMessage(getString(R.string.problema_excluir_item), true);
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Observer callback. ValueNotifier refreshes are matched on the notifier's current value
     * together with setlistType, so only a fragment showing that section reloads. MessageBus
     * events are matched on mc.getDirection(), and only forcar_refresh_recente is handled. Reloads
     * are posted through runOnUiThread because the loaders show dialogs and set the list adapter,
     * which must happen on the UI thread.
     */
    @Override
    public void update(Observable observado, Object obj) {

        try {
            final MethodCallSpec mc = (MethodCallSpec) obj;
            if (observado instanceof ValueNotifier) {
                Runnable r = null;
                // A songs refresh reloads only when this fragment shows the musica section.
                if (((ValueNotifier) observado).getValue() == RefreshType.forcar_refresh_musicas && this.setlistType == LibrarySection.musica) {
                    r = new Runnable() {
                        public void run() {
                            try {
                                // The ordering is re-read before the reload so that a changed
                                // setting applies.
                                favoritesSort = SettingsStore.getFavoriteSongOrder(activity);
                                loadFavoriteSongs(favoritesSort);
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    };
                    // getActivity() must be non-null here. Observers are removed in onDestroyView.
                    getActivity().runOnUiThread(r);
                } else if (((ValueNotifier) observado).getValue() == RefreshType.forcar_refresh_artista && this.setlistType == LibrarySection.artista) {
                    r = new Runnable() {
                        public void run() {
                            try {
                                loadFavoriteArtists();
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    };
                    getActivity().runOnUiThread(r);
                } else if (((ValueNotifier) observado).getValue() == RefreshType.forcar_refresh_repertorio && this.setlistType == LibrarySection.repertorio) {
                    r = new Runnable() {
                        public void run() {
                            // This runnable has no try of its own because loadRepertorios catches
                            // and reports its own exceptions.
                            loadRepertorios();
                        }
                    };
                    getActivity().runOnUiThread(r);
                }
            } else if (observado instanceof MessageBus) {
                Runnable r = null;
                // A MessageBus event refreshes recents only when this fragment shows the recente
                // section.
                if (mc.getDirection() == AppEvent.forcar_refresh_recente) {
                    if (this.setlistType == LibrarySection.recente) {
                        r = new Runnable() {
                            public void run() {
                                try {
                                    recentSongs = SettingsStore.getRecentOrder(activity);
                                    loadRecentSongs(recentSongs);
                                } catch (Exception e) {
                                    logger.error(e.getMessage(), e);
                                }
                            }
                        };
                        getActivity().runOnUiThread(r);
                    }
                }
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Deletes the recent record for the row's song, then reloads the recent list from the store
     * instead of editing the adapter in place. In FULL, the song is fetched by the row key and its
     * id is looked up with the BaseType matching the row type. In LIGHT, the Song object itself is
     * passed to findByMusica. Failures show problema_armazenar_favorito as a toast.
     */
    public void removeRecentSong(final Integer position) {
        try {
            SongListAdapter ca = (SongListAdapter) this.getListAdapter();
            // An empty adapter does nothing, so no reload happens.
            if (ca.getCount() > 0) {

                TitleItem fl = (TitleItem) ca.getItem(position);

                if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                    if (fl.getNavType() == ListingType.recente) {

                        RecentDao recentDao = new RecentDao(activity);
                        MusicaDao dao = new MusicaDao(activity);
                        // The song is fetched by the row key from the store that matches the row
                        // type, and its getId() is used for the lookup.
                        RecentItem recentSong = recentDao.findByMusicAndType(dao.findById(fl.getCount()).getId(), BaseType.nativa);
                        recentDao.delete(recentSong);
                    } else if (fl.getNavType() == ListingType.recente_extra) {

                        RecentDao recentDao = new RecentDao(activity);
                        MusicDao dao = new MusicDao(activity);
                        RecentItem recentSong = recentDao.findByMusicAndType(dao.findById(fl.getCount()).getId(), BaseType.extra);
                        recentDao.delete(recentSong);
                    }
                } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                    RecenteDao recentDao = new RecenteDao(activity);
                    MusicaDao dao = new MusicaDao(activity);

                    // In LIGHT the recent record is found from the Song object rather than from
                    // its id.
                    LightRecentSong recentes = recentDao.findByMusica(dao.findById(fl.getCount()));
                    recentDao.delete(recentes);

                }

                // The ordering is re-read so the reloaded list matches the current setting.
                recentSongs = SettingsStore.getRecentOrder(activity);

                loadRecentSongs(recentSongs);
            }
        } catch (Exception e) {
            AppUtils.showToast(getString(R.string.problema_armazenar_favorito), activity);
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Opens the chord activity for the song row at position, with the song and chord details as
     * extras, through startActivityForResult with request code 0. In FULL, native rows use
     * MusicaDao with app.data.ChordDao.loadChord, and extra rows use MusicDao with
     * app.dao.ChordDao.getChordByMusic. LIGHT handles only native rows. Other row types and other
     * editions return without starting anything, and exceptions are only logged.
     */
    @Override
    public void editChord(int position) {

        try {

            SongListAdapter sla = (SongListAdapter) this.getListAdapter();
            // No empty-adapter check; a position out of range throws into the catch.
            TitleItem musica = (TitleItem) sla.getItem(position);
            Intent intent = null;

            if (AppEdition.getInstance().getEdition() == Edition.FULL) {

                if (musica.getNavType() == ListingType.favorito_musica || musica.getNavType() == ListingType.recente) {

                    MusicaDao songDao = new MusicaDao(getActivity());
                    Song song = songDao.findById(musica.getCount());
                    app.data.ChordDao chordDao = new app.data.ChordDao(getActivity());
                    // The chord is loaded from the same native base as the song, and its fields
                    // become the afinacao, tom, capo and cifra extras.
                    Chord cifra = chordDao.loadChord(song);

                    intent = new Intent(getActivity(), SessionHolder.getInstance().getSession().getCifraActivity());
                    if (song != null) {
                        intent.putExtra("codigoMusica", song.getId());
                    } else {
                        intent.putExtra("codigoMusica", 0);
                    }
                    intent.putExtra("nomeArtista", song.getArtist().getName());
                    intent.putExtra("letraArtista", song.getArtist().getLetter());
                    intent.putExtra("nomeMusica", song.getName());
                    intent.putExtra("tipoBase", BaseType.nativa.ordinal());
                    // nomeGenero is left out when the artist has no genre, so the chord activity
                    // can receive the intent without that key.
                    if (song.getArtist().getGenre() != null) {
                        intent.putExtra("nomeGenero", song.getArtist().getGenre().getName());
                    }
                    // These four chord fields copy the stored chord into the intent, so the chord
                    // activity receives them without another store lookup.
                    intent.putExtra("afinacao", cifra.getTuning());
                    intent.putExtra("tom", cifra.getKey());
                    intent.putExtra("capo", cifra.getCapo());
                    intent.putExtra("cifra", cifra.getText());

                } else if (musica.getNavType() == ListingType.favorito_musica_extra || musica.getNavType() == ListingType.recente_extra) {

                    // Extra rows fetch both the song and the chord from the app.dao stores, and
                    // tipoBase is sent as BaseType.extra.
                    MusicDao songDao = new MusicDao(activity);
                    Song song = songDao.findById(musica.getCount());
                    ChordDao chordDao = new ChordDao(getActivity());
                    Chord cifra = chordDao.getChordByMusic(song);

                    intent = new Intent(getActivity(), SessionHolder.getInstance().getSession().getCifraActivity());
                    if (song != null) {
                        intent.putExtra("codigoMusica", song.getId());
                    } else {
                        intent.putExtra("codigoMusica", 0);
                    }
                    intent.putExtra("nomeArtista", song.getArtist().getName());
                    intent.putExtra("letraArtista", song.getArtist().getLetter());
                    intent.putExtra("nomeMusica", song.getName());
                    intent.putExtra("tipoBase", BaseType.extra.ordinal());
                    if (song.getArtist().getGenre() != null) {
                        intent.putExtra("nomeGenero", song.getArtist().getGenre().getName());
                    }
                    intent.putExtra("afinacao", cifra.getTuning());
                    intent.putExtra("tom", cifra.getKey());
                    intent.putExtra("capo", cifra.getCapo());
                    intent.putExtra("cifra", cifra.getText());

                } else {
                    return;
                }
            } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                // LIGHT has only native songs, so the extra row types fall to the else branch and
                // return.
                app.data.MusicaDao musicaDao = new app.data.MusicaDao(getActivity());

                if (musica.getNavType() == ListingType.favorito_musica || musica.getNavType() == ListingType.recente) {

                    Song song = musicaDao.findById(musica.getCount());
                    app.data.ChordDao chordDao = new app.data.ChordDao(getActivity());
                    Chord cifra = chordDao.loadChord(song);

                    intent = new Intent(getActivity(), SessionHolder.getInstance().getSession().getCifraActivity());
                    if (song != null) {
                        intent.putExtra("codigoMusica", song.getId());
                    } else {
                        intent.putExtra("codigoMusica", 0);
                    }
                    intent.putExtra("nomeArtista", song.getArtist().getName());
                    intent.putExtra("letraArtista", song.getArtist().getLetter());
                    intent.putExtra("nomeMusica", song.getName());
                    intent.putExtra("tipoBase", BaseType.nativa.ordinal());
                    if (song.getArtist().getGenre() != null) {
                        intent.putExtra("nomeGenero", song.getArtist().getGenre().getName());
                    }
                    intent.putExtra("afinacao", cifra.getTuning());
                    intent.putExtra("tom", cifra.getKey());
                    intent.putExtra("capo", cifra.getCapo());
                    intent.putExtra("cifra", cifra.getText());

                } else {
                    return;
                }

            } else {
                return;
            }

            // Request code 0; the result is delivered to the onActivityResult callback.
            startActivityForResult(intent, 0);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }


    /**
     * Runs a setlist action named by an integer code: 0 runs startFirstSong, 1 runs
     * startRandomSong, 2 plays in PlaybackOrder.musicas_ordenadas, 3 in
     * artistas_musicas_ordenadas, 4 opens the setlist activity with editarRepertorio false, 5
     * opens it with true, and 6 asks before deleting. The caller must use this numbering, and any
     * other code does nothing. Failures show problema_exibir_acoes_repertorio.
     */
    public void runRepertorioAction(Integer action, Integer idRepertorio) {
        try {
            // The setlist is loaded once, up front: into repertorio from the FULL store or into
            // repertorio2 from the LIGHT store. Each case reads the variable for the current
            // edition.
            Repertorio repertorio = null;
            Repertorio repertorio2 = null;

            if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                RepertorioOrderer repService = new RepertorioOrderer(activity);
                repertorio = repService.findById(idRepertorio);
            } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                RepertorioDao repService = new RepertorioDao(activity);
                repertorio2 = repService.findById(idRepertorio);
            }

            // action is an Integer, unboxed for the switch, so a null action throws
            // NullPointerException into the catch.
            switch (action) {
                case 0:
                    if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                        this.startFirstSongFull(repertorio);
                    } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                        this.startFirstSongLight(repertorio2);
                    }

                    break;
                case 1:
                    if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                        this.startRandomSongFull(repertorio);
                    } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                        this.startRandomSongLight(repertorio2);
                    }

                    break;
                case 2:
                    if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                        RepertorioRepository dao = new RepertorioRepository(activity);
                        // The song count is checked first; a setlist with no songs shows
                        // nenhuma_musica_repertorio and returns without starting the player.
                        Integer qtd = dao.countByRepertorio(repertorio);
                        if (qtd == 0) {
                            this.showMessage(getString(R.string.nenhuma_musica_repertorio), false);
                            return;
                        }

                        // The loading panel is raised only after the count check passes.
                        MessageBus.getInstance().notifyEvent(AppEvent.exibir_loadingpanel);

                        this.showMessage(getString(R.string.carregando_musicas_ordenadas), false);

                        Intent it = new Intent(activity, SessionHolder.getInstance().getSession().getPlayerActivity());
                        it.putExtra("codigoRepertorio", repertorio.getId());
                        // The player gets the order as the PlaybackOrder ordinal with no song
                        // chosen, so codigoMusica is 0 and nomeMusica is empty.
                        it.putExtra("acaoRepertorio", PlaybackOrder.musicas_ordenadas.ordinal());
                        it.putExtra("codigoMusica", 0);
                        it.putExtra("nomeMusica", "");
                        startActivity(it);
                    } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                        RepertorioMusicaDao dao = new RepertorioMusicaDao(activity);
                        Integer qtd = dao.countOfRepertorio(repertorio2);
                        if (qtd == 0) {
                            this.showMessage(getString(R.string.nenhuma_musica_repertorio), false);
                            return;
                        }

                        MessageBus.getInstance().notifyEvent(AppEvent.exibir_loadingpanel);

                        this.showMessage(getString(R.string.carregando_musicas_ordenadas), false);

                        Intent it = new Intent(activity, SessionHolder.getInstance().getSession().getPlayerActivity());
                        it.putExtra("codigoRepertorio", repertorio2.getId());
                        it.putExtra("acaoRepertorio", PlaybackOrder.musicas_ordenadas.ordinal());
                        it.putExtra("codigoMusica", 0);
                        it.putExtra("nomeMusica", "");
                        startActivity(it);
                    }
                    break;
                // Same steps as code 2, with PlaybackOrder.artistas_musicas_ordenadas and its own
                // loading message.
                case 3:

                    if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                        RepertorioRepository dao = new RepertorioRepository(activity);
                        Integer qtd = dao.countByRepertorio(repertorio);
                        if (qtd == 0) {
                            this.showMessage(getString(R.string.nenhuma_musica_repertorio), false);
                            return;
                        }

                        MessageBus.getInstance().notifyEvent(AppEvent.exibir_loadingpanel);

                        this.showMessage(getString(R.string.carregando_artistas_musicas_ordenados), false);

                        Intent it = new Intent(activity, SessionHolder.getInstance().getSession().getPlayerActivity());
                        it.putExtra("codigoRepertorio", repertorio.getId());
                        it.putExtra("acaoRepertorio", PlaybackOrder.artistas_musicas_ordenadas.ordinal());
                        it.putExtra("codigoMusica", 0);
                        it.putExtra("nomeMusica", "");
                        startActivity(it);
                        break;
                    } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                        RepertorioMusicaDao dao = new RepertorioMusicaDao(activity);
                        Integer qtd = dao.countOfRepertorio(repertorio2);
                        if (qtd == 0) {
                            this.showMessage(getString(R.string.nenhuma_musica_repertorio), false);
                            return;
                        }

                        MessageBus.getInstance().notifyEvent(AppEvent.exibir_loadingpanel);

                        this.showMessage(getString(R.string.carregando_artistas_musicas_ordenados), false);

                        Intent it = new Intent(activity, SessionHolder.getInstance().getSession().getPlayerActivity());
                        it.putExtra("codigoRepertorio", repertorio2.getId());
                        it.putExtra("acaoRepertorio", PlaybackOrder.artistas_musicas_ordenadas.ordinal());
                        it.putExtra("codigoMusica", 0);
                        it.putExtra("nomeMusica", "");
                        startActivity(it);
                        break;
                    }
                // The variable it declared in this case is in scope for case 5 as well, because
                // all cases of a switch share one block; case 5 assigns a new intent to it.
                case 4:
                    Intent it = new Intent(activity, SessionHolder.getInstance().getSession().getRepertorioActivity());
                    if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                        it.putExtra("codigoRepertorio", repertorio.getId());
                        it.putExtra("editarRepertorio", false);
                    } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                        it.putExtra("codigoRepertorio", repertorio2.getId());
                        it.putExtra("editarRepertorio", false);
                    }
                    startActivity(it);
                    break;
                case 5:
                    it = new Intent(activity, SessionHolder.getInstance().getSession().getRepertorioActivity());
                    if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                        it.putExtra("codigoRepertorio", repertorio.getId());
                    } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                        it.putExtra("codigoRepertorio", repertorio2.getId());
                    }
                    // editarRepertorio is true for both editions here, while code 4 sends false.
                    it.putExtra("editarRepertorio", true);
                    startActivity(it);

                    break;
                // Deletion goes through a confirmation dialog. The delete and the reload of the
                // list happen in that dialog's positive-button handler.
                case 6:

                    if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                        this.confirmDeleteRepertorioFull(repertorio);
                    } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                        this.confirmDeleteRepertorioLight(repertorio2);
                    }

                    break;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            this.showMessage(getString(R.string.problema_exibir_acoes_repertorio), true);
        }
    }
}
