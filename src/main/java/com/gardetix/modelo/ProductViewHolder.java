/*
 * Caches the child views of one product row. Each getter calls findViewById on the row view the
 * first time and keeps the result. A null result is looked up again on the next call.
 */
package com.gardetix.modelo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydetro.R;

public class ProductViewHolder {
    private TextView titleView = null;
    private TextView descriptionView = null;
    private ImageView imageView = null;
    private TextView priceView = null;
    private TextView discountView = null;
    private TextView skuView = null;
    private View view;

    // constructor
    public ProductViewHolder(View view) {
        // No lookups happen here; each view is found lazily by its getter.
        this.view = view;
    }

    public TextView getDiscountView() {

        if(discountView == null)
        {
            // The generic findViewById lets this getter and getDescriptionView assign without a
            // cast. The other getters cast explicitly, which has the same effect.
            discountView = view.findViewById(R.id.desconto);
        }
        return discountView;

    }

    public TextView getDescriptionView() {

            if(descriptionView == null)
            {
                descriptionView = this.view.findViewById(R.id.descricao);
            }
        return descriptionView;

    }

    public TextView getPriceView() {

        if(priceView == null)
        {
            priceView =  ((TextView) this.view.findViewById(R.id.preco));
        }
        return priceView;

    }


    public TextView getSkuView() {

        if(skuView == null)
        {
            skuView =  ((TextView) this.view.findViewById(R.id.sku));
        }
        return skuView;

    }


    public TextView getTitleView() {

        if(titleView == null)
        {
            titleView =  ((TextView) this.view.findViewById(R.id.titulo));
        }
        return titleView;

    }
}
