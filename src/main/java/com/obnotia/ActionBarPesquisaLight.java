/*
 * Search screen that queries songs and artists by name and lists the matches, artists first and
 * then songs. Each keystroke or submit in the action bar SearchView hides the result views, shows
 * the loading panel and calls filterResults, which builds a new adapter and reveals the list
 * again. Row callbacks look the row up again through the current adapter and then favorite it,
 * open the chord editor, open the song screen, or send the artist id over MessageBus and close.
 * The search listeners use views found in onCreate, and they only exist once onCreateOptionsMenu
 * has run. All messages go through one shared Toast.
 */
package com.obnotia;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.ItemListAdapter;
import com.gardetix.modelo.ItemViewHolder;
import com.gardetix.modelo.TitleItem;
import com.gardetix.modelo.ValueNotifier;
import com.cydetro.R;

import app.data.ArtistDao;
import app.data.ChordDao;
import app.data.FavoriteArtistDao;
import app.data.FavoriteMusicDao;
import app.data.MusicaDao;

import app.model.Artist;
import app.model.LightFavoriteArtist;
import app.model.LightFavoriteSong;
import app.model.Chord;
import app.model.Song;

import app.cifras.BaseType;
import app.cifras.AppEvent;
import app.cifras.ListingType;
import app.cifras.RefreshType;

import app.listener.ChordEditor;
import app.listener.ItemClickListener;

