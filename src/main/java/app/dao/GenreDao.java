/*
 * Looks up and inserts genero rows, each an id and a name, through the Database from
 * DatabaseHelper using parameterised query and insert calls. Both finders return null for a null
 * argument or when nothing matches, and read only the first row. save inserts the name and then
 * writes the generated id back onto the Genre it was given.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.db.Database;
import app.model.Genre;

public class GenreDao {

	protected Database database;
	
	public GenreDao(Context context) {
		database = DatabaseHelper.getDatabase(context);
	}
	
	/**
	 * A null id returns null without touching the database.
	 */
	public Genre findById(Integer genreId) throws Exception {
		if(genreId == null) {
			return null;
		}else {
			Genre genre = null;
			Cursor cursor = null;
			try {
				cursor = database.
					query("genero", 
							new String[] { "gene_cd_genero", "gene_nm_genero" },
							"gene_cd_genero = ?", 
							new String[] { genreId.toString() },
							null, null, null, null);
				
				if(cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					
					genre = new Genre();
					genre.setId(cursor.getInt(0));
					genre.setName(cursor.getString(1));
				}
			} catch (Exception e) {
				throw new Exception(e);
			}finally {
				if(cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			
			return genre;
		}
	}
	
	/**
	 * Matching is case-insensitive because UPPER is applied to both sides: "rock" finds a stored
	 * "Rock", yet the returned Genre keeps the caller's "rock", since its name is set from the
	 * argument rather than from column 1.
	 */
	public Genre findByName(String name) throws Exception{
		if(name == null) {
			return null;
		}else {
			Genre genre = null;
			Cursor cursor = null;
			try {
				cursor = database.
					query("genero", 
							new String[] { "gene_cd_genero", "gene_nm_genero" },
							"UPPER(gene_nm_genero) = UPPER(?)", 
							new String[] { name },
							null, null, null, null);
				
				if(cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					
					genre = new Genre();
					genre.setId(cursor.getInt(0));
					genre.setName(name);
				}
			} catch (Exception e) {
				throw new Exception(e);
			}finally {
				if(cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			
			return genre;
		}
	}
	
	public void save(Genre genre) throws Exception {
		try{
			ContentValues initialValues = new ContentValues();
			initialValues.put("gene_nm_genero", genre.getName());
			
			database.insert("genero", initialValues);
			// The id is fetched by a second call right after the insert, so the caller's Genre
			// leaves with its new gene_cd_genero set.
			genre.setId(database.getLastInsertId("genero", "gene_cd_genero"));
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
}
