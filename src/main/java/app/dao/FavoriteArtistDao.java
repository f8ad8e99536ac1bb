/*
 * Reads and writes favorito_artista rows, each pairing a favorite id with an artist id and a
 * source ordinal, through the Database taken from DatabaseHelper in the constructor. Lookups build
 * a CifraFavoritaArtista by resolving the stored artist id with app.data.ArtistDao for the nativa
 * source or with the ArtistDao of this package for extra. findAll reads only favorite ids and
 * calls findById for each one. Every method wraps a failure in a new Exception, and query methods
 * close their cursor in finally.
 */
package app.dao;

import android.content.Context;
import android.database.Cursor;

import app.db.Database;
import app.cifras.BaseType;
import app.util.AppUtils;
import app.model.Artist;
import app.model.CifraFavoritaArtista;

import java.util.ArrayList;
import java.util.List;

/**
 * Works on favorito_artista, where each row pairs an artist id with an BaseType ordinal. Stored
 * rows depend on the order of the BaseType constants, so that order must not change.
 */
public class FavoriteArtistDao {

	/**
	 * Obtained once in the constructor and used by every method.
	 */
	protected Database database;
	/**
	 * Kept so the lookups can construct the artist DAOs they delegate to.
	 */
	protected Context  context;

	public FavoriteArtistDao(Context context){
		database = DatabaseHelper.getDatabase(context);
		this.context = context;
	}

	/**
	 * Removes by the favorite's own id (faar_cd_favorito), not by artist, so the argument must
	 * carry an id read back through findById, findByArtist or findAll.
	 */
	public void delete(CifraFavoritaArtista mucilon) throws Exception{
		try{
			String sql = "delete from favorito_artista "+
							" where faar_cd_favorito = " + mucilon.getId();

			database.executeUpdate(sql);
		}catch(Exception e){
			throw new Exception(e);
		}
	}

	/**
	 * True when at least one row matches both the artist id and the source; the same artist id
	 * stored under the other source does not count, because the two sources are kept apart by
	 * faar_vl_tipo_base.
	 */
	public boolean exists(Integer artistId, BaseType source) throws Exception {
		Cursor cursor = null;
		try{
			String sql = "select faar_cd_favorito, arti_cd_artista from favorito_artista " +
								" where arti_cd_artista = " + artistId +
							"   and faar_vl_tipo_base = " + source.ordinal();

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
	
	public CifraFavoritaArtista findById(Integer mucilonId) throws Exception{
		CifraFavoritaArtista cifraFavoritaArtista = null;
		Cursor   cursor = null;
		try{
			String sql = "select faar_cd_favorito, arti_cd_artista, faar_vl_tipo_base from favorito_artista " +
								" where faar_cd_favorito = " + mucilonId;

			cursor = database.executeQuery(sql);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				Artist artista = null;;
				// The source is read from the row rather than passed in, and it chooses which DAO
				// resolves column 1; a source other than nativa or extra leaves artista null, and
				// the favorite is still built with it.
				BaseType source = AppUtils.getChordSourceFromOrdinal(cursor.getInt(2));

				if(source == BaseType.nativa) {
					app.data.ArtistDao artistaDao = new app.data.ArtistDao(context);
					artista = artistaDao.findById(cursor.getInt(1));
				}else if(source == BaseType.extra) {
					ArtistDao artistaDao = new ArtistDao(context);
					artista = artistaDao.getArtistById(cursor.getInt(1));
				}

				cifraFavoritaArtista = new CifraFavoritaArtista(cursor.getInt(0), artista, source);
			}
		}catch(Exception e){
			throw new Exception(e);
		}finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		// Null when no row has that id.
		return cifraFavoritaArtista;
	}

	public CifraFavoritaArtista findByArtist(Integer artistId, BaseType source) throws Exception{
		CifraFavoritaArtista cifraFavoritaArtista = null;
		Cursor   cursor = null;
		try{
			String sql = "select faar_cd_favorito, arti_cd_artista, faar_vl_tipo_base from favorito_artista " +
								" where arti_cd_artista = " + artistId +
							"   and faar_vl_tipo_base = " + source.ordinal();

			cursor = database.executeQuery(sql);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				Artist artista = null;

				if(source == BaseType.nativa) {
					app.data.ArtistDao artistDao = new app.data.ArtistDao(context);
					artista = artistDao.findById(cursor.getInt(1));
				}else if(source == BaseType.extra) {
					ArtistDao artistDao = new ArtistDao(context);
					artista = artistDao.getArtistById(cursor.getInt(1));
				}

				// The row's ordinal is converted again here; it equals source because the query
				// filtered on it.
				cifraFavoritaArtista = new CifraFavoritaArtista(cursor.getInt(0), artista,
						AppUtils.getChordSourceFromOrdinal(cursor.getInt(2)));
			}
		}catch(Exception e){
			throw new Exception(e);
		}finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return cifraFavoritaArtista;
	}

	public List<CifraFavoritaArtista> findAll() throws Exception {
		Cursor cursor = null;
		try{
			String sql = "select faar_cd_favorito from favorito_artista";

			cursor = database.executeQuery(sql);
			List<CifraFavoritaArtista> palavras = new ArrayList<CifraFavoritaArtista>();;
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				while(!cursor.isAfterLast()){
					// Each id is resolved through findById, which runs its own query while this
					// cursor is still open; the list keeps the cursor's row order and is empty,
					// not null, when the table has no rows.
					palavras.add(findById(cursor.getInt(0)));

					cursor.moveToNext();
				}
			}

			return palavras;
		}catch(Exception e){
			throw new Exception(e);
		}finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	public boolean insert(CifraFavoritaArtista cifraFavoritaArtista) throws Exception {
		try{
			// Only the artist id and source ordinal are written, and this method does not set the
			// new faar_cd_favorito on the argument, so findByArtist is how to get it afterwards.
			String sql = "insert into favorito_artista (arti_cd_artista, faar_vl_tipo_base) " +
							"values(" + cifraFavoritaArtista.getArtist().getId() + ", " + cifraFavoritaArtista.getType().ordinal() + ")";

			database.executeUpdate(sql);

			// True on every path that does not throw.
			return true;
		}catch(Exception e){
			throw new Exception(e);
		}
	}
}
