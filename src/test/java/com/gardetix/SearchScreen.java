package com.gardetix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.cydetro.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import server.LoggedInServer;

/**
 * What a user does on the search screens and the server lists (ActionBarPesquisa and its light
 * twin, ActionBarArtista, ActionBarDownload): pick in a list dialog, type in the action bar's
 * search field, read and tap the rows of the result list.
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

	public static Intent openRow(Activity activity, int row) {
		RecyclerView list = activity.findViewById(R.id.recyclerView);
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}
}
