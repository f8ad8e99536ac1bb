/*
 * Gives an AppCompat activity a list-activity style API. Subclasses name a ListView id, and the
 * view is looked up lazily on the first getListView or setListAdapter call. Its item clicks are
 * forwarded to onListItemClick, which does nothing unless overridden.
 */
package com.gardetix.modelo;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ActionBarListActivity extends AppCompatActivity {

	private ListView listView;
	
	private void initListView() {
		// Needs the content view already set: before setContentView this lookup returns null and
		// the exception below is thrown.
		listView = findViewById(getListViewId());
		if (listView == null) {
			throw new RuntimeException("ListView cannot be null. Please set a valid ListViewId");
		}
		listView.setOnItemClickListener(new ItemClickRelay());
	}

	protected abstract int getListViewId();
	
	protected void onListItemClick(ListView l, View v, int position, long id) {}
	
	protected ListView getListView() {
		if (listView == null) {
			initListView();
		}
		return listView;
	}
	
	protected void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}
	
	private final class ItemClickRelay implements AdapterView.OnItemClickListener {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onListItemClick((ListView)parent, view, position, id);
		}
		
	}
	
}
