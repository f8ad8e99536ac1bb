/*
 * Feeds a RecyclerView with a mixed list of navigation rows. getItemViewType maps each entry's
 * ListItemType to 0 for a plain item or 1 for a section header, and onCreateViewHolder inflates
 * the matching layout into an ItemViewHolder or SectionViewHolder. onBindViewHolder then casts the
 * entry to NavDrawerItem or SectionItem and fills that holder. Both holder kinds load a font from
 * the app assets when they are created. Clicks go to the OnItemClickListener given to the
 * constructor, together with the row's bound position, and failures while creating or binding rows
 * are logged rather than thrown.
 */
package com.gardetix.modelo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cifras.ListItemType;
import com.cydetro.R;

import java.util.List;

import org.apache.log4j.Logger;

public class NavDrawerAdapter extends RecyclerView.Adapter {

    private static final Logger LOGGER = Logger.getLogger(NavDrawerAdapter.class);

    /**
     * The list is held by reference, so getItemCount always reads its current size; the adapter
     * itself never adds or removes entries.
     */
    private List<ListItem> items;

    private OnItemClickListener listener;

    /**
     * Receives the clicked view and the adapter position that was captured when the row was bound.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public NavDrawerAdapter(List<ListItem> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The other methods switch on 0 and 1, so this relies on ListItemType.item having ordinal 0
        // and ListItemType.section ordinal 1. Any other type gives -1, for which onCreateViewHolder
        // returns null.
        switch (items.get(position).getType()) {
            case item: return ListItemType.item.ordinal();
            case section: return ListItemType.section.ordinal();
            default: return -1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        try {
            // Dispatches on the type the holder was created for; if the entry at this position is
            // not the class expected for that type, the cast throws ClassCastException and the
            // catch below logs it.
            switch (holder.getItemViewType()) {
                case 0:
                    // Rows of the item type must be NavDrawerItem instances.
                    NavDrawerItem entry = (NavDrawerItem) items.get(position);
                    ItemViewHolder entryHolder = (ItemViewHolder) holder;
                    entryHolder.title.setText(entry.getName());
                    entryHolder.icon.setImageResource(entry.getIcon());
                    break;

                case 1:
                    SectionItem section = (SectionItem) items.get(position);
                    SectionViewHolder sectionviewholder = (SectionViewHolder) holder;
                    sectionviewholder.label.setText(section.getName());
                    break;
            }
            // Set on every bind, replacing any listener from an earlier bind of this recycled
            // holder; the callback reports the position captured here, not one looked up at click
            // time.
            holder.itemView.getRootView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(view, position);
                }
            });
        }
        catch(Exception e) {
            // Any exception, including a failed cast, is only logged, so the row may keep values
            // from an earlier bind.
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                try {
                    View itemview = LayoutInflater.from(parent.getContext()).inflate(R.layout.navdrawer_item, parent, false);
                    return new ItemViewHolder(itemview, parent.getContext());
                }
                catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                    return null;
                }
            case 1:
                try {
                    View sectionview = LayoutInflater.from(parent.getContext()).inflate(R.layout.navdrawer_section, parent, false);
                    return new SectionViewHolder(sectionview, parent.getContext());
                }
                catch (Exception e) {
                    // This case has no return after a failed section inflate, so control falls
                    // into default and also returns null.
                    LOGGER.error(e.getMessage(), e);
                }
            default:
                return null;
        }
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView icon;

        public ItemViewHolder(View itemView, Context context) {
            super(itemView);

            title = itemView.findViewById(R.id.navmenuitem_label);
            icon = itemView.findViewById(R.id.navmenuitem_icon);

            // Each new holder loads the font from assets again; item labels use it at normal
            // weight, while section labels get it in bold.
            Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/san_francisco.otf");
            title.setTypeface(tf);
        }
    }

    private class SectionViewHolder extends RecyclerView.ViewHolder {
        private TextView label;
        public SectionViewHolder(View sectionView, Context context) {
            super(sectionView);

            label = sectionView.findViewById(R.id.navmenusection_label);

            Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/san_francisco.otf");
            label.setTypeface(tf, Typeface.BOLD);
        }
    }
}
