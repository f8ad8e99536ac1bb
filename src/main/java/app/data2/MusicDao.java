/*
 * Reads song rows from musica_extra and builds Music objects. Each name is passed through
 * AppUtils.shiftCharsBackward, the type code is mapped to a SaveAction, and the owning Artist is
 * loaded with a new ArtistDao. findByArtist selects the song ids for one artist in
 * accent-insensitive name order, then loads each one through findById.
 */
package app.data2;

import android.content.Context;
import android.database.Cursor;

import app.cifras.SaveAction;
import app.util.AppUtils;
import app.model.Artist;
import app.model.Music;

import java.util.ArrayList;
import java.util.List;

public class MusicDao {

    private Context context;
    private ExtrasDbHelper database;

    /**
     * When true, stored song names are converted back with shiftCharsBackward before they are
     * returned.
     */
    private boolean normalizeNames = true;

    public MusicDao(Context pContext) throws Exception {
        this.context = pContext;
        database = ExtrasDbHelper.getInstance(pContext);
    }

    public Music findById(Integer pCodigo) throws Exception {
        Music retorno = null;
        Cursor myCursor = null;
        try {
            myCursor = database.query("musica_extra",
                    new String[]{"musi_cd_musica", "musi_nm_musica", "arti_cd_artista", "musi_vl_tipo"},
                    "musi_cd_musica = ?", new String[]{pCodigo.toString()},
                    null, null, null, null);

            // If no row has this id, the method returns null.
            if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                retorno = new Music();
                retorno.setId(myCursor.getInt(0));

                String nome = myCursor.getString(1);
                if ( this.normalizeNames ) {
                    nome = AppUtils.shiftCharsBackward(nome);
                }

                retorno.setName(nome);
                // A new ArtistDao is created for every song, adding one artist query per song. An
                // unknown artist id leaves the artist null.
                retorno.setArtist(new ArtistDao(this.context).findById(myCursor.getInt(2)));
                retorno.setType(this.typeFromCode(myCursor.getInt(3)));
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
     * Checks the code against the ordinals of five SaveAction constants in turn. For example, a
     * code equal to SaveAction.salva.ordinal() returns salva. A code that matches none of the five
     * returns null.
     */
    public SaveAction typeFromCode(int pCodigo)
    {
        if ( SaveAction.download.ordinal() == pCodigo )
        {
            return SaveAction.download;
        }

        if ( SaveAction.manualmente.ordinal() == pCodigo )
        {
            return SaveAction.manualmente;
        }

        if ( SaveAction.edicao.ordinal() == pCodigo )
        {
            return SaveAction.edicao;
        }

        if ( SaveAction.salva.ordinal() == pCodigo )
        {
            return SaveAction.salva;
        }

        if ( SaveAction.salva_como.ordinal() == pCodigo )
        {
            return SaveAction.salva_como;
        }
        return null;

    }

    public List<Music> findByArtist(Artist pArtista) throws Exception {
        Cursor myCursor = null;
        List<Music> retorno;
        try {
            // The artist id is concatenated into the SQL, so pArtista must be non-null.
            // AppUtils.accentInsensitiveSql supplies the expression used for the sort.
            String sql = "select musi_cd_musica from musica_extra where arti_cd_artista = " + pArtista.getId() + " order by " + AppUtils.accentInsensitiveSql("musi_nm_musica");
            myCursor = database.rawQuery(sql);
            retorno = new ArrayList<Music>();

            if (myCursor != null && myCursor.getCount() > 0) {
                myCursor.moveToFirst();
                while (!myCursor.isAfterLast()) {
                    // Each song adds a findById query, which also runs an ArtistDao lookup, so n
                    // songs cost about 2n + 1 queries.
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
