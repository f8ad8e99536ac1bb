/*
 * Acts on the entry picked in a row's popup. Entries of the dynamic submenus built by
 * SongListAdapter are recognised by group id: 2 adds the song to a repertoire, 11 and 13 move it
 * before or after another song, 15 copies it and 17 moves it to another repertoire. Any other
 * entry is matched by its fixed item id from menu_list_popup. Row state comes from the
 * ItemPopupClickListener that opened the popup, and the work goes to the adapter, its host
 * activity or its list fragment, chosen by instanceof checks or direct casts. Every path returns
 * true, so the click is always consumed.
 */
package com.gardetix.modelo;

import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.gardetix.ActionBarPesquisa;
import com.gardetix.ActionBarRepertorio;
import com.gardetix.ApplicationCifrasOffline;
import com.obnotia.ActionBarPesquisaLight;
import com.cydetro.R;

import app.model.SetlistSong;
import app.dao.MusicDao;
import app.dao.RepertorioOrderer;
import app.data.MusicaDao;
import app.data.RepertorioDao;
import app.cifras.BaseType;
import app.cifras.Edition;
import app.cifras.ListingType;
import app.listener.ChordEditor;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;
import app.ui.NavegacaoFragment;
import app.ui.SetlistFragment;
import app.util.AppUtils;

class PopupMenuItemListener implements PopupMenu.OnMenuItemClickListener {

    /**
     * Source of the row state: the adapter, titleItem and position, all fixed when the popup was
     * opened.
     */
    final ItemPopupClickListener clickListener;

