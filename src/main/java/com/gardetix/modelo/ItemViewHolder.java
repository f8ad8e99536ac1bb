/*
 * Looks up the child views of one list row by id on every getter call. The fields are overwritten
 * each time rather than checked first, so repeated calls repeat the findViewById lookup. Any
 * exception during a lookup, such as a ClassCastException when the id names a view of another
 * type, is logged and turned into a null return, so callers must handle null.
 */
package com.gardetix.modelo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydetro.R;

import org.apache.log4j.Logger;

public class ItemViewHolder {
    protected static final Logger logger = Logger.getLogger(ItemViewHolder.class);
    private TextView titleView = null;
    private TextView detailView = null;
    private ImageView imageView = null;
    private TextView typeView = null;
    private TextView idView = null;
    private View view;

    // constructor
    public ItemViewHolder(View view) {
        this.view = view;
    }

    public TextView getDetailView() {

        try {
            // A missing id also gives null, from findViewById itself, without reaching the catch.
            detailView = ((TextView) this.view.findViewById(R.id.detail));
            return detailView;
        }catch(Exception e)
        {
            logger.error(e.getMessage(),e);
            return  null;
        }

    }

    public TextView getIdView() {
        try {
            idView = ((TextView) this.view.findViewById(R.id.idbanco));
            return idView;
        }catch(Exception e)
        {
            logger.error(e.getMessage(),e);
            return  null;
        }
    }

    public ImageView getImageView() {
        try {
            imageView = ((ImageView) this.view.findViewById(R.id.imageList));
            return imageView;
        }catch(Exception e)
        {
            logger.error(e.getMessage(),e);
            return  null;
        }
    }

    public TextView getTypeView() {
        try {
            typeView = ((TextView) this.view.findViewById(R.id.tipodado));
            return typeView;
        }catch(Exception e)
        {
            logger.error(e.getMessage(),e);
            return  null;
        }
    }

    public TextView getTitleView() {
        try {
            titleView = ((TextView) this.view.findViewById(R.id.title));
            return titleView;
        }catch(Exception e)
        {
            logger.error(e.getMessage(),e);
            return  null;
        }
    }
}
