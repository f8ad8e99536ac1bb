/*
 * Drives the main screen's library tab through Robolectric and checks each of its sections: recent
 * songs, favourite artists, favourite songs and setlists. Each test first seeds the databases
 * through the DAOs. It then reaches a section through section(), which builds the BrowseTab on
 * first use and keeps it in tab and main for later lookups and for close(). Rows are made real by
 * laying out the section's ListView, then tapped, or their popup menus are driven by pick().
 * Outcomes are read from started intents, shown dialogs and the DAOs, in the light edition by
 * default and, in one test, in the full edition.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.cifras.BaseType;
import app.cifras.LibrarySection;
import app.cifras.PlaybackOrder;
import app.cifras.SaveAction;
import app.dao.RepertorioOrderer;
import app.data.FavoriteArtistDao;
import app.data.FavoriteMusicDao;
import app.data.LightSongs;
import app.data.RecenteDao;
import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;
import app.db.FreshDatabases;
import app.model.Artist;
import app.model.LightFavoriteArtist;
import app.model.LightFavoriteSong;
import app.model.Chord;
import app.model.LightRecentSong;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;
import app.util.SettingsStore;

import com.cydetro.ActionBarPrincipalLight;
import com.cydetro.R;
import com.cydetro.VisualizadorActivityLight;
import com.gardetix.ActionBarPrincipal;
import com.gardetix.ActionBarRepertorio;
import com.gardetix.VisualizadorActivity;
import com.gardetix.modelo.TitleItem;
import com.google.android.material.tabs.TabLayout;
import com.obnotia.ActionBarEditarCifraLight;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The library tab of the main screen, on the free plan: its recent songs, favourite artists,
 * favourite songs and setlists, each a SetlistFragment that SetlistTabsFragment puts under a tab. The
 * light edition's, and the full edition's, which lists songs of its downloaded base and of the
 * user's own together.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTabTest {

	/**
	 * Database context that the DAOs and song() write to. It is set before each test and replaced
	 * by the full-edition test, which must happen before any screen is built on it.
	 */
	private Context context;
	/**
	 * Null until section() or a test builds the screen, so close() closes only a screen that was
	 * opened.
	 */
	private BrowseTab tab;
	/**
	 * The activity of tab, kept to reach its views, its fragment manager and the intents it
	 * starts.
	 */
	private ActionBarPrincipal main;

	@Before
	public void startLightEdition() throws Exception {
		// Fresh light databases for every test, so rows and setlists from one test never show in
		// another.
		context = FreshDatabases.light();
	}

	@After
	public void close() {
		// A test that fails before any section is looked up leaves tab null.
		if (tab != null) {
			tab.close();
		}
	}

	private Song song(String artistName, String name) throws Exception {
		// The sheet is a bold chord line followed by the song name, so for a song named Brisa the
		// editor later receives exactly "<b>C</b>\nBrisa\n".
		return LightSongs.save(context, artistName, name, "<b>C</b>\n" + name + "\n");
	}

	/** The main screen, with the library tab's section of the given kind. */
	private SetlistFragment section(LibrarySection kind) {
		// The first lookup builds the light main screen. Later lookups, and a screen the
		// full-edition test built itself, are reused, so every section comes from one activity.
		if (tab == null) {
			tab = new BrowseTab(ActionBarPrincipalLight.class);
			main = tab.main;
		}
		// Runs on every lookup, not only on creation, because tests look a section up again after
		// a menu pick changed its data and then check its rows.
		tab.settle();
		// the sections are pages inside the library tab's fragment
		List<Fragment> fragments = new ArrayList<>(main.getSupportFragmentManager().getFragments());
		// Breadth-first walk over the fragment tree. The list grows while it is read, since each
		// added fragment's children are appended and visited in turn. The loop ends once every
		// fragment found has been visited.
		for (int i = 0; i < fragments.size(); i++) {
			Fragment fragment = fragments.get(i);
			// The "setlist" argument holds the LibrarySection ordinal of the page, which is how a
			// section is told apart from its sibling pages.
			if (fragment instanceof SetlistFragment && fragment.getArguments().getInt("setlist") == kind.ordinal()) {
				return (SetlistFragment) fragment;
			}
			// Only fragments that are added have their child manager read.
			if (fragment.isAdded()) {
				fragments.addAll(fragment.getChildFragmentManager().getFragments());
			}
		}
		// Reached when no fragment anywhere in the tree carries the ordinal sought.
		throw new AssertionError("no section " + kind);
	}

	/** The titles of the section's rows, ad rows left out. */
	private static List<String> titles(SetlistFragment section) {
		List<String> titles = new ArrayList<>();
		// A section with no adapter yet yields an empty list, because the loop condition checks
		// for null first.
		ListAdapter adapter = section.getListAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Only TitleItem rows are kept. Indexes into this list can therefore differ from
			// ListView positions when other rows sit between them.
			if (adapter.getItem(i) instanceof TitleItem) {
				titles.add(((TitleItem) adapter.getItem(i)).getTitle());
			}
		}
		return titles;
	}

	private static View row(SetlistFragment section, int position) {
		ListView list = section.getListView();
		// A ListView makes no child views until it is measured and laid out. The 480 by 4000 frame
		// is tall enough for the few rows these tests add, so getChildAt finds them by adapter
		// position while the list sits at its top.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(position);
	}

	private static void tap(SetlistFragment section, int position) {
		ListView list = section.getListView();
		// The position is passed both as the clicked position and as the row id.
		list.performItemClick(row(section, position), position, position);
	}

	/** Opens the row's menu and picks the item with the given id, in a submenu too. */
	private static void pick(SetlistFragment section, int position, int group, int id) {
		// The row's action_click view opens its popup, and ShadowPopupMenu then hands back the
		// latest popup shown.
		row(section, position).findViewById(R.id.action_click).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem item = find(popup.getMenu(), group, id);
		// Calls the popup's listener directly, as a real click would. Idling the main looper then
		// lets work posted by the pick run before the test goes on.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MenuItem find(Menu menu, int group, int id) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// An item matches only when its id, its group and its visibility all agree, so a
			// hidden item with the same id is passed over. In the tests, group 2 is the setlists
			// submenu, where the id is a setlist's id or -1.
			if (item.getItemId() == id && item.getGroupId() == group && item.isVisible()) {
				return item;
			}
			if (item.hasSubMenu() && find(item.getSubMenu(), group, id) != null) {
				return find(item.getSubMenu(), group, id);
			}
		}
		// The message names the group and id that were sought.
		throw new AssertionError("no menu item " + group + "/" + id);
	}

	@Test
	public void recentSongsAreListedOpenedFavouritedAndRemoved() throws Exception {
		// Two songs by different artists get recent entries, inserted in that order.
		Song aurora = song("Ana Lua", "Aurora");
		Song brisa = song("Trio Serra", "Brisa");
		new RecenteDao(context).insert(new LightRecentSong(null, aurora.getArtist(), aurora));
		new RecenteDao(context).insert(new LightRecentSong(null, brisa.getArtist(), brisa));

		SetlistFragment recent = section(LibrarySection.recente);
		// the library opens on the favourite songs; the first tab holds the recent songs
		ViewPager sections = main.findViewById(R.id.viewPagerSetList);
		// The library starts on page 2, the favourite songs.
		assertEquals(2, sections.getCurrentItem());
		((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(0).select();
		assertEquals(0, sections.getCurrentItem());
		// the last opened first
		assertEquals(List.of("Brisa", "Aurora"), titles(recent));

		// Row 0 is the second song. Tapping it starts the light viewer with that song's id as
		// codigoMusica and the nativa ordinal as tipoBase.
		tap(recent, 0);
		Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals(VisualizadorActivityLight.class.getName(), viewer.getComponent().getClassName());
		// The cast unboxes the id to match the int that getIntExtra returns.
		assertEquals((int) brisa.getId(), viewer.getIntExtra("codigoMusica", 0));
		assertEquals(BaseType.nativa.ordinal(), viewer.getIntExtra("tipoBase", -1));

		// The favourites item in group 0 of row 0 saves that song as a favourite, and the
		// favourite-songs section then lists it alone.
		pick(recent, 0, 0, R.id.menu_favoritos);
		assertEquals(brisa.getId(), new FavoriteMusicDao(context).findByMusicId(brisa.getId()).getSong().getId());
		assertEquals(List.of("Brisa"), titles(section(LibrarySection.musica)));

		// After the favourite pick, row 1 is still the first song. Deleting its recent entry
		// removes it from the DAO and from the section's rows.
		pick(recent, 1, 0, R.id.menu_excluir);
		assertNull(new RecenteDao(context).findByMusica(aurora));
		assertEquals(List.of("Brisa"), titles(recent));
	}

	@Test
	public void favouriteArtistsAreListedOpenedInTheBrowseTabAndRemoved() throws Exception {
		// The two artists are inserted in the opposite of alphabetical order. The section lists
		// them by name, so the artist inserted first shows at row 1.
		Song aurora = song("Trio Serra", "Aurora");
		Song brisa = song("Ana Lua", "Brisa");
		new FavoriteArtistDao(context).insert(new LightFavoriteArtist(null, aurora.getArtist()));
		new FavoriteArtistDao(context).insert(new LightFavoriteArtist(null, brisa.getArtist()));

		SetlistFragment artists = section(LibrarySection.artista);
		assertEquals(List.of("Ana Lua", "Trio Serra"), titles(artists));

		// the artist's songs open in the browse tab
		tap(artists, 1);
		ViewPager tabs = main.findViewById(R.id.viewPagerPrincipal);
		assertEquals(0, tabs.getCurrentItem());
		// The browse tab settles before its title and rows are read.
		tab.settle();
		assertEquals(String.format(context.getString(R.string.artista_musicas), "Trio Serra"), tab.title());
		assertEquals(List.of("Aurora"), tab.rows());

		// Removing row 0's favourite leaves the other artist as the only row.
		pick(artists, 0, 0, R.id.menu_excluir_favorito);
		assertNull(new FavoriteArtistDao(context).findByArtistId(brisa.getArtist().getId()));
		assertEquals(List.of("Trio Serra"), titles(artists));
	}

	@Test
	public void favouriteSongsAreOpenedEditedAddedToASetlistAndRemoved() throws Exception {
		Song aurora = song("Ana Lua", "Aurora");
		Song brisa = song("Ana Lua", "Brisa");
		new FavoriteMusicDao(context).insert(new LightFavoriteSong(null, aurora.getArtist(), aurora));
		new FavoriteMusicDao(context).insert(new LightFavoriteSong(null, brisa.getArtist(), brisa));
		// Inserting the setlist gives it the id that later serves as its item id in the setlists
		// submenu.
		Repertorio ensaio = new Repertorio(null, "Ensaio");
		new RepertorioDao(context).insert(ensaio);

		SetlistFragment favourites = section(LibrarySection.musica);
		// Favourites are listed by song name.
		assertEquals(List.of("Aurora", "Brisa"), titles(favourites));

		tap(favourites, 1);
		Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals(VisualizadorActivityLight.class.getName(), viewer.getComponent().getClassName());
		assertEquals((int) brisa.getId(), viewer.getIntExtra("codigoMusica", 0));

		// The edit item starts the light editor with the song name and its stored sheet text as
		// extras.
		pick(favourites, 1, 0, R.id.menu_editar_cifra);
		Intent editor = shadowOf(main).getNextStartedActivity();
		assertEquals(ActionBarEditarCifraLight.class.getName(), editor.getComponent().getClassName());
		assertEquals("Brisa", editor.getStringExtra("nomeMusica"));
		assertEquals("<b>C</b>\nBrisa\n", editor.getStringExtra("cifra"));

		// Picking the setlist's entry in group 2 adds row 0's song to that setlist, as its only
		// song.
		pick(favourites, 0, 2, ensaio.getId());
		List<RepertorioMusica> inSetlist = new RepertorioMusicaDao(context).listByRepertorio(ensaio);
		assertEquals(1, inSetlist.size());
		assertEquals(aurora.getId(), inSetlist.get(0).getSong().getId());

		// Removing row 0's favourite deletes it from the DAO and leaves one row.
		pick(favourites, 0, 0, R.id.menu_excluir_favorito);
		assertNull(new FavoriteMusicDao(context).findByMusicId(aurora.getId()));
		assertEquals(List.of("Brisa"), titles(favourites));
	}

	@Test
	public void setlistsAreCreatedListedEditedPlayedAndDeleted() throws Exception {
		// One song is a favourite, so favourites has a single row. The other song is already in
		// the setlist at position 0.
		Song cais = song("Ana Lua", "Cais");
		Song aurora = song("Ana Lua", "Aurora");
		new FavoriteMusicDao(context).insert(new LightFavoriteSong(null, cais.getArtist(), cais));
		Repertorio ensaio = new Repertorio(null, "Ensaio");
		new RepertorioDao(context).insert(ensaio);
		new RepertorioMusicaDao(context).insert(new RepertorioMusica(null, ensaio, aurora, 0));

		// a new setlist, from a song's menu
		pick(section(LibrarySection.musica), 0, 2, -1);
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		// BrowseTab.input finds the text field inside the dialog.
		BrowseTab.input(name).setText("Show");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The save runs on the main looper, so the looper is idled before the DAOs are read.
		shadowOf(Looper.getMainLooper()).idle();
		Repertorio show = new RepertorioDao(context).findByName("Show");
		assertEquals(cais.getId(), new RepertorioMusicaDao(context).findFirstByRepertorio(show).getSong().getId());

		SetlistFragment setlists = section(LibrarySection.repertorio);
		// Setlists are listed by name.
		assertEquals(List.of("Ensaio", "Show"), titles(setlists));

		// Tapping a setlist opens the setlist screen for that setlist, with editarRepertorio set
		// to true.
		tap(setlists, 0);
		Intent editor = shadowOf(main).getNextStartedActivity();
		assertEquals(ActionBarRepertorio.class.getName(), editor.getComponent().getClassName());
		assertEquals((int) ensaio.getId(), editor.getIntExtra("codigoRepertorio", 0));
		assertTrue(editor.getBooleanExtra("editarRepertorio", false));

		// Each pair holds a play item's id and the PlaybackOrder ordinal that the viewer intent
		// must carry as acaoRepertorio.
		int[][] plays = {{R.id.menu_carregar_primeira_musica, PlaybackOrder.primeira_musica.ordinal()},
				{R.id.menu_carregar_aleatoriamente, PlaybackOrder.aleatorio.ordinal()},
				{R.id.menu_carregar_ordenando_musicas, PlaybackOrder.musicas_ordenadas.ordinal()},
				{R.id.carregar_ordenando_artistas_musicas, PlaybackOrder.artistas_musicas_ordenadas.ordinal()}};
		for (int[] play : plays) {
			// Each pick starts one activity, and getNextStartedActivity takes that intent, so each
			// intent is checked before the next pick.
			pick(setlists, 0, 0, play[0]);
			Intent viewer = shadowOf(main).getNextStartedActivity();
			assertEquals(VisualizadorActivityLight.class.getName(), viewer.getComponent().getClassName());
			assertEquals((int) ensaio.getId(), viewer.getIntExtra("codigoRepertorio", 0));
			assertEquals(play[1], viewer.getIntExtra("acaoRepertorio", -1));
		}

		// Deleting asks for confirmation first. The positive button confirms, and the idle lets
		// the delete and the reload run.
		pick(setlists, 1, 0, R.id.menu_excluir);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(new RepertorioDao(context).findById(show.getId()));
		assertEquals(List.of("Ensaio"), titles(setlists));
	}

	@Test
	public void theFreePlanCapsTheSetlistsMadeAndOpened() throws Exception {
		Song cais = song("Ana Lua", "Cais");
		new FavoriteMusicDao(context).insert(new LightFavoriteSong(null, cais.getArtist(), cais));
		// one more setlist than the cap, kept from a paid plan
		int cap = SettingsStore.getChordCount();
		for (int i = 0; i <= cap; i++) {
			new RepertorioDao(context).insert(new Repertorio(null, "Lista " + i));
		}

		// Asking for a new setlist past the cap shows AssinaturaDialog in place of the name
		// dialog, and the count stays at cap plus one. dismissNow removes that dialog at once, so
		// the later lookup can only find one shown afterwards.
		pick(section(LibrarySection.musica), 0, 2, -1);
		((AssinaturaDialog) main.getSupportFragmentManager().findFragmentByTag("AssinaturaDialog")).dismissNow();
		assertEquals(cap + 1, new RepertorioDao(context).listAll().size());

		// the setlist past the cap is listed but doesn't open
		SetlistFragment setlists = section(LibrarySection.repertorio);
		// Position cap is the last of the cap plus one rows. It starts nothing and shows the
		// subscription dialog again, while row 0 still opens the setlist screen.
		tap(setlists, cap);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("AssinaturaDialog"));
		tap(setlists, 0);
		assertEquals(ActionBarRepertorio.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** The full edition's viewer, on a song of the downloaded base (nativa) or of the user's own (extra). */
	private String open(int song, BaseType base) {
		// Opens the full viewer with a song id and the ordinal of its base. setup() runs the
		// activity up to resumed, and the name it shows is returned.
		Intent intent = new Intent(context, VisualizadorActivity.class);
		intent.putExtra("codigoMusica", song);
		intent.putExtra("tipoBase", base.ordinal());
		VisualizadorActivity viewer = Robolectric.buildActivity(VisualizadorActivity.class, intent).setup().get();
		return ((TextView) viewer.findViewById(R.id.textViewNomeMusica)).getText().toString();
	}

	@Test
	public void theFullEditionKeepsSongsOfTheDownloadedBaseAndTheUsersTogether() throws Exception {
		// Full-edition databases replace the light ones before any screen is built on this
		// context.
		context = FreshDatabases.full();
		// A song of the user's own base: an artist, a song saved by hand, and one chord sheet for
		// it.
		Artist zeca = new Artist(null, null, "Zeca", "Z", 0);
		new app.dao.ArtistDao(context).insertArtist(zeca);
		Song own = new Song(null, zeca, "Minha Canção", SaveAction.manualmente, 0);
		new app.dao.MusicDao(context).insert(own);
		new app.dao.ChordDao(context).saveChord(new Chord(null, own, "Padrão", 0, "C", "<b>C</b>\n"));
		// songs 101 and 201 of the base the local server hands out
		assertEquals("Manhã de Feira", open(101, BaseType.nativa));
		assertEquals("Sanfona no Terreiro", open(201, BaseType.nativa));
		// The three songs are opened in this order, which is the order the recent list is checked
		// against below.
		assertEquals("Minha Canção", open(own.getId(), BaseType.extra));
		// Built here, so section() reuses this full-edition screen rather than building the light
		// one.
		tab = new BrowseTab(ActionBarPrincipal.class);
		main = tab.main;

		SetlistFragment recent = section(LibrarySection.recente);
		// Newest first: the user's own song, then 201, then 101.
		assertEquals(List.of("Minha Canção", "Sanfona no Terreiro", "Manhã de Feira"), titles(recent));
		// Favouriting rows 0 and 2, the own song and song 101, gives two favourites that are
		// listed by name.
		pick(recent, 0, 0, R.id.menu_favoritos);
		pick(recent, 2, 0, R.id.menu_favoritos);
		SetlistFragment favourites = section(LibrarySection.musica);
		assertEquals(List.of("Manhã de Feira", "Minha Canção"), titles(favourites));

		// Row 1, the own song, goes into a new setlist named Show.
		pick(favourites, 1, 2, -1);
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		BrowseTab.input(name).setText("Show");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tab.settle();
		// Row 0, song 101, is added through the submenu entry whose id is the first setlist
		// RepertorioOrderer lists, which here is Show, the only setlist.
		pick(favourites, 0, 2, new RepertorioOrderer(context).listAll().get(0).getId());
		SetlistFragment setlists = section(LibrarySection.repertorio);
		assertEquals(List.of("Show"), titles(setlists));

		// Sorted by song name, the setlist plays song 101 first. The next button then moves to the
		// own song, so one setlist steps across both bases.
		pick(setlists, 0, 0, R.id.menu_carregar_ordenando_musicas);
		VisualizadorActivity viewer = Robolectric.buildActivity(VisualizadorActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("Manhã de Feira", ((TextView) viewer.findViewById(R.id.textViewNomeMusica)).getText().toString());
		viewer.findViewById(R.id.buttonProximaMusica).performClick();
		assertEquals("Minha Canção", ((TextView) viewer.findViewById(R.id.textViewNomeMusica)).getText().toString());
	}
}
