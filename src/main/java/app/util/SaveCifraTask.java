/*
 * Repoints stored references once a song has been saved as a new copy. onPreExecute checks whether
 * the old song, known by id and base type, sits in a setlist, a favourite or a recent entry, and
 * if so either asks first or calls refreshData directly. refreshData rewrites each reference and
 * posts refresh notices; doInBackground is empty, so all the work runs on the UI thread.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.cifras.BaseType;
import app.cifras.AppEvent;
import app.cifras.RefreshType;
import app.dao.FavoriteMusicDao;
import app.dao.RecentDao;
import app.dao.RepertorioRepository;
import app.model.SetlistSong;
import app.model.CifraFavoritaMusica;
import app.model.RecentItem;
import app.model.Song;

import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.ValueNotifier;
import com.cydetro.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The full edition's twin of SetlistRefreshTask: once a song was saved as a new copy, the setlist
 * entries, the favourite and the recent entry of the old song (a song is known by its id and its
 * base) are pointed at the new one, after a confirmation when showConfirm is set.
 */
public class SaveCifraTask extends AsyncTask<Object, Object, Object> {
    private Activity activity;
    private Song oldSong;
    private BaseType oldType;
    private Song newSong;
    private BaseType newType;
    private boolean showConfirm;
    private final Logger logger = Logger.getLogger(SaveCifraTask.class);
    private AlertDialog.Builder dialogBuilder;

    public SaveCifraTask(Activity activity, Song oldSong, BaseType oldType, Song newSong, BaseType newType, boolean showConfirm) {
        this.activity = activity;
        this.oldSong = oldSong;
        this.oldType = oldType;
        this.newSong = newSong;
        this.newType = newType;
        this.showConfirm = showConfirm;
    }

    /**
     * Updates the stores in a fixed order (setlist entries, favourite, recent), each followed by
     * its refresh notice. One try covers all of it, so an exception in an early step skips every
     * later step and is only logged.
     */
    private void refreshData() {
        try {
            RepertorioRepository repertorioRepository = new RepertorioRepository(activity);
            // May return null; both null and an empty list skip the loop and go straight to the
            // setlist notice.
            List<SetlistSong> list = repertorioRepository.listByMusica(oldSong, oldType);
            if (list != null) {
                for (SetlistSong item : list) {
                    // Song and type change together, so no entry ends up pairing the new song with
                    // the old base.
                    item.setSong(newSong);
                    item.setType(newType);
                    repertorioRepository.update(item);
                }
            }
            // The event's arguments are positional: the new song first, then its base.
            List<Object> param = new ArrayList<>();
            param.add(newSong);
            param.add(newType);
            MessageBus.getInstance().notifyEventWithList(AppEvent.forcar_refresh_repertorio, param);
            FavoriteMusicDao favoriteMusicDao = new FavoriteMusicDao(activity);
            CifraFavoritaMusica favoritaAntiga = favoriteMusicDao.findByMusic(oldSong.getId(), oldType);
            if (favoritaAntiga != null) {
                // The artist is taken from the new song as well, so the favourite's artist matches
                // the song it now points to.
                favoritaAntiga.setArtist(newSong.getArtist());
                favoritaAntiga.setSong(newSong);
                favoritaAntiga.setType(newType);
                favoriteMusicDao.update(favoritaAntiga);
            }
            // Sent whether or not a favourite was found.
            ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_musicas);
            RecentDao recentDao = new RecentDao(activity);
            RecentItem recenteAntigo = recentDao.findByMusicAndType(oldSong.getId(), oldType);
            if (recenteAntigo != null) {
                // Built with the old entry's id, so update rewrites that row with the new artist,
                // song and base.
                recentDao.update(new RecentItem(recenteAntigo.getId(), newSong.getArtist(), newSong, newType));
            }
            MessageBus.getInstance().notifyEvent(AppEvent.forcar_refresh_recente);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Does nothing; the checks run in onPreExecute, and the updates run there or in the dialog's
     * Yes handler.
     */
    @Override
    protected Object doInBackground(Object... params) {
        return null;
    }

    @Override
    protected void onPreExecute() {
        // Each lookup runs only if the ones before it found nothing: a song with no setlist entry
        // but with a favourite costs two queries and never reads the recents. With no reference at
        // all, nothing is shown or changed.
        try {
            RepertorioRepository repertorioRepository = new RepertorioRepository(activity);
            List<SetlistSong> list = repertorioRepository.listByMusica(oldSong, oldType);
            boolean referenced = list != null && !list.isEmpty();
            if (!referenced) {
                referenced = new FavoriteMusicDao(activity).findByMusic(oldSong.getId(), oldType) != null;
            }
            if (!referenced) {
                referenced = new RecentDao(activity).findByMusicAndType(oldSong.getId(), oldType) != null;
            }
            if (referenced) {
                if (showConfirm) {
                    dialogBuilder = new AlertDialog.Builder(activity);
                    // Back and taps outside are ignored, so the dialog closes only through Yes or
                    // No.
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setMessage(activity.getString(R.string.alterar_musica_setlist)).setPositiveButton(activity.getString(R.string.sim), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // refreshData queries the setlist entries again rather than reusing
                            // the list read above.
                            refreshData();
                        }
                    });
                    // No has no listener: the dialog closes and the old song keeps all its
                    // references.
                    dialogBuilder.setNegativeButton(activity.getString(R.string.nao), null);
                    dialogBuilder.setTitle(activity.getString(R.string.app_name_default));
                    dialogBuilder.setIcon(R.drawable.icon48x48);
                    dialogBuilder.show();
                } else {
                    refreshData();
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
