/*
 * Sends analytics events to a remote logging endpoint through a request queue. A single lazily
 * created instance holds one payload object, filled once with device facts: SDK level,
 * manufacturer, model, app variant, version code and Android ID. Each logEvent call overwrites the
 * user, event, date and message fields on that same object, then enqueues it together with the
 * current user token. Failures anywhere are logged and swallowed.
 */
package app.util;

import android.os.Build;
import android.provider.Settings;

import app.cifras.AnalyticsEvent;
import com.gardetix.ApplicationCifrasOffline;
import com.gardetix.modelo.token.Auth;
import com.gardetix.modelo.token.TokenLogger;
import com.gardetix.modelo.volley.Aplicativo;
import com.gardetix.modelo.volley.Evento;
import com.gardetix.modelo.volley.Usuario;
import com.gardetix.volley.ControlaVolley;

import java.util.Date;

import org.apache.log4j.Logger;

public class EventLogger {
	
	private static EventLogger instance;
	/**
	 * Every logEvent call reuses this payload, so a field set by one call stays until the next
	 * call overwrites it.
	 */
	private com.gardetix.modelo.volley.Logger volleyLogger;	
	
	protected final static Logger logger = Logger.getLogger(EventLogger.class);		
	
	private EventLogger() {
		super();
		
		try {
			this.volleyLogger = new com.gardetix.modelo.volley.Logger();
			this.volleyLogger.setApiAndroid(Build.VERSION.SDK_INT);
			this.volleyLogger.setFabricante(android.os.Build.MANUFACTURER);
			this.volleyLogger.setModelo(Build.MODEL);
			this.volleyLogger.setAplicativo(new Aplicativo(AppUtils.getAppVariantId(), null));
			this.volleyLogger.setVersaoApp(AppUtils.getVersionCodeCompat());
			
			// Inner try, so a failure reading the Android ID still keeps the device fields set
			// above.
			try {
				this.volleyLogger.setIdDispositivo(Settings.Secure.getString(ApplicationCifrasOffline.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));
			}
			catch (Exception e) {
				EventLogger.logger.error(e.getMessage(), e);
			}
		}
		catch (Exception e) {
			EventLogger.logger.error(e.getMessage(), e);
		}
	}
	
	public static EventLogger getInstance() {
		if (EventLogger.instance == null) {
			EventLogger.instance = new EventLogger();
		}
		
		return EventLogger.instance;
	}
	
	public void logEvent(AnalyticsEvent eventType, String eventMessage) {
		try {
			Usuario u;
			
			// With no user token the user is cleared, so the user from an earlier call does not
			// carry over into this event.
			if (Auth.getInstance().getTokenUsuario() != null) {
				u = new Usuario();
				u.setCodigo(Auth.getInstance().getTokenUsuario().getUsuario());
				this.volleyLogger.setUsuario(u);
			}
			else {
				this.volleyLogger.setUsuario(null);
			}
				
			this.volleyLogger.setEvento(new Evento(eventType.getValue(), null));
			
			this.volleyLogger.setData(new Date());
			this.volleyLogger.setMensagem(eventMessage);

			// The token may be null here, and it is passed as is along with the payload.
			TokenLogger tl = new TokenLogger(Auth.getInstance().getTokenUsuario(), this.volleyLogger);				
			ControlaVolley.getInstance().enqueueLogger(tl, ApplicationCifrasOffline.getAppContext());						
		}
		catch (Exception e) {
			EventLogger.logger.error(e.getMessage(), e);
		}
	}
	
	
}
