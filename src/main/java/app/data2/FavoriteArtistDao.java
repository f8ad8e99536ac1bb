/*
 * Loads favorite-artist records from the favorito_artista table into FavoriteArtist objects.
 * findById reads one row by key, and the source ordinal in the last column becomes a value through
 * AppUtils.getChordSourceFromOrdinal. findAll selects every key without ordering and calls
 * findById for each one, so rows come back in whatever order the database returns them.
 */
package app.data2;

import android.content.Context;
import android.database.Cursor;

import app.util.AppUtils;
import app.model.FavoriteArtist;

import java.util.ArrayList;
import java.util.List;

public class FavoriteArtistDao {
    private ExtrasDbHelper database;

    public FavoriteArtistDao(Context pContext) throws Exception {
        this.database = ExtrasDbHelper.getInstance(pContext);
    }

    public FavoriteArtist findById(Integer pCodigo) throws Exception {
        FavoriteArtist retorno = null;
        Cursor myCursor = null;
        try {
            // The key is concatenated into the SQL text, so a null pCodigo produces "= null",
            // which matches no row and makes the method return null.
            String sql = "select faar_cd_favorito, arti_cd_artista, faar_vl_tipo_base from favorito_artista  where faar_cd_favorito = " + pCodigo;
            myCursor = database.rawQuery(sql);
            if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                // The constructor receives, in order, the favorite id, the artist id and the chord
                // source decoded from the stored ordinal.
                retorno = new FavoriteArtist(myCursor.getInt(0), myCursor.getInt(1), AppUtils.getChordSourceFromOrdinal(myCursor.getInt(2)));
            }
        } catch (Exception e) {
            // Any failure is rethrown wrapped in a plain Exception after the finally block closes
            // the cursor.
            throw new Exception(e);
        } finally {
            if (myCursor != null && !myCursor.isClosed())
                myCursor.close();
        }
        return retorno;
    }

    public List<FavoriteArtist> findAll() throws Exception {
        Cursor myCursor = null;
        List<FavoriteArtist> retorno;
        try {
            myCursor = database.rawQuery("select faar_cd_favorito from favorito_artista");
            retorno = new ArrayList<>();
            if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                while (!myCursor.isAfterLast()) {
                    // This issues one extra query per favorite. The outer cursor stays open while
                    // each inner findById opens and closes its own cursor.
                    retorno.add(findById(myCursor.getInt(0)));
                    myCursor.moveToNext();
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (myCursor != null && !myCursor.isClosed())
                myCursor.close();
        }
        return retorno;
    }

}
