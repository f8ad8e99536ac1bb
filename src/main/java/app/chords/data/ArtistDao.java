/*
 * Looks up one row of the "artista" table, either by code or by name, and maps it onto a
 * ScreenState. The artist code becomes the selected index, the download flag becomes the loading
 * state and the name becomes the title. While normalizeNames is set, a name argument passes
 * through AppUtils.shiftCharsForward before the query, and the stored name passes through
 * shiftCharsBackward on the way out. Each method wraps any failure in a new Exception and closes
 * its cursor in finally.
 */
package app.chords.data;

import android.content.Context;
import android.database.Cursor;

import app.util.AppUtils;

import com.gardetix.modelo.ScreenState;

public class ArtistDao {

	private MainDatabase database;
	/**
	 * Set to true and never changed in this class, so both lookups always apply the shift
	 * transforms.
	 */
	private boolean normalizeNames = true;

	public ArtistDao(Context context) {
		database = MainDatabase.getInstance(context);
	}

	public ScreenState findArtistById(Integer id) throws Exception {
		Cursor cursor = null;
		try {
			ScreenState artist = null;
			cursor = database
					.query("artista", new String[] { "arti_cd_artista", "arti_nm_artista",
							"arti_bl_download" }, "arti_cd_artista = ?",
							new String[] { id.toString() }, null, null, null, null);
			// Only the first row is read; with no rows the method returns null instead of an empty
			// ScreenState.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				artist = new ScreenState();

				artist.setSelectedIndex(cursor.getInt(0));

				// A stored flag of 1 means loading is true; any other value, 0 included, gives
				// false.
				if (cursor.getInt(2) == 1) {
					artist.setLoading(true);
				} else {
					artist.setLoading(false);
				}

				artist.setTitle(normalizeNames ? AppUtils.shiftCharsBackward(cursor.getString(1)) : cursor.getString(1));
			}

			return artist;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	public ScreenState findArtistByName(String name) throws Exception {
		Cursor cursor = null;
		try {
			ScreenState artist = null;

			// The argument is shifted first so that it is compared against the stored form, with
			// UPPER applied to both sides after shifting.
			if (normalizeNames) {
				name = AppUtils.shiftCharsForward(name);
			}

			cursor = database.query("artista", new String[] { "arti_cd_artista", "arti_nm_artista",
					"arti_bl_download" }, "UPPER(arti_nm_artista) = UPPER(?)", new String[] { name },
					null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				artist = new ScreenState();

				artist.setSelectedIndex(cursor.getInt(0));

				if (cursor.getInt(2) == 1) {
					artist.setLoading(true);
				} else {
					artist.setLoading(false);
				}

				artist.setTitle(normalizeNames ? AppUtils.shiftCharsBackward(cursor.getString(1)) : cursor.getString(1));
			}

			return artist;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
}
