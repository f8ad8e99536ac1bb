/*
 * Binds cursor rows to song views. Column 0 of each cursor row holds an index into a Vector of
 * SongItem, and the view shows that song's title, artist and repertoire with an icon for its kind.
 * newView inflates the layout and stores a ViewHolder in the tag, and bindView reads it back from
 * there.
 */
package com.gardetix.modelo;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.widget.CursorAdapter;
import app.cifras.BaseType;

import com.cydetro.R;

import java.util.Vector;

import org.apache.log4j.Logger;

public class SongCursorAdapter extends CursorAdapter {	
	private final Logger logger = Logger.getLogger(SongCursorAdapter.class);
	private int layoutId;
	private LayoutInflater inflater;
	private Context context;
	private Vector<SongItem> songs;
	
	
	private class ViewHolder {
		TextView nameView;
		TextView authorView;
		TextView kindView;
		ImageView imageView;
		
		ViewHolder(View view) {
			nameView = view.findViewById(R.id.nomeMusica);
			authorView = view.findViewById(R.id.nomeArtista);
			kindView = view.findViewById(R.id.nomeRepertorio);
			imageView = view.findViewById(R.id.imageList);
		}
	}

	public SongCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, Vector<SongItem> songs) {
		// Flag 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, so the adapter watches the
		// cursor for content changes.
		super(context, c, 2);
		this.context = context;
		this.layoutId = layout;
		this.songs = songs;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		try {
			ViewHolder holder =	(ViewHolder) view.getTag();
			// Column 0 is read as text and parsed, so the text "12" selects songs.get(12). A
			// non-numeric value or an index past the end of songs throws; the catch logs it and
			// leaves the row as it was.
			Integer id = Integer.parseInt(cursor.getString(0));
			SongItem entry = songs.get(id);
			String title = entry.getTitle();
			String artist = entry.getArtist();
			String repertoire = entry.getRepertoire();
					
			holder.nameView.setText(title);
			holder.authorView.setText(artist);
			holder.kindView.setText(repertoire);
			
			// The font is loaded from assets again on every bind.
			Typeface tf = Typeface.createFromAsset(this.context.getAssets(), "fonts/san_francisco.otf");
			holder.nameView.setTypeface(tf);
			holder.authorView.setTypeface(tf);			
			holder.kindView.setTypeface(tf);
			
			BaseType kind = entry.getKind();
			
			// Other kinds leave the icon unchanged, so a recycled view keeps its previous icon.
			if (kind == BaseType.nativa) {
				holder.imageView.setImageResource(R.drawable.ic_music);
			}
			else if (kind == BaseType.extra) {
				holder.imageView.setImageResource(R.drawable.ic_music_extra);
			}
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
        }
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated against the parent without attaching to it; bindView expects the holder set
		// here to be in the tag.
		View view = inflater.inflate(layoutId, parent, false);
		view.setTag(new ViewHolder(view));
		return view;
	}
	
}
