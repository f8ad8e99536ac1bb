/*
 * Each test drives one free-plan gate of the light edition: ad places, the setlist caps, the cap
 * on edited sheets, and a rewarded unlock. offer() finds the AssinaturaDialog by its tag and
 * checks its message, and every cap uses it to see the subscription offer on screen. close()
 * closes the tab if one was opened and forgets the SubscriptionManager singleton, so a purchase
 * recorded in one test does not lift the free plan in the tests after it.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cifras.SaveAction;
import app.data.MusicaDao;
import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;
import app.db.FreshDatabases;
import app.model.Artist;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;
import app.purchase.SubscriptionManager;
import app.util.Singletons;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.cydetro.ActionBarPrincipalLight;
import com.cydetro.R;
import com.gardetix.ActionBarAssinatura;
import com.obnotia.ActionBarEditarCifraLight;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The free plan's gates in the light edition: ad places that no ad fills, until a subscription
 * takes them away; the caps of setlists, of songs per setlist and of edited sheets, each met by the
 * subscription offer; a feature unlocked by a rewarded video stays locked while no video fills.
 */
@RunWith(RobolectricTestRunner.class)
public class FreePlanTest {

	/**
	 * Stays null in the test that opens only the editor, which is why close() checks it.
	 */
	private BrowseTab tab;

	@After
	public void close() throws Exception {
		if (tab != null) {
			tab.close();
		}
		Singletons.forget(SubscriptionManager.class);
	}

