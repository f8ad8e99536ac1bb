/*
 * Fills one list row per CoverImage, with its path as bold text and its bitmap as the image,
 * reusing recycled rows through a holder stored in the view tag. New rows are inflated from the
 * layout id given to the constructor. The context must be an Activity, because its layout inflater
 * is obtained through a cast.
 */
package com.gardetix.modelo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AppUtils;

import com.cydetro.R;

import java.util.ArrayList;

public class ImageTextAdapter extends ArrayAdapter<CoverImage> {
	
    private Context context;
    private int layoutResourceId;
    private ArrayList<CoverImage> data;
 
    public ImageTextAdapter(Context context, int layoutResourceId, ArrayList<CoverImage> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	Typeface tf;
    	
    	// The typeface is loaded from assets on every getView call but applied only when a new row
    	// is inflated; recycled rows keep the typeface they were given then.
    	tf = Typeface.createFromAsset(context.getAssets(), "fonts/san_francisco.otf");
    	
        ItemViewHolder holder;
 
        if(convertView == null) {
            // inflate the layout
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);
 
            // well set up the ViewHolder
            holder = new ItemViewHolder();
            holder.textView = convertView.findViewById(R.id.item_text);	
            holder.textView.setTypeface(tf, Typeface.BOLD);
            // The single-argument setTextSize uses sp units, so rows on low-density screens get
            // 16sp text. Only newly inflated rows get this size, and reused rows already carry it.
            if(AppUtils.isLowDensityScreen(context)) holder.textView.setTextSize(16);
            holder.imageView = convertView.findViewById(R.id.item_image);	
 
            // store the holder with the view.
            convertView.setTag(holder);
        } else {
            // avoid layout inflation, use old view
            holder = (ItemViewHolder) convertView.getTag();            
        }    
        
        
        CoverImage coverImage = data.get(position);
        
        // object item based on the position        
        holder.textView.setText(coverImage.getPath());        
        holder.imageView.setImageBitmap(coverImage.getBitmap());
        
        return convertView;
    }
 
    /**
     * Holds the two row views so that a recycled row skips the findViewById lookups.
     */
    static class ItemViewHolder {
        TextView textView;
        ImageView imageView;
    }
}
