/*
 * Feeds a list view with three kinds of rows, picked by each ListItem's FeedItemType: title rows
 * built from TitleItem, and small or large native-ad rows. Ad rows take ads from NativeAdCache for
 * one ad unit, and when the cache is empty their TemplateView waits in pendingAds. The adapter
 * observes MessageBus: a finished ad load for its unit fills the waiting views, and an active
 * subscription strips ad entries from the shared list. Title rows open a popup menu, and the
 * chosen action goes back to the owning SetlistFragment.
 */
package com.gardetix.modelo;

import android.content.Context;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.cifras.AnalyticsEvent;
import app.cifras.AppEvent;
import app.cifras.DialogType;
import app.cifras.FeedItemType;
import app.cifras.ListingType;
import app.ui.SetlistFragment;
import app.util.AppUtils;
import app.util.EventLogger;
import app.util.NativeAdCache;

import app.list.ListItem;

import com.cydetro.R;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * Shows title rows mixed with native ads. It observes MessageBus to fill ad views once ads
 * load and to remove ads when a subscription becomes active.
 */
public class MixedListAdapter extends ArrayAdapter<ListItem> implements Observer {
    private final Logger logger = Logger.getLogger(MixedListAdapter.class);
    /**
     * The constructor casts the given Fragment to this type, so passing any other fragment type
     * throws there.
     */
    private SetlistFragment callback;	
    /**
     * This is the same list passed to the superclass, so changes made to it here show in the
     * adapter after notifyDataSetChanged.
     */
    private List<ListItem> entries;
    /**
     * Row icons indexed by TitleItem.index, so that index must be 0 to 4; positions 2 and 4 share
     * one drawable.
     */
    private Integer[] icons;
    private Context context;  
    private String adUnitKey;
    /**
     * Template views shown with no ad yet, kept in the order they asked; applyPendingAds fills
     * them when the cache has ads.
     */
    private List<TemplateView> pendingAds;

    /**
     * Wraps an inflated ad row: finds its TemplateView and, when asked, wires the remove-ad label.
     */
    public class AdViewHolder {
    	private View view;
    	private TemplateView templateView;
    	private TextView removeButton;
        private boolean showRemove;
        
        public AdViewHolder(View view, boolean showRemove) {
        	try {
        		this.view = view;
        		this.showRemove = showRemove;			
    			templateView = view.findViewById(R.id.templateViewNativo);

    			// Only holders built with showRemove get a click handler. If the layout lacks the
    			// label, findViewById returns null, and the resulting error is logged by the catch
    			// below.
    			if (showRemove) {
    				removeButton = view.findViewById(R.id.textViewRemoverAnuncio);
    		        removeButton.setOnClickListener(new View.OnClickListener() {				
    					@Override
    					public void onClick(View v) {
    						// Logs the subscription-view event, tagged with the ad-removal dialog
    						// type, before opening the main activity.
    						EventLogger.getInstance().logEvent(AnalyticsEvent.visualizar_assinaturas, DialogType.retirar_anuncio_repertorio.toString());	
	    					AppUtils.openMainActivity(context);
    					}
    				});				
        		}				
        	}
        	catch (Exception e) {
    			logger.error(e.getMessage(), e);
    		}			
        }
               
		/**
		 * Looks the view up again on each call instead of trusting the field, and returns null
		 * only if that lookup throws.
		 */
		public TemplateView getTemplateView() {
			try {
				templateView = view.findViewById(R.id.templateViewNativo);	 	
				return templateView;
			}
			catch (Exception e) {
    			logger.error(e.getMessage(), e);
    		}
			return null;
	    } 

		
	}
       
    public MixedListAdapter(Fragment fragment, int textViewResourceId1, int textViewResourceId, 
    	List<ListItem> objects, String adUnitKey) {
    		
        // Ad loading starts right after the superclass call, using the key argument directly
        // before any field is set.
        super(fragment.getActivity(), textViewResourceId1, textViewResourceId, objects);	        
		icons = new Integer[] {R.drawable.flash, R.drawable.lespaul, R.drawable.repertorio, 
				R.drawable.search_web, R.drawable.repertorio};			
	
		NativeAdCache.getInstance().loadAds(adUnitKey);
        this.callback = (SetlistFragment) fragment;
        this.adUnitKey = adUnitKey;
        this.entries = objects;
        context = callback.getContext();
        this.pendingAds = new ArrayList<>();
        // Registers for MessageBus events last, once adUnitKey and entries are set, since update
        // reads both.
        MessageBus.getInstance().addObserver(this);
    }
	
	/**
	 * Row types are FeedItemType ordinals, so each kind recycles only its own layout. A type
	 * outside the three cases gives -1, the value ListView treats as not to be recycled.
	 */
	@Override
	public int getItemViewType(int position)
	{				
		FeedItemType i;
		
		switch(entries.get(position).getType()) {		
		case item:		
			i = FeedItemType.item;		
			return i.ordinal();
		case ad:			
			i = FeedItemType.ad;
			return i.ordinal();		
		case ad_grande:
			i = FeedItemType.ad_grande;
			return i.ordinal();	
		}	
		
		return -1;	        
	}	

	
	/**
	 * Must cover every ordinal that getItemViewType returns, so it counts all FeedItemType
	 * constants.
	 */
	@Override
	public int getViewTypeCount() {
		return FeedItemType.values().length;
	}

