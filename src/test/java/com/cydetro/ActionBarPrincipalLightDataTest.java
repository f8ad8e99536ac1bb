/*
 * Opens the light main screen through the helpers of MainScreenCase and taps the drawer rows that
 * write the user's data out of the app. The backup shows the free plan's rewarded-video gate and,
 * after purchase, copies the database file through a create-document picker. The reminder test
 * counts app starts and uses the dialog's checkbox. The export writes favourites and setlists as
 * XML. A shadowed context with a second external files dir lets the data move to an SD card, after
 * which the location, the repeated request and the error log's e-mail attachment all follow the
 * card.
 */
package com.cydetro;

import static com.gardetix.BackgroundWork.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.data.ArtistDao;
import app.model.Artist;
import app.util.SettingsStore;

import com.gardetix.ActionBarPrincipal;
import com.gardetix.MainScreenCase;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

/** The light main screen's drawer rows that write the user's data elsewhere: backup, export, SD card. */
@RunWith(RobolectricTestRunner.class)
public class ActionBarPrincipalLightDataTest extends MainScreenCase {

	/**
	 * Built with the same yyyyMMdd pattern that the suggested file names carry, for instance
	 * "backupCifrasoffLine 20240101.dcoff".
	 */
	private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

	@Test
	public void backsUpTheDataToADcoffFile() throws Exception {
		openLight();

		// free plan: a rewarded video comes first, and with no ad filled nothing more opens
		tapDrawer("Backup", "Fazer backup");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(shadowOf(principal).getNextStartedActivity());

		// Once purchased, the same drawer row goes straight to the OK prompt and then to the
		// document picker.
		purchase();
		tapDrawer("Backup", "Fazer backup");
		pressOk();
		File backup = sharedFile("backup.dcoff");
		IntentForResult picker = answerPicker(principal, backup);

		assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
		assertEquals("backupCifrasoffLine " + today + ".dcoff", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
		// The backup must be a byte-for-byte copy of the light.obb database in the configured data
		// directory.
		assertArrayEquals(Files.readAllBytes(new File(SettingsStore.getDataDirectory(context) + "light.obb").toPath()),
				Files.readAllBytes(backup.toPath()));
		assertNotNull(SettingsStore.getLastBackupDate(context));
		assertEquals("Backup salvo em /document/primary:Download/backup.dcoff", message(alert()));
	}

	/**
	 * Both the showing state and the exact text are required, so that some other alert left open
	 * does not count as the reminder.
	 */
	private boolean remindedOfTheBackup() {
		return alert() != null && alert().isShowing()
				&& "Você ainda não fez nenhum backup. Fazer um backup agora?".equals(message(alert()));
	}

	@Test
	public void remindsOfTheBackupFromTheFourthStartUntilToldToWait() throws Exception {
		lightEdition();
		// The first three starts show no reminder, and it appears on the fourth.
		for (int start = 1; start <= 3; start++) {
			open();
			assertFalse(remindedOfTheBackup());
			principal.finish();
		}

		open();
		assertTrue(remindedOfTheBackup());
		// Ticking the checkbox and then pressing the negative button postpones the reminder, so
		// the next start shows nothing.
		alert().findViewById(R.id.checkboxDica).performClick();
		press(alert(), DialogInterface.BUTTON_NEGATIVE);
		// not shown again for ten days
		open();
		assertFalse(remindedOfTheBackup());
	}

	@Test
	public void exportsFavouritesAndSetlistsToACoffFile() throws Exception {
		lightEdition();
		saveFavouritesAndASetlist();
		open();
		purchase();

		tapDrawer("Exportar", "Tudo");
		pressOk();
		File coff = sharedFile("setlist.coff");
		IntentForResult picker = answerPicker(principal, coff);
		// The export finishes in the background, so the test waits for its closing message before
		// reading the file.
		await(() -> alert().isShowing() && message(alert()).startsWith("Dados exportados"));

		assertEquals("setListCifrasoffLine " + today + ".coff", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("Dados exportados para Download/setlist.coff", message(alert()));
		String xml = new String(Files.readAllBytes(coff.toPath()), StandardCharsets.UTF_8);
		// Artists, favourite songs, setlists and setlist songs are each written as elements keyed
		// by name.
		assertTrue(xml, xml.contains("<artista nomeArtista=\"Ana Lua\" />"));
		assertTrue(xml, xml.contains("<musica nomeMusica=\"Rio Sem Pressa\" nomeArtista=\"Ana Lua\" />"));
		assertTrue(xml, xml.contains("<repertorio nomeRepertorio=\"Show\">"));
		assertTrue(xml, xml.contains("<musicaRepertorio nomeMusica=\"Rio Sem Pressa\" nomeArtista=\"Ana Lua\" />"));
	}

	/** A device with a removable SD card beside its shared storage. */
	@Implements(className = "android.app.ContextImpl")
	public static class ShadowDeviceWithSdCard extends ShadowContextImpl {
		/**
		 * Returns the usual files dir plus a card dir created beside the storage root. When the
		 * usual dir is <root>/Android/data/<package>/files, four getParentFile calls reach <root>,
		 * so the card is <root>/cartao-sd/Android/data/com.cydetro/files. mkdirs makes it exist
		 * before the screen looks at it.
		 */
		@Implementation
		protected File[] getExternalFilesDirs(String type) {
			File card = new File(getExternalFilesDir(type).getParentFile().getParentFile().getParentFile().getParentFile(),
					"cartao-sd/Android/data/com.cydetro/files");
			card.mkdirs();
			return new File[] {getExternalFilesDir(type), card};
		}
	}

	@Test
	@Config(shadows = ShadowDeviceWithSdCard.class)
	public void movesTheDataToTheSdCardAndShowsWhereItIs() throws Exception {
		lightEdition();
		new ArtistDao(context).insertArtist(new Artist(null, null, "Ana Lua", "A", 0));
		String before = SettingsStore.getDataDirectory(context);
		open();

		tapDrawer("Configurações", "Dados no cartão SD");
		// Picks the second option; the assertions below expect the data to end up at the second
		// entry of getExternalFilesDirs.
		shadowOf(alert()).clickOnItem(1);
		pressOk();
		await(() -> "Dados configurados".equals(message(alert())));

		String card = context.getExternalFilesDirs(null)[1] + "/";
		assertEquals(card, SettingsStore.getDataDirectory(context));
		assertTrue(new File(card + "light.obb").isFile());
		// The base is moved, not copied: the card holds light.obb and the old directory no longer
		// does.
		assertFalse(new File(before + "light.obb").exists());
		// the base opens again from the card
		assertNotNull(new ArtistDao(context).findByName("Ana Lua"));

		tapDrawer("Configurações", "Local dos dados");
		assertEquals("Os dados estão em " + card, message(alert()));
		// once on the card, asking again only says where the data is
		tapDrawer("Configurações", "Dados no cartão SD");
		assertEquals("Os dados já estão no cartão SD, em " + card, message(alert()));

		// the error log follows the data, and the e-mail attaches it from the card
		Logger.getLogger(ActionBarPrincipal.class).error("ERRO: no cartão");
		// Closes the alert still showing before the next drawer row is tapped.
		pressOk();
		tapDrawer("Suporte", "Enviar log de erros");
		// The e-mail intent is wrapped in a chooser, so it is read from EXTRA_INTENT.
		Intent email = shadowOf(principal).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The attachment is a FileProvider content Uri, and it can only be opened once the
		// provider exists.
		Robolectric.buildContentProvider(FileProvider.class).create();
		try (InputStream in = context.getContentResolver().openInputStream(email.getParcelableExtra(Intent.EXTRA_STREAM))) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("ERRO: no cartão"));
		}
	}
}
