/*
 * Drives a RecyclerView list in which each non-null TitleItem is a song, artist or repertorio row
 * and each null entry is a native ad slot. The adapter registers with MessageBus when built and
 * unregisters on detach. Through that bus it fills ad views that were bound before any ad was
 * cached, and it strips the ad slots when a subscription becomes active. Each row's action button
 * opens a popup whose entries depend on the row's ListingType. The chosen entry is routed to the
 * hosting fragment or activity, or to the repertorio DAOs. The FULL and LIGHT editions use
 * separate DAO families for the same actions.
 */
package com.gardetix.modelo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardetix.ActionBarArtista;
import com.gardetix.ActionBarDownload;
import com.gardetix.ActionBarPesquisa;
import com.gardetix.ActionBarRepertorio;
import com.gardetix.ApplicationCifrasOffline;
import com.cydetro.R;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;

import app.cifras.AccountPlan;
import app.cifras.AnalyticsEvent;
import app.cifras.AppEvent;
import app.cifras.DialogType;
import app.cifras.Edition;
import app.cifras.ListingType;
import app.cifras.BaseType;
import app.cifras.RefreshType;
import app.dao.MusicDao;
import app.dao.RepertorioOrderer;
import app.dao.RepertorioRepository;
import app.data.MusicaDao;
import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;
import app.listener.ChordEditor;
import app.listener.ItemClickListener;
import app.model.SetlistSong;
import app.purchase.SubscriptionManager;
import app.ui.AssinaturaDialog;
import app.ui.NavegacaoFragment;
import app.ui.SetlistFragment;
import app.util.AppUtils;
import app.util.EventLogger;
import app.util.NativeAdCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * Adapter for TitleItem rows and ad slots. It also acts as a java.util.Observer, so MessageBus
 * events reach update().
 */
public class ItemListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Observer {
	
	/**
	 * Used for DAOs, strings, toasts and dialogs. The activity constructor passes the activity
	 * itself; the fragment constructor takes fragment.getActivity() once, at construction.
	 */
	private Activity context;
    protected ActionBarListActivity listActivity;
    /**
     * Set only by the activity constructor. For fragment-hosted adapters it stays null, so every
     * activity instanceof branch in the menu handler is skipped.
     */
    protected AppCompatActivity activity;
    /**
     * The caller's list, held by reference; the adapter does not copy it. Null entries become ad
     * rows, and update() removes them in place from this same list.
     */
    private List<TitleItem> items;
    /**
     * Rows ticked in selection mode. contains() and remove() use TitleItem.equals(), so two equal
     * items share one checked state.
     */
    private List<TitleItem> selectedItems;
    protected boolean selectionMode;
    protected boolean showDetail;
    protected boolean showActionButton;
    protected ItemClickListener itemClickListener;
    protected final static Logger log = Logger.getLogger(ItemListAdapter.class);
    /**
     * Indexed by TitleItem.index when a row is bound, so every index must lie in 0..11. A value
     * outside that range throws, and the row is left half-bound.
     */
    protected Integer[] icons = {R.drawable.ic_action_person, R.drawable.lespaul, R.drawable.pasta_musica, R.drawable.favoritos_artista,
            R.drawable.favoritos_musica, R.drawable.flash, R.drawable.repertorio, R.drawable.ic_music, R.drawable.ic_music_extra,
            R.drawable.ic_action_person_extra, R.drawable.favoritos_artista_extra, R.drawable.favoritos_musica_extra};
	/**
	 * Ad template views that were bound while the cache had no ad for adKey. They wait here until
	 * a load event arrives for the same key.
	 */
	private List<TemplateView> pendingAdViews;
	/**
	 * Selects this adapter's ads in NativeAdCache and filters load events, so adapters with other
	 * keys ignore each other's events.
	 */
	private String adKey;
	/**
	 * Set only by the fragment constructor. It is null for activity-hosted adapters, and the
	 * fragment-specific menu actions then do nothing.
	 */
	protected Fragment fragment;

	/**
	 * Starts loading ads for the key before any row is bound, so the ad rows may find ads ready.
	 * The observer registration made here is removed only in onDetachedFromRecyclerView.
	 */
	public ItemListAdapter(AppCompatActivity activity, List<TitleItem>items, boolean showDetail, boolean showActionButton, boolean selectionMode, ItemClickListener itemClickListener, String key) {
		NativeAdCache.getInstance().loadAds(key);
		this.adKey = key;
		this.items = items;
		this.showDetail = showDetail;
		this.showActionButton = showActionButton;
		this.selectionMode = selectionMode;
		this.activity = activity;
		this.context = activity;
		this.itemClickListener = itemClickListener;
		this.selectedItems = new ArrayList<TitleItem>();
		this.pendingAdViews = new ArrayList<TemplateView>();
		MessageBus.getInstance().addObserver(this);
	}
	
	/**
	 * Same setup as the activity constructor, but the host is a fragment. Because activity stays
	 * null, actions that need a specific activity type cannot run for this adapter.
	 */
	public ItemListAdapter(Fragment fragment, List<TitleItem>items, boolean showDetail, boolean showActionButton, boolean selectionMode, ItemClickListener itemClickListener, String key) {
		NativeAdCache.getInstance().loadAds(key);
		this.adKey = key;
		this.items = items;
		this.showDetail = showDetail;
		this.showActionButton = showActionButton;
		this.selectionMode = selectionMode;
		this.fragment = fragment;
		this.context = fragment.getActivity();
		this.itemClickListener = itemClickListener;
		this.selectedItems = new ArrayList<TitleItem>();
		this.pendingAdViews = new ArrayList<TemplateView>();
		MessageBus.getInstance().addObserver(this);
	}
	