	/**
	 * Hands cached ads to waiting views. For example, with three views waiting and two ads cached,
	 * the first two get ads and leave the list, and the third stays until the next load event.
	 */
	private void applyPendingAds() {
    	try {
    		// Each waiting view takes its own ad from the cache, while ads remain.
    		Iterator<TemplateView> iterator = pendingAds.iterator();
    		while (iterator.hasNext()) {
    			NativeAd nativeAd = NativeAdCache.getInstance().takeAd(adUnitKey);
    			if (nativeAd == null) {
    				break;
    			}
    			iterator.next().setNativeAd(nativeAd);
    			iterator.remove();
    		}
    		// Views left without an ad stay waiting for the next load.
    		notifyDataSetChanged();
		}
		catch (Exception e) {
	    	logger.error(e.getMessage(), e);
	    }  		
    }
	
	/**
	 * Binds one ad row. The view is dropped from pendingAds first, so a recycled view is never
	 * listed twice, and it is put back only if the cache had no ad.
	 */
	private void bindAd(AdViewHolder adViewHolder) {
		try {
    		NativeAd nativeAd = NativeAdCache.getInstance().takeAd(adUnitKey);    
    		
			// A default template style is built and applied on every bind.
			NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();	
			TemplateView templateView = adViewHolder.getTemplateView();
			pendingAds.remove(templateView);
			templateView.setStyles(styles);
			
			if (nativeAd != null) {
				templateView.setNativeAd(nativeAd);
			}
			else {
				// No ad available yet; filled in when the ads finish loading
				pendingAds.add(templateView);
			}
		}
		catch (Exception e) {
	    	logger.error(e.getMessage(), e);
	    }  
    }
    
