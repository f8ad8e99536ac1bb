package app.db;

import android.content.Context;

import androidx.core.content.FileProvider;

import app.chords.data.ChordDatabase;
import app.chords.data.MainDatabase;
import app.cifras.AccountPlan;
import app.cifras.Edition;
import app.dao.DatabaseHelper;
import app.data.DatabaseProvider;
import app.data2.ExtrasDbHelper;
import app.util.LightSession;
import app.util.SessionData;
import app.util.SessionHolder;
import app.util.SettingsStore;
import app.util.Singletons;

import com.gardetix.modelo.AppEdition;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * The database helpers keep their open file in a static instance, which outlives a test: this
 * forgets the files an earlier test opened and starts the given edition the way its splash screen
 * does; light() and full() add the plan and session that each edition's splash sets.
 */
public final class FreshDatabases {

	private static final String SONG_BASE = "main.3100000.com.cydetro.obb";

	public static Context start(Edition edition, String databaseName) throws Exception {
		forgetOpenFiles();
		Context context = RuntimeEnvironment.getApplication();
		AppEdition.getInstance2().setEdition(edition);
		SettingsStore.setDatabaseName(databaseName, context);
		// the FileProvider keeps the folders of the first test that shared a file through it
		Field sharedFolders = FileProvider.class.getDeclaredField("sCache");
		sharedFolders.setAccessible(true);
		((Map<?, ?>) sharedFolders.get(null)).clear();
		return context;
	}

	/** The light edition on the free plan as SplashScreenLight sets it up, on a new empty base. */
	public static Context light() throws Exception {
		Context context = start(Edition.LIGHT, "light.obb");
		AppEdition.getInstance2().setFlavor(AccountPlan.GRATUITA);
		SessionHolder.getInstance().setSession(new LightSession());
		return context;
	}

	/** The full edition on the free plan as SplashScreen sets it up, over the song base the local server hands out. */
	public static Context full() throws Exception {
		Context context = start(Edition.FULL, SONG_BASE);
		AppEdition.getInstance2().setFlavor(AccountPlan.GRATUITA);
		SessionHolder.getInstance().setSession(new SessionData());
		Files.copy(new File("stubs/server/base/main.obb").toPath(),
				new File(SettingsStore.getDataDirectory(context) + SONG_BASE).toPath(), StandardCopyOption.REPLACE_EXISTING);
		return context;
	}

	/** Forgets the files that an earlier test opened. */
	public static void forgetOpenFiles() throws Exception {
		Singletons.forget(DatabaseProvider.class, DatabaseHelper.class, ChordDatabase.class, ExtrasDbHelper.class, MainDatabase.class);
	}
}
