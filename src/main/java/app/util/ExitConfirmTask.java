/*
 * Shows a modal yes/no dialog asking whether to leave the app. The AsyncTask does no background
 * work; it only builds and shows the dialog in onPreExecute, on the UI thread. Yes closes the
 * local database, queues a logout event if a user token exists, then kills the app's own process.
 * No just dismisses the dialog.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.cifras.AnalyticsEvent;
import app.data.DatabaseProvider;
import com.gardetix.modelo.token.Auth;
import com.gardetix.volley.ControlaVolley;
import com.cydetro.R;

import org.apache.log4j.Logger;

public class ExitConfirmTask extends AsyncTask<Object, Object, Object> {

	private AlertDialog.Builder dialogBuilder;
	private Activity activity;
	private final Logger logger = Logger.getLogger(ExitConfirmTask.class);
	
	public ExitConfirmTask(Activity a) {
		super();
		this.activity = a; 
	}
	
	/**
	 * Nothing runs off the UI thread; onPostExecute follows directly.
	 */
	@Override
	protected Object doInBackground(Object... args) {
		return null;
	}

	@Override
	protected void onPostExecute(final Object result) {
		
		// This only drops the builder reference; the dialog that is already shown stays open.
		if (dialogBuilder != null) {
			dialogBuilder = null;
		}
	}
	
	@Override
	protected void onPreExecute() {	 
		dialogBuilder = new AlertDialog.Builder(this.activity);
		dialogBuilder.setMessage(this.activity.getString(R.string.sair_app));
		// Not cancelable, so back or an outside tap cannot dismiss it; the user must choose one of
		// the two buttons.
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(this.activity.getString(R.string.sim), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					DatabaseProvider.getDatabase(activity).close();
					
					if (Auth.getInstance().getTokenUsuario() != null) {
						ControlaVolley.getInstance().enqueueLog(AppUtils.buildEventLog(AnalyticsEvent.logout), activity);						
					}
					
				}
				catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
				finally {
					// the process is killed whether or not the cleanup above succeeded
					android.os.Process.killProcess(android.os.Process.myPid()); 						
				}				
			}
		});

		dialogBuilder.setNegativeButton(this.activity.getString(R.string.nao), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		dialogBuilder.setTitle(this.activity.getString(R.string.app_name_default));
		dialogBuilder.setIcon(R.drawable.icon48x48);	
		dialogBuilder.show();
	}	
	
}
