/*
 * Shows subscription offers in a list, one row per SubscriptionItem. Each row gets its title,
 * description, optional discount, price and sku through a ProductViewHolder kept in the row's tag.
 */
package com.gardetix.modelo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cydetro.R;

import java.util.List;

import org.apache.log4j.Logger;

public class SignatureAdapter extends ArrayAdapter<SubscriptionItem> {
	private final Logger logger = Logger
			.getLogger(SignatureAdapter.class);

	public SignatureAdapter(ActionBarListActivity context, int resource,
			int textViewResourceId, List<SubscriptionItem> objects) {
		super(context, resource, textViewResourceId, objects);
    }
	
	/**
	 * Keeps ArrayAdapter's id, which is the row's position.
	 */
	@Override
	public long getItemId(int position) {
		long result =  super.getItemId(position);
		return result;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			SubscriptionItem product = getItem(position);

			View view;
			ProductViewHolder holder;                        
			
			// A new row is inflated once and given its holder; a recycled row reuses the holder
			// already in its tag.
			if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
                view = vi.inflate(R.layout.list_assinatura, null);   
                holder = new ProductViewHolder(view);
                view.setTag(holder);
			}
			else {
				view = convertView;                
				holder = (ProductViewHolder) convertView.getTag();    
			}
			
			holder.getTitleView().setText(product.title);
			holder.getDescriptionView().setText(product.description);            
			TextView textViewDiscount = holder.getDiscountView();
			String discount = product.discount;
			// The discount label shows only when a discount exists and is otherwise GONE, so a
			// recycled row never keeps an earlier offer's discount.
			if (discount != null) {
            	textViewDiscount.setText(discount);
            	textViewDiscount.setVisibility(View.VISIBLE);
			}
			else {
				textViewDiscount.setVisibility(View.GONE);
			}
			// Price and sku go through String.valueOf, so whatever type they hold is shown as its
			// text.
			holder.getPriceView().setText(String.valueOf(product.price));
			holder.getSkuView().setText(String.valueOf(product.sku));

			return view;
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
        }
	}
}
