/*
 * Reads and writes rows of the artista table through the Database obtained from DatabaseProvider,
 * and maps them to Artist objects. Insert and update build ContentValues from an Artist, and
 * insert writes the generated id back onto the object. The single-row finders read five columns
 * and resolve the genre through a new GenreDao. The letter, genre and top-search lists return
 * Artist objects that hold only id and name. When encodeAccents is set, names pass through
 * AppUtils.shiftCharsForward before they are stored or compared and through shiftCharsBackward
 * after they are read. Every DAO method wraps failures in a plain Exception, and every cursor a
 * query opens is closed in a finally block.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.util.AppUtils;

import app.db.Database;

import app.model.Artist;
import app.model.Genre;

import java.util.ArrayList;
import java.util.List;

public class ArtistDao {
	
	/**
	 * Database handle from DatabaseProvider; every query and write in this class goes through it.
	 */
	protected Database database;
	protected Context context;
	/**
	 * Chooses between plain names and the AppUtils.shiftCharsForward form for storage and lookup.
	 * It starts false, and every name read or write here checks it, so stored rows and later
	 * lookups must use the same setting.
	 */
	private boolean encodeAccents = false;
	/**
	 * The context is kept because findByName and findById build a GenreDao with it to load each
	 * artist's genre.
	 */
	public ArtistDao(Context c) {
		database = DatabaseProvider.getDatabase(c);
		context = c;
	}
	
	/**
	 * Inserts a new artist row, storing a null genre as an explicit SQL NULL. After the insert,
	 * the key is read back with getLastInsertId and set on the artist, so callers can pass the
	 * same object straight to updateArtist or incrementAccess.
	 */
	public void insertArtist(Artist artist) throws Exception{
		try{
			ContentValues values = new ContentValues();
			if (artist.getGenre()!=null)
				values.put("gene_cd_genero", artist.getGenre().getId());
			else
				values.putNull("gene_cd_genero");
			values.put("arti_nm_artista", encodeAccents?AppUtils.shiftCharsForward(artist.getName()):artist.getName());
			values.put("arti_vl_letra", artist.getLetter());
			values.put("arti_vl_acesso", artist.getAccessCount());
			database.insert("artista", values);
			artist.setId(database.getLastInsertId("artista", "arti_cd_artista"));
		}catch(Exception e){
			throw new  Exception(e);
		}
	}
	
	/**
	 * Overwrites name, letter, genre and access count on the row whose key equals artist.getId().
	 * The id must be non-null, because toString is called on it when the where arguments are
	 * built.
	 */
	public void updateArtist(Artist artist) throws Exception {
		try {
			// adiciona a string do artista
			String artistNameSt = encodeAccents ? AppUtils.shiftCharsForward(artist.getName())
					: artist.getName();
			// cria os valores a serem atualizados
			ContentValues values = new ContentValues();
			values.put("arti_nm_artista", artistNameSt);
			values.put("arti_vl_letra", artist.getLetter());
			if (artist.getGenre() != null)
				values.put("gene_cd_genero", artist.getGenre().getId());
			else
				values.putNull("gene_cd_genero");
			values.put("arti_vl_acesso", artist.getAccessCount());
			// define o registro a ser atualizado
			String where = "arti_cd_artista = ?";
			// define os atributos
			String[] whereAttr = { artist.getId().toString() };
			// atualiza
			database.update("artista", values, where, whereAttr);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
	
	/**
	 * Compares names case-insensitively by applying UPPER to both sides. It returns the first
	 * matching row as a full Artist with its genre loaded, or null when name is null or nothing
	 * matches. With encodeAccents on, the argument is shifted forward first so that it matches the
	 * stored form.
	 */
	public Artist findByName(String name) throws Exception{
		if (name==null)
			return null;
		Cursor cursor = null;
		Artist artist = null;
		try{
			name = encodeAccents? AppUtils.shiftCharsForward(name) : name;
			cursor = database.query("artista", new String[]{"arti_cd_artista", "gene_cd_genero", "arti_nm_artista", 
					"arti_vl_letra", "arti_vl_acesso"},"UPPER(arti_nm_artista) = UPPER(?)", new String[]{name}, null, null,null, null);
			if((cursor != null)&&(cursor.getCount()>0)){
				// Only the first row is mapped when several stored names differ only in letter
				// case.
				cursor.moveToFirst();
				artist = new Artist();
				//pega genero
				GenreDao genreDao = new GenreDao(context);
				artist.setId(cursor.getInt(0));
				artist.setGenre(genreDao.findById(cursor.getInt(1)));
				// The backward shift undoes the forward shift applied when the row was written,
				// and only runs when encodeAccents is on.
				artist.setName(encodeAccents? AppUtils.shiftCharsBackward(cursor.getString(2)) : cursor.getString(2));
				artist.setLetter(cursor.getString(3));
				artist.setAccessCount(cursor.getInt(4));
			}
		}
		catch(Exception e){
			throw new Exception(e);
		}
		finally{
			if((cursor!=null)&&(!cursor.isClosed()))
				cursor.close();
		}
		return artist;
	}
	
	/**
	 * Uses the same column mapping as findByName but keys on the primary key, and returns null
	 * when no row has that id. The id must be non-null because toString is called on it.
	 */
	public Artist findById(Integer id) throws Exception{
		Cursor cursor = null;
		Artist artist = null;
		try{
			cursor = database.query("artista", new String[]{"arti_cd_artista", "gene_cd_genero", "arti_nm_artista", 
					"arti_vl_letra", "arti_vl_acesso"},"arti_cd_artista = ?", new String[]{id.toString()}, null, null,null, null);
			if((cursor != null)&&(cursor.getCount()>0)){
				cursor.moveToFirst();
				artist = new Artist();
				//pega genero
				GenreDao genreDao = new GenreDao(context);
				artist.setId(cursor.getInt(0));
				artist.setGenre(genreDao.findById(cursor.getInt(1)));
				artist.setName(encodeAccents? AppUtils.shiftCharsBackward(cursor.getString(2)) : cursor.getString(2));
				artist.setLetter(cursor.getString(3));
				artist.setAccessCount(cursor.getInt(4));
			}
		}
		catch(Exception e){
			throw new Exception(e);
		}
		finally{
			if((cursor!=null)&&(!cursor.isClosed()))
				cursor.close();
		}
		return artist;
	}
	
	/**
	 * Returns null, not an empty list, for a null or empty input. The matching keys are fetched
	 * sorted by AppUtils' accent-insensitive name expression, and each full Artist is then loaded
	 * through findById, one extra query per row, so the result keeps that name order. Ids with no
	 * row are simply absent, and a duplicated id such as [3, 3] yields a single artist because IN
	 * matches each row once.
	 */
	public List<Artist> findByIds(List<Integer> ids) throws Exception{
		if (ids == null)
			return null;
		Cursor cursor = null;
		List<Artist> artists;
		try{			
			//cria string com ids em um mesmo parentese
			if (ids.size()==0)
				return null;
			String idsSt = "(";
			// Every id except the last gets a trailing ", ", and the last one closes the
			// parenthesis. For example, [3, 7, 9] becomes "(3, 7, 9)" and [5] becomes "(5)".
			for (int i = 0; i < ids.size()-1; i++) 
				idsSt += ids.get(i) + ", ";
			idsSt += ids.get(ids.size()-1) + ")";
			String queryString = "select arti_cd_artista from artista where arti_cd_artista in " + idsSt + " order by " + AppUtils.accentInsensitiveSql("arti_nm_artista");
			cursor = database.executeQuery(queryString);
			//lista para ser retornada
			artists = new ArrayList<>();
			
			if((cursor != null)&&(cursor.getCount()>0)){
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){	
					artists.add(this.findById(cursor.getInt(0)));
					cursor.moveToNext();
				}
			}
		}
		catch(Exception e){
			throw new Exception(e);
		}
		finally{
			if((cursor!=null)&&(!cursor.isClosed()))
				cursor.close();
		}
		return artists;
	}
	
	/**
	 * Counts names that start with letter (startBy true) or contain it anywhere (startBy false),
	 * using a bound LIKE pattern. For A, E, I, O and U, the acute and grave variants are OR-ed in
	 * as prefix patterns whatever startBy is. So "e" with startBy counts names matching "e%", "É%"
	 * or "È%". Returns 0 when the cursor has no row, and letter must be non-null.
	 */
	public Integer countByName(String letter, boolean startBy) throws Exception{
		
		Integer count = 0;
		Cursor cursor = null;
		try{
			String accentFilter = "";
			
			// Para vogais, inclui tambem as variantes acentuadas
			if(letter.equalsIgnoreCase("A"))
				accentFilter = " or arti_nm_artista like '" + "Á" + "%'" + " or arti_nm_artista like '" + "À" + "%'" ;
			else if(letter.equalsIgnoreCase("E"))	
				accentFilter = " or arti_nm_artista like '" + "É" + "%'" + " or arti_nm_artista like '" + "È" + "%'" ;
			else if(letter.equalsIgnoreCase("I"))	
				accentFilter = " or arti_nm_artista like '" + "Í" + "%'" + " or arti_nm_artista like '" + "Ì" + "%'" ;
			else if(letter.equalsIgnoreCase("O"))	
				accentFilter = " or arti_nm_artista like '" + "Ó" + "%'" + " or arti_nm_artista like '" + "Ò" + "%'" ;
			else if(letter.equalsIgnoreCase("U"))	
				accentFilter = " or arti_nm_artista like '" + "Ú" + "%'" + " or arti_nm_artista like '" + "Ù" + "%'" ;
			
			String name = (startBy) ? letter + "%" : "%" +  letter + "%";
			cursor = database.query("artista", new String[]{"count(*)"}, "arti_nm_artista like ?" + accentFilter, new String[]{name}, null, null, AppUtils.accentInsensitiveSql("arti_nm_artista"), null);
		
			if((cursor!=null) && (cursor.getCount() > 0)){
				cursor.moveToFirst();
				count = cursor.getInt(0);
			}
		}
		catch(Exception e){
			throw new Exception(e);
		}
		finally{
			if((cursor!=null)&&(!cursor.isClosed()))
				cursor.close();
		}
		
		return count;
	}
	/**
	 * Returns at most five artists whose name matches the filter, as a prefix when pStartsBy is
	 * true and anywhere otherwise. The five are picked by highest arti_vl_acesso and then sorted
	 * by name. Each result carries only id and name, with access count 0. With encodeAccents on,
	 * the filter is shifted forward before matching.
	 */
	public List<Artist> searchTopByName(String pfilterName, boolean pStartsBy) throws Exception{
		
		String filterName = pfilterName;
		Cursor cursor=null;
		try{
			if (encodeAccents){
				filterName = AppUtils.shiftCharsForward(pfilterName);
				String accentFilter = "";
				
				// Para vogais, monta as variantes acentuadas (o filtro nao e usado na consulta)
				if(pfilterName.equalsIgnoreCase("A"))
					accentFilter = " or arti_nm_artista like '" + AppUtils.shiftCharsForward("Á") + "%'" + " or arti_nm_artista like '" + AppUtils.shiftCharsForward("À") + "%'" ;
				else if(pfilterName.equalsIgnoreCase("E"))	
					accentFilter = " or arti_nm_artista like '" + AppUtils.shiftCharsForward("É") + "%'" + " or arti_nm_artista like '" + AppUtils.shiftCharsForward("È") + "%'" ;
				else if(pfilterName.equalsIgnoreCase("I"))	
					accentFilter = " or arti_nm_artista like '" + AppUtils.shiftCharsForward("Í") + "%'" + " or arti_nm_artista like '" + AppUtils.shiftCharsForward("Ì") + "%'" ;
				else if(pfilterName.equalsIgnoreCase("O"))	
					accentFilter = " or arti_nm_artista like '" + AppUtils.shiftCharsForward("Ó") + "%'" + " or arti_nm_artista like '" + AppUtils.shiftCharsForward("Ò") + "%'" ;
				else if(pfilterName.equalsIgnoreCase("U"))	
					accentFilter = " or arti_nm_artista like '" + AppUtils.shiftCharsForward("Ú") + "%'" + " or arti_nm_artista like '" + AppUtils.shiftCharsForward("Ù") + "%'" ;
			}else{
				if(filterName.equalsIgnoreCase("A") || filterName.equalsIgnoreCase("E") || filterName.equalsIgnoreCase("I") || filterName.equalsIgnoreCase("O") || filterName.equalsIgnoreCase("U"))	
					;
			}
			// For example, filter "ab" becomes "ab%" with pStartsBy and "%ab%" without it.
			String fText = pStartsBy? filterName + "%" : "%" + filterName + "%";
			// The inner query picks the five most accessed matches before the outer query orders
			// them alphabetically. Sorting by name first would keep a different five.
			String queryString = "SELECT art.arti_cd_artista, art.arti_nm_artista FROM artista as art "
			                   + "INNER JOIN (SELECT arti_cd_artista FROM artista where arti_nm_artista like ? order by arti_vl_acesso desc limit 5) as artFiltro "
			                   + "on art.arti_cd_artista = artFiltro.arti_cd_artista "
			                   + "order by arti_nm_artista asc";
			
			cursor = database.rawQuery(queryString, new String[]{fText});
			//lista para ser retornada
			List<Artist> artists = new ArrayList<Artist>();
			
			if((cursor != null)&&(cursor.getCount()>0)){
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){	
					artists.add(new Artist(Integer.valueOf(cursor.getInt(0)), null, cursor.getString(1), null, 0));
					cursor.moveToNext();
				}
			}        
            return artists;
		}catch(Exception e){
			throw new  Exception(e);
		}
		finally{
			if((cursor!=null)&&(!cursor.isClosed()))
				cursor.close();
		}
	}
	
	/**
	 * Lists artists whose stored arti_vl_letra equals letter, ordered by AppUtils'
	 * accent-insensitive name expression, each holding only id and name. When nothing matches or
	 * the cursor is null, the result is an empty list rather than null.
	 */
	public List<Artist> listByLetter(String letter) throws Exception{
		
		Cursor cursor = null;
		List<Artist> artists;
		
		try{			
			String queryString = "select arti_cd_artista, arti_nm_artista from artista where arti_vl_letra = ? order by "  + AppUtils.accentInsensitiveSql("arti_nm_artista");
			cursor = database.rawQuery(queryString, new String[]{String.valueOf(letter)});
			//lista para ser retornada
			artists = new ArrayList<>();
			
			if((cursor != null)&&(cursor.getCount()>0)){
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){	
					artists.add(new Artist(Integer.valueOf(cursor.getInt(0)), null, cursor.getString(1), null, 0));
					cursor.moveToNext();
				}
			}
		}
		catch(Exception e){
			throw new Exception(e);
		}
		finally{
			if((cursor!=null)&&(!cursor.isClosed()))
				cursor.close();
		}
		return artists;
	}
	
	/**
	 * Lists the artists of a genre in plain name order, each holding only id and name. When
	 * genre.getId() is null it switches to IS NULL, because "= NULL" matches no row in SQL. The
	 * genre argument itself must be non-null.
	 */
	public List<Artist> listByGenre(Genre genre) throws Exception{
		
		Cursor cursor = null;
		List<Artist> artists;
		
		try{			
			String queryString ;
			
			if(genre.getId() != null)
				queryString = "select arti_cd_artista, arti_nm_artista from artista where gene_cd_genero = " + genre.getId() + " order by arti_nm_artista ASC" ;
			else
				queryString = "select arti_cd_artista, arti_nm_artista from artista where gene_cd_genero is null  order by arti_nm_artista ASC" ;
			
			cursor = database.executeQuery(queryString);
			//lista para ser retornada
			artists = new ArrayList<>();
			
			if((cursor != null)&&(cursor.getCount()>0)){
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){	
					artists.add(new Artist(Integer.valueOf(cursor.getInt(0)), null, cursor.getString(1), null, 0));
					cursor.moveToNext();
				}
			}
		}
		catch(Exception e){
			throw new Exception(e);
		}
		finally{
			if((cursor!=null)&&(!cursor.isClosed()))
				cursor.close();
		}
		return artists;
	}

	/**
	 * Deletes by id. A null id puts the literal null into the condition, which matches no row in
	 * SQL.
	 */
	public void deleteArtist(Artist artist) throws Exception{
		try{
			String sql = "delete from artista "+
			" where arti_cd_artista = " + artist.getId();
			database.executeUpdate(sql);
		}catch(Exception e){
			throw new  Exception(e);
		}
	}
	
	/**
	 * Writes the in-memory count plus one, or 1 when the count is null, instead of incrementing in
	 * SQL. The Artist object is not changed, so two calls on the same instance with count 4 both
	 * store 5.
	 */
	public void incrementAccess(Artist artist) throws Exception{
		try{
			ContentValues values = new ContentValues();
			values.put("arti_vl_acesso", artist.getAccessCount()!=null ? (artist.getAccessCount()+1) : 1);
			
			String where = "arti_cd_artista = ?";
			String[] whereAttr = new String[1];
			whereAttr[0] = artist.getId().toString();

			database.update("artista", values, where, whereAttr);
			
		}catch(Exception e){
			throw new  Exception(e);
		}
	}
	
	/**
	 * EXISTS returns a single 0 or 1 row, so no rows are counted. The result is also false when
	 * the cursor is null or empty.
	 */
	public boolean existsByLetter(char letter) throws Exception{
		
		
		String queryString = "select exists(select * from artista where arti_vl_letra = ?)";
		Cursor cursor = null;
		try{
			cursor = database.rawQuery(queryString, new String[]{String.valueOf(letter)});
			if((cursor!=null) && (cursor.getCount() > 0)){
				cursor.moveToFirst();
				if (cursor.getInt(0) == 1)
					return true;
				else
					return false;
			}else
				return false;					
		}catch(Exception e){
			throw new Exception(e);
		}
		finally{
			if((cursor!=null)&&(!cursor.isClosed()))
				cursor.close();
		}
	}
	
	
	/**
	 * Runs the same EXISTS check keyed by genre id, and falls back to IS NULL for a genre without
	 * an id, for the reason given on listByGenre.
	 */
	public boolean existsByGenre(Genre genre) throws Exception{
		
		Cursor cursor = null;
		try{
			String queryString;
			if(genre.getId() != null)
				queryString = "select exists(select * from artista where gene_cd_genero = " + genre.getId() + ")";
			else
				queryString = "select exists(select * from artista where gene_cd_genero is null)";
			cursor = database.executeQuery(queryString);
			if((cursor!=null) && (cursor.getCount() > 0)){
				cursor.moveToFirst();
				if (cursor.getInt(0) == 1)
					return true;
				else
					return false;
			}else
				return false;					
		}catch(Exception e){
			throw new Exception(e);
		}
		finally{
			if((cursor!=null)&&(!cursor.isClosed()))
				cursor.close();
		}
	}
}
