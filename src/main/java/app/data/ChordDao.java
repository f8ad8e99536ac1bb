/*
 * Stores and loads chord sheets in the cifra table, keyed by the song's musi_cd_musica. Saving
 * writes the text to a temporary file, compresses it with FileHelper.compressWithPassword using a
 * string built from AppUtils.buildKeyString and the shifted artist name, and stores the bytes as a
 * blob. Loading writes the blob to the external cache path, opens it as a ZipArchive and, when it
 * is encrypted, sets a key hashed from that same string before reading cifra.txt. Both directions
 * need the song's artist and its name, so these must be set when a chord is saved or loaded.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.util.AppUtils;
import app.util.SettingsStore;

import app.db.Database;

import app.model.Chord;
import app.model.Song;

import app.crypto.FileHelper;

import app.zip.ZipArchive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ChordDao{

	protected Database database;
	protected Context context;

	/**
	 * The context is kept so loadChord can find the external cache directory where the temporary
	 * zip and text files are written.
	 */
	public ChordDao(Context c){
		database = DatabaseProvider.getDatabase(c);
		context = c;
	}
	
	/**
	 * Writes the song's stored blob to "cifra" in the work directory, opens it as a zip and
	 * returns the text of "cifra.txt". Both files are deleted once the text is read. Returns null
	 * when the song has no cifra.
	 */
	public Chord loadChord(Song song) throws Exception{		
		String queryString = "select cifr_cd_cifra, cifr_bb_cifra, cifr_tx_afinacao, cifr_vl_capo, cifr_tx_tom from cifra where musi_cd_musica = " + song.getId();
		Cursor cursor = database.executeQuery(queryString);
		byte[] blb = null;
		// A non-null cursor with no rows leaves blb null. The method then returns null after
		// closing the cursor, and the Chord built here is discarded.
		if(cursor != null){
			Chord chord = new Chord();
			if(cursor.moveToFirst()){
				chord.setId(cursor.getInt(0));
				blb = cursor.getBlob(1);
				chord.setSong(song);
				chord.setTuning(cursor.getString(2));
				chord.setCapo(cursor.getInt(3));
				chord.setKey(cursor.getString(4));
			}
			// The cursor is closed before any file work, so it is not held open during zip
			// extraction.
			cursor.close();
			if(blb == null){
				return null;
			}
			String destinyPath = SettingsStore.getExternalCachePath(context);
			FileOutputStream fos = new FileOutputStream(destinyPath + "cifra");
			// The finally closes the output stream even if the write fails, so the file is no
			// longer open when ZipArchive reads it next.
			try {
				fos.write(blb);
			} finally {
				fos.close();
			}
			
			File cFile = new File(destinyPath + "cifra");
			ZipArchive zip = new ZipArchive(cFile);
			// The key is only needed for encrypted archives, and building it calls
			// song.getArtist().getName(), so the artist must be set.
			if(zip.isEncrypted()){
				String key = FileHelper.hash(AppUtils.buildKeyString() + AppUtils.shiftCharsForward(song.getArtist().getName()));
				zip.setPassword(key);
			}
			// cifra.txt is extracted into the same cache directory, which is where cFile2 is
			// opened next.
			zip.extractFile("cifra.txt",destinyPath);
			File cFile2 = new File(destinyPath + "cifra.txt");
			FileInputStream fis = new FileInputStream(cFile2);
			String lyric = null;
			try {
			lyric = AppUtils.readStreamAsString(fis);
			} catch (Exception e) {
			        throw new Exception(e);
			}finally{
			        fis.close();
			}
			
			// The temporary files are removed only after the text has been read. If extraction or
			// reading throws, they remain in the cache directory.
			cFile.delete();
			cFile2.delete();
			
			chord.setText(lyric);
			
			return chord;
		}
		return null;

	}
	
/**
 * Reads only the key column and returns null when the cursor is null or has no row. The finally
 * closes the cursor even on the early return.
 */
public String loadKey(Song song) {		
		String queryString = "select cifr_tx_tom from cifra where musi_cd_musica = " + song.getId();
		Cursor cursor = database.executeQuery(queryString);
		if(cursor != null)
			try {
				if(cursor.moveToFirst())
					return cursor.getString(0);
			} finally {
				cursor.close();
			}
		return null;

	}
	
	/**
	 * Inserts a new row without checking for an existing one, so for a song that already has
	 * chords (see hasChords), updateChord is the call to use. The temporary text and compressed
	 * files are deleted only after the insert succeeds.
	 */
	public void saveChord(Chord chord) throws Exception{
	        try{
	                File auxFile = AppUtils.writeTextToFile(chord.getText());
	                String filePath = AppUtils.buildKeyString() + AppUtils.shiftCharsForward(chord.getSong().getArtist().getName());
	                File newFile = FileHelper.compressWithPassword(auxFile, filePath);
	                ContentValues values = new ContentValues();
	                values.put("musi_cd_musica", chord.getSong().getId());
	                values.put("cifr_bb_cifra", AppUtils.readFileBytes(newFile));
	                values.put("cifr_tx_afinacao", chord.getTuning());
	                values.put("cifr_vl_capo", chord.getCapo());
					values.put("cifr_tx_tom", chord.getKey());
	                database.insert("cifra", values);
	                newFile.delete();
	                auxFile.delete();
	        }catch(Exception e){
	                throw new  Exception(e);
	        }
	}
	
	/**
	 * Inserts chordData exactly as given, without the text-to-zip step. The bytes must therefore
	 * already be an archive that loadChord can extract cifra.txt from.
	 */
	public void saveChordData(Chord chord, byte[] chordData) throws Exception{
		try{
				ContentValues values = new ContentValues();
				values.put("musi_cd_musica", chord.getSong().getId());
				values.put("cifr_bb_cifra", chordData);
				values.put("cifr_tx_afinacao", chord.getTuning());
				values.put("cifr_vl_capo", chord.getCapo());
				values.put("cifr_tx_tom", chord.getKey());
				database.insert("cifra", values);
		}catch(Exception e){
				throw new  Exception(e);
		}
	}

	/**
	 * Rebuilds the blob the same way as saveChord, then replaces the row matched by song id
	 * instead of inserting. Every row for that song gets the new values.
	 */
	public void updateChord(Chord chord) throws Exception {
		try {
			File auxFile = AppUtils.writeTextToFile(chord.getText());
			String filePath = AppUtils.buildKeyString() + AppUtils.shiftCharsForward(chord.getSong().getArtist().getName());
			File newFile = FileHelper.compressWithPassword(auxFile, filePath);
			ContentValues values = new ContentValues();
			values.put("cifr_bb_cifra", AppUtils.readFileBytes(newFile));
			values.put("cifr_tx_afinacao", chord.getTuning());
			values.put("cifr_vl_capo", chord.getCapo());
			values.put("cifr_tx_tom", chord.getKey());
			String where = "musi_cd_musica = ?";
			String[] whereAttr = new String[1];
			whereAttr[0] = chord.getSong().getId().toString();
			database.update("cifra", values, where, whereAttr);
			newFile.delete();
			auxFile.delete();
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * True when at least one cifra row exists for the song. Only the key column is selected
	 * because just the row count is used.
	 */
	public boolean hasChords(Song song) throws Exception{
	        
	        Cursor cursor = null;
	        try{
		        cursor = database.query("cifra", new String[]{"musi_cd_musica"}, "musi_cd_musica = ?", new String[]{song.getId().toString()}, null, null, null, null);
	                if((cursor!=null) && (cursor.getCount() > 0)){
	                        return true;
	                }
	                else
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
