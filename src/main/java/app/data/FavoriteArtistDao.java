/*
 * Reads and writes rows of the favorito_artista table, where each row links a favorite id to an
 * artist id, and turns them into LightFavoriteArtist objects. Lookups build SQL text with the id
 * appended and run it through the shared Database. They then resolve the artist column with
 * ArtistDao.findById, so each returned favorite holds a full artist. findAll first collects
 * favorite ids and then calls findById once per row. Failures are rethrown as a plain Exception
 * wrapping the cause, and each query closes its cursor in a finally block.
 */
package app.data;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.db.Database;
import app.model.LightFavoriteArtist;

public class FavoriteArtistDao {

    protected Database database;
    /**
     * Kept so that lookups can build an ArtistDao on each call.
     */
    protected Context context;

    public FavoriteArtistDao(Context context) {
        super();
        this.database = DatabaseProvider.getDatabase(context);
        this.context = context;
    }

    /**
     * Removes the row whose favorite id equals item.getId(); the artist row itself is untouched.
     */
    public void delete(LightFavoriteArtist item) throws Exception {
        try {
            String sql = "delete from favorito_artista " +
                " where faar_cd_favorito = " + item.getId();
            this.database.executeUpdate(sql);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Answers by row count alone: any row for the artist gives true, and a null cursor or zero
     * rows gives false. The finally block still closes the cursor after either return.
     */
    public boolean existsForArtist(Integer idArtista) throws Exception {
        Cursor cursor = null;
        String sql = "select faar_cd_favorito, arti_cd_artista from favorito_artista " +
            " where arti_cd_artista = " + idArtista;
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

    public LightFavoriteArtist findById(Integer id) throws Exception {
        LightFavoriteArtist dadosLinkArtista = null;
        Cursor cursor = null;
        String sql = "select faar_cd_favorito, arti_cd_artista from favorito_artista " +
            " where faar_cd_favorito = " + id;
        try {
            cursor = this.database.executeQuery(sql);
            ArtistDao artistaDao = new ArtistDao(context);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                // Cursors start before the first row, so this move is needed before reading any
                // column.
                cursor.moveToFirst();
                // Column 0 is the favorite id and column 1 the artist id, in select order; the
                // artist comes from a second query through ArtistDao.
                dadosLinkArtista = new LightFavoriteArtist(Integer.valueOf(cursor.getInt(0)),
                    artistaDao.findById(Integer.valueOf(cursor.getInt(1))));
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
        return dadosLinkArtista;
    }

    public LightFavoriteArtist findByArtistId(Integer idArtista) throws Exception {
        LightFavoriteArtist dadosLinkArtista = null;
        Cursor cursor = null;
        String sql = "select faar_cd_favorito, arti_cd_artista from favorito_artista " +
            " where arti_cd_artista = " + idArtista;
        try {
            cursor = this.database.executeQuery(sql);
            ArtistDao artistaDao = new ArtistDao(context);
            // If an artist has more than one favorite row, only the first row returned is mapped.
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                dadosLinkArtista = new LightFavoriteArtist(Integer.valueOf(cursor.getInt(0)),
                    artistaDao.findById(Integer.valueOf(cursor.getInt(1))));
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
        return dadosLinkArtista;
    }

    public List<LightFavoriteArtist> findAll() throws Exception {
        List<LightFavoriteArtist> linksArtista = null;
        Cursor cursor = null;
        String sql = "select faar_cd_favorito from favorito_artista";
        try {
            cursor = this.database.executeQuery(sql);
            // The list is created before the cursor is checked, so an empty table yields an empty
            // list rather than null.
            linksArtista = new ArrayList<LightFavoriteArtist>();
            if ((cursor != null) && (cursor.getCount() > 0)) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    // Each row runs a separate findById query, which opens its own cursor while
                    // this one is still open.
                    linksArtista.add(findById(Integer.valueOf(cursor.getInt(0))));
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
        return linksArtista;
    }

    /**
     * Writes only the artist id; the favorite id is neither supplied nor set back on the item.
     * Returns true on success and throws otherwise, so it never returns false.
     */
    public boolean insert(LightFavoriteArtist item) throws Exception {
        try {
            String sql = "insert into favorito_artista (arti_cd_artista) values(" + item.getArtist().getId() + ")";
            this.database.executeUpdate(sql);
            return true;
        } catch (Exception e) {
            throw new Exception(e);
        }
    }
}
