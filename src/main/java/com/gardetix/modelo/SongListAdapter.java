/*
 * Backs a list of ListItem rows that mixes title rows with native ad rows. getView inflates a
 * fresh view on every call and fills title rows from their TitleItem, wiring the row icon to an
 * ItemPopupClickListener. Ad rows take an ad from NativeAdCache or, if none is ready, park their
 * template in listTemplateViewSemAD. From its constructor the adapter observes MessageBus: when
 * ads load for its unit the parked templates are filled, and when a subscription becomes active
 * the ad rows are removed. The other methods are the menu builders and actions that
 * ItemPopupClickListener and PopupMenuItemListener call, and most of them catch and log their own
 * exceptions.
 */
package com.gardetix.modelo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.gardetix.ActionBarArtista;
import com.gardetix.ActionBarDownload;
import com.cydetro.R;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import app.model.SetlistSong;
import app.dao.RepertorioOrderer;
import app.dao.RepertorioRepository;
import app.data.MusicaDao;
import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;
import app.cifras.AccountPlan;
import app.cifras.BaseType;
import app.cifras.AnalyticsEvent;
import app.cifras.AppEvent;
import app.cifras.DialogType;
import app.cifras.Edition;
import app.cifras.FeedItemType;
import app.cifras.ListingType;
import app.cifras.RefreshType;
import app.list.ListItem;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;
import app.purchase.SubscriptionManager;
import app.ui.AssinaturaDialog;
import app.ui.NavegacaoFragment;
import app.util.AppUtils;
import app.util.EventLogger;
import app.util.NativeAdCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public class SongListAdapter extends ArrayAdapter<ListItem> implements Observer {

    /**
     * Also used by PopupMenuItemListener to log its failures.
     */
    final Logger log = Logger.getLogger(SongListAdapter.class);
    /**
     * The fragment's activity. It supplies strings, DAOs and dialogs here and in the popup
     * listener.
     */
    Activity context;
    /**
     * Read by the copy/move and reorder builders outside their try blocks, so it must be set
     * before those run. It is also a possible ChordEditor host.
     */
    protected ActionBarListActivity actionBarListActivity;
    /**
     * Host activity, tested with instanceof before download, reorder, copy, move and search
     * actions.
     */
    protected AppCompatActivity appCompatActivity;
    /**
     * The fragment passed to the constructor. Several actions cast it to NavegacaoFragment or
     * SetlistFragment.
     */
    protected Fragment listFragment;
    // Imagens do ListView
    Integer[] imgid = {
        R.drawable.ic_action_person,
        R.drawable.lespaul,
        R.drawable.pasta_musica,
        R.drawable.favoritos_artista,
        R.drawable.favoritos_musica,
        R.drawable.flash,
        R.drawable.repertorio,
        R.drawable.ic_music,
        R.drawable.ic_music_extra,
        R.drawable.ic_action_person_extra,
        R.drawable.favoritos_artista_extra,
        R.drawable.favoritos_musica_extra,

    };
    /**
     * The same list object that was given to the ArrayAdapter super constructor. Removing ads from
     * it with AppUtils.removeAds changes what the adapter shows once notifyDataSetChanged runs.
     */
    private List<ListItem> listItens;
    boolean showDetails; // shows the detail line of each item or not.
    /**
     * When false the popup icon is hidden, though its click listener is still set.
     */
    private boolean showPopup;
    /**
     * Templates drawn while the cache had no ad. applyPendingNativeAds fills them and then empties
     * this list.
     */
    private List<TemplateView> listTemplateViewSemAD;
    /**
     * update ignores ad-loaded events for any other unit.
     */
    private String adUnitID;

    /**
     * Asks the cache to start loading ads before any row is drawn, and registers with MessageBus
     * so update hears when they arrive. Ad rows drawn before that park their templates.
     */
    public SongListAdapter(Fragment fragment, int resource, int textViewResourceId, List<ListItem> parItens, boolean showDetails, boolean showPopup,
                           String adUnitID) {
        super(fragment.getActivity(), resource, textViewResourceId, parItens);
        NativeAdCache.getInstance().loadAds(adUnitID);
        this.listItens = parItens;
        this.showDetails = showDetails;
        this.listFragment = fragment;
        context = fragment.getActivity();
        this.showPopup = showPopup;
        this.adUnitID = adUnitID;
        listTemplateViewSemAD = new ArrayList<>();
        MessageBus.getInstance().addObserver(this);
    }

    @Override
    public long getItemId(int position) {
        // ArrayAdapter's default id is the row position.
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Each handled case maps a type to the FeedItemType constant of the same name, so the
        // result is that constant's ordinal. Any other type gives -1, the value Adapter uses for
        // views that should not be recycled.
        FeedItemType feedItemType=null;
        switch (listItens.get(position).getType()) {
            case item:
                feedItemType= FeedItemType.item;
                break;
            case ad:
                feedItemType= FeedItemType.ad;
                break;
            case ad_grande:
                feedItemType= FeedItemType.ad_grande;
                break;
            default:
                return -1;
        }
        return feedItemType.ordinal();
    }

    /**
     * A fresh view is inflated for every call. Each ad row takes a new ad from the cache every
     * time it is drawn, so scrolling an ad row back into view consumes another ad. Any exception
     * is logged and the row's view, or an empty one, is returned.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ListItem listItem = getItem(position);
            // Small and large ad rows differ only in the layout inflated; both bind through
            // bindNativeAd.
            if (listItem.getType() == FeedItemType.ad) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_native, parent, false);
                NativeAdHolder adHolder = new NativeAdHolder(convertView, true);
                bindNativeAd(adHolder);
                convertView.setTag(adHolder);
            } else if (listItem.getType() == FeedItemType.ad_grande) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_native_maior, parent, false);
                NativeAdHolder adHolder = new NativeAdHolder(convertView, true);
                bindNativeAd(adHolder);
                convertView.setTag(adHolder);
            } else if (listItem.getType() == FeedItemType.item) {
                // Rows of type item are assumed to be TitleItem instances; if one is not, the
                // failed cast goes to the catch below.
                final TitleItem titleItem = (TitleItem) getItem(position);
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list, parent, false);
                ItemViewHolder holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);

                TextView txtTitle = holder.getTitleView();
                txtTitle.setText(titleItem.title);
                // Title and detail text sizes are set to 16sp in code, overriding whatever the
                // layout declares.
                txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                TextView extratxt = holder.getDetailView();
                extratxt.setText(titleItem.subtitle);
                extratxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                TextView extratxtType = holder.getTypeView();
                // Picks the type label from navType. A navType not listed keeps the label text
                // from the inflated layout.
                if (titleItem.navType == ListingType.artista) {
                    extratxtType.setText(getContext().getString(R.string.navegacao_artista));
                } else if (titleItem.navType == ListingType.artista_extra) {
                    extratxtType.setText(getContext().getString(R.string.navegacao_artista_extra));
                } else if (titleItem.navType == ListingType.musica) {
                    extratxtType.setText(getContext().getString(R.string.navegacao_musica));
                } else if (titleItem.navType == ListingType.musica_extra) {
                    extratxtType.setText(getContext().getString(R.string.navegacao_musica_extra));
                } else if (titleItem.navType == ListingType.pasta) {
                    extratxtType.setText(getContext().getString(R.string.navegacao_pasta));
                } else if (titleItem.navType == ListingType.favorito_artista) {
                    extratxtType.setText(getContext().getString(R.string.navegacao_favorito_artista));
                } else if (titleItem.navType == ListingType.favorito_artista_extra) {
                    extratxtType.setText(getContext().getString(R.string.navegacao_favorito_artista_extra));
                } else if (titleItem.navType == ListingType.favorito_musica) {
                    extratxtType.setText(getContext().getString(R.string.navegacao_favorito_musica));
                } else if (titleItem.navType == ListingType.favorito_musica_extra) {
                    extratxtType.setText(getContext().getString(R.string.navegacao_favorito_musica_extra));
                } else if (titleItem.navType == ListingType.repertorio_musica) {
                    extratxtType.setText(getContext().getString(R.string.navegacao_repertorio_musica));
                } else if (titleItem.navType == ListingType.repertorio_musica_extra) {
                    extratxtType.setText(getContext().getString(R.string.navegacao_repertorio_musica_extra));
                } else if (titleItem.navType == ListingType.repertorio) {
                    extratxtType.setText(getContext().getString(R.string.navegacao_repertorio));
                } else if (titleItem.navType == ListingType.artista_pesquisa) {
                    extratxtType.setText(getContext().getString(R.string.navegacao_artista_pesquisa));
                } else if (titleItem.navType == ListingType.musica_pesquisa) {
                    extratxtType.setText(getContext().getString(R.string.navegacao_musica_pesquisa));
                } else if (titleItem.navType == ListingType.artista_extra_pesquisa) {
                    extratxtType.setText(getContext().getString(R.string.navegacao_artista_extra_pesquisa));
                } else if (titleItem.navType == ListingType.musica_extra_pesquisa) {
                    extratxtType.setText(getContext().getString(R.string.navegacao_musica_extra_pesquisa_extra));
                } else if (titleItem.navType == ListingType.genero) {
                    extratxtType.setText(getContext().getString(R.string.navegacao_genero));
                } else if (titleItem.navType == ListingType.recente) {
                    extratxtType.setText(getContext().getString(R.string.navegacao_recente));
                } else if (titleItem.navType == ListingType.recente_extra) {
                    extratxtType.setText(getContext().getString(R.string.navegacao_recente_extra));
                }

                TextView extratxtId = holder.getIdView();
                // The row shows count, which the popup actions also use as the id of the song or
                // entry.
                extratxtId.setText(String.valueOf(titleItem.count));

                ImageView imageView = holder.getImageView();
                // index must be in 0..11, the 12 entries of imgid. For example, index 6 gives
                // R.drawable.repertorio. An index outside that range throws and the row comes back
                // unfilled.
                imageView.setImageResource(imgid[titleItem.index]);

                // show or hide the detail line
                if (showDetails) {
                    // Assumes the title's parent is a LinearLayout and sets the title's top margin
                    // to 0. When details are hidden, the layout's own margin stays.
                    ViewGroup.LayoutParams params = txtTitle.getLayoutParams();
                    LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) params;
                    params1.topMargin = 0;
                    txtTitle.setLayoutParams(params1);
                    extratxt.setVisibility(View.VISIBLE);
                } else {
                    extratxt.setVisibility(View.GONE);
                }
                //add popup menu
                ImageView img = convertView.findViewById(R.id.action_click);
                if (showPopup) {
                    img.setVisibility(View.VISIBLE);
                } else {
                    img.setVisibility(View.GONE);
                }
                // Set whether or not the icon is visible. The listener keeps the position this row
                // had when it was drawn.
                img.setOnClickListener(new ItemPopupClickListener(this, titleItem, position));
            }
            return convertView;
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            // If inflation already happened, the partly filled view is returned; otherwise an
            // empty View is returned so the list never gets null.
            return convertView != null ? convertView : new View(parent.getContext());
        }
    }

    private void bindNativeAd(final NativeAdHolder viewHolder) {
        final NativeAd ad;
        try {
            // Takes at most one ad per call and applies the default template style.
            ad = NativeAdCache.getInstance().takeAd(adUnitID);
            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
            TemplateView templateView = viewHolder.getTemplateView();
            templateView.setStyles(styles);
            if (ad != null) {
                // When an ad is ready, the template shows it at once and is not parked; a null ad
                // means the cache had none, so the template waits for applyPendingNativeAds.
                templateView.setNativeAd(ad);
            } else {
                listTemplateViewSemAD.add(templateView);
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    ////// menus

    final void addRepertoireSubmenu(PopupMenu popup) {
        // Adds a submenu in group 1 whose entries are in group 2. The first entry is for a new
        // repertoire, with id -1 and order 0; then each repertoire follows with its own id and
        // order ind+1, keeping list order. With three repertoires they get orders 1, 2 and 3, and
        // with none only the new-repertoire entry appears. Editions other than FULL and LIGHT add
        // nothing.
        try {
            if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
                RepertorioOrderer repertorioOrderer = new RepertorioOrderer(context);
                List<Repertorio> listRepertorio = repertorioOrderer.listAll();
                SubMenu subMenu = popup.getMenu().addSubMenu(1, 0, 0, context.getString(R.string.incluir_repertorio));
                subMenu.add(2, -1, 0, context.getString(R.string.novo_repertorio));
                if (listRepertorio.size() > 0) {
                    for (int ind = 0; ind < listRepertorio.size(); ind++) {
                        subMenu.add(2, listRepertorio.get(ind).getId(), ind + 1, listRepertorio.get(ind).getName());
                    }
                }
            } else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
                // Same structure as the FULL branch, reading repertoires from RepertorioDao
                // instead of RepertorioOrderer.
                RepertorioDao repertorioDao = new RepertorioDao(context);
                List<Repertorio> listRepertorio = repertorioDao.listAll();
                SubMenu subMenu = popup.getMenu().addSubMenu(1, 0, 0, context.getString(R.string.incluir_repertorio));
                subMenu.add(2, -1, 0, context.getString(R.string.novo_repertorio));
                if (listRepertorio.size() > 0) {
                    for (int ind = 0; ind < listRepertorio.size(); ind++) {
                        subMenu.add(2, listRepertorio.get(ind).getId(), ind + 1, listRepertorio.get(ind).getName());
                    }
                }
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Builds the copy submenu (group 14, entries in group 15) and the move submenu (group 16,
     * entries in group 17) for one repertoire song. position is the entry id passed to loadItem,
     * which gives the repertoire the song is in. Each entry's item id is another repertoire's id,
     * so PopupMenuItemListener receives the destination directly.
     */
    final void addRepertoireCopyMoveMenus(PopupMenu popup, Integer position) {
        String[] mItems = new String[2];
        // These lookups sit outside the try block, so a failure here reaches the caller instead of
        // being logged.
        mItems[0] = actionBarListActivity.getString(R.string.menu_copiar_musica_repertorio);
        mItems[1] = actionBarListActivity.getString(R.string.menu_mover_musica_repertorio);
        try {
            RepertorioRepository repertorioRepository = new RepertorioRepository(actionBarListActivity);
            RepertorioOrderer repertorioOrderer = new RepertorioOrderer(actionBarListActivity);
            List<Repertorio> listRepertorio = repertorioOrderer.listAll();
            SetlistSong chordItem = repertorioRepository.loadItem(position);
            // With one repertoire or none there is nowhere to copy or move to, so no submenu is
            // added.
            if (listRepertorio.size() <= 1) {
                return;
            }
            SubMenu subMenu = popup.getMenu().addSubMenu(14, 1, 0, mItems[0]);
            for (int ind = 0; ind < listRepertorio.size(); ind++) {
                // The current repertoire is skipped by name, ignoring case. With repertoires A, B
                // and C and the song in B, the submenu lists A with order 1 and C with order 3.
                if (!listRepertorio.get(ind).getName().equalsIgnoreCase(chordItem.getRepertorio().getName())) {
                    subMenu.add(15, listRepertorio.get(ind).getId(), ind + 1, listRepertorio.get(ind).getName());
                }
            }
            // The move submenu repeats the copy loop with groups 16 and 17, so both list the same
            // destinations.
            subMenu = popup.getMenu().addSubMenu(16, 1, 0, mItems[1]);
            for (int ind = 0; ind < listRepertorio.size(); ind++) {
                if (!listRepertorio.get(ind).getName().equalsIgnoreCase(chordItem.getRepertorio().getName())) {
                    subMenu.add(17, listRepertorio.get(ind).getId(), ind + 1, listRepertorio.get(ind).getName());
                }
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * LIGHT counterpart: the entry is loaded with RepertorioMusicaDao.findById and the repertoires
     * come from RepertorioDao. Groups, ids and the skip rule match the FULL version.
     */
    final void addRepertoireCopyMoveMenusLight(PopupMenu popup, Integer position) {
        String[] mItems = new String[2];
        mItems[0] = actionBarListActivity.getString(R.string.menu_copiar_musica_repertorio);
        mItems[1] = actionBarListActivity.getString(R.string.menu_mover_musica_repertorio);
        try {
            RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(actionBarListActivity);
            RepertorioDao repertorioDao = new RepertorioDao(actionBarListActivity);
            List<Repertorio> listRepertorio = repertorioDao.listAll();
            RepertorioMusica repertorioMusica = repertorioMusicaDao.findById(position);
            if (listRepertorio.size() <= 1) {
                return;
            }
            SubMenu subMenu = popup.getMenu().addSubMenu(14, 1, 0, mItems[0]);
            for (int ind = 0; ind < listRepertorio.size(); ind++) {
                if (!listRepertorio.get(ind).getName().equalsIgnoreCase(repertorioMusica.getRepertorio().getName())) {
                    subMenu.add(15, listRepertorio.get(ind).getId(), ind + 1, listRepertorio.get(ind).getName());
                }
            }
            subMenu = popup.getMenu().addSubMenu(16, 1, 0, mItems[1]);
            for (int ind = 0; ind < listRepertorio.size(); ind++) {
                if (!listRepertorio.get(ind).getName().equalsIgnoreCase(repertorioMusica.getRepertorio().getName())) {
                    subMenu.add(17, listRepertorio.get(ind).getId(), ind + 1, listRepertorio.get(ind).getName());
                }
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Builds the move-before list (submenu 10) and the move-after list (submenu 12) for a
     * repertoire song. position is the entry id passed to loadItem. positionInd is the row index,
     * which is assumed to match the song's index in listByRepertorio.
     */
    final void addSongReorderMenus(PopupMenu popup, Integer position, int positionInd) {
        String[] mItems = new String[3];
        mItems[0] = actionBarListActivity.getString(R.string.excluir);
        mItems[1] = actionBarListActivity.getString(R.string.mover_antes_de);
        mItems[2] = actionBarListActivity.getString(R.string.mover_depois_de);
        try {
            RepertorioRepository repertorioRepository = new RepertorioRepository(actionBarListActivity);
            SetlistSong chordItem = repertorioRepository.loadItem(position);
            // These are all songs of the same repertoire. With only one song there is nothing to
            // reorder, so no submenu is added.
            List<SetlistSong> listRepertorio = repertorioRepository.listByRepertorio(chordItem.getRepertorio());
            if (listRepertorio.size() <= 1) {
                return;
            }
            // Group 11 means "move before" and group 13 means "move after". Item ids are SetlistSong
            // ids. Labels are 1-based: the entry at index 2 reads "3 - Title".
            SubMenu subMenu = popup.getMenu().addSubMenu(10, 1, 0, mItems[1]);
            if (listRepertorio.size() > 0) {
                for (int ind = 0; ind < listRepertorio.size(); ind++) {
                    // Skips the row itself. With four songs and positionInd 1, each submenu lists
                    // entries 1, 3 and 4.
                    if (ind != positionInd) {
                        subMenu.add(11, listRepertorio.get(ind).getId(), ind + 1, (ind + 1) + " - " + listRepertorio.get(ind).getSong().getName());
                    }
                }
            }
            // The second pass, with groups 12 and 13, gives the move-after list the same entries
            // and labels.
            subMenu = popup.getMenu().addSubMenu(12, 1, 0, mItems[2]);
            if (listRepertorio.size() > 0) {
                for (int ind = 0; ind < listRepertorio.size(); ind++) {
                    if (ind != positionInd) {
                        subMenu.add(13, listRepertorio.get(ind).getId(), ind + 1, (ind + 1) + " - " + listRepertorio.get(ind).getSong().getName());
                    }
                }
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * LIGHT counterpart, reading RepertorioMusica entries through RepertorioMusicaDao; groups,
     * orders and labels match the FULL version.
     */
    final void addSongReorderMenusLight(PopupMenu popup, Integer position, int positionInd) {
        String[] mItems = new String[3];
        mItems[0] = actionBarListActivity.getString(R.string.excluir);
        mItems[1] = actionBarListActivity.getString(R.string.mover_antes_de);
        mItems[2] = actionBarListActivity.getString(R.string.mover_depois_de);
        try {
            RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(actionBarListActivity);
            RepertorioMusica repertorioMusica = repertorioMusicaDao.findById(position);
            List<RepertorioMusica> listRepertorio = repertorioMusicaDao.listByRepertorio(repertorioMusica.getRepertorio());
            if (listRepertorio.size() <= 1) {
                return;
            }
            SubMenu subMenu = popup.getMenu().addSubMenu(10, 1, 0, mItems[1]);
            if (listRepertorio.size() > 0) {
                for (int ind = 0; ind < listRepertorio.size(); ind++) {
                    if (ind != positionInd) {
                        subMenu.add(11, listRepertorio.get(ind).getId(), ind + 1, (ind + 1) + " - " + listRepertorio.get(ind).getSong().getName());
                    }
                }
            }
            subMenu = popup.getMenu().addSubMenu(12, 1, 0, mItems[2]);
            if (listRepertorio.size() > 0) {
                for (int ind = 0; ind < listRepertorio.size(); ind++) {
                    if (ind != positionInd) {
                        subMenu.add(13, listRepertorio.get(ind).getId(), ind + 1, (ind + 1) + " - " + listRepertorio.get(ind).getSong().getName());
                    }
                }
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Hides the fixed items at indices 0 to 13 so callers can show only what a row type needs. If
     * the menu has fewer items, every existing one is hidden before getItem throws, and the error
     * is logged.
     */
    final void hideAllMenuItems(PopupMenu popup) {
        try {
            popup.getMenu().getItem(0).setVisible(false);
            popup.getMenu().getItem(1).setVisible(false);
            popup.getMenu().getItem(2).setVisible(false);
            popup.getMenu().getItem(3).setVisible(false);
            popup.getMenu().getItem(4).setVisible(false);
            popup.getMenu().getItem(5).setVisible(false);
            popup.getMenu().getItem(6).setVisible(false);
            popup.getMenu().getItem(7).setVisible(false);
            popup.getMenu().getItem(8).setVisible(false);
            popup.getMenu().getItem(9).setVisible(false);
            popup.getMenu().getItem(10).setVisible(false);
            popup.getMenu().getItem(11).setVisible(false);
            popup.getMenu().getItem(12).setVisible(false);
            popup.getMenu().getItem(13).setVisible(false);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Adds a Song with its BaseType to a repertoire. The limit check runs only when the
     * subscription is not recently verified and the flavor is GRATUITA. canAddSongToRepertory then
     * decides; on refusal the limit message is shown through AssinaturaDialog and nothing is
     * added.
     */
    protected void addSongToRepertoire(Repertorio repertorioSelecionado, Song musica, BaseType adLayout, Context context, FragmentManager fragmentManager) {
        try {
            if (!SubscriptionManager.getInstance().isRecentlyVerified()) {
                if (AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
                    if (!AppUtils.canAddSongToRepertory(repertorioSelecionado, context)) {
                        String msg = context.getString(R.string.mensagem_limite_funcionalidade_atingido);
                        AssinaturaDialog.mostrar(msg, false,
                                DialogType.mensagem_limite_funcionalidade, fragmentManager);
                        return;
                    }
                }
            }
            RepertorioRepository rr = new RepertorioRepository(context);
            // The new entry's position is the current song count, so it goes at the end: a
            // repertoire with five songs gives it position 5.
            int posicao = rr.countByRepertorio(repertorioSelecionado);
            SetlistSong chordItem = new SetlistSong(null, repertorioSelecionado, musica, adLayout, posicao);
            // A duplicate is reported with a toast instead of being inserted. Any exception is
            // logged and shown as a generic failure toast.
            if (rr.exists(chordItem)) {
                String mensagem = context.getString(R.string.existe_musica_repertorio);
                AppUtils.showToast(String.format(mensagem, musica.getName(), repertorioSelecionado.getName()), context);
            } else {
                rr.insert(chordItem);
                AppUtils.showToast(String.format(context.getString(R.string.adicionada_musica_repertorio), musica.getName(), repertorioSelecionado.getName()), context);
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            AppUtils.showToast(context.getString(R.string.problema_adicionar_musica_repertorio), context);
        }
    }

    /**
     * LIGHT counterpart: the song is loaded by id through MusicaDao, and the name passed in is
     * used only for the messages.
     */
    protected void addSongToRepertoireLight(Repertorio repertorioSelecionado, Integer musicaId, String musicaName, Context context, FragmentManager fragmentManager) {
        try {
            if (!SubscriptionManager.getInstance().isRecentlyVerified()) {
                if (AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
                    if (!AppUtils.canAddSongToRepertory(repertorioSelecionado, context)) {
                        String msg = context.getString(R.string.mensagem_limite_funcionalidade_atingido);
                        AssinaturaDialog.mostrar(msg, false,
                                DialogType.mensagem_limite_funcionalidade, fragmentManager);
                        return;
                    }
                }
            }
            RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(context);
            // Same append rule as the FULL version, counting with sizeOfRepertorio.
            int posicao = repertorioMusicaDao.sizeOfRepertorio(repertorioSelecionado);
            MusicaDao musicaDao = new MusicaDao(context);
            RepertorioMusica chordItem = new RepertorioMusica(null, repertorioSelecionado, musicaDao.findById(musicaId), posicao);
            if (repertorioMusicaDao.exists(chordItem)) {
                String mensagem = context.getString(R.string.existe_musica_repertorio);
                AppUtils.showToast(String.format(mensagem, musicaName, repertorioSelecionado.getName()), context);
            } else {
                repertorioMusicaDao.insert(chordItem);
                AppUtils.showToast(String.format(context.getString(R.string.adicionada_musica_repertorio), musicaName, repertorioSelecionado.getName()), context);
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            AppUtils.showToast(context.getString(R.string.problema_adicionar_musica_repertorio), context);
        }
    }

    /**
     * Works only under a NavegacaoFragment; otherwise the failed cast is logged and nothing is
     * refreshed.
     */
    protected void refreshListFragment(int position, ListingType navType, boolean showMessage) {
        try {
            ((NavegacaoFragment) listFragment).updateArtist(position, navType, showMessage);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    protected void notifyActivityItemSelected(int position) {
        // Hosts other than ActionBarDownload and ActionBarArtista ignore the request.
        if (appCompatActivity instanceof ActionBarDownload) {
            ((ActionBarDownload) appCompatActivity).downloadSong(position);
        } else if (appCompatActivity instanceof ActionBarArtista) {
            ((ActionBarArtista) appCompatActivity).downloadSong(position);
        }
    }

    /**
     * Asks for a name, creates a repertoire and then puts the song in it. The limit check uses
     * canAddRepertory under the same subscription and flavor conditions as addSongToRepertoire.
     * The dialog is not cancelable, so only its buttons close it.
     */
    protected void showCreateRepertoireDialog(Song musica, BaseType adLayout, Context mContext, FragmentManager fragmentManager) {
        try {
            if (!SubscriptionManager.getInstance().isRecentlyVerified()) {
                if (AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
                    if (!AppUtils.canAddRepertory(mContext)) {
                        String msg = mContext.getString(R.string.mensagem_limite_funcionalidade_atingido);
                        AssinaturaDialog.mostrar(msg, false,
                                DialogType.mensagem_limite_funcionalidade, fragmentManager);
                        return;
                    }
                }
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setTitle(mContext.getString(R.string.digitar_nome));
            alertDialogBuilder.setCancelable(false);
            final EditText input = new EditText(mContext);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            alertDialogBuilder.setView(input);
            alertDialogBuilder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        RepertorioDao repertorioDao = new RepertorioOrderer(mContext);
                        String repertorio = input.getText().toString();
                        // A blank or already existing name closes this dialog and opens a new one
                        // by calling the method again, which also reruns the limit check.
                        if (repertorio.trim().equals("")) {
                            AppUtils.showToast(mContext.getString(R.string.digitar_nome_repertorio), mContext);
                            dialog.cancel();
                            showCreateRepertoireDialog(musica, adLayout, mContext, fragmentManager);
                        } else if (!repertorioDao.exists(repertorio.toUpperCase())) {
                            // exists receives the name upper-cased, while the new repertoire is
                            // stored with the name as typed.
                            Repertorio r = new Repertorio();
                            r.setName(repertorio);
                            repertorioDao.insert(r);
                            ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_repertorio);
                            AppUtils.showToast(String.format(mContext.getString(R.string.repertorio_criado), repertorio), mContext);
                            // Adiciona música depois de criar o repertório.
                            try {
                                // The song is added in its own try block. If this step fails, the
                                // new repertoire stays and a different toast is shown.
                                RepertorioRepository rr = new RepertorioRepository(mContext);
                                rr.insert(new SetlistSong(null, r, musica, adLayout, 0));
                                AppUtils.showToast(String.format(mContext.getString(R.string.musica_adicionada_repertorio), musica.getName(), repertorio), mContext);
                            } catch (Exception ex) {
                                log.error(ex.getMessage(), ex);
                                AppUtils.showToast(mContext.getString(R.string.problema_adicionar_musica_repertorio), mContext);
                            }
                        } else {
                            AppUtils.showToast(String.format(mContext.getString(R.string.repertorio_existente), repertorio), mContext);
                            dialog.cancel();
                            showCreateRepertoireDialog(musica, adLayout, mContext, fragmentManager);
                        }
                    } catch (Exception ex) {
                        log.error(ex.getMessage(), ex);
                        AppUtils.showToast(mContext.getString(R.string.problema_salvar_novo_repertorio), mContext);
                    }
                }

            });
            alertDialogBuilder.setNegativeButton(mContext.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel only closes the dialog; no repertoire is created.
                    dialog.cancel();
                }
            });
            alertDialogBuilder.show();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * LIGHT counterpart of showCreateRepertoireDialog, with the same checks, retries and two-step
     * creation, working from the song id and name.
     */
    protected void showCreateRepertoireDialogLight(Integer musicaId, String musicaName, Context mContext, FragmentManager fragmentManager) {
        try {
            if (!SubscriptionManager.getInstance().isRecentlyVerified()) {
                if (AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
                    if (!AppUtils.canAddRepertory(mContext)) {
                        String msg = mContext.getString(R.string.mensagem_limite_funcionalidade_atingido);
                        AssinaturaDialog.mostrar(msg, false,
                                DialogType.mensagem_limite_funcionalidade, fragmentManager);
                        return;
                    }
                }
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setTitle(mContext.getString(R.string.digitar_nome));
            alertDialogBuilder.setCancelable(false);
            final EditText input = new EditText(mContext);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            alertDialogBuilder.setView(input);
            alertDialogBuilder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        RepertorioDao repertorioDao = new RepertorioDao(mContext);
                        String repertorio = input.getText().toString();
                        if (repertorio.trim().equals("")) {
                            AppUtils.showToast(mContext.getString(R.string.digitar_nome_repertorio), mContext);
                            dialog.cancel();
                            showCreateRepertoireDialogLight(musicaId, musicaName, mContext, fragmentManager);
                        } else if (!repertorioDao.exists(repertorio.toUpperCase())) {
                            Repertorio r = new Repertorio();
                            r.setName(repertorio);
                            repertorioDao.insert(r);
                            ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_repertorio);
                            AppUtils.showToast(String.format(mContext.getString(R.string.repertorio_criado), repertorio), mContext);
                            // Adiciona música depois de criar o repertório.
                            try {
                                RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(mContext);
                                MusicaDao musicaDao = new MusicaDao(mContext);
                                // The song is loaded by id only at this point and becomes the
                                // first entry, at position 0.
                                repertorioMusicaDao.insert(new RepertorioMusica(null, r, musicaDao.findById(musicaId), 0));
                                AppUtils.showToast(String.format(mContext.getString(R.string.musica_adicionada_repertorio), musicaName, repertorio), mContext);
                            } catch (Exception ex) {
                                log.error(ex.getMessage(), ex);
                                AppUtils.showToast(mContext.getString(R.string.problema_adicionar_musica_repertorio), mContext);
                            }
                        } else {
                            AppUtils.showToast(String.format(mContext.getString(R.string.repertorio_existente), repertorio), mContext);
                            dialog.cancel();
                            showCreateRepertoireDialogLight(musicaId, musicaName, mContext, fragmentManager);
                        }
                    } catch (Exception ex) {
                        log.error(ex.getMessage(), ex);
                        AppUtils.showToast(mContext.getString(R.string.problema_salvar_novo_repertorio), mContext);
                    }
                }

            });
            alertDialogBuilder.setNegativeButton(mContext.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alertDialogBuilder.show();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    protected void downloadAllSongs() {
        // Same host rule as notifyActivityItemSelected: other hosts ignore it.
        if (appCompatActivity instanceof ActionBarDownload) {
            ((ActionBarDownload) appCompatActivity).downloadAllSongs();
        } else if (appCompatActivity instanceof ActionBarArtista) {
            ((ActionBarArtista) appCompatActivity).downloadAllSongs();
        }
    }

    @Override
    public void update(Observable observable, Object methodCallInfo) {
        try {
            // The payload must be a MethodCallSpec; anything else fails the cast and is only
            // logged.
            MethodCallSpec methodCall = (MethodCallSpec) methodCallInfo;
            if (observable instanceof MessageBus) {
                if (methodCall.getDirection() == AppEvent.carregou_native_ads) {
                    String adUnitIDResp = methodCall.getArgs().get(0).toString();
                    // The loaded-ads event carries the ad unit id as its first argument, and only
                    // this adapter's unit triggers a refill.
                    if (adUnitIDResp.equals(adUnitID)) {
                        applyPendingNativeAds();
                    }
                }
                if (methodCall.getDirection() == AppEvent.assinatura_ativa) {
                    // When a subscription becomes active, the ad rows are removed from the backing
                    // list and the list is redrawn.
                    AppUtils.removeAds(listItens);
                    notifyDataSetChanged();
                }
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Each parked template gets an ad if takeAd returns one at this moment. The list is then emptied,
     * so a template is offered an ad only once here.
     */
    private void applyPendingNativeAds() {
        try {
            for (TemplateView templateView : listTemplateViewSemAD) {
                NativeAd ad = NativeAdCache.getInstance().takeAd(adUnitID);
                if (ad != null) {
                    templateView.setNativeAd(ad);
                }
            }
            // The redraw runs getView again, so each visible ad row inflates a new view and takes
            // another ad from the cache.
            notifyDataSetChanged();
            listTemplateViewSemAD.clear();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Holds the views of one ad row: the TemplateView that shows the ad and, when requested, the
     * remove-ad button.
     */
    public class NativeAdHolder {

        private TemplateView templateView;
        private TextView removeAdButton;
        private View itemView;
        private boolean showRemoveAdButton;

        public NativeAdHolder(View itemView, boolean showRemoveAdButton) {
            try {
                this.itemView = itemView;
                this.showRemoveAdButton = showRemoveAdButton;
                templateView = itemView.findViewById(R.id.templateViewNativo);
                // getView always passes true, so every ad row gets the button wired. A tap logs an
                // analytics event and opens the main activity through AppUtils.
                if (showRemoveAdButton) {
                    removeAdButton = itemView.findViewById(R.id.textViewRemoverAnuncio);
                    removeAdButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EventLogger.getInstance().logEvent(AnalyticsEvent.visualizar_assinaturas, DialogType.retirar_anuncio_setlist.toString());
                            AppUtils.openMainActivity(context);
                        }
                    });
                }
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        }

        public TemplateView getTemplateView() {
            try {
                // Looks the view up again from itemView on each call instead of reusing the field,
                // and returns null if that lookup throws.
                templateView = itemView.findViewById(R.id.templateViewNativo);
                return templateView;
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                return null;
            }
        }

    }
}
