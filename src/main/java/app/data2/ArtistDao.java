/*
 * Reads artist rows from the artista_extra table through the database helper returned by
 * ExtrasDbHelper.getInstance and turns them into Artist objects. Names are stored in the form that
 * AppUtils.shiftCharsForward produces. findById therefore passes each stored name through
 * shiftCharsBackward, and findByName passes its search term through shiftCharsForward before
 * comparing. The stored numeric type code becomes a DownloadMode through typeFromCode. findAll
 * runs one query for the ids and then calls findById once per row.
 */
package app.data2;

import android.content.Context;
import android.database.Cursor;

import app.cifras.DownloadMode;
import app.util.AppUtils;
import app.model.Artist;

import java.util.ArrayList;
import java.util.List;

public class ArtistDao {
    private ExtrasDbHelper database;
    /**
     * When true, names are converted on the way in and out of the table; findByName and findById
     * must agree on it or lookups miss.
     */
    private boolean normalizeNames = true;

    public ArtistDao(Context pContext) throws Exception {
        this.database = ExtrasDbHelper.getInstance(pContext);
    }

    public Artist findById(Integer pCodigo) throws Exception {
        Cursor myCursor = null;
        Artist retorno = null;
        try {
            myCursor = database.query("artista_extra",
                    new String[]{"arti_cd_artista", "arti_nm_artista", "arti_vl_tipo"},
                    "arti_cd_artista = ?", new String[]{pCodigo.toString()},
                    null, null, null, null );
            // If no row has this id, the method returns null rather than throwing.
            if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                retorno = new Artist();
                retorno.setId(myCursor.getInt(0));
                String nome = myCursor.getString(1);
                if ( this.normalizeNames ) {
                    nome = AppUtils.shiftCharsBackward(nome);
                }
                retorno.setType(this.typeFromCode(myCursor.getInt(2)));
                retorno.setName(nome);
            }
        } catch (Exception e) {
            // Every failure, including a failed query, is rethrown wrapped in a plain Exception,
            // and the finally block still closes the cursor.
            throw new Exception(e);
        } finally {
            if (myCursor != null && !myCursor.isClosed())
                myCursor.close();
        }
        return retorno;
    }

    public Artist findByName(String pNome) throws Exception {
        Cursor myCursor = null;
        Artist retorno = null;
        try {
            String nome = pNome;
            if ( this.normalizeNames ) {
                nome = AppUtils.shiftCharsForward(nome);
            }
            // UPPER on both sides makes the match case-insensitive, but it compares the stored
            // forms, so the search term must already be converted. When several rows match, only
            // the first is used.
            myCursor = database.query("artista_extra",
                    new String[]{"arti_cd_artista", "arti_nm_artista", "arti_vl_tipo"},
                    "UPPER(arti_nm_artista) = UPPER(?)", new String[]{nome}, null, null, null, null );
            if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                retorno = new Artist();
                retorno.setId(myCursor.getInt(0));
                nome = myCursor.getString(1);
                if ( this.normalizeNames ) {
                    nome = AppUtils.shiftCharsBackward(nome);
                }
                retorno.setType(this.typeFromCode(myCursor.getInt(2)));
                retorno.setName(nome);
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (myCursor != null && !myCursor.isClosed())
                myCursor.close();
        }
        return retorno;
    }

    /**
     * Compares the code against the ordinals of three DownloadMode constants. For example, a code
     * equal to DownloadMode.existente.ordinal() returns existente. A code that matches none of the
     * three returns null, so callers of getType can receive null.
     */
    public DownloadMode typeFromCode(int pCodigo ) {
        if (DownloadMode.download.ordinal() == pCodigo) {
            return DownloadMode.download;
        }
        if (DownloadMode.manualmente.ordinal() == pCodigo) {
            return DownloadMode.manualmente;
        }
        if (DownloadMode.existente.ordinal() == pCodigo) {
            return DownloadMode.existente;
        }
        return null;
    }

    public List<Artist> findAll() throws Exception {
        Cursor myCursor = null;
        List<Artist> retorno;

        try {
            // The sort uses the stored column, so artists are ordered by the stored form of their
            // names, not by the names the Artist objects end up holding.
            myCursor = database.rawQuery("select arti_cd_artista from artista_extra order by arti_nm_artista");
            retorno = new ArrayList<>();

            if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                while (!myCursor.isAfterLast()) {
                    // Each id triggers a separate findById query, so a table of n artists costs n
                    // + 1 queries.
                    retorno.add(findById(myCursor.getInt(0)));
                    myCursor.moveToNext();
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.close();
            }
        }
        return retorno;
    }

}
