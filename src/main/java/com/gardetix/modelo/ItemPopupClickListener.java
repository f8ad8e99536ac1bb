/*
 * Builds and shows the overflow popup for one list row when the row's action icon is tapped.
 * onClick inflates menu_list_popup and has the adapter hide its fixed items. It then shows items
 * again by position, based on the row's navType and, for some types, the app edition. It also asks
 * the adapter to add dynamic submenus for adding to a repertoire, copying or moving, and
 * reordering. The adapter, row item and row position are captured when getView builds the row, and
 * PopupMenuItemListener reads them back from the listener attached to each popup shown here.
 */
package com.gardetix.modelo;

import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.cydetro.R;

import app.cifras.Edition;
import app.cifras.ListingType;

class ItemPopupClickListener implements View.OnClickListener {

    /**
     * The adapter supplies the context and the menu helper methods. Through PopupMenuItemListener
     * it also gives access to the hosts that carry out the chosen action.
     */
    final SongListAdapter adapter;
    final TitleItem titleItem;
    /**
     * Index of the row in the adapter when the view was built. It lets the reorder submenus leave
     * out the row's own entry, and PopupMenuItemListener passes it to the hosts to identify the
     * row.
     */
    final int position;

    ItemPopupClickListener(SongListAdapter adapter, TitleItem titleItem, int position) {
        this.adapter = adapter;
        this.titleItem = titleItem;
        this.position = position;
    }

