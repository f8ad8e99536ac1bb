package app.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/**
 * What a device's document picker hands back: the system's shared-storage documents provider,
 * which serves the file at "primary:<path under the shared storage>" under its own authority.
 * A test answers ACTION_OPEN_DOCUMENT or ACTION_CREATE_DOCUMENT with documentFor(file).
 */
public class DocumentPicker extends ContentProvider {

	public static final String AUTHORITY = "com.android.externalstorage.documents";

	/** The document Uri of a file in the shared storage, with the provider that serves it. */
	public static Uri documentFor(File file) {
		Robolectric.setupContentProvider(DocumentPicker.class, AUTHORITY);
		String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
		return DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + file.getAbsolutePath().substring(storage.length() + 1));
	}

	private static File file(Uri uri) {
		String id = DocumentsContract.getDocumentId(uri);
		return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
		cursor.addRow(new Object[] {file(uri).getName(), file(uri).length()});
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
