/*
 * Stores and reads songs in the musica table through the Database handed out by DatabaseHelper,
 * turning each row's id, name, artist id, type ordinal and access count into a Song. Every reader
 * resolves the artist id to an Artist through a fresh ArtistDao. When encodeNames is set, names
 * pass through the AppUtils shift helpers in both directions, and search terms are shifted the
 * same way so they compare against the stored form. Each public method wraps any failure in a new
 * Exception and closes its cursor in a finally block. The two name searches select at most five
 * ids by popularity and then load each one through findById.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import app.db.Database;
import app.model.Artist;
import app.model.Song;
import app.util.AppUtils;
import app.cifras.SaveAction;

public class MusicDao {

	/**
	 * Used only by findByIds, to record a failed lookup without aborting the whole batch.
	 */
	protected final Logger logger = Logger.getLogger(MusicDao.class);
	protected Database database;
	protected Context context;
	
	// When set, song names are encoded before storing and decoded after reading
	private boolean encodeNames = false;
	
	/**
	 * The database handle is fetched once per DAO; the context is kept so each reader can build
	 * the ArtistDao it needs.
	 */
	public MusicDao(Context context) {
		this.context = context;
		this.database = DatabaseHelper.getDatabase(context);
	}
	
	/**
	 * Rows in cifra that carry the same song id are deleted before the song row, so none is left
	 * pointing at a song that no longer exists.
	 */
	public void delete(Song music) throws Exception {
		try {
			String deleteCipherQuery = 
					"delete from cifra " + 
					" where musi_cd_musica = " + music.getId();
			database.executeUpdate(deleteCipherQuery);
			
			String deleteQuery = 
					"delete from musica " + 
					" where musi_cd_musica = " + music.getId();
			
			database.executeUpdate(deleteQuery);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
	
	/**
	 * A count(*) query yields a single row, so reading column 0 of the first row gives the total;
	 * a null or empty cursor leaves the result at 0. The type is matched by its ordinal as text,
	 * the same number insert and update store.
	 */
	public Integer countByType(SaveAction type) throws Exception {
		Cursor cursor = null;
		
		try {
			cursor = database.query(
					"musica", 
					new String[] {"count(*)"}, 
					"musi_vl_tipo = ?",
					new String[] { String.valueOf(type.ordinal()) }, 
					null, 
					null, null, null);
			
			Integer count = 0;
			
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				
				count = cursor.getInt(0);
			}
			
			return count;
			
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();				
			}
		}
		
	}
	
	/**
	 * Returns null when no row matches; otherwise only the first row is mapped. Every call makes
	 * one more query through ArtistDao to attach the artist.
	 */
	public Song findById(Integer musicId) throws Exception {
		Song music = null;
		Cursor cursor = null;
		
		try {
			cursor = database.query(
					"musica", 
					new String[] { "musi_cd_musica", "musi_nm_musica", "arti_cd_artista", "musi_vl_tipo", "musi_vl_acesso" }, 
					"musi_cd_musica = ?",
					new String[] { musicId.toString() }, 
					null, 
					null, null, null);
			
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
			
				music = new Song();
				music.setId(cursor.getInt(0));
				// The stored name is shifted back only when encodeNames is on, which mirrors the
				// forward shift applied on insert and update.
				music.setName(encodeNames ? AppUtils.shiftCharsBackward(cursor.getString(1)) : cursor.getString(1));
				music.setArtist(new ArtistDao(context).getArtistById(cursor.getInt(2)));
				music.setType(typeFromOrdinal(cursor.getInt(3)));
				music.setAccess(cursor.getInt(4));
				
			}
			
			
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();				
			}
		}
		
		return music;
	}
	
	/**
	 * The name is shifted forward first so it can be compared with the stored form, and UPPER on
	 * both sides makes the match ignore case. A matching name under a different artist id is not
	 * found.
	 */
	public Song findByNameAndArtist(String name, Integer artistId) throws Exception {
		Song music = null;
		Cursor cursor = null;
		
		try {
			
			if(encodeNames) {
				name = AppUtils.shiftCharsForward(name);
			}
			
			cursor = database.query(
					"musica", 
					new String[] { "musi_cd_musica", "musi_nm_musica", "arti_cd_artista", "musi_vl_tipo", "musi_vl_acesso" }, 
					"UPPER(musi_nm_musica) = UPPER(?) and arti_cd_artista = ?",
					new String[] { name, artistId.toString() }, 
					null, 
					null, null, null);
			
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
			
				music = new Song();
				music.setId(cursor.getInt(0));
				music.setName(encodeNames ? AppUtils.shiftCharsBackward(cursor.getString(1)) : cursor.getString(1));
				music.setArtist(new ArtistDao(context).getArtistById(cursor.getInt(2)));
				music.setType(typeFromOrdinal(cursor.getInt(3)));
				music.setAccess(cursor.getInt(4));
				
			}
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();				
			}
		}
		
		return music;
	}
	
	/**
	 * Reverses the ordinal stored in musi_vl_tipo by checking five SaveAction constants in turn;
	 * for example, the stored value of salva.ordinal() returns salva. Any other number returns
	 * null, so the Song's type can end up null.
	 */
	public SaveAction typeFromOrdinal(int ordinal) {
		if(SaveAction.download.ordinal() == ordinal) {
			return SaveAction.download;
		}
		if(SaveAction.manualmente.ordinal() == ordinal) {
			return SaveAction.manualmente;
		}

		if(SaveAction.edicao.ordinal() == ordinal) {
			return SaveAction.edicao;
		}
		
		if(SaveAction.salva.ordinal() == ordinal) {
			return SaveAction.salva;
		}
		
		if(SaveAction.salva_como.ordinal() == ordinal) {
			return SaveAction.salva_como;
		}
		
		return null;
	}
	
	/**
	 * The new value comes from the Song in memory, not from the database: an access count of 4
	 * writes 5, and a null count writes 1. The Song's own field is left unchanged, so two calls on
	 * the same object both write 5.
	 */
	public void incrementAccess(Song music) throws Exception {
		try {
			
			ContentValues contentValues = new ContentValues();
			contentValues.put(
					"musi_vl_acesso", 
					(music.getAccess() != null ? (music.getAccess() + 1) : 1)
					
			);
			
			String[] whereArgs = { music.getId().toString() };
			database.update(
					"musica", contentValues,
					"musi_cd_musica = ?", whereArgs);
			
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
	
	/**
	 * Always returns a list, which is empty when the artist has no songs, ordered by name with
	 * accents ignored.
	 */
	public List<Song> findByArtist(Artist artist) throws Exception {
		List<Song> musics = null;
		Artist artistComplete = null;
		Cursor cursor = null;
		
		try {
			
			String query = 
					"select " + 
					"musi_cd_musica, " + 
					"musi_nm_musica, " +
					"arti_cd_artista, " + 
					"musi_vl_tipo, " + 
					"musi_vl_acesso" + 
					" from musica" +
					" where arti_cd_artista = " + artist.getId() +
					" order by " + AppUtils.accentInsensitiveSql("musi_nm_musica") + " ASC";
			
			cursor = database.executeQuery(query);
			
			musics = new ArrayList<Song>();
			ArtistDao artistDao = new ArtistDao(context);
			
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
			
				while(!cursor.isAfterLast()) {
					Song music = new Song();
					music.setId(cursor.getInt(0));
					music.setName(encodeNames ? AppUtils.shiftCharsBackward(cursor.getString(1)) : cursor.getString(1));
					
					// Every row shares the artist id from the where clause, so the artist is
					// loaded once from the first row and the same instance is attached to every
					// song.
					if(artistComplete == null) {
						artistComplete = artistDao.getArtistById(cursor.getInt(2));
					}
					music.setArtist(artistComplete);
					music.setType(typeFromOrdinal(cursor.getInt(3)));
					music.setAccess(cursor.getInt(4));
					musics.add(music);
					
					cursor.moveToNext();
				}
			}
			
			
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();				
			}
		}
		
		return musics;
	}
	
