package app.listener;

import android.view.View;

/**
 * Told of a tap on a list row: the row's view and its adapter position.
 */
public interface ItemClickListener {
    public void onItemClick(View view, int position);
}
