/*
 * Browses the local chord catalogue as a stack of list screens in one RecyclerView: a letter or
 * genre index at the root, then artists, then an artist's songs, plus search results. Each list is
 * built on a LoadListTask background thread and pushed onto the NavigationHistory singleton with
 * the clicked row, the title and the screen type, then shown by onCifrasLoaded; goBack and
 * refreshList read and pop those four parallel stacks. Favorites, renames, genre changes and
 * deletions write to two storage families, app.data and app.dao, chosen by the edition (FULL or
 * LIGHT) and by whether a row is a nativa or an extra type. The fragment observes MessageBus, and
 * update() both triggers reloads and releases UpdateArtistTask, which polls static flags until the
 * server's chords arrive and then stores the songs not yet present.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardetix.ActivityLogin;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.DeleteItemsTask;
import com.gardetix.modelo.ItemListAdapter;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.MethodCallSpec;
import com.gardetix.modelo.ItemViewHolder;
import com.gardetix.modelo.TitleItem;
import com.gardetix.modelo.ValueNotifier;
import com.gardetix.modelo.token.Auth;
import com.gardetix.modelo.token.TokenFiltro;
import com.gardetix.modelo.volley.Cifra;
import com.gardetix.volley.ControlaVolley;
import com.cydetro.R;
import com.google.android.gms.ads.AdView;
import com.github.amlcurran.showcaseview.ShowcaseView;

import app.util.AppUtils;
import app.util.ConnectionManager;
import app.util.ExitConfirmTask;
import app.util.LightVersionDialogTask;
import app.util.NavigationHistory;
import app.util.SessionHolder;
import app.util.SessionState;
import app.util.SettingsStore;
import app.util.TipDialogTask;

import app.data.ArtistDao;
import app.data.ChordDao;
import app.data.FavoriteArtistDao;
import app.data.FavoriteMusicDao;
import app.data.GenreDao;
import app.data.MusicaDao;
import app.data.RecenteDao;
import app.data.RepertorioMusicaDao;

import app.dao.RepertorioRepository;

import app.cifras.AccountPlan;
import app.cifras.BaseType;
import app.cifras.AppEvent;
import app.cifras.DialogType;
import app.cifras.Edition;
import app.cifras.ListingType;
import app.cifras.RefreshType;
import app.cifras.SaveAction;
import app.cifras.SearchCategory;

import app.model.Artist;
import app.model.Chord;
import app.model.LightFavoriteArtist;
import app.model.LightFavoriteSong;
import app.model.Genre;
import app.model.LightRecentSong;
import app.model.Song;

import app.model.CifraFavoritaArtista;
import app.model.CifraFavoritaMusica;
import app.model.RecentItem;

import app.listener.ChordEditor;
import app.listener.ItemClickListener;

import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import app.purchase.SubscriptionManager;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * Passed to every ItemListAdapter it builds, twice, as the fragment and as the item listener. Row
 * taps therefore arrive in onItemClick, and chord edits arrive in editChord through the
 * ChordEditor interface. MessageBus events reach update() once onActivityCreated has registered
 * the fragment, and onDestroy removes it again. Most work happens on the main thread, apart from
 * LoadListTask, DeleteItemTask and UpdateArtistTask bodies.
 */
public class NavegacaoFragment extends Fragment implements Observer, ChordEditor, ItemClickListener {

    /**
     * Static, so every instance shares the one title view found last in onActivityCreated. goBack,
     * onCifrasLoaded and the root loaders write the current screen title here. goBack also checks
     * that title against string resources to decide whether the update button shows.
     */
    protected static TextView titleText;
    /**
     * The adapter on screen. It is replaced on each load, and LoadListTask.doInBackground assigns
     * it from its worker thread. Row positions given to deleteItem, addFavorite, renameItem,
     * changeGenero and editChord index into whichever adapter is current when those methods run.
     */
    protected ItemListAdapter adapter;
    protected ImageView backButton;
    /**
     * Row to scroll back to. onItemClick sets it to the tapped row. goBack and refreshList
     * overwrite it with the position stored on top of NavigationHistory, which is the row in the
     * previous list that opened the current screen.
     */
    protected int lastPosition;
    /**
     * While true, onCifrasLoaded returns before showing any storage, light-version or ShowcaseView
     * tip. It is cleared in onActivityCreated and by the OK button of the showUpdateResult dialog.
     */
    public boolean hintShowing;
    /**
     * In the FULL edition onActivityCreated replaces its layout params so the list sits directly
     * below the line image with a 10 px top margin.
     */
    protected RelativeLayout listLayout;
    /**
     * Set by onItemClick to the tapped row. refreshList passes it as the history position when it
     * reloads an artist or song screen, so the reloaded entry keeps the row that originally opened
     * it.
     */
    protected int selectedPosition;
    /**
     * Captured in onActivityCreated and used by most dialogs, DAOs and runOnUiThread calls. It is
     * null until then, so those methods must not run before the fragment's activity is created.
     */
    protected Activity activity;
    protected static final Logger log = Logger.getLogger(NavegacaoFragment.class);
    /**
     * Chords for one artist, stored by update() when volley_cifras_by_artista arrives.
     * UpdateArtistTask.doInBackground reads them after its wait ends.
     */
    private List<Cifra> cifras;
    private Button deleteButton;
    private Button cancelButton;
    /**
     * Bar holding the delete and cancel buttons. It is shown when the delete dialog's second
     * option turns on multiple selection, and hidden by both buttons and by goBack.
     */
    LinearLayout deleteLayout;
    private RecyclerView recyclerView;
    /**
     * Static dialog for the artist update. The UpdateArtistTask constructor nulls it, its
     * onPreExecute creates it, and the save methods set its maximum and progress. update()
     * dismisses it on usuario_nao_autenticado. LoadListTask and DeleteItemTask declare their own
     * fields of the same name that hide this one.
     */
    private static ProgressDialog progressDialog;
    /**
     * Shared with UpdateArtistTask; set by update() on an error event, and by onPreExecute when
     * no request is sent.
     */
    private static volatile boolean volleyError;
    /**
     * Chosen row of the change-genre dialog. It starts at the preselected index, which is -1 when
     * nothing matches, and each tap on a choice updates it before OK reads it.
     */
    private int selectedIndex;
    /**
     * Set true by the UpdateArtistTask constructor and cleared by update() once the chords are
     * stored in cifras. doInBackground loops while it is true. It is volatile, so the worker
     * thread sees writes made on the event thread.
     */
    private static volatile boolean waitingCifras;
    private ImageButton updateButton;
    /**
     * Kept so the positive button of the askUpdateSongs dialog can dismiss that dialog before
     * posting atualizar_musicas_artista.
     */
    private AlertDialog confirmDialog;
    /**
     * One Toast reused by showToast. The back key, back button and title tap cancel it and set it
     * to null, so the next message builds a fresh Toast.
     */
    private Toast toast;
    /**
     * Message shown when a loaded list is empty. Tapping it opens the session's download activity.
     * The FULL edition hides it at startup.
     */
    private TextView downloadInfo;
    private boolean pendingLoad;
    private boolean loadingSong;
    /**
     * When set, it is paused, resumed and destroyed along with the fragment's lifecycle.
     */
    private AdView adView;
    /**
     * Created on the thread that runs onActivityCreated, or the one that handles
     * exibir_dica_inicial. The tip runnables are posted to it, so the overlays are built on that
     * thread's looper.
     */
    private Handler handler;
    /**
     * Divider image under the title. Its global visible rectangle is the anchor for the
     * ShowcaseView tip points.
     */
    private ImageView lineImage;
    /**
     * Inflated in onCreateView. onActivityCreated finds its views here and also uses deleteButton
     * and cancelButton found earlier, so onCreateView must have succeeded first.
     */
    private View rootView;
    // The terms of each search result screen, keyed by the list that its history entry holds.
    private final IdentityHashMap<List<TitleItem>, String[]> searchTerms = new IdentityHashMap<List<TitleItem>, String[]>();

    /**
     * Starts an artist update for an explicit id and listing type. The task's constructor resets
     * the shared waitingCifras and volleyError flags before execute. If building or starting the
     * task throws, the error is logged and a toast is shown. The three null execute arguments are
     * ignored by doInBackground.
     */
    public void updateArtist(Integer artistId, ListingType tipo, boolean silent){
        try{
            UpdateArtistTask updateArtistTask = new UpdateArtistTask(getContext(), artistId, tipo, silent);
            updateArtistTask.execute(null, null, null);
        }catch (Exception e){
            log.error(e.getMessage(), e);
            showToast(getString(R.string.problema_atualizar_artista));
        }
    }

    /**
     * Updates the artist of the current screen. It takes the id from NavigationHistory's current
     * position and the listing type from the screen on top of the stack. When no current position
     * is set, it does nothing at all. The update button and the atualizar_musicas_artista event
     * both call it with silent set to true.
     */
    public void updateCurrentArtist(boolean silent){
        try{
            if(NavigationHistory.getInstance().getCurrentPosition() !=null ){
                UpdateArtistTask updateArtistTask = new UpdateArtistTask(getActivity(), NavigationHistory.getInstance().getCurrentPosition(), NavigationHistory.getInstance().peekScreen(), silent);
                updateArtistTask.execute(null, null, null);
            }
        }catch (Exception e){
            log.error(e.getMessage(), e);
            showToast(getString(R.string.problema_atualizar_artista));
        }
    }