/**
 * The inner query keeps the five matching songs with the highest song access count, breaking ties
 * by artist access count; the outer query then sorts just those five by name, ignoring accents.
 */
public List<Song> searchByName(String searchValue) throws Exception {
		List<Song> musics = null;
		Cursor cursor = null;
		
		try {
			
			// Wrapping the term in % makes LIKE match it anywhere in the name; for example, "amor"
			// becomes "%amor%".
			String search = "%" + (encodeNames ? AppUtils.shiftCharsForward(searchValue) : searchValue) + "%";
			
			String query = 
					"SELECT mus.musi_cd_musica FROM musica as mus" +
					" INNER JOIN (" +
					"SELECT musi_cd_musica FROM musica, artista" +
					"   where artista.arti_cd_artista = musica.arti_cd_artista" +
					"     and musi_nm_musica like ?" +
					"   order by musi_vl_acesso desc, arti_vl_acesso desc limit 5) as musFiltro" +
					" on  mus.musi_cd_musica = musFiltro.musi_cd_musica" +
					" order by " + AppUtils.accentInsensitiveSql("musi_nm_musica") + " asc;";
			
			

			cursor = database.rawQuery(query, 
					new String[] { String.valueOf(search) });
			
			musics = new ArrayList<Song>();
			
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
			
				while(!cursor.isAfterLast()) {
					
					// Only ids come back from the query, so each row costs one more findById,
					// which also loads the artist.
					musics.add(findById(cursor.getInt(0)));
					
					cursor.moveToNext();
				}
			}
			
			
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();				
			}
		}
		
		return musics;
	}

	/**
	 * Works like searchByName, but the inner query is limited to one artist before the five
	 * most-accessed matches are chosen.
	 */
	public List<Song> searchByNameAndArtist(String searchValue, Artist artist) throws Exception {
		List<Song> musics = null;
		Cursor cursor = null;
		
		try {
			
			String search = "%" + (encodeNames ? AppUtils.shiftCharsForward(searchValue) : searchValue) + "%";
			
			String query = 
					"SELECT mus.musi_cd_musica FROM musica as mus" + 
					" INNER JOIN (" +
					"SELECT musi_cd_musica FROM musica, artista" +
					"   where artista.arti_cd_artista = musica.arti_cd_artista" +
					"     and musica.arti_cd_artista = ?" +
					"     and musi_nm_musica like ?" +
					"   order by musi_vl_acesso desc, arti_vl_acesso desc limit 5) as musFiltro" +
					" on  mus.musi_cd_musica = musFiltro.musi_cd_musica" +
					" order by " + AppUtils.accentInsensitiveSql("musi_nm_musica") + " asc;";
			

			// The arguments follow the order of the placeholders: the artist id first, then the
			// LIKE pattern.
			cursor = database.rawQuery(query, 
					new String[] { artist.getId().toString(), String.valueOf(search) });
			
			musics = new ArrayList<Song>();
			
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
			
				while(!cursor.isAfterLast()) {
					
					musics.add(findById(cursor.getInt(0)));
					
					cursor.moveToNext();
				}
			}
			
			
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();				
			}
		}
		
		return musics;
	}

	/**
	 * A null list gives an empty result. An id whose lookup throws is logged and skipped, so the
	 * result can be shorter than the input, while an id with no row adds a null entry.
	 */
	public List<Song> findByIds(List<Integer> ids) throws Exception {
		try {
			List<Song> musics = new ArrayList<Song>();
		
			if(ids != null) {
			
				for (int i = 0; i < ids.size(); i++) {
					try {
						Song music = findById(ids.get(i));
						
						musics.add(music);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
						
					}
				}
			}
			
			return musics;
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
	
	/**
	 * Returns only the name strings for one artist, ordered by name with accents ignored, and an
	 * empty list when there are none.
	 */
	public List<String> listNamesByArtist(Artist artist) throws Exception {
		List<String> musicsName = null;
		Cursor cursor = null;
		
		
		
		try {
			
			String query = 
					"select " + 
					"musi_nm_musica" + 
					" from musica" +
					" where arti_cd_artista = " + artist.getId() +
					" order by " + AppUtils.accentInsensitiveSql("musi_nm_musica");
			
			cursor = database.executeQuery(query);
			
			musicsName = new ArrayList<String>();
			
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
			
				while(!cursor.isAfterLast()) {
					musicsName.add(cursor.getString(0));
					cursor.moveToNext();
				}
			}
			
			
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();				
			}
		}
		
		return musicsName;
	}
	
	/**
	 * The type is stored as its ordinal, which typeFromOrdinal reads back. After the insert, the
	 * caller's Song receives the generated key, so it can then be passed to update,
	 * incrementAccess or delete.
	 */
	public void insert(Song music) throws Exception {
		try {
			
			String name = music.getName();
			
			if(encodeNames) {
				name = AppUtils.shiftCharsForward(name);
			}
			
			ContentValues contentValues = new ContentValues();
			contentValues.put("musi_nm_musica", name);
			contentValues.put("arti_cd_artista", music.getArtist().getId());
			contentValues.put("musi_vl_tipo", music.getType().ordinal());
			contentValues.put("musi_vl_acesso", music.getAccess());
			
			database.insert("musica", contentValues);
			
			music.setId(database.getLastInsertId("musica", "musi_cd_musica"));
			
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
	
	/**
	 * All four columns are overwritten from the object, so the access count held in memory
	 * replaces the one in the database.
	 */
	public void update(Song music) throws Exception {
		try {
			
			String name = music.getName();
			
			if(encodeNames) {
				name = AppUtils.shiftCharsForward(name);
			}
			
			ContentValues contentValues = new ContentValues();
			contentValues.put("musi_nm_musica", name);
			contentValues.put("arti_cd_artista", music.getArtist().getId());
			contentValues.put("musi_vl_tipo", music.getType().ordinal());
			contentValues.put("musi_vl_acesso", music.getAccess());
			
			String[] whereArgs = { music.getId().toString() };
			database.update(
					"musica", contentValues,
					"musi_cd_musica = ?", whereArgs);
			
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
}
