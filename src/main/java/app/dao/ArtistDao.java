/*
 * Reads and writes rows of the artista table through the Database obtained from DatabaseHelper,
 * turning columns into Artist objects. Single-row lookups build a full Artist, resolving its genre
 * column into a Genre through a fresh GenreDao. List queries either collect ids and reload each
 * one through getArtistById, or build light Artist objects holding only id and name. The
 * normalizeText flag decides whether names pass through the AppUtils shift methods on the way into
 * and out of the table, so reads and writes must agree on it.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.db.Database;
import app.model.Artist;
import app.model.Genre;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ArtistDao
{
    protected Context context;
    /**
     * Obtained once in the constructor and shared by every query this DAO runs.
     */
    protected Database db;

    /**
     * When true, names are shifted forward before they are stored or searched, and shifted
     * backward when getArtistById or getArtistByName read them.
     */
    private boolean normalizeText = false;

    public ArtistDao(Context context)
    {
        db = DatabaseHelper.getDatabase(context);
        this.context = context;
    }

    /**
     * Returns true only when the EXISTS query yields 1. A null genre object throws, and the
     * failure is rethrown wrapped.
     */
    public boolean hasArtistWithGenre(Genre genero)
        throws Exception
    {
        Cursor cursor = null;
        try
        {
            String sql = "";
            // A null id needs the "is null" form, because "= null" in SQL matches no row, so
            // artists without a genre would never be found.
            if (genero.getId() != null)
                sql = "select exists(select * from artista where gene_cd_genero = "+genero.getId()+")";
            else
                sql = "select exists(select * from artista where gene_cd_genero is null)";

            cursor = db.executeQuery(sql);
            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    if (cursor.getCount() > 0)
                    {
                        cursor.moveToFirst();
                        // EXISTS yields exactly one row holding 0 or 1, so reading column 0 of the
                        // first row is enough.
                        int result = cursor.getInt(0);
                        if (result == 1)
                        {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        catch (Exception e)
        {
            // The original failure is kept as the cause of the new Exception.
            throw new Exception(e);
        }
        finally
        {
            // The cursor is closed on both return paths and on failure.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Same EXISTS pattern, but the letter is bound as a parameter; for 'B' the query binds "B" and
     * returns true when any row stores B in arti_vl_letra.
     */
    public boolean hasArtistWithLetter(char letter)
        throws Exception
    {
        Cursor cursor = null;
        try
        {
            String sql = "select exists(select * from artista where arti_vl_letra = ?)";

            cursor = db.rawQuery(sql, new String[] { String.valueOf(letter) });
            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    if (cursor.getCount() > 0)
                    {
                        cursor.moveToFirst();
                        int result = cursor.getInt(0);
                        if (result == 1)
                        {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Returns null when no row has this id. id must be non-null because toString is called on it.
     * Column indexes 0 to 4 below follow the order of the projection array, so both must change
     * together.
     */
    public Artist getArtistById(Integer id)
        throws Exception
    {
        Cursor cursor = null;
        Artist entity = null;
        try
        {
            cursor = db.query("artista", new String[]
            {
                "arti_cd_artista",
                "gene_cd_genero",
                "arti_nm_artista",
                "arti_vl_letra",
                "arti_vl_acesso"
            },
            "arti_cd_artista = ?",
            new String[] { id.toString() },
            null, null, null, null);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                entity = new Artist();

                // A new GenreDao is created per call to turn the genre key into a Genre object.
                GenreDao _genreDao = new GenreDao(context);

                entity.setId(cursor.getInt(0));
                entity.setGenre(_genreDao.findById(cursor.getInt(1)));
                // shiftCharsBackward undoes the forward shift applied by insertArtist and
                // updateArtist when normalizeText is on.
                entity.setName(normalizeText ? AppUtils.shiftCharsBackward(cursor.getString(2)) : cursor.getString(2));
                entity.setLetter(cursor.getString(3));
                entity.setAccessCount(cursor.getInt(4));
            }
        }
        catch (Exception ex)
        {
            throw new Exception(ex);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return entity;
    }

    /**
     * A null name returns null before any query runs. UPPER on both sides makes the match
     * case-insensitive, and if several rows match, only the first is used.
     */
    public Artist getArtistByName(String name)
        throws Exception
    {
        Cursor cursor = null;
        if (name == null)
            return null;

        Artist entity = null;
        try
        {
            String _s_name = name;
            // The search term is shifted into the same form the names are stored in, so the
            // comparison happens on stored text.
            if (normalizeText)
                _s_name = AppUtils.shiftCharsForward(_s_name);

            cursor = db.query("artista", new String[]
            {
                "arti_cd_artista",
                "gene_cd_genero",
                "arti_nm_artista",
                "arti_vl_letra",
                "arti_vl_acesso"
            },
            "UPPER(arti_nm_artista) = UPPER(?)",
            new String[] { _s_name },
            null, null, null, null);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                entity = new Artist();

                GenreDao _genreDao = new GenreDao(context);

                entity.setId(cursor.getInt(0));
                entity.setGenre(_genreDao.findById(cursor.getInt(1)));
                entity.setName(normalizeText ? AppUtils.shiftCharsBackward(cursor.getString(2)) : cursor.getString(2));
                entity.setLetter(cursor.getString(3));
                entity.setAccessCount(cursor.getInt(4));
            }
        }
        catch (Exception ex)
        {
            throw new Exception(ex);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return entity;
    }

    /**
     * A null or empty list returns null, not an empty list. Ids absent from the table are simply
     * missing from the result, which is sorted by the accent-insensitive name expression from
     * AppUtils.
     */
    public List<Artist> getArtistsByIds(List<Integer> listIds)
        throws Exception
    {
        Cursor cursor = null;
        try
        {
            if (listIds == null)
                return null;

            if (listIds.size() == 0)
                return null;

            String ids = "(";
            // The loop stops one short so the last id can be written with the closing parenthesis
            // instead of a comma; [3, 7, 9] gives "(3, 7, 9)" and a single [5] skips the loop and
            // gives "(5)".
            for (int i = 0; i < listIds.size() - 1; i++)
                ids += String.valueOf(listIds.get(i)) + ", ";
            ids += String.valueOf(listIds.get(listIds.size() - 1)) + ")";

            String sql = "select arti_cd_artista from artista where arti_cd_artista in "+ids+" order by "+AppUtils.accentInsensitiveSql("arti_nm_artista");

            cursor = db.executeQuery(sql);

            List<Artist> listEntity = new ArrayList<Artist>();
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    // Each id is reloaded in full, so every row costs a further artist query and a
                    // genre lookup while this cursor stays open.
                    listEntity.add(getArtistById(cursor.getInt(0)));
                    cursor.moveToNext();
                }
            }
            return listEntity;
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * A missing genre is written as NULL rather than skipped, so the column is always set.
     */
    public void insertArtist(Artist entity)
        throws Exception
    {
        try
        {
            ContentValues _temp_contentvalues = new ContentValues();
            if (entity.getGenre() != null)
                _temp_contentvalues.put("gene_cd_genero", entity.getGenre().getId());
            else
                _temp_contentvalues.putNull("gene_cd_genero");
            _temp_contentvalues.put("arti_nm_artista", normalizeText ? AppUtils.shiftCharsForward(entity.getName()) : entity.getName());
            _temp_contentvalues.put("arti_vl_letra", entity.getLetter());
            _temp_contentvalues.put("arti_vl_acesso", entity.getAccessCount());

            db.insert("artista", _temp_contentvalues);
            // The new key is read back and set on the caller's object, so the same entity can be
            // used for later updates or deletes.
            entity.setId(db.getLastInsertId("artista", "arti_cd_artista"));
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
    }

    /**
     * Rewrites name, letter, genre and access count of the row with the entity's id, which must be
     * non-null.
     */
    public void updateArtist(Artist entity)
        throws Exception
    {
        try
        {
            String _s_name = entity.getName();
            if (normalizeText)
                _s_name = AppUtils.shiftCharsForward(_s_name);

            ContentValues _temp_contentvalues = new ContentValues();
            _temp_contentvalues.put("arti_nm_artista", _s_name);
            _temp_contentvalues.put("arti_vl_letra", entity.getLetter());
            if (entity.getGenre() != null)
                _temp_contentvalues.put("gene_cd_genero", entity.getGenre().getId());
            else
                _temp_contentvalues.putNull("gene_cd_genero");
            _temp_contentvalues.put("arti_vl_acesso", entity.getAccessCount());

            db.update("artista", _temp_contentvalues, "arti_cd_artista = ?", new String[] { entity.getId().toString() });
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
    }

    /**
     * The id is joined into the SQL text; a null id yields "= null", which matches no row, so
     * nothing is deleted.
     */
    public void deleteArtist(Artist entity)
        throws Exception
    {
        try
        {
            String sql = "delete from artista  where arti_cd_artista = " + entity.getId();

            db.executeUpdate(sql);

        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
    }

    /**
     * Counts rows whose name matches a LIKE pattern: a prefix pattern when startsWith is set,
     * otherwise a substring pattern. A null name throws at the first comparison.
     */
    public Integer countArtistsByName(String name, boolean startsWith)
        throws Exception
    {
        Cursor cursor = null;
        try
        {
            String complement = "";
            // For a single vowel in either case, names starting with its acute or grave capital
            // also count; "a" with startsWith gives "a%" or 'Á%' or 'À%'.
            if (name.equalsIgnoreCase("A"))
                complement = " or arti_nm_artista like 'Á%'" + " or arti_nm_artista like 'À%'";
            else if (name.equalsIgnoreCase("E"))
                complement = " or arti_nm_artista like 'É%'" + " or arti_nm_artista like 'È%'";
            else if (name.equalsIgnoreCase("I"))
                complement = " or arti_nm_artista like 'Í%'" + " or arti_nm_artista like 'Ì%'";
            else if (name.equalsIgnoreCase("O"))
                complement = " or arti_nm_artista like 'Ó%'" + " or arti_nm_artista like 'Ò%'";
            else if (name.equalsIgnoreCase("U"))
                complement = " or arti_nm_artista like 'Ú%'" + " or arti_nm_artista like 'Ù%'";

            String _s_name = "";
            if (startsWith)
                _s_name = name + "%";
            else
                _s_name = "%" + name + "%";

            // Only the first condition uses the bound placeholder; the accented alternatives are
            // literal text joined after it.
            cursor =
                db.query("artista", new String [] { "count(*)" }, "arti_nm_artista like ?" + complement, new String[] { _s_name }, null, null, AppUtils.accentInsensitiveSql("arti_nm_artista"), null);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                // count(*) always produces one row, so this is the total; the 0 below covers only
                // a missing cursor.
                return cursor.getInt(0);
            }
            return 0;
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Only the stored value changes; the entity's own count is left as it was, so calling twice
     * with the same object writes the same value. A count of 4 stores 5, and a null count stores
     * 1.
     */
    public void incrementAccessCount(Artist entity)
        throws Exception
    {
        try
        {
            ContentValues _temp_contentvalues = new ContentValues();

            if (entity.getAccessCount() != null)
                _temp_contentvalues.put("arti_vl_acesso", entity.getAccessCount() + 1);
            else
                _temp_contentvalues.put("arti_vl_acesso", 1);

            db.update("artista", _temp_contentvalues, "arti_cd_artista = ?", new String[] { entity.getId().toString() });
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
    }

    /**
     * Returns at most five artists with only id and name filled, genre and letter null and access
     * count 0.
     */
    public List<Artist> searchArtists(String name, boolean startsWith)
        throws Exception
    {
        Cursor cursor = null;
        try
        {
            // the accented variants below are added to the name filter of the query
            String complement = "";
            if (normalizeText)
            {
                // The shifted form is computed here but assigned to name only after the vowel
                // tests, because those tests must see the input as typed.
                String shiftedName = AppUtils.shiftCharsForward(name);
                if (name.equalsIgnoreCase("A"))
                    complement = " or arti_nm_artista like '" + AppUtils.shiftCharsForward("Á") + "%'" + " or arti_nm_artista like '" + AppUtils.shiftCharsForward("À") + "%'";
                else if (name.equalsIgnoreCase("E"))
                    complement = " or arti_nm_artista like '" + AppUtils.shiftCharsForward("É") + "%'" + " or arti_nm_artista like '" + AppUtils.shiftCharsForward("È") + "%'";
                else if (name.equalsIgnoreCase("I"))
                    complement = " or arti_nm_artista like '" + AppUtils.shiftCharsForward("Í") + "%'" + " or arti_nm_artista like '" + AppUtils.shiftCharsForward("Ì") + "%'";
                else if (name.equalsIgnoreCase("O"))
                    complement = " or arti_nm_artista like '" + AppUtils.shiftCharsForward("Ó") + "%'" + " or arti_nm_artista like '" + AppUtils.shiftCharsForward("Ò") + "%'";
                else if (name.equalsIgnoreCase("U"))
                    complement = " or arti_nm_artista like '" + AppUtils.shiftCharsForward("Ú") + "%'" + " or arti_nm_artista like '" + AppUtils.shiftCharsForward("Ù") + "%'";
                name = shiftedName;
            }
            else
            {
                if (name.equalsIgnoreCase("A"))
                    complement = " or arti_nm_artista like 'Á%'" + " or arti_nm_artista like 'À%'";
                else if (name.equalsIgnoreCase("E"))
                    complement = " or arti_nm_artista like 'É%'" + " or arti_nm_artista like 'È%'";
                else if (name.equalsIgnoreCase("I"))
                    complement = " or arti_nm_artista like 'Í%'" + " or arti_nm_artista like 'Ì%'";
                else if (name.equalsIgnoreCase("O"))
                    complement = " or arti_nm_artista like 'Ó%'" + " or arti_nm_artista like 'Ò%'";
                else if (name.equalsIgnoreCase("U"))
                    complement = " or arti_nm_artista like 'Ú%'" + " or arti_nm_artista like 'Ù%'";
            }
            String _s_name = "";
            if (startsWith)
                _s_name = name + "%";
            else
                _s_name = "%" + name + "%";

            // The inner select keeps the five most-accessed matches before the outer query sorts
            // them by name, so popularity picks the rows and the name sets their order.
            String sql = "SELECT "
                + "art.arti_cd_artista, art.arti_nm_artista"
                + " FROM artista as art INNER JOIN (SELECT arti_cd_artista FROM artista"
                + " where (arti_nm_artista like ?" + complement + ")"
                + " order by arti_vl_acesso desc limit 5) as artFiltro"
                + " on art.arti_cd_artista = artFiltro.arti_cd_artista"
                + " order by arti_nm_artista asc";

            cursor = db.rawQuery(sql,
                new String[] { String.valueOf(_s_name) });

            List<Artist> listEntity = new ArrayList<Artist>();
            if (cursor != null )
            {
                if (cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast())
                    {
                        Artist ent = new Artist(cursor.getInt(0), null, cursor.getString(1), null, 0);
                        listEntity.add(ent);
                        cursor.moveToNext();
                    }
                }
            }
            return listEntity;
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * As in hasArtistWithGenre, a null genre id selects artists with no genre. Rows are sorted by
     * the raw name, and each result carries only id and name.
     */
    public List<Artist> getArtistsByGenre(Genre genre)
        throws Exception
    {
        Cursor cursor = null;
        try
        {
            String sql = "";
            if (genre.getId() != null)
                sql = "select arti_cd_artista, arti_nm_artista from artista where gene_cd_genero = " + genre.getId() + " order by arti_nm_artista ASC";
            else
                sql = "select arti_cd_artista, arti_nm_artista from artista where gene_cd_genero is null " + " order by arti_nm_artista ASC";

            cursor = db.executeQuery(sql);
            List<Artist> listEntity = new ArrayList<Artist>();
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    Artist ent = new Artist(cursor.getInt(0), null, cursor.getString(1), null, 0);
                    listEntity.add(ent);
                    cursor.moveToNext();
                }
            }
            return listEntity;
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Matching ids are sorted accent-insensitively, then each artist is reloaded in full through
     * getArtistById. The list is empty, never null, when no row has this letter.
     */
    public List<Artist> getArtistsByLetter(String letter)
        throws Exception
    {
        Cursor cursor = null;
        try
        {
            List<Artist> listArtists = null;

            String sql = "select arti_cd_artista from artista where arti_vl_letra = ? order by " + AppUtils.accentInsensitiveSql("arti_nm_artista");

            cursor = db.rawQuery(sql, new String[] { String.valueOf(letter) });

            listArtists = new ArrayList<Artist>();
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    listArtists.add(getArtistById(cursor.getInt(0)));
                    cursor.moveToNext();
                }
            }
            return listArtists;
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }
}
