package app.db;

import android.content.Context;

import androidx.core.content.FileProvider;

import app.chords.data.ChordDatabase;
import app.chords.data.MainDatabase;
import app.cifras.Edition;
import app.dao.DatabaseHelper;
import app.data.DatabaseProvider;
import app.data2.ExtrasDbHelper;
import app.util.SettingsStore;
import app.util.Singletons;

import com.gardetix.modelo.AppEdition;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * The database helpers keep their open file in a static instance, which outlives a test: this
 * forgets the files an earlier test opened and starts the given edition the way its splash screen
 * does.
 */
public final class FreshDatabases {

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

	/** Forgets the files that an earlier test opened. */
	public static void forgetOpenFiles() throws Exception {
		Singletons.forget(DatabaseProvider.class, DatabaseHelper.class, ChordDatabase.class, ExtrasDbHelper.class, MainDatabase.class);
	}
}
