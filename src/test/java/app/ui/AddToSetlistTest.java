package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;
import app.model.Artist;
import app.model.Repertorio;
import app.model.RepertorioMusica;

import com.cydetro.ActionBarPrincipalLight;
import com.cydetro.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A song's menu adds it to a setlist, or creates a setlist with it. */
@RunWith(RobolectricTestRunner.class)
public class AddToSetlistTest {

	private BrowseTab tab;

	@After
	public void close() {
		tab.close();
	}

	private List<String> songsOf(Context context, String setlist) throws Exception {
		List<String> songs = new ArrayList<>();
		for (Repertorio repertorio : new RepertorioDao(context).listAll()) {
			if (repertorio.getName().equals(setlist)) {
				for (RepertorioMusica item : new RepertorioMusicaDao(context).listByRepertorio(repertorio)) {
					songs.add(item.getSong().getName());
				}
			}
		}
		return songs;
	}

	@Test
	public void addsASongToASetlistAndCreatesOneWithIt() throws Exception {
		Context context = BrowseTab.light();
		Artist noel = BrowseArtistsTest.artist(context, null, "Noel Rosa");
		BrowseArtistsTest.song(context, noel, "Com que roupa");
		BrowseArtistsTest.song(context, noel, "Feitiço da Vila");
		Repertorio roda = new Repertorio();
		roda.setName("Roda de samba");
		new RepertorioDao(context).insert(roda);

		tab = new BrowseTab(ActionBarPrincipalLight.class);
		tab.tap("N");
		tab.tap("Noel Rosa");
		tab.pick("Com que roupa", "Roda de samba");
		assertEquals("[Com que roupa]", songsOf(context, "Roda de samba").toString());

		tab.pick("Feitiço da Vila", context.getString(R.string.novo_repertorio));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		BrowseTab.input(dialog).setText("Sarau");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tab.settle();
		assertEquals("[Feitiço da Vila]", songsOf(context, "Sarau").toString());
	}
}
