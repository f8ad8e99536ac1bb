/*
 * Points stored references from one song to another when the async task starts. Setlist entries,
 * the matching favorite and the matching recent get the song loaded for musicId, and listeners are
 * told to refresh. onPreExecute does the whole job on the calling thread. It first checks whether
 * a setlist entry list or a favorite exists for setlistId, then runs refreshData at once or only
 * after the user accepts a non-cancelable dialog. The background step and onPostExecute do no data
 * work.
 */
package app.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.model.LightFavoriteSong;
import app.model.LightRecentSong;
import app.model.RepertorioMusica;
import app.model.Song;

import app.cifras.BaseType;
import app.cifras.AppEvent;
import app.cifras.RefreshType;
import app.data.FavoriteMusicDao;
import app.data.MusicaDao;
import app.data.RecenteDao;
import app.data.RepertorioMusicaDao;

import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.ValueNotifier;
import com.cydetro.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SetlistRefreshTask extends AsyncTask<Object, Object, Object> {
    private Activity activity;
    private Integer setlistId;
    private Integer musicId;
    /**
     * When true, the change waits for a yes in the confirmation dialog; when false it is applied
     * without asking.
     */
    private boolean showConfirm;
    private final Logger logger = Logger.getLogger(SetlistRefreshTask.class);
    private AlertDialog.Builder dialogBuilder;

    public SetlistRefreshTask(Activity activity, Integer setlistId, Integer musicId, boolean showConfirm) {
        this.activity = activity;
        this.setlistId = setlistId;
        this.musicId = musicId;
        this.showConfirm = showConfirm;
    }

    /**
     * Loads the replacement song once and writes it into every setlist entry returned for
     * setlistId, then into the favorite and the recent found for that same id. A refresh signal is
     * posted after each kind of record.
     */
    private void refreshData() {
        try {
            RepertorioMusicaDao rm = new RepertorioMusicaDao(activity);
            List<RepertorioMusica> list = rm.listByMusica(setlistId);
            MusicaDao dao = new MusicaDao(activity);
            Song novaMusica = dao.findById(musicId);
            // A null list skips the entry updates, but the events and the favorite and recent
            // steps still run.
            if (list != null) {
                for (RepertorioMusica repertorioMusica : list) {
                    repertorioMusica.setSong(novaMusica);
                    rm.updateOrder(repertorioMusica);
                }
            }
            // The event payload is a two-item list: the new song first, then BaseType.nativa.
            List<Object> param = new ArrayList<>();
            param.add(novaMusica);
            param.add(BaseType.nativa);
            MessageBus.getInstance().notifyEventWithList(AppEvent.forcar_refresh_repertorio, param);
            FavoriteMusicDao favoriteMusicDao = new FavoriteMusicDao(activity);
            LightFavoriteSong favoritaAntiga = favoriteMusicDao.findByMusicId(setlistId);
            if (favoritaAntiga != null) {
                favoritaAntiga.setSong(novaMusica);
                favoriteMusicDao.update(favoritaAntiga);
            }
            ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_musicas);
            RecenteDao recenteDao = new RecenteDao(activity);
            // The recent entry is looked up by the song record whose id is setlistId, so a second
            // findById is made here instead of reusing novaMusica.
            LightRecentSong recenteAntigo = recenteDao.findByMusica(dao.findById(setlistId));
            if (recenteAntigo != null) {
                recenteAntigo.setSong(novaMusica);
                recenteDao.update(recenteAntigo);
            }
            MessageBus.getInstance().notifyEvent(AppEvent.forcar_refresh_recente);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Does no work; everything happens in onPreExecute or in a dialog callback.
     */
    @Override
    protected Object doInBackground(Object... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        // Drops the builder reference; this does not dismiss a dialog that is already shown.
        if (dialogBuilder != null) {
            dialogBuilder = null;
        }
    }

    @Override
    protected void onPreExecute() {
        try {
            RepertorioMusicaDao rm = new RepertorioMusicaDao(activity);
            List<RepertorioMusica> list = rm.listByMusica(setlistId);
            // Any non-null list, even an empty one, counts as a reference, so the favorite check
            // runs only when the lookup returns null.
            boolean referenced = list != null;
            if (!referenced) {
                FavoriteMusicDao favoriteMusicDao = new FavoriteMusicDao(activity);
                LightFavoriteSong favoritaAntiga = favoriteMusicDao.findByMusicId(setlistId);
                referenced = favoritaAntiga != null;
            }
            // With no reference found, nothing is changed and no dialog appears.
            if (referenced) {
                if (showConfirm) {
                    dialogBuilder = new AlertDialog.Builder(activity);
                    // Not cancelable, so the dialog closes only through the yes or no button.
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setMessage(activity.getString(R.string.alterar_musica_setlist)).setPositiveButton(activity.getString(R.string.sim), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            refreshData();
                        }
                    });
                    dialogBuilder.setNegativeButton(activity.getString(R.string.nao), new DialogInterface.OnClickListener() {
                        // Declining leaves all records untouched.
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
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
