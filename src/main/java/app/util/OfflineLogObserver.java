/*
 * Points log output at a file in the app's data directory and applies that setting again whenever
 * the bus reports diretorio_modificado. configure sets DEBUG as the overall level, limits
 * org.apache loggers to ERROR, activates the config and marks the observer configured. The shared
 * instance keeps the context from the first getInstance call, so later contexts are ignored.
 */
package app.util;

import android.content.Context;

import app.cifras.AppEvent;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.MethodCallSpec;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Level;

public class OfflineLogObserver implements Observer {
	
	private Context context;

	private static OfflineLogObserver instance;
	/**
	 * False until configure first runs, and true from then on.
	 */
	private Boolean configured;
	
	public OfflineLogObserver(Context context) {
		super();
		this.context = context;
		configured = false;
	}	
	
	public static OfflineLogObserver getInstance(Context context) {
		if (instance == null) {
			OfflineLogObserver.instance = new OfflineLogObserver(context);
		}
		
		return OfflineLogObserver.instance;
	}	
		
	public void configure() {
		LogFileConfig config = new LogFileConfig();
        // The file name is joined straight onto the data directory string, so that string must end
        // with a path separator.
        config.setFile(SettingsStore.getDataDirectory(context) + "cifrasoffline.log");
        config.setLevel(Level.DEBUG);
        config.setLoggerLevel("org.apache", Level.ERROR);
        config.activate();
        
        configured = true;
	}
	
	public Boolean isConfigured() {
		return this.configured;
	}
	
	@Override
	public void update(Observable observable, Object data) {
		try {
			MethodCallSpec mcs = (MethodCallSpec) data;
			// the log file follows the data directory, so reconfigure when it moves
			if (observable instanceof MessageBus && mcs.getDirection() == AppEvent.diretorio_modificado) {
				configure();
			}
		}
		catch (Exception e) {
			// Failures go to standard error as a stack trace, not through log4j.
			e.printStackTrace();
		}
	}

}
