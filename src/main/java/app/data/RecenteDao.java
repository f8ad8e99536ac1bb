/*
 * Keeps a history of opened songs in the recente table; each row pairs an artist id with a song
 * id, and the code treats a higher rece_cd_recente as more recent. Reads turn a row into a
 * LightRecentSong by loading its artist through ArtistDao and its song through MusicaDao.findById,
 * and list queries select only ids and load each one through findById. deleteByMusica moves a song
 * to the newest position by dropping its rows, inserting a fresh one and trimming the table to the
 * configured size.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.db.Database;
import app.model.Artist;
import app.model.LightRecentSong;
import app.model.Song;
import app.util.AppUtils;
import app.util.SettingsStore;
import app.cifras.TargetType;

import java.util.ArrayList;
import java.util.List;

public class RecenteDao {

    protected Context context;
    protected Database database;

    public RecenteDao(Context context) {
        this.context = context;
        this.database = DatabaseProvider.getDatabase(context);
    }

    /**
     * Removes one history row by its id; the song and artist rows are left in place.
     */
    public void delete(LightRecentSong recente) throws Exception {
        try {
            String sql = "delete from recente " +
                    " where rece_cd_recente = " + recente.getId();
            database.executeUpdate(sql);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Returns the first history row for the song, or null. Artist and song come from separate
     * lookups, so a row whose song no longer exists still yields a LightRecentSong, with a null
     * song.
     */
    public LightRecentSong findByMusica(Song musica) throws Exception {
        LightRecentSong findByMusica = null;
        Cursor cursor = null;

        try {
            String sql = "select rece_cd_recente, arti_cd_artista, musi_cd_musica" +
                    " from recente where musi_cd_musica = " + musica.getId();
            cursor = database.executeQuery(sql);

            ArtistDao artistDao = new ArtistDao(context);
            MusicaDao musicaDao = new MusicaDao(context);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                findByMusica = new LightRecentSong(cursor.getInt(0),
                        artistDao.findById(cursor.getInt(1)),
                        musicaDao.findById(cursor.getInt(2)));
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return findByMusica;
    }

    /**
     * Same row-to-object mapping as findByMusica, keyed by history id; the list queries below rely
     * on it for every entry.
     */
    public LightRecentSong findById(Integer id) throws Exception {
        LightRecentSong findById = null;
        Cursor cursor = null;

        try {
            String sql = "select rece_cd_recente, arti_cd_artista, musi_cd_musica" +
                    " from recente where rece_cd_recente = " + id;
            cursor = database.executeQuery(sql);

            ArtistDao artistDao = new ArtistDao(context);
            MusicaDao musicaDao = new MusicaDao(context);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                findById = new LightRecentSong(cursor.getInt(0),
                        artistDao.findById(cursor.getInt(1)),
                        musicaDao.findById(cursor.getInt(2)));
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return findById;
    }

    /**
     * Deletes every history row for the song and then inserts a fresh one, so the song ends up
     * with a single row holding the highest id. Trimming after the insert keeps the new row,
     * because the trim keeps the highest ids.
     */
    public void deleteByMusica(Artist artist, Song musica) throws Exception {
        try {
            String sql = "delete from recente " +
                    " where musi_cd_musica = " + musica.getId();
            database.executeUpdate(sql);

            insert(new LightRecentSong(null, artist, musica));

            trimHistory();
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Orders by newest id for acesso, by artist name and then song name for artista, and by song
     * name for musica. Any other value, including null, returns an empty list. The artista and
     * musica queries join through musica, so rows whose song is gone are left out there but still
     * appear under acesso.
     */
    public List<LightRecentSong> listOrdered(TargetType tipoBusca) throws Exception {
        List<LightRecentSong> listOrdered = null;
        Cursor cursor = null;
        String sql = null;

        try {
            listOrdered = new ArrayList<LightRecentSong>();

            if (tipoBusca == TargetType.acesso) {
                sql = "select rece_cd_recente from recente order by rece_cd_recente desc";
                cursor = database.executeQuery(sql);

                if (cursor != null && cursor.getCount() > 0) {
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        listOrdered.add(findById(cursor.getInt(0)));
                    }
                }
            } else if (tipoBusca == TargetType.artista) {
                sql = "select rece_cd_recente from recente, musica, artista " +
                        "where recente.musi_cd_musica = musica.musi_cd_musica " +
                        "and artista.arti_cd_artista = musica.arti_cd_artista " +
                        "order by " + AppUtils.accentInsensitiveSql("arti_nm_artista") +
                        ", " + AppUtils.accentInsensitiveSql("musi_nm_musica");
                cursor = database.executeQuery(sql);

                if (cursor != null && cursor.getCount() > 0) {
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        listOrdered.add(findById(cursor.getInt(0)));
                    }
                }
            } else if (tipoBusca == TargetType.musica) {
                sql = "select rece_cd_recente from recente, musica " +
                        "where recente.musi_cd_musica = musica.musi_cd_musica " +
                        "order by " + AppUtils.accentInsensitiveSql("musi_nm_musica");
                cursor = database.executeQuery(sql);

                if (cursor != null && cursor.getCount() > 0) {
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        listOrdered.add(findById(cursor.getInt(0)));
                    }
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return listOrdered;
    }

    /**
     * The limit is read from SettingsStore on every call, so a changed setting applies at the next
     * trim. With a limit of 20 and 23 rows, the 3 lowest ids are deleted.
     */
    public void trimHistory() throws Exception {
        try {
            // Remove as músicas mais antigas, mantendo apenas as últimas mais recentes
            String sql = "delete from recente where rece_cd_recente not in " +
                    "(select rece_cd_recente from recente " +
                    "order by rece_cd_recente desc limit " + SettingsStore.getRecentCount(context) + ")";
            database.executeUpdate(sql);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Leaves rece_cd_recente to the database and sets no id on the passed object. A failure throws
     * instead of returning false, so the result is true whenever the method returns.
     */
    public boolean insert(LightRecentSong recente) throws Exception {
        boolean insertOk = false;

        try {
            String sql = "insert into recente " +
                    "(arti_cd_artista, musi_cd_musica) " +
                    "values(" + recente.getArtist().getId() +
                    ", " + recente.getSong().getId() + ")";
            database.executeUpdate(sql);

            insertOk = true;
        } catch (Exception e) {
            throw new Exception(e);
        }

        return insertOk;
    }


    /**
     * Rewrites both the song and artist ids of the row with recente.getId(); that id must be
     * non-null, since toString is called on it.
     */
    public void update(LightRecentSong recente) throws Exception {
        try {
            ContentValues values = new ContentValues();
            values.put("musi_cd_musica", recente.getSong().getId());
            values.put("arti_cd_artista", recente.getArtist().getId());

            String[] params = {recente.getId().toString()};
            database.update("recente", values, "rece_cd_recente = ?", params);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

}