	@Test
	public void adPlacesStayEmptyUntilASubscriptionTakesThemAway() throws Exception {
		Context context = FreshDatabases.light();
		BrowseArtistsTest.artist(context, null, "Cartola");

		tab = new BrowseTab(ActionBarPrincipalLight.class);
		// The adapter lists each ad place as a null item, and here one follows the list.
		List<?> items = tab.adapter().getItems();
		assertNull("an ad place after the list", items.get(items.size() - 1));
		RecyclerView.ViewHolder ad = tab.list().findViewHolderForAdapterPosition(items.size() - 1);
		// The ad place's remove-ad link starts the subscription screen.
		ad.itemView.findViewById(R.id.textViewRemoverAnuncio).performClick();
		assertEquals(ActionBarAssinatura.class.getName(), shadowOf(tab.main).getNextStartedActivity().getComponent().getClassName());
		// The tab is closed before the purchase, so the next tab is built after the subscription
		// is known.
		tab.close();

		// what Play hands the app when the user has bought a subscription
		Purchase purchase = new Purchase("{\"orderId\":\"GPA.2\",\"productId\":\"assinatura_anual_v2\",\"purchaseState\":0,"
				+ "\"purchaseToken\":\"t2\",\"acknowledged\":true}", "signature");
		// The purchase is passed straight to the manager's purchase listener with an OK result.
		SubscriptionManager.getInstance().onPurchasesUpdated(
				BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), List.of(purchase));
		tab = new BrowseTab(ActionBarPrincipalLight.class);
		// With the subscription, no null item is left, and the only row is the letter C.
		assertFalse(tab.adapter().getItems().contains(null));
		assertEquals("[C]", tab.rows().toString());
	}

	@Test
	public void setlistsAndTheirSongsStopAtTheCapsAndOfferTheSubscription() throws Exception {
		Context context = FreshDatabases.light();
		Artist noel = BrowseArtistsTest.artist(context, null, "Noel Rosa");
		BrowseArtistsTest.song(context, noel, "Com que roupa");
		// the free plan's caps: 3 setlists (limite_repertorios), 10 songs in each (limite_musicas_repertorios)
		Repertorio roda = setlist(context, "Roda");
		setlist(context, "Sarau");
		setlist(context, "Ensaio");
		for (int i = 0; i < 10; i++) {
			new RepertorioMusicaDao(context).insert(new RepertorioMusica(null, roda, BrowseArtistsTest.song(context, noel, "Samba " + i), i));
		}

		tab = new BrowseTab(ActionBarPrincipalLight.class);
		tab.tap("N");
		tab.tap("Noel Rosa");
		// Adding an eleventh song to Roda is refused: the count stays at 10 and the offer appears.
		tab.pick("Com que roupa", "Roda");
		assertEquals(10, new RepertorioMusicaDao(context).listByRepertorio(roda).size());
		// The first offer is dismissed so that the later lookup by tag finds the offer raised by
		// the next pick.
		offer(tab.main.getSupportFragmentManager()).dismiss();
		tab.settle();

		// A fourth setlist is refused, so the count stays at 3.
		tab.pick("Com que roupa", context.getString(R.string.novo_repertorio));
		assertEquals(3, new RepertorioDao(context).listAll().size());
		AssinaturaDialog offer = offer(tab.main.getSupportFragmentManager());
		offer.getView().findViewById(R.id.buttonAssinatura).performClick();
		assertEquals(ActionBarAssinatura.class.getName(), shadowOf(tab.main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editedSheetsStopAtTheCap() throws Exception {
		Context context = FreshDatabases.light();
		Artist noel = BrowseArtistsTest.artist(context, null, "Noel Rosa");
		// the free plan's cap of edited sheets (limite_edicao_cifra) is 5
		for (int i = 0; i < 5; i++) {
			// Five songs saved as edicao meet the cap before the editor opens.
			new MusicaDao(context).insert(new Song(null, noel, "Samba " + i, SaveAction.edicao, 0));
		}

		// The editor opens with the artist's name and letter, the song's name, the key and the
		// sheet passed as intent extras.
		ActionBarEditarCifraLight editor = Robolectric.buildActivity(ActionBarEditarCifraLight.class, new Intent()
				.putExtra("nomeArtista", "Noel Rosa").putExtra("letraArtista", "N").putExtra("nomeMusica", "Com que roupa")
				.putExtra("tom", "C").putExtra("cifra", "<b>C</b>\nAgora vou mudar minha conduta")).setup().get();
		shadowOf(editor).clickMenuItem(R.id.action_salvar);
		// Idling the main looper lets any work posted by the save run before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull(offer(editor.getSupportFragmentManager()));
		// The new sheet is refused: the count stays at 5 and no song by that name exists.
		assertEquals(5, new MusicaDao(context).countByTipo(SaveAction.edicao).intValue());
		assertNull(new MusicaDao(context).findByNameAndArtista("Com que roupa", noel.getId()));
	}

	@Test
	public void aRewardedUnlockStaysLockedWhileNoVideoFills() throws Exception {
		FreshDatabases.light();

		tab = new BrowseTab(ActionBarPrincipalLight.class);
		// The backup entry is behind the rewarded video.
		drawerTap(tab.main.getString(R.string.realizar_backup));
		AlertDialog reward = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(tab.main.getString(R.string.mensagem_video_premiado_funcionalidade),
				((TextView) reward.findViewById(android.R.id.message)).getText().toString());
		// The positive button asks for a video, and none fills in this test.
		reward.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tab.settle();

		// no video, so no backup: neither the backup's own dialog nor its document picker comes
		assertSame(reward, ShadowDialog.getLatestDialog());
		// No activity was started.
		assertNull(shadowOf(tab.main).getNextStartedActivity());
	}

	private static Repertorio setlist(Context context, String name) throws Exception {
		Repertorio repertorio = new Repertorio();
		repertorio.setName(name);
		new RepertorioDao(context).insert(repertorio);
		return repertorio;
	}

	/** The subscription offer of a free-plan cap, on screen. */
	private static AssinaturaDialog offer(FragmentManager manager) {
		// Looks the dialog up by its tag and fails if the offer is not showing.
		AssinaturaDialog dialog = (AssinaturaDialog) manager.findFragmentByTag("AssinaturaDialog");
		assertNotNull("the subscription offer", dialog);
		assertEquals(dialog.getString(R.string.mensagem_limite_funcionalidade_atingido),
				((TextView) dialog.getView().findViewById(R.id.textViewMensagem)).getText().toString());
		return dialog;
	}

	/** Taps the entry of the main screen's drawer with that title. */
	private void drawerTap(String title) {
		RecyclerView drawer = tab.main.findViewById(R.id.drawer_list);
		for (int i = 0; i < drawer.getAdapter().getItemCount(); i++) {
			// A RecyclerView binds only the positions it lays out, so each position is scrolled
			// into view, the looper idled, and the list measured and laid out at a fixed 1080 by
			// 1920 so that its view holder can be found.
			drawer.scrollToPosition(i);
			shadowOf(Looper.getMainLooper()).idle();
			drawer.measure(0, 0);
			drawer.layout(0, 0, 1080, 1920);
			RecyclerView.ViewHolder holder = drawer.findViewHolderForAdapterPosition(i);
			// A position with no bound holder or no label is passed over.
			TextView text = holder == null ? null : holder.itemView.findViewById(R.id.navmenuitem_label);
			// contentEquals compares against whatever CharSequence the label holds, not only a
			// String.
			if (text != null && title.contentEquals(text.getText())) {
				holder.itemView.performClick();
				tab.settle();
				return;
			}
		}
		throw new AssertionError("no drawer entry " + title);
	}
}
