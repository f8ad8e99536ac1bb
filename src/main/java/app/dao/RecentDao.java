/*
 * Records which songs were opened recently, one row per song and BaseType in the recente table,
 * and rebuilds RecentItem objects from those rows. Reads resolve each stored song id through
 * MusicaDao for nativa rows or MusicDao for extra rows, so the song and its artist come from those
 * DAOs rather than from the stored artist column. replace deletes any earlier row for the same
 * song and type before inserting, trimToLimit cuts the table to a configured size, and findSorted
 * offers three orderings over the same rows. The query and update methods wrap any failure in a
 * new Exception.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.cifras.BaseType;
import app.cifras.TargetType;
import app.data.MusicaDao;
import app.db.Database;
import app.model.Artist;
import app.model.RecentItem;
import app.model.Song;
import app.util.AppUtils;
import app.util.SettingsStore;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Data access for the "recente" table. The type column stores the BaseType ordinal, so
 * reordering that enum changes the meaning of saved rows.
 */
public class RecentDao {
	
	protected final Logger log = Logger.getLogger(RecentDao.class);

	/**
	 * Kept so the song DAOs can be built on demand and the recent-count setting can be read.
	 */
	protected Context context;
	
	protected app.db.Database database;
	
	public RecentDao(Context context) {
		
		this.context = context;
		
		// Every SQL call in this class goes through this handle.
		database = DatabaseHelper.getDatabase(context);
		
	}

	public void delete(RecentItem item) throws Exception {
    	
    	try {
    		
    		String sql = "delete from recente ";
    		// Removes only the row whose rece_cd_recente equals the item's id; the song and type
    		// are not checked.
    		sql += " where rece_cd_recente = "+item.getId();
    		
    		this.database.executeUpdate(sql);
    		
    	} catch(Exception e) {
    		throw new Exception(e);
    	}
		
	}

    /**
     * Returns null when no row has this id, so callers must handle a missing item.
     */
    public RecentItem findById(Integer id) throws Exception {
    	
    	RecentItem item 	= null;
    	Cursor cursor 	= null;
    	Song song 		= null;
    	
    	try {
				
			String sql = "select rece_cd_recente,";
			sql += " arti_cd_artista,";
			sql += " musi_cd_musica,";
			sql += " rece_vl_tipo_base";
			sql += " from recente";
			sql += " where rece_cd_recente = "+id;
			
			cursor = this.database.executeQuery(sql);
			if (cursor != null && cursor.getCount() > 0) {
				
				cursor.moveToFirst();
				
				// The stored ordinal picks which song DAO resolves musi_cd_musica; column 1, the
				// stored artist id, is read by neither branch.
				BaseType chordSource = AppUtils.getChordSourceFromOrdinal(cursor.getInt(3));
				if (chordSource == BaseType.nativa) {
					
					MusicaDao musicaDao = new MusicaDao(context);
					song = musicaDao.findById(cursor.getInt(2));				
					
				} else if (chordSource == BaseType.extra) {
					
					MusicDao musicDao = new MusicDao(context);
					song = musicDao.findById(cursor.getInt(2));				
					
				}
				
				// The artist comes from the resolved song, so it reflects the song DAO's data
				// rather than the saved arti_cd_artista.
				item = new RecentItem(cursor.getInt(0), song.getArtist(), song, chordSource);
				
			} 
				
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			
			// Runs on success and failure alike, so the cursor is released even when a song lookup
			// throws.
			if (cursor != null && ! cursor.isClosed()) {
				cursor.close();
			}
			
		}

		return item;
		
	}
    
