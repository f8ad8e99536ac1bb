/*
 * Tests the setlist editor on the light edition's database, with the plan set to the free one.
 * Setup stores one artist, two setlists and three songs in the first setlist, all through the
 * DAOs. The editor opens on that first setlist in edit mode. The helper pick works through a row's
 * popup submenus; each test then compares the order stored in the database, read with stored, to
 * the order the list shows, read with titles.
 */
package com.gardetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cifras.AccountPlan;
import app.cifras.Edition;
import app.cifras.SaveAction;
import app.data.ArtistDao;
import app.data.GenreDao;
import app.data.MusicaDao;
import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;
import app.db.FreshDatabases;
import app.model.Artist;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;
import app.util.SettingsStore;

import com.cydetro.R;
import com.gardetix.modelo.AppEdition;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The setlist editor on the light edition's database: it lists a setlist saved through the DAOs,
 * and the row menus of its list move a song inside the setlist and to another one.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarRepertorioTest {

	private Context context;
	/**
	 * The setlist holding Aurora, Brisa and Cais in that order; show starts empty.
	 */
	private Repertorio ensaio;
	private Repertorio show;

	@Before
	public void saveSetlists() throws Exception {
		context = FreshDatabases.start(Edition.LIGHT, "light.obb");
		// The free plan, which caps how many songs a setlist may hold.
		AppEdition.getInstance2().setFlavor(AccountPlan.GRATUITA);

		Artist artist = new Artist(null, new GenreDao(context).findByName("Rock"), "Ana Lua", "A", 0);
		new ArtistDao(context).insertArtist(artist);
		ensaio = new Repertorio(null, "Ensaio");
		show = new Repertorio(null, "Show");
		new RepertorioDao(context).insert(ensaio);
		new RepertorioDao(context).insert(show);
		for (String name : new String[] {"Aurora", "Brisa", "Cais"}) {
			Song song = new Song(null, artist, name, SaveAction.manualmente, 0);
			new MusicaDao(context).insert(song);
			// A null position; the inserts keep the order Aurora, Brisa, Cais, as the first
			// assertion shows.
			new RepertorioMusicaDao(context).insert(new RepertorioMusica(null, ensaio, song, null));
		}
	}

	private ActionBarRepertorio open() {
		Intent intent = new Intent(context, ActionBarRepertorio.class);
		intent.putExtra("codigoRepertorio", ensaio.getId());
		intent.putExtra("editarRepertorio", true);
		return Robolectric.buildActivity(ActionBarRepertorio.class, intent).setup().get();
	}

	private List<String> titles(ActionBarRepertorio activity) {
		RecyclerView list = activity.findViewById(R.id.recyclerView);
		// The RecyclerView creates view holders only once it is laid out; without this,
		// findViewHolderForAdapterPosition returns null. The tall area lets the rows be laid out.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/**
	 * Reads the setlist's order from the database, so a move is checked in storage as well as on
	 * screen.
	 */
	private List<String> stored(Repertorio setlist) throws Exception {
		List<String> names = new ArrayList<>();
		for (RepertorioMusica item : new RepertorioMusicaDao(context).listByRepertorio(setlist)) {
			names.add(item.getSong().getName());
		}
		return names;
	}

	/** Opens the row's menu and picks the entry of the given group whose title ends with text. */
	private void pick(ActionBarRepertorio activity, int row, int group, String text) {
		RecyclerView list = activity.findViewById(R.id.recyclerView);
		list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.action_click).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		Menu menu = popup.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			// The matching entries sit in submenus, so top-level items are skipped.
			if (!menu.getItem(i).hasSubMenu()) continue;
			Menu sub = menu.getItem(i).getSubMenu();
			for (int j = 0; j < sub.size(); j++) {
				MenuItem item = sub.getItem(j);
				if (item.getGroupId() == group && item.getTitle().toString().endsWith(text)) {
					// Calls the popup's listener directly, just as a tap on the entry would.
					shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
					return;
				}
			}
		}
		// No matching entry fails the test, naming the group and text that were looked for.
		throw new AssertionError("no menu entry " + group + " " + text);
	}

	@Test
	public void listsTheSetlistAndMovesASongAfterAnother() throws Exception {
		ActionBarRepertorio activity = open();
		assertEquals(List.of("Aurora", "Brisa", "Cais"), titles(activity));

		// Group 13 with "Cais" moves row 0, Aurora, after Cais, giving Brisa, Cais, Aurora.
		pick(activity, 0, 13, "Cais");

		assertEquals(List.of("Brisa", "Cais", "Aurora"), stored(ensaio));
		assertEquals(List.of("Brisa", "Cais", "Aurora"), titles(activity));
	}

	@Test
	public void movesASongToAnotherSetlist() throws Exception {
		ActionBarRepertorio activity = open();
		// Lays out the list so pick finds the row's view holder.
		titles(activity);

		// Group 17 moves row 1, Brisa, to Show, removing it from Ensaio.
		pick(activity, 1, 17, "Show");

		assertEquals(List.of("Aurora", "Cais"), stored(ensaio));
		assertEquals(List.of("Brisa"), stored(show));
		assertEquals(List.of("Aurora", "Cais"), titles(activity));
	}

	@Test
	public void copiesASongToAnotherSetlistUpToTheFreePlansCap() throws Exception {
		ActionBarRepertorio activity = open();
		titles(activity);

		// Group 15 copies Aurora to Show and leaves Ensaio unchanged.
		pick(activity, 0, 15, "Show");
		assertEquals(List.of("Aurora", "Brisa", "Cais"), stored(ensaio));
		assertEquals(List.of("Aurora"), stored(show));

		// a free plan's setlist holds a limited number of songs
		Artist artist = new ArtistDao(context).findByName("Ana Lua");
		// Show is filled up to the cap, and each new song takes the next position.
		while (stored(show).size() < SettingsStore.getLyricCount()) {
			Song song = new Song(null, artist, "Faixa " + stored(show).size(), SaveAction.manualmente, 0);
			new MusicaDao(context).insert(song);
			new RepertorioMusicaDao(context).insert(new RepertorioMusica(null, show, song, stored(show).size()));
		}
		pick(activity, 1, 15, "Show");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(stored(show).contains("Brisa"));
		// The refused copy leaves Brisa out of Show and opens the subscription dialog.
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("AssinaturaDialog"));
	}
}