import app.util.AppUtils;
import app.util.SessionHolder;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ActionBarPesquisaLight extends AppCompatActivity
        implements ChordEditor, ItemClickListener {
    /**
     * Rebuilt on every filterResults call with artist rows first, so for 2 artists and 3 songs,
     * positions 0-1 are artists and 2-4 are songs.
     */
    public List<TitleItem> items;
    private RecyclerView recyclerView;
    private TextView resultText;
    private ImageView dividerImage;
    private FrameLayout listContainer;
    private Integer selectedPosition;
    private SearchView searchView;
    private RelativeLayout loadingPanel;
    /**
     * Static, so every instance of this activity shares one Toast; it is built lazily from the
     * application context in showToast.
     */
    private static Toast toast;

    protected final Logger logger = Logger.getLogger(ActionBarPesquisaLight.class);

    /**
     * Shows a blocking progress dialog, runs both DAO name searches, turns the results into
     * TitleItem rows and installs a new adapter. It then shows a count toast and makes the result
     * views visible. If anything throws, the error is only logged and the views stay as the caller
     * left them, hidden with the loading panel visible. The finally block dismisses the dialog on
     * both paths.
     */
    private void filterResults(String query) {
        Dialog progressDialog = null;
        try {
            //show loading dialog
            progressDialog = ProgressDialog.show(ActionBarPesquisaLight.this, getString(R.string.aguarde), getString(R.string.filtrando_dados), false);

            // A new list per call, so the adapter from the previous search keeps its own list and
            // is simply replaced.
            this.items = new ArrayList<TitleItem>();
            // Pega as musicas e os cantores do banco de dados
            ItemListAdapter itemListAdapter;
            MusicaDao musicaDao = new MusicaDao(ActionBarPesquisaLight.this);
            ArtistDao artistDao = new ArtistDao(ActionBarPesquisaLight.this);
            List<Song> musicas = musicaDao.searchByName(query);
            List<Artist> artistas = artistDao.searchTopByName(query, false);
            List<TitleItem> titleItems = AppUtils.toNavItemsFromSongList(musicas, ListingType.musica_pesquisa, ActionBarPesquisaLight.this);
            List<TitleItem> titleArtistas = AppUtils.toNavItemsFromArtistList(artistas, ListingType.artista_pesquisa, ActionBarPesquisaLight.this);

            // Null or empty conversions are skipped, so a search with no artists yields only song
            // rows.
            if (titleArtistas != null && titleArtistas.size() > 0) {
                items.addAll(titleArtistas);
            }

            if (titleItems != null && titleItems.size() > 0) {
                items.addAll(titleItems);
            }

            itemListAdapter = new ItemListAdapter(ActionBarPesquisaLight.this, items, true, true, false,
                    this, getString(R.string.admob_native_navegacao));

            recyclerView.setAdapter(itemListAdapter);

            // For 0 rows this picks the "none found" text, for 1 the singular text, and for 7 it
            // formats itens_encontrados with 7.
            String text;
            if (items.size() == 0) {
                text = getString(R.string.nenhum_item_encontrado_base);
            } else if (items.size() == 1) {
                text = getString(R.string.um_item_encontrado);
            } else {
                text = String.format(getString(R.string.itens_encontrados), items.size());
            }
            showToast(text);
            // Reverses the hiding done by the query listeners; reached only when no exception was
            // thrown above.
            resultText.setVisibility(View.VISIBLE);
            dividerImage.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.VISIBLE);
            loadingPanel.setVisibility(View.GONE);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Only ACTION_SEARCH intents are examined; any other action is ignored.
     */
    private void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
        }
    }

    /**
     * Takes the SearchView from the menu item, opens it expanded, and attaches the listeners that
     * drive filterResults. Any failure is logged and leaves the view without listeners.
     */
    private void setupSearchView(MenuItem searchItem, SearchManager searchManager) {
        try {
            this.searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

            searchView.setIconifiedByDefault(true);
            searchView.setSubmitButtonEnabled(true);
            // Iconified by default, but forced open here, so the field is already expanded when
            // the menu is first shown.
            searchView.setIconified(false);

            int lImeOptions = searchView.getImeOptions();

            // OR-ing keeps the existing IME options and adds the search action key, plus flags
            // that keep the keyboard from using the fullscreen extract editor.
            searchView.setImeOptions(
                    lImeOptions
                            | EditorInfo.IME_ACTION_SEARCH
                            | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                            | EditorInfo.IME_FLAG_NO_FULLSCREEN
            );

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Returning false leaves the normal close handling to SearchView.
                    return false;
                }
            });

            // Both callbacks run a full database search, so each character typed queries the DAOs
            // again. Returning false leaves the default handling to SearchView.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    resultText.setVisibility(View.GONE);
                    dividerImage.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    listContainer.setVisibility(View.GONE);
                    loadingPanel.setVisibility(View.VISIBLE);
                    filterResults(query);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    resultText.setVisibility(View.GONE);
                    dividerImage.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    listContainer.setVisibility(View.GONE);
                    loadingPanel.setVisibility(View.VISIBLE);
                    // Typing cancels the count toast of the previous search before the next one is
                    // shown.
                    cancelToast();
                    filterResults(newText);
                    return false;
                }
            });
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * Acts only when the adapter has rows; artist rows and song rows are handled separately, and
     * any other row type does nothing. The row's count value is used as the lookup key. An
     * existing favorite only produces a toast; otherwise the favorite is inserted and a refresh
     * type is published. Any exception, for example from a song that findById cannot find, ends in
     * the failure toast and a log entry.
     */
    public void favoriteItem(Integer position) {
        try {
            ItemListAdapter adapter = (ItemListAdapter) recyclerView.getAdapter();
            if (adapter.getItemCount() > 0) {
                TitleItem item = adapter.getItem(position);
                String msg;
                if (item.getNavType() == ListingType.artista_pesquisa) {
                    ArtistDao artistDao = new ArtistDao(this);
                    Artist artista = artistDao.findByName(item.getTitle());
                    FavoriteArtistDao favoriteArtistDao = new FavoriteArtistDao(this);
                    if (favoriteArtistDao.existsForArtist(item.getCount())) {
                        msg = getString(R.string.artista_cadastrado_favorito);
                        showToast(msg);
                    } else {
                        // The artist stored here is the one looked up by the row title, not by the
                        // key used in the existence check above.
                        LightFavoriteArtist entity = new LightFavoriteArtist(null, artista);
                        favoriteArtistDao.insert(entity);
                        // Publishes forcar_refresh_artista on the ValueNotifier singleton so
                        // observers can reload artist favorites.
                        ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);

                        msg = getString(R.string.artista_favoritado);

                        showToast(msg);
                    }
                } else if (item.getNavType() == ListingType.musica_pesquisa) {
                    FavoriteMusicDao favMusicaDao = new FavoriteMusicDao(this);
                    LightFavoriteSong itemBD = new LightFavoriteSong();
                    MusicaDao musicaDao = new MusicaDao(this);
                    Song musica = musicaDao.findById(item.getCount());

                    // If findById returns null this throws, which lands in the catch block and
                    // shows the failure toast.
                    if (favMusicaDao.existsForMusic(musica.getId())) {
                        msg = getString(R.string.musica_cadastrada_favorita);
                        showToast(msg);
                    } else {
                        itemBD.setSong(musica);
                        itemBD.setArtist(musica.getArtist());
                        favMusicaDao.insert(itemBD);

                        ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_musicas);
                        msg = getString(R.string.musica_favoritada);

                        showToast(msg);
                    }
                }
            }
        } catch (Exception ex) {
            String msg = getString(R.string.problema_armazenar_favorito);
            showToast(msg);
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Favorites the artist of a song row; rows of any other type are ignored. The duplicate check
     * and the insert both use the artist attached to the song loaded by the row's count value.
     */
    public void favoriteArtistFromSong(Integer position) {
        try {
            ItemListAdapter adapter = (ItemListAdapter) recyclerView.getAdapter();
            if (adapter.getItemCount() > 0) {
                TitleItem item = adapter.getItem(position);
                if (item.getNavType() == ListingType.musica_pesquisa) {
                    FavoriteArtistDao favoriteArtistDao = new FavoriteArtistDao(this);

                    MusicaDao musicaDao = new MusicaDao(this);
                    Song musica = musicaDao.findById(item.getCount());

                    if (favoriteArtistDao.existsForArtist(musica.getArtist().getId())) {
                        String msg = getString(R.string.artista_cadastrado_favorito);
                        showToast(msg);
                    } else {
                        LightFavoriteArtist entity = new LightFavoriteArtist(null, musica.getArtist());
                        favoriteArtistDao.insert(entity);

                        ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);
                        String msg = getString(R.string.artista_favoritado);
                        showToast(msg);
                    }
                }
            }
        } catch (Exception ex) {
            String msg = getString(R.string.problema_armazenar_favorito);
            showToast(msg);
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Reuses the single Toast: it is created on the first call, then each call replaces the text,
     * resets the long duration, centers it vertically and shows it again.
     */
    public void showToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        }
        toast.setText(msg);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * Rebuilds a view holder over the clicked row and reads the type, id and title from its text
     * views, not from the adapter. A non-numeric id text makes parseInt throw, and that is only
     * logged. The position argument is not consulted.
     */
    @Override
    public void onItemClick(View view, int position) {
        try {
            ItemViewHolder holder = new ItemViewHolder(view);

            ListingType navType = AppUtils.getNavTypeByName(holder.getTypeView().getText().toString());
            if (navType == ListingType.artista_pesquisa) {
                MessageBus notifier = MessageBus.getInstance();
                List<Object> params = new ArrayList<Object>();
                // The message parameters are ordered: the artist id first, then the plain artista
                // listing type.
                params.add(Integer.parseInt(holder.getIdView().getText().toString()));
                params.add(ListingType.artista);

                //Envia uma notificacao com o codigo do artista selecionado e o tipo de navegacao.
                notifier.notifyEventWithList(AppEvent.carregar_musica_artista, params);
                // Closes the search screen once the event is posted, leaving the receiver to load
                // that artist's songs.
                finish();
            } else if (navType == ListingType.musica_pesquisa) {
                showToast(getString(R.string.carregando_musica));
                // The target activity class comes from the current session, so it depends on
                // SessionHolder having been set earlier.
                Intent intent = new Intent(this, SessionHolder.getInstance().getSession().getSongActivityClass());

                intent.putExtra("codigoMusica", Integer.parseInt(holder.getIdView().getText().toString()));
                intent.putExtra("nomeMusica", holder.getTitleView().getText().toString());

                // Sends the enum ordinal, so reordering BaseType changes the value the receiver
                // reads.
                intent.putExtra("tipoBase", BaseType.nativa.ordinal());
                // CLEAR_TOP reuses an existing instance of the song activity in the task and
                // removes the activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Hides the status bar, sets up the action bar with an up button, wires the list divider,
     * loads the bold result font and hides every result view until the first search. An exception
     * here is logged, which can leave view fields null for the later listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // ocultar status bar
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.layout_pesquisar);
            // Configure the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.pesquisar));
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            handleSearchIntent(getIntent());

            recyclerView = findViewById(R.id.recyclerView);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.line_divider));
            recyclerView.addItemDecoration(dividerItemDecoration);

            listContainer = findViewById(R.id.relativeLayoutList);
            dividerImage = findViewById(R.id.imageViewLinha);
            resultText = findViewById(R.id.textViewResultado);
            // The font is read from assets each time the activity is created.
            Typeface SanF = Typeface.createFromAsset(getAssets(), "fonts/san_francisco.otf");
            resultText.setTypeface(SanF, android.graphics.Typeface.BOLD);
            loadingPanel = findViewById(R.id.loadingPanel);
            resultText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            listContainer.setVisibility(View.GONE);
            loadingPanel.setVisibility(View.GONE);
            dividerImage.setVisibility(View.GONE);

            // Starts the selection at the first row.
            this.selectedPosition = 0;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * The search view, and so every search listener, is created here after the menu is inflated,
     * not in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_actionbar_pesquisar, menu);

            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            MenuItem searchItem = menu.findItem(R.id.action_pesquisa);
            setupSearchView(searchItem, searchManager);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button closes this screen instead of navigating to a declared parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles song rows only. It loads the song by the row's count value and, if found, its chord,
     * then opens the session's chord activity with whatever data exists. A missing song sends
     * codigoMusica 0 and no artist or name extras. A missing chord omits tuning, key, capo and
     * text. An empty adapter makes getItem fail, and that is only logged.
     */
    @Override
    public void editChord(int position) {
        try {
            ItemListAdapter adapter = (ItemListAdapter) recyclerView.getAdapter();
            TitleItem item = adapter.getItem(position);
            MusicaDao musicaDao = new MusicaDao(this);
            if (item.getNavType() == ListingType.musica_pesquisa) {
                Song musica = musicaDao.findById(item.getCount());
                ChordDao cifraDao = new ChordDao(this);
                // With no song there is no chord to load, so both stay null.
                Chord cifra = musica != null ? cifraDao.loadChord(musica) : null;

                Intent intent = new Intent(this, SessionHolder.getInstance().getSession().getChordActivityClass());

                if (musica != null) {
                    intent.putExtra("codigoMusica", musica.getId());
                } else {
                    intent.putExtra("codigoMusica", 0);
                }

                if (musica != null) {
                    intent.putExtra("nomeArtista", musica.getArtist().getName());
                    intent.putExtra("letraArtista", musica.getArtist().getLetter());
                    intent.putExtra("nomeMusica", musica.getName());
                }
                intent.putExtra("tipoBase", BaseType.nativa.ordinal());
               // Genre is optional on the artist, so nomeGenero is sent only when one is set.
               if (musica != null && musica.getArtist().getGenre() != null) {
                    intent.putExtra("nomeGenero", musica.getArtist().getGenre().getName());
                }
                if (cifra != null) {
                    intent.putExtra("afinacao", cifra.getTuning());
                    intent.putExtra("tom", cifra.getKey());
                    intent.putExtra("capo", cifra.getCapo());
                    intent.putExtra("cifra", cifra.getText());
                }
                // Request code 0 identifies this launch in any returned result.
                startActivityForResult(intent, 0);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

}
