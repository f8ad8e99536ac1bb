/*
 * Wraps Firebase Remote Config as a lazily created singleton. The constructor applies a 300-second
 * minimum fetch interval and XML defaults. getWelcomeMessage copies the active remote values into
 * one cached ProgressRecord, and showWelcomeMessage fetches and activates fresh values before
 * deciding whether to show a dialog. The inner WelcomeDialogTask builds and shows that dialog in
 * onPreExecute and leaves its background and post-execute steps empty. A checkbox in the dialog
 * writes the last-read message code through SettingsStore, and showWelcomeMessage compares that
 * stored code with the remote one, so a message marked read is not shown again until the remote
 * code grows.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.gardetix.modelo.ProgressRecord;
import com.cydetro.R;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.OnCompleteListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

public class AppConfig {
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static AppConfig instance = null;
	private final Logger log = Logger.getLogger(AppConfig.class);
	
	private com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
	/**
	 * Passed to setMinimumFetchIntervalInSeconds, so a fetch within 300 seconds of the previous
	 * one may be answered from the locally cached values.
	 */
	private long fetchInterval = 300;
	/**
	 * Built once from the active values and then reused, so later calls keep returning the values
	 * read at that first build.
	 */
	private ProgressRecord welcomeMessage = null;
	/**
	 * Last-read code, loaded from SettingsStore at each showWelcomeMessage call; the checkbox
	 * writes it back when the box is unchecked.
	 */
	private Integer installedVersion = null;
	
	/**
	 * A failure while getting the instance or applying settings is only logged; if getInstance
	 * itself throws, remoteConfig stays null.
	 */
	public AppConfig() {
		try {
			remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
			
			FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(fetchInterval).build();
			remoteConfig.setConfigSettingsAsync(remoteConfigSettings);
			
			// The XML defaults answer getLong, getString and getBoolean until a fetched config is
			// activated.
			remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	public static AppConfig getInstance() {
		if(instance == null) {
			instance = new AppConfig();
		}
		
		return instance;
	}
	
	public com.google.firebase.remoteconfig.FirebaseRemoteConfig getRemoteConfig() {
		return remoteConfig;
	}
	
	/**
	 * On the first call, builds the record from the active config and caches it. Each remote long
	 * is narrowed with an int cast, so values outside int range wrap. Any exception is logged and
	 * the method returns null.
	 */
	public ProgressRecord getWelcomeMessage() {
		try {
			if(welcomeMessage == null) {
				welcomeMessage = new ProgressRecord();
				
				welcomeMessage.setPageId((int)remoteConfig.getLong("boas_vindas_codigo"));
				welcomeMessage.setTitle(remoteConfig.getString("boas_vindas_mensagem"));
				welcomeMessage.setArtist(remoteConfig.getString("boas_vindas_link"));
				welcomeMessage.setEnabled(remoteConfig.getBoolean("boas_vindas_exibir"));
				welcomeMessage.setVersion((int)remoteConfig.getLong("versao_app_codigo"));
				welcomeMessage.setRank((int)remoteConfig.getLong("atualizacao_critica_versao"));
				
				welcomeMessage.setSlug(remoteConfig.getString("mensagem_splash"));	
				welcomeMessage.setOffline(remoteConfig.getBoolean("mensagem_splash_exibir"));
				welcomeMessage.setFavorite(remoteConfig.getBoolean("promocao_ativa"));
				welcomeMessage.setFileSize((int)remoteConfig.getLong("quantidade_native_ads"));
				
				welcomeMessage.setCapo((int)remoteConfig.getLong("limite_artistas_favoritos"));
				welcomeMessage.setBpm((int)remoteConfig.getLong("limite_edicao_cifra"));
				welcomeMessage.setRating((int)remoteConfig.getLong("limite_musicas_favoritas"));
				welcomeMessage.setViews((int)remoteConfig.getLong("limite_musicas_repertorios"));
				welcomeMessage.setDownloads((int)remoteConfig.getLong("limite_repertorios"));
				welcomeMessage.setSortOrder((int)remoteConfig.getLong("limite_salvar_cifra"));
				
				// The text must match dd/MM/yyyy HH:mm:ss in the default locale and time zone; a
				// parse failure stores null instead of aborting the whole build.
				try {
					DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					welcomeMessage.setUpdatedAt(formatter.parse(remoteConfig.getString("promocao_validade")));
				} catch (Exception e) {
					welcomeMessage.setUpdatedAt(null);
				}
				
			}
			
			return welcomeMessage;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		return null;
	}
	
	public void showWelcomeMessage(final Activity activity) {
		try {
			// Read before fetching so both the completion callback and the checkbox can compare
			// against or restore it.
			installedVersion = SettingsStore.getLastReadAppMessageCode(activity);
			
			// The listener is tied to the activity, so the Tasks API drops it if the activity
			// stops before the fetch completes.
			remoteConfig.fetchAndActivate()
					    .addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
					      @Override
					      public void onComplete(Task<Boolean> task) {
					    	  try {
					    		  // A failed fetch shows nothing. A fetch that activated new
					    		  // values and one that found nothing new both count as
					    		  // successful.
					    		  if(task.isSuccessful()) {
					    			 welcomeMessage = getWelcomeMessage();
					    			 
					    			 // Shown only when the message code is newer than the last one marked as read
					    			 if(welcomeMessage.isEnabled() && installedVersion < welcomeMessage.getPageId()) {
					    				 // Example: stored code 3, remote code 4 and the enable
					    				 // flag true show the dialog; once the box is checked the
					    				 // stored code becomes 4 and the next call skips it.
					    				 new WelcomeDialogTask(welcomeMessage, activity).execute(null, null, null);
					    			 }
					    		  } 
					    	  } catch (Exception e) {
					    		  log.error(e.getMessage(), e);
					    	  }
					      }
			});
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Does all its work in onPreExecute, which runs on the main thread, so the dialog is built
	 * there and the background step returns null at once.
	 */
	public class WelcomeDialogTask extends AsyncTask<Object, Object, Object> {

		private ProgressRecord message = null;
		
		private Activity activity = null;
		private AlertDialog.Builder dialogBuilder;
		
		private WelcomeDialogTask(ProgressRecord message, Activity activity) {
			this.message = message;
			this.activity = activity;
		}
		
		
		@Override
		protected Object doInBackground(Object... params) {
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			
		}
		
		@Override
		protected void onPreExecute() {
			SpannableString string = null;
			
			// The value read from boas_vindas_link is added on a second line only when it is
			// non-null; Linkify then turns web URLs in either part into spans.
			if(message.getArtist() != null) {
				string = new SpannableString(message.getTitle() + "\n" + message.getArtist());
			} else {
				string = new SpannableString(message.getTitle());
			}
			
			Linkify.addLinks(string, Linkify.WEB_URLS);
			
			dialogBuilder = new AlertDialog.Builder(activity);
			
			// Not cancelable, so only the OK button closes it; the button's empty handler relies
			// on AlertDialog dismissing itself on a button press.
			dialogBuilder.setCancelable(false);
			dialogBuilder.setMessage(string)
				   .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							
						}
					});

			dialogBuilder.setIcon(R.drawable.icon48x48);
			dialogBuilder.setTitle(activity.getString(R.string.app_name_default));
			
			View checkboxLayout = View.inflate(activity, R.layout.layout_dica, null);
			
			CheckBox checkBox = checkboxLayout.findViewById(R.id.checkboxDica);
			checkBox.setChecked(false);
			checkBox.setText(activity.getString(R.string.marcar_como_lido));
			// Checking the box stores this message's code so later checks skip it; unchecking
			// restores the code read before the fetch, undoing the mark.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
	                if (isChecked) {
	                	SettingsStore.setLastReadAppMessageCode(message.getPageId(), activity);
	                } else {
	                	SettingsStore.setLastReadAppMessageCode(installedVersion, activity);
	                }
	            }
			});
				
			dialogBuilder.setView(checkboxLayout);
			
			// The message TextView exists only after show(), so the movement method that makes the
			// linkified spans clickable has to be set after this call.
			AlertDialog alert = dialogBuilder.show();
			TextView messageText = alert.findViewById(android.R.id.message);
			messageText.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
}
