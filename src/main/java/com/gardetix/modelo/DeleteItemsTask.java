/*
 * Deletes artists and songs picked from a list on a background thread, along with their favorite,
 * repertoire and recent entries, while a horizontal progress dialog counts the items. onPreExecute
 * builds the dialog on the UI thread. doInBackground walks the items and chooses a branch by each
 * item's navigation type and, for native artists and songs, by the edition from AppEdition. After
 * the loop it sends at most one refresh of each kind through ValueNotifier and MessageBus.
 * onPostExecute closes the dialog and always announces atualizar_exibicao_atual.
 */
package com.gardetix.modelo;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import app.cifras.AppEvent;
import app.cifras.Edition;
import app.cifras.ListingType;
import app.cifras.BaseType;
import app.cifras.RefreshType;
import app.dao.ArtistDao;
import app.dao.FavoriteArtistDao;
import app.dao.FavoriteMusicDao;
import app.dao.MusicDao;
import app.dao.RecentDao;
import app.dao.RepertorioRepository;
import app.data.MusicaDao;
import app.data.RecenteDao;
import app.data.RepertorioMusicaDao;
import app.model.RecentItem;
import app.model.Artist;
import app.model.LightRecentSong;
import app.model.Song;
import app.util.AppUtils;

import com.cydetro.R;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * No parameters or progress values are passed through AsyncTask. The result is a Boolean telling
 * whether the loop finished without an exception.
 */
public class DeleteItemsTask extends AsyncTask<Object, Object, Object> {
    protected static final Logger logger = Logger.getLogger(DeleteItemsTask.class);
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Null entries are allowed and skipped. For each non-null item, getCount is used as the
     * database id of the artist or song.
     */
    private List<TitleItem> items;

    public DeleteItemsTask(Context context, List<TitleItem>  items) {
        this.context = context;
        this.items = items;
        // Stays null until onPreExecute creates the dialog.
        this.progressDialog = null;
    }

