/*
 * Loads favorite-song records from the favorito_musica table into FavoriteMusic objects. findById
 * reads the favorite id, artist id, song id and a base-type ordinal, then turns the ordinal into a
 * value with AppUtils.getChordSourceFromOrdinal. findAll reads every favorite key with no ordering
 * and resolves each one through findById. The class also keeps a CREATE TABLE statement describing
 * that same table's columns.
 */
package app.data2;

import android.content.Context;
import android.database.Cursor;

import app.util.AppUtils;
import app.model.FavoriteMusic;

import java.util.ArrayList;
import java.util.List;

public class FavoriteMusicDao {

    private ExtrasDbHelper database;
    private Context context;

    private boolean normalizeNames = true;

    /**
     * Schema text for favorito_musica: an integer primary key, artist and song ids that may be
     * null, and a base type that must not be null. This is the column that findById converts
     * through getChordSourceFromOrdinal.
     */
    String createTableSql = "CREATE TABLE favorito_musica ( " +  
        "\t\tfamu_cd_favorito \tINTEGER PRIMARY KEY,"+  
        "\t\tarti_cd_artista  \tINTEGER, " +  
        "\t\tmusi_cd_musica   \tINTEGER," +  
        "       famu_vl_tipo_base  \tINTEGER NOT NULL); " ; 

    public FavoriteMusicDao(Context pContext) throws Exception {
        this.context = pContext;
        database = ExtrasDbHelper.getInstance(pContext);
    }

    public FavoriteMusic findById(Integer pCodigo) throws Exception {
        FavoriteMusic retorno = null;
        Cursor myCursor = null;

        try {

            // The key is concatenated directly into the SQL text. A null pCodigo becomes "= null",
            // which matches nothing, so the method returns null.
            String sql = "select famu_cd_favorito, arti_cd_artista, musi_cd_musica, famu_vl_tipo_base from favorito_musica where famu_cd_favorito = " + pCodigo;
            myCursor = database.rawQuery(sql);
            if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                // Column positions follow the select list: favorite id, artist id, song id, then
                // the stored ordinal.
                retorno = new FavoriteMusic(myCursor.getInt(0), myCursor.getInt(1), myCursor.getInt(2), AppUtils.getChordSourceFromOrdinal(myCursor.getInt(3)));
            }

        } catch (Exception e) {
            // Any failure is wrapped in a plain Exception after the cursor is closed in finally.
            throw new Exception(e);
        } finally {
            if (myCursor != null && !myCursor.isClosed())
                myCursor.close();

        }

        return retorno;
    }

    public List<FavoriteMusic> findAll() throws Exception {
        List<FavoriteMusic> retorno;
        Cursor myCursor = null;

        try {

            myCursor = database.rawQuery("select famu_cd_favorito from favorito_musica");

            retorno = new ArrayList<FavoriteMusic>();

            if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                while (!myCursor.isAfterLast()) {
                    // One findById query runs per row, so n favorites cost n + 1 queries.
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