    @Override
    public void onClick(View v) {

        MenuItem item;

        // SongListAdapter attaches this listener to the row's action_click icon, so clicks from
        // any other view are ignored.
        if (v.getId() == R.id.action_click) {
            // A new popup is inflated on every tap, so the submenus added below never pile up
            // across taps.
            PopupMenu popup = new PopupMenu(adapter.getContext(), v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_list_popup, popup.getMenu());

            // Each branch first hides the fixed items and then shows the ones it needs by their
            // position in menu_list_popup. Reordering that resource therefore changes which
            // actions each row type offers.
            if (titleItem.navType == ListingType.artista) {
                adapter.hideAllMenuItems(popup);
                popup.getMenu().getItem(0).setVisible(true);
                popup.getMenu().getItem(1).setVisible(true);
                popup.getMenu().getItem(3).setVisible(true);
                popup.getMenu().getItem(10).setVisible(true);
                if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
                    popup.getMenu().getItem(3).setVisible(true);
                }

            } else if (titleItem.navType == ListingType.artista_extra || titleItem.navType == ListingType.artista_light) {
                adapter.hideAllMenuItems(popup);
                popup.getMenu().getItem(0).setVisible(true);
                popup.getMenu().getItem(1).setVisible(true);
                item = popup.getMenu().getItem(3);
                item.setVisible(true);

            } else if (titleItem.navType == ListingType.musica) {
                adapter.hideAllMenuItems(popup);
                popup.getMenu().getItem(0).setVisible(true);
                popup.getMenu().getItem(3).setVisible(true);
                popup.getMenu().getItem(6).setVisible(true);
                popup.getMenu().getItem(7).setVisible(true);
                popup.getMenu().getItem(9).setVisible(true);
                if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
                    popup.getMenu().getItem(3).setVisible(true);
                }
                // The added submenu uses group 1 and its entries use group 2, the group
                // PopupMenuItemListener treats as adding the song to a repertoire.
                adapter.addRepertoireSubmenu(popup);

            } else if (titleItem.navType == ListingType.musica_extra) {
                adapter.hideAllMenuItems(popup);
                popup.getMenu().getItem(0).setVisible(true);
                popup.getMenu().getItem(3).setVisible(true);
                popup.getMenu().getItem(6).setVisible(true);
                popup.getMenu().getItem(7).setVisible(true);
                item = popup.getMenu().getItem(9);
                item.setVisible(true);
                adapter.addRepertoireSubmenu(popup);

            } else if (titleItem.navType == ListingType.favorito_artista || titleItem.navType == ListingType.favorito_artista_extra) {
                adapter.hideAllMenuItems(popup);
                item = popup.getMenu().getItem(2);
                item.setVisible(true);

            } else if (titleItem.navType == ListingType.favorito_musica || titleItem.navType == ListingType.favorito_musica_extra) {
                adapter.hideAllMenuItems(popup);
                popup.getMenu().getItem(2).setVisible(true);
                popup.getMenu().getItem(6).setVisible(true);
                popup.getMenu().getItem(7).setVisible(true);
                popup.getMenu().getItem(9).setVisible(true);
                item = popup.getMenu().getItem(11);
                item.setVisible(true);
                adapter.addRepertoireSubmenu(popup);

            } else if (titleItem.navType == ListingType.recente || titleItem.navType == ListingType.recente_extra) {
                adapter.hideAllMenuItems(popup);
                popup.getMenu().getItem(0).setVisible(true);
                popup.getMenu().getItem(3).setVisible(true);
                popup.getMenu().getItem(6).setVisible(true);
                popup.getMenu().getItem(7).setVisible(true);
                popup.getMenu().getItem(9).setVisible(true);
                item = popup.getMenu().getItem(11);
                item.setVisible(true);
                adapter.addRepertoireSubmenu(popup);

            } else if (titleItem.navType == ListingType.repertorio_musica) {
                // For a song inside a repertoire, titleItem.count is passed as the id of the
                // repertoire entry to load, and position lets the reorder lists skip the row
                // itself. FULL builds the submenus from RepertorioRepository and
                // RepertorioOrderer, and LIGHT from the DAO classes. In any other edition only
                // items 3 and 11 are shown.
                adapter.hideAllMenuItems(popup);
                popup.getMenu().getItem(3).setVisible(true);
                popup.getMenu().getItem(11).setVisible(true);
                if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
                    adapter.addRepertoireCopyMoveMenus(popup, titleItem.count);
                    adapter.addSongReorderMenus(popup, titleItem.count, position);
                } else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
                    adapter.addRepertoireCopyMoveMenusLight(popup, titleItem.count);
                    adapter.addSongReorderMenusLight(popup, titleItem.count, position);
                }

            } else if (titleItem.navType == ListingType.repertorio_musica_extra) {
                // The extra variant always uses the FULL builders, whatever the edition.
                adapter.hideAllMenuItems(popup);
                popup.getMenu().getItem(3).setVisible(true);
                popup.getMenu().getItem(11).setVisible(true);
                adapter.addRepertoireCopyMoveMenus(popup, titleItem.count);
                adapter.addSongReorderMenus(popup, titleItem.count, position);

            } else if (titleItem.navType == ListingType.musica_download) {
                // Download rows show only items 4 and 5 and get no dynamic submenus.
                adapter.hideAllMenuItems(popup);
                popup.getMenu().getItem(4).setVisible(true);
                item = popup.getMenu().getItem(5);
                item.setVisible(true);

            } else if (titleItem.navType == ListingType.artista_pesquisa || titleItem.navType == ListingType.artista_extra_pesquisa) {
                adapter.hideAllMenuItems(popup);
                item = popup.getMenu().getItem(0);
                item.setVisible(true);

            } else if (titleItem.navType == ListingType.musica_pesquisa || titleItem.navType == ListingType.musica_extra_pesquisa) {
                adapter.hideAllMenuItems(popup);
                item = popup.getMenu().getItem(0);
                item.setVisible(true);
                popup.getMenu().getItem(6).setVisible(true);
                popup.getMenu().getItem(7).setVisible(true);
                popup.getMenu().getItem(9).setVisible(true);
                adapter.addRepertoireSubmenu(popup);

            } else {
                // Any other navType, such as pasta, genero or repertorio, still opens a popup, but
                // with every fixed item hidden.
                adapter.hideAllMenuItems(popup);
            }

            popup.show();
            // This is set after show but within the same click callback, so it is in place before
            // the user can pick an item. A new listener is made for each popup and reads this
            // object's adapter, titleItem and position.
            popup.setOnMenuItemClickListener(new PopupMenuItemListener(this));
        }
    }
}
