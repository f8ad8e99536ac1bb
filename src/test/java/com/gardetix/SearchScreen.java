package com.gardetix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import app.data.ArtistDao;
import app.data.MusicaDao;

import com.cydetro.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import server.LoggedInServer;

/**
 * What a user does on the search screens and the server lists (ActionBarPesquisa and its light
 * twin, ActionBarArtista, ActionBarDownload): pick in a list dialog, type in the action bar's
 * search field, read and tap the rows of the result list and their menus, take up a rewarded
 * video, read a download's summary and what it stored.
 */
public final class SearchScreen {

	/** The list dialog on top (the source chooser, a version choice), if any, after the main looper ran. */
	public static AlertDialog listDialog() {
		shadowOf(Looper.getMainLooper()).idle();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog && ((AlertDialog) shown.get(i)).getListView() != null) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	/** Picks a row of the list dialog on top. */
	public static void pick(int row) {
		AlertDialog dialog = listDialog();
		if (dialog == null) fail("no list dialog");
		shadowOf(dialog).clickOnItem(row);
	}

	/** Opens the search field of the action bar, picks the source in the chooser it shows and types the text. */
	public static void search(ActionBarPesquisa activity, int source, String text) {
		activity.findViewById(R.id.action_pesquisa).performClick();
		pick(source);
		find(activity.getWindow().getDecorView(), SearchView.class).setQuery(text, true);
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The titles of the result list once it shows; ad rows read as null. */
	public static List<String> rows(Activity activity) {
		RecyclerView list = activity.findViewById(R.id.recyclerView);
		LoggedInServer.await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title);
			titles.add(title == null ? null : title.getText().toString());
		}
		return titles;
	}

	/** Picks the item of a row's menu. */
	public static void menu(Activity activity, int row, int item) {
		RecyclerView list = activity.findViewById(R.id.recyclerView);
		list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.action_click).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}

	/**
	 * Takes up the offer of a rewarded video that unlocks the server search: the ads stand-in never
	 * fills, so nothing is earned. Gives the offer's message.
	 */
	public static String watchTheRewardedVideo() throws InterruptedException {
		androidx.appcompat.app.AlertDialog offer = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// time enough for a search that would wrongly run to answer
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) offer.findViewById(android.R.id.message)).getText().toString();
	}

	/** Waits for the summary of a download and gives its message. */
	public static String downloadSummary() {
		String title = RuntimeEnvironment.getApplication().getString(R.string.download_musicas);
		LoggedInServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The names of the artist's songs in the light base. */
	public static List<String> storedSongs(String artist) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		return new MusicaDao(context).findNamesByArtista(new ArtistDao(context).findByName(artist));
	}

	public static Intent openRow(Activity activity, int row) {
		RecyclerView list = activity.findViewById(R.id.recyclerView);
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}
}
