/*
 * filter() posts filtrar_registro on the MessageBus, passing an empty string for whichever name is
 * not filtered. It then settles the tab and returns the listed rows. The first test starts on
 * another page of the main view pager, so that switching to page 0 proves the event moved the
 * screen to this tab. It then narrows by artist, by song and by both, and uses the back button to
 * return to the earlier result. The second test deletes a song from a result list.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import app.cifras.AppEvent;
import app.db.FreshDatabases;
import app.model.Artist;

import com.cydetro.ActionBarPrincipalLight;
import com.cydetro.R;
import com.gardetix.modelo.MessageBus;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The browse list filtered by an artist's name, a song's name or both, on filtrar_registro (its
 * arguments: the artist's name, then the song's), which also brings the main screen to the tab.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterBrowseListTest {

	private BrowseTab tab;

	@After
	public void close() {
		tab.close();
	}

	private String filter(String artist, String song) {
		MessageBus.getInstance().notifyEventWithList(AppEvent.filtrar_registro, Arrays.asList(artist, song));
		tab.settle();
		return tab.rows().toString();
	}

	@Test
	public void filtersByArtistBySongOrByBoth() throws Exception {
		Context context = FreshDatabases.light();
		Artist noel = BrowseArtistsTest.artist(context, null, "Noel Rosa");
		BrowseArtistsTest.song(context, noel, "Com que roupa");
		BrowseArtistsTest.song(context, noel, "Feitiço da Vila");
		Artist cartola = BrowseArtistsTest.artist(context, null, "Cartola");
		BrowseArtistsTest.song(context, cartola, "As rosas não falam");
		BrowseArtistsTest.song(context, cartola, "O mundo é um moinho");

		tab = new BrowseTab(ActionBarPrincipalLight.class);
		ViewPager tabs = tab.main.findViewById(R.id.viewPagerPrincipal);
		// Starts away from the browse tab so that the check below shows the event moved the pager
		// to page 0.
		tabs.setCurrentItem(2);

		// The lowercase "noel" lists the artist row for Noel Rosa.
		assertEquals("[Noel Rosa]", filter("noel", ""));
		assertEquals(0, tabs.getCurrentItem());
		assertEquals(context.getString(R.string.resultado_pesquisa), tab.title());
		// "rosas" matches only this title among the four songs.
		assertEquals("[As rosas não falam]", filter("", "rosas"));
		// The artist part keeps Cartola's songs, and "mundo" narrows them to one.
		assertEquals("[O mundo é um moinho]", filter("cartola", "mundo"));
		// back goes to the earlier result
		tab.fragment.getView().findViewById(R.id.imageViewBack).performClick();
		tab.settle();
		assertEquals("[As rosas não falam]", tab.rows().toString());
	}

	@Test
	public void aSongDeletedFromTheResultsLeavesTheOtherResults() throws Exception {
		Context context = FreshDatabases.light();
		Artist cartola = BrowseArtistsTest.artist(context, null, "Cartola");
		BrowseArtistsTest.song(context, cartola, "As rosas não falam");
		BrowseArtistsTest.song(context, cartola, "Rosa morena");

		tab = new BrowseTab(ActionBarPrincipalLight.class);
		// Both titles match "rosa", including "Rosa morena" with its capital letter.
		assertEquals("[As rosas não falam, Rosa morena]", filter("", "rosa"));
		tab.pick("Rosa morena", context.getString(R.string.excluir));
		// Choice 0 deletes only the picked song.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		tab.settle();
		assertEquals("[As rosas não falam]", tab.rows().toString());
		// After the deletion the tab keeps the filtered result and its title rather than returning
		// to the unfiltered list.
		assertEquals(context.getString(R.string.resultado_pesquisa), tab.title());
	}
}
