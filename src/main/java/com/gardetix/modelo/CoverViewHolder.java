/*
 * Caches the child views of one cover row. Each getter calls findViewById on the row view the
 * first time and keeps the reference. A null result is not kept, so a missing id is looked up
 * again on every call.
 */
package com.gardetix.modelo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydetro.R;

public class CoverViewHolder {
    private TextView titleView = null;
    private ImageView imageView = null;
    private TextView typeView = null;
    private TextView idView = null;
    private View view;

    /**
     * The row view must be the inflated layout that holds the idbanco, imgTitulo, tipodado and
     * title ids.
     */
    public CoverViewHolder(View view) {
        this.view = view;
    }

    public TextView getIdView() {
        if(idView == null)
        {
            idView = ((TextView) this.view.findViewById(R.id.idbanco));
        }

        return idView;
    }

    public ImageView getImageView() {
        if(imageView == null)
        {
            imageView = ((ImageView) this.view.findViewById(R.id.imgTitulo));
        }

        return imageView;
    }

    public TextView getTypeView() {
        if(typeView == null)
        {
            typeView = ((TextView) this.view.findViewById(R.id.tipodado));
        }

        return typeView;
    }

    public TextView getTitleView() {
        if(titleView== null)
        {
            titleView =  ((TextView) this.view.findViewById(R.id.title));
        }

        return titleView;
    }
}
