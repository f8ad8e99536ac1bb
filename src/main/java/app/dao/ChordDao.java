/*
 * Stores and reads chord sheets in the cifra table, found by song id through musi_cd_musica. The
 * text is never stored as plain text: on save it is written to a file and packed into a
 * password-protected archive, and the archive bytes fill the blob column. The password is built
 * from AppUtils.buildKeyString plus the shifted artist name, so the name at read time must match
 * the one used when the blob was written. updateChordFile therefore repacks the text when that
 * name changes.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.db.Database;
import app.model.Chord;
import app.model.Song;
import app.error.DataException;
import app.util.AppUtils;
import app.util.SettingsStore;
import app.crypto.FileHelper;
import app.zip.ZipArchive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class ChordDao
{
    protected Context context;
    protected Database db;

    public ChordDao(Context context)
    {
        db = DatabaseHelper.getDatabase(context);
        this.context = context;
    }

    /**
     * True when at least one cifra row exists for the song; the song id must be non-null.
     */
    public boolean hasChordForMusic(Song music)
        throws Exception
    {
        Cursor cursor = null;
        try
        {
            cursor =
                db.query("cifra",
                        new String[] { "musi_cd_musica" },
                        "musi_cd_musica = ?", new String[] { music.getId().toString() },
                        null, null, null, null);

            return (cursor != null && cursor.getCount() > 0) ? true : false;
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Writes the blob to a file in the external cache, extracts cifra.txt beside it, reads the
     * text, then deletes both files. Returns null when the query gives no cursor or no cifra row.
     */
    public Chord getChordByMusic(Song music)
        throws DataException, IOException, NoSuchAlgorithmException
    {
        String sql = "select cifr_cd_cifra, cifr_bb_cifra, cifr_tx_afinacao, cifr_vl_capo, cifr_tx_tom from cifra where musi_cd_musica = " + music.getId();

        Cursor cursor = db.executeQuery(sql);

        if (cursor != null)
        {
            // The entity is created before any row is known; with no row, temp_blob stays null and
            // the method returns null below.
            Chord entity = new Chord();
            byte [] temp_blob = null;
            if (cursor.moveToFirst())
            {
                entity.setId(cursor.getInt(0));
                temp_blob = cursor.getBlob(1);

                entity.setSong(music);
                entity.setTuning(cursor.getString(2));
                entity.setCapo(cursor.getInt(3));
                entity.setKey(cursor.getString(4));
            }
            // The cursor is closed before the file work, so it is not held open during extraction.
            cursor.close();
            if (temp_blob == null)
                return null;
            // the stored blob is an archive holding cifra.txt
            String cachePath = SettingsStore.getExternalCachePath(context);
            FileOutputStream fos = null;

            // The path is fixed, so every call writes to and reads from the same two cache files.
            fos = new FileOutputStream(cachePath + "cifra");
            try {
                fos.write(temp_blob);
            } finally {
                fos.close();
            }

            File _f = new File(cachePath + "cifra");

            ZipArchive za = new ZipArchive(_f);
            if (za.isEncrypted())
            {
                // The song must have an artist. The built string is passed through FileHelper.hash
                // before it becomes the archive password, and a password is set only when the
                // archive reports encryption.
                String password = AppUtils.buildKeyString() + AppUtils.shiftCharsForward(music.getArtist().getName());
                password = FileHelper.hash(password);
                za.setPassword(password);
            }
            za.extractFile("cifra.txt", cachePath);

            // This path matches the cifra.txt entry extracted into cachePath just above.
            File _arquivoCifra = new File(cachePath + "cifra" + ".txt");

            FileInputStream fis = new FileInputStream(_arquivoCifra);
            String chordText = "";

            try
            {
                chordText = AppUtils.readStreamAsString(fis);
            }
            finally
            {
                fis.close();
            }


            _f.delete();
            _arquivoCifra.delete();

            entity.setText(chordText);
            return entity;
        }
        return null;
    }

    /**
     * Returns the key column of the first row, or null when there is no cursor, no row or a NULL
     * value.
     */
    public String getToneByMusic(Song music)
    {
        String sql = "select cifr_tx_tom from cifra where musi_cd_musica = " + music.getId();

        Cursor cursor = db.executeQuery(sql);

        if (cursor != null)
        {
            String entity = null;
            if (cursor.moveToFirst())
            {
                entity = cursor.getString(0);
            }
            cursor.close();
            return entity;
        }
        return null;
    }

    /**
     * Inserts a new row; the song and its artist must be set, since both the song id and the
     * password depend on them. Both temporary files are removed once the insert is done.
     */
    public void saveChord(Chord chord)
        throws Exception
    {
        try
        {
            File _arquivoCifra = AppUtils.writeTextToFile(chord.getText());

            String password = AppUtils.buildKeyString() + AppUtils.shiftCharsForward(chord.getSong().getArtist().getName());
            File _f = FileHelper.compressWithPassword(_arquivoCifra, password);

            ContentValues _temp_contentvalues = new ContentValues();
            _temp_contentvalues.put("musi_cd_musica", chord.getSong().getId());
            _temp_contentvalues.put("cifr_bb_cifra", AppUtils.readFileBytes(_f));
            _temp_contentvalues.put("cifr_tx_afinacao", chord.getTuning());
            _temp_contentvalues.put("cifr_vl_capo", chord.getCapo());
            _temp_contentvalues.put("cifr_tx_tom", chord.getKey());

            db.insert("cifra", _temp_contentvalues);

            _f.delete();
            _arquivoCifra.delete();
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
    }

    /**
     * The bytes are stored as given, so they must already be an archive in the form
     * getChordByMusic can open.
     */
    public void saveChordData(Chord chord, byte[] data)
        throws Exception
    {
        try
        {
            ContentValues _temp_contentvalues = new ContentValues();
            _temp_contentvalues.put("musi_cd_musica", chord.getSong().getId());
            _temp_contentvalues.put("cifr_bb_cifra", data);
            _temp_contentvalues.put("cifr_tx_afinacao", chord.getTuning());
            _temp_contentvalues.put("cifr_vl_capo", chord.getCapo());
            _temp_contentvalues.put("cifr_tx_tom", chord.getKey());

            db.insert("cifra", _temp_contentvalues);
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
    }

    /**
     * Reloads the chord, then repacks its text under the key built from songName, the artist's
     * new name. Only the blob column is replaced.
     */
    public void updateChordFile(Song music, String songName)
        throws Exception
    {
        try
        {
            // The chord is read with the password from the artist's current name; if no chord
            // exists this is null and the next line throws, which is wrapped below.
            Chord chord = getChordByMusic(music);

            File _arquivoCifra = AppUtils.writeTextToFile(chord.getText());
            // songName takes the place of the artist name in the password, so later reads work
            // only once the song's artist carries that name.
            String password = AppUtils.buildKeyString() + AppUtils.shiftCharsForward(songName);
            File _f = FileHelper.compressWithPassword(_arquivoCifra, password);

            ContentValues _temp_contentvalues = new ContentValues();
            _temp_contentvalues.put("cifr_bb_cifra", AppUtils.readFileBytes(_f));

            db.update("cifra", _temp_contentvalues, "musi_cd_musica = ?", new String[] { chord.getSong().getId().toString() });

            _f.delete();
            _arquivoCifra.delete();
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
    }

    /**
     * Repacks the text under the artist's current name and rewrites the blob, tuning, capo and key
     * of the row for the chord's song.
     */
    public void updateChord(Chord chord)
        throws Exception
    {
        try
        {
            File _arquivoCifra = AppUtils.writeTextToFile(chord.getText());
            String password = AppUtils.buildKeyString() + AppUtils.shiftCharsForward(chord.getSong().getArtist().getName());

            File _f = FileHelper.compressWithPassword(_arquivoCifra, password);

            ContentValues _temp_contentvalues = new ContentValues();
            _temp_contentvalues.put("cifr_bb_cifra", AppUtils.readFileBytes(_f));
            _temp_contentvalues.put("cifr_tx_afinacao", chord.getTuning());
            _temp_contentvalues.put("cifr_vl_capo", chord.getCapo());
            _temp_contentvalues.put("cifr_tx_tom", chord.getKey());

            db.update("cifra", _temp_contentvalues, "musi_cd_musica = ?", new String[] { chord.getSong().getId().toString() });

            _f.delete();
            _arquivoCifra.delete();
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
    }
}
