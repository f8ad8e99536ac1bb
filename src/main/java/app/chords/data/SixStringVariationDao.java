/*
 * Loads six-string chord fingerings. loadVariations collects the variation ids of a chord, ordered
 * by id, and builds each one with loadVariation. loadVariation re-reads the row by id and gets the
 * parent chord from a new ChordDao. The variation is created around that chord, and then its frets
 * and play flags are filled in.
 */
package app.chords.data;

import android.content.Context;
import android.database.Cursor;

import app.chord.SixStringChordVariation;
import app.model.ChordSource;
import app.crypto.FileHelper;
import app.util.AppUtils;

import com.gardetix.modelo.CodeMessagePair;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds SixStringChordVariation objects from "acorde_variacao" rows using all six string columns, e1 through
 * e6.
 */
public class SixStringVariationDao extends ChordVariationDao {
	
	public SixStringVariationDao(Context context) {
		database = ChordDatabase.getInstance(context);
		this.context = context;
	}

	@Override
	@SneakyThrows
	public List<ChordSource> loadVariations(CodeMessagePair chord) {
		List<ChordSource> chords = null;
		Cursor cursor = null;
		
		try {			
			// A null chord gives null, while a chord with no variations gives an empty list.
			if (chord == null) {
				return null;
			}
			
			chords = new ArrayList<ChordSource>();
			
			cursor = database.query("acorde_variacao", 
					new String[] { "acva_cd_variacao" },
					"acor_cd_acorde = ?", 
					new String[] { FileHelper.encode(chord.getCode().toString()) }, 
					null, null, "acva_cd_variacao", null);
			
			if (cursor != null && cursor.getCount() > 0) {
		    	cursor.moveToFirst();
		    	while (!cursor.isAfterLast()) {
		    		// Each id triggers two queries, the variation row and the chord lookup, so
		    		// four variations take nine queries including this one.
		    		chords.add(loadVariation(cursor.getInt(0)));
		    		cursor.moveToNext();
		    	}
		    }
		} catch (Exception ex) {
			throw new Exception(ex);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return chords;
	}
	
	/**
	 * Returns the concrete SixStringChordVariation rather than ChordSource, so callers in this
	 * class's package get the six-string setters without a cast.
	 */
	public SixStringChordVariation loadVariation(Integer chordId) throws Exception {
		SixStringChordVariation chord = null;
		Cursor cursor = null;
		
		try {
			cursor = database.query("acorde_variacao", 
					new String[] { "acva_cd_variacao", 
							"acor_cd_acorde", 
							"acva_casa_inicial", 
							"acva_casa_pestana", 
							"acva_casa_e1", 
							"acva_casa_b2", 
							"acva_casa_g3", 
							"acva_casa_d4", 
							"acva_casa_a5", 
							"acva_casa_e6",
							
							"acva_tocar_e1", 
							"acva_tocar_b2", 
							"acva_tocar_g3", 
							"acva_tocar_d4", 
							"acva_tocar_a5", 
							"acva_tocar_e6"},
					"acva_cd_variacao = ?", new String[] { chordId.toString() }, 
					null, null, null, null);
			
			// If no row matches the id, chord stays null and null is returned.
			if (cursor != null && cursor.moveToFirst()) {	
				ChordDao chordDao = new ChordDao(context);
				// Column 1 holds the parent chord code, which is passed unchanged to
				// ChordDao.findById; gt is null when no chord has that code.
				CodeMessagePair gt = chordDao.findById(cursor.getInt(1));
				
				chord = new SixStringChordVariation(gt);
				
				chord.setStartFret(cursor.getInt(2));
				chord.setBarreFret(cursor.getInt(3));
				// Indexes 4 to 9 are the frets for e1 down to e6 in projection order; reordering
				// the column list would shift every value read here.
				chord.setFretE1(cursor.getInt(4));
				chord.setFretB2(cursor.getInt(5));
				chord.setFretG3(cursor.getInt(6));
				chord.setFretD4(cursor.getInt(7));
				chord.setFretA5(cursor.getInt(8));
				chord.setFretE6(cursor.getInt(9));
				
				// Indexes 10 to 15 are the play flags for the same strings, converted from stored
				// integers by AppUtils.toBoolean.
				chord.setPlayE1(AppUtils.toBoolean(cursor.getInt(10)));
				chord.setPlayB2(AppUtils.toBoolean(cursor.getInt(11)));
				chord.setPlayG3(AppUtils.toBoolean(cursor.getInt(12)));
				chord.setPlayD4(AppUtils.toBoolean(cursor.getInt(13)));
				chord.setPlayA5(AppUtils.toBoolean(cursor.getInt(14)));
				chord.setPlayE6(AppUtils.toBoolean(cursor.getInt(15)));
			}

		} catch (Exception ex) {
			throw new Exception(ex);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return chord;
	}
	
}
