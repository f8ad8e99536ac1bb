package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Context;

import app.data.MusicaDao;
import app.model.Artist;
import app.model.Song;

import com.cydetro.ActionBarPrincipalLight;
import com.cydetro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** A row's delete entry deletes that item, or the items checked in the selection mode it opens. */
@RunWith(RobolectricTestRunner.class)
public class DeleteItemsTest {

	private BrowseTab tab;

	@After
	public void close() {
		tab.close();
	}

	@Test
	public void deletesOneSongThenTheSongsChecked() throws Exception {
		Context context = BrowseTab.light();
		Artist noel = BrowseArtistsTest.artist(context, null, "Noel Rosa");
		Song roupa = BrowseArtistsTest.song(context, noel, "Com que roupa");
		BrowseArtistsTest.song(context, noel, "Feitiço da Vila");
		BrowseArtistsTest.song(context, noel, "Palpite infeliz");
		BrowseArtistsTest.song(context, noel, "Último desejo");

		tab = new BrowseTab(ActionBarPrincipalLight.class);
		tab.tap("N");
		tab.tap("Noel Rosa");
		tab.pick("Com que roupa", context.getString(R.string.excluir));
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(options).clickOnItem(0);
		tab.settle();
		assertNull(new MusicaDao(context).findById(roupa.getId()));
		assertEquals("[Feitiço da Vila, Palpite infeliz, Último desejo]", tab.rows().toString());

		// the selection starts with every row checked: the ones unchecked stay
		tab.pick("Feitiço da Vila", context.getString(R.string.excluir));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		tab.settle();
		tab.row("Palpite infeliz").getCheckBox().performClick();
		tab.fragment.getView().findViewById(R.id.buttonExcluir).performClick();
		tab.settle();
		assertEquals("[Palpite infeliz]", tab.rows().toString());
	}
}