    /**
     * Looks up the row for one song under one chord source; the where clause already fixes the
     * type, so the passed tipoCifra is reused instead of reading column 3.
     */
    public RecentItem findByMusicAndType(Integer codMusica, BaseType tipoCifra) throws Exception {
    	
    	RecentItem item 	= null;
    	Cursor cursor 	= null;
    	Song song 		= null;
    	
    	try {
				
			String sql = "select rece_cd_recente,";
			sql += " arti_cd_artista,";
			sql += " musi_cd_musica,";
			sql += " rece_vl_tipo_base";
			sql += " from recente";
			sql += " where musi_cd_musica = "+codMusica;
			sql += "   and rece_vl_tipo_base = "+tipoCifra.ordinal();
			
			cursor = this.database.executeQuery(sql);
			if (cursor != null && cursor.getCount() > 0) {
				
				cursor.moveToFirst();

				if (tipoCifra == BaseType.nativa) {
					
					MusicaDao musicaDao = new MusicaDao(context);
					song = musicaDao.findById(cursor.getInt(2));				
					
				} else if (tipoCifra == BaseType.extra) {
					
					MusicDao musicDao = new MusicDao(context);
					song = musicDao.findById(cursor.getInt(2));				
					
				}
				
				item = new RecentItem(cursor.getInt(0), song.getArtist(), song, tipoCifra);
				
			} 
				
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			
			if (cursor != null && ! cursor.isClosed()) {
				cursor.close();
			}
			
		}

		return item;
		
	}

    /**
     * Keeps at most one row per song and type: a song opened again loses its old row and gets a
     * fresh one.
     */
    public void replace(Artist artist, Song song, BaseType tipoCifra) throws Exception {
    	
    	try {
    		
    		String sql = "delete from recente ";
    		sql += " where musi_cd_musica = "+song.getId();
    		sql += "   and rece_vl_tipo_base = "+tipoCifra.ordinal();
    		
    		this.database.executeUpdate(sql);
    		
			// A null id lets insert leave rece_cd_recente to the database.
			RecentItem recentItem = new RecentItem(null, artist, song, tipoCifra);
    		
    		this.insert(recentItem);
    		
    	} catch(Exception e) {
    		throw new Exception(e);
    	}
    	
	}
    
    /**
     * Without an order by, row order is whatever the database returns; each row costs one findById
     * query plus a song lookup.
     */
    public List<RecentItem> findAll() throws Exception {
    	
    	List<RecentItem> list = null;
    	
    	Cursor cursor = null;
    	
    	try {
    		
    		String sql = "select rece_cd_recente";
			sql += " from recente";
			
			cursor = this.database.executeQuery(sql);
			
			list = new ArrayList<RecentItem>();
			
			if (cursor != null && cursor.getCount() > 0) {
				
				cursor.moveToFirst();
				
				while (! cursor.isAfterLast()) {
					
					RecentItem item = this.findById(cursor.getInt(0));
					
					list.add(item);
					
					cursor.moveToNext();
				}
				
			}
    		
    		
    	} catch (Exception e) {
    		throw new Exception(e);
    	} finally {
			
			if (cursor != null && ! cursor.isClosed()) {
				cursor.close();
			}
			
		}
    	
    	return list;
    }
    
