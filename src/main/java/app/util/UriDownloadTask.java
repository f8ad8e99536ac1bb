/*
 * Copies the content behind a Uri into the app's cache or data folder, naming the file after the
 * provider's display name, and announces the saved path on the MessageBus. onPreExecute shows a
 * wait dialog, and doInBackground copies the first Uri it receives. onPostExecute dismisses the
 * dialog and posts the given AppEvent with the path as the single list item. When the copy yields
 * no path, nothing is posted.
 */
package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;

import app.cifras.AppEvent;
import app.cifras.CopyDestination;

import com.gardetix.modelo.MessageBus;
import com.cydetro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UriDownloadTask extends AsyncTask<Uri, Void, String> {

    private final Logger log = Logger.getLogger(UriDownloadTask.class);
    private Activity activity;
    private ProgressDialog progressDialog;
    private CopyDestination location;
    private AppEvent event;

    public UriDownloadTask(Activity activity, CopyDestination location, AppEvent event) {
        this.activity = activity;
        this.location = location;
        this.event = event;
        this.progressDialog = new ProgressDialog(activity);
    }

    /**
     * Reads DISPLAY_NAME from the first row of the provider's metadata. Returns null when the
     * query gives no cursor or no rows; try-with-resources closes the cursor.
     */
    private String queryFileName(Uri uri) {
        String result = null;
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        }
        return result;
    }

    /**
     * Keeps only the last path segment, e.g. "docs/song.pdf" becomes "song.pdf", so a slash in the
     * display name cannot place the file in another folder.
     */
    private static String lastNameSegment(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    private String copyToStorage(Uri uri) throws IOException {
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in != null) {
            File destination = null;
            if (location == CopyDestination.cache) {
                destination = new File(SettingsStore.getExternalCachePath(activity));
            } else if (location == CopyDestination.dados) {
                destination = new File(SettingsStore.getDataDirectory(activity));
            }

            File destinationFinal = destination;

            boolean makeFolder = true;
            // mkdirs runs only when the folder is missing. If it fails, the input is closed and
            // null is returned, so no event is posted.
            if(!destinationFinal.exists()) {
                makeFolder = destinationFinal.mkdirs();
            }

            if(makeFolder) {
                String path = destinationFinal.getAbsolutePath() + "/" + lastNameSegment(queryFileName(uri));
                try (InputStream source = in; OutputStream out = new FileOutputStream(path)) {
                    int len;
                    byte[] buf = new byte[1024];
                    // Copies in 1 KB chunks until read returns -1 at end of stream. The try block
                    // closes both streams even if a write fails, and the IOException then reaches
                    // doInBackground, which logs it and returns null.
                    while ((len = source.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                }
                return path;
            } else {
                in.close();
            }
        }
        return null;
    }

    @Override
    protected String doInBackground(Uri... params) {
        try {
            Uri u = params[0];
            return copyToStorage(u);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // The wait dialog is dismissed whether or not a path came back.
            progressDialog.dismiss();
            if (result != null) {
                List<Object> params = new ArrayList<>();
                params.add(result);
                MessageBus.getInstance().notifyEventWithList(event, params);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setMessage(activity.getString(R.string.aguarde));
        progressDialog.show();
    }
}
