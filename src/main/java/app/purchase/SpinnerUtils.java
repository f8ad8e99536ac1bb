package app.purchase;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.data.GenreDao;
import app.model.Genre;

import com.gardetix.modelo.volley.RedeSocial;
import com.cydetro.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Fills the editors' spinners, and gives the social networks a user signs in with, as the server
 * knows them.
 */
public class SpinnerUtils {

	private static final Logger logger = Logger.getLogger(SpinnerUtils.class);

	public static RedeSocial getFacebookNetwork() {
		return new RedeSocial(1, "Facebook");
	}

	public static RedeSocial getGoogleNetwork() {
		return new RedeSocial(2, "Google");
	}

	/**
	 * The item's position is the capo's fret: 0 is no capo.
	 */
	public static void fillCapoSpinner(Spinner spinner, Activity activity) {
		List<String> frets = new ArrayList<>();
		for (int fret = 0; fret <= 12; fret++) {
			frets.add(String.valueOf(fret));
		}
		fill(spinner, frets, activity);
	}

	/**
	 * "Not defined" first, then the genres of the song base by name.
	 */
	public static void fillGenreSpinner(Spinner spinner, Activity activity) {
		List<String> names = new ArrayList<>();
		names.add(activity.getString(R.string.genero_nao_definido));
		try {
			for (Genre genre : new GenreDao(activity).findAll()) {
				names.add(genre.getName());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		fill(spinner, names, activity);
	}

	/**
	 * The index letters of the browse tab, in its order: A to Z, then '0' to '@'.
	 */
	public static void fillLetterSpinner(Spinner spinner, Activity activity) {
		List<String> letters = new ArrayList<>();
		for (char c = 'A'; c <= 'Z'; c++) {
			letters.add(String.valueOf(c));
		}
		for (char c = '0'; c < 'A'; c++) {
			letters.add(String.valueOf(c));
		}
		fill(spinner, letters, activity);
	}

	private static void fill(Spinner spinner, List<String> items, Activity activity) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}
}
