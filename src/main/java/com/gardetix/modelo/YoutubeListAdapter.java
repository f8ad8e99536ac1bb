/*
 * Shows MediaItemInfo entries in a list; each row has the title and subtitle at 14sp, the name in
 * an id field, and the item's bitmap. Rows are inflated from list_youtube once and then reused
 * through the holder kept in their tag. Any exception is logged, and getView then returns null for
 * that row.
 */
package com.gardetix.modelo;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydetro.R;

import java.util.List;

import org.apache.log4j.Logger;

public class YoutubeListAdapter extends ArrayAdapter<MediaItemInfo> {	

	private final Logger logger = Logger.getLogger(YoutubeListAdapter.class);
	
	public YoutubeListAdapter(Activity context, int resource, int textViewResourceId, List<MediaItemInfo> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	@Override
    public long getItemId(int position) {
        // ArrayAdapter returns the position itself as the item id.
        return super.getItemId(position);      
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ItemViewHolder holder;
		MediaItemInfo info;		
		
		try {
			
			//get your data object
			info = this.getItem(position);
			
			if (convertView == null) {				
		        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        // Inflating with a null parent means the row root's XML layout parameters are not
		        // applied.
		        convertView = inflater.inflate(R.layout.list_youtube, null);
				holder = new ItemViewHolder(convertView); 
				convertView.setTag(holder);
			} else {
				// The cast relies on every row this adapter creates storing its holder in the tag
				// right after inflation.
				holder = (ItemViewHolder) convertView.getTag();			
			}
			
			TextView tvTitle = holder.getTitleView();
			tvTitle.setText(info.title);
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			
			TextView tvDetail = holder.getDetailView();
			tvDetail.setText(info.subtitle);			
			tvDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);		
			
			TextView tvId = holder.getIdView();
			tvId.setText(info.name);														
			
			ImageView ivDetail = holder.getImageView();			
			ivDetail.setImageBitmap(info.image);
						
			return convertView;
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
}
