/*
 * Loads four-string chord fingerings from "acorde_variacao" in ChordDatabase. loadVariations finds
 * the variation ids of a chord, ordered by id, and calls loadVariation for each one. loadVariation
 * reads the full row and resolves the parent chord through a new ChordDao. It then copies the
 * start fret, the barre fret, and a fret number and play flag for each of the strings d1, b2, g3
 * and d4.
 */
package app.chords.data;

import android.content.Context;
import android.database.Cursor;

import app.chord.FourStringChordVariation;
import app.model.ChordSource;
import app.crypto.FileHelper;
import app.util.AppUtils;

import com.gardetix.modelo.CodeMessagePair;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.List;

public class FourStringVariationDao extends ChordVariationDao {
	
	public FourStringVariationDao(Context context) {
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
		    		// Each variation costs two more queries, its own row and the ChordDao lookup,
		    		// so three variations take seven queries in all.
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
	
	public ChordSource loadVariation(Integer chordId) throws Exception {
		FourStringChordVariation chord = null;
		Cursor cursor = null;
		
		try {
			cursor = database.query("acorde_variacao", 
					new String[] { "acva_cd_variacao", 
							"acor_cd_acorde", 
							"acva_casa_inicial", 
							"acva_casa_pestana", 
							"acva_casa_d1", 
							"acva_casa_b2", 
							"acva_casa_g3", 
							"acva_casa_d4",
							
							"acva_tocar_d1", 
							"acva_tocar_b2", 
							"acva_tocar_g3", 
							"acva_tocar_d4" },
					"acva_cd_variacao = ?", new String[] { chordId.toString() }, 
					null, null, null, null);
			
			// With no row for the id the method returns null, and that null is still added to the
			// list by loadVariations.
			if (cursor != null && cursor.moveToFirst()) {	
				ChordDao chordDao = new ChordDao(context);
				CodeMessagePair gt = chordDao.findById(cursor.getInt(1));
				
				chord = new FourStringChordVariation(gt);
				
				// Column indexes follow the projection order: 2 and 3 are start and barre frets, 4
				// to 7 the frets and 8 to 11 the play flags for d1, b2, g3 and d4.
				chord.setStartFret(cursor.getInt(2));
				chord.setBarreFret(cursor.getInt(3));
				chord.setFretD1(cursor.getInt(4));
				chord.setFretB2(cursor.getInt(5));
				chord.setFretG3(cursor.getInt(6));
				chord.setFretD4(cursor.getInt(7));
				chord.setPlayD1(AppUtils.toBoolean(cursor.getInt(8)));
				chord.setPlayB2(AppUtils.toBoolean(cursor.getInt(9)));
				chord.setPlayG3(AppUtils.toBoolean(cursor.getInt(10)));
				chord.setPlayD4(AppUtils.toBoolean(cursor.getInt(11)));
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