    /**
     * Opens an artist's song list from an id. For artista it reads the artist from app.data, and
     * both edition branches use the same DAO. For artista_extra it reads the artist from app.dao.
     * For any other type, the id and name stay null and the task gets a null id. An artist that is
     * not found throws, which is logged and shown as a load-problem toast.
     */
    protected void loadArtistSongs(Integer artistId, ListingType tipo) {
        try {
            Integer codArtist = null;
            String nomeArtist = null;
            if (tipo == ListingType.artista) {
                if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                    ArtistDao artistDao = new ArtistDao(getActivity());
                    Artist artist = artistDao.findById(artistId);
                    codArtist = artist.getId();
                    nomeArtist = artist.getName();
                } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                    ArtistDao artistDao = new ArtistDao(getActivity());
                    Artist artist = artistDao.findById(artistId);
                    codArtist = artist.getId();
                    nomeArtist = artist.getName();
                }
            } else if (tipo == ListingType.artista_extra) {
                app.dao.ArtistDao artistDao = new app.dao.ArtistDao(getActivity());
                Artist artist = artistDao.getArtistById(artistId);
                codArtist = artist.getId();
                nomeArtist = artist.getName();
            }
            // Recording the artist as current position and title lets the update button,
            // editar_cifra and refresh_artista_atual target this screen.
            NavigationHistory.getInstance().setCurrentPosition(codArtist);
            NavigationHistory.getInstance().setCurrentTitle(nomeArtist);
            updateButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            // Mode 0 with position 0, so the pushed history entry returns to row 0 of the previous
            // list. The title is the artista_musicas format filled with the artist name.
            LoadListTask loadListTask = new LoadListTask(getContext(), codArtist, tipo, 0, 0, null, null, String.format(getString(R.string.artista_musicas), nomeArtist));
            loadListTask.execute(null, null, null);

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            AppUtils.showToast(getString(R.string.problema_carregar_item), getContext());
        }
    }

    /**
     * Deletion runs on DeleteItemTask, which receives the adapter current at this moment and calls
     * refreshList when it finishes.
     */
    public void deleteItem(Integer itemPosition) {
        try {

            DeleteItemTask deleteItemTask = new DeleteItemTask(adapter, itemPosition, getContext());
            deleteItemTask.execute(null, null, null);
        }catch (Exception e){
            showToast(getString(R.string.problema_excluir_item));
            log.error(e.getMessage(), e);
        }
    }


    /**
     * Shows three choices for the long-pressed row. DeleteOptionsListener maps them by index: 0
     * deletes this row, 1 turns on multiple selection, and 2 deletes every item in the adapter.
     * The order of the adds below must match that mapping.
     */
    public void showDeleteDialog(int position) {
        try {
            final TitleItem item = adapter.getItem(position);
            AlertDialog.Builder dialogAcao = new AlertDialog.Builder(activity);
            dialogAcao.setIcon(R.drawable.icon48x48);
            dialogAcao.setTitle(getString(R.string.excluir));
            dialogAcao.setCancelable(false);
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, R.layout.item_dialog);
            // Index 0 shows the row's own title, so choosing it deletes just that row.
            arrayAdapter.add(item.getTitle());
            arrayAdapter.add(getString(R.string.excluir_selecionar));
            arrayAdapter.add(getString(R.string.excluir_todos));
            dialogAcao.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The listener keeps the row position so option 0 can pass it to deleteItem.
            dialogAcao.setAdapter(arrayAdapter, new DeleteOptionsListener(this, position));
            dialogAcao.show();
        }catch (Exception e){
            log.error(e.getMessage(), e);
            AppUtils.showToast(activity.getString(R.string.problema_funcionalidade),activity);
        }
    }

    /**
     * Called on the main thread by LoadListTask.onPostExecute with the freshly built adapter. An
     * empty artist screen asks whether to fetch songs, with no count toast. Otherwise the count
     * message is shown. An empty letter folder falls back to the root letter index. A non-empty
     * folder or artist screen may then show tips, unless hintShowing is set.
     */
    public void onCifrasLoaded(ItemListAdapter adapter, String emptyMessage, String title, ListingType tipo) {
        try {
            setupAdapter(adapter);
            titleText.setText(title);
            // For example, an artista_extra screen with 0 songs skips the toast and opens
            // askUpdateSongs. A genre screen with 0 items instead shows the nenhum_item_encontrado
            // toast.
            if (adapter.getItemCount() == 0 && (tipo == ListingType.artista || tipo == ListingType.artista_extra)) {
                askUpdateSongs();
            } else {
                showToast(emptyMessage);
                // An empty pasta screen has no artists for that character, so the letter index is
                // rebuilt for the edition, which also clears the history.
                if (adapter.getItemCount() == 0 && tipo == ListingType.pasta) {
                    if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                        loadLetras();
                    } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                        loadLetrasLight();
                    }
                }else{
                    if(hintShowing){
                        return;
                    }
                    if (tipo == ListingType.pasta){
                        try{
                            if(SettingsStore.isShowStorageInfo(activity)){
                                // Shown only on every fifth app access while the setting is on.
                                // For example, access counts 5, 10 and 15 show it, while 7 does
                                // not.
                                if(SettingsStore.getAppAccessCount(activity) % 5 == 0){
                                    TipDialogTask tipDialogTask = new TipDialogTask(activity, getString(R.string.informativo_armazenamento));
                                    tipDialogTask.execute(null, null, null);
                                }
                            }
                        }catch (Exception e){
                            log.error(e.getMessage(), e);
                        }

                        if(SettingsStore.isShowArtistTip(getActivity())){
                            Rect rect = new Rect();
                            lineImage.getGlobalVisibleRect(rect);
                            // The target sits 50 px left of the line image's right edge and 60 px
                            // below its top. For example, a rectangle with right 1080 and top 200
                            // gives the point (1030, 260).
                            int xProx = rect.right - 50;
                            int y = rect.top + 60;
                            final ShowcaseView codeHint = new ShowcaseView.Builder(getActivity())
                                    .setTarget(new PointTarget(xProx, y))
                                    .setContentTitle(getString(R.string.dica))
                                    .setContentText(getString(R.string.dica_artista))
                                    .hideOnTouchOutside()
                                    .build();
                            codeHint.setHideOnTouchOutside(true);
                            // The setting is cleared as soon as the overlay is built, so the tip
                            // appears only once.
                            SettingsStore.setShowArtistTip(false, getActivity());
                        }
                    }else if (tipo == ListingType.artista){
                        if(SettingsStore.isShowLightVersionInfo(activity)){
                            // Every third access, for example counts 3, 6 and 9. The dialog is
                            // shown only when the running package name differs, ignoring case,
                            // from the package_light string.
                            if(SettingsStore.getAppAccessCount(activity) % 3 == 0){
                            if (!activity.getPackageName().equalsIgnoreCase(getString(R.string.package_light))){
                                LightVersionDialogTask lightVersionDialogTask = new LightVersionDialogTask(activity);
                                lightVersionDialogTask.execute(null, null, null);
                            }
                            }
                        }

                        // Starts a chain of tips. This overlay's button hides it and opens a
                        // second overlay on the update button. That overlay's button hides it and
                        // posts exibir_dica_pesquisar, so another observer can continue the chain.
                        if (SettingsStore.isShowSongTip(getActivity())){
                            Rect rect = new Rect();
                            lineImage.getGlobalVisibleRect(rect);
                            int xProx = rect.right - 50;
                            int y = rect.top + 60;
                            final ShowcaseView codeHint = new ShowcaseView.Builder(getActivity())
                                    .setTarget(new PointTarget(xProx, y))
                                    .setContentTitle(getString(R.string.dica))
                                    .setContentText(getString(R.string.dica_musica))
                                    .build();
                            codeHint.setButtonText(getString(R.string.proximo));
                            SettingsStore.setShowSongTip(false, getActivity());
                            codeHint.overrideButtonClick(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    codeHint.hide();
                                    final ShowcaseView codeHint2 = new ShowcaseView.Builder(activity)
                                            .setTarget(new ViewTarget((updateButton)))
                                            .setContentTitle(getString(R.string.dica))
                                            .setContentText(getString(R.string.dica_atualizar_musicas))
                                            .build();
                                    codeHint2.setHideOnTouchOutside(true);
                                    codeHint2.setButtonText(getString(R.string.proximo));

                                    codeHint2.overrideButtonClick(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            codeHint2.hide();
                                            MessageBus.getInstance().notifyEventWithClass(AppEvent.exibir_dica_pesquisar, getClass());
                                        }
                                    });
                                }
                            });

                        }
                    }
                }
            }
        } catch (Exception e) {
           log.error(e.getMessage(), e);
        }
    }

    /**
     * Adds the row's artist or song to favorites. On the free plan the item limit is checked
     * unless the subscription was recently verified. A duplicate shows a toast and returns without
     * notifying. A successful insert sets the matching ValueNotifier refresh value and then shows
     * the success message. pasta and genero rows return silently.
     */
    public void addFavorite(Integer position) {
        try {

            // With an empty adapter nothing happens and no toast is shown.
            if (adapter.getItemCount() > 0) {
                TitleItem item = adapter.getItem(position);
                if(!SubscriptionManager.getInstance().isRecentlyVerified()){
                    if(AppEdition.getInstance().getFlavor() == AccountPlan.GRATUITA){
                        if(!AppUtils.canAddItem(item.getNavType(), getActivity())){
                            // When the limit is reached, the subscription dialog opens on the
                            // child fragment manager and nothing is stored.
                            AssinaturaDialog.mostrar(getString(R.string.mensagem_limite_funcionalidade_atingido), false, DialogType.mensagem_limite_funcionalidade, getChildFragmentManager());
                            return;
                        }
                    }
                }
                String msgSucesso = null;
                if (item.getNavType() == ListingType.artista) {
                    if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                        app.dao.ArtistDao artistDao = new app.dao.ArtistDao(activity);
                        ArtistDao artistDao2 = new ArtistDao(activity);
                        Artist artist = artistDao2.findByName(item.getTitle());
                        // In FULL, favorites hold app.dao copies, so a same-named copy is inserted
                        // first when app.dao lacks the artist and app.data has it. The copy gets a
                        // null id and an access count of 0.
                        if(artistDao.getArtistByName(item.getTitle()) == null && artist!=null){
                            Artist favorite = new Artist(null, artist.getGenre(), artist.getName(), artist.getLetter(), 0);
                            artistDao.insertArtist(favorite);
                        }
                        app.dao.FavoriteArtistDao favoriteArtistDao = new app.dao.FavoriteArtistDao(activity);
                        // Duplicates are checked by the row id (item.getCount()) together with the
                        // BaseType it is stored under.
                        if (favoriteArtistDao.exists(item.getCount(), BaseType.nativa)) {
                            showToast(getString(R.string.artista_cadastrado_favorito));
                            return;
                        }
                        // The favorite wraps the app.data artist, typed nativa.
                        CifraFavoritaArtista artistSyncTask = new CifraFavoritaArtista(null, artist, BaseType.nativa);
                        favoriteArtistDao.insert(artistSyncTask);
                        ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);
                    } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                        ArtistDao artistDao = new ArtistDao(activity);
                        Artist artist = artistDao.findByName(item.getTitle());
                        FavoriteArtistDao favoriteArtistDao = new FavoriteArtistDao(activity);
                        // The LIGHT edition checks duplicates by the row id only, with no
                        // BaseType.
                        if (favoriteArtistDao.existsForArtist(item.getCount())) {
                            showToast(getString(R.string.artista_cadastrado_favorito));
                            return;
                        }
                        LightFavoriteArtist favoriteArtists = new LightFavoriteArtist(null, artist);
                        favoriteArtistDao.insert(favoriteArtists);
                        ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);
                    }
                    msgSucesso = getString(R.string.artista_favoritado);


                } else if (item.getNavType() == ListingType.artista_extra) {
                    // Extra artists are checked and stored under BaseType.extra, with the row id
                    // as the app.dao artist id.
                    app.dao.FavoriteArtistDao favoritoDao = new app.dao.FavoriteArtistDao(activity);
                    if (favoritoDao.exists(item.getCount(), BaseType.extra)) {
                        showToast(getString(R.string.artista_cadastrado_favorito));
                        return;
                    }
                    app.dao.ArtistDao artistDao = new app.dao.ArtistDao(activity);
                    Artist artist = artistDao.getArtistById(item.getCount());
                    CifraFavoritaArtista artistSyncTask = new CifraFavoritaArtista(null, artist, BaseType.extra);
                    favoritoDao.insert(artistSyncTask);
                    ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);
                    msgSucesso = getString(R.string.artista_favoritado);
                }else if (item.getNavType() == ListingType.musica) {
                    if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                    app.dao.FavoriteMusicDao favoriteMusicDao = new app.dao.FavoriteMusicDao(activity);
                    CifraFavoritaMusica cifraFavoritaMusica = new CifraFavoritaMusica();
                    MusicaDao musicaDao = new MusicaDao(activity);
                    Song song = musicaDao.findById(item.getCount());
                    app.dao.ArtistDao artistDao = new app.dao.ArtistDao(activity);
                    // The artist copy is made before the duplicate check, so it can be inserted
                    // even when the song is already a favorite.
                    if (artistDao.getArtistByName(song.getArtist().getName()) == null){
                        Artist artist = new Artist(null, song.getArtist().getGenre(), song.getArtist().getName(), song.getArtist().getLetter(), 0);
                        artist.setAccessCount(0);
                        artistDao.insertArtist(artist);
                    }
                    // Duplicates are matched by the song id under nativa. That means the same id
                    // stored as extra does not count as a duplicate here.
                    if (favoriteMusicDao.exists(song.getId(), BaseType.nativa)) {
                        showToast(getString(R.string.musica_cadastrada_favorita));
                        return;
                    }
                    cifraFavoritaMusica.setSong(song);
                    cifraFavoritaMusica.setArtist(song.getArtist());
                    cifraFavoritaMusica.setType(BaseType.nativa);
                    favoriteMusicDao.insert(cifraFavoritaMusica);
                    ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_musicas);
                    } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                        FavoriteMusicDao favoriteMusicDao = new FavoriteMusicDao(activity);
                        LightFavoriteSong favoriteMusics = new LightFavoriteSong();
                        MusicaDao musicaDao = new MusicaDao(activity);
                        Song song = musicaDao.findById(item.getCount());
                        if (favoriteMusicDao.existsForMusic(song.getId())) {
                            showToast(getString(R.string.musica_cadastrada_favorita));
                            return;
                        }
                        favoriteMusics.setSong(song);
                        favoriteMusics.setArtist(song.getArtist());
                        favoriteMusicDao.insert(favoriteMusics);
                        ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_musicas);

                    }
                    msgSucesso = getString(R.string.musica_favoritada);



                } else if (item.getNavType() == ListingType.musica_extra) {
                    // Extra songs come from app.dao.MusicDao and are stored under BaseType.extra.
                    app.dao.FavoriteMusicDao favoriteMusicDao = new app.dao.FavoriteMusicDao(activity);
                    CifraFavoritaMusica cifraFavoritaMusica = new CifraFavoritaMusica();
                    app.dao.MusicDao musicaDao = new app.dao.MusicDao(activity);
                    Song song = musicaDao.findById(item.getCount());
                    if (favoriteMusicDao.exists(song.getId(), BaseType.extra)) {
                        showToast(getString(R.string.musica_cadastrada_favorita));
                        return;
                    }
                    cifraFavoritaMusica.setSong(song);
                    cifraFavoritaMusica.setArtist(song.getArtist());
                    cifraFavoritaMusica.setType(BaseType.extra);
                    favoriteMusicDao.insert(cifraFavoritaMusica);
                    ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_musicas);
                    msgSucesso = getString(R.string.musica_favoritada);
                } else {
                    return;
                }
                showToast(msgSucesso);
            }
        } catch (Exception e) {
            showToast(getString(R.string.problema_armazenar_favorito));
            log.error(e.getMessage(), e);

        }

    }

    /**
     * Favorites the artist of a song row. The free-plan limit is checked against
     * ListingType.artista, whatever the row's own type. Rows that are not musica or musica_extra
     * return silently.
     */
    public void addFavoriteArtist(Integer position) {
        try {

            if (adapter.getItemCount() > 0) {
                TitleItem item = adapter.getItem(position);

                if(!SubscriptionManager.getInstance().isRecentlyVerified()){
                    if(AppEdition.getInstance().getFlavor() == AccountPlan.GRATUITA){
                        if(!AppUtils.canAddItem(ListingType.artista, getActivity())){
                            AssinaturaDialog.mostrar(getString(R.string.mensagem_limite_funcionalidade_atingido), false, DialogType.mensagem_limite_funcionalidade, getChildFragmentManager());
                            return;
                        }
                    }
                }

                String msgSucesso = null;
                if (item.getNavType() == ListingType.musica) {
                    if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                    app.dao.FavoriteArtistDao favoriteArtistDao = new app.dao.FavoriteArtistDao(activity);
                    MusicaDao musicaDao = new MusicaDao(activity);
                    Song song = musicaDao.findById(item.getCount());
                    app.dao.ArtistDao artistDao = new app.dao.ArtistDao(activity);
                    // As in addFavorite, the app.dao copy of the artist is ensured before the
                    // duplicate check.
                    if (artistDao.getArtistByName(song.getArtist().getName()) == null){
                        Artist artist = new Artist(null, song.getArtist().getGenre(), song.getArtist().getName(), song.getArtist().getLetter(), 0);
                        artistDao.insertArtist(artist);
                    }
                    // The duplicate check uses the song's app.data artist id under nativa.
                    if(favoriteArtistDao.exists(song.getArtist().getId(), BaseType.nativa)){
                        showToast(getString(R.string.artista_cadastrado_favorito));
                        return;
                    }
                    CifraFavoritaArtista artistSyncTask = new CifraFavoritaArtista(null, song.getArtist(), BaseType.nativa);
                    favoriteArtistDao.insert(artistSyncTask);
                    ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);
                    } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                        FavoriteArtistDao favoriteArtistDao = new FavoriteArtistDao(activity);
                        MusicaDao musicaDao = new MusicaDao(activity);
                        Song song = musicaDao.findById(item.getCount());
                        ArtistDao artistDao = new ArtistDao(activity);
                        // The LIGHT edition checks and stores the favorite with the song's own
                        // artist object.
                        artistDao.findByName(song.getArtist().getName());
                        if(favoriteArtistDao.existsForArtist(song.getArtist().getId())){
                            showToast(getString(R.string.artista_cadastrado_favorito));
                            return;
                        }
                        LightFavoriteArtist favoriteArtists = new LightFavoriteArtist(null, song.getArtist());
                        favoriteArtistDao.insert(favoriteArtists);
                        ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);
                    }
                    msgSucesso = getString(R.string.artista_favoritado);
                } else if (item.getNavType() == ListingType.musica_extra) {
                    // For an extra song the favorite depends on the artist's name. If app.data has
                    // an artist with that name, that artist is favorited as nativa. Otherwise the
                    // app.dao artist is favorited as extra. For example, an extra song by an
                    // artist also in the downloaded catalogue becomes a nativa favorite.
                    app.dao.MusicDao musicaDao = new app.dao.MusicDao(activity);
                    app.dao.FavoriteArtistDao favoriteArtistDao = new app.dao.FavoriteArtistDao(activity);
                    Song song = musicaDao.findById(item.getCount());
                    ArtistDao artistDao = new ArtistDao(activity);
                    Artist artist = artistDao.findByName(song.getArtist().getName());
                    if(artist!=null){
                        if(favoriteArtistDao.exists(artist.getId(), BaseType.nativa)){
                            showToast(getString(R.string.artista_cadastrado_favorito));
                            return;
                        }
                        CifraFavoritaArtista artistSyncTask = new CifraFavoritaArtista(null, artist, BaseType.nativa);
                        favoriteArtistDao.insert(artistSyncTask);
                        ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);
                        msgSucesso = getString(R.string.artista_favoritado);
                    }else{
                        if(favoriteArtistDao.exists(song.getArtist().getId(), BaseType.extra)){
                            showToast(getString(R.string.artista_cadastrado_favorito));
                            return;
                        }
                        CifraFavoritaArtista artistSyncTask = new CifraFavoritaArtista(null, song.getArtist(), BaseType.extra);
                        favoriteArtistDao.insert(artistSyncTask);
                        ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);
                        msgSucesso = getString(R.string.artista_favoritado);
                    }
                } else {
                    return;
                }
                showToast(msgSucesso);
            }
        } catch (Exception e) {
            showToast(getString(R.string.problema_armazenar_favorito));
            log.error(e.getMessage(), e);
        }
    }


    /**
     * Builds the FULL genre root. Each app.data genre gets a row if app.data has artists in it.
     * Otherwise the same-named app.dao genre is used when app.dao has artists in it. A synthetic
     * "not defined" row is added last when app.data has artists without a genre. The list is then
     * pushed as the only history entry.
     */
    public void loadGeneros() {

        resetNavigation();
        // A null adapter empties the list first. setupAdapter leaves downloadInfo's visibility
        // untouched in that case.
        setupAdapter(null);
        List<TitleItem> list = new ArrayList<TitleItem>();
        try {
            ArtistDao artistDao = new ArtistDao(activity);
            app.dao.ArtistDao artistDao2 = new app.dao.ArtistDao(activity);
            GenreDao generoDao = new GenreDao(activity);
            app.dao.GenreDao generoDao2 = new app.dao.GenreDao(activity);

            // Each genre has its own try, so one failed lookup drops only that row.
            for (Genre genre : generoDao.findAll()) {
                try {
                    boolean added = false;
                    if (artistDao.existsByGenre(genre)) {
                        // The genre id becomes the row's id, which onItemClick reads back as the
                        // LoadListTask id for the genre screen.
                        list.add(new TitleItem(2, genre.getName(), genre.getName(), ListingType.genero, genre.getId()));
                        added = true;
                    }
                    if (!added) {
                        Genre genre2 = generoDao2.findByName(genre.getName());
                        if (artistDao2.hasArtistWithGenre(genre2)) {
                            list.add(new TitleItem(2, genre2.getName(), genre2.getName(), ListingType.genero, genre2.getId()));
                        }
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            // The synthetic genre has a null id. onItemClick treats an id text of "null" as no
            // genre, and LoadListTask then lists artists whose genre is null.
            Genre naoDef = new Genre(null, getString(R.string.genero_nao_definido));
            if (artistDao.existsByGenre(naoDef)) {
                list.add(new TitleItem(2, naoDef.getName(), naoDef.getName(), ListingType.genero, naoDef.getId()));
            }
            try {
                if (!SubscriptionManager.getInstance().isRecentlyVerified()){
                    if(AppEdition.getInstance().getFlavor()== AccountPlan.GRATUITA){
                        // Free users who are not recently verified get the list passed through
                        // AppUtils.insertNullSpacers with the configured ad item count before the
                        // adapter is built.
                        list = AppUtils.insertNullSpacers(list, SettingsStore.getAdItemCount());
                    }
                }
                adapter = new ItemListAdapter(this, list, false, false, false, this, getString(R.string.admob_native_navegacao));
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            setupAdapter(adapter);
            // Clearing the history again just before the push leaves the genre root as the single
            // entry. songListCount is then 1, so back on this screen leads to the exit
            // confirmation.
            resetNavigation();
            // The title and back-button changes are posted to the UI thread, since these loaders
            // also run from event handlers.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    titleText.setText(getString(R.string.generos_2_pontos));
                    backButton.setVisibility(View.GONE);
                }
            });
            setNavigationState(list, 0, getString(R.string.generos_2_pontos), ListingType.genero);
        } catch (Exception e) {
           log.error(e.getMessage(), e);
        }
    }

    /**
     * LIGHT version of the genre root. Only app.data genres and artists are considered, and the
     * rest of the steps mirror loadGeneros.
     */
    public void loadGenerosLight() {

        resetNavigation();
        setupAdapter(null);
        List<TitleItem> list = new ArrayList<TitleItem>();
        try {
            ArtistDao artistDao = new ArtistDao(activity);
            GenreDao generoDao = new GenreDao(activity);

            for (final Genre genre : generoDao.findAll()) {
                try {
                    if (artistDao.existsByGenre(genre)) {
                        list.add(new TitleItem(2, genre.getName(), genre.getName(), ListingType.genero, genre.getId()));
                    }
                } catch (Exception e) {
                   log.error(e.getMessage(), e);
                }
            }
            Genre naoDef = new Genre(null, getString(R.string.genero_nao_definido));
            if (artistDao.existsByGenre(naoDef)) {
                list.add(new TitleItem(2, naoDef.getName(), naoDef.getName(), ListingType.genero, naoDef.getId()));
            }
            try {
                if (!SubscriptionManager.getInstance().isRecentlyVerified()){
                    if(AppEdition.getInstance().getFlavor()== AccountPlan.GRATUITA){
                        list = AppUtils.insertNullSpacers(list, SettingsStore.getAdItemCount());
                    }
                }
                adapter = new ItemListAdapter(this, list, false, false, false, this, getString(R.string.admob_native_navegacao));
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            setupAdapter(adapter);
            resetNavigation();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    titleText.setText(getString(R.string.generos_2_pontos));
                    backButton.setVisibility(View.GONE);
                }
            });
            setNavigationState(list, 0, getString(R.string.generos_2_pontos), ListingType.genero);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }


    /**
     * Builds the letter index. Codes 65 to 90 are the characters 'A' to 'Z', then codes 48 to 64
     * cover '0' to '9' and ':' to '@'. A character gets a row when app.data has an artist under
     * it, or in FULL when app.dao does. The row id is the character code, so tapping 'B' passes
     * 66, and LoadListTask turns 66 back into "B".
     */
    public void loadLetras() {

        resetNavigation();
        List<TitleItem> list = new ArrayList<TitleItem>();
        ArtistDao artistDao = null;
        ArtistDao artistDaoLight = null;
        app.dao.ArtistDao artistDao2 = null;

        try {
            // The DAOs are chosen once by edition. The loops check the edition again per character
            // and use the DAO built for it.
            if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                artistDao = new ArtistDao(activity);
                artistDao2 = new app.dao.ArtistDao(activity);
            } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                artistDaoLight = new ArtistDao(activity);
            }
            for (int i = 65; i <= 90; i++) {

                try {
                    boolean added = false;
                    if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                        if (artistDao.existsByLetter((char) i)) {
                            // The row title is the character, the display text is the letra format
                            // with the upper-cased character, and the type is pasta.
                            list.add(new TitleItem(2, String.valueOf((char)i), String.format(getString(R.string.letra), String.valueOf((char)i).toUpperCase()), ListingType.pasta, i));
                            added = true;

                        }
                        // The app.dao check runs only when app.data had no artist under the
                        // character, so a character never gets two rows.
                        if (!added) {
                            if (artistDao2.hasArtistWithLetter((char) i)) {
                                list.add(new TitleItem(2, String.valueOf((char)i), String.format(getString(R.string.letra), String.valueOf((char) i).toUpperCase()), ListingType.pasta, i));
                            }

                        }
                    } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                        if (artistDaoLight.existsByLetter((char) i)) {
                            list.add(new TitleItem(2, String.valueOf((char)i), String.format(getString(R.string.letra), String.valueOf((char)i).toUpperCase()), ListingType.pasta, i));
                        }

                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }

            // The second range stops before 65, so 'A' is not added twice.
            for (int i = 48; i < 65; i++) {
                try {
                    boolean added = false;
                    if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                        if (artistDao.existsByLetter((char) i)) {
                            list.add(new TitleItem(2, String.valueOf((char)i), String.format(getString(R.string.letra), String.valueOf((char)i)), ListingType.pasta, i));
                            added = true;
                        }
                        if (!added) {
                            if (artistDao2.hasArtistWithLetter((char) i)) {
                                list.add(new TitleItem(2, String.valueOf((char)i), String.format(getString(R.string.letra), String.valueOf((char)i)), ListingType.pasta, i));
                            }
                        }
                    } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                        if (artistDaoLight.existsByLetter((char) i)) {
                            list.add(new TitleItem(2, String.valueOf((char)i), String.format(getString(R.string.letra), String.valueOf((char)i).toUpperCase()), ListingType.pasta, i));
                        }

                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            try {

                if (!SubscriptionManager.getInstance().isRecentlyVerified()){
                    if(AppEdition.getInstance().getFlavor()== AccountPlan.GRATUITA){
                        list = AppUtils.insertNullSpacers(list, SettingsStore.getAdItemCount());
                    }
                }
                adapter = new ItemListAdapter(this, list, false, false, false, this, getString(R.string.admob_native_navegacao));
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            setupAdapter(adapter);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    titleText.setText(getString(R.string.artistas_2_pontos));
                    backButton.setVisibility(View.GONE);
                }
            });
            // Pushed with position 0 as the root entry. Unlike loadGeneros, the history is cleared
            // only at the start.
            setNavigationState(list, 0, getString(R.string.artistas_2_pontos), ListingType.pasta);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }


    /**
     * LIGHT version of the letter index. It checks only app.data, covers 'A' to 'Z' and then '0'
     * to '9' (codes 48 to 57), and skips the ':' to '@' codes that loadLetras includes.
     */
    public void loadLetrasLight() {

        resetNavigation();
        List<TitleItem> list = new ArrayList<TitleItem>();
        try {
            ArtistDao artistDao = new ArtistDao(activity);
            for (int i = 65; i <= 90; i++) {
                try {
                    if (artistDao.existsByLetter((char) i)) {
                        list.add(new TitleItem(2, String.valueOf((char)i), String.format(getString(R.string.letra), String.valueOf((char)i).toUpperCase()), ListingType.pasta, i));
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }

            for (int i = 48; i <= 57; i++) {

                try {
                    if (artistDao.existsByLetter((char) i)) {
                        list.add(new TitleItem(2, String.valueOf((char)i), String.format(getString(R.string.letra), String.valueOf((char)i).toUpperCase()), ListingType.pasta, i));
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            try {
                if (!SubscriptionManager.getInstance().isRecentlyVerified()){
                    if(AppEdition.getInstance().getFlavor()== AccountPlan.GRATUITA){
                        list = AppUtils.insertNullSpacers(list, SettingsStore.getAdItemCount());
                    }
                }
                adapter = new ItemListAdapter(this, list, false, false, false, this, getString(R.string.admob_native_navegacao));

            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            setupAdapter(adapter);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    titleText.setText(getString(R.string.artistas_2_pontos));
                    backButton.setVisibility(View.GONE);
                }
            });
            setNavigationState(list, 0, getString(R.string.artistas_2_pontos), ListingType.pasta);
        } catch (Exception e) {
           log.error(e.getMessage(), e);
        }
    }

    /**
     * Empties all of NavigationHistory, including the lists, positions, titles and screen types.
     */
    public void resetNavigation() {
        NavigationHistory.getInstance().clear();
    }

    /**
     * Handles the back key. The key is consumed in both outcomes: with two or more lists it
     * returns to the previous screen, and with only the root it starts the exit confirmation.
     * Other key codes also return true. Only an exception returns false. The simular_back_lista
     * event calls this with a null event, which is never read.
     */
    public boolean handleBack(int keyCode, KeyEvent event) {
        try {

            if (keyCode == KeyEvent.KEYCODE_BACK) {

                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                // Two lists mean a screen lies under the current one. A single root list leaves
                // nothing to pop.
                if(NavigationHistory.getInstance().songListCount()>=2){
                    goBack();
                    return true;
                }
                ExitConfirmTask exitConfirmTask = new ExitConfirmTask(getActivity());
                exitConfirmTask.execute(null, null, null);
                return true;
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Shows the outcome of an artist update. A null list means the songs could not be fetched, an
     * empty list means none were new, one name gives a single-song message, and more names are
     * quoted and joined. The list refreshes only for a silent update that added songs. A
     * non-silent call clears the current artist afterwards.
     */
    protected void showUpdateResult(List<String> resultadoAtualizacao, String nomeArtista, boolean silent) {
        try {
            String msg = "";
            String strCantores = null;
            if (resultadoAtualizacao==null){
                msg = getString(R.string.nao_possivel_buscar_musica);
            }else{
                if (resultadoAtualizacao.size() == 0) {
                    msg = getString(R.string.nenhuma_musica_nova_encontrada);
                } else if (resultadoAtualizacao.size() == 1) {
                    msg = String.format(getString(R.string.musica_adicionada_artista), resultadoAtualizacao.get(0), nomeArtista);
                } else if (resultadoAtualizacao.size() > 1) {
                    strCantores = "'" + resultadoAtualizacao.get(0) + "'";
                    for (int i = 1; i < resultadoAtualizacao.size() - 1; i++) {

                        strCantores = strCantores + ", '" + resultadoAtualizacao.get(i) + "'";

                    }
                    strCantores = strCantores + " e '" + resultadoAtualizacao.get(resultadoAtualizacao.size() - 1) + "'";
                    msg = String.format(getString(R.string.musicas_adicionada_artista), resultadoAtualizacao.size(), nomeArtista, strCantores);
                }
            }
            // Only silent updates reload the visible list. refreshList reloads the current screen
            // so new songs appear.
            if (resultadoAtualizacao != null && silent && resultadoAtualizacao.size() > 0) {
                refreshList();
            }
            if (!silent) {
                NavigationHistory.getInstance().setCurrentPosition(null);
                NavigationHistory.getInstance().setCurrentTitle(null);
            }

            AlertDialog.Builder dialogo = new AlertDialog.Builder(getActivity());
            dialogo.setTitle(getString(R.string.novas_musicas));
            dialogo.setCancelable(false);
            dialogo.setIcon(R.drawable.icon48x48);
            dialogo.setMessage(msg);
            dialogo.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Clears hintShowing, so later loads may show tips again.
                    hintShowing = false;
                }
            });
            dialogo.setCancelable(false);
            dialogo.show();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            showToast(getString(R.string.problema_atualizar_artista));
        }
    }

    /**
     * Returns to the previous screen. The top of each stack is the current screen, so index
     * count-2 is the one below. For example, with [letters, artists of B, songs of X] the artists
     * of B list and its title are shown, and then one entry is popped from each of the four
     * stacks, leaving two.
     */
    public void goBack() {
        try {
            deleteLayout.setVisibility(View.GONE);
            if(NavigationHistory.getInstance().songListCount()>=2){
                List<TitleItem> list = NavigationHistory.getInstance().getSongList(NavigationHistory.getInstance().songListCount()-2);
                String title = NavigationHistory.getInstance().getTitle(NavigationHistory.getInstance().titleCount()-2);
                // The adapter's third flag is set when the restored title contains the resultado
                // string, which is how search result screens are recognised.
                boolean resultado = title.contains(getString(R.string.resultado));
                try {
                    // The fourth flag is true only when more than two lists exist before popping,
                    // that is, when the restored screen is not the root.
                    if (NavigationHistory.getInstance().songListCount() > 2) {
                        adapter = new ItemListAdapter(this, list, resultado, true, false, this, getString(R.string.admob_native_navegacao));
                    } else {
                        adapter = new ItemListAdapter(this, list, resultado, false, false, this, getString(R.string.admob_native_navegacao));
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
                setupAdapter(adapter);
                // The update button shows only when the restored title contains the musicas
                // string, as artist song screens do.
                if (title.contains(getString(R.string.musicas))) {
                    updateButton.setVisibility(View.VISIBLE);
                } else {
                    updateButton.setVisibility(View.GONE);
                }
                // The position is read before popping. It is the row in the restored list that
                // opened the current screen.
                lastPosition = NavigationHistory.getInstance().peekPosition();
                // Posted so that it runs after the RecyclerView has taken the new adapter. A row
                // beyond the item count is clamped to the last row. For example, position 40 in a
                // list of 25 scrolls to 24.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if(adapter.getItemCount() < lastPosition){
                            recyclerView.getLayoutManager().scrollToPosition(adapter.getItemCount() - 1);
                        } else{
                            recyclerView.getLayoutManager().scrollToPosition(lastPosition);
                        }
                    }
                });

                // All four stacks are popped together so their lengths stay equal. goBack and
                // refreshList index them in parallel.
                NavigationHistory.getInstance().popSongList();
                NavigationHistory.getInstance().popPosition();
                NavigationHistory.getInstance().popTitle();
                NavigationHistory.getInstance().popScreen();
                titleText.setText(title);
                // With only the root left, the back button is hidden.
                if (NavigationHistory.getInstance().songListCount() == 1) {
                    backButton.setVisibility(View.GONE);
                }
            } else {
                backButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
          log.error(e.getMessage(), e);
        }
    }



    /**
     * Renames an extra artist or an extra song through a text dialog prefilled with the row title.
     * A name already used in either storage family shows a toast and reopens the dialog by calling
     * this method again. Other row types change nothing on OK. Cancel closes the dialog.
     */
    public void renameItem(final int position) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getActivity());
        try {
            if (adapter.getItemCount() > 0) {
                final TitleItem item = adapter.getItem(position);
                builder.setTitle(getString(R.string.digite_nome_musica));
                builder.setIcon(R.drawable.icon48x48);
                builder.setCancelable(false);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(item.getTitle());
                builder.setView(input);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String newName = input.getText().toString();
                            ArtistDao artistDao = new ArtistDao(activity);
                            app.dao.ArtistDao artistDao2 = new app.dao.ArtistDao(activity);
                            app.dao.MusicDao musicaDao = new app.dao.MusicDao(activity);
                            // An artist name must be unused in app.data and app.dao alike before
                            // the app.dao artist is renamed.
                            if (item.getNavType() == ListingType.artista_extra) {
                                Artist artist = artistDao.findByName(newName);
                                if (artist != null) {
                                    showToast(getString(R.string.artista_existente));
                                    // Coloca o dialogo na tela novamente
                                    renameItem(position);
                                    return;
                                }
                                Artist artist2 = artistDao2.getArtistByName(newName);
                                if (artist2 != null) {
                                    showToast(getString(R.string.artista_existente));
                                    // Coloca o dialogo na tela novamente
                                    renameItem(position);
                                    return;
                                }
                                Artist artistExtra = artistDao2.getArtistById(item.getCount());
                                if (artistExtra != null) {
                                    artistExtra.setName(newName);
                                    // Each song's chord file is updated with the new artist name,
                                    // read first under the name still stored.
                                    List<Song> musicas = musicaDao.findByArtist(artistExtra);
                                    app.dao.ChordDao chordDao = new app.dao.ChordDao(activity);
                                    for (Song m : musicas) {
                                        chordDao.updateChordFile(m, newName);
                                    }
                                    // The artist row is written after its chord files, so
                                    // updateChordFile can still read the files under the stored
                                    // name.
                                    artistDao2.updateArtist(artistExtra);
                                    ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);
                                }
                                showToast(getString(R.string.item_renomeado));
                                // refreshList reloads the current screen so the new name shows.
                                refreshList();
                            } else if (item.getNavType() == ListingType.musica_extra) {
                                MusicaDao musicaDao2 = new MusicaDao(activity);
                                String nomeArtista;
                                // The song's artist name is read from app.dao, then the same name
                                // is checked in both families for a song already called newName.
                                nomeArtista = musicaDao.findById(item.getCount()).getArtist().getName();
                                Artist artist = artistDao.findByName(nomeArtista);
                                if (artist != null) {
                                    if (musicaDao2.findByNameAndArtista(newName, artist.getId()) != null) {
                                        showToast(getString(R.string.musica_existente_artista));
                                        // Coloca o dialogo na tela novamente
                                        renameItem(position);
                                        return;
                                    }
                                }
                                Artist artist2 = artistDao2.getArtistByName(nomeArtista);
                                if (artist2 != null) {
                                    if (musicaDao.findByNameAndArtist(newName, artist2.getId()) != null) {
                                        showToast(getString(R.string.musica_existente_artista));
                                        // Coloca o dialogo na tela novamente
                                        renameItem(position);
                                        return;
                                    }
                                }
                                Song musica = musicaDao.findById(item.getCount());
                                musica.setName(newName);
                                musicaDao.update(musica);
                                ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_musicas);
                                showToast(getString(R.string.item_renomeado));
                                refreshList();
                            }
                        } catch (Exception e) {
                            showToast(getString(R.string.problema_renomear));
                            log.error(e.getMessage(), e);
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        } catch (Exception e) {
            showToast(getString(R.string.problema_renomear));
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Installs an adapter and a fresh vertical LinearLayoutManager. downloadInfo shows only for a
     * non-null empty adapter and hides for a non-empty one. A null adapter leaves its visibility
     * as it was. The new layout manager starts at the first row, which is why goBack posts its
     * scroll afterwards.
     */
    protected void setupAdapter(ItemListAdapter adapter){
        try {
            if (adapter != null && adapter.getItemCount() > 0) {
                downloadInfo.setVisibility(View.GONE);
            } else if (adapter != null && adapter.getItemCount() == 0) {
                downloadInfo.setVisibility(View.VISIBLE);
            }
            recyclerView.setAdapter(adapter);
            LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(llm);
        } catch (Exception e) {
          log.error(e.getMessage(), e);
        }
    }

    /**
     * Reuses the one Toast. When a toast already exists, only its text and duration change before
     * show, so back-to-back messages replace each other.
     */
    public void showToast(String message){
        if(toast == null){
            toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
        }
        toast.setText(message);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();

    }

    /**
     * Handles a row tap. The row type comes from the hidden type text and the id from the hidden
     * id text. Artist, folder and genre rows record the current position, then load the next list
     * in mode 0, pushing the tapped row. Song rows open the session's song activity with request
     * code 0.
     */
    @Override
    public void onItemClick(View view, int position) {
        try {
            ItemViewHolder viewHolder = new ItemViewHolder(view);
            selectedPosition = position;
            ListingType tipo = AppUtils.getNavTypeByName(viewHolder.getTypeView().getText().toString());
            if (tipo == ListingType.artista) {
                try {
                    // Both edition branches read the artist from app.data, and a failed lookup is
                    // only logged, so the list still loads from the row's id and title.
                    if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                        ArtistDao artistDao = new ArtistDao(getActivity());
                        Artist artist = artistDao.findById(Integer.parseInt(viewHolder.getIdView().getText().toString()));
                        NavigationHistory.getInstance().setCurrentPosition(artist.getId());
                        NavigationHistory.getInstance().setCurrentTitle(artist.getName());
                    } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                        ArtistDao artistDao = new ArtistDao(getActivity());
                        Artist artist = artistDao.findById(Integer.parseInt(viewHolder.getIdView().getText().toString()));
                        NavigationHistory.getInstance().setCurrentPosition(artist.getId());
                        NavigationHistory.getInstance().setCurrentTitle(artist.getName());
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
                // The title is the artista_musicas format with the row's visible title. The pushed
                // position is the tapped row, which goBack later scrolls back to.
                LoadListTask loadListTask = new LoadListTask(getContext(), Integer.parseInt(viewHolder.getIdView().getText().toString()), ListingType.artista, position, 0, null, null, String.format(getString(R.string.artista_musicas),
                        viewHolder.getTitleView().getText()));
                loadListTask.execute(null, null, null);
                lastPosition = position;
                updateButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
            } else if (tipo == ListingType.artista_extra) {
                try {
                    app.dao.ArtistDao artistDao = new app.dao.ArtistDao(getActivity());
                    Artist artist = artistDao.getArtistById(Integer.parseInt(viewHolder.getIdView().getText().toString()));
                    NavigationHistory.getInstance().setCurrentPosition(artist.getId());
                    NavigationHistory.getInstance().setCurrentTitle(artist.getName());
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
                LoadListTask loadListTask = new LoadListTask(getContext(), Integer.parseInt(viewHolder.getIdView().getText().toString()), ListingType.artista_extra, position, 0, null, null, String.format(getString(R.string.artista_musicas),
                        viewHolder.getTitleView().getText()));
                loadListTask.execute(null, null, null);
                lastPosition = position;
                updateButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
            } else if (tipo == ListingType.pasta) {
                // The id of a folder row is the character code, for example 66 for 'B', and it
                // becomes the current position that refreshList reloads with.
                NavigationHistory.getInstance().setCurrentPosition(Integer.parseInt(viewHolder.getIdView().getText().toString()));
                NavigationHistory.getInstance().setCurrentTitle(null);
                LoadListTask loadListTask = new LoadListTask(getContext(), Integer.parseInt(viewHolder.getIdView().getText().toString()), ListingType.pasta, position, 0, null, null, getString(R.string.artistas));
                loadListTask.execute(null, null, null);
                lastPosition = position;
                backButton.setVisibility(View.VISIBLE);
            } else if (tipo == ListingType.genero) {
                // The synthetic "not defined" genre row carries the id text "null", which becomes
                // a null position so LoadListTask lists artists without a genre.
                if (!viewHolder.getIdView().getText().toString().equalsIgnoreCase("null")) {
                    NavigationHistory.getInstance().setCurrentPosition(Integer.parseInt(viewHolder.getIdView().getText().toString()));
                } else {
                    NavigationHistory.getInstance().setCurrentPosition(null);
                }
                NavigationHistory.getInstance().setCurrentTitle(null);
                LoadListTask loadListTask = new LoadListTask(getContext(), NavigationHistory.getInstance().getCurrentPosition(), ListingType.genero, position, 0, null, null, getString(R.string.artistas));
                loadListTask.execute(null, null, null);
                lastPosition = position;
                backButton.setVisibility(View.VISIBLE);
            } else if (tipo == ListingType.musica) {
                loadingSong = true;
                // Asks another observer to show a loading panel before the song activity starts.
                MessageBus.getInstance().notifyEventWithClass(AppEvent.exibir_loadingpanel, getClass());
                showToast(getString(R.string.carregando_musica));
                lastPosition = position;
                loadingSong = false;
                // The activity class comes from the current session, and CLEAR_TOP reuses an
                // existing instance of it when one is on the back stack.
                Intent intent = new Intent(getActivity(), SessionHolder.getInstance().getSession().getSongActivity());
                intent.putExtra("codigoMusica", Integer.parseInt(viewHolder.getIdView().getText().toString()));
                intent.putExtra("nomeMusica", viewHolder.getTitleView().getText().toString());
                // tipoBase is sent as the BaseType ordinal, so the receiving screen must decode it
                // with the same enum order. Reordering BaseType changes the value it gets.
                intent.putExtra("tipoBase", BaseType.nativa.ordinal());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 0 is shared with editChord. onActivityResult refreshes only
                // when the result carries alterouCifra set to true.
                startActivityForResult(intent, 0);
            } else if (tipo == ListingType.musica_extra) {
                loadingSong = true;
                MessageBus.getInstance().notifyEventWithClass(AppEvent.exibir_loadingpanel, getClass());
                showToast(getString(R.string.carregando_musica));
                lastPosition = position;
                loadingSong = false;
                Intent intent = new Intent(getActivity(), SessionHolder.getInstance().getSession().getSongActivity());
                intent.putExtra("codigoMusica", Integer.parseInt(viewHolder.getIdView().getText().toString()));
                intent.putExtra("nomeMusica", viewHolder.getTitleView().getText().toString());
                // Extra songs send the extra ordinal, and light songs the light ordinal, so the
                // receiving screen knows which store to read.
                intent.putExtra("tipoBase", BaseType.extra.ordinal());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 0);
            } else if (tipo == ListingType.musica_light) {
                loadingSong = true;
                MessageBus.getInstance().notifyEventWithClass(AppEvent.exibir_loadingpanel, getClass());
                showToast(getString(R.string.carregando_musica));
                lastPosition = position;
                loadingSong = false;
                Intent intent = new Intent(getActivity(), SessionHolder.getInstance().getSession().getSongActivity());
                intent.putExtra("codigoMusica", Integer.parseInt(viewHolder.getIdView().getText().toString()));
                intent.putExtra("nomeMusica", viewHolder.getTitleView().getText().toString());
                intent.putExtra("tipoBase", BaseType.light.ordinal());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 0);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Wires the views and loads the root list. The fragment is registered on MessageBus first, so
     * events can arrive while loading. The initial list follows the artist display setting:
     * letters or genres, each by edition. With any other setting no list is loaded. The FULL
     * edition then schedules the first-run tip.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {

            activity = getActivity();
            MessageBus.getInstance().addObserver(this);
            backButton = rootView.findViewById(R.id.imageViewBack);
            backButton.setVisibility(View.GONE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (toast != null) {
                        toast.cancel();
                        toast = null;
                    }
                    // Like the back key, but with a single list it only hides the button and does
                    // not offer to exit.
                    if(NavigationHistory.getInstance().songListCount()>=2){
                        goBack();
                    }else{
                        backButton.setVisibility(View.GONE);
                    }
                }
            });
            hintShowing = false;
            titleText = rootView.findViewById(R.id.textTitulo);
            // Leaving selection mode hides the delete bar and tells the adapter to stop selecting.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        deleteLayout.setVisibility(View.GONE);
                        adapter.setSelectionMode(false);
                    } catch (Exception e){
                        log.error(e.getMessage(), e);
                    }
                }
            });
            // Deletes the selected items with DeleteItemsTask and hides the bar. Any list refresh
            // is left to that task.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        DeleteItemsTask deleteItemsTask = new DeleteItemsTask(getContext(), adapter.getSelectedItems());
                        deleteItemsTask.execute(null, null, null);
                        deleteLayout.setVisibility(View.GONE);
                    }catch (Exception e){
                        showToast(getString(R.string.problema_excluir_item));
                        log.error(e.getMessage(), e);
                    }
                }
            });
            downloadInfo = rootView.findViewById(R.id.textViewDownloadInfo);
            downloadInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the session's download activity, which is how an empty list can be
                    // filled.
                    Intent intent = new Intent(activity, SessionHolder.getInstance().getSession().getDownloadActivity());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
            // If the font asset cannot be read, the exception reaches the outer catch and the rest
            // of the setup, including the initial list load, is skipped.
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/san_francisco.otf");

            // FULL hides the download message and places the list directly below the line image
            // with a 10 px top margin.
            if(AppEdition.getInstance().getEdition() == Edition.FULL){
                downloadInfo.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, R.id.imageViewLinha);
                params.setMargins(0, 10, 0, 0);
                listLayout.setLayoutParams(params);
            }
            titleText.setTypeface(tf, Typeface.BOLD);
            // Tapping the title behaves like the back button.
            titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (toast != null) {
                        toast.cancel();
                        toast = null;
                    }
                    if(NavigationHistory.getInstance().songListCount()>=2){
                        goBack();
                    }else{
                        backButton.setVisibility(View.GONE);
                    }
                }
            });
            updateButton = rootView.findViewById(R.id.btnAtualizarMusicas);
            updateButton.setVisibility(View.GONE);
            // The update button runs a silent update of the current artist, so a successful fetch
            // refreshes the list in place.
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateCurrentArtist(true);
                }
            });
            if (SettingsStore.getArtistDisplayMode(getActivity()) == SearchCategory.letra) {
                if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                    loadLetras();
                } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                    loadLetrasLight();
                }
            } else if (SettingsStore.getArtistDisplayMode(getActivity()) == SearchCategory.genero) {
                if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                    loadGeneros();
                } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                    loadGenerosLight();
                }
            }
            if (AppEdition.getInstance().getEdition() == Edition.FULL){
                handler = new Handler();
                // The thread only posts a runnable back to the handler, so the overlay is built
                // later on the handler's thread, after the current setup has finished.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                            if (AppEdition.getInstance().getEdition() == Edition.FULL){
                                if(SettingsStore.isShowArtistLyricsTip(activity)) {
                                    Rect rect = new Rect();
                                    lineImage.getGlobalVisibleRect(rect);
                                    // The first-run tip points 50 px right of the line image's
                                    // left edge and 60 px below its top. For example, a rectangle
                                    // with left 0 and top 200 gives (50, 260).
                                    final int xProx = rect.left + 50;
                                    int y = rect.top + 60;
                                    final ShowcaseView codeHint = new ShowcaseView.Builder(activity)
                                            .setTarget(new PointTarget(xProx, y))
                                            .setContentTitle(getString(R.string.dica))
                                            .setContentText(getString(R.string.dica_inicial))
                                            .build();
                                    codeHint.setHideOnTouchOutside(true);
                                    // Cleared once shown, so the tip appears only on the first
                                    // run.
                                    SettingsStore.setShowArtistLyricsTip(false, activity);
                                }
                            }else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                                if (SettingsStore.isShowSearchButtonTip(activity)) {
                                    Point size = AppUtils.getScreenSize(activity);
                                    final ShowcaseView codeHint = new ShowcaseView.Builder(activity)
                                            .setTarget(new PointTarget(size.x - 30, 30))
                                            .setContentTitle(getString(R.string.dica))
                                            .setContentText(getString(R.string.dica_botao_pesquisa))
                                            .build();
                                    SettingsStore.setShowSearchButtonTip(false, activity);
                                    codeHint.setButtonText(getString(R.string.proximo));
                                    codeHint.overrideButtonClick(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            codeHint.hide();
                                            Rect rect = new Rect();
                                            lineImage.getGlobalVisibleRect(rect);
                                            final int xProx = rect.left + 50;
                                            int y = rect.top + 60;
                                            final ShowcaseView nextHint = new ShowcaseView.Builder(activity)
                                                    .setTarget(new PointTarget(xProx, y))
                                                    .setContentTitle(getString(R.string.dica))
                                                    .setContentText(getString(R.string.dica_inicial))
                                                    .build();
                                            nextHint.setHideOnTouchOutside(true);
                                            SettingsStore.setShowArtistLyricsTip(false, activity);
                                        }
                                    });
                                }
                            }
                        }
                        });
                    }
                });
                t.start();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes from both the song activity and the chord editor. Only RESULT_OK
        // with alterouCifra true reloads the current screen.
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode==0){
                if(data.getBooleanExtra("alterouCifra", false)){
                    refreshList();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the layout without a parent and finds the list and delete-bar views used later by
     * onActivityCreated. On an exception it logs and returns null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.layout_navegacao, null);
            recyclerView = rootView.findViewById(R.id.recyclerView);
            deleteButton = rootView.findViewById(R.id.buttonExcluir);
            cancelButton = rootView.findViewById(R.id.buttonCancelar);
            deleteLayout = rootView.findViewById(R.id.linearLayoutExcluir);
            deleteLayout.setVisibility(View.GONE);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
            // A divider drawable is drawn between rows.
            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.line_divider));
            recyclerView.addItemDecoration(dividerItemDecoration);
            listLayout = rootView.findViewById(R.id.relativeLayoutList);
            lineImage= rootView.findViewById(R.id.imageViewLinha);
            pendingLoad = false;
            return rootView;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public void onDestroy() {
        try{
            // Unregistering stops MessageBus from calling update() on a destroyed fragment.
            MessageBus.getInstance().deleteObserver(this);
            if(adView!=null){
                adView.destroy();
            }
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        try{
            if (adView!=null){
                adView.pause();
            }
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        try{
            if (adView!=null){
                adView.resume();
            }
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }
        super.onResume();

    }

    /**
     * Dispatches MessageBus events by their direction field. The argument is cast to
     * MethodCallSpec before the observable is checked, so any other payload throws and is only
     * logged. The events cover chord delivery and errors for UpdateArtistTask, list reloads,
     * search, simulated back, refreshes of the current artist, a song update, and the first-run
     * tip.
     */
    @Override
    public void update(Observable observable, Object obj) {
        try {
            MethodCallSpec methodCallSpec = (MethodCallSpec) obj;
            if (observable instanceof MessageBus) {
                if (methodCallSpec.getDirection() == AppEvent.volley_cifras_by_artista) {
                    // The list is stored before the volatile flag is cleared, so the task thread
                    // that sees the flag cleared also sees the list.
                    cifras = (List<Cifra>) methodCallSpec.getArgs().get(0);
                    waitingCifras = false;
                } else if (methodCallSpec.getDirection() == AppEvent.volley_on_error_response) {
                    // The error flag ends UpdateArtistTask's wait. Its result stays null, so
                    // showUpdateResult reports that songs could not be fetched.
                    volleyError = true;
                    AppUtils.showToast(getString(R.string.servidor_verifique_conexao), activity);
                } else if (methodCallSpec.getDirection() == AppEvent.usuario_nao_autenticado) {
                    // An unauthenticated answer also ends the wait and closes the progress dialog.
                    // A known user is reconnected through ConnectionManager. With no user, a
                    // dialog offers to open the login screen.
                    volleyError = true;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (SessionState.getInstance().getUser() != null) {
                        ConnectionManager.getInstance().connect(activity);
                    } else {
                        AlertDialog.Builder dialogoAviso = new AlertDialog.Builder(activity);
                        dialogoAviso.setIcon(R.drawable.icon48x48);
                        dialogoAviso.setTitle(activity.getString(R.string.servidor));
                        dialogoAviso.setMessage(activity.getString(R.string.conectar_servidor_login));
                        dialogoAviso.setPositiveButton(activity.getString(R.string.sim), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.dismiss();
                                    Intent i = new Intent(activity, ActivityLogin.class);
                                    startActivity(i);
                                } catch (Exception e) {
                                    log.error(e.getMessage(), e);
                                }
                            }
                        });
                        dialogoAviso.setNegativeButton(activity.getString(R.string.nao), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialogoAviso.setIcon(R.drawable.icon48x48);
                        dialogoAviso.setCancelable(false);
                        dialogoAviso.show();
                    }
                } else if (methodCallSpec.getDirection() == AppEvent.carregar_musica_artista) {
                    // Expects an Integer artist id and a ListingType as its two arguments.
                    loadArtistSongs((Integer)methodCallSpec.getArgs().get(0), (ListingType)methodCallSpec.getArgs().get(1));

                }  else if (methodCallSpec.getDirection() == AppEvent.atualizar_lista) {
                    // Clears the history and rebuilds the root per display mode. LoadListTask
                    // posts this event when its background load returns null, so a failed load
                    // falls back to the root.
                    NavigationHistory.getInstance().clear();
                    if (SettingsStore.getArtistDisplayMode(getActivity()) == SearchCategory.letra) {
                        if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                            loadLetras();
                        } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                            loadLetrasLight();
                        }
                    } else if (SettingsStore.getArtistDisplayMode(getActivity()) == SearchCategory.genero) {
                        if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                            loadGeneros();
                        } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                            loadGenerosLight();
                        }
                    }
                    updateButton.setVisibility(View.GONE);
                } else if (methodCallSpec.getDirection() == AppEvent.filtrar_registro) {
                    // Expects an artist query and a song query, both passed through toString. The
                    // search runs in mode 1, and LoadListTask records the two terms so refreshList
                    // can rerun it.
                    String nome = methodCallSpec.getArgs().get(0).toString();
                    String queryLetra = methodCallSpec.getArgs().get(1).toString();
                    updateButton.setVisibility(View.GONE);
                    LoadListTask loadListTask = new LoadListTask(getContext(), null, null, 0, 1, nome, queryLetra, getString(R.string.resultado_pesquisa));
                    loadListTask.execute(null, null, null);

                } else if (methodCallSpec.getDirection() == AppEvent.simular_back_lista) {
                    handleBack(KeyEvent.KEYCODE_BACK, null);
                } else if (methodCallSpec.getDirection() == AppEvent.editar_cifra) {
                    // Reloads only when the edited chord's artist is the current artist.
                    // Integer.equals compares values, so equal ids from different boxes still
                    // match.
                    if(NavigationHistory.getInstance().getCurrentPosition()==null){
                        return;
                    }
                    Artist artist = (Artist) methodCallSpec.getArgs().get(0);
                    if(NavigationHistory.getInstance().getCurrentPosition().equals(artist.getId())){
                        refreshList();
                    }
                } else if (methodCallSpec.getDirection() == AppEvent.refresh_artista_atual) {
                    if(NavigationHistory.getInstance().getCurrentPosition()==null){
                        return;
                    }
                    // Same rule as editar_cifra, but the payload is the artist id itself.
                    Integer artistId = (Integer) methodCallSpec.getArgs().get(0);
                    if(NavigationHistory.getInstance().getCurrentPosition().equals(artistId)){
                        refreshList();
                    }
                } else if (methodCallSpec.getDirection() == AppEvent.atualizar_exibicao_atual) {
                    refreshList();
                } else if (methodCallSpec.getDirection() == AppEvent.atualizar_musicas_artista) {
                    updateCurrentArtist(true);
                } else if (methodCallSpec.getDirection() == AppEvent.exibir_dica_inicial) {
                    // Repeats the first-run tip scheduling of onActivityCreated, with a new
                    // Handler on the thread handling this event.
                    handler = new Handler();
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppEdition.getInstance().getEdition() == Edition.FULL){
                                        if(SettingsStore.isShowArtistLyricsTip(activity)) {
                                            Rect rect = new Rect();
                                            lineImage.getGlobalVisibleRect(rect);
                                            final int xProx = rect.left + 50;
                                            int y = rect.top + 60;
                                            final ShowcaseView codeHint = new ShowcaseView.Builder(activity)
                                                    .setTarget(new PointTarget(xProx, y))
                                                    .setContentTitle(getString(R.string.dica))
                                                    .setContentText(getString(R.string.dica_inicial))
                                                    .build();
                                            codeHint.setHideOnTouchOutside(true);
                                            SettingsStore.setShowArtistLyricsTip(false, activity);
                                        }
                                    }else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                                        if (SettingsStore.isShowSearchButtonTip(activity)) {
                                            Point size = AppUtils.getScreenSize(activity);
                                            final ShowcaseView codeHint = new ShowcaseView.Builder(activity)
                                                    .setTarget(new PointTarget(size.x - 30, 30))
                                                    .setContentTitle(getString(R.string.dica))
                                                    .setContentText(getString(R.string.dica_botao_pesquisa))
                                                    .build();
                                            SettingsStore.setShowSearchButtonTip(false, activity);
                                            codeHint.setButtonText(getString(R.string.proximo));
                                            codeHint.overrideButtonClick(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    codeHint.hide();
                                                    Rect rect = new Rect();
                                                    lineImage.getGlobalVisibleRect(rect);
                                                    final int xProx = rect.left + 50;
                                                    int y = rect.top + 60;
                                                    final ShowcaseView nextHint = new ShowcaseView.Builder(activity)
                                                            .setTarget(new PointTarget(xProx, y))
                                                            .setContentTitle(getString(R.string.dica))
                                                            .setContentText(getString(R.string.dica_inicial))
                                                            .build();
                                                    nextHint.setHideOnTouchOutside(true);
                                                    SettingsStore.setShowArtistLyricsTip(false, activity);
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    });
                    t.start();
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Lets the user pick a genre for an artist row. The choices are all app.data genres plus a
     * final "not defined" entry. OK writes the chosen genre to app.data, mirrors it into app.dao
     * in FULL, and reloads the genre index when that is the display mode.
     */
    public void changeGenero(final int position) {
        try {
            AlertDialog.Builder dialogAcao = new AlertDialog.Builder(getContext());
            dialogAcao.setIcon(R.drawable.icon48x48);
            dialogAcao.setTitle(getString(R.string.alterar_genero));
            dialogAcao.setCancelable(false);
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.item_dialog);
            final GenreDao generoDao = new GenreDao(getContext());

            List<Genre> generos = generoDao.findAll();
            for (Genre genero : generos) {
                arrayAdapter.add(genero.getName());
            }
            arrayAdapter.add(getString(R.string.genero_nao_definido));
            dialogAcao.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The preselection is -1, meaning none, unless the row is an artist. An artist with no
            // genre selects the last entry, and otherwise the entry whose text equals the genre
            // name.
            int checkedIndex = -1;
            if (adapter.getItemCount() > 0) {
                TitleItem item = adapter.getItem(position);
                if (item.getNavType() == ListingType.artista) {
                    ArtistDao artistDao = new ArtistDao(activity);
                    Artist artist = artistDao.findByName(item.getTitle());
                    if (artist.getGenre() == null){
                        // The "not defined" entry is added last, so its index is the count minus
                        // one.
                        checkedIndex = arrayAdapter.getCount()-1;
                    }else {
                        checkedIndex = arrayAdapter.getPosition(artist.getGenre().getName());
                    }
                } else if (item.getNavType() == ListingType.artista_extra) {
                    app.dao.ArtistDao artistDao = new app.dao.ArtistDao(activity);
                    Artist artist = artistDao.getArtistByName(item.getTitle());
                    if (artist.getGenre() == null){
                        checkedIndex = arrayAdapter.getCount()-1;
                    }else {
                        checkedIndex = arrayAdapter.getPosition(artist.getGenre().getName());
                    }
                }
            }
            selectedIndex = checkedIndex;
            dialogAcao.setSingleChoiceItems(arrayAdapter, checkedIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item2) {
                    selectedIndex = item2;
                }
            });

            dialogAcao.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    try {
                        if (adapter.getItemCount() > 0) {
                            TitleItem item = adapter.getItem(position);
                            if (item.getNavType() == ListingType.artista) {
                                // The genre is looked up by the chosen text. For example, choosing
                                // "Rock" loads the app.data genre named "Rock".
                                Genre genero = generoDao.findByName(arrayAdapter.getItem(selectedIndex).toString());
                                ArtistDao artistDao = new ArtistDao(activity);
                                Artist artist = artistDao.findByName(item.getTitle());
                                artist.setGenre(genero);
                                artistDao.updateArtist(artist);
                                // In FULL the same-named app.dao artist gets the matching app.dao
                                // genre. If no app.dao artist exists, a copy with that genre and
                                // an access count of 0 is inserted.
                                if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                                    app.dao.GenreDao generoDao2 = new app.dao.GenreDao(activity);
                                    Genre genero2 = generoDao2.findByName(arrayAdapter.getItem(selectedIndex).toString());
                                    app.dao.ArtistDao artistDao2 = new app.dao.ArtistDao(activity);
                                    Artist artist2 = artistDao2.getArtistByName(item.getTitle());
                                    if (artist2 != null) {
                                        artist2.setGenre(genero2);
                                        artistDao2.updateArtist(artist2);
                                    } else {
                                        Artist newArtist = new Artist(null, genero2, artist.getName(), artist.getLetter(), 0);
                                        artistDao2.insertArtist(newArtist);

                                    }
                                }
                            } else if (item.getNavType() == ListingType.artista_extra) {
                                // Extra artists are changed only in app.dao.
                                app.dao.GenreDao generoDao2 = new app.dao.GenreDao(activity);
                                Genre genero2 = generoDao2.findByName(arrayAdapter.getItem(selectedIndex).toString());
                                app.dao.ArtistDao artistDao2 = new app.dao.ArtistDao(activity);
                                Artist artist = artistDao2.getArtistByName(item.getTitle());
                                artist.setGenre(genero2);
                                artistDao2.updateArtist(artist);
                            }
                            // Only the genre index shows genres, so the list is rebuilt only in
                            // that mode.
                            if (SettingsStore.getArtistDisplayMode(activity) == SearchCategory.genero) {
                                if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                                    loadGeneros();
                                } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                                    loadGenerosLight();
                                }
                            }
                        }
                    } catch (Exception e) {
                       log.error(e.getMessage(), e);
                    }
                }
            });
            dialogAcao.show();
        }  catch (Exception e) {
           log.error(e.getMessage(), e);
        }

    }

    /**
     * Pushes one entry on each of NavigationHistory's four parallel stacks: the list, the row that
     * opened it, its title and its screen type. goBack and refreshList pop all four together, and
     * their count-2 lookups rely on the stacks having equal lengths.
     */
    public void setNavigationState(List<TitleItem> list, int position, String title, ListingType tipo){
        NavigationHistory.getInstance().pushSongList(list);
        NavigationHistory.getInstance().pushPosition(position);
        NavigationHistory.getInstance().pushTitle(title);
        NavigationHistory.getInstance().pushScreen(tipo);
    }

    /**
     * Opens the chord editor for a song row, with the song, artist and chord fields as extras.
     * Native songs read from app.data in both editions, and extra songs read from app.dao. Other
     * row types and any other edition return without opening anything. Request code 0 means
     * onActivityResult reloads the list when alterouCifra comes back true.
     */
    @Override
    public void editChord(int position) {
        try{
            final TitleItem item =adapter.getItem(position);

            Intent intent;
            if (item.getNavType() == ListingType.musica) {
                if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                    MusicaDao musicaDao = new MusicaDao(getActivity());
                    Song song = musicaDao.findById(item.getCount());
                    ChordDao chordDao = new ChordDao(getActivity());
                    // The chord is loaded before the intent, because tuning, key, capo and text
                    // all travel as extras.
                    Chord chord = chordDao.loadChord(song);
                    intent = new Intent(getActivity(), SessionHolder.getInstance().getSession().getCifraActivity());
                    if (song!=null) {
                        intent.putExtra("codigoMusica", song.getId());
                    }else{
                        intent.putExtra("codigoMusica", 0);
                    }
                    intent.putExtra("nomeArtista", song.getArtist().getName());
                    intent.putExtra("letraArtista", song.getArtist().getLetter());
                    intent.putExtra("nomeMusica", song.getName());
                    // Both editions send the nativa ordinal for these rows, and extra songs send
                    // the extra ordinal.
                    intent.putExtra("tipoBase", BaseType.nativa.ordinal());
                    if(song.getArtist().getGenre() != null){
                        intent.putExtra("nomeGenero", song.getArtist().getGenre().getName());
                    }
                    intent.putExtra("afinacao", chord.getTuning());
                    intent.putExtra("tom",chord.getKey());
                    intent.putExtra("capo", chord.getCapo());
                    intent.putExtra("cifra", chord.getText());
                } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                    MusicaDao musicaDao = new MusicaDao(getActivity());
                    Song song = musicaDao.findById(item.getCount());
                    ChordDao chordDao = new ChordDao(getActivity());
                    Chord chord = chordDao.loadChord(song);
                    intent = new Intent(getActivity(), SessionHolder.getInstance().getSession().getCifraActivity());
                    if (song!=null) {
                        intent.putExtra("codigoMusica", song.getId());
                    }else{
                        intent.putExtra("codigoMusica", 0);
                    }
                    intent.putExtra("nomeArtista", song.getArtist().getName());
                    intent.putExtra("letraArtista", song.getArtist().getLetter());
                    intent.putExtra("nomeMusica", song.getName());
                    intent.putExtra("tipoBase", BaseType.nativa.ordinal());
                    if(song.getArtist().getGenre() != null){
                        intent.putExtra("nomeGenero", song.getArtist().getGenre().getName());
                    }
                    intent.putExtra("afinacao", chord.getTuning());
                    intent.putExtra("tom",chord.getKey());
                    intent.putExtra("capo", chord.getCapo());
                    intent.putExtra("cifra", chord.getText());
                } else {
                    return;
                }

            } else if (item.getNavType() == ListingType.musica_extra) {
                app.dao.MusicDao musicaDao = new app.dao.MusicDao(activity);
                Song song = musicaDao.findById(item.getCount());
                app.dao.ChordDao chordDao = new app.dao.ChordDao(getActivity());
                Chord chord = chordDao.getChordByMusic(song);
                intent = new Intent(getActivity(), SessionHolder.getInstance().getSession().getCifraActivity());
                if (song!=null) {
                    intent.putExtra("codigoMusica", song.getId());
                }else{
                    intent.putExtra("codigoMusica", 0);
                }
                intent.putExtra("nomeArtista", song.getArtist().getName());
                intent.putExtra("letraArtista", song.getArtist().getLetter());
                intent.putExtra("nomeMusica", song.getName());
                intent.putExtra("tipoBase", BaseType.extra.ordinal());
                if(song.getArtist().getGenre() != null){
                    intent.putExtra("nomeGenero", song.getArtist().getGenre().getName());
                }
                intent.putExtra("afinacao", chord.getTuning());
                intent.putExtra("tom", chord.getKey());
                intent.putExtra("capo", chord.getCapo());
                intent.putExtra("cifra", chord.getText());
            } else {
                return;
            }
            startActivityForResult(intent, 0);
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Reloads the current screen in place. The previous list is shown at once, the top entry is
     * popped from all four stacks, and a LoadListTask pushes a fresh entry, so the stack depth is
     * unchanged. For example, [letters, artists of B] briefly shows letters and then reloads
     * folder 66. With only the root, nothing happens.
     */
    public void refreshList(){
        try{
            if(NavigationHistory.getInstance().songListCount()>= 2){
                List<TitleItem> list = NavigationHistory.getInstance().getSongList(NavigationHistory.getInstance().songListCount()-2);
                if (!SubscriptionManager.getInstance().isRecentlyVerified()){
                if(AppEdition.getInstance().getFlavor() == AccountPlan.GRATUITA){
                    list = AppUtils.insertNullSpacers(list, SettingsStore.getAdItemCount().intValue());
                }
                }
                String title = NavigationHistory.getInstance().peekTitle();
                // The terms are removed under the top list's identity. IdentityHashMap compares
                // keys by reference, so two searches with equal results keep separate entries, and
                // removing the key drops a list that is about to be popped.
                String[] terms = searchTerms.remove(NavigationHistory.getInstance().getSongList(NavigationHistory.getInstance().songListCount()-1));
                if(NavigationHistory.getInstance().songListCount()>2){
                    adapter = new ItemListAdapter(this, list, false, true, false, this, getString(R.string.admob_native_navegacao));
                } else {
                    adapter = new ItemListAdapter(this, list, false, false, false, this, getString(R.string.admob_native_navegacao));
                }
                setupAdapter(adapter);
                // Read before popping, so it is the row in the previous list that opened this
                // screen.
                lastPosition = NavigationHistory.getInstance().peekPosition();
                NavigationHistory.getInstance().popSongList();
                NavigationHistory.getInstance().popPosition();
                NavigationHistory.getInstance().popTitle();
                // The screen type is read before it is popped. Folder and genre screens reload
                // with the current position (a letter code or a genre id) at row 0. Other screens
                // reuse selectedPosition and the old title. A search result screen, pushed with no
                // type, runs its search again.
                ListingType tipo = NavigationHistory.getInstance().peekScreen();
                NavigationHistory.getInstance().popScreen();
                if(tipo==ListingType.pasta){
                    LoadListTask loadListTask = new LoadListTask(getContext(), NavigationHistory.getInstance().getCurrentPosition(), ListingType.pasta, 0, 0, null, null, getString(R.string.artistas));
                    loadListTask.execute(null, null, null);
                } else if (tipo == ListingType.genero) {
                    LoadListTask loadListTask = new LoadListTask(getContext(), NavigationHistory.getInstance().getCurrentPosition(), ListingType.genero, 0, 0, null, null, getString(R.string.artistas));
                    loadListTask.execute(null, null, null);
                } else if (terms != null) {
                    LoadListTask loadListTask = new LoadListTask(getContext(), null, null, 0, 1, terms[0], terms[1], title);
                    loadListTask.execute(null, null, null);
                }else{
                    // Artist and song screens reload with the same id, type and title, with
                    // selectedPosition as the pushed row.
                    LoadListTask loadListTask = new LoadListTask(getContext(), NavigationHistory.getInstance().getCurrentPosition(), tipo, selectedPosition, 0, null, null, title);
                    loadListTask.execute(null, null, null);
                }
            }
        } catch (Exception e) {
           log.error(e.getMessage(), e);
        }
    }

    /**
     * Asks whether to fetch songs for an artist that has none. Yes dismisses the dialog and posts
     * atualizar_musicas_artista, which update() turns into updateCurrentArtist(true). No has a
     * null listener, so the dialog only closes.
     */
    protected void askUpdateSongs() {
        try {
            AlertDialog.Builder dialogoConfirmacao = new AlertDialog.Builder(activity);
            dialogoConfirmacao.setMessage(getString(R.string.artista_sem_musica_atualizar)).setPositiveButton(getString(R.string.sim),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            confirmDialog.dismiss();
                            MessageBus.getInstance().notifyEvent(AppEvent.atualizar_musicas_artista);
                        }
                    });
            dialogoConfirmacao.setNegativeButton(getString(R.string.nao), null);
            dialogoConfirmacao.setCancelable(false);
            dialogoConfirmacao.setIcon(R.drawable.icon48x48);
            dialogoConfirmacao.setTitle(getString(R.string.atualizar_musicas));
            confirmDialog = dialogoConfirmacao.create();
            confirmDialog.show();
        } catch (Exception e) {
           log.error(e.getMessage(), e);
            showToast(getString(R.string.problema_atualizar_artista));
        }
    }


    /**
     * Loads one list screen off the main thread. Mode 0 browses by type and id, and mode 1
     * searches by artist and song queries. doInBackground builds the rows, replaces the fragment's
     * adapter, pushes the history entry and returns the adapter. onPostExecute passes it to
     * onCifrasLoaded, or posts atualizar_lista when the result is null.
     */
    public class LoadListTask extends AsyncTask<Object, Object, Object> {

        /**
         * The row in the previous list that opened this screen. It is pushed with the entry for
         * goBack to scroll back to.
         */
        private Integer position;
        private Context context;
        /**
         * Depends on the type: an artist id for artist and song types, a character code for pasta,
         * a genre id or null for genero, and null in searches.
         */
        private Integer artistId;
        private ListingType tipo;
        /**
         * 0 selects browsing and 1 selects searching. Any other value skips both loads and yields
         * an empty list.
         */
        private Integer mode;
        private String nome;
        /**
         * Song query for mode 1. Like nome, it must be non-null there, because equals is called on
         * both.
         */
        private String queryLetra;
        private String emptyMessage;
        private String title;
        /**
         * The task's own dialog, which hides the fragment's static progressDialog inside this
         * class.
         */
        private ProgressDialog progressDialog;

        private LoadListTask(Context context, Integer artistId, ListingType tipo, Integer position, Integer mode, String nome, String queryLetra, String title) {
            this.context = context;
            this.artistId = artistId;
            this.tipo = tipo;
            this.position = position;
            this.mode = mode;
            this.nome = nome;
            this.queryLetra = queryLetra;
            // Starts empty, and doInBackground replaces it with the count message before
            // returning.
            this.emptyMessage = "";
            this.title = title;
        }

        @Override
        protected ItemListAdapter doInBackground(Object... params) {
            try {

                List<TitleItem> list = new ArrayList<TitleItem>();
                List<Song> musicList = null;
                List<Artist> artistList = null;
                List<Artist> artistExtraList = null;
                List<Song> musicExtraList = null;
                List<Song> musicLightList = null;
                List<TitleItem> musicItemList = null;
                List<TitleItem> artistItemList = null;


                if (mode == 0) {
                    // favorito_artista and the song types also load an artist's songs, because
                    // refreshList reloads a screen with the type it was pushed under.
                    if (tipo == ListingType.artista || tipo == ListingType.favorito_artista || tipo == ListingType.musica
                            || tipo == ListingType.musica_extra) {
                        if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                            MusicaDao musicaDao = new MusicaDao(context);
                            ArtistDao artistDao = new ArtistDao(context);
                            app.dao.ArtistDao artistExtraDao = new app.dao.ArtistDao(context);
                            app.dao.MusicDao musicExtraDao = new app.dao.MusicDao(context);
                            // FULL reads the app.data artist by id. Its app.dao counterpart is
                            // found by name when the app.data artist exists, otherwise by the same
                            // id, which covers an artist stored only in app.dao.
                            Artist artist = artistDao.findById(artistId);
                            musicList = musicaDao.findByArtista(artist);
                            Artist artistExtra;
                            if(artist == null){
                                artistExtra = artistExtraDao.getArtistById(artistId);
                            }else{
                                artistExtra = artistExtraDao.getArtistByName(artist.getName());
                            }
                            if (artistExtra != null){
                                musicExtraList = musicExtraDao.findByArtist(artistExtra);
                            }
                            // The navigation record uses the app.data id when available, otherwise
                            // the app.dao id.
                            if(artist!=null){
                                AppUtils.updateNavItem(artist.getId(), tipo, context);
                            }else if(artistExtra!=null){
                                AppUtils.updateNavItem(artistExtra.getId(), tipo, context);
                            }
                        } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                            ArtistDao artistDao = new ArtistDao(context);
                            MusicaDao musicaDao = new MusicaDao(context);
                            Artist artist = artistDao.findById(artistId);
                            // LIGHT records the visit as artista whatever the screen type.
                            AppUtils.updateNavItem(artist.getId(), ListingType.artista, context);
                            musicLightList = musicaDao.findByArtista(artist);
                        }
                    } else if (tipo == ListingType.artista_extra) {
                        app.dao.ArtistDao artistDao2 = new app.dao.ArtistDao(context);
                        app.dao.MusicDao musicDao = new app.dao.MusicDao(context);
                        Artist artist = artistDao2.getArtistById(artistId);
                        musicExtraList = musicDao.findByArtist(artist);
                        if(artist!=null){
                            AppUtils.updateNavItem(artist.getId(), tipo, context);
                        }
                    } else if (tipo == ListingType.pasta) {
                        if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                            ArtistDao artistDao = new ArtistDao(context);
                            app.dao.ArtistDao artistDao2 = new app.dao.ArtistDao(context);
                            // The character code becomes the letter again. For example, 66 becomes
                            // "B", and both DAOs list artists under it.
                            artistList = artistDao.listByLetter(String.valueOf((char) artistId.intValue()));
                            artistExtraList = artistDao2.getArtistsByLetter(String.valueOf((char) artistId.intValue()));
                        } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                            ArtistDao artistDao = new ArtistDao(context);
                            artistList = artistDao.listByLetter(String.valueOf((char) artistId.intValue()));
                        }
                    } else if (tipo == ListingType.genero) {
                        ArtistDao artistDao = new ArtistDao(context);
                        if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                            app.dao.ArtistDao artistDao2 = new app.dao.ArtistDao(context);
                            Genre genre;
                            if (artistId != null) {
                                // A Genre carrying only an id is enough to match. A null id lists
                                // artists with no genre in both families.
                                artistList = artistDao.listByGenre(new Genre(artistId, null));
                                genre = new Genre(artistId, null);
                            } else {
                                artistList = artistDao.listByGenre(new Genre(null,null));
                                genre = new Genre(null, null);
                            }
                            artistExtraList = artistDao2.getArtistsByGenre(genre);
                        } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                            if (artistId != null) {
                                artistList = artistDao.listByGenre(new Genre(artistId, null));
                            } else {
                                artistList = artistDao.listByGenre(new Genre(null,null));
                            }
                        }
                    }
                } else {
                    // Both queries non-empty searches songs matching the song query within artists
                    // matching the name, with the song query passed first. Only a name searches
                    // top artists. Only a song query searches songs by name. Both empty loads
                    // nothing, which ends in the no-items message.
                    if (mode == 1) {
                        if (!nome.equals("") && !queryLetra.equals("")) {
                            if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                                MusicaDao musicaDao = new MusicaDao(context);
                                musicList = musicaDao.searchByNameAndArtistaName(queryLetra, nome);
                            } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                                MusicaDao musicaDao = new MusicaDao(context);
                                musicLightList = musicaDao.searchByNameAndArtistaName(queryLetra, nome);
                            }
                        } else {
                            if (!nome.equals("")) {
                                if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                                    ArtistDao artistDao = new ArtistDao(context);
                                    artistList = artistDao.searchTopByName(nome, false);
                                } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                                    ArtistDao artistDao = new ArtistDao(context);
                                    artistList = artistDao.searchTopByName(nome, false);
                                }
                            } else {
                                if (!queryLetra.equals("")) {
                                    if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                                        MusicaDao musicaDao = new MusicaDao(context);
                                        musicList = musicaDao.searchByName(queryLetra);
                                    } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                                        MusicaDao musicaDao = new MusicaDao(context);
                                        musicLightList = musicaDao.searchByName(queryLetra);
                                    }
                                }
                            }
                        }
                    }
                }

                if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                    // FULL merges the app.data and app.dao results through AppUtils into rows
                    // typed musica or musica_extra, and artista or artista_extra.
                    musicItemList = AppUtils.buildSortedArtistNav(musicList, musicExtraList, ListingType.musica, ListingType.musica_extra, context);
                    artistItemList = AppUtils.buildArtistNavList(artistList, artistExtraList, ListingType.artista, ListingType.artista_extra, context);
                } else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                    if (musicLightList != null) {
                        musicItemList = new ArrayList<TitleItem>();
                        for (Song m : musicLightList) {
                            // LIGHT builds song rows itself, with the artist name in the display
                            // text, type musica and the song id.
                            musicItemList.add(new TitleItem(7, m.getName(), String.format(context.getString(R.string.nome_artista), m.getArtist().getName()), ListingType.musica, m.getId()));
                        }
                    }
                    if (artistList != null) {
                        artistItemList = new ArrayList<TitleItem>();
                        for (Artist m : artistList) {
                            artistItemList.add(new TitleItem(0, m.getName(), context.getString(R.string.navegacao_artista_maiusculo), ListingType.artista, m.getId()));
                        }
                    }
                }
                // Artist rows come before song rows in the combined list.
                if (artistItemList != null && artistItemList.size() > 0) {
                    list.addAll(artistItemList);

                }
                if (musicItemList != null && musicItemList.size() > 0) {
                    list.addAll(musicItemList);
                }
                // emptyMessage is always set: for zero items, one item, or N items. With 12 items,
                // R.string.itens_encontrados is formatted with 12. The count is taken before
                // spacers are inserted.
                if (list.size() == 0) {
                    emptyMessage = getString(R.string.nenhum_item_encontrado);
                } else if (list.size() == 1) {
                    emptyMessage = getString(R.string.um_item_encontrado);
                } else {
                    emptyMessage = String.format(getString(R.string.itens_encontrados), list.size());
                }
                if (!SubscriptionManager.getInstance().isRecentlyVerified()){
                    if(AppEdition.getInstance().getFlavor() == AccountPlan.GRATUITA){
                        list = AppUtils.insertNullSpacers(list, SettingsStore.getAdItemCount().intValue());
                    }
                }
                // The third adapter flag is set only for a search that produced a FULL song list.
                // musicList stays null in LIGHT, so LIGHT searches pass false.
                if (mode == 1 && musicList!=null) {
                    adapter = new ItemListAdapter(NavegacaoFragment.this, list, true, true, false, NavegacaoFragment.this, getString(R.string.admob_native_navegacao));
                } else {
                    adapter = new ItemListAdapter(NavegacaoFragment.this, list, false, true, false, NavegacaoFragment.this, getString(R.string.admob_native_navegacao));
                }

                // The entry is pushed from the worker thread before onPostExecute runs. A search
                // pushes a null type, which refreshList uses to rerun it through the stored terms.
                setNavigationState(list, position, title, tipo);
                if (mode == 1) {
                    // Keyed by the exact list object just pushed, so refreshList finds it by
                    // identity from the history.
                    searchTerms.put(list, new String[]{nome, queryLetra});
                }
                return adapter;

            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }

            // A null result makes onPostExecute post atualizar_lista, which resets to the root.
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

            try {
                if (progressDialog != null){
                    progressDialog.dismiss();
                }
                if (result != null) {
                    onCifrasLoaded((ItemListAdapter) result, emptyMessage, title, tipo);

                } else {
                    // Posted instead of showing the list, and update() handles it by clearing the
                    // history and rebuilding the root.
                    MessageBus.getInstance().notifyEvent(AppEvent.atualizar_lista);

                }
            } catch (Exception e) {
               log.error(e.getMessage(), e);
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                // The dialog text depends on the mode: loading for mode 0, searching the database
                // for mode 1.
                if (mode==0){
                    progressDialog = ProgressDialog.show(context, getString(R.string.aguarde), getString(R.string.carregando_lista), false);
                }else if (mode==1){
                    progressDialog = ProgressDialog.show(context, getString(R.string.aguarde), getString(R.string.pesquisando_base_dados), false);
                }

            } catch (Exception e) {
              log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Deletes one row's record and everything that points at it, off the main thread. Artists take
     * their songs with them, and each song first loses its repertoire links, favorite and recent
     * entry. Refresh notices are sent at most once each at the end. onPostExecute reports a
     * failure and reloads the current screen.
     */
    public class DeleteItemTask extends AsyncTask<Object, Object, Object> {

        private Integer itemPosition;
        private Context context;
        private ProgressDialog progressDialog;
        private String message;
        private ItemListAdapter adapter;

        private DeleteItemTask(ItemListAdapter adapter, Integer itemPosition, Context context) {
            this.adapter = adapter;
            this.itemPosition = itemPosition;
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object... params) {

            try {
                boolean updateMusic = false;
                boolean updateArtist = false;
                boolean updateRecent = false;
                if (adapter.getItemCount() > 0) {
                    TitleItem item = adapter.getItem(itemPosition);
                    // LIGHT artist: a favorite of the artist is removed first, then each song's
                    // repertoire links, favorite, recent entry and row, then the artist row.
                    if(item.getNavType() == ListingType.artista && AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                        ArtistDao artistDao = new ArtistDao(context);
                        Artist artist = artistDao.findById(item.getCount());
                        FavoriteArtistDao favoriteArtistDao = new FavoriteArtistDao(context);
                        if (favoriteArtistDao.existsForArtist(artist.getId())){
                            LightFavoriteArtist favoriteArtists = favoriteArtistDao.findByArtistId(artist.getId());
                            favoriteArtistDao.delete(favoriteArtists);
                            updateArtist = true;
                        }
                        MusicaDao musicaDao = new MusicaDao(context);
                        RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(context);
                        FavoriteMusicDao favoriteMusicDao = new FavoriteMusicDao(context);
                        RecenteDao recenteDao = new RecenteDao(context);
                        List<Song> musicas = musicaDao.findByArtista(artist);
                        for(Song song : musicas){
                            repertorioMusicaDao.deleteByMusica(song.getId());
                            if(favoriteMusicDao.existsForMusic(song.getId())){
                                LightFavoriteSong favoriteMusics = favoriteMusicDao.findByMusicId(song.getId());
                                favoriteMusicDao.delete(favoriteMusics);
                                updateMusic = true;
                            }
                            LightRecentSong lightRecentSong = recenteDao.findByMusica(song);
                            if(lightRecentSong!=null){
                                recenteDao.delete(lightRecentSong);
                                updateRecent = true;
                            }
                            musicaDao.delete(song);
                        }
                        artistDao.deleteArtist(artist);
                    } else if (item.getNavType() == ListingType.artista && AppEdition.getInstance().getEdition() == Edition.FULL) {
                        ArtistDao artistDao = new ArtistDao(context);
                        Artist artist = artistDao.findById(item.getCount());
                        app.dao.ArtistDao artistDao2 = new app.dao.ArtistDao(context);
                        // The app.dao counterpart is matched by the artist's name, not by id.
                        Artist artistExtra = artistDao2.getArtistByName(artist.getName());
                        if (artistExtra != null){
                            app.dao.FavoriteArtistDao favoriteArtistDao = new app.dao.FavoriteArtistDao(context);
                            if (favoriteArtistDao.exists(artistExtra.getId(), BaseType.extra)){
                                CifraFavoritaArtista favoriteArtist = favoriteArtistDao.findByArtist(artistExtra.getId(), BaseType.extra);
                                favoriteArtistDao.delete(favoriteArtist);
                                updateArtist = true;
                            }
                            app.dao.MusicDao musicDao = new app.dao.MusicDao(context);
                            RepertorioRepository repertorioRepository = new RepertorioRepository(context);
                            app.dao.FavoriteMusicDao favoriteMusicDao = new app.dao.FavoriteMusicDao(context);
                            app.dao.RecentDao recentDao = new app.dao.RecentDao(context);
                            List<Song> musicas = musicDao.findByArtist(artistExtra);
                            for (Song song : musicas){

                                repertorioRepository.deleteByMusica(song.getId(), BaseType.extra);
                                if(favoriteMusicDao.exists(song.getId(), BaseType.extra)){
                                    CifraFavoritaMusica cifraFavoritaMusica = favoriteMusicDao.findByMusic(song.getId(), BaseType.extra);
                                    favoriteMusicDao.delete(cifraFavoritaMusica);
                                    updateMusic = true;
                                }
                                RecentItem recentItem = recentDao.findByMusicAndType(song.getId(), BaseType.extra);
                                if(recentItem!=null){
                                    recentDao.delete(recentItem);
                                    updateRecent = true;
                                }
                                musicDao.delete(song);
                            }
                            artistDao2.deleteArtist(artistExtra);
                        }
                        app.dao.FavoriteArtistDao favoriteArtistDao = new app.dao.FavoriteArtistDao(context);
                        if (favoriteArtistDao.exists(artist.getId(), BaseType.nativa)){
                            CifraFavoritaArtista favoriteArtist = favoriteArtistDao.findByArtist(artist.getId(), BaseType.nativa);
                            favoriteArtistDao.delete(favoriteArtist);
                            updateArtist = true;
                        }
                        RepertorioRepository repertorioRepository = new RepertorioRepository(context);
                        app.dao.FavoriteMusicDao favoriteMusicDao = new app.dao.FavoriteMusicDao(context);
                        app.dao.RecentDao recentDao = new app.dao.RecentDao(context);
                        MusicaDao musicaDao = new MusicaDao(context);
                        List<Song> musicas = musicaDao.findByArtista(artist);
                        for (Song song : musicas){
                            repertorioRepository.deleteByMusica(song.getId(), BaseType.nativa);
                            if(favoriteMusicDao.exists(song.getId(), BaseType.nativa)){
                                CifraFavoritaMusica cifraFavoritaMusica = favoriteMusicDao.findByMusic(song.getId(), BaseType.nativa);
                                favoriteMusicDao.delete(cifraFavoritaMusica);
                                updateMusic = true;
                            }
                            RecentItem recentItem = recentDao.findByMusicAndType(song.getId(), BaseType.nativa);
                            if(recentItem!=null){
                                recentDao.delete(recentItem);
                                updateRecent = true;
                            }
                            musicaDao.delete(song);
                        }
                        artistDao.deleteArtist(artist);
                    } else if (item.getNavType() == ListingType.artista_extra) {
                        app.dao.ArtistDao artistDao2 = new app.dao.ArtistDao(context);
                        Artist artistExtra = artistDao2.getArtistById(item.getCount());
                        app.dao.FavoriteArtistDao favoriteArtistDao = new app.dao.FavoriteArtistDao(context);
                        if (favoriteArtistDao.exists(artistExtra.getId(), BaseType.extra)){
                            CifraFavoritaArtista favoriteArtist = favoriteArtistDao.findByArtist(artistExtra.getId(), BaseType.extra);
                            favoriteArtistDao.delete(favoriteArtist);
                            updateArtist = true;
                        }
                        app.dao.MusicDao musicDao = new app.dao.MusicDao(context);
                        RepertorioRepository repertorioRepository = new RepertorioRepository(context);
                        app.dao.FavoriteMusicDao favoriteMusicDao = new app.dao.FavoriteMusicDao(context);
                        app.dao.RecentDao recentDao = new app.dao.RecentDao(context);
                        List<Song> musicas = musicDao.findByArtist(artistExtra);
                        for (Song song : musicas){
                            repertorioRepository.deleteByMusica(song.getId(), BaseType.extra);
                            if(favoriteMusicDao.exists(song.getId(), BaseType.extra)){
                                CifraFavoritaMusica cifraFavoritaMusica = favoriteMusicDao.findByMusic(song.getId(), BaseType.extra);
                                favoriteMusicDao.delete(cifraFavoritaMusica);
                                updateMusic = true;
                            }
                            RecentItem recentItem = recentDao.findByMusicAndType(song.getId(), BaseType.extra);
                            if(recentItem!=null){
                                recentDao.delete(recentItem);
                                updateRecent = true;
                            }
                            musicDao.delete(song);
                        }
                        artistDao2.deleteArtist(artistExtra);
                    } else if (item.getNavType() == ListingType.musica_extra) {
                        app.dao.MusicDao musicDao = new app.dao.MusicDao(context);
                        RepertorioRepository repertorioRepository = new RepertorioRepository(context);
                        app.dao.FavoriteMusicDao favoriteMusicDao = new app.dao.FavoriteMusicDao(context);
                        app.dao.RecentDao recentDao = new app.dao.RecentDao(context);
                        Song musica = musicDao.findById(item.getCount());
                        if(favoriteMusicDao.exists(musica.getId(), BaseType.extra)){
                            CifraFavoritaMusica cifraFavoritaMusica = favoriteMusicDao.findByMusic(musica.getId(), BaseType.extra);
                            favoriteMusicDao.delete(cifraFavoritaMusica);
                            updateMusic = true;
                        }
                        repertorioRepository.deleteByMusica(musica.getId(), BaseType.extra);
                        RecentItem recentItem = recentDao.findByMusicAndType(musica.getId(), BaseType.extra);
                        if(recentItem!=null){
                            recentDao.delete(recentItem);
                            updateRecent = true;
                        }
                        musicDao.delete(musica);
                    } else if (item.getNavType() == ListingType.musica && AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                        MusicaDao musicaDao = new MusicaDao(context);
                        RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(context);
                        FavoriteMusicDao favoriteMusicDao = new FavoriteMusicDao(context);
                        RecenteDao recenteDao = new RecenteDao(context);
                        Song musica = musicaDao.findById(item.getCount());
                        if(favoriteMusicDao.existsForMusic(musica.getId())){
                            LightFavoriteSong favoriteMusics = favoriteMusicDao.findByMusicId(musica.getId());
                            favoriteMusicDao.delete(favoriteMusics);
                            updateMusic = true;
                        }
                        repertorioMusicaDao.deleteByMusica(musica.getId());
                        LightRecentSong lightRecentSong = recenteDao.findByMusica(musica);
                        if(lightRecentSong!=null){
                            recenteDao.delete(lightRecentSong);
                            updateRecent = true;
                        }
                        musicaDao.delete(musica);
                    } else if (item.getNavType() == ListingType.musica && AppEdition.getInstance().getEdition() == Edition.FULL) {
                        RepertorioRepository repertorioRepository = new RepertorioRepository(context);
                        app.dao.FavoriteMusicDao favoriteMusicDao = new app.dao.FavoriteMusicDao(context);
                        app.dao.RecentDao recentDao = new app.dao.RecentDao(context);
                        MusicaDao musicaDao = new MusicaDao(context);
                        Song musica = musicaDao.findById(item.getCount());
                        repertorioRepository.deleteByMusica(musica.getId(), BaseType.nativa);
                        if(favoriteMusicDao.exists(musica.getId(), BaseType.nativa)){
                            CifraFavoritaMusica cifraFavoritaMusica = favoriteMusicDao.findByMusic(musica.getId(), BaseType.nativa);
                            favoriteMusicDao.delete(cifraFavoritaMusica);
                            updateMusic = true;
                        }
                        RecentItem recentItem = recentDao.findByMusicAndType(musica.getId(), BaseType.nativa);
                        if(recentItem!=null){
                            recentDao.delete(recentItem);
                            updateRecent = true;
                        }
                        musicaDao.delete(musica);
                    }
                }
                // Each flag is set by any deletion of that kind, so one notice covers an artist
                // with many songs.
                if(updateMusic){
                    ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_musicas);
                }
                if(updateArtist){
                    ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);
                }
                if(updateRecent){
                  MessageBus.getInstance().notifyEvent(AppEvent.forcar_refresh_recente);
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                // false makes onPostExecute show the deletion-problem toast. Other row types
                // delete nothing and return true.
                return false;
            }
                return true;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (progressDialog != null){
                progressDialog.dismiss();
            }
            if (Boolean.FALSE.equals(result)) {
                showToast(getString(R.string.problema_excluir_item));
            }
            // The list reloads whatever the result, so rows that were removed disappear.
            refreshList();
        }

        @Override
        protected void onPreExecute() {
            // A non-cancelable dialog stays up until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            message = context.getString(R.string.excluindo);
            progressDialog.setMessage(message);
            progressDialog.setTitle(context.getString(R.string.aguarde));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setMessage(message);
        }
    }

    /**
     * Fetches an artist's chords from the server and stores the songs not yet present.
     * onPreExecute checks the network, resolves the artist name, shows a progress dialog and
     * queues the request. doInBackground waits for update() to deliver chords or an error, then
     * saves them by edition. onPostExecute shows the summary through showUpdateResult.
     */
    public class UpdateArtistTask extends AsyncTask<Object, Object, Object> {

        private Context context;
        private boolean silent;
        private Integer artistId;
        private ListingType tipo;
        /**
         * Names of songs inserted in this run. It stays null when no save reaches the point where
         * it is created.
         */
        private List<String> resultadoAtualizacao;
        /**
         * The artist name resolved in onPreExecute. It is used in the progress text, in the
         * request filter and in the summary.
         */
        private String message;

        private UpdateArtistTask(Context context, Integer artistId, ListingType tipo, boolean silent) {
            this.context = context;
            this.artistId = artistId;
            this.tipo = tipo;
            this.silent = silent;
            // Both static flags are reset here, before execute, so that a chord answer or an error
            // left over from an earlier update cannot end the wait in doInBackground at once. Later,
            // update() clears waitingCifras when volley_cifras_by_artista arrives and sets
            // volleyError on volley_on_error_response or usuario_nao_autenticado; onPreExecute sets
            // volleyError when it sends no request.
            NavegacaoFragment.waitingCifras = true;
            NavegacaoFragment.volleyError = false;
            // This assigns the fragment's static dialog, since the task declares none, so
            // onPreExecute always finds it null and builds a new one.
            progressDialog = null;
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                // Waits until the server answers with the artist's chords or reports an error.
                while (waitingCifras) {
                    if (volleyError) {
                        break;
                    }
                    try {
                        // The loop polls every 50 ms. It ends when update() delivers the chords
                        // or flags an error, or at once when onPreExecute sent no request.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                       log.error(e.getMessage(), e);
                    }
                }
                // An error or a skipped request returns null, and onPostExecute then reports that
                // songs could not be fetched.
                if (volleyError) {
                    return null;
                }
                if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                    return saveCifrasLight(cifras);

                } else if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                    return saveCifrasFull(cifras);
                }
                return null;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return null;
            }
        }

        /**
         * FULL save: the artist, letter and genre come from the first chord. The genre is found or
         * saved in app.dao, and the artist is found or inserted there with access count 0. New
         * songs always go to app.dao, typed download, with their chord. A null or empty chord list
         * returns null.
         */
        private List<String> saveCifrasFull(List<Cifra> cifras) {
            if (cifras == null) {
                return null;
            }
            try {
                if (cifras.size() == 0) {
                    return null;
                }
                ArtistDao artistDao = new ArtistDao(context);
                app.dao.ArtistDao artistDao2 = new app.dao.ArtistDao(context);
                app.dao.MusicDao musicaDao = new app.dao.MusicDao(context);
                app.dao.GenreDao genreDao = new app.dao.GenreDao(context);
                String nomeArtista = cifras.get(0).getMusica().getArtista().getNome();
                String letraArtista = cifras.get(0).getMusica().getArtista().getLetra();
                String nomeGenero = null;
                if (cifras.get(0).getMusica().getArtista().getGenero() == null) {
                    nomeGenero = null;
                } else {
                    nomeGenero = cifras.get(0).getMusica().getArtista().getGenero().getNome();
                }

                resultadoAtualizacao = new ArrayList<String>();
                artistDao.findByName(nomeArtista);
                Artist artistExtra = artistDao2.getArtistByName(nomeArtista);
                Genre genero = null;
                if (nomeGenero != null) {
                    genero = genreDao.findByName(nomeGenero);
                    if (genero == null) {
                        genero = new Genre(null, nomeGenero);
                        genreDao.save(genero);
                    }
                }
                if (artistExtra == null) {
                    artistExtra =  new Artist();
                    artistExtra.setName(nomeArtista);
                    artistExtra.setLetter(letraArtista);
                    artistExtra.setGenre(genero);
                    artistExtra.setAccessCount(0);
                    artistDao2.insertArtist(artistExtra);
                }
                new MusicaDao(context);
                // Chords are grouped by AppUtils, and each group advances the progress bar by one
                // step, so the maximum is the number of groups.
                List<List<Cifra>> retorno = AppUtils.groupCifrasByArtist(cifras);
                // Existing song names for the artist come from AppUtils by artist name, and a name
                // in this list is skipped.
                List<String> nomesMusicas = AppUtils.mergeChordLists(nomeArtista, context);
                progressDialog.setMax(retorno.size());
                int index = 0;
                for (int i = 0; i < retorno.size(); i++) {
                    index += 1;
                    progressDialog.setProgress(index);
                    List<Cifra> cifras2 = retorno.get(i);
                    for (int i2 = 0; i2 < cifras2.size(); i2++) {
                        Cifra cifra = cifras2.get(i2);
                        String nomeMusicaFinal = cifra.getMusica().getNome();
                        // Within a group of several chords, each name gets the versao_hifen_base
                        // format with its 1-based index. For example, two chords for "Song" give
                        // names formatted with 1 and 2, while a lone chord keeps "Song".
                        if (cifras2.size() > 1) {
                            nomeMusicaFinal = String.format(getString(R.string.versao_hifen_base), nomeMusicaFinal, i2 + 1);
                        }
                        if (!nomesMusicas.contains(nomeMusicaFinal)) {
                            Song musica = new Song();
                            musica.setArtist(artistExtra);
                            musica.setName(nomeMusicaFinal);
                            musica.setType(SaveAction.download);
                            musicaDao.insert(musica);
                            app.dao.ChordDao chordDao = new app.dao.ChordDao(context);
                            // The chord is saved after the song insert, carrying its tuning, capo,
                            // key and text.
                            Chord chord = new Chord(null, musica, cifra.getAfinacao(), cifra.getCapo(), cifra.getTom(), cifra.getCifra());
                            chordDao.saveChord(chord);
                            resultadoAtualizacao.add(nomeMusicaFinal);
                        }
                    }
                }
                return resultadoAtualizacao;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                AppUtils.showToast(getString(R.string.problema_armazenar_musicas), context);
                return null;
            }
        }

        /**
         * LIGHT save: the same flow in app.data. A missing genre is inserted. A missing artist is
         * inserted, or an existing one gets the genre when it is known. Existing names come from
         * the artist's stored songs. A null or empty chord list returns null.
         */
        private List<String> saveCifrasLight(List<Cifra> cifras) {
            if (cifras == null) {
                return null;
            }
            try {

                if (cifras.size() == 0) {
                    return null;
                }
                progressDialog.setMax(cifras.size());
                resultadoAtualizacao = new ArrayList<String>();
                int index = 0;
                ArtistDao artistDao = new ArtistDao(context);

                String nomeArtista = cifras.get(0).getMusica().getArtista().getNome();
                String letraArtista = cifras.get(0).getMusica().getArtista().getLetra();
                String nomeGenero = null;
                if (cifras.get(0).getMusica().getArtista().getGenero() == null) {
                    nomeGenero = null;
                } else {
                    nomeGenero = cifras.get(0).getMusica().getArtista().getGenero().getNome();
                }

                Genre genero = null;
                if (nomeGenero != null) {
                    GenreDao generoDao = new GenreDao(context);
                    genero = generoDao.findByName(nomeGenero);
                    if (genero == null) {
                        genero = new Genre(null, nomeGenero);
                        generoDao.insert(genero);
                    }
                }

                Artist artist = artistDao.findByName(nomeArtista);
                if (artist == null) {
                    artist = new Artist();
                    artist.setName(nomeArtista);
                    artist.setLetter(letraArtista);
                    artist.setGenre(genero);
                    artistDao.insertArtist(artist);
                } else {
                    // An existing artist keeps its genre when the server sends none.
                    if (genero != null) {
                        artist.setGenre(genero);
                        artistDao.updateArtist(artist);
                    }
                }
                MusicaDao musicaDao = new MusicaDao(context);
                List<String> nomesMusicas = musicaDao.findNamesByArtista(artist);
                List<List<Cifra>> retorno = AppUtils.groupCifrasByArtist(cifras);
                progressDialog.setMax(retorno.size());
                for (int i = 0; i < retorno.size(); i++) {
                    index += 1;
                    progressDialog.setProgress(index);
                    List<Cifra> cifras2 = retorno.get(i);

                    for (int i2 = 0; i2 < cifras2.size(); i2++) {
                        Cifra cifra = cifras2.get(i2);
                        String nomeMusicaFinal = cifra.getMusica().getNome();
                        if (cifras2.size() > 1) {
                            nomeMusicaFinal = String.format(getString(R.string.versao_hifen_base), nomeMusicaFinal, i2 + 1);
                        }
                        if (!nomesMusicas.contains(nomeMusicaFinal)) {
                            Song musica = new Song();
                            musica.setArtist(artist);
                            musica.setName(nomeMusicaFinal);
                            musica.setType(SaveAction.download);
                            musicaDao.insert(musica);

                            ChordDao chordDao = new ChordDao(context);
                            Chord chord =new Chord(null, musica, cifra.getAfinacao(), cifra.getCapo(), cifra.getTom(), cifra.getCifra());
                            chordDao.saveChord(chord);
                            resultadoAtualizacao.add(nomeMusicaFinal);
                        }
                    }
                }
                return resultadoAtualizacao;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                AppUtils.showToast(getString(R.string.problema_armazenar_musicas), context);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // The dialog is dismissed and nulled so a later task starts without one.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The summary reads the field, not the result argument, and receives the resolved
            // artist name as the artist.
            showUpdateResult(resultadoAtualizacao, message, silent);

        }

        /**
         * Runs on the main thread before doInBackground. With no network it shows a notice, sets
         * volleyError and sends nothing, so the wait ends at once. Otherwise it resolves the
         * artist name by edition and type, shows a horizontal progress dialog with maximum 0, and
         * queues the request.
         */
        @Override
        protected void onPreExecute() {
            try {
                if (!AppUtils.isNetworkAvailable(context)) {
                    AlertDialog.Builder dialogoAviso = new AlertDialog.Builder(context);
                    dialogoAviso.setIcon(R.drawable.icon48x48);
                    dialogoAviso.setTitle(getString(R.string.sem_conexao));
                    dialogoAviso.setMessage(getString(R.string.verifique_conexao)).setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    dialogoAviso.show();
                    volleyError = true;
                    return;
                }

            } catch (Exception e) {
               log.error(e.getMessage(), e);
            }
            if (progressDialog == null) {
                try {
                    // LIGHT reads the name from app.data by id, whatever the type. FULL uses
                    // app.data for artista and musica, and app.dao for the two extra types.
                    if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
                        ArtistDao artistDatabase = new ArtistDao(context);
                        Artist artist = artistDatabase.findById(artistId);
                        message = artist.getName();
                    } else if (AppEdition.getInstance().getEdition() == Edition.FULL) {
                        if (tipo == ListingType.artista) {
                            ArtistDao artistDatabase = new ArtistDao(context);
                            Artist artist = artistDatabase.findById(artistId);
                            message = artist.getName();
                        }else if(tipo == ListingType.artista_extra){
                            app.dao.ArtistDao artistDao2 = new app.dao.ArtistDao(context);
                            Artist artist = artistDao2.getArtistById(artistId);
                            message = artist.getName();
                        }else if (tipo == ListingType.musica) {
                            ArtistDao artistDatabase = new ArtistDao(context);
                            Artist artist = artistDatabase.findById(artistId);
                            message = artist.getName();
                        }else if (tipo == ListingType.musica_extra) {
                            app.dao.ArtistDao artistDao2 = new app.dao.ArtistDao(context);
                            Artist artist = artistDao2.getArtistById(artistId);
                            message = artist.getName();
                        }
                    }
                    if (progressDialog != null){
                        progressDialog.dismiss();
                    }
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(String.format(getString(R.string.atualizando_artista), message));
                    progressDialog.setTitle(getString(R.string.aguarde));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCancelable(false);
                    progressDialog.setMax(0);
                    progressDialog.show();
                    // The request carries the user token and the artist name. The answer arrives
                    // through MessageBus as volley_cifras_by_artista or an error event.
                    TokenFiltro tokenFiltro = new TokenFiltro(Auth.getInstance().getTokenUsuario(), message);
                    ControlaVolley.getInstance().enqueueCifrasByNomeArtista(tokenFiltro, context);
                } catch (Exception e) {
                   log.error(e.getMessage(), e);
                   // A failure here sets the error flag, so doInBackground does not wait for an
                   // answer that was never requested.
                   volleyError = true;
                }


            }


        }

    }

    /**
     * Carries the row position from showDeleteDialog and maps the chosen option to an action.
     */
    private class DeleteOptionsListener implements DialogInterface.OnClickListener {

        private NavegacaoFragment navegacaoFragment;
        private int position;

        private DeleteOptionsListener(NavegacaoFragment navegacaoFragment, int position) {
            this.navegacaoFragment = navegacaoFragment;
            this.position = position;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                dialog.dismiss();

                if (which == 0) {
                    // Option 0 deletes only this row.
                    navegacaoFragment.deleteItem(position);
                } else if (which == 1) {
                    // Option 1 shows the delete bar on the UI thread and puts the adapter in
                    // selection mode. The bar's buttons then delete the selected items or cancel.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deleteLayout.setVisibility(View.VISIBLE);
                        }
                    });
                    adapter.setSelectionMode(true);


                } else if (which == 2) {
                    // Option 2 deletes every item in the current adapter through DeleteItemsTask.
                    DeleteItemsTask deleteItemsTask = new DeleteItemsTask(getContext(), adapter.getItems());
                    deleteItemsTask.execute(null, null, null);

                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

}
