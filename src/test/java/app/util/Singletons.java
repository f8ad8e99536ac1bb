package app.util;

import java.lang.reflect.Field;

/**
 * The app keeps its managers (billing, remote settings...) in a static instance, which outlives a
 * test: this forgets them, so that the next getInstance() starts anew, as on the app's next start.
 */
public final class Singletons {

	public static void forget(Class<?>... types) throws Exception {
		for (Class<?> type : types) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}
}
