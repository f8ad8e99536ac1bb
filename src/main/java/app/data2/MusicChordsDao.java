/*
 * Retrieves a song's chord text, which is stored as a zip archive blob in musica_cifra_extra. The
 * blob is written to a file named "cifra" under the external cache path. That file is opened with
 * ZipArchive, and when the archive is encrypted a password is set, built from
 * AppUtils.buildKeyString and the converted artist name. The method then extracts "cifra.txt" into
 * the same directory, reads it as a string, deletes both files and wraps the text in a
 * MusicChords.
 */
package app.data2;

import android.content.Context;
import android.database.Cursor;

import app.util.AppUtils;
import app.util.SettingsStore;
import app.crypto.FileHelper;
import app.model.Music;
import app.model.MusicChords;
import app.zip.ZipArchive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class MusicChordsDao {

	private ExtrasDbHelper database;
	private Context context;
	
	public MusicChordsDao(Context pContext) throws Exception {
		this.database = ExtrasDbHelper.getInstance(pContext);
		this.context = pContext;
	}

	public MusicChords loadChords( Music pMusica ) throws Exception {
		String externalCachePath = SettingsStore.getExternalCachePath(this.context);
		Cursor myCursor;
		byte[] cifra = null;
    	
    	// Only the first matching row is used. If there is none, cifra stays null.
    	myCursor = ExtrasDbHelper.getInstance(context).rawQuery("select muci_bb_cifra from musica_cifra_extra where musi_cd_musica = " + pMusica.getId());

    	if ( myCursor != null && myCursor.moveToFirst() ) {
    		cifra = myCursor.getBlob(0);
    	}
    	if ( myCursor != null ) {
    		myCursor.close();
    	}

    	// A fixed file name is used, so two overlapping calls share and overwrite the same cache
    	// files.
    	FileOutputStream fileStream = new FileOutputStream( externalCachePath + "cifra" );
    	
    	try {
    		fileStream.write(cifra);
    	} finally {
    		fileStream.close();
    	}
    	
    	File file = new File(externalCachePath + "cifra" );
    	ZipArchive za = new ZipArchive(file);
    	
    	if ( za.isEncrypted() ) { 
    		// The artist name goes through shiftCharsForward, the same conversion ArtistDao uses
    		// for stored names, so pMusica must carry an Artist with its name set.
    		za.setPassword(FileHelper.hash(AppUtils.buildKeyString() + AppUtils.shiftCharsForward(pMusica.getArtist().getName())));
    	}
    		
    	za.extractFile("cifra.txt", externalCachePath);
    	
    	File muciFile = new File( externalCachePath + "cifra.txt" );
    	FileInputStream fis = new FileInputStream(muciFile);
    	String chords;
    	
    	try {
    		chords = AppUtils.readStreamAsString(fis);
    	} finally {
    		fis.close();
    	}

		// The temporary files are deleted only after the text has been read. An exception earlier
		// in the method leaves them in the cache directory.
		file.delete();
		muciFile.delete();
	
		return new MusicChords( pMusica, chords );
	}

}