	/**
	 * Any other TargetType returns an empty list.
	 */
	public List<RecentItem> findSorted(TargetType orderType) throws Exception {
    	
		// Starts empty, so an unmatched orderType or an empty table yields an empty list rather
		// than null.
		List<RecentItem> list = new ArrayList<RecentItem>();
		
    	try {
    		
			if (orderType == TargetType.acesso) {
				
				String sql = "select rece_cd_recente";
				sql += " from recente";
				// Highest ids first; the acesso order treats a larger rece_cd_recente as a more
				// recent access.
				sql += " order by rece_cd_recente desc";
				
				Cursor cursor = this.database.executeQuery(sql);
				
				if (cursor != null && cursor.getCount() > 0) {
					
					cursor.moveToFirst();
					
					while (! cursor.isAfterLast()) {
						
						RecentItem item = this.findById(cursor.getInt(0));
						
						list.add(item);
						
						cursor.moveToNext();
					}
					
				}
				
				if (cursor != null) {
					cursor.close();
				}
				
			} else if (orderType == TargetType.artista) {

				// Builds items straight from song lookups, so these items carry a null id and
				// cannot be passed to delete or update.
				list = new ArrayList<RecentItem>();
				
				List<Integer> listSongOwn = new ArrayList<Integer>();
				// Ids are split by chord source because each group is resolved by a different DAO.
				List<Integer> listSong = new ArrayList<Integer>();
				
				String sql = "select musi_cd_musica";
				sql += " from recente";
				sql += " where rece_vl_tipo_base = "+BaseType.nativa.ordinal();

				Cursor cursor = this.database.executeQuery(sql);
				
				if (cursor != null && cursor.getCount() > 0) {
					
					cursor.moveToFirst();
					
					while (! cursor.isAfterLast()) {
						
						listSongOwn.add(cursor.getInt(0));
						
						cursor.moveToNext();
					}
					
				}

				sql = "select musi_cd_musica";
				sql += " from recente";
				sql += " where rece_vl_tipo_base = "+BaseType.extra.ordinal();

				// Closed before the cursor variable is reused for the second query.
				if (cursor != null) {
					cursor.close();
				}
				cursor = this.database.executeQuery(sql);
				
				if (cursor != null && cursor.getCount() > 0) {
					
					cursor.moveToFirst();
					
					while (! cursor.isAfterLast()) {
						
						listSong.add(cursor.getInt(0));
						
						cursor.moveToNext();
					}
					
				}
				
				if (cursor != null) {
					cursor.close();
				}
				
				MusicaDao musicaDao = new MusicaDao(context);
				MusicDao musicDao = new MusicDao(context);
				
				// One batched lookup per source instead of one query per row as in the acesso
				// branch.
				List<Song> listRecentSongOwn = musicaDao.findByIds(listSongOwn);
				List<Song> listRecentSong = musicDao.findByIds(listSong);

				// Insert each song keeping the list ordered by artist name, then song name
				for (Song song : listRecentSongOwn) {
					
					boolean inserted = false;
					
					String nomeMusica = song.getName();
					String nomeArtista = song.getArtist().getName();
					
					RecentItem item = new RecentItem(null, song.getArtist(), song, BaseType.nativa);
					
					// Scans for the first slot that keeps the list sorted; inserted stops the scan
					// once the item is placed.
					for (int itemAtual = 0; !inserted && itemAtual < list.size(); itemAtual++) {
						
						String nomeMusicaAtual = list.get(itemAtual).getSong().getName();
						String nomeArtistaAtual = list.get(itemAtual).getArtist().getName();
						
						int compareArtist = AppUtils.compareAccentInsensitive(nomeArtista, nomeArtistaAtual);
						
						// A smaller artist name goes before the current item; a larger or equal
						// one may still belong further on.
						if (compareArtist >= 0) {		
							
							// Names that compare equal by compareAccentInsensitive but differ by
							// equals are treated as a different artist and passed over.
							if (nomeArtista.equals(nomeArtistaAtual)) {
								
								int compareSong = AppUtils.compareAccentInsensitive(nomeMusica, nomeMusicaAtual);
								
								// Skips forward while later songs of the same artist remain, so
								// the new song is compared with each of them in turn.
								if (compareSong >= 0 && itemAtual+1 < list.size() && nomeArtista.equals(list.get(itemAtual+1).getArtist().getName())) {
									continue;
								}
								
								// A song that sorts equal to or after the current one goes right
								// after it when no other song of the same artist follows.
								if (compareSong >= 0) {		
									
									int nextPosition = itemAtual+1;
									
									if (nextPosition < list.size()) {
										list.add(nextPosition, item);
									} else {
										list.add(item);
									}
									
								} else {
									
									list.add(itemAtual, item);
									
								}
								
							} else {
								// Current artist sorts before the new one, so keep scanning.
								continue;
							}
							
						} else {
							
							list.add(itemAtual, item);
							
						}
						
						inserted = true;
						
					}
					
					// Reached when every existing item sorts before the new one, or the list is
					// empty.
					if (! inserted) {
						list.add(item);
					}
					
				}

				// Same placement as the nativa loop; extra songs are merged into the list those
				// songs already built. Example: with [A/x, B/y], B/a stops at index 1 and goes
				// before B/y, and C/z passes both and is appended.
				for (Song song : listRecentSong) {
					
					boolean inserted = false;
					
					String nomeMusica = song.getName();
					String nomeArtista = song.getArtist().getName();
					
					RecentItem item = new RecentItem(null, song.getArtist(), song, BaseType.extra);
					
					for (int itemAtual = 0; !inserted && itemAtual < list.size(); itemAtual++) {
						
						String nomeMusicaAtual = list.get(itemAtual).getSong().getName();
						String nomeArtistaAtual = list.get(itemAtual).getArtist().getName();
						
						int compareArtist = AppUtils.compareAccentInsensitive(nomeArtista, nomeArtistaAtual);
						
						if (compareArtist >= 0) {		
							
							if (nomeArtista.equals(nomeArtistaAtual)) {
								
								int compareSong = AppUtils.compareAccentInsensitive(nomeMusica, nomeMusicaAtual);
								
								if (compareSong >= 0 && itemAtual+1 < list.size() && nomeArtista.equals(list.get(itemAtual+1).getArtist().getName())) {
									continue;
								}
								
								if (compareSong >= 0) {		
									
									int nextPosition = itemAtual+1;
									
									if (nextPosition < list.size()) {
										list.add(nextPosition, item);
									} else {
										list.add(item);
									}
									
								} else {
									
									list.add(itemAtual, item);
									
								}
								
							} else {
								continue;
							}
							
						} else {
							
							list.add(itemAtual, item);
							
						}
						
						inserted = true;
						
					}
					
					if (! inserted) {
						list.add(item);
					}
					
				}

			} else if (orderType == TargetType.musica) {

				// Reuses findAll, so items keep their stored ids, unlike the artista branch.
				List<RecentItem> listAll = findAll();
				
				for (RecentItem recentSearchItem : listAll) {
					
					boolean inserted = false;
					
					String nomeMusica = recentSearchItem.getSong().getName();
					
					for (int itemAtual = 0; !inserted && itemAtual < list.size(); itemAtual++) {
						
						String nomeAtual = list.get(itemAtual).getSong().getName();
						
						// Both names are upper-cased before comparing, which makes the song order
						// case-insensitive.
						int compare = AppUtils.compareAccentInsensitive(nomeMusica.toUpperCase(), nomeAtual.toUpperCase());
						
						// Only a strictly smaller name is inserted ahead, so songs with equal
						// names keep findAll's relative order.
						if (compare < 0) {		
							
							list.add(itemAtual, recentSearchItem);
							
							inserted = true;
							
						} else {
							continue;
						}
						
					}
					
					if (! inserted) {
						list.add(recentSearchItem);
					}
					
				}
				
			} 
			
    	} catch (Exception e) {
    		throw new Exception(e);
    	} 
    	
    	return list;
    }
    