    /**
     * Builds or refreshes one row. A convertView, when given, comes from a row of the same view
     * type, so the layout it holds matches the branch taken.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	try {
    		ListItem item = getItem(position);
    		if (item.getType() == FeedItemType.ad) {		
	        	if (convertView == null) {			
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_native, parent, false);				       
				} 
		    	
				// A new holder is made on each call instead of reusing the tag, so the template
				// view is looked up afresh.
				AdViewHolder adViewHolder = new AdViewHolder(convertView, true);
				// Each redraw of an ad row takes a fresh ad from the cache, including redraws
				// caused by applyPendingAds.
				bindAd(adViewHolder);				
    			convertView.setTag(adViewHolder);
			}
			else if (item.getType() == FeedItemType.ad_grande){
				if (convertView == null) {			 
			    	convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_native_maior, parent, false);		    		    
				} 
				
				AdViewHolder adViewHolder = new AdViewHolder(convertView, true);		
				bindAd(adViewHolder);
				convertView.setTag(adViewHolder);
			}
			else if (item.getType() == FeedItemType.item) {
				// Rows of type item must be TitleItem instances. Any other class makes the cast
				// fail, and the row is left unfilled.
				final TitleItem titleItem = (TitleItem) getItem(position);	
				if (convertView == null) { 		            	
		            	convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_titulo, parent, false);
		            	                
		        }		       
				 
				
				// A fresh CoverViewHolder replaces the tag on every bind, so the holder read back
				// just below always belongs to this view.
				convertView.setTag(new CoverViewHolder(convertView));
				
				CoverViewHolder holder = (CoverViewHolder) convertView.getTag();					             
		    	TextView textViewTitle = holder.getTitleView();
				textViewTitle.setText(titleItem.getTitle());
				// Title size is forced to 16sp, overriding whatever the layout sets.
				textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						16);
				TextView textViewKind = holder.getTypeView();
		    	String strTipo = null;
		    				    	
		    	// Chooses the label resource that matches the listing type, with one branch for
		    	// each type.
		    	ListingType type = titleItem.getNavType();		    	
		    	
		    	if (type == ListingType.artista) {
		    		strTipo = getContext().getString(R.string.navegacao_artista);
				}
		    	else if (type == ListingType.artista_extra) {
		    		strTipo = getContext().getString(R.string.navegacao_artista_extra);
				}
		    	else if (type == ListingType.musica) {
		    		strTipo = getContext().getString(R.string.navegacao_musica);
				}
		    	else if (type == ListingType.musica_extra) {
		    		strTipo = getContext().getString(R.string.navegacao_musica_extra);
				}
				else if (type == ListingType.pasta) {		    		
					strTipo = getContext().getString(R.string.navegacao_pasta);	
				}	
		    	else if (type == ListingType.favorito_artista) {
		    		strTipo = getContext().getString(R.string.navegacao_favorito_artista);
				}	
				else if (type == ListingType.favorito_artista_extra) {
		    		strTipo = getContext().getString(R.string.navegacao_favorito_artista_extra);
				}	
				else if (type == ListingType.favorito_musica) {
					strTipo = getContext().getString(R.string.navegacao_favorito_musica);	
				}
				else if (type == ListingType.favorito_musica_extra) {
					strTipo = getContext().getString(R.string.navegacao_favorito_musica_extra);	
				}
				else if (type == ListingType.repertorio_musica) {
		    		strTipo = getContext().getString(R.string.navegacao_repertorio_musica);
				}
				else if (type == ListingType.repertorio_musica_extra) {
		    		strTipo = getContext().getString(R.string.navegacao_repertorio_musica_extra);
				}
				else if (type == ListingType.repertorio) {
		    		strTipo = getContext().getString(R.string.navegacao_repertorio);
		    	}
				else if (type == ListingType.artista_pesquisa) {
					strTipo = getContext().getString(R.string.navegacao_artista_pesquisa);	
				}
				else if (type == ListingType.musica_pesquisa) {
					strTipo = getContext().getString(R.string.navegacao_musica_pesquisa);	
				}
				else if (type == ListingType.artista_extra_pesquisa) {
					strTipo = getContext().getString(R.string.navegacao_artista_extra_pesquisa);
				}
				else if (type == ListingType.musica_extra_pesquisa) {
					strTipo = getContext().getString(R.string.navegacao_musica_extra_pesquisa_extra);
				}
				else if (type == ListingType.genero) {
					strTipo = getContext().getString(R.string.navegacao_genero);
				}
		    	
				// Unknown types leave the label as it was
				if (strTipo != null) {
					textViewKind.setText(strTipo);	
				}
				TextView textViewId = holder.getIdView();
				// The count is shown as plain text; String.valueOf turns a null count into the
				// text null.
				textViewId.setText(String.valueOf(titleItem.getCount()));	
				ImageView imageView = holder.getImageView();
		   		// An index outside 0 to 4 throws here; the catch below logs it and returns the row
		   		// as it stands.
		   		imageView.setImageResource(icons[titleItem.index]);
		   		
		   		ImageView actionClick = convertView.findViewById(R.id.action_click);
				// A new listener is attached on each bind and replaces the previous one, so it
				// always acts on this row's TitleItem.
				actionClick.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {					
						if(v.getId() == R.id.action_click) {
							PopupMenu popup = new PopupMenu(getContext(), v);
							MenuInflater menuInflater = popup.getMenuInflater();
							menuInflater.inflate(R.menu.menu_list_popup_repertorio, popup.getMenu());
							
							// Wraps each menu title in a span that draws the whole title at 90% of
							// its normal size.
							for(int i = 0; i < popup.getMenu().size(); ++i) {
								MenuItem menuItem = popup.getMenu().getItem(i);
								String menuText = menuItem.getTitle().toString();
								SpannableSlice span = new SpannableSlice(menuText );
								span.setSpan(new RelativeSizeSpan(0.9f), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								menuItem.setTitle(span);
							}
							
							popup.show();
							
							// Setting the listener after show still works, because a choice can
							// only come from a later click.
							popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									// Each known menu id becomes an action code from 0 to 6,
									// passed with the row's count. Other ids are consumed without
									// calling the fragment.
									int action = -1;
									if (item.getItemId() ==  R.id.menu_carregar_primeira_musica) {
										action = 0;
									}
									else if (item.getItemId() ==  R.id.menu_carregar_aleatoriamente) {
										action = 1;
									}
									else if (item.getItemId() ==  R.id.menu_carregar_ordenando_musicas) {
										action = 2;
									}
									else if (item.getItemId() ==  R.id.carregar_ordenando_artistas_musicas) {
										action = 3;
									}
									else if (item.getItemId() ==  R.id.menu_listar_musicas) {
										action = 4;
									}
									else if (item.getItemId() ==  R.id.menu_editar) {
										action = 5;
									}
									else if (item.getItemId() ==  R.id.menu_excluir) {
										action = 6;
									}
									else {
										return true;
									}
									callback.runRepertorioAction(action, titleItem.getCount());
									return true;
								}
							});							
						}
					}
				});
			}
			
			return convertView;
    	}
    	catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Never returns null to the list: on failure it falls back to the given view, or to an
			// empty one.
			return convertView != null ? convertView : new View(parent.getContext());
        }
    }

    /**
     * Handles MessageBus events. The payload is cast before the source is checked, so a payload of
     * another class throws and is only logged.
     */
    @Override
	public void update(Observable observable, Object data) {
    	try {
    		MethodCallSpec ms = (MethodCallSpec) data;
			
			if (observable instanceof MessageBus) {	
				
				if (ms.getDirection() == AppEvent.carregou_native_ads) {
					// Load events for other ad units are ignored, since each adapter fills only
					// its own unit's views.
					if (ms.getArgs().get(0).toString().equals(adUnitKey)) {
						applyPendingAds();  
					}
				}
				else if (ms.getDirection() == AppEvent.assinatura_ativa) {
					// Hands the shared list to AppUtils.removeAds, then redraws so the list view
					// shows whatever that call changed.
					AppUtils.removeAds(entries);
					MixedListAdapter.this.notifyDataSetChanged();
				}
			}
			
    	}
    	catch (Exception e) {
    		logger.error(e.getMessage(), e);
        }		
	}
}
