/*
 * Loads songs from the main database through the MainDatabase singleton fetched when the DAO is
 * built, returning them as ItemData. getSongsByArtist runs raw SQL that selects the song ids for
 * an artist, sorted accent-insensitively by name. It then calls getSong for each id. getSong
 * queries the musica table, decodes the title with AppUtils.shiftCharsBackward while
 * useTransliteration is set, and resolves the artist through a new ArtistDao. Both methods rewrap
 * any failure in a plain Exception and close their cursor in finally.
 */
package app.chords.data;

import android.content.Context;
import android.database.Cursor;

import app.util.AppUtils;

import com.gardetix.modelo.ItemData;
import com.gardetix.modelo.ScreenState;

import java.util.ArrayList;
import java.util.List;

public class SongDao {

	private MainDatabase dbHelper;
	private Context context;
	private boolean useTransliteration = true;
	
	public SongDao(Context context) {
		this.context = context;
		this.dbHelper = MainDatabase.getInstance(context);
	}
	
	/**
	 * Load a Song from the DB
	 */
	public ItemData getSong(Integer id) throws Exception {
		Cursor cursor = null;
		ItemData song = null;
		
		try {
			cursor = dbHelper.query("musica", 
					new String[]{"musi_cd_musica", "musi_nm_musica", "arti_cd_artista", "musi_bl_download"}, 
					"musi_cd_musica = ?", 
					new String[]{id.toString()},
					null, null, null, null);
			
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				song = new ItemData();
				song.setId(cursor.getInt(0));
				// A musi_bl_download value of 1 marks the song selected; any other value,
				// including 0, leaves it unselected.
				if (cursor.getInt(3) == 1) {
					song.setSelected(true);
				} else {
					song.setSelected(false);
				}
				String title;
				if (useTransliteration) {
					title = AppUtils.shiftCharsBackward(cursor.getString(1));
				} else {
					title = cursor.getString(1);
				}
				song.setText(title);
				song.setCategory(new ArtistDao(context).findArtistById(cursor.getInt(2)));
			}
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		// Stays null when no row has this id.
		return song;
	}
	
	/**
	 * Returns the Songs for an Artist
	 */
	public List<ItemData> getSongsByArtist(ScreenState screenState) throws Exception {
		Cursor cursor = null;
		List<ItemData> songs;
		try {
			// The screen state's selected index is used directly as the artist code.
			String sql = "select musi_cd_musica from musica where arti_cd_artista = " + screenState.getSelectedIndex() + " order by " + AppUtils.accentInsensitiveSql("musi_nm_musica");
			cursor = dbHelper.rawQuery(sql);
			songs = new ArrayList<ItemData>();
			
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// Each id is loaded by its own getSong call, so the list keeps this query's
					// name order.
					songs.add(getSong(cursor.getInt(0)));
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {

			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return songs;
	}
}
