/*
 * Loads ukulele chord fingerings from "acorde_variacao" in ChordDatabase. loadVariations lists the
 * variation ids of a chord, ordered by id, and passes each id to loadVariation. loadVariation
 * reads the full row and fetches the parent chord through a new ChordDao. It then fills in the
 * start and barre frets, plus a fret and play flag for each of the strings a1, e2, c3 and g4.
 */
package app.chords.data;

import android.content.Context;
import android.database.Cursor;

import app.chord.UkuleleChordVariation;
import app.model.ChordSource;
import app.crypto.FileHelper;
import app.util.AppUtils;

import com.gardetix.modelo.CodeMessagePair;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.List;

public class UkuleleVariationDao extends ChordVariationDao {
	
	public UkuleleVariationDao(Context context) {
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
		    		// Each variation adds two queries, so two variations cost five queries
		    		// counting this one.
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
		UkuleleChordVariation chord = null;
		Cursor cursor = null;
		
		try {
			cursor = database.query("acorde_variacao", 
					new String[] { "acva_cd_variacao", 
							"acor_cd_acorde", 
							"acva_casa_inicial", 
							"acva_casa_pestana", 
							"acva_casa_a1", 
							"acva_casa_e2", 
							"acva_casa_c3", 
							"acva_casa_g4", 
							
							"acva_tocar_a1", 
							"acva_tocar_e2", 
							"acva_tocar_c3", 
							"acva_tocar_g4"},
					"acva_cd_variacao = ?", new String[] { chordId.toString() }, 
					null, null, null, null);
			
			// With no matching row the method returns null, and loadVariations adds that null to
			// its list.
			if (cursor != null && cursor.moveToFirst()) {	
				ChordDao chordDao = new ChordDao(context);
				CodeMessagePair gt = chordDao.findById(cursor.getInt(1));
				
				chord = new UkuleleChordVariation(gt);
				
				// Indexes follow the projection: 2 and 3 are start and barre frets, 4 to 7 the
				// frets and 8 to 11 the play flags for a1, e2, c3 and g4.
				chord.setStartFret(cursor.getInt(2));
				chord.setBarreFret(cursor.getInt(3));
				chord.setFretA1(cursor.getInt(4));
				chord.setFretE2(cursor.getInt(5));
				chord.setFretC3(cursor.getInt(6));
				chord.setFretG4(cursor.getInt(7));
				chord.setPlayA1(AppUtils.toBoolean(cursor.getInt(8)));
				chord.setPlayE2(AppUtils.toBoolean(cursor.getInt(9)));
				chord.setPlayC3(AppUtils.toBoolean(cursor.getInt(10)));
				chord.setPlayG4(AppUtils.toBoolean(cursor.getInt(11)));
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
