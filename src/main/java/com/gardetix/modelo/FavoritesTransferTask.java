/*
 * Exports or imports favorites and setlists in the background while a progress dialog is shown,
 * then reports the outcome in an alert. mode picks the direction (0 export, 1 import) and type
 * picks repertoires, favorite artists, favorite songs or everything. onPreExecute sets the dialog
 * title and opens the progress dialog. doInBackground does the work and stores resultMessage, and
 * onPostExecute passes the Boolean outcome, the message and the title to showResultDialog, which
 * subclasses may override. Import uses the importer class held by the current session, built by
 * reflection from the activity and the file path.
 */
package com.gardetix.modelo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.cifras.Edition;
import app.cifras.FavoriteType;
import app.util.AppUtils;
import app.util.FavoritesExporter;
import app.util.Importer;
import app.util.SessionHolder;
import app.util.UriDownloadTask;

import com.cydetro.R;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

public class FavoritesTransferTask extends AsyncTask<Object, Object, Object> {
	
	protected final Logger logger = Logger.getLogger(UriDownloadTask.class);
	/**
	 * 0 means export and 1 means import; any other value makes doInBackground return false at
	 * once, and onPreExecute then sets neither a title nor a progress dialog.
	 */
	private int mode;
	/**
	 * Created in onPreExecute and dismissed by doInBackground on both success and failure; the
	 * failure paths check it for null first.
	 */
	private ProgressDialog progressDialog;
	private String dialogTitle;
	/**
	 * Written by doInBackground and read in onPostExecute. On success it holds the formatted
	 * string with the file path (export) or the importer's text (import).
	 */
	protected String resultMessage;
	protected Activity activity;
	/**
	 * The local file that export writes and import reads; subclasses such as ExportToUriTask read
	 * it again after the task finishes.
	 */
	protected String filePath;
	private FavoriteType type;
	
	
	public FavoritesTransferTask(Activity aActivity, String aFilePath, int aMode, FavoriteType aType) {
		this.activity = aActivity;
		this.filePath = aFilePath;
		this.mode = aMode;
		this.type = aType;
	}
	
