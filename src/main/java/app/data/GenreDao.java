/*
 * Looks up and adds rows of the genero table, mapping each to a Genre with an id and a name.
 * Lookups by id and by name use the Database query method with a bound placeholder, and the name
 * match ignores case by applying UPPER to both sides. findAll reads ids in name order and fetches
 * each one through findById. insert writes only the name and then sets the new id on the item
 * passed in.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.db.Database;
import app.model.Genre;

public class GenreDao {

    protected Database database;

    public GenreDao(Context context) {
        super();
        this.database = DatabaseProvider.getDatabase(context);
    }

    /**
     * A null id returns null without querying, and no matching row also gives null.
     */
    public Genre findById(Integer id) throws Exception {
        Genre genero = null;
        if (id == null) {
            return null;
        }
        Cursor cursor = null;
        String table = "genero";
        String[] projection = new String[]{"gene_cd_genero","gene_nm_genero"};
        String selection = "gene_cd_genero = ?";
        String[] selectionArgs = new String[]{id.toString()};

        try {
            cursor = this.database.query(table, projection, selection, selectionArgs, null, null, null, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                // Moves off the before-first position so the columns can be read; only this first
                // row is used.
                cursor.moveToFirst();
                genero = new Genre();
                genero.setId(cursor.getInt(0));
                genero.setName(cursor.getString(1));
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
        return genero;
    }

    /**
     * A null name returns null before any query runs.
     */
    public Genre findByName(String nomeGenero) throws Exception {
        Genre genero = null;
        if (nomeGenero == null) {
            return null;
        }
        Cursor cursor = null;
        String table = "genero";
        String[] projection = new String[]{"gene_cd_genero","gene_nm_genero"};
        // UPPER on both sides makes the match ignore case, so "rock" finds a stored "Rock".
        String selection = "UPPER(gene_nm_genero) = UPPER(?)";
        String[] selectionArgs = new String[]{nomeGenero};

        try {
            cursor = this.database.query(table, projection, selection, selectionArgs, null, null, null, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                genero = new Genre();
                genero.setId(cursor.getInt(0));
                // The name set here is the caller's argument, not the stored text: searching
                // "rock" returns a Genre named "rock" even if the row holds "Rock".
                genero.setName(nomeGenero);
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
        return genero;
    }

    public List<Genre> findAll() throws Exception {
        List<Genre> generos = null;
        Cursor cursor = null;
        // Ordering by name here fixes the order of the list, since each id is then fetched on its
        // own.
        String sql = "select gene_cd_genero from genero order by gene_nm_genero";
        try {
            cursor = this.database.executeQuery(sql);
            // Built before the cursor check, so a table with no rows gives an empty list.
            generos = new ArrayList<Genre>();
            if ((cursor != null) && (cursor.getCount() > 0)) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    generos.add(findById(Integer.valueOf(cursor.getInt(0))));
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
        return generos;
    }

    /**
     * The new id is written onto the same item passed in, so callers read it from their own object
     * after the call.
     */
    public void insert(Genre item) throws Exception {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("gene_nm_genero", item.getName());
            this.database.insert(
                "genero",
                contentValues);
            // read back the id assigned to the new row
            item.setId(this.database.getLastInsertId("genero", "gene_cd_genero"));
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

}
