/*
 * Reads and writes song rows in the musica table through the Database that DatabaseProvider
 * supplies for the context, turning each row into a Song. findById builds a Song from five columns
 * and resolves its artist through ArtistDao. The search methods first select matching ids and then
 * load each one through findById, so every Song they return is built the same way. The encrypted
 * flag sends names through AppUtils.shiftCharsForward before they are stored or compared, and
 * through shiftCharsBackward after they are read. Failures are rethrown wrapped in a new
 * Exception, except per-id lookups in findByIds, which are logged and skipped.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.db.Database;
import app.model.Artist;
import app.model.Song;
import app.util.AppUtils;
import app.cifras.SaveAction;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MusicaDao {

    protected final Logger log = Logger.getLogger(MusicaDao.class);

    protected Context context;
    protected Database database;
    /**
     * Read by the name reads, writes and searches below; it starts as false, so names are handled
     * exactly as given unless it is true.
     */
    private boolean encrypted = false;

    public MusicaDao(Context context) {
        this.context = context;
        this.database = DatabaseProvider.getDatabase(context);
    }

    /**
     * Removes the song's cifra rows before its musica row, so no cifra row keeps the id of a song
     * that is gone. The id is concatenated into the SQL, and a null id yields "= null", which
     * matches no row.
     */
    public void delete(Song musica) throws Exception {
        try {
            String sql = "delete from cifra " +
                    " where musi_cd_musica = " + musica.getId();
            database.executeUpdate(sql);

            sql = "delete from musica " +
                    " where musi_cd_musica = " + musica.getId();
            database.executeUpdate(sql);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * The type column holds the SaveAction ordinal, the same encoding insert writes and
     * tipoFromCode reads back, so the filter binds that ordinal as text. count(*) returns one row;
     * the result stays 0 only if the cursor is null or empty.
     */
    public Integer countByTipo(SaveAction saveAction) throws Exception {
        Integer result = 0;
        Cursor cursor = null;
        try {
            cursor = database.query("musica", new String[]{"count(*)"}, "musi_vl_tipo = ?",
                    new String[]{String.valueOf(saveAction.ordinal())}, null, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            // Closing in finally releases the cursor whether the query succeeded or threw.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns null when no row has this id. A null id fails at toString and is rethrown wrapped.
     * Columns are read by position, so the order in the select list must match the indexes used
     * below.
     */
    public Song findById(Integer id) throws Exception {
        Song musica = null;
        Cursor cursor = null;

        try {
            cursor = database.query("musica", new String[]{"musi_cd_musica", "musi_nm_musica",
                            "arti_cd_artista", "musi_vl_tipo", "musi_vl_acesso"},
                    "musi_cd_musica = ?", new String[]{id.toString()}, null, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                musica = new Song();
                musica.setId(cursor.getInt(0));
                // Stored names are decoded here so callers always see the plain name.
                musica.setName((encrypted) ? AppUtils.shiftCharsBackward(cursor.getString(1)) : cursor.getString(1));
                // The artist is loaded by a separate lookup for each song, so list methods built
                // on findById make one artist lookup per result.
                musica.setArtist(new ArtistDao(context).findById(cursor.getInt(2)));
                // A stored code that matches none of the known constants gives the Song a null
                // type instead of failing.
                musica.setType(tipoFromCode(cursor.getInt(3)));
                musica.setAccess(cursor.getInt(4));
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return musica;
    }

    /**
     * The name is compared case-insensitively through UPPER on both sides, and the artist by id.
     * Only the first matching row is returned, or null when none match. The search name is shifted
     * first so it is compared in the same form the column stores.
     */
    public Song findByNameAndArtista(String name, Integer idArtist) throws Exception {
        Song musica = null;
        Cursor cursor = null;

        try {
            String nameSearch = (encrypted) ? AppUtils.shiftCharsForward(name) : name;

            cursor = database.query("musica", new String[]{"musi_cd_musica", "musi_nm_musica",
                            "arti_cd_artista", "musi_vl_tipo", "musi_vl_acesso"},
                    "UPPER(musi_nm_musica) = UPPER(?) and arti_cd_artista = ?",
                    new String[]{nameSearch, idArtist.toString()}, null, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                musica = new Song();
                musica.setId(cursor.getInt(0));
                musica.setName((encrypted) ? AppUtils.shiftCharsBackward(cursor.getString(1)) : cursor.getString(1));
                musica.setArtist(new ArtistDao(context).findById(cursor.getInt(2)));
                musica.setType(tipoFromCode(cursor.getInt(3)));
                musica.setAccess(cursor.getInt(4));
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return musica;
    }

    /**
     * Checks five constants in turn against the stored ordinal. Any other code returns null rather
     * than throwing, so callers must allow a null type.
     */
    public SaveAction tipoFromCode(int code) {
        if (SaveAction.download.ordinal() == code) {
            return SaveAction.download;
        } else if (SaveAction.manualmente.ordinal() == code) {
            return SaveAction.manualmente;
        } else if (SaveAction.edicao.ordinal() == code) {
            return SaveAction.edicao;
        } else if (SaveAction.salva.ordinal() == code) {
            return SaveAction.salva;
        } else if (SaveAction.salva_como.ordinal() == code) {
            return SaveAction.salva_como;
        }

        return null;
    }

    /**
     * Writes the in-memory count plus one instead of incrementing in SQL, and does not update the
     * Song itself. For example, getAccess() of 4 writes 5, and calling twice with the same
     * unchanged Song writes 5 both times. A null count writes 1.
     */
    public void incrementAcesso(Song musica) throws Exception {
        try {
            ContentValues values = new ContentValues();
            values.put("musi_vl_acesso", (musica.getAccess() != null) ? (musica.getAccess() + 1) : 1);

            String[] params = {musica.getId().toString()};
            database.update("musica", values, "musi_cd_musica = ?", params);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Returns the artist's songs sorted by name with accent-insensitive ordering, or an empty
     * list, never null, when none match. The artist is loaded only for the first row and shared by
     * every Song, which holds because every row was selected with this artist's id.
     */
    public List<Song> findByArtista(Artist artist) throws Exception {
        List<Song> byArtista = null;
        Cursor cursor = null;

        try {
            String sql = "select musi_cd_musica, musi_nm_musica, arti_cd_artista, musi_vl_tipo, musi_vl_acesso" +
                    " from musica where arti_cd_artista = " + artist.getId() +
                    " order by " + AppUtils.accentInsensitiveSql("musi_nm_musica");
            cursor = database.executeQuery(sql);
            byArtista = new ArrayList<Song>();
            Artist artistData = null;
            ArtistDao artistDao = new ArtistDao(context);

            if (cursor != null && cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    Song musica = new Song();
                    musica.setId(cursor.getInt(0));
                    musica.setName((encrypted) ? AppUtils.shiftCharsBackward(cursor.getString(1)) : cursor.getString(1));

                    if(artistData == null) {
                        artistData = artistDao.findById(cursor.getInt(2));
                    }
                    musica.setArtist(artistData);
                    musica.setType(tipoFromCode(cursor.getInt(3)));
                    musica.setAccess(cursor.getInt(4));

                    byArtista.add(musica);
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return byArtista;
    }

    /**
     * The inner query keeps at most five songs whose name contains the text, preferring higher
     * song access and then higher artist access. The outer join re-sorts just those five by
     * accent-insensitive name. With seven matches, the five most accessed are kept and returned in
     * name order. % and _ typed in name act as LIKE wildcards.
     */
    public List<Song> searchByName(String name) throws Exception {
        List<Song> findByName = null;
        Cursor cursor = null;

        try {
            String nameSearch = (encrypted) ? AppUtils.shiftCharsForward(name) : name;

            String sql = "SELECT mus.musi_cd_musica FROM musica as mus INNER JOIN " +
                    "(SELECT musi_cd_musica FROM musica, artista " +
                    "  where artista.arti_cd_artista = musica.arti_cd_artista " +
                    "    and musi_nm_musica like ? " +
                    "  order by musi_vl_acesso desc, arti_vl_acesso desc limit 5) as musFiltro on " +
                    " mus.musi_cd_musica = musFiltro.musi_cd_musica order by " +
                    AppUtils.accentInsensitiveSql("musi_nm_musica") + ";";

            // Wrapping the bound value in % on both sides makes LIKE a contains match.
            cursor = database.rawQuery(sql, new String[]{String.valueOf("%" + nameSearch + "%")});

            findByName = new ArrayList<Song>();

            if (cursor != null && cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    // Each kept id is loaded in full through findById, so the list keeps the name
                    // order of the query.
                    findByName.add(findById(cursor.getInt(0)));
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return findByName;
    }

    /**
     * Uses the same top-five-by-access selection as searchByName, limited to one artist.
     * Parameters bind in query order, the artist id and then the name pattern, so swapping them
     * would compare the id against the name.
     */
    public List<Song> searchByNameAndArtista(String name, Artist artist) throws Exception {
        List<Song> findByNameAndArtista = null;
        Cursor cursor = null;

        try {
            String nameSearch = (encrypted) ? AppUtils.shiftCharsForward(name) : name;

            String sql = "SELECT mus.musi_cd_musica FROM musica as mus INNER JOIN " +
                    "(SELECT musi_cd_musica FROM musica, artista " +
                    "  where artista.arti_cd_artista = musica.arti_cd_artista " +
                    "    and musica.arti_cd_artista = ? " +
                    "    and musi_nm_musica like ? " +
                    "  order by musi_vl_acesso desc, arti_vl_acesso desc limit 5) as musFiltro on " +
                    " mus.musi_cd_musica = musFiltro.musi_cd_musica order by " +
                    AppUtils.accentInsensitiveSql("musi_nm_musica") + ";";

            cursor = database.rawQuery(sql, new String[]{artist.getId().toString(),
                    String.valueOf("%" + nameSearch + "%")});

            findByNameAndArtista = new ArrayList<Song>();

            if (cursor != null && cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    findByNameAndArtista.add(findById(cursor.getInt(0)));
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return findByNameAndArtista;
    }

    /**
     * Unlike the two searches above, this one has no limit and orders by song name and then artist
     * name.
     */
    public List<Song> searchByNameAndArtistaName(String name, String artistName) throws Exception {
        List<Song> findByNameAndArtistaName = null;
        Cursor cursor = null;

        try {
            String nameSearch = (encrypted) ? AppUtils.shiftCharsForward(name) : name;
            String artistNameSearch = (encrypted) ? AppUtils.shiftCharsForward(artistName) : artistName;

            // The space is shifted the same way as the inputs, so replace still finds it in
            // shifted text.
            String space = (encrypted) ? AppUtils.shiftCharsForward(" ") : " ";
            // Turning spaces into % lets each word match with anything between them: "ave maria"
            // becomes the pattern %ave%maria%.
            nameSearch = nameSearch.replace(space, "%");
            artistNameSearch = artistNameSearch.replace(space, "%");

            cursor = database.query("musica, artista", new String[]{"musi_cd_musica"},
                    "artista.arti_cd_artista = musica.arti_cd_artista " +
                            "and musi_nm_musica like ? " +
                            "and arti_nm_artista like ?",
                    new String[]{"%" + nameSearch + "%", "%" + artistNameSearch + "%"}, null, null,
                    AppUtils.accentInsensitiveSql("musi_nm_musica") + ", " +
                            AppUtils.accentInsensitiveSql("arti_nm_artista"), null);

            findByNameAndArtistaName = new ArrayList<Song>();

            if (cursor != null && cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    findByNameAndArtistaName.add(findById(cursor.getInt(0)));
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return findByNameAndArtistaName;
    }

    /**
     * Loads ids in list order. A lookup that throws, such as for a null id, is logged and skipped.
     * An id with no row adds null. The result can therefore be shorter than ids and can hold
     * nulls. A null ids list yields an empty list.
     */
    public List<Song> findByIds(List<Integer> ids) throws Exception {
        List<Song> findByIds = null;

        try {
            findByIds = new ArrayList<Song>();

            if (ids != null) {
                for (int i = 0; i < ids.size(); i++) {
                    try {
                        Song musica = findById(ids.get(i));
                        findByIds.add(musica);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        }

        return findByIds;
    }

    /**
     * Returns only the name column for the artist's songs, in accent-insensitive name order, or an
     * empty list when there are none.
     */
    public List<String> findNamesByArtista(Artist artist) throws Exception {
        List<String> byArtista = null;
        Cursor cursor = null;

        try {
            String sql = "select musi_nm_musica" +
                    " from musica where arti_cd_artista = " + artist.getId() +
                    " order by " + AppUtils.accentInsensitiveSql("musi_nm_musica");
            cursor = database.executeQuery(sql);
            byArtista = new ArrayList<String>();

            if (cursor != null && cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    String nomeMusica = cursor.getString(0);
                    byArtista.add(nomeMusica);
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return byArtista;
    }

    /**
     * Stores name, artist id, type ordinal and access count, then reads the generated id back and
     * sets it on the same Song, so the caller's object gets its id in place. The Song must already
     * have an artist and a type, because both are dereferenced here.
     */
    public void insert(Song musica) throws Exception {
        try {
            String nameInsert = (encrypted) ? AppUtils.shiftCharsForward(musica.getName()) : musica.getName();

            ContentValues values = new ContentValues();
            values.put("musi_nm_musica", nameInsert);
            values.put("arti_cd_artista", musica.getArtist().getId());
            values.put("musi_vl_tipo", musica.getType().ordinal());
            values.put("musi_vl_acesso", musica.getAccess());

            database.insert("musica", values);
            musica.setId(database.getLastInsertId("musica", "musi_cd_musica"));
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

}
