package com.gardetix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cifras.SaveAction;
import app.data.ArtistDao;
import app.data.FavoriteArtistDao;
import app.data.FavoriteMusicDao;
import app.data.MusicaDao;
import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;
import app.db.FreshDatabases;
import app.model.Artist;
import app.model.LightFavoriteArtist;
import app.model.LightFavoriteSong;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;
import app.purchase.SubscriptionManager;
import app.util.DocumentPicker;
import app.util.SessionHolder;
import app.util.Singletons;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.cydetro.ActionBarPrincipalLight;
import com.cydetro.R;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import server.RunningServer;

/**
 * The main screen of either edition as its splash screen leaves it (free plan, with the local
 * server for the events it logs), and what a user does on it: tap a drawer row, press a dialog's
 * button, answer the document picker with a file of the shared storage.
 */
public abstract class MainScreenCase {

	protected Context context;
	protected ActionBarPrincipal principal;
	protected ActivityController<? extends ActionBarPrincipal> screen;

	@Rule
	public final RunningServer server = new RunningServer();

	@After
	public void forgetPurchases() throws Exception {
		Singletons.forget(SubscriptionManager.class);
	}

	/** The light edition's databases, set up as SplashScreenLight does. */
	protected void lightEdition() throws Exception {
		context = FreshDatabases.light();
	}

	/** The full edition with its song base downloaded, set up as SplashScreen does. */
	protected void fullEdition() throws Exception {
		context = FreshDatabases.full();
	}

	/** Ana Lua's "Rio Sem Pressa", a favourite song of a favourite artist, in the setlist "Show". */
	protected void saveFavouritesAndASetlist() throws Exception {
		Artist artist = new Artist(null, null, "Ana Lua", "A", 0);
		new ArtistDao(context).insertArtist(artist);
		Song song = new Song(null, artist, "Rio Sem Pressa", SaveAction.download, 0);
		new MusicaDao(context).insert(song);
		new FavoriteArtistDao(context).insert(new LightFavoriteArtist(null, artist));
		new FavoriteMusicDao(context).insert(new LightFavoriteSong(null, artist, song));
		Repertorio show = new Repertorio(null, "Show");
		new RepertorioDao(context).insert(show);
		new RepertorioMusicaDao(context).insert(new RepertorioMusica(null, show, song, 0));
	}

	/** Opens the main screen that the edition's session names. */
	@SuppressWarnings("unchecked")
	protected ActionBarPrincipal open() {
		Class<? extends ActionBarPrincipal> main = (Class<? extends ActionBarPrincipal>) SessionHolder.getInstance().getSession().getMainActivity();
		screen = Robolectric.buildActivity(main).setup();
		principal = screen.get();
		idle();
		return principal;
	}

	protected ActionBarPrincipalLight openLight() throws Exception {
		lightEdition();
		return (ActionBarPrincipalLight) open();
	}

	/** Taps the drawer row with this label under this section's header. */
	protected void tapDrawer(String section, String label) {
		RecyclerView list = principal.findViewById(R.id.drawer_list);
		RecyclerView.Adapter adapter = list.getAdapter();
		String current = null;
		for (int i = 0; i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(row, i);
			TextView header = row.itemView.findViewById(R.id.navmenusection_label);
			TextView item = row.itemView.findViewById(R.id.navmenuitem_label);
			if (header != null) {
				current = header.getText().toString();
			} else if (section.equals(current) && label.equals(item.getText().toString())) {
				list.scrollToPosition(i);
				idle();
				list.findViewHolderForAdapterPosition(i).itemView.performClick();
				idle();
				return;
			}
		}
		fail("no drawer row " + section + " / " + label);
	}

	/** The subscription a test buys itself: Play's answer to a purchase made on this device. */
	protected static void purchase() throws Exception {
		BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
		Purchase purchase = new Purchase("{\"productId\":\"assinatura\",\"purchaseToken\":\"compra-do-teste\",\"acknowledged\":true}", "");
		SubscriptionManager.getInstance().onPurchasesUpdated(ok, Collections.singletonList(purchase));
	}

	/** A file in the shared storage, where a user's downloads are. */
	protected static File sharedFile(String name) {
		File file = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/" + name);
		file.getParentFile().mkdirs();
		return file;
	}

	/** Answers the document picker that the screen opened with this file; returns the picker's intent. */
	protected static IntentForResult answerPicker(Activity screen, File file) {
		IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).getNextStartedActivity();
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(DocumentPicker.documentFor(file)));
		idle();
		return picker;
	}

	/** The message dialog shown last (the tabs' progress dialogs aside). */
	protected static AlertDialog alert() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	protected static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	protected static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	protected static void pressOk() {
		press(alert(), DialogInterface.BUTTON_POSITIVE);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
