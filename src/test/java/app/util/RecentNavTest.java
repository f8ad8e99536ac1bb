/*
 * Feeds AppUtils.buildRecentSongNav and buildRecentArtistNav a favourites list and an extras list,
 * each tagged with its own ListingType, and checks the titles that come back. Both expectations
 * keep five of the six entries, drop the one opened least, and sort the rest by name without
 * regard to case.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.cifras.ListingType;
import app.cifras.SaveAction;
import app.model.Artist;
import app.model.Song;

import com.gardetix.modelo.TitleItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The short lists of the search results and the start page: of the favourites and the extras
 * together, the five most opened, shown by name.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentNavTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final Artist band = new Artist(1, null, "Banda", "B", 0);

	/**
	 * The last constructor argument is the open count that decides which entries are kept.
	 */
	private Song song(String name, int opened) {
		return new Song(null, band, name, SaveAction.edicao, opened);
	}

	/**
	 * Joins each title with its nav type, so one assertion checks the order and also which input
	 * list each item came from.
	 */
	private static List<String> titles(List<TitleItem> items) {
		List<String> titles = new ArrayList<>();
		for (TitleItem item : items) {
			titles.add(item.getTitle() + ":" + item.getNavType());
		}
		return titles;
	}

	@Test
	public void songsKeepTheFiveMostOpenedInNameOrder() {
		List<TitleItem> items = AppUtils.buildRecentSongNav(
				Arrays.asList(song("Zeta", 9), song("alfa", 1), song("Beta", 5)),
				Arrays.asList(song("Gama", 7), song("Delta", 3), song("Epsilon", 0)),
				ListingType.musica_pesquisa, ListingType.musica_extra_pesquisa, context);

		// Open counts are Zeta 9, alfa 1, Beta 5, Gama 7, Delta 3 and Epsilon 0, so Epsilon is
		// dropped. The lowercase "alfa" still sorts ahead of "Beta".
		assertEquals(Arrays.asList("alfa:musica_pesquisa", "Beta:musica_pesquisa", "Delta:musica_extra_pesquisa",
				"Gama:musica_extra_pesquisa", "Zeta:musica_pesquisa"), titles(items));
	}

	@Test
	public void artistsKeepTheFiveMostOpenedInNameOrder() {
		List<TitleItem> items = AppUtils.buildRecentArtistNav(
				Arrays.asList(new Artist(1, null, "Zeca", "Z", 2), new Artist(2, null, "Ana", "A", 8)),
				Arrays.asList(new Artist(3, null, "Caio", "C", 0), new Artist(4, null, "Bia", "B", 6),
						new Artist(5, null, "Davi", "D", 4), new Artist(6, null, "Eva", "E", 1)),
				ListingType.artista_pesquisa, ListingType.artista_extra_pesquisa, context);

		// Open counts are Zeca 2, Ana 8, Caio 0, Bia 6, Davi 4 and Eva 1, so only Caio is dropped.
		// Eva, opened once, is kept.
		assertEquals(Arrays.asList("Ana:artista_pesquisa", "Bia:artista_extra_pesquisa", "Davi:artista_extra_pesquisa",
				"Eva:artista_extra_pesquisa", "Zeca:artista_pesquisa"), titles(items));
	}
}