    public void trimToLimit() throws Exception {
    	
    	try {
    		
    		String sql = "delete from recente";
			// Keeps the N rows with the highest rece_cd_recente, where N is
			// SettingsStore.getRecentCount; with N = 20 and 25 rows, the 5 lowest ids are deleted.
			sql += " where rece_cd_recente not in (select rece_cd_recente from recente order by rece_cd_recente desc limit "+SettingsStore.getRecentCount(context)+")";
			
			this.database.executeUpdate(sql);

		} catch (Exception e) {
			throw new Exception(e);
		}  
		
	}

	/**
	 * Returns true whenever the statement runs without throwing; the result carries no other
	 * information.
	 */
	public boolean insert(RecentItem item) throws Exception {
		
		try {
			
			String sql = "insert into recente (";
			sql += "arti_cd_artista,";
			sql += " musi_cd_musica,";
			sql += " rece_vl_tipo_base)";
			sql += " values(";
			// The item must have an artist, a song and a type, since each is dereferenced here.
			sql += item.getArtist().getId()+", ";
			sql += item.getSong().getId()+", ";
			sql += item.getType().ordinal()+")";
			
			this.database.executeUpdate(sql);
			
		} catch (Exception e) {
			throw new Exception(e);
		}
		
		return true;
		
	}
	
    public void update(RecentItem item) throws Exception {
    	
    	try {
    		
    		ContentValues valores = new ContentValues();
    		valores.put("musi_cd_musica", item.getSong().getId());
    		valores.put("arti_cd_artista", item.getArtist().getId());
    		// The type is saved as its ordinal, matching how the reads decode it.
    		valores.put("rece_vl_tipo_base", item.getType().ordinal());
    		
    		// Matches by id through a bound parameter, so the item's id must be non-null.
    		this.database.update("recente", valores, "rece_cd_recente = ?", new String[] {item.getId().toString()});
			
    	} catch (Exception e) {
    		throw new Exception(e);
    	}
    	
	}
    
 }
