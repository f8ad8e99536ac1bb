/*
 * Shows a list of StringPair values in a RecyclerView, one row per pair, with the first string as
 * the title and the second as the detail, both at 18sp. onCreateViewHolder inflates the
 * list_vantagem row and wraps it in the nested holder. onBindViewHolder then fetches the pair at
 * the given position and fills the two TextViews that the holder looks up. Each of the three
 * adapter methods logs and swallows its own exceptions instead of letting them reach RecyclerView.
 */
package com.gardetix.modelo;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydetro.R;

import java.util.List;

import org.apache.log4j.Logger;

public class AdvantageAdapter extends RecyclerView.Adapter<AdvantageAdapter.AdvantageViewHolder> {

	protected static final Logger logger = Logger.getLogger(AdvantageAdapter.class);
	/**
	 * Held by reference, not copied, so changes the caller makes to this list show up on the next
	 * bind; RecyclerView still has to be notified of them.
	 */
	private List<StringPair> advantages;
	
	public static class AdvantageViewHolder extends RecyclerView.ViewHolder {		
		private TextView titleView;
		private TextView detailView;		
		private AdvantageAdapter adapter;
		private View rootView;			
		private int position;

		public AdvantageViewHolder(View v, AdvantageAdapter anAdapter) {
			super(v);
			this.adapter = anAdapter;
			this.rootView = v;
		}
		
		public void setPosition(int position) {
			this.position = position;			
		}
		
		public TextView getDetailView() {
			// The lookup runs on every call rather than once at construction, so each bind
			// searches the row's view tree again for both fields.
			this.detailView = this.rootView.findViewById(R.id.detail);	
			return this.detailView;
		}
		
		public TextView getTitleView() {
			this.titleView = this.rootView.findViewById(com.facebook.core.R.id.title);				
			return this.titleView;
		}
	}
	
	public AdvantageAdapter(List<StringPair> vantagens) {
		this.advantages = vantagens;
	}	
	
	@Override
	public void onBindViewHolder(AdvantageViewHolder holder, int position) {
		
		try {
			StringPair vantagem = this.advantages.get(position);
			
			holder.setPosition(position);			
			
			TextView tvTitle = holder.getTitleView();
			tvTitle.setText(vantagem.getFirst());
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			
			TextView tvDetail = holder.getDetailView();
			tvDetail.setText(vantagem.getSecond());
			tvDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);			
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public AdvantageViewHolder onCreateViewHolder(ViewGroup parent, 
			int viewType) {
		// Stays null if inflation or holder creation throws, and in that case null is what the
		// method returns.
		AdvantageViewHolder ret = null;
		
		try {
			View view = LayoutInflater.from(
					parent.getContext()).inflate(R.layout.list_vantagem, 
							parent, false);
					ret = new AdvantageViewHolder(view, this);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return ret;
	}

	@Override
	public int getItemCount() {
		int ret = -1;
		
		try {
			ret = this.advantages.size();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return ret;		
	}
}
