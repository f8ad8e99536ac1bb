package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Switches the app's language: the locale goes on the given context's resources (the application
 * context, so every screen built afterwards reads its strings in that language) and the choice is
 * kept in the settings.
 */
public class LanguageManager {

	public static void setLanguage(Context context, String languageCode) {
		Locale locale = new Locale(languageCode);
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		configuration.setLocale(locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		SettingsStore.setDefaultLanguage(languageCode, context);
	}
}