	/**
	 * Gives every waiting ad view an ad, if the cache has one, then redraws. If anything throws before
	 * the clear, the views stay pending and are retried on the next load event for this key.
	 */
	private void loadPendingAds() {
		try {
			for (TemplateView templateView : this.pendingAdViews) {
				// Each waiting view asks for its own ad. Views that get none are still removed
				// from the pending list at the clear below; they only return to it if a later bind
				// again finds no ad.
				NativeAd ad = NativeAdCache.getInstance().takeAd(this.adKey);
				if (ad != null) {
					templateView.setNativeAd(ad);
				}
			}
			
			// The row refresh is requested before the list is cleared. If the refresh throws, the
			// clear is skipped and the views stay pending.
			notifyDataSetChanged();
			this.pendingAdViews.clear();
		} 
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	@SuppressLint("RestrictedApi")
	private void showItemMenu(final int itemPosition, View view, final TitleItem titleItem) {
		try {
			// The popup is built on the application context and anchored to the tapped button.
			PopupMenu popup = new PopupMenu(ApplicationCifrasOffline.getAppContext(), view);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.menu_list_popup, popup.getMenu());
			
			// Fixed entries are shown by their position in menu_list_popup, not by id. Reordering
			// that menu resource changes which actions each row type offers.
			if (titleItem.navType == ListingType.artista) {
				this.hideAllMenuItems(popup);
				popup.getMenu().getItem(0).setVisible(true);
				popup.getMenu().getItem(1).setVisible(true);
				popup.getMenu().getItem(3).setVisible(true);
				popup.getMenu().getItem(10).setVisible(true);
				if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
					popup.getMenu().getItem(3).setVisible(true);
				}
			}
			else if (titleItem.navType == ListingType.artista_extra) {
				this.hideAllMenuItems(popup);
				popup.getMenu().getItem(0).setVisible(true);
				popup.getMenu().getItem(1).setVisible(true);
				popup.getMenu().getItem(3).setVisible(true);
				// a user's own artist can be renamed (renameItem takes only extra rows)
				popup.getMenu().getItem(8).setVisible(true);
			}
			else if (titleItem.navType == ListingType.artista_light) {
				this.hideAllMenuItems(popup);
				popup.getMenu().getItem(0).setVisible(true);
				popup.getMenu().getItem(1).setVisible(true);
				popup.getMenu().getItem(3).setVisible(true);
			}
			else if (titleItem.navType == ListingType.musica) {
				this.hideAllMenuItems(popup);
				popup.getMenu().getItem(0).setVisible(true);
				popup.getMenu().getItem(3).setVisible(true);
				popup.getMenu().getItem(6).setVisible(true);
				popup.getMenu().getItem(7).setVisible(true);
				popup.getMenu().getItem(9).setVisible(true);
				if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
					popup.getMenu().getItem(3).setVisible(true);
				}
				// Appends the "add to repertorio" submenu, whose entries use group 2.
				this.addRepertorioSubmenu(popup);
			}
			else if (titleItem.navType == ListingType.musica_extra) {
				this.hideAllMenuItems(popup);
				popup.getMenu().getItem(0).setVisible(true);
				popup.getMenu().getItem(3).setVisible(true);
				popup.getMenu().getItem(6).setVisible(true);
				popup.getMenu().getItem(7).setVisible(true);
				popup.getMenu().getItem(9).setVisible(true);
				popup.getMenu().getItem(8).setVisible(true);
				this.addRepertorioSubmenu(popup);
			}
			else if (titleItem.navType == ListingType.favorito_artista) {
				this.hideAllMenuItems(popup);
				popup.getMenu().getItem(2).setVisible(true);
			}
			else if (titleItem.navType == ListingType.favorito_artista_extra) {
				this.hideAllMenuItems(popup);
				popup.getMenu().getItem(2).setVisible(true);
			}
			else if (titleItem.navType == ListingType.favorito_musica) {
				this.hideAllMenuItems(popup);
				popup.getMenu().getItem(2).setVisible(true);
				popup.getMenu().getItem(6).setVisible(true);
				popup.getMenu().getItem(7).setVisible(true);
				popup.getMenu().getItem(9).setVisible(true);
				popup.getMenu().getItem(11).setVisible(true);
				this.addRepertorioSubmenu(popup);
			}
			else if (titleItem.navType == ListingType.favorito_musica_extra) {
				this.hideAllMenuItems(popup);
				popup.getMenu().getItem(2).setVisible(true);
				popup.getMenu().getItem(6).setVisible(true);
				popup.getMenu().getItem(7).setVisible(true);
				popup.getMenu().getItem(9).setVisible(true);
				popup.getMenu().getItem(11).setVisible(true);
				this.addRepertorioSubmenu(popup);
			}
			else if (titleItem.navType == ListingType.recente) {
				this.hideAllMenuItems(popup);
				popup.getMenu().getItem(0).setVisible(true);
				popup.getMenu().getItem(3).setVisible(true);
				popup.getMenu().getItem(6).setVisible(true);
				popup.getMenu().getItem(7).setVisible(true);
				popup.getMenu().getItem(9).setVisible(true);
				popup.getMenu().getItem(11).setVisible(true);
				this.addRepertorioSubmenu(popup);
			}
			else if (titleItem.navType == ListingType.recente_extra) {
				this.hideAllMenuItems(popup);
				popup.getMenu().getItem(0).setVisible(true);
				popup.getMenu().getItem(3).setVisible(true);
				popup.getMenu().getItem(6).setVisible(true);
				popup.getMenu().getItem(7).setVisible(true);
				popup.getMenu().getItem(9).setVisible(true);
				popup.getMenu().getItem(11).setVisible(true);
				this.addRepertorioSubmenu(popup);
			}
			else if (titleItem.navType == ListingType.repertorio_musica) {
				this.hideAllMenuItems(popup);
				popup.getMenu().getItem(3).setVisible(true);
				popup.getMenu().getItem(6).setVisible(true);
				popup.getMenu().getItem(11).setVisible(true);
				popup.getMenu().getItem(12).setVisible(true);
				popup.getMenu().getItem(13).setVisible(true);
				if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
					// itemPosition lets the reorder lists skip the row itself.
					addCopyMoveMenus(popup, titleItem.count);
					addReorderMenus(popup, titleItem.count, itemPosition);
				}
				else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
					addCopyMoveMenusLight(popup, titleItem.count);
					addReorderMenusLight(popup, titleItem.count, itemPosition);
				}
			}
			else if (titleItem.navType == ListingType.repertorio_musica_extra) {
				this.hideAllMenuItems(popup);
				popup.getMenu().getItem(3).setVisible(true);
				popup.getMenu().getItem(6).setVisible(true);
				popup.getMenu().getItem(11).setVisible(true);
				popup.getMenu().getItem(12).setVisible(true);
				popup.getMenu().getItem(13).setVisible(true);
				addCopyMoveMenus(popup, titleItem.count);
				addReorderMenus(popup, titleItem.count, itemPosition);
			}
			else if (titleItem.navType == ListingType.musica_download) {
				this.hideAllMenuItems(popup);
				popup.getMenu().getItem(4).setVisible(true);
			}
			else if (titleItem.navType == ListingType.artista_pesquisa) {
				this.hideAllMenuItems(popup);
				popup.getMenu().getItem(0).setVisible(true);
			}
			else if (titleItem.navType == ListingType.artista_extra_pesquisa) {
				this.hideAllMenuItems(popup);
				popup.getMenu().getItem(0).setVisible(true);
			}
			else if (titleItem.navType == ListingType.musica_pesquisa) {
				this.hideAllMenuItems(popup);
				popup.getMenu().getItem(0).setVisible(true);
				popup.getMenu().getItem(6).setVisible(true);
				popup.getMenu().getItem(7).setVisible(true);
				popup.getMenu().getItem(9).setVisible(true);
				popup.getMenu().getItem(11).setVisible(true);
				this.addRepertorioSubmenu(popup);
			}
			else if (titleItem.navType == ListingType.musica_extra_pesquisa) {
				this.hideAllMenuItems(popup);
				popup.getMenu().getItem(0).setVisible(true);
				popup.getMenu().getItem(6).setVisible(true);
				popup.getMenu().getItem(7).setVisible(true);
				popup.getMenu().getItem(9).setVisible(true);
				popup.getMenu().getItem(11).setVisible(true);
				this.addRepertorioSubmenu(popup);
			}
			else {
				this.hideAllMenuItems(popup);
			}
			
			// The listener is attached right after show(). It is still in place before any tap,
			// because taps are handled on the UI thread after this method returns.
			popup.show();

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					try {
						// Stays null for row types that are in neither the nativa list nor the
						// extra list below.
						BaseType navItemKind = null;
						
						// Group 2 holds the repertorio entries from addRepertorioSubmenu. The item
						// id is either the repertorio's database id or -1 for the "new repertorio"
						// entry.
						if (item.getGroupId() == 2) {
							if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
								if (titleItem.navType == ListingType.favorito_musica || titleItem.navType == ListingType.favorito_musica_extra 
										|| titleItem.navType == ListingType.musica_pesquisa
										|| titleItem.navType == ListingType.musica_extra_pesquisa
										|| titleItem.navType == ListingType.musica
										|| titleItem.navType == ListingType.musica_extra
										|| titleItem.navType == ListingType.recente
										|| titleItem.navType == ListingType.recente_extra) {
									Song song = null;
									if (titleItem.navType == ListingType.favorito_musica 
										|| titleItem.navType == ListingType.musica
										|| titleItem.navType == ListingType.musica_pesquisa
										|| titleItem.navType == ListingType.recente) {
										navItemKind = BaseType.nativa;
										// Nativa rows load the song through MusicaDao, and extra
										// rows load it through MusicDao. In both cases count is
										// the song id.
										song = new MusicaDao(context).findById(titleItem.getCount());
									}
									if (titleItem.navType == ListingType.favorito_musica_extra 
										|| titleItem.navType == ListingType.musica_extra
										|| titleItem.navType == ListingType.musica_extra_pesquisa
										|| titleItem.navType == ListingType.recente_extra) {
										navItemKind = BaseType.extra;
										song = new MusicDao(context).findById(titleItem.getCount());
									}
									
									// The -1 entry first creates a repertorio by name and then
									// adds the song to it.
									if (item.getItemId() == -1) {
										showNewRepertorioDialog(song, navItemKind, context, ApplicationCifrasOffline.getFragmentManager());
									}
									else {
										// FULL reads repertorios through RepertorioOrderer, which
										// is stored in a RepertorioDao variable.
										RepertorioDao dao = new RepertorioOrderer(context);
										Repertorio repertorio = dao.findById(item.getItemId());
										addSongToRepertorio(repertorio, song, navItemKind, context, ApplicationCifrasOffline.getFragmentManager());
									}
								}
							}
							else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
								if (titleItem.navType == ListingType.favorito_musica 
										|| titleItem.navType == ListingType.favorito_musica_extra 
										|| titleItem.navType == ListingType.musica_pesquisa
										|| titleItem.navType == ListingType.musica_extra_pesquisa
										|| titleItem.navType == ListingType.musica
										|| titleItem.navType == ListingType.musica_extra
										|| titleItem.navType == ListingType.recente
										|| titleItem.navType == ListingType.recente_extra) {
									// LIGHT passes only the song id and title, and the song is
									// looked up again when it is saved.
									if (item.getItemId() == -1) {
										showNewRepertorioDialogLight(titleItem.getCount(), titleItem.getTitle(), context, ApplicationCifrasOffline.getFragmentManager());
									}
									else {
										RepertorioDao dao = new RepertorioDao(context);
										Repertorio repertorio = dao.findById(item.getItemId());
										addSongToRepertorioLight(repertorio, titleItem.getCount(), titleItem.getTitle(), context, ApplicationCifrasOffline.getFragmentManager());
									}
								}
							}
						}
						else if (item.getGroupId() == 11 || item.getGroupId() == 13) {
							
							// Groups 11 and 13 are added only for repertorio_musica rows, so the
							// host is expected to be ActionBarRepertorio. The menu item id is the
							// target song entry's id, and indexOfMusicaById turns it into a list
							// index.
							ActionBarRepertorio actionBarRepertorio = (ActionBarRepertorio) activity;
							int newPosition = actionBarRepertorio.indexOfMusicaById(item.getItemId());
							
							// "move after" places the song one position past the target
							if (item.getGroupId() == 13) {
								newPosition++;
							}
							
							if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
								// The song to move is taken from the activity's own list at this
								// row's position. The adapter rows must therefore match
								// getFullMusicas() or getLightMusicas() one to one.
								actionBarRepertorio.reorderFullMusica(actionBarRepertorio.getFullMusicas().get(itemPosition), newPosition);
							}
							else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
								actionBarRepertorio.reorderLightMusica(actionBarRepertorio.getLightMusicas().get(itemPosition), newPosition);
							}
						}
						else if (item.getGroupId() == 15) {
							ActionBarRepertorio actionBarRepertorio = (ActionBarRepertorio) activity;
							if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
								actionBarRepertorio.addFullMusicaToRepertorio(actionBarRepertorio.getFullMusicas().get(itemPosition), item.getItemId());
							}
							else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
								actionBarRepertorio.addLightMusicaToRepertorio(actionBarRepertorio.getLightMusicas().get(itemPosition), item.getItemId());
							}
						}
						else if (item.getGroupId() == 17) {
							ActionBarRepertorio actionBarRepertorio = (ActionBarRepertorio) activity;
							if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
								actionBarRepertorio.moveFullMusicaToRepertorio(actionBarRepertorio.getFullMusicas().get(itemPosition), item.getItemId());
							}
							else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
								actionBarRepertorio.moveLightMusicaToRepertorio(actionBarRepertorio.getLightMusicas().get(itemPosition), item.getItemId());
							}
						}
						else {
							// The fixed entries from menu_list_popup are matched by resource id.
							// An entry whose host type does not match does nothing.
							int itemId = item.getItemId();
							if (itemId == R.id.menu_favoritos) {
								// Browse rows favourite through NavegacaoFragment, search rows
								// through ActionBarPesquisa, and recent rows through
								// SetlistFragment, each by row position.
								if (titleItem.navType == ListingType.artista
										|| titleItem.navType == ListingType.artista_extra
										|| titleItem.navType == ListingType.musica
										|| titleItem.navType == ListingType.musica_extra) {
									if (fragment instanceof NavegacaoFragment) {
										((NavegacaoFragment) fragment).addFavorite(itemPosition);
									}
								}
								else if (titleItem.navType == ListingType.artista_pesquisa
										|| titleItem.navType == ListingType.artista_extra_pesquisa
										|| titleItem.navType == ListingType.musica_pesquisa
										|| titleItem.navType == ListingType.musica_extra_pesquisa) {
									if (activity instanceof ActionBarPesquisa) {
										((ActionBarPesquisa) activity).favoriteItem(itemPosition);
									}
								}
								else if (titleItem.navType == ListingType.recente
										|| titleItem.navType == ListingType.recente_extra) {
									if (fragment instanceof SetlistFragment) {
										((SetlistFragment)fragment).addSongFavorite(itemPosition);
									}
								}
							}
							else if (itemId == R.id.menu_baixar_todas) {
								downloadAllSongs();
							}
							else if (itemId == R.id.menu_baixar_musica) {
								// the screens' song lists hold no ad places
								downloadSong(itemPosition - Collections.frequency(items.subList(0, itemPosition), null));
							}
							else if (itemId == R.id.menu_compartilhar) {
								if (titleItem.navType == ListingType.musica 
										|| titleItem.navType == ListingType.musica_pesquisa 
										|| titleItem.navType == ListingType.favorito_musica
										|| titleItem.navType == ListingType.recente) {
									navItemKind = BaseType.nativa;
								}
								if (titleItem.navType == ListingType.musica_extra 
										|| titleItem.navType == ListingType.musica_extra_pesquisa 
										|| titleItem.navType == ListingType.favorito_musica_extra
										|| titleItem.navType == ListingType.recente_extra) {
									navItemKind = BaseType.extra;
								}
								if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
									AppUtils.shareChordSheet(titleItem.getCount(), navItemKind, context);
								}
								else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
									AppUtils.shareSong(titleItem.getCount(), context);
								}
							}
							else if (itemId == R.id.menu_atualizar_musicas) {
								// Passes the row's count value, not its position, as the first
								// argument.
								refreshFragmentList(titleItem.getCount(), titleItem.navType, false);
							}
							else if (itemId == R.id.menu_editar_cifra) {
								// fragment and activity are set by different constructors, so at
								// most one of those two paths can run here.
								if (fragment != null && fragment instanceof ChordEditor)
									((ChordEditor)fragment).editChord(itemPosition);
								if (listActivity != null && listActivity instanceof ChordEditor) 
									((ChordEditor)listActivity).editChord(itemPosition);
								if (activity != null) {
									if (activity instanceof ActionBarPesquisa) 
										 ((ActionBarPesquisa)activity).editChord(itemPosition);
									else if (activity instanceof ActionBarRepertorio)
										 ((ActionBarRepertorio)activity).editChord(itemPosition);
								}
							}
							else if (itemId == R.id.menu_exibir_artista) {
								if (fragment != null && fragment instanceof SetlistFragment) {
									((SetlistFragment)fragment).openArtistSongs(itemPosition);
								}
								if (activity != null) {
									if (activity instanceof ActionBarRepertorio) {
										((ActionBarRepertorio)activity).openSelectedItem(itemPosition);
									}
									else if (activity instanceof ActionBarPesquisa) {
										((ActionBarPesquisa) activity).loadSongArtist(itemPosition);
									}
								}
							}
							else if (itemId == R.id.menu_excluir) {
								// Repertorio screens delete by position through their own dialog.
								// NavegacaoFragment shows its delete dialog. SetlistFragment
								// removes only recent rows.
								if (activity != null && activity instanceof ActionBarRepertorio) {
									((ActionBarRepertorio)activity).showDeleteMusicaDialog(itemPosition);
								}
								if (fragment != null) {
									if (fragment instanceof NavegacaoFragment) {
										NavegacaoFragment navegacaoFragment = (NavegacaoFragment)fragment;
										navegacaoFragment.showDeleteDialog(itemPosition);
									}
									else if (fragment instanceof SetlistFragment) {
										if (titleItem.navType == ListingType.recente || titleItem.navType == ListingType.recente_extra) {
											((SetlistFragment)fragment).removeRecentSong(itemPosition);
										}
									}
								}
							}
							else if (itemId == R.id.menu_excluir_favorito) {
								((SetlistFragment)fragment).removeFavorite(itemPosition);
							}
							else if (itemId == R.id.menu_renomear) {
								if (fragment != null && fragment instanceof NavegacaoFragment) {
									((NavegacaoFragment)fragment).renameItem(itemPosition);
								}
							}
							else if (itemId == R.id.menu_favoritar_artista) {
								// The artist is favourited through whichever host lists that row
								// type. The musica and recent branches cast fragment directly,
								// without an instanceof check.
								if (titleItem.navType == ListingType.musica_pesquisa || titleItem.navType == ListingType.musica_extra_pesquisa) {
									if (activity instanceof ActionBarPesquisa) {
										((ActionBarPesquisa) activity).favoriteArtistItem(itemPosition);
									}
								}
								else if (titleItem.navType == ListingType.musica || titleItem.navType == ListingType.musica_extra) {
									((NavegacaoFragment)fragment).addFavoriteArtist(itemPosition);
								}
								else if (titleItem.navType == ListingType.recente
										|| titleItem.navType == ListingType.recente_extra
										|| titleItem.navType == ListingType.favorito_musica
										|| titleItem.navType == ListingType.favorito_musica_extra) {
									((SetlistFragment)fragment).addArtistFavorite(itemPosition);
								}
							}
							else if (itemId == R.id.menu_alterar_genero) {
								if (fragment != null && fragment instanceof NavegacaoFragment) {
									((NavegacaoFragment)fragment).changeGenero(itemPosition);
								}
							}
							else if (itemId == R.id.menu_ordenar_musicas) {
								if (activity != null && activity instanceof ActionBarRepertorio) {
									((ActionBarRepertorio)activity).reloadFullMusicas();
								}
							}
							else if (itemId == R.id.menu_ordenar_artistas_musicas) {
								if (activity != null && activity instanceof ActionBarRepertorio) {
									((ActionBarRepertorio)activity).reloadLightMusicas();
								}
							}
						}
						// Every path consumes the click, including the one where the action throws
						// and is logged.
						return true;
					}
					catch (Exception e) {
						log.error(e.getMessage(), e);
						return true;
					}
				}
			});
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Adds a submenu in group 1 whose entries use group 2. The first entry has id -1 and order 0.
	 * Each repertorio follows with its id and order i+1, so the listing order is kept. For
	 * example, repertorios [X, Y] give entries "new" (order 0), X (order 1) and Y (order 2). If
	 * the edition is neither FULL nor LIGHT, no submenu is added.
	 */
	private void addRepertorioSubmenu(PopupMenu popup) {
		try {
			if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
				// FULL lists repertorios through RepertorioOrderer, while LIGHT below uses the
				// plain RepertorioDao.
				RepertorioDao dao = new RepertorioOrderer(context);
				List<Repertorio> repertorios = dao.listAll();
				
				SubMenu subMenu = popup.getMenu().addSubMenu(1, 0, 0, context.getString(R.string.incluir_repertorio));
				subMenu.add(2, -1, 0, context.getString(R.string.novo_repertorio));
				
				if (repertorios.size() > 0) {
					for (int i = 0; i < repertorios.size(); i++) {
						subMenu.add(2, repertorios.get(i).getId(), i + 1, repertorios.get(i).getName());
					}
				}
			}
			else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
				RepertorioDao dao = new RepertorioDao(context);
				List<Repertorio> repertorios = dao.listAll();
				
				SubMenu subMenu = popup.getMenu().addSubMenu(1, 0, 0, context.getString(R.string.incluir_repertorio));
				subMenu.add(2, -1, 0, context.getString(R.string.novo_repertorio));
				
				if (repertorios.size() > 0) {
					for (int i = 0; i < repertorios.size(); i++) {
						subMenu.add(2, repertorios.get(i).getId(), i + 1, repertorios.get(i).getName());
					}
				}
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * itemId is the song entry's id. The entry's repertorio is loaded and every other repertorio
	 * is offered twice: in a copy submenu (group 14, entries in group 15) and in a move submenu
	 * (group 16, entries in group 17). Each entry's id is the target repertorio's id. For example,
	 * with repertorios [A, B, C] and the song in B, both submenus list A with order 1 and C with
	 * order 3.
	 */
	private void addCopyMoveMenus(PopupMenu popup, Integer itemId) {
		String[] menus = {ApplicationCifrasOffline.getAppContext().getString(R.string.menu_copiar_musica_repertorio), 
				ApplicationCifrasOffline.getAppContext().getString(R.string.menu_mover_musica_repertorio)};
		
		try {
			RepertorioRepository repertorioRepository = new RepertorioRepository(ApplicationCifrasOffline.getAppContext());
			RepertorioOrderer orderer = new RepertorioOrderer(ApplicationCifrasOffline.getAppContext());
			List<Repertorio> repertoriosList = orderer.listAll();
			SetlistSong itemAtual = repertorioRepository.loadItem(itemId);
			// With one repertorio or none, there is no other target, so neither submenu is added.
			if (repertoriosList.size() <= 1) {
				//nao realizar nada se possuir somente o repertorio atual
			}
			else {
				SubMenu copyMenu = popup.getMenu().addSubMenu(14, 1, 0, menus[0]);
				for (int i = 0; i < repertoriosList.size(); i++) {
					// The current repertorio is excluded by case-insensitive name, not by id. Any
					// repertorio whose name matches it this way is also left out.
					if (repertoriosList.get(i).getName().equalsIgnoreCase(itemAtual.getRepertorio().getName())) {
						continue;
					}
					copyMenu.add(15, repertoriosList.get(i).getId(), i + 1, repertoriosList.get(i).getName());
				}

				SubMenu movetMenu = popup.getMenu().addSubMenu(16, 1, 0, menus[1]);
				for (int i = 0; i < repertoriosList.size(); i++) {
					if (repertoriosList.get(i).getName().equalsIgnoreCase(itemAtual.getRepertorio().getName())) {
						continue;
					}
					movetMenu.add(17, repertoriosList.get(i).getId(), i + 1, repertoriosList.get(i).getName());
				}
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * The LIGHT counterpart of addCopyMoveMenus. It reads the entry through RepertorioMusicaDao
	 * and the repertorios through RepertorioDao, and builds the same groups and ids.
	 */
	private void addCopyMoveMenusLight(PopupMenu popup, Integer itemId) {
		String[] menus = {ApplicationCifrasOffline.getAppContext().getString(R.string.menu_copiar_musica_repertorio), 
				ApplicationCifrasOffline.getAppContext().getString(R.string.menu_mover_musica_repertorio)};
		
		try {
			RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(ApplicationCifrasOffline.getAppContext());
			RepertorioDao repertorioDao = new RepertorioDao(ApplicationCifrasOffline.getAppContext());
			List<Repertorio> repertoriosList = repertorioDao.listAll();
			RepertorioMusica itemAtual = repertorioMusicaDao.findById(itemId);
			if (repertoriosList.size() <= 1) {
				//nao realizar nada se possuir somente o repertorio atual
			}
			else {
				SubMenu copyMenu = popup.getMenu().addSubMenu(14, 1, 0, menus[0]);
				for (int i = 0; i < repertoriosList.size(); i++) {
					if (repertoriosList.get(i).getName().equalsIgnoreCase(itemAtual.getRepertorio().getName())) {
						continue;
					}
					copyMenu.add(15, repertoriosList.get(i).getId(), i + 1, repertoriosList.get(i).getName());
				}

				SubMenu movetMenu = popup.getMenu().addSubMenu(16, 1, 0, menus[1]);
				for (int i = 0; i < repertoriosList.size(); i++) {
					if (repertoriosList.get(i).getName().equalsIgnoreCase(itemAtual.getRepertorio().getName())) {
						continue;
					}
					movetMenu.add(17, repertoriosList.get(i).getId(), i + 1, repertoriosList.get(i).getName());
				}
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Lists every song in the same repertorio as this entry, twice: under "move before" (submenu
	 * group 10, entries group 11) and under "move after" (submenu group 12, entries group 13).
	 * Each label has a 1-based position and the song name. Each entry id is the song entry's id.
	 * The row at itemPosition is skipped, which assumes the adapter position equals its index in
	 * listByRepertorio. For example, with four songs and the row at position 1, the entries are
	 * labelled 1, 3 and 4.
	 */
	private void addReorderMenus(PopupMenu popup, Integer itemId, int itemPosition) {
		String[] menus = {ApplicationCifrasOffline.getAppContext().getString(R.string.excluir), 
						ApplicationCifrasOffline.getAppContext().getString(R.string.mover_antes_de), 
						ApplicationCifrasOffline.getAppContext().getString(R.string.mover_depois_de)};
		
		try {
			RepertorioRepository repertorioRepository = new RepertorioRepository(ApplicationCifrasOffline.getAppContext());
			SetlistSong itemAtual = repertorioRepository.loadItem(itemId);
			List<SetlistSong> list = repertorioRepository.listByRepertorio(itemAtual.getRepertorio());
			
			// A repertorio holding only this song gets no reorder submenus.
			if (list.size() <= 1) {
				//nao realizar nada se possuir somente o item atual
				return;
			}
			
			SubMenu subMenu = popup.getMenu().addSubMenu(10, 1, 0, menus[1]);
			if (list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					if (i == itemPosition) {
						continue;
					}
					subMenu.add(11, list.get(i).getId(), i + 1, (i+1) + " - " + list.get(i).getSong().getName());
				}
			}
			
			SubMenu subMenu2 = popup.getMenu().addSubMenu(12, 1, 0, menus[2]);
			if (list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					if (i == itemPosition) {
						continue;
					}
					subMenu2.add(13, list.get(i).getId(), i + 1, (i+1) + " - " + list.get(i).getSong().getName());
				}
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * The LIGHT counterpart of addReorderMenus. It reads the song list through RepertorioMusicaDao
	 * and uses the same groups, ids and labels.
	 */
	private void addReorderMenusLight(PopupMenu popup, Integer itemId, int itemPosition) {
		String[] menus = {ApplicationCifrasOffline.getAppContext().getString(R.string.excluir), 
						ApplicationCifrasOffline.getAppContext().getString(R.string.mover_antes_de), 
						ApplicationCifrasOffline.getAppContext().getString(R.string.mover_depois_de)};
		
		try {
			RepertorioMusicaDao repertorioRepository = new RepertorioMusicaDao(ApplicationCifrasOffline.getAppContext());
			RepertorioMusica itemAtual = repertorioRepository.findById(itemId);
			List<RepertorioMusica> list = repertorioRepository.listByRepertorio(itemAtual.getRepertorio());
			
			if (list.size() <= 1) {
				//nao realizar nada se possuir somente o item atual
				return;
			}
			
			SubMenu subMenu = popup.getMenu().addSubMenu(10, 1, 0, menus[1]);
			if (list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					if (i == itemPosition) {
						continue;
					}
					subMenu.add(11, list.get(i).getId(), i + 1, (i+1) + " - " + list.get(i).getSong().getName());
				}
			}
			
			SubMenu subMenu2 = popup.getMenu().addSubMenu(12, 1, 0, menus[2]);
			if (list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					if (i == itemPosition) {
						continue;
					}
					subMenu2.add(13, list.get(i).getId(), i + 1, (i+1) + " - " + list.get(i).getSong().getName());
				}
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Hides the fixed entries at indexes 0 to 13. The menu must have at least 14 entries;
	 * otherwise the first missing index throws and the exception is only logged.
	 */
	private void hideAllMenuItems(PopupMenu popupMenu) {
		try {
			popupMenu.getMenu().getItem(0).setVisible(false);
			popupMenu.getMenu().getItem(1).setVisible(false);
			popupMenu.getMenu().getItem(2).setVisible(false);
			popupMenu.getMenu().getItem(3).setVisible(false);
			popupMenu.getMenu().getItem(4).setVisible(false);
			popupMenu.getMenu().getItem(5).setVisible(false);
			popupMenu.getMenu().getItem(6).setVisible(false);
			popupMenu.getMenu().getItem(7).setVisible(false);
			popupMenu.getMenu().getItem(8).setVisible(false);
			popupMenu.getMenu().getItem(9).setVisible(false);
			popupMenu.getMenu().getItem(10).setVisible(false);
			popupMenu.getMenu().getItem(11).setVisible(false);
			popupMenu.getMenu().getItem(12).setVisible(false);
			popupMenu.getMenu().getItem(13).setVisible(false);
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Free-plan users whose subscription was not recently verified are first checked against the
	 * repertorio song limit, and a subscription dialog is shown instead if the limit is reached.
	 * The new entry's order is the repertorio's current count, so it is appended at the end: a
	 * repertorio with 3 songs gives order 3, the fourth slot counting from 0. An existing
	 * identical entry is reported and not inserted again.
	 */
	protected void addSongToRepertorio(Repertorio rep, Song song, BaseType navItemKind, Context context, FragmentManager fragmentManager) {
		try {
			if (!SubscriptionManager.getInstance().isRecentlyVerified() 
					&& AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
				if (!AppUtils.canAddSongToRepertory(rep, context)) {
					AssinaturaDialog.mostrar(context.getString(R.string.mensagem_limite_funcionalidade_atingido), false, DialogType.mensagem_limite_funcionalidade, fragmentManager);
					return;
				}
			}
			
			RepertorioRepository repertorioRepository = new RepertorioRepository(context);
			int order = repertorioRepository.countByRepertorio(rep);
			SetlistSong item = new SetlistSong(null, rep, song, navItemKind, order);
			if (repertorioRepository.exists(item)) {
				AppUtils.showToast(String.format(context.getString(R.string.existe_musica_repertorio), song.getName(), rep.getName()), context);
				return;
			}
			repertorioRepository.insert(item);
			AppUtils.showToast(String.format(context.getString(R.string.adicionada_musica_repertorio), song.getName(), rep.getName()), context);
		}
		catch (Exception e) {
			// Any failure in the check, lookup or insert is logged and reported with a single
			// generic toast.
			log.error(e.getMessage(), e);
			AppUtils.showToast(context.getString(R.string.problema_adicionar_musica_repertorio), context);
		}
	}
	
	/**
	 * The LIGHT counterpart of addSongToRepertorio. It loads the song by id through MusicaDao,
	 * counts entries with sizeOfRepertorio, and names the song in toasts by the row's title.
	 */
	protected void addSongToRepertorioLight(Repertorio rep, Integer songId, String songTitle, Context context, FragmentManager fragmentManager) {
		try {
			if (!SubscriptionManager.getInstance().isRecentlyVerified() 
					&& AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
				if (!AppUtils.canAddSongToRepertory(rep, context)) {
					AssinaturaDialog.mostrar(context.getString(R.string.mensagem_limite_funcionalidade_atingido), false, DialogType.mensagem_limite_funcionalidade, fragmentManager);
					return;
				}
			}
			
			RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(context);
			int order = repertorioMusicaDao.sizeOfRepertorio(rep);
			MusicaDao musicaDao = new MusicaDao(context);
			RepertorioMusica item = new RepertorioMusica(null, rep, musicaDao.findById(songId), order);
			if (repertorioMusicaDao.exists(item)) {
				AppUtils.showToast(String.format(context.getString(R.string.existe_musica_repertorio), songTitle, rep.getName()), context);
				return;
			}
			repertorioMusicaDao.insert(item);
			AppUtils.showToast(String.format(context.getString(R.string.adicionada_musica_repertorio), songTitle, rep.getName()), context);
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
			AppUtils.showToast(context.getString(R.string.problema_adicionar_musica_repertorio), context);
		}
	}
	
	/**
	 * Only a NavegacaoFragment host can refresh. Any other host makes the cast throw, and the
	 * exception is only logged.
	 */
	protected void refreshFragmentList(int itemPosition, ListingType listType, boolean comOrdenadorPasta) {
		try {
			NavegacaoFragment listFragment = (NavegacaoFragment)fragment;
			listFragment.updateArtist(itemPosition, listType, comOrdenadorPasta);
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Only ActionBarDownload and ActionBarArtista hosts download songs; any other host ignores the
	 * call.
	 */
	protected void downloadSong(int position) {
		if (activity instanceof ActionBarDownload) {
			((ActionBarDownload) activity).downloadSong(position);
		}
		else if (activity instanceof ActionBarArtista) {
			((ActionBarArtista) activity).downloadSong(position);
		}
	}

	@Override
	public int getItemCount() {
		try {
			return this.items.size();
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
			return -1;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// null entries are ad slots; the last one uses the larger ad layout
		if (items.get(position) == null && this.items.size() -1 == position) {
			return 2;
		}
		else if (items.get(position) == null) {
			return 1; 
		}
		else {
			return 3; 
		}
	}

	/**
	 * Asks for a repertorio name in a dialog that cannot be dismissed by tapping outside it.
	 * Free-plan users whose subscription was not recently verified are first checked against the
	 * repertorio limit. A blank name or a name already in use shows a toast and reopens the
	 * dialog, which runs the limit check again. A new name creates the repertorio, signals a
	 * refresh, and adds the song at order 0.
	 */
	protected void showNewRepertorioDialog(final Song song, final BaseType navItemKind, final Context context, final FragmentManager fragmentManager) {
		try {
			if (!SubscriptionManager.getInstance().isRecentlyVerified() 
					&& AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
				if (!AppUtils.canAddRepertory(context)) {
					AssinaturaDialog.mostrar(context.getString(R.string.mensagem_limite_funcionalidade_atingido), false, DialogType.mensagem_limite_funcionalidade, fragmentManager);
					return;
				}
			}
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setTitle(context.getString(R.string.digitar_nome));
			alertDialog.setCancelable(false);
			final EditText input = new EditText(context);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			alertDialog.setView(input);
			alertDialog.setPositiveButton(context.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								RepertorioDao dao = new RepertorioOrderer(context);
								String textoDigitado = input.getText().toString();
								// The name is trimmed only for this check, so a name made of
								// spaces counts as blank. A non-blank name is stored as typed.
								if (textoDigitado.trim().equals("")) {
									AppUtils.showToast(context.getString(R.string.digitar_nome_repertorio), context);
									dialog.cancel();
									showNewRepertorioDialog(song, navItemKind, context, fragmentManager);
								}
								else if (!dao.exists(textoDigitado.toUpperCase())) {
									Repertorio rep = new Repertorio();
									rep.setName(textoDigitado);
									dao.insert(rep);
									
									// Tells ValueNotifier listeners to reload their repertorio
									// lists, now that a new one exists.
									ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_repertorio);
									AppUtils.showToast(String.format(context.getString(R.string.repertorio_criado), textoDigitado), context);
									
									// The song is inserted in its own try block. If this insert
									// fails, the repertorio created above stays, and only the song
									// toast changes.
									try {
										RepertorioRepository repertorioRepository = new RepertorioRepository(context);
										// Order 0, because a new repertorio starts empty.
										SetlistSong item = new SetlistSong(null, rep, song, navItemKind, 0);
										repertorioRepository.insert(item);
										AppUtils.showToast(String.format(context.getString(R.string.musica_adicionada_repertorio), song.getName(), textoDigitado), context);
									}
									catch (Exception e) {
										log.error(e.getMessage(), e);
										AppUtils.showToast(context.getString(R.string.problema_adicionar_musica_repertorio), context);
									}
								}
								else {
									AppUtils.showToast(String.format(context.getString(R.string.repertorio_existente), textoDigitado), context);
									
									dialog.cancel();
									showNewRepertorioDialog(song, navItemKind, context, fragmentManager);
								}
							}
							catch (Exception e) {
								log.error(e.getMessage(), e);
								AppUtils.showToast(context.getString(R.string.problema_salvar_novo_repertorio), context);
							}
						}
					});

			alertDialog.setNegativeButton(context.getString(R.string.cancelar),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			alertDialog.show();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * The LIGHT counterpart of showNewRepertorioDialog. It uses RepertorioDao, loads the song
	 * through MusicaDao, and shows the row's title in toasts.
	 */
	protected void showNewRepertorioDialogLight(final Integer songId, final String songTitle, final Context context, final FragmentManager fragmentManager) {
		try {
			if (!SubscriptionManager.getInstance().isRecentlyVerified() 
					&& AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
				if (!AppUtils.canAddRepertory(context)) {
					AssinaturaDialog.mostrar(context.getString(R.string.mensagem_limite_funcionalidade_atingido), false, DialogType.mensagem_limite_funcionalidade, fragmentManager);
					return;
				}
			}
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setTitle(context.getString(R.string.digitar_nome));
			alertDialog.setCancelable(false);
			final EditText input = new EditText(context);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			alertDialog.setView(input);
			alertDialog.setPositiveButton(context.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								RepertorioDao dao = new RepertorioDao(context);
								String textoDigitado = input.getText().toString();
								if (textoDigitado.trim().equals("")) {
									AppUtils.showToast(context.getString(R.string.digitar_nome_repertorio), context);
									dialog.cancel();
									showNewRepertorioDialogLight(songId, songTitle, context, fragmentManager);
								}
								else if (!dao.exists(textoDigitado.toUpperCase())) {
									Repertorio rep = new Repertorio();
									rep.setName(textoDigitado);
									dao.insert(rep);
									
									ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_repertorio);
									AppUtils.showToast(String.format(context.getString(R.string.repertorio_criado), textoDigitado), context);
									
									try {
										RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(context);
										MusicaDao musicaDao = new MusicaDao(context);
										RepertorioMusica item = new RepertorioMusica(null, rep, musicaDao.findById(songId), 0);
										repertorioMusicaDao.insert(item);
										AppUtils.showToast(String.format(context.getString(R.string.musica_adicionada_repertorio), songTitle, textoDigitado), context);
									}
									catch (Exception e) {
										log.error(e.getMessage(), e);
										AppUtils.showToast(context.getString(R.string.problema_adicionar_musica_repertorio), context);
									}
								}
								else {
									AppUtils.showToast(String.format(context.getString(R.string.repertorio_existente), textoDigitado), context);
									
									dialog.cancel();
									showNewRepertorioDialogLight(songId, songTitle, context, fragmentManager);
								}
							}
							catch (Exception e) {
								log.error(e.getMessage(), e);
								AppUtils.showToast(context.getString(R.string.problema_salvar_novo_repertorio), context);
							}
						}
					});

			alertDialog.setNegativeButton(context.getString(R.string.cancelar),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			alertDialog.show();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Only ActionBarDownload and ActionBarArtista hosts handle this; any other host ignores it.
	 */
	protected void downloadAllSongs() {
		if (activity instanceof ActionBarDownload) {
			((ActionBarDownload) activity).downloadAllSongs();
		}
		else if (activity instanceof ActionBarArtista) {
			((ActionBarArtista) activity).downloadAllSongs();
		}
	}

	/**
	 * Returns null both for an ad slot and for a position that makes get() throw, so callers
	 * cannot tell the two apart.
	 */
	public TitleItem getItem(int position) {
		try
		{
			return this.items.get(position);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns the live list, so changes made by the caller also change what the adapter shows.
	 */
	public List<TitleItem> getItems() {
		return this.items;
	}
	
	/**
	 * Returns the live selection list. setSelectionMode(false) replaces it with a new list, so a
	 * reference taken earlier stops tracking later changes.
	 */
	public List<TitleItem> getSelectedItems() {
		return selectedItems;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
    	// Type 3 rows get text, icons and click handling. The other types are ad rows, which ask
    	// the cache for an ad each time they are bound.
    	try {
    		if (getItemViewType(position) == 3) {
    			final TitleItem item = items.get(position);
    			final ItemViewHolder viewHolder = (ItemViewHolder) holder;
    			// Records the bound position. The action button uses it to pick which TitleItem
    			// the popup acts on.
    			viewHolder.setPosition(position);
    			viewHolder.getTitleView().setText(item.getTitle());
    			viewHolder.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    			viewHolder.getDetailView().setText(item.getSubtitle());
    			viewHolder.getDetailView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    			if (this.selectionMode) {
    				viewHolder.getActionButton().setVisibility(View.GONE);
    				// In selection mode a tap on the row does not open it; only the checkbox
    				// responds.
    				viewHolder.getRootView().setOnClickListener(null);
    				viewHolder.getCheckBox().setVisibility(View.VISIBLE);
    				// The old listener is removed before setChecked. Otherwise a recycled holder's
    				// listener would add or remove the item it was bound to before.
    				viewHolder.getCheckBox().setOnCheckedChangeListener(null);
    				if (selectedItems.contains(item)) {
    					viewHolder.getCheckBox().setChecked(true);
    				}
    				else {
    					viewHolder.getCheckBox().setChecked(false);
    				}
    				viewHolder.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							try {
								if (isChecked) {
									selectedItems.add(item);
								}
								else {
									selectedItems.remove(item);
								}
							}
							catch (Exception e) {
								log.error(e.getMessage(), e);
							}
						}
					});
    			}
				else {
					viewHolder.getActionButton().setVisibility(View.VISIBLE);
					viewHolder.getCheckBox().setVisibility(View.GONE);
					viewHolder.getRootView().setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The position is read when the tap happens, so it stays correct after
							// inserts or removals that did not rebind this row.
							itemClickListener.onItemClick(v, viewHolder.getAdapterPosition());
						}
					});
				}
    			
        		if (item.navType == ListingType.artista) {
					viewHolder.getTypeView().setText(ApplicationCifrasOffline.getAppContext().getString(R.string.navegacao_artista));
        		}
        		else if (item.navType == ListingType.artista_extra) {
					viewHolder.getTypeView().setText(ApplicationCifrasOffline.getAppContext().getString(R.string.navegacao_artista_extra));
        		}
        		else if (item.navType == ListingType.musica) {
					viewHolder.getTypeView().setText(ApplicationCifrasOffline.getAppContext().getString(R.string.navegacao_musica));
        		}
        		else if (item.navType == ListingType.musica_extra) {
					viewHolder.getTypeView().setText(ApplicationCifrasOffline.getAppContext().getString(R.string.navegacao_musica_extra));
        		}
        		else if (item.navType == ListingType.pasta) {
					viewHolder.getTypeView().setText(ApplicationCifrasOffline.getAppContext().getString(R.string.navegacao_pasta));
        		}
        		else if (item.navType == ListingType.favorito_artista) {
					viewHolder.getTypeView().setText(ApplicationCifrasOffline.getAppContext().getString(R.string.navegacao_favorito_artista));
        		}	
        		else if (item.navType == ListingType.favorito_artista_extra) {
					viewHolder.getTypeView().setText(ApplicationCifrasOffline.getAppContext().getString(R.string.navegacao_favorito_artista_extra));
        		}	
        		else if (item.navType == ListingType.favorito_musica) {
					viewHolder.getTypeView().setText(ApplicationCifrasOffline.getAppContext().getString(R.string.navegacao_favorito_musica));
        		}
        		else if (item.navType == ListingType.favorito_musica_extra) {
					viewHolder.getTypeView().setText(ApplicationCifrasOffline.getAppContext().getString(R.string.navegacao_favorito_musica_extra));
        		}
        		else if (item.navType == ListingType.repertorio_musica) {
					viewHolder.getTypeView().setText(ApplicationCifrasOffline.getAppContext().getString(R.string.navegacao_repertorio_musica));
        		}
        		else if (item.navType == ListingType.repertorio_musica_extra) {
					viewHolder.getTypeView().setText(ApplicationCifrasOffline.getAppContext().getString(R.string.navegacao_repertorio_musica_extra));
        		}
        		else if (item.navType == ListingType.repertorio) {
					viewHolder.getTypeView().setText(ApplicationCifrasOffline.getAppContext().getString(R.string.navegacao_repertorio));
        		}
        		else if (item.navType == ListingType.artista_pesquisa) {
					viewHolder.getTypeView().setText(ApplicationCifrasOffline.getAppContext().getString(R.string.navegacao_artista_pesquisa));
        		}
        		else if (item.navType == ListingType.musica_pesquisa) {
					viewHolder.getTypeView().setText(ApplicationCifrasOffline.getAppContext().getString(R.string.navegacao_musica_pesquisa));
        		}
        		else if (item.navType == ListingType.artista_extra_pesquisa) {
					viewHolder.getTypeView().setText(ApplicationCifrasOffline.getAppContext().getString(R.string.navegacao_artista_extra_pesquisa));
        		}
        		else if (item.navType == ListingType.musica_extra_pesquisa) {
					viewHolder.getTypeView().setText(ApplicationCifrasOffline.getAppContext().getString(R.string.navegacao_musica_extra_pesquisa_extra));
        		}
        		else if (item.navType == ListingType.genero) {
					viewHolder.getTypeView().setText(ApplicationCifrasOffline.getAppContext().getString(R.string.navegacao_genero));
        		}
        		else if (item.navType == ListingType.recente) {
					viewHolder.getTypeView().setText(ApplicationCifrasOffline.getAppContext().getString(R.string.navegacao_recente));
        		}
        		else if (item.navType == ListingType.recente_extra) {
					viewHolder.getTypeView().setText(ApplicationCifrasOffline.getAppContext().getString(R.string.navegacao_recente_extra));
        		}
        		// Stores the record id (count) as text in the row.
        		viewHolder.getIdView().setText(String.valueOf(item.count));
        		viewHolder.getImageView().setImageResource(icons[item.index]);
				
				// With details shown, the title's top margin is set to 0 and the detail line is
				// made visible.
				if (this.showDetail) {
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.getTitleView().getLayoutParams();
					layoutParams.topMargin = 0;
					viewHolder.getTitleView().setLayoutParams(layoutParams);
	        		viewHolder.getDetailView().setVisibility(View.VISIBLE);
				}
				else {
					viewHolder.getDetailView().setVisibility(View.GONE);
				}
				
				// This runs after the selection-mode branch, so this flag sets the action button's
				// final visibility in both modes.
				if (this.showActionButton) {
					viewHolder.getActionButton().setVisibility(View.VISIBLE);
				}
				else {
					viewHolder.getActionButton().setVisibility(View.GONE);
				}
    		}
    		else {
    			NativeAd ad = NativeAdCache.getInstance().takeAd(adKey);
    			// The template is given default styles on every bind.
    			NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
    			TemplateView templateView = ((AdViewHolder)holder).getTemplateView();
    			templateView.setStyles(styles);
    			// The view is removed from the pending list first, so a recycled view is never
    			// listed twice. A view that now gets an ad also drops out of the pending list.
    			pendingAdViews.remove(templateView);
                if (ad != null) {
                	templateView.setNativeAd(ad);
            	}
            	else {
            		// filled in once the ads for this key finish loading
            		pendingAdViews.add(templateView);
            	}
    		}
    	}
    	catch (Exception e) {
        	log.error(e.getMessage(), e);
        }
    }

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		try {
			if (viewType == 1) {
	            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_native, parent, false);
	            // AdViewHolder is an inner class, so it is created through this adapter and can
	            // reach its context.
	            return this.new AdViewHolder(view, true);
	        }
	        else if (viewType == 2) {
	            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_native_maior, parent, false);
	            return this.new AdViewHolder(view, true);
	        }
	
	        else if (viewType == 3) {
	            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list, parent, false);
	            return new ItemViewHolder(view, this.itemClickListener, this);
	        }
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
        
        return null;
	}
	
	@Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        MessageBus.getInstance().deleteObserver(this);
    }

	@Override
	public void update(Observable observable, Object arg) {
		try {
			MethodCallSpec returnSpec = (MethodCallSpec)arg;

			if (observable instanceof MessageBus) {
				if (returnSpec.getDirection() == AppEvent.carregou_native_ads) {
					// Only the event's first argument, compared as a string with adKey, decides
					// whether this adapter reacts.
					if (returnSpec.getArgs().get(0).toString().equals(this.adKey)) {
						this.loadPendingAds();
					}
				}
				else if (returnSpec.getDirection() == AppEvent.assinatura_ativa) {
					// Removes the null ad slots in place from the shared list, so the caller's
					// list loses them too.
					AppUtils.removeNullItems(this.items);
					notifyDataSetChanged();
				}
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Turning the mode on adds every non-null item to the current selection, so all rows start
	 * checked. Turning it off starts a new empty selection. Either way, every row is redrawn so it
	 * shows or hides its checkbox.
	 */
	public void setSelectionMode(boolean selectionMode) {
		try {
			this.selectionMode = selectionMode;
			if (selectionMode) {
				for (TitleItem item: items) {
					if (item != null) {
						this.selectedItems.add(item);
					}
				}
			}
			else {
				this.selectedItems = new ArrayList<TitleItem>();
			}
			
			this.notifyDataSetChanged();
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Holds the ad template and the link that leads to the subscription offer. The class is not
	 * static, so it can use the adapter's context.
	 */
	class AdViewHolder extends RecyclerView.ViewHolder
	{
		private TemplateView templateView;
		private TextView removeAdView;
		private boolean showRemoveAd;

		/**
		 * Both call sites in onCreateViewHolder pass true, so the link is always looked up and
		 * wired.
		 */
		public AdViewHolder(View itemView, boolean showRemoveAd) {
			super(itemView);
			this.showRemoveAd = showRemoveAd;
			this.templateView = itemView.findViewById(R.id.templateViewNativo);
			if (showRemoveAd) {
				this.removeAdView = itemView.findViewById(R.id.textViewRemoverAnuncio);
				this.removeAdView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Logs the event that tracks this tap, then opens the main activity.
						EventLogger.getInstance().logEvent(AnalyticsEvent.visualizar_assinaturas, DialogType.retirar_anuncio_navegacao.toString());
						AppUtils.openMainActivity(context);
					}
				});
			}
		}

		/**
		 * Looks up the template view again on every call, instead of relying on the one cached in
		 * the constructor.
		 */
		public TemplateView getTemplateView() {
			try {
				this.templateView = itemView.findViewById(R.id.templateViewNativo);
				return this.templateView;
			}
			catch (Exception e) {
				log.error(e.getMessage(), e);
				return null;
			}
		}
		
	}
	
	/**
	 * Holds the views of one list row. It is static, so it gets the adapter it works with through
	 * its constructor.
	 */
	public static class ItemViewHolder extends RecyclerView.ViewHolder {
		private TextView titleView; 
		private TextView detailView;
		private View rootView;
		private TextView idView;
		private ImageView actionButton;
		private ImageView imageView;
		private ItemListAdapter adapter;
		private TextView typeView;
		/**
		 * The last position this holder was bound to, set from onBindViewHolder.
		 */
		private int position;
		private CheckBox checkBox;
		private ItemClickListener clickListener;
		
		@SuppressLint("RestrictedApi")
		public ItemViewHolder(final View itemView, ItemClickListener itemClickListener, final ItemListAdapter adapter) {
			super(itemView);
            this.titleView = itemView.findViewById(com.facebook.core.R.id.title);
            this.detailView = itemView.findViewById(R.id.detail);
            this.imageView = itemView.findViewById(R.id.imageList);
            this.typeView = itemView.findViewById(R.id.tipodado);
            this.idView = itemView.findViewById(R.id.idbanco);
            this.actionButton = itemView.findViewById(R.id.action_click);
            this.checkBox = itemView.findViewById(R.id.checkboxExcluir);
            this.clickListener = itemClickListener; 
            this.adapter = adapter;
            this.rootView = itemView;
            this.actionButton = itemView.findViewById(R.id.action_click);
            // The button opens the popup for the row it belongs to.
            this.actionButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The popup gets the current adapter position, but it reads the item at the
					// last bound position. The two can differ if the list changed after this row
					// was bound.
					adapter.showItemMenu(getAdapterPosition(), v, adapter.getItems().get(position));
				}
			});
        }

        public CheckBox getCheckBox() {
			return checkBox;
		}

        public TextView getDetailView() {
			return detailView;
		}

        public TextView getIdView() {
			return idView;
		}

        public ImageView getImageView() {
			return imageView;
		}

        public ImageView getActionButton() {
			return actionButton;
		}

        public View getRootView() {
			return rootView;
		}

        public TextView getTypeView() {
			return typeView;
		}

        public TextView getTitleView() {
			return titleView;
		}

		public void setPosition(int position) {
			this.position = position;
		}
    }
}
