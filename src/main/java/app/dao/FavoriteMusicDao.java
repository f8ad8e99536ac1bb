/*
 * Stores favorite songs in favorito_musica as artist id, song id and source ordinal. Lookups
 * rebuild a CifraFavoritaMusica by loading the song with app.data.MusicaDao for nativa or with the
 * MusicDao of this package for extra, and they take the artist from the loaded song. findAll reads
 * ids and calls findById for each row, while findIdsByType returns only song ids for one source.
 * Insert builds its SQL text, whereas update goes through ContentValues with a bound id. Failures
 * are rethrown wrapped in Exception, and cursors are closed in finally.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.db.Database;
import app.cifras.BaseType;
import app.data.MusicaDao;
import app.util.AppUtils;
import app.model.Song;
import app.model.CifraFavoritaMusica;

import java.util.ArrayList;
import java.util.List;

/**
 * Favorites over favorito_musica. The source is stored as an BaseType ordinal, so reordering
 * BaseType changes what existing rows mean.
 */
public class FavoriteMusicDao {

	private boolean open = true;
	
	protected Context  context;
	protected Database database;
	
	public FavoriteMusicDao(Context context) {
		this.context  = context;
		database = DatabaseHelper.getDatabase(context);
	}
	
	/**
	 * Deletes by famu_cd_favorito, the favorite's own id, not by song id.
	 */
	public void delete(CifraFavoritaMusica mucilon) throws Exception {
		try {
			String sql = "delete from favorito_musica " +
								" where famu_cd_favorito = " + mucilon.getId();
									
			database.executeUpdate(sql);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Matches the song id and the source together; the same song id under another source is a
	 * different favorite.
	 */
	public boolean exists(Integer songId, BaseType source) throws Exception {
		Cursor cursor = null;
		try{
			String sql = "select musi_cd_musica from favorito_musica " +
								"where musi_cd_musica = " + songId +
							"   and famu_vl_tipo_base = " + source.ordinal();

			cursor = database.executeQuery(sql);
			if (cursor != null && cursor.getCount() > 0) {
				return true;
			}else{
				return false;
			}
		}catch(Exception e){
			throw new Exception(e);
		}finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	public CifraFavoritaMusica findById(Integer mucilonId) throws Exception {
		CifraFavoritaMusica cifraFavoritaMusica = null;
		Cursor cursor = null;
		try {
			String sql = "select famu_cd_favorito, arti_cd_artista, musi_cd_musica, famu_vl_tipo_base from favorito_musica " +
							"where famu_cd_favorito = " + mucilonId;
			
			cursor = database.executeQuery(sql);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				Song musica = null;
				// The source in column 3 chooses which song DAO reads the id in column 2.
				BaseType source = AppUtils.getChordSourceFromOrdinal(cursor.getInt(3));

				if(source == BaseType.nativa) {
					MusicaDao musicaDao = new app.data.MusicaDao(context);
					musica = musicaDao.findById(cursor.getInt(2));
				}else if(source == BaseType.extra){
					MusicDao musicaDao = new MusicDao(context);
					musica = musicaDao.findById(cursor.getInt(2));
				}

				// The artist comes from the loaded song; the stored arti_cd_artista in column 1 is
				// selected but not read here.
				cifraFavoritaMusica = new CifraFavoritaMusica(cursor.getInt(0), musica.getArtist(), musica, source);
			}
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return cifraFavoritaMusica;
	}

	public CifraFavoritaMusica findByMusic(Integer musicId, BaseType source) throws Exception{
		CifraFavoritaMusica cifraFavoritaMusica = null;
		Cursor cursor = null;
		try{
			String sql = "select famu_cd_favorito, arti_cd_artista, musi_cd_musica, famu_vl_tipo_base from favorito_musica " +
							"where musi_cd_musica = " + musicId +
							"   and famu_vl_tipo_base = " + source.ordinal();

			cursor = database.executeQuery(sql);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				Song musica = null;
				if(source == BaseType.nativa) {
					MusicaDao musicaDao = new app.data.MusicaDao(context);
					musica = musicaDao.findById(cursor.getInt(2));
				}else if(source == BaseType.extra){
					MusicDao musicaDao = new MusicDao(context);
					musica = musicaDao.findById(cursor.getInt(2));
				}

				// When the song DAO returns null, or the source is neither nativa nor extra, no
				// favorite is built and null is returned.
				if(musica != null) {
					cifraFavoritaMusica = new CifraFavoritaMusica(cursor.getInt(0), musica.getArtist(),
							musica, source);
				}
			}
		}catch(Exception e){
			throw new Exception(e);
		}finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		// Null when no row matches the song and source.
		return cifraFavoritaMusica;
	}
	
	public List<CifraFavoritaMusica> findAll() throws Exception {
		Cursor cursor = null;
		try {
			String sql = "select famu_cd_favorito from favorito_musica";
				
			cursor = database.executeQuery(sql);
			List<CifraFavoritaMusica> palavras = new ArrayList<CifraFavoritaMusica>();;
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				
				while(!cursor.isAfterLast()){
					// Each id is resolved by findById with its own query, in cursor order.
					palavras.add(findById(cursor.getInt(0)));
					
					cursor.moveToNext();					
				}
			}
			
			return palavras;
		} catch(Exception e) {
			throw new Exception(e);
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns only musi_cd_musica values for one source, in cursor order, without loading any
	 * song; the list is empty, not null, when nothing matches.
	 */
	public List<Integer> findIdsByType(BaseType source) throws Exception {
		Cursor cursor = null;
		try {
			String sql = "select musi_cd_musica from favorito_musica where famu_vl_tipo_base = " + source.ordinal();

			cursor = database.executeQuery(sql);
			List<Integer> musicas = new ArrayList<Integer>();;
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				while(!cursor.isAfterLast()){
					musicas.add(cursor.getInt(0));

					cursor.moveToNext();
				}
			}

			return musicas;
		} catch(Exception e) {
			throw new Exception(e);
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	public boolean insert(CifraFavoritaMusica favoritedSong) throws Exception {
		try{
			// The artist id comes from getArtist(), so the favorite must carry an artist as well
			// as a song; the new famu_cd_favorito is not read back onto the argument.
			String sql = "insert into favorito_musica (arti_cd_artista, musi_cd_musica, famu_vl_tipo_base) " +
							"values(" + favoritedSong.getArtist().getId() +
									", " + favoritedSong.getSong().getId() +
									", " + favoritedSong.getType().ordinal() +
									")";
					
			database.executeUpdate(sql);
			
			return true;
		}catch(Exception e){
			throw new Exception(e);
		}
	}

	/**
	 * Rewrites all three data columns of the row whose famu_cd_favorito equals the favorite's id,
	 * which is bound as a string argument, so getId() must be non-null.
	 */
	public void update(CifraFavoritaMusica favoritedSong) throws Exception{
		try{
			ContentValues updateValues = new ContentValues();
			updateValues.put("musi_cd_musica", favoritedSong.getSong().getId());
			updateValues.put("arti_cd_artista", favoritedSong.getArtist().getId());
			updateValues.put("famu_vl_tipo_base", favoritedSong.getType().ordinal());

			database.update("favorito_musica", updateValues, "famu_cd_favorito = ?", new String[]{favoritedSong.getId().toString()});

		}catch(Exception e){
			throw new Exception(e);
		}
	}
}
