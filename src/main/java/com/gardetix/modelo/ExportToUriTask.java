/*
 * Runs the shared export flow to a local file, then copies that file's bytes to a content Uri
 * chosen by the caller before the result dialog appears. The copy runs only when the base task
 * reports success, inside showResultDialog, which onPostExecute calls on the UI thread. The file
 * path in the message is swapped for the Uri's path.
 */
package com.gardetix.modelo;

import android.app.Activity;
import android.net.Uri;

import app.cifras.FavoriteType;
import app.util.AppUtils;

import com.cydetro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

public class ExportToUriTask extends FavoritesTransferTask {		
	
	private Uri targetUri;
	
	public ExportToUriTask(Activity aActivity, String aFilePath, Uri aTargetUri, int aMode, FavoriteType aType) {
		super(aActivity, aFilePath, aMode, aType);
		this.targetUri = aTargetUri;
	}
	
	@Override
	protected void showResultDialog(boolean result, String aResultMessage, String aDialogTitle) {
		try {
			FileInputStream inputStream = null;
			OutputStream outputStream = null;
			if(result) {
				try {
					File fileExported = new File(this.filePath);
					
					inputStream = new FileInputStream(fileExported);					
					outputStream = this.activity.getContentResolver().openOutputStream(this.targetUri);
					
					byte[] buf = new byte[1024];
					int len;

					// read returns -1 at end of file, which ends the loop; each pass writes only
					// the len bytes actually read into the 1024-byte buffer.
					while ((len = inputStream.read(buf)) > 0) {
						outputStream.write(buf, 0, len);
					}
					
					// String.replace is literal, so the message changes only when it contains the
					// file's absolute path text.
					aResultMessage = aResultMessage.replace(fileExported.getAbsolutePath(), AppUtils.getPathFromUri(this.activity, this.targetUri));
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					// A failed copy leaves result true, so the dialog is still built as a success
					// but shows this generic problem text.
					aResultMessage = this.activity.getString(R.string.problema_funcionalidade);
				} finally {
					try {
						if(inputStream != null) inputStream.close();
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
					try {
						if(outputStream != null) outputStream.close();
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			}
			try {
				super.showResultDialog(result, aResultMessage, aDialogTitle);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
