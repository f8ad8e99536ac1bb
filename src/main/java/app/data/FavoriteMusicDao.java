/*
 * Manages the favorito_musica table, whose rows link a favorite id to an artist id and a song id,
 * and maps them to LightFavoriteSong objects. Single-row lookups run a query, move to the first
 * row, and resolve the artist and song columns through ArtistDao and MusicaDao, so one favorite
 * costs three queries. findAll gathers favorite ids and calls findById per row, while
 * findAllMusicIds returns the raw song ids with no further lookups. Inserts and deletes use SQL
 * text with ids appended, and update goes through ContentValues with a bound placeholder. Failures
 * are rethrown wrapped in a plain Exception, and cursors are closed in finally blocks.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.db.Database;
import app.model.LightFavoriteSong;

public class FavoriteMusicDao {

    protected Database database;
    /**
     * Needed to construct the ArtistDao and MusicaDao that resolve each favorite's artist and
     * song.
     */
    protected Context context;

    public FavoriteMusicDao(Context context) {
        super();
        this.context = context;
        this.database = DatabaseProvider.getDatabase(context);
    }

    /**
     * Deletes by favorite id only; the song and artist rows stay.
     */
    public void delete(LightFavoriteSong item) throws Exception {
        try {
            String sql = "delete from favorito_musica " +
                " where famu_cd_favorito = " + item.getId();
            this.database.executeUpdate(sql);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Returns true as soon as one row carries the song id; a null cursor or no rows gives false,
     * and the cursor is still closed after either return.
     */
    public boolean existsForMusic(Integer idMusica) throws Exception {
        Cursor cursor = null;
        String sql = "select musi_cd_musica from favorito_musica" +
            " where musi_cd_musica = " + idMusica;
        try {
            cursor = this.database.executeQuery(sql);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
    }

    public LightFavoriteSong findById(Integer id) throws Exception {
        LightFavoriteSong dadosLinkMusica = null;
        Cursor cursor = null;
        String sql = "select famu_cd_favorito, arti_cd_artista, musi_cd_musica from favorito_musica" +
            " where famu_cd_favorito = " + id;
        try {
            cursor = this.database.executeQuery(sql);
            // Both helper DAOs are built before the row count is checked, even when nothing
            // matches.
            ArtistDao artistaDao = new ArtistDao(context);
            MusicaDao musicaDao = new MusicaDao(context);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                // Columns are read by position in select order: 0 is the favorite id, 1 the artist
                // id and 2 the song id. For example, a row (5, 12, 40) gives favorite 5 with
                // artist 12 and song 40.
                dadosLinkMusica = new LightFavoriteSong(
                    Integer.valueOf(cursor.getInt(0)),
                    artistaDao.findById(Integer.valueOf(cursor.getInt(1))),
                    musicaDao.findById(Integer.valueOf(cursor.getInt(2))));
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
        // Null when no favorite has this id.
        return dadosLinkMusica;
    }

    public LightFavoriteSong findByMusicId(Integer idMusica) throws Exception {
        LightFavoriteSong dadosLinkMusica = null;
        Cursor cursor = null;
        String sql = "select famu_cd_favorito, arti_cd_artista, musi_cd_musica from favorito_musica" +
            " where musi_cd_musica = " + idMusica;
        try {
            cursor = this.database.executeQuery(sql);
            ArtistDao artistaDao = new ArtistDao(context);
            MusicaDao musicaDao = new MusicaDao(context);
            // If the same song was favorited in more than one row, only the first row returned is
            // mapped.
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                dadosLinkMusica = new LightFavoriteSong(
                    Integer.valueOf(cursor.getInt(0)),
                    artistaDao.findById(Integer.valueOf(cursor.getInt(1))),
                    musicaDao.findById(Integer.valueOf(cursor.getInt(2))));
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
        return dadosLinkMusica;
    }

    public List<LightFavoriteSong> findAll() throws Exception {
        List<LightFavoriteSong> linksMusica = null;
        Cursor cursor = null;
        String sql = "select famu_cd_favorito from favorito_musica";
        try {
            cursor = this.database.executeQuery(sql);
            // Created before the cursor check, so a table with no rows gives an empty list, not
            // null.
            linksMusica = new ArrayList<LightFavoriteSong>();
            if ((cursor != null) && (cursor.getCount() > 0)) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    // Calls findById for each id, which opens another cursor and runs the artist
                    // and song lookups while this cursor stays open.
                    linksMusica.add(findById(Integer.valueOf(cursor.getInt(0))));
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
        return linksMusica;
    }

    public List<Integer> findAllMusicIds() throws Exception {
        List<Integer> idsMusica = null;
        Cursor cursor = null;
        String sql = "select musi_cd_musica from favorito_musica";
        try {
            cursor = this.database.executeQuery(sql);
            idsMusica = new ArrayList<Integer>();
            if ((cursor != null) && (cursor.getCount() > 0)) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    // One entry is added per row, so a song favorited twice appears twice.
                    idsMusica.add(Integer.valueOf(cursor.getInt(0)));
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
        return idsMusica;
    }

    /**
     * Both the artist and the song must be set on the item; the favorite id is neither written nor
     * read back. Returns true or throws, never false.
     */
    public boolean insert(LightFavoriteSong item) throws Exception {
        try {
            String sql =
                "insert into favorito_musica (arti_cd_artista, musi_cd_musica) " +
                    "values(" +
                    item.getArtist().getId() + ", " + item.getSong().getId() +
                    ")";
            this.database.executeUpdate(sql);
            return true;
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Rewrites the artist and song of the row whose favorite id matches. A null item id fails at
     * toString and surfaces as a wrapped Exception.
     */
    public void update(LightFavoriteSong item) throws Exception {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("musi_cd_musica", item.getSong().getId());
            contentValues.put("arti_cd_artista", item.getArtist().getId());
            // The id is passed as a bound argument for the placeholder rather than joined into the
            // SQL text.
            this.database.update(
                "favorito_musica",
                contentValues,
                "famu_cd_favorito = ?",
                new String[]{item.getId().toString()});
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

}
