/*
 * Turns a song's stored cifra blob into text. It reads the blob from musica_cifra for the item's
 * id and writes it to a "cifra" file under the external cache path. It then opens that file as a
 * zip, extracts "cifra.txt" and reads it into a string. Both files are deleted afterwards, and the
 * item and text are returned together in an ItemEntry.
 */
package app.chords.data;

import android.content.Context;
import android.database.Cursor;

import com.gardetix.modelo.ItemData;
import com.gardetix.modelo.ItemEntry;

import app.crypto.FileHelper;
import app.util.AppUtils;
import app.util.SettingsStore;

import net.lingala.zip4j.core.ZipFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CifraLoader {

	private Context context;
	private MainDatabase database;

	public CifraLoader(Context context) {
		this.context = context;
		database = MainDatabase.getInstance(context);
	}

	/**
	 * Returns null when rawQuery gives no cursor or the song has no cifra. Calls must not overlap,
	 * because every call uses the same "cifra" and "cifra.txt" cache files.
	 */
	public ItemEntry loadCifra(ItemData item) throws Exception {
		String query = "select muci_bb_cifra from musica_cifra where musi_cd_musica = " + item.getId();

		Cursor cursor = database.rawQuery(query);
		if (cursor != null) {
			ItemEntry object = new ItemEntry();

			byte[] code = null;
			try {
				if (cursor.moveToFirst()) {
					code = cursor.getBlob(0);
					// The item is attached only when a row exists; with no row code stays null and
					// null is returned below.
					object.setItem(item);
				}
			} finally {
				cursor.close();
			}
			if (code == null) {
				return null;
			}

			// File paths are built by appending names to this string, so it must end with a path
			// separator.
			String externalCachePathStr = SettingsStore.getExternalCachePath(context);

			FileOutputStream outStream = new FileOutputStream(externalCachePathStr + "cifra");
			try {
				outStream.write(code);
			} finally {
				outStream.close();
			}

			// the stored blob is a zip archive, password-protected when encrypted
			File cifraZip = new File(externalCachePathStr + "cifra");
			ZipFile za = new ZipFile(cifraZip);
			if (za.isEncrypted()) {
				// The password is the FileHelper.hash of the key string plus the shifted category
				// title, so an encrypted archive needs a non-null category on the item.
				String key = AppUtils.buildKeyString() + AppUtils.shiftCharsForward(item.getCategory().getTitle());
				za.setPassword(FileHelper.hash(key));
			}
			za.extractFile("cifra.txt", externalCachePathStr);

			File cifraTxt = new File(externalCachePathStr + "cifra.txt");
			FileInputStream is = new FileInputStream(cifraTxt);
			String text = null;
			try {
				text = AppUtils.readStreamAsString(is);
			} finally {
				is.close();
			}

			// Reached only after a successful read; an exception above leaves both cache files in
			// place.
			cifraZip.delete();
			cifraTxt.delete();

			object.setName(text);

			return object;
		} else {
			return null;
		}
	}
}
