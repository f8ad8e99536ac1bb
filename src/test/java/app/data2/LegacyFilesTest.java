package app.data2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.chords.data.ArtistDao;
import app.chords.data.CifraLoader;
import app.chords.data.SongDao;
import app.cifras.AdLayout;
import app.cifras.Edition;
import app.cifras.SaveAction;
import app.db.FreshDatabases;
import app.model.Artist;
import app.model.FavoriteArtist;
import app.model.FavoriteMusic;
import app.model.Music;
import app.util.AppUtils;
import app.util.CacheDatabaseChecker;
import app.util.SettingsStore;

import com.gardetix.modelo.ItemData;
import com.gardetix.modelo.ScreenState;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The version-2 files that the migration reads: the old song base main.2000.<package>.obb and the
 * user's extras.obb, with names stored shifted and sheets as zips holding cifra.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyFilesTest {

	private Context context;

	@Before
	public void writeVersion2Files() throws Exception {
		context = FreshDatabases.start(Edition.FULL, "main.3100000.com.cydetro.obb");
		String dir = SettingsStore.getDataDirectory(context);

		SQLiteDatabase songBase = SQLiteDatabase.openOrCreateDatabase(dir + "main.2000.com.cydetro.obb", null);
		songBase.execSQL("create table artista (arti_cd_artista integer primary key, arti_nm_artista text, arti_bl_download integer)");
		songBase.execSQL("create table musica (musi_cd_musica integer primary key, musi_nm_musica text, arti_cd_artista integer, musi_bl_download integer)");
		songBase.execSQL("create table musica_cifra (musi_cd_musica integer, muci_bb_cifra blob)");
		songBase.execSQL("insert into artista values (1, ?, 1)", new Object[] {AppUtils.shiftCharsForward("Ana Lua")});
		songBase.execSQL("insert into musica values (10, ?, 1, 1)", new Object[] {AppUtils.shiftCharsForward("Modinha")});
		songBase.execSQL("insert into musica_cifra values (10, ?)", new Object[] {sheet("<b>C</b>  <b>G</b>\nModinha antiga\n")});
		songBase.close();

		SQLiteDatabase extras = SQLiteDatabase.openOrCreateDatabase(dir + "extras.obb", null);
		extras.execSQL("create table artista_extra (arti_cd_artista integer primary key, arti_nm_artista text, arti_vl_tipo integer default (0))");
		extras.execSQL("create table musica_extra (musi_cd_musica integer primary key, arti_cd_artista numeric, musi_nm_musica text, musi_vl_tipo integer default (0))");
		extras.execSQL("create table musica_cifra_extra (musi_cd_musica integer not null, muci_bb_cifra blob not null)");
		extras.execSQL("create table favorito_artista (faar_cd_favorito integer primary key, arti_cd_artista integer, faar_vl_tipo_base integer not null)");
		extras.execSQL("create table favorito_musica (famu_cd_favorito integer primary key, arti_cd_artista integer, musi_cd_musica integer, famu_vl_tipo_base integer not null)");
		extras.execSQL("insert into artista_extra values (5, ?, 1)", new Object[] {AppUtils.shiftCharsForward("Zé da Viola")});
		extras.execSQL("insert into musica_extra values (50, 5, ?, 3)", new Object[] {AppUtils.shiftCharsForward("Moda do Rio")});
		extras.execSQL("insert into musica_cifra_extra values (50, ?)", new Object[] {sheet("<b>D</b>\nDesce o rio\n")});
		extras.execSQL("insert into favorito_artista values (7, 1, 0)");
		extras.execSQL("insert into favorito_musica values (8, 5, 50, 1)");
		extras.close();
	}

	private static byte[] sheet(String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("cifra.txt"));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	@Test
	public void oldSongBaseGivesArtistSongsAndSheets() throws Exception {
		assertTrue(new CacheDatabaseChecker().hasData(context));
		ScreenState artist = new ArtistDao(context).findArtistByName("ana lua");
		assertEquals("Ana Lua", artist.getTitle());

		List<ItemData> songs = new SongDao(context).getSongsByArtist(artist);
		assertEquals(1, songs.size());
		assertEquals("Modinha", songs.get(0).getText());
		assertEquals("<b>C</b>  <b>G</b>\nModinha antiga\n", new CifraLoader(context).loadCifra(songs.get(0)).getName());
	}

	@Test
	public void extrasGiveTheUsersSongsSheetsAndFavourites() throws Exception {
		Artist artist = new app.data2.ArtistDao(context).findByName("Zé da Viola");
		List<Music> songs = new MusicDao(context).findByArtist(artist);
		assertEquals("Moda do Rio", songs.get(0).getName());
		assertEquals(SaveAction.salva, songs.get(0).getType());
		assertEquals("<b>D</b>\nDesce o rio\n", new MusicChordsDao(context).loadChords(songs.get(0)).getChordData());

		FavoriteArtist favoriteArtist = new FavoriteArtistDao(context).findAll().get(0);
		assertEquals(Integer.valueOf(1), favoriteArtist.getArtistId());
		assertEquals(AdLayout.nativa, favoriteArtist.getType());
		FavoriteMusic favoriteSong = new FavoriteMusicDao(context).findAll().get(0);
		assertEquals(Integer.valueOf(50), favoriteSong.getMusicId());
		assertTrue(favoriteSong.getType() == AdLayout.extra);
	}
}