    @Override
    protected Object doInBackground(Object... objects) {
        // These flags decide which refresh notices go out once, after the loop. Items only set
        // them, so one item's removal is still announced after later items that had nothing.
        boolean removerRecente = false;
        boolean recarregarRepertorio = false;
        boolean recarregarListaMusicas = false;

        try {
            for(int i = 0 ; i < items.size();i++) {
                TitleItem item = items.get(i);
                // a null row is a list's ad slot
                if (item == null) {
                    continue;
                }

                // Light edition: the artist exists only in the light tables. Its favorite is
                // removed first. Then, for each of its songs, the repertoire link, favorite and
                // recent entry go before the song itself. The artist row is deleted last.
                if((item.getNavType() == ListingType.artista) && (AppEdition.getInstance2().getEdition() == Edition.LIGHT)) {
                    //light edition
                    app.data.ArtistDao artistaDao = new app.data.ArtistDao(context);
                    // If the id is not found, artista is null and the next line throws. The catch
                    // below then ends the whole run, and items already processed stay deleted.
                    Artist artista = artistaDao.findById(item.getCount());

                    app.data.FavoriteArtistDao favoritoArtistaDao = new app.data.FavoriteArtistDao(context);
                    if (favoritoArtistaDao.existsForArtist(artista.getId())) {
                        favoritoArtistaDao.delete(favoritoArtistaDao.findByArtistId(artista.getId()));
                        recarregarRepertorio = true;
                    }

                    MusicaDao musicaDao = new MusicaDao(context);
                    RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(context);
                    app.data.FavoriteMusicDao favoritoMusicaDao = new app.data.FavoriteMusicDao(context);
                    RecenteDao recenteDao = new RecenteDao(context);

                    List<Song> musicas = musicaDao.findByArtista(artista);
                    for (Song musica : musicas) {
                        // Repertoire links are removed without a check and raise no flag. Only
                        // favorite and recent removals set refresh flags.
                        repertorioMusicaDao.deleteByMusica(musica.getId());

                        if (favoritoMusicaDao.existsForMusic(musica.getId())) {
                            favoritoMusicaDao.delete(favoritoMusicaDao.findByMusicId(musica.getId()));
                            recarregarListaMusicas = true;
                        }

                        LightRecentSong liteRec = recenteDao.findByMusica(musica);
                        if (liteRec != null) {
                            recenteDao.delete(liteRec);
                            removerRecente = true;
                        }
                        musicaDao.delete(musica);

                    }
                    artistaDao.deleteArtist(artista);
                }
                else if((item.getNavType() == ListingType.artista)  && (AppEdition.getInstance2().getEdition() == Edition.FULL)) {
                    //full edition
                    app.data.ArtistDao artistaDao = new app.data.ArtistDao(context);
                    Artist artistaLight = artistaDao.findById(item.getCount());
                    ArtistDao artistaDao2 = new ArtistDao(context);
                    // The item's id refers to the native table, so the extra artist is located by
                    // the native artist's name instead.
                    Artist artista = artistaDao2.getArtistByName(artistaLight.getName());

                    // With no extra artist of that name, the extra side is skipped. The native side
                    // below still runs.
                    if(artista != null) {
                        FavoriteArtistDao favoritoArtistaDao = new FavoriteArtistDao(context);
                        if (favoritoArtistaDao.exists(artista.getId(), BaseType.extra)) {
                            favoritoArtistaDao.delete(favoritoArtistaDao.findByArtist(artista.getId(), BaseType.extra));
                            recarregarRepertorio = true;
                        }

                        MusicDao musicaDao = new MusicDao(context);
                        RepertorioRepository repertorioMusicaDao = new RepertorioRepository(context);
                        FavoriteMusicDao favoritoMusicaDao = new FavoriteMusicDao(context);
                        RecentDao recenteDao = new RecentDao(context);

                        List<Song> musicas = musicaDao.findByArtist(artista);
                        for (Song musica : musicas) {
                            repertorioMusicaDao.deleteByMusica(musica.getId(), BaseType.extra);

                            if (favoritoMusicaDao.exists(musica.getId(), BaseType.extra)) {
                                favoritoMusicaDao.delete(favoritoMusicaDao.findByMusic(musica.getId(), BaseType.extra));
                                recarregarListaMusicas = true;
                            }

                            RecentItem recente = recenteDao.findByMusicAndType(musica.getId(), BaseType.extra);
                            if (recente != null) {
                                recenteDao.delete(recente);
                                removerRecente = true;
                            }
                            musicaDao.delete(musica);
                        }
                        artistaDao2.deleteArtist(artista);
                    }


                    // Native side: the same clean-up with BaseType.nativa. MusicaDao lists and
                    // deletes the songs, while the typed DAOs remove favorites, repertoire links
                    // and recents.
                    FavoriteArtistDao favoritoArtistaDao = new FavoriteArtistDao(context);
                    if (favoritoArtistaDao.exists(artistaLight.getId(), BaseType.nativa)) {
                        favoritoArtistaDao.delete(favoritoArtistaDao.findByArtist(artistaLight.getId(),BaseType.nativa));
                        recarregarRepertorio = true;
                    }

                    RepertorioRepository repertorioMusicaDao = new RepertorioRepository(context);
                    FavoriteMusicDao favoritoMusicaDao = new FavoriteMusicDao(context);
                    RecentDao recenteDao = new RecentDao(context);

                    MusicaDao musicaDao = new MusicaDao(context);
                    List<Song> musicas = musicaDao.findByArtista(artistaLight);
                    for (Song musica : musicas) {
                        repertorioMusicaDao.deleteByMusica(musica.getId(),BaseType.nativa);

                        if (favoritoMusicaDao.exists(musica.getId(),BaseType.nativa)) {
                            favoritoMusicaDao.delete(favoritoMusicaDao.findByMusic(musica.getId(),BaseType.nativa));
                            recarregarListaMusicas = true;
                        }

                        RecentItem recente = recenteDao.findByMusicAndType(musica.getId(),BaseType.nativa);
                        if (recente != null) {
                            recenteDao.delete(recente);
                            removerRecente = true;
                        }
                        musicaDao.delete(musica);

                    }
                    artistaDao.deleteArtist(artistaLight);
                }
                else if (item.getNavType() == ListingType.artista_extra) {
                    ArtistDao artistaDao = new ArtistDao(context);
                    Artist artista = artistaDao.getArtistById(item.getCount());

                    FavoriteArtistDao favoritoArtistaDao = new FavoriteArtistDao(context);
                    if (favoritoArtistaDao.exists(artista.getId(),BaseType.extra)) {
                        favoritoArtistaDao.delete(favoritoArtistaDao.findByArtist(artista.getId(),BaseType.extra));
                        recarregarRepertorio = true;
                    }


                    MusicDao musicaDao = new MusicDao(context);
                    RepertorioRepository repertorioMusicaDao = new RepertorioRepository(context);
                    FavoriteMusicDao favoritoMusicaDao = new FavoriteMusicDao(context);

                    RecentDao recenteDao = new RecentDao(context);

                    List<Song> musicas = musicaDao.findByArtist(artista);
                    for (Song musica : musicas) {
                        repertorioMusicaDao.deleteByMusica(musica.getId(),BaseType.extra);

                        if (favoritoMusicaDao.exists(musica.getId(),BaseType.extra)) {
                            favoritoMusicaDao.delete(favoritoMusicaDao.findByMusic(musica.getId(),BaseType.extra));
                            recarregarListaMusicas = true;
                        }

                        RecentItem recente = recenteDao.findByMusicAndType(musica.getId(),BaseType.extra);
                        if (recente != null) {
                            recenteDao.delete(recente);
                            removerRecente = true;
                        }
                        musicaDao.delete(musica);

                    }
                    artistaDao.deleteArtist(artista);
                }
                else if (item.getNavType() == ListingType.musica_extra) {
                    MusicDao musicaDao = new MusicDao(context);
                    RepertorioRepository repertorioMusicaDao = new RepertorioRepository(context);
                    FavoriteMusicDao favoritoMusicaDao = new FavoriteMusicDao(context);
                    RecentDao recenteDao = new RecentDao(context);

                    Song musica = musicaDao.findById(item.getCount());

                    if (favoritoMusicaDao.exists(musica.getId(),BaseType.extra)) {
                        favoritoMusicaDao.delete(favoritoMusicaDao.findByMusic(musica.getId(),BaseType.extra));
                        recarregarListaMusicas = true;
                    }

                    repertorioMusicaDao.deleteByMusica(musica.getId(),BaseType.extra);

                    RecentItem recente = recenteDao.findByMusicAndType(musica.getId(),BaseType.extra);
                    if (recente != null) {
                        recenteDao.delete(recente);
                        removerRecente = true;
                    }
                    musicaDao.delete(musica);

                }
                else if ((item.getNavType() == ListingType.musica)  && (AppEdition.getInstance2().getEdition() == Edition.LIGHT)) {
                    //light
                    MusicaDao musicaDao = new MusicaDao(context);
                    RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(context);
                    app.data.FavoriteMusicDao favoritoMusicaDao = new app.data.FavoriteMusicDao(context);
                    RecenteDao recenteDao = new RecenteDao(context);

                    Song musica = musicaDao.findById(item.getCount());

                    if (favoritoMusicaDao.existsForMusic(musica.getId())) {
                        favoritoMusicaDao.delete(favoritoMusicaDao.findByMusicId(musica.getId()));
                        recarregarListaMusicas = true;
                    }

                    repertorioMusicaDao.deleteByMusica(musica.getId());

                    LightRecentSong liteRec = recenteDao.findByMusica(musica);

                    if (liteRec != null) {
                        recenteDao.delete(liteRec);
                        removerRecente = true;
                    }
                    musicaDao.delete(musica);
                }
                else if ((item.getNavType() == ListingType.musica) && (AppEdition.getInstance2().getEdition() == Edition.FULL)) {
                    RepertorioRepository repertorioMusicaDao = new RepertorioRepository(context);
                    FavoriteMusicDao favoritoMusicaDao = new FavoriteMusicDao(context);
                    RecentDao recenteDao = new RecentDao(context);

                    MusicaDao musicaDao = new MusicaDao(context);
                    Song musica = musicaDao.findById(item.getCount());

                    repertorioMusicaDao.deleteByMusica(musica.getId(),BaseType.nativa);

                    if (favoritoMusicaDao.exists(musica.getId(),BaseType.nativa)) {
                        favoritoMusicaDao.delete(favoritoMusicaDao.findByMusic(musica.getId(),BaseType.nativa));
                        recarregarListaMusicas = true;
                    }


                    RecentItem recente = recenteDao.findByMusicAndType(musica.getId(),BaseType.nativa);
                    if (recente != null) {
                        recenteDao.delete(recente);
                        removerRecente = true;
                    }
                    musicaDao.delete(musica);
                }

                // Progress is the index plus one, not a count of deletions. A null row skipped by
                // continue therefore leaves a jump: for [artist, null, song] the bar goes 1, then
                // 3 of 3, and a trailing null leaves it one short. Items whose type matches no
                // branch still advance it.
                progressDialog.setProgress(i+1);
            }
            // Each refresh goes out at most once per run, even when many items set its flag, and
            // only when every item succeeded. An exception skips all of them. Observable calls its
            // observers synchronously, so they run on this background thread.
            if (recarregarListaMusicas) {
                ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_musicas);
            }

            if (recarregarRepertorio) {
                ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);
            }

            if (removerRecente) {
                MessageBus.getInstance().notifyEvent(AppEvent.forcar_refresh_recente);
            }

            // The Boolean result is boxed into Object; onPostExecute does not read it.
            return  true;
        } catch (Exception e) {
            // Nothing is rolled back here, so rows deleted before the failing item stay deleted.
            AppUtils.showToast(context.getString(R.string.problema_excluir_item),context);
            logger.error(e.getMessage(), e);

            return  false;
        }
    }

    @Override
    protected void onPostExecute(Object o) {

        // The null check covers onPreExecute failing before the dialog was assigned.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Sent after success and failure alike, so the current screen reloads in both cases.
        MessageBus.getInstance().notifyEvent(AppEvent.atualizar_exibicao_atual);
    }

    @Override
    protected void onPreExecute() {
        try {
            // Runs on the UI thread before doInBackground. Failures are only logged, and the task
            // goes on without a shown dialog.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.aguarde));
            progressDialog.setTitle(context.getString(R.string.excluindo));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false); // disable dismiss by tapping outside of the dialog
            // The maximum counts every item, null rows included, to match the index-based progress
            // in doInBackground.
            progressDialog.setMax( items  .size());
            progressDialog.show();

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
