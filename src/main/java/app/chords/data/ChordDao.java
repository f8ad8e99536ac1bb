/*
 * Reads chords from the "acorde" table of ChordDatabase as CodeMessagePair values of code and
 * name. findById and findByName return the first matching row or null. getAll and searchByPrefix
 * return lists sorted by name, which are empty, never null, when nothing matches. Every method
 * wraps failures in a new Exception and closes its cursor in finally.
 */
package app.chords.data;

import android.content.Context;
import android.database.Cursor;

import com.gardetix.modelo.CodeMessagePair;

import java.util.ArrayList;
import java.util.List;

public class ChordDao {
	
	private ChordDatabase database;
	
	public ChordDao(Context context) {
		database = ChordDatabase.getInstance(context);
	}
	
	public CodeMessagePair findById(Integer id) throws Exception {
		Cursor cursor = null;
		try {
			CodeMessagePair chord = null;
			
			cursor = database.query("acorde", 
					new String[] { "acor_cd_acorde", "acor_nm_acorde" }, 
					"acor_cd_acorde = ?", new String[] { id.toString() }, 
					null, null, null, null);
			
			// moveToFirst is false on an empty result, so chord stays null and null is returned.
			if (cursor.moveToFirst()) {
				chord = new CodeMessagePair(cursor.getInt(0), cursor.getString(1));
			}
			
			return chord;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	public CodeMessagePair findByName(String chordName) throws Exception {
		Cursor cursor = null;
		try {
			CodeMessagePair chord = null;
			
			cursor = database.query("acorde", 
					new String[] { "acor_cd_acorde", "acor_nm_acorde" }, 
					"acor_nm_acorde = ?", new String[] { chordName }, 
					null, null, null, null);
			
			// Exact match on the stored name, and only the first matching row is used if several
			// share it.
			if (cursor.moveToFirst()) {
				chord = new CodeMessagePair(cursor.getInt(0), cursor.getString(1));
			}
			
			return chord;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	public List<CodeMessagePair> getAll() throws Exception {
		Cursor cursor = null;
		try {
			List<CodeMessagePair> chords = new ArrayList<CodeMessagePair>();
			
			cursor = database.query("acorde", 
					new String[] { "acor_cd_acorde", "acor_nm_acorde" }, 
					null, null, 
					null, null, "acor_nm_acorde", null);
			
			if (cursor != null && cursor.getCount() > 0) {
		    	cursor.moveToFirst();
		    	// Walks every row from the first; each row yields one pair in cursor order.
		    	while (!cursor.isAfterLast()) {
		    		chords.add(new CodeMessagePair(cursor.getInt(0), 
		    				cursor.getString(1)));
		    		cursor.moveToNext();
		    	}
		    }
			
			return chords;
		} catch (Exception ex) {
			throw new Exception(ex);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	public List<CodeMessagePair> searchByPrefix(String prefix) throws Exception {
		Cursor cursor = null;
		try {
			List<CodeMessagePair> chords = new ArrayList<CodeMessagePair>();
			
			cursor = database.query("acorde", 
					new String[] { "acor_cd_acorde", "acor_nm_acorde" }, 
					"acor_nm_acorde like ?", new String[] { prefix+"%" }, 
					null, null, "acor_nm_acorde", null);
			
			if (cursor != null && cursor.getCount() > 0) {
		    	cursor.moveToFirst();
		    	while (!cursor.isAfterLast()) {
		    		chords.add(new CodeMessagePair(cursor.getInt(0), 
		    				cursor.getString(1)));
		    		cursor.moveToNext();
		    	}
		    }
			
			return chords;
		} catch (Exception ex) {
			throw new Exception(ex);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
}
