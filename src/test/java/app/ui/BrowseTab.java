package app.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;


import com.cydetro.R;
import com.gardetix.ActionBarPrincipal;
import com.gardetix.modelo.ItemListAdapter;
import com.gardetix.modelo.TitleItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The browse tab as the main screen hosts it, for the browse jobs' tests: starts the main screen
 * of the edition set up, waits for the tab's background tasks and the main looper, lists its rows,
 * taps a row and picks an entry of a row's menu.
 */
final class BrowseTab {

	private static final AtomicInteger running = new AtomicInteger();
	private static final Queue<Runnable> waiting = new ConcurrentLinkedQueue<>();

	final ActivityController<? extends ActionBarPrincipal> controller;
	final ActionBarPrincipal main;
	final NavegacaoFragment fragment;

	BrowseTab(Class<? extends ActionBarPrincipal> screen) {
		// each AsyncTask waits for settle(), then runs on its own thread, counted
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			waiting.add(task);
		});
		controller = Robolectric.buildActivity(screen).setup();
		main = controller.get();
		NavegacaoFragment found = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof NavegacaoFragment) {
				found = (NavegacaoFragment) f;
			}
		}
		assertNotNull("the browse tab", found);
		fragment = found;
		settle();
	}

	/** Runs the main looper and the background tasks until none is left and nothing is queued. */
	void settle() {
		try {
			for (int i = 0; i < 2000; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				for (Runnable task = waiting.poll(); task != null; task = waiting.poll()) {
					Runnable next = task;
					new Thread(() -> {
						try {
							next.run();
						} finally {
							running.decrementAndGet();
						}
					}).start();
				}
				if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
					return;
				}
				Thread.sleep(5);
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		fail("the browse tab's tasks did not end");
	}

	RecyclerView list() {
		return fragment.getView().findViewById(R.id.recyclerView);
	}

	ItemListAdapter adapter() {
		return (ItemListAdapter) list().getAdapter();
	}

	/** The titles of the rows listed, ad rows left out. */
	List<String> rows() {
		List<String> titles = new ArrayList<>();
		for (TitleItem item : adapter().getItems()) {
			if (item != null) {
				titles.add(item.getTitle());
			}
		}
		return titles;
	}

	String title() {
		return ((android.widget.TextView) fragment.getView().findViewById(R.id.textTitulo)).getText().toString();
	}

	/** The row with that title, laid out on screen. */
	ItemListAdapter.ItemViewHolder row(String title) {
		List<TitleItem> items = adapter().getItems();
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) != null && items.get(i).getTitle().equals(title)) {
				list().scrollToPosition(i);
				shadowOf(Looper.getMainLooper()).idle();
				list().measure(0, 0);
				list().layout(0, 0, 1080, 1920);
				RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(i);
				assertNotNull("row " + title, holder);
				return (ItemListAdapter.ItemViewHolder) holder;
			}
		}
		throw new AssertionError("no row " + title + " in " + rows());
	}

	void tap(String title) {
		row(title).itemView.performClick();
		settle();
	}

	/** Opens the row's menu and picks the entry of that title, which must be shown. */
	void pick(String rowTitle, String entry) {
		row(rowTitle).getActionButton().performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem item = find(popup.getMenu(), entry);
		assertNotNull("menu entry " + entry, item);
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
		settle();
	}

	private static MenuItem find(Menu menu, String entry) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible() && entry.contentEquals(item.getTitle())) {
				return item;
			}
			if (item.isVisible() && item.hasSubMenu()) {
				MenuItem inner = find(item.getSubMenu(), entry);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	/** The text field of a dialog on screen. */
	static EditText input(Dialog dialog) {
		List<View> views = new ArrayList<>();
		views.add(dialog.getWindow().getDecorView());
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i) instanceof EditText) {
				return (EditText) views.get(i);
			}
			if (views.get(i) instanceof ViewGroup) {
				for (int c = 0; c < ((ViewGroup) views.get(i)).getChildCount(); c++) {
					views.add(((ViewGroup) views.get(i)).getChildAt(c));
				}
			}
		}
		throw new AssertionError("no text field");
	}

	void close() {
		controller.pause().stop().destroy();
		assertTrue(main.isDestroyed());
	}
}