    PopupMenuItemListener(ItemPopupClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public boolean onMenuItemClick(MenuItem item) {
        try {
            // Group 2 holds the entries of the incluir_repertorio submenu. The id is -1 for a new
            // repertoire; otherwise it is the id of an existing Repertorio.
            if (item.getGroupId() == 2) {
                // FULL resolves the row to a Song object and a BaseType before calling the
                // adapter. LIGHT passes only the song id and title.
                if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
                    RepertorioOrderer repertorioOrderer = new RepertorioOrderer(clickListener.adapter.context);
                    Song song = null;
                    BaseType adLayout = null;
                    // Only song rows can be added. Non-extra types load from MusicaDao with
                    // BaseType.nativa, extra types load from MusicDao with BaseType.extra,
                    // and in both cases titleItem.count is the song id. Any other navType consumes
                    // the click without action.
                    if (clickListener.titleItem.navType == ListingType.favorito_musica || clickListener.titleItem.navType == ListingType.favorito_musica_extra ||
                            clickListener.titleItem.navType == ListingType.musica_pesquisa || clickListener.titleItem.navType == ListingType.musica_extra_pesquisa ||
                            clickListener.titleItem.navType == ListingType.musica || clickListener.titleItem.navType == ListingType.musica_extra ||
                            clickListener.titleItem.navType == ListingType.recente || clickListener.titleItem.navType == ListingType.recente_extra) {
                        if (clickListener.titleItem.navType == ListingType.favorito_musica || clickListener.titleItem.navType == ListingType.musica ||
                                clickListener.titleItem.navType == ListingType.musica_pesquisa || clickListener.titleItem.navType == ListingType.recente) {
                            adLayout = BaseType.nativa;
                            MusicaDao musicaDao = new MusicaDao(clickListener.adapter.context);
                            song = musicaDao.findById(clickListener.titleItem.getCount());
                        } else if (clickListener.titleItem.navType == ListingType.favorito_musica_extra || clickListener.titleItem.navType == ListingType.musica_extra
                                || clickListener.titleItem.navType == ListingType.musica_extra_pesquisa || clickListener.titleItem.navType == ListingType.recente_extra) {
                            adLayout = BaseType.extra;
                            MusicDao musicaExtraDao = new MusicDao(clickListener.adapter.context);
                            song = musicaExtraDao.findById(clickListener.titleItem.getCount());
                        }
                        // -1 is the novo_repertorio entry that addRepertoireSubmenu adds first.
                        // The dialog creates the repertoire and then puts this song in it.
                        if (item.getItemId() == -1) {
                            clickListener.adapter.showCreateRepertoireDialog(song, adLayout, clickListener.adapter.context, ApplicationCifrasOffline.getFragmentManager());
                            return true;
                        } else {
                            RepertorioDao repertorioDao = new RepertorioOrderer(clickListener.adapter.context);
                            // The submenu item id is the Repertorio id, so it can be looked up
                            // directly.
                            Repertorio repertorioSelecionado = repertorioDao.findById(item.getItemId());
                            clickListener.adapter.addSongToRepertoire(repertorioSelecionado, song, adLayout, clickListener.adapter.context, ApplicationCifrasOffline.getFragmentManager());
                            return true;
                        }
                    } else {
                        return true;
                    }
                } else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
                    // LIGHT handles only non-extra song rows. Extra and other types fall to the
                    // return below with nothing done. The title is passed along only for the toast
                    // messages.
                    if (clickListener.titleItem.navType == ListingType.favorito_musica || clickListener.titleItem.navType == ListingType.musica ||
                            clickListener.titleItem.navType == ListingType.musica_pesquisa || clickListener.titleItem.navType == ListingType.recente) {
                        if (item.getItemId() == -1) {
                            clickListener.adapter.showCreateRepertoireDialogLight(clickListener.titleItem.getCount(), clickListener.titleItem.getTitle(), clickListener.adapter.context, ApplicationCifrasOffline.getFragmentManager());
                            return true;
                        } else {
                            RepertorioDao repertorioDao = new RepertorioDao(clickListener.adapter.context);
                            Repertorio repertorioSelecionado = repertorioDao.findById(item.getItemId());
                            clickListener.adapter.addSongToRepertoireLight(repertorioSelecionado, clickListener.titleItem.getCount(), clickListener.titleItem.getTitle(), clickListener.adapter.context, ApplicationCifrasOffline.getFragmentManager());
                            return true;
                        }
                    } else {
                        return true;
                    }
                }

            } else if (item.getGroupId() == 11 || item.getGroupId() == 13) {
                // Groups 11 and 13 are the move-before and move-after entries, and their item id
                // is the target song's id. The cast assumes the host is ActionBarRepertorio;
                // otherwise the ClassCastException reaches the outer catch and is only logged.
                ActionBarRepertorio actionBarRepertorio = (ActionBarRepertorio) clickListener.adapter.appCompatActivity;
                // The target id is turned into its list index, and move-after inserts one past it.
                // With the target at index 2, move-before passes 2 and move-after passes 3.
                int position = actionBarRepertorio.indexOfMusicaById(item.getItemId());
                if (item.getGroupId() == 13) {
                    position += 1;
                }
                if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
                    // The song moved is the one at this row's position in the activity's FULL or
                    // LIGHT list, so position must be a valid index there.
                    actionBarRepertorio.reorderFullMusica(actionBarRepertorio.getFullMusicas().get(clickListener.position), position);
                } else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
                    actionBarRepertorio.reorderLightMusica(actionBarRepertorio.getLightMusicas().get(clickListener.position), position);
                }
                return true;

            } else if (item.getGroupId() == 15) {
                // This inner catch logs and returns true, the same result as the outer catch. The
                // item id is the destination repertoire id from group 15.
                try {
                    // Copia a música para outro repertório.
                    ActionBarRepertorio actionBarRepertorio = (ActionBarRepertorio) clickListener.adapter.appCompatActivity;
                    if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
                        actionBarRepertorio.addFullMusicaToRepertorio(actionBarRepertorio.getFullMusicas().get(clickListener.position), item.getItemId());
                    } else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
                        actionBarRepertorio.addLightMusicaToRepertorio(actionBarRepertorio.getLightMusicas().get(clickListener.position), item.getItemId());
                    }
                    return true;
                } catch(Exception ex){
                    clickListener.adapter.log.error(ex.getMessage(), ex);
                    return true;
                }

            } else if (item.getGroupId() == 17) {
                // Same as copying, but through the move methods. The item id is the destination
                // repertoire id from group 17.
                try {
                    // Move a música para outro repertório.
                    ActionBarRepertorio actionBarRepertorio = (ActionBarRepertorio) clickListener.adapter.appCompatActivity;
                    if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
                        actionBarRepertorio.moveFullMusicaToRepertorio(actionBarRepertorio.getFullMusicas().get(clickListener.position), item.getItemId());
                    } else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
                        actionBarRepertorio.moveLightMusicaToRepertorio(actionBarRepertorio.getLightMusicas().get(clickListener.position), item.getItemId());
                    }
                    return true;
                } catch(Exception ex){
                    clickListener.adapter.log.error(ex.getMessage(), ex);
                    return true;
                }

            } else {
                // Entries outside the dynamic groups are the fixed items of menu_list_popup,
                // matched by resource id.
                int itemId = item.getItemId();
                if (itemId == R.id.menu_favoritos) {

                    // Adiciona aos favoritos.
                    if (clickListener.titleItem.navType == ListingType.artista || clickListener.titleItem.navType == ListingType.artista_extra ||
                            clickListener.titleItem.navType == ListingType.musica || clickListener.titleItem.navType == ListingType.musica_extra) {

                        // Favoriting from browse rows needs a NavegacaoFragment host; under any
                        // other fragment nothing happens.
                        if (clickListener.adapter.listFragment instanceof NavegacaoFragment) {
                            NavegacaoFragment navegacaoFragment = (NavegacaoFragment) clickListener.adapter.listFragment;
                            navegacaoFragment.addFavorite(clickListener.position);
                        }

                    } else if (clickListener.titleItem.navType == ListingType.artista_pesquisa || clickListener.titleItem.navType == ListingType.artista_extra_pesquisa
                    || clickListener.titleItem.navType == ListingType.musica_pesquisa || clickListener.titleItem.navType == ListingType.musica_extra_pesquisa) {

                        // Search rows are favorited through whichever search activity hosts the
                        // list, full or light.
                        if (clickListener.adapter.appCompatActivity instanceof ActionBarPesquisa) {
                            ActionBarPesquisa actionBarPesquisa = (ActionBarPesquisa) clickListener.adapter.appCompatActivity;
                            actionBarPesquisa.favoriteItem(clickListener.position);
                        } else if (clickListener.adapter.appCompatActivity instanceof ActionBarPesquisaLight) {
                            ActionBarPesquisaLight actionBarPesquisa = (ActionBarPesquisaLight) clickListener.adapter.appCompatActivity;
                            actionBarPesquisa.favoriteItem(clickListener.position);
                        }

                    } else if (clickListener.titleItem.navType == ListingType.recente || clickListener.titleItem.navType == ListingType.recente_extra) {
                        // Recent rows are favorited through a SetlistFragment; under any other
                        // fragment nothing happens.
                        Fragment f = clickListener.adapter.listFragment;
                        if (f instanceof SetlistFragment) {
                            SetlistFragment sf = (SetlistFragment) f;
                            sf.addSongFavorite(clickListener.position);
                        }

                    }
                    // Other navTypes are consumed with no action.
                    return true;

                } else if (itemId == R.id.menu_atualizar_musicas) {
                    // The row's count goes in as the first argument of updateArtist together with
                    // its navType, with showMessage set to false.
                    clickListener.adapter.refreshListFragment(clickListener.titleItem.getCount(), clickListener.titleItem.navType, false);
                    return true;

                } else if (itemId == R.id.menu_excluir_favorito) {
                    // This is a direct cast. Under any other fragment the ClassCastException is
                    // caught by the outer catch and logged.
                    SetlistFragment f = (SetlistFragment) clickListener.adapter.listFragment;
                    f.removeFavorite(clickListener.position);
                    return true;

                } else if (itemId == R.id.menu_excluir) {
                    // The activity check and the fragment check are independent, so if both match,
                    // both handlers run.
                    if (clickListener.adapter.appCompatActivity != null && clickListener.adapter.appCompatActivity instanceof ActionBarRepertorio) {
                        ActionBarRepertorio actionBarRepertorio = (ActionBarRepertorio) clickListener.adapter.appCompatActivity;
                        actionBarRepertorio.showDeleteMusicaDialog(clickListener.position);
                    }
                    if (clickListener.adapter.listFragment != null) {
                        if (clickListener.adapter.listFragment instanceof NavegacaoFragment) {
                            NavegacaoFragment navegacaoFragment = (NavegacaoFragment) clickListener.adapter.listFragment;
                            navegacaoFragment.showDeleteDialog(clickListener.position);
                        } else if (clickListener.adapter.listFragment instanceof SetlistFragment) {
                            SetlistFragment setlistFragment = (SetlistFragment) clickListener.adapter.listFragment;
                            // Under a SetlistFragment only recent rows are removed here; favourite
                            // rows are removed through menu_excluir_favorito.
                            if (clickListener.titleItem.navType == ListingType.recente || clickListener.titleItem.navType == ListingType.recente_extra) {
                                setlistFragment.removeRecentSong(clickListener.position);
                            }
                        }
                    }
                    return true;

                } else if (itemId == R.id.menu_baixar_musica) {
                    // Only ActionBarDownload or ActionBarArtista hosts act on this, as
                    // notifyActivityItemSelected shows.
                    clickListener.adapter.notifyActivityItemSelected(clickListener.position);
                    return true;

                } else if (itemId == R.id.menu_baixar_todas) {
                    clickListener.adapter.downloadAllSongs();
                    return true;

                } else if (itemId == R.id.menu_editar_cifra) {
                    // The fragment and the activity are tried in turn, so either or both may open
                    // the editor.
                    if (clickListener.adapter.listFragment != null && clickListener.adapter.listFragment instanceof ChordEditor) {
                        ChordEditor editor = (ChordEditor) clickListener.adapter.listFragment;
                        editor.editChord(clickListener.position);
                    }
                    if (clickListener.adapter.actionBarListActivity != null && clickListener.adapter.actionBarListActivity instanceof ChordEditor) {
                        ChordEditor editor = (ChordEditor) clickListener.adapter.actionBarListActivity;
                        editor.editChord(clickListener.position);
                    }
                    return true;

                } else if (itemId == R.id.menu_compartilhar) {
                    // adLayout stays null for navTypes not listed below, and that null is passed
                    // to shareChordSheet in FULL.
                    BaseType adLayout = null;
                    if (clickListener.titleItem.navType == ListingType.musica || clickListener.titleItem.navType == ListingType.musica_pesquisa ||
                            clickListener.titleItem.navType == ListingType.favorito_musica || clickListener.titleItem.navType == ListingType.recente) {
                        adLayout = BaseType.nativa;
                    } else if (clickListener.titleItem.navType == ListingType.musica_extra || clickListener.titleItem.navType == ListingType.musica_extra_pesquisa ||
                            clickListener.titleItem.navType == ListingType.favorito_musica_extra || clickListener.titleItem.navType == ListingType.recente_extra) {
                        adLayout = BaseType.extra;
                    }
                    if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
                        AppUtils.shareChordSheet(clickListener.titleItem.getCount(), adLayout, clickListener.adapter.context);
                    } else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
                        // LIGHT shares by song id alone, without a BaseType.
                        AppUtils.shareSong(clickListener.titleItem.getCount(), clickListener.adapter.context);
                    }
                    return true;

                } else if (itemId == R.id.menu_renomear) {
                    if (clickListener.adapter.listFragment != null && clickListener.adapter.listFragment instanceof NavegacaoFragment) {
                        NavegacaoFragment navegacaoFragment = (NavegacaoFragment) clickListener.adapter.listFragment;
                        navegacaoFragment.renameItem(clickListener.position);
                    }
                    return true;

                } else if (itemId == R.id.menu_favoritar_artista) {
                    // Adiciona artista aos favoritos a partir de uma música.
                    if (clickListener.titleItem.navType == ListingType.musica || clickListener.titleItem.navType == ListingType.musica_extra) {
                        // This is a direct cast, so browse song rows expect a NavegacaoFragment
                        // host; anything else ends in the outer catch.
                        NavegacaoFragment navegacaoFragment = (NavegacaoFragment) clickListener.adapter.listFragment;
                        navegacaoFragment.addFavoriteArtist(clickListener.position);
                    } else if (clickListener.titleItem.navType == ListingType.musica_pesquisa || clickListener.titleItem.navType == ListingType.musica_extra_pesquisa) {
                        if (clickListener.adapter.appCompatActivity instanceof ActionBarPesquisa) {
                            ActionBarPesquisa actionBarPesquisa = (ActionBarPesquisa) clickListener.adapter.appCompatActivity;
                            actionBarPesquisa.favoriteArtistItem(clickListener.position);
                        } else if (clickListener.adapter.appCompatActivity instanceof ActionBarPesquisaLight) {
                            // The light search activity exposes the same action under a different
                            // method name.
                            ActionBarPesquisaLight actionBarPesquisa = (ActionBarPesquisaLight) clickListener.adapter.appCompatActivity;
                            actionBarPesquisa.favoriteArtistFromSong(clickListener.position);
                        }
                    } else if (clickListener.titleItem.navType == ListingType.recente || clickListener.titleItem.navType == ListingType.recente_extra ||
                            clickListener.titleItem.navType == ListingType.favorito_musica || clickListener.titleItem.navType == ListingType.favorito_musica_extra) {
                        Fragment fragment = clickListener.adapter.listFragment;
                        // This is a direct cast, so recent and favourite song rows expect a
                        // SetlistFragment host.
                        SetlistFragment sf = (SetlistFragment) fragment;
                        sf.addArtistFavorite(clickListener.position);
                    }
                    return true;

                } else if (itemId == R.id.menu_exibir_artista) {

                    // Both host checks run, so a SetlistFragment and an ActionBarRepertorio host
                    // could each act on the same tap.
                    if (clickListener.adapter.listFragment != null && clickListener.adapter.listFragment instanceof SetlistFragment) {
                        SetlistFragment setlistFragment = (SetlistFragment) clickListener.adapter.listFragment;
                        setlistFragment.openArtistSongs(clickListener.position);
                    }
                    if (clickListener.adapter.appCompatActivity != null && clickListener.adapter.appCompatActivity instanceof ActionBarRepertorio) {
                        ActionBarRepertorio actionBarRepertorio = (ActionBarRepertorio) clickListener.adapter.appCompatActivity;
                        actionBarRepertorio.openSelectedItem(clickListener.position);
                    }
                    return true;

                } else if (itemId == R.id.menu_alterar_genero) {
                    if (clickListener.adapter.listFragment != null && clickListener.adapter.listFragment instanceof NavegacaoFragment) {
                        NavegacaoFragment navegacaoFragment = (NavegacaoFragment) clickListener.adapter.listFragment;
                        navegacaoFragment.changeGenero(clickListener.position);
                    }
                    return true;

                } else {
                    // Unknown item ids are consumed without action.
                    return true;
                }
            }
        } catch (Exception ex) {
            // Reached by exceptions from branches without their own catch, such as failed casts or
            // DAO errors. The method then falls through to return true.
            clickListener.adapter.log.error(ex.getMessage(), ex);
        }
        // Also reached when a group 2 entry is picked in an edition that is neither FULL nor
        // LIGHT.
        return true;
    }
}