	protected Object doInBackground(Object... params) {
		
		// Each export case builds a FavoritesExporter on the same activity and path and formats
		// its success string with filePath. A thrown exception sets the matching problem message,
		// dismisses the progress dialog and returns false at once.
		if(mode == 0) {  //exportar
			
			switch (this.type) {
			case repertorios:					
				try {
					FavoritesExporter exporter = new FavoritesExporter(activity, filePath);
					exporter.exportRepertoires();
					this.resultMessage = String.format(activity.getString(R.string.repertorios_exportados), filePath);
				} catch (Exception e) {
					this.resultMessage = activity.getString(R.string.problema_exportar_repertorios);
					logger.error(e.getMessage(), e);
					if(this.progressDialog != null) this.progressDialog.dismiss();
					return false;
				}
				break;
			case artistas_favoritos:				
				try {
					FavoritesExporter exporter = new FavoritesExporter(activity, filePath);
					exporter.exportArtists();
					this.resultMessage = String.format(activity.getString(R.string.artistas_exportados), filePath);
				} catch (Exception e) {
					this.resultMessage = activity.getString(R.string.problema_exportar_favorito);
					logger.error(e.getMessage(), e);
					if(this.progressDialog != null) this.progressDialog.dismiss();
					return false;
				}
				break;
			case musicas_favoritas:
				try {
					FavoritesExporter exporter = new FavoritesExporter(activity, filePath);
					exporter.exportSongs();
					this.resultMessage = String.format(activity.getString(R.string.musicas_exportadas), filePath);
				} catch (Exception e) {
					this.resultMessage = activity.getString(R.string.problema_exportar_favorito);
					logger.error(e.getMessage(), e);
					if(this.progressDialog != null) this.progressDialog.dismiss();
					return false;
				}
				break;
			case completo:				
				try {
					FavoritesExporter exporter = new FavoritesExporter(activity, filePath);
					exporter.exportAll();
					this.resultMessage = String.format(activity.getString(R.string.setlist_exportado), filePath);
				} catch (Exception e) {
					this.resultMessage = activity.getString(R.string.problema_exportar_setlist);
					logger.error(e.getMessage(), e);
					if(this.progressDialog != null) this.progressDialog.dismiss();
					return false;
				}
				break;
			}					
			
			// Reached only after a successful export, because every failure case has already
			// returned.
			progressDialog.dismiss();
		} else if (mode == 1) { //importar
			
			try {
				TextHolder text = null;				
				switch (this.type) {
				case repertorios:
					try {
						// The importer class must have a public constructor taking exactly
						// (Activity, String), since getConstructor matches those parameter types.
						// Otherwise it throws and this case reports failure.
						Class[] types = new Class[] { Activity.class, String.class };											
						Class<?> importClass = SessionHolder.getInstance().getSession().getImporterClass();					
						Constructor<?> constructor = importClass.getConstructor(types);
						Importer importer = (Importer) constructor.newInstance(activity, filePath);
						// The edition decides which importer method runs: FULL calls
						// importRepertoireSongs and LIGHT calls importLightRepertoires. The artist
						// and song cases below follow the same pattern.
						if(AppEdition.getInstance2().getEdition() == Edition.FULL) {
							text = importer.importRepertoireSongs();
						} else
						if(AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
							text = importer.importLightRepertoires();
						}
						
						this.resultMessage = text.getText();
					} catch (Exception e) {
						this.resultMessage = activity.getString(R.string.problema_importar_repertorio);
						logger.error(e.getMessage(), e);
						if(this.progressDialog != null) this.progressDialog.dismiss();
						return false;
					}
					break;
				case artistas_favoritos:
					try {
						Class[] types = new Class[] { Activity.class, String.class };											
						Class<?> importClass = SessionHolder.getInstance().getSession().getImporterClass();					
						Constructor<?> constructor = importClass.getConstructor(types);
						Importer importer = (Importer) constructor.newInstance(activity, filePath);
						if(AppEdition.getInstance2().getEdition() == Edition.FULL) {
							text = importer.importArtists();
						} else
						if(AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
							text = importer.importLightArtists();
						}
						
						this.resultMessage = text.getText();
					} catch (Exception e) {
						this.resultMessage = activity.getString(R.string.problema_importar_favorito);
						logger.error(e.getMessage(), e);
						if(this.progressDialog != null) this.progressDialog.dismiss();
						return false;
					}
					break;
				case musicas_favoritas:
					try {
						Class[] types = new Class[] { Activity.class, String.class };											
						Class<?> importClass = SessionHolder.getInstance().getSession().getImporterClass();					
						Constructor<?> constructor = importClass.getConstructor(types);
						Importer importer = (Importer) constructor.newInstance(activity, filePath);						
						if(AppEdition.getInstance2().getEdition() == Edition.FULL) {
							text = importer.importSongs();
						} else
						if(AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
							text = importer.importLightSongs();
						}
						
						this.resultMessage = text.getText();
					} catch (Exception e) {
						this.resultMessage = activity.getString(R.string.problema_importar_favorito);
						logger.error(e.getMessage(), e);
						if(this.progressDialog != null) this.progressDialog.dismiss();
						return false;
					}
					break;
				case completo:
					try {
						Class[] types = new Class[] { Activity.class, String.class };											
						Class<?> importClass = SessionHolder.getInstance().getSession().getImporterClass();					
						Constructor<?> constructor = importClass.getConstructor(types);
						Importer importer = (Importer) constructor.newInstance(activity, filePath);
						
						// The complete import calls importAll whatever the edition is.
						text = importer.importAll();
						this.resultMessage = text.getText();
					} catch (Exception e) {
						this.resultMessage = activity.getString(R.string.problema_importar_setlist);
						logger.error(e.getMessage(), e);
						if(this.progressDialog != null) this.progressDialog.dismiss();
						return false;
					}
					break;
				}
				
				// If dismissing fails, the import is still reported as failed, with the
				// item-update problem message, even though the import itself has finished.
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					this.resultMessage = activity.getString(R.string.problema_atualizar_itens);
					logger.error(e.getMessage(), e);
					return false;
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				
				if(progressDialog != null) progressDialog.dismiss();
				
				this.resultMessage = activity.getString(R.string.problema_importar_setlist);				
				return false;
			}
		} 
		else return false;
		
		// Only a successful export or import gets here.
		return true;
	}
	
	/**
	 * The Boolean cast holds because doInBackground only ever returns boxed true or false.
	 */
	protected void onPostExecute(Object result) {
		showResultDialog((Boolean) result, resultMessage, dialogTitle);
	}
	
	protected void showResultDialog(boolean result, String aResultMessage, String aDialogTitle) {
		try {			
			AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

			String message = aResultMessage;
			// On failure the specific resultMessage is not shown. The text becomes a generic
			// problem string formatted with the dialog title, for example the import title.
			if(!result) {
				message = String.format(this.activity.getString(R.string.problema_expo_impo_download), aDialogTitle);
			}
			builder.setMessage(message)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int id) {

			      }
			   });

			builder.setIcon(R.drawable.icon48x48);
			builder.setTitle(aDialogTitle);
			builder.setCancelable(false);
			builder.show();
		} catch (Exception e) {
			// If the alert cannot be built or shown, the same generic problem text appears as a
			// toast instead, whatever the result was.
			AppUtils.showToast(String.format(this.activity.getString(R.string.problema_expo_impo_download), aDialogTitle), this.activity);
		}
	}
	
	protected void onPreExecute() {
		
		if(mode == 0) {
			dialogTitle = this.activity.getString(R.string.exportacao);
			this.progressDialog = ProgressDialog.show(this.activity, this.activity.getString(R.string.aguarde), this.activity.getString(R.string.exportando_favoritos_repertorios), false);
		} else 
		if(mode == 1) {
			dialogTitle = this.activity.getString(R.string.importacao);
			this.progressDialog = ProgressDialog.show(this.activity, this.activity.getString(R.string.aguarde), this.activity.getString(R.string.importando_favoritos_repertorios), false);				
		}
	}
}
