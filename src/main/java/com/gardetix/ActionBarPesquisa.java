/*
 * Runs a search screen that sends a typed query to one of four sources and lists the results in a
 * RecyclerView: the local database, a server reached through Volley, the current artist, or
 * repertoires. The search view calls performSearch on every keystroke and on submit. Results
 * arrive later as MessageBus events in update, which fills the list through showFilteredResults,
 * showArtistResults or showRepertorioResults. Row clicks, favoriting, loading an artist and chord
 * editing all read the row at an adapter position, then branch on its ListingType and on whether
 * the edition is FULL or LIGHT. The searchSource field is set in onCreate and may be changed by
 * the source dialog; it decides both where a query goes and how a clicked row is opened.
 */
package com.gardetix;

import app.listener.ChordEditor;
import app.listener.ItemClickListener;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dao.ArtistDao;
import app.dao.ChordDao;
import app.dao.FavoriteArtistDao;
import app.dao.FavoriteMusicDao;
import app.dao.MusicDao;
import app.data.MusicaDao;
import app.purchase.SubscriptionManager;
import app.ui.AssinaturaDialog;
import app.util.AppUtils;
import app.util.ArtistSearch;
import app.util.ConnectionManager;
import app.util.LocalSearch;
import app.util.NavigationHistory;
import app.util.RepertoireSearch;
import app.util.SessionHolder;
import app.util.SettingsStore;

import app.model.Artist;
import app.model.LightFavoriteArtist;
import app.model.LightFavoriteSong;
import app.model.Chord;
import app.model.Song;

import app.model.CifraFavoritaArtista;
import app.model.CifraFavoritaMusica;

import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.MethodCallSpec;
import com.gardetix.modelo.SongItem;
import com.gardetix.modelo.ItemViewHolder;
import com.gardetix.modelo.TitleItem;
import com.gardetix.modelo.ValueNotifier;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.ItemListAdapter;
import com.gardetix.modelo.token.Auth;
import com.gardetix.modelo.token.TokenFiltro;
import com.gardetix.modelo.volley.Cifra;
import com.gardetix.modelo.volley.ResultadoBusca;
import com.gardetix.volley.ControlaVolley;
import com.cydetro.R;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;

import app.cifras.AccountPlan;
import app.cifras.BaseType;
import app.cifras.AppEvent;
import app.cifras.ConnectionState;
import app.cifras.DataSource;
import app.cifras.DialogType;
import app.cifras.Edition;
import app.cifras.ListingType;
import app.cifras.PlaybackOrder;
import app.cifras.RefreshType;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ActionBarPesquisa extends AppCompatActivity implements ItemClickListener, ChordEditor,

		Observer {

	/**
	 * Shared by every instance of this class. showToast creates it once and afterwards only
	 * changes its text, so a new message replaces the one on screen. cancelToast hides it before
	 * each new search.
	 */
	private static Toast toast;
	protected final Logger logger = Logger.getLogger(ActionBarPesquisa.class);
	/**
	 * Set to this in onCreate. The dialogs built here and the version-choice classes use it as
	 * their context, so it must be set before any of them runs.
	 */
	ActionBarPesquisa activity;
	/**
	 * Index into the cifra list shown by VersionChoiceDialog. VersionSelectListener writes the
	 * tapped row into it, and VersionLoadListener reads it when the user loads.
	 */
	int selectedVersion;
	/**
	 * Its current adapter feeds every position-based action here (favorites, chord editing,
	 * loading an artist), so those actions work on whichever list was shown last.
	 */
	protected RecyclerView resultList;
	private FrameLayout listContainer;
	/**
	 * Rows of the last server, local or artist search. Each new result replaces the whole list
	 * rather than adding to it.
	 */
	private List<TitleItem> items;
	/**
	 * Songs of the last repertoire search. They are kept so onItemClick can read the full SongItem
	 * at the clicked position, because the list rows carry only a title, an artist and one code.
	 */
	private List<SongItem> repertorioItems;
	private ImageView divider;
	private TextView resultText;
	/**
	 * Visible only between a query change and the arrival of its result; the show* methods hide it
	 * again when they reveal the list.
	 */
	private RelativeLayout loadingPanel;
	private TemplateView adView;
	/**
	 * Kept only so onDestroy can release the ad.
	 */
	private NativeAd loadedNativeAd;
	private SearchView searchView;
	/**
	 * Decides both where performSearch sends a query and how onItemClick opens a row. onCreate
	 * sets it to local or servidor from settings, and the source dialog can switch it to any of
	 * the four sources.
	 */
	private DataSource searchSource;

	/**
	 * Only an artista row opens the artist screen; any other type does nothing. The id and name
	 * come from the text views of the clicked row.
	 */
	private void openArtista(Integer idArtista, ListingType nav,
			String nomeArtista) {
		if (nav == ListingType.artista) {
			Intent intent = new Intent(this, ActionBarArtista.class);
			intent.putExtra("codigoArtista", idArtista);
			intent.putExtra("nomeArtista", nomeArtista);
			startActivity(intent);
		}
	}

	private void onSearchFinished() {

	}

	private void handleSearchIntent(Intent searchIntent) {
		if (Intent.ACTION_SEARCH.equals(searchIntent.getAction())) {
			searchIntent.getStringExtra(SearchManager.QUERY);
		}
	}

	/**
	 * Shows the active source in the result header. A source with no case, such as local_servidor,
	 * leaves the previous text in place. A null source throws inside the switch, and the catch
	 * block logs it.
	 */
	private void updateSearchLabel(DataSource fonte) {
		try {
			switch (fonte) {
			case local: {
				resultText.setText(getString(R.string.action_pesquisa_local));
				break;
			}
			case servidor: {
				resultText.setText(getString(R.string.action_pesquisa_servidor));
				break;
			}
			case repertorio: {
				resultText
						.setText(getString(R.string.action_pesquisa_repertorio));
				break;
			}
			case artista: {
				resultText.setText(getString(R.string.action_pesquisa_artista));
				break;
			}
			default:
				break;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Called from onCreateOptionsMenu, so searchView stays null until the menu has been built.
	 */
	private void setupSearchView(MenuItem searchItem,
			SearchManager searchManager) {
		try {

			searchView = (SearchView) searchItem.getActionView();
			searchView.setIconifiedByDefault(true); // Do iconify the widget;
													// do
													// not expand by default
			searchView.setSubmitButtonEnabled(true);

			// The widget is iconified by default and then opened at once, so it starts expanded
			// and can still be collapsed by its close button.
			searchView.setIconified(false);

			searchView.setImeOptions(searchView.getImeOptions()
					| 3 // the lowest nibble is our actionID, will be
							// EditorInfo.IME_ACTION_SEARCH
					| 268435456 // this is EditorInfo.IME_FLAG_NO_EXTRACT_UI
					| 33554432); // this is EditorInfo.IME_FLAG_NO_FULLSCREEN

			// Returning false keeps SearchView's default close handling.
			searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				@Override
				public boolean onClose() {
					return false;
				}
			});

			// Tapping the search icon asks for the source again, so the source can be changed
			// before typing.
			searchView.setOnSearchClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSearchTypeDialog();

				}

			});

			// Every keystroke starts a full search. The result views are hidden and the loading
			// panel shown until a result event reaches update, whose display method shows the list
			// again.
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String query) {
					resultText.setVisibility(View.GONE);
					divider.setVisibility(View.GONE);
					resultList.setVisibility(View.GONE);
					listContainer.setVisibility(View.GONE);
					loadingPanel.setVisibility(View.VISIBLE);
					cancelToast();
					performSearch(query);

					// Returning false leaves the change to SearchView's default handling.
					return false;
				}

				@Override
				public boolean onQueryTextSubmit(String s) {
					resultText.setVisibility(View.GONE);
					divider.setVisibility(View.GONE);
					resultList.setVisibility(View.GONE);
					listContainer.setVisibility(View.GONE);
					loadingPanel.setVisibility(View.VISIBLE);
					cancelToast();
					performSearch(s);
					// Returning false leaves the submission to SearchView's default handling; the
					// search itself has already been started above.
					return false;
				}
			});
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * A server search with no active connection stops at a dialog: Yes opens the login screen and
	 * closes this one, and No collapses the search view. Every other case hands the query to the
	 * searcher for the current source, and its result arrives later in update. No search runs when
	 * searchSource matches none of the four sources.
	 */
	protected void performSearch(String query) {
		try {
			if (searchSource == DataSource.servidor
					&& ConnectionManager.getInstance().getState() != ConnectionState.conectado) {
				// setCancelable(false) forces a choice between logging in and dropping the search.
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setIcon(R.drawable.icon48x48);
				dialog.setTitle(activity.getString(R.string.servidor));
				dialog.setMessage(activity
						.getString(R.string.conectar_servidor_login));
				dialog.setPositiveButton(activity.getString(R.string.sim),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									dialog.dismiss();
									Intent i = new Intent(activity,
											ActivityLogin.class);
									startActivity(i);
									// Finishing removes this screen from the back stack, so
									// leaving the login screen does not return here.
									finish();
								} catch (Exception e) {
									logger.error(e.getMessage(), e);
								}
							}
						});

				dialog.setNegativeButton(activity.getString(R.string.nao),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								searchView.setIconified(true);
								// Rebuilding the menu resets the search widget, so the screen
								// looks as it did before typing.
								supportInvalidateOptionsMenu();
								dialog.dismiss();
							}
						});

				dialog.setIcon(R.drawable.icon48x48);
				dialog.setCancelable(false);
				dialog.show();

			} else {
				if (searchSource == DataSource.servidor) {
					if (ConnectionManager.getInstance().getState() == ConnectionState.desconectado) {
						ConnectionManager.getInstance().connect(this);
					}
					searchServer(query);
				} else if (searchSource == DataSource.local) {
					// Local and repertoire searches pass this class as target, and update accepts
					// their finished events only for that target. The artist search passes none,
					// and update takes its finished event from any target.
					LocalSearch.getInstance().searchLocal(query,
							ActionBarPesquisa.class);
				} else if (searchSource == DataSource.artista) {
					ArtistSearch.getInstance().searchArtists(query);
				} else if (searchSource == DataSource.repertorio) {
					RepertoireSearch.getInstance().searchRepertoires(query,
							ActionBarPesquisa.class);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * The row's id, title and type are read back from the text of the clicked view. Each row must
	 * therefore show its ListingType name and a numeric id. An id that is not a number throws, and
	 * the catch block only logs it.
	 */
	@Override
	public void onItemClick(View v, int position) {
		try {

			ItemViewHolder holder = new ItemViewHolder(v);
			ListingType nav = AppUtils.getNavTypeByName(holder.getTypeView()
					.getText().toString());

			try {
				// Server rows: an artist opens the artist screen. A song enqueues a request for
				// its cifras, and update passes the resulting volley_cifras_by_musica event to
				// openCifra.
				if (searchSource == DataSource.servidor) {
					if (nav == ListingType.artista) {
						openArtista(
								Integer.parseInt(holder.getIdView().getText()
										.toString()),
								nav,
								holder.getTitleView().getText().toString());
					} else if (nav == ListingType.musica) {
						try {
							TokenFiltro tokenFiltro = new TokenFiltro(Auth
									.getInstance().getTokenUsuario(), Integer
									.parseInt(holder.getIdView().getText()
											.toString()));
							ControlaVolley
									.getInstance().enqueueCifrasByMusica(
											tokenFiltro, this);
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
						}

					}
				} else if (searchSource == DataSource.local) {
					// Local artist rows publish carregar_musica_artista with the list [id, listing
					// type] and then close this screen, so a MessageBus observer can list that
					// artist's songs.
					if (nav == ListingType.artista_pesquisa) {
						MessageBus.getInstance().notifyEventWithList(
								AppEvent.carregar_musica_artista,
								new ArrayList<Object>() {
									{
										add(Integer.parseInt(holder.getIdView()
												.getText().toString()));
										add(ListingType.artista);
									}
								});
						finish();
					} else if (nav == ListingType.artista_extra_pesquisa) {
						MessageBus.getInstance().notifyEventWithList(
								AppEvent.carregar_musica_artista,
								new ArrayList<Object>() {
									{
										add(Integer.parseInt(holder.getIdView()
												.getText().toString()));
										add(ListingType.artista_extra);
									}
								});
						finish();
					} else if (nav == ListingType.musica_pesquisa) {
						// Song rows open the session's song activity with the song code, the name
						// and the base as an ordinal. FLAG_ACTIVITY_CLEAR_TOP brings back an
						// instance already in the task, clearing the screens above it, instead of
						// stacking another one.
						AppUtils.showToast(
								getString(R.string.carregando_musica), this);
						Intent intentSong = new Intent(
								this,
								SessionHolder
										.getInstance()
										.getSession()
										.getSongActivity());
						intentSong.putExtra(
								"codigoMusica",
								Integer.parseInt(holder.getIdView().getText()
										.toString()));
						intentSong.putExtra("nomeMusica", holder.getTitleView()
								.getText().toString());
						// tipoBase is sent as an BaseType ordinal, so reordering that enum changes
						// what receivers read.
						intentSong.putExtra("tipoBase",
								BaseType.nativa.ordinal());
						intentSong.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentSong);
					} else if (nav == ListingType.musica_extra_pesquisa) {
						AppUtils.showToast(
								getString(R.string.carregando_musica), this);
						Intent intentSong = new Intent(
								this,
								SessionHolder
										.getInstance()
										.getSession()
										.getSongActivity());
						intentSong.putExtra(
								"codigoMusica",
								Integer.parseInt(holder.getIdView().getText()
										.toString()));
						intentSong.putExtra("nomeMusica", holder.getTitleView()
								.getText().toString());
						intentSong.putExtra("tipoBase",
								BaseType.extra.ordinal());
						intentSong.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentSong);
					}

				} else if (searchSource == DataSource.artista) {

					// Artist search rows carry the song types of the local search.
					if (nav == ListingType.musica_pesquisa) {
						// Uses this class's shared toast, so the message replaces any search toast
						// still showing.
						try {
							showToast(getString(R.string.carregando_musica),
									false);
							Intent intent = new Intent(
									this,
									SessionHolder
											.getInstance()
											.getSession()
											.getSongActivity());
							intent.putExtra(
									"codigoMusica",
									Integer.parseInt(holder.getIdView()
											.getText().toString()));
							intent.putExtra("nomeMusica", holder.getTitleView()
									.getText().toString());
							intent.putExtra("tipoBase",
									BaseType.nativa.ordinal());
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
						}

					} else if (nav == ListingType.musica_extra_pesquisa) {
						try {
							showToast(getString(R.string.carregando_musica),
									false);
							Intent intent = new Intent(
									this,
									SessionHolder
											.getInstance()
											.getSession()
											.getSongActivity());
							intent.putExtra(
									"codigoMusica",
									Integer.parseInt(holder.getIdView()
											.getText().toString()));
							intent.putExtra("nomeMusica", holder.getTitleView()
									.getText().toString());
							intent.putExtra("tipoBase",
									BaseType.extra.ordinal());
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
						}
					}
				} else if (searchSource == DataSource.repertorio) {
					try {
						// position indexes repertorioItems directly. This relies on
						// showRepertorioResults having built the rows in the same order as that
						// list.
						SongItem findItem = repertorioItems.get(position);
						Intent intent = new Intent(
								ActionBarPesquisa.this,
								SessionHolder
										.getInstance()
										.getSession()
										.getSongActivity()
						);
						// FULL sends the song's own base kind, while LIGHT always sends nativa.
						// Any other edition still starts the activity, but with no extras.
						if (AppEdition
								.getInstance2()
								.getEdition() == Edition.FULL) {
							// The repertoire code comes from getEndPos and the song code from
							// getStartPos. acaoRepertorio is sent as the ordinal of
							// selecao_usuario.
							intent.putExtra("codigoRepertorio",
									findItem.getEndPos());
							intent.putExtra("acaoRepertorio",
									PlaybackOrder.selecao_usuario
											.ordinal());
							intent.putExtra(
									"posicaoRepertorio",
									findItem.getOrder());
							intent.putExtra("codigoMusica",
									findItem.getStartPos());
							intent.putExtra("nomeMusica",
									findItem.getTitle());
							intent.putExtra("tipoBase",
									findItem.getKind().ordinal());
						} else if (AppEdition.getInstance2()
								.getEdition() == Edition.LIGHT) {
							intent.putExtra("codigoRepertorio",
									findItem.getEndPos());
							intent.putExtra("acaoRepertorio",
									PlaybackOrder.selecao_usuario
											.ordinal());
							intent.putExtra(
									"posicaoRepertorio",
									findItem.getOrder());
							intent.putExtra("codigoMusica",
									findItem.getStartPos());
							intent.putExtra("nomeMusica",
									findItem.getTitle());
							intent.putExtra("tipoBase",
									BaseType.nativa.ordinal());
						}
						startActivity(intent);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		} catch (Exception e1) {
			logger.error(e1.getMessage(), e1);
		}
	}

	/**
	 * Does nothing until showToast has created the shared toast.
	 */
	public void cancelToast() {
		if (toast != null) {
			toast.cancel();
		}
	}

	/**
	 * Requested only under the plan check in onCreate. When an ad arrives, it is stored in
	 * loadedNativeAd for onDestroy and shown in the template view with a default style.
	 */
	protected void loadNativeAd() {
		try {
			NativeAd.OnNativeAdLoadedListener auxListener = new NativeAd.OnNativeAdLoadedListener() {

				@Override
				public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
					try {

						com.google.android.ads.nativetemplates.NativeTemplateStyle nativeAdStyle = new com.google.android.ads.nativetemplates.NativeTemplateStyle.Builder()
								.build();
						loadedNativeAd = unifiedNativeAd;
						adView.setStyles(nativeAdStyle);
						adView.setNativeAd(unifiedNativeAd);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}

			};

			com.google.android.gms.ads.AdLoader adLoader = new com.google.android.gms.ads.AdLoader.Builder(
					activity, getString(R.string.admob_native_pesquisa))
					.forNativeAd(auxListener)
					.withAdListener(new com.google.android.gms.ads.AdListener() {
						@Override
						public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError errorCode) {
							// load failures are ignored
						}
					}).withNativeAdOptions(new com.google.android.gms.ads.nativead.NativeAdOptions.Builder().build()).build();

			adLoader.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Loads the songs of the artist of a song row and closes this screen. The screen closes
	 * whenever the list has rows, even when the row type matched no branch. A song of the user's
	 * base sends its artist as ListingType.artista_extra.
	 */
	public void loadSongArtist(Integer position) {
		try {
			ItemListAdapter musicListAdapter = (ItemListAdapter) resultList
					.getAdapter();

			// item.getCount() holds the song id. The nativa base is read through
			// app.data.MusicaDao and the extra base through app.dao.MusicDao.
			if (musicListAdapter.getItemCount() > 0) {
				TitleItem item = musicListAdapter.getItem(position);
				ListingType nav = item.getNavType();
				if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
					if (nav == ListingType.musica_pesquisa) {
						final Song song = new MusicaDao(this).findById(item.getCount());
						MessageBus.getInstance().notifyEventWithList(
								AppEvent.carregar_musica_artista,
								new ArrayList<Object>() {
									{
										add(song.getArtist().getId());
										add(ListingType.artista);
									}
								});
					} else if (nav == ListingType.musica_extra_pesquisa) {
						final Song song = new MusicDao(this).findById(item.getCount());
						MessageBus.getInstance().notifyEventWithList(
								AppEvent.carregar_musica_artista,
								new ArrayList<Object>() {
									{
										add(song.getArtist().getId());
										add(ListingType.artista_extra);
									}
								});
					}
				} else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
					if (nav == ListingType.musica_pesquisa) {
						final Song song = new MusicaDao(this).findById(item.getCount());
						MessageBus.getInstance().notifyEventWithList(
								AppEvent.carregar_musica_artista,
								new ArrayList<Object>() {
									{
										add(song.getArtist().getId());
										add(ListingType.artista);
									}
								});
					}
				}
				finish();

			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Any failure, such as a failed song lookup, ends here with a toast, and the screen
			// stays open.
			showToast(getString(R.string.problema_funcionalidade_item), false);
		}
	}

	/**
	 * Builds the server or local result list: all artists first, then all songs, as artista and
	 * musica rows. The progress dialog opens and closes within this call, and the finally block
	 * closes it even when building the list fails.
	 */
	protected void showFilteredResults(ResultadoBusca resultadosBusca) {
		ProgressDialog dialog = null;
		try {
			dialog = ProgressDialog.show(this, getString(R.string.aguarde),
					getString(R.string.filtrando_dados), false);
			items = new Vector<TitleItem>();
			items.addAll(AppUtils.toNavItemsFromArtists(
					resultadosBusca.getArtistas(), ListingType.artista, this));
			items.addAll(AppUtils.toNavItemsFromSongs(
					resultadosBusca.getMusicas(), ListingType.musica, this));

			ItemListAdapter musicListAdapter = null;
			// Local and server lists differ only in the adapter's third argument. For any other
			// source the adapter stays null, and setting it clears the list.
			if (searchSource == DataSource.local) {
				musicListAdapter = new ItemListAdapter(this, items, true, true,
						false, this, getString(R.string.admob_native_navegacao));
			} else if (searchSource == DataSource.servidor) {
				musicListAdapter = new ItemListAdapter(this, items, true,
						false, false, this,
						getString(R.string.admob_native_navegacao));
			}

			resultList.setAdapter(musicListAdapter);
			RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
			resultList.setLayoutManager(mLayoutManager);
			String finalTextMessage = getString(R.string.nenhum_item_encontrado_base);
			// Header text by count: 0 gives the none-found string, 1 gives the single-item string,
			// and 12 formats itens_encontrados with 12.
			if (items.size() == 0) {
				finalTextMessage = getString(R.string.nenhum_item_encontrado_base);
			} else if (items.size() == 1) {
				finalTextMessage = getString(R.string.um_item_encontrado);
			} else {
				finalTextMessage = String.format(
						getString(R.string.itens_encontrados), items.size());
			}
			AppUtils.showToast(finalTextMessage, this);
			// Reverses the hiding done when the query changed.
			resultText.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
			resultList.setVisibility(View.VISIBLE);
			listContainer.setVisibility(View.VISIBLE);
			loadingPanel.setVisibility(View.GONE);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Receives the cifra versions of one server song. null shows an error toast. Exactly one opens
	 * the song screen directly, with an empty versaoCifra. Two or more open VersionChoiceDialog,
	 * and an empty list does nothing.
	 */
	protected void openCifra(List<Cifra> results) {
		try {
			if (results == null) {
				AppUtils.showToast(getString(R.string.problema_carregar_cifra),
						this);
				return;
			}
			if (results.size() == 1) {
				Cifra song = results.get(0);

				Intent intent = new Intent(
						this,
						SessionHolder
								.getInstance()
								.getSession()
								.getSongActivity());
				Bundle bundle = new Bundle();

				bundle.putString("nomeArtista", song.getMusica().getArtista()
						.getNome());
				// Genre is optional on the artist, so nomeGenero is left out of the bundle when
				// there is none.
				if (song.getMusica().getArtista().getGenero() != null) {
					bundle.putString("nomeGenero", song.getMusica()
							.getArtista()
							.getGenero()
							.getNome());
				}
				bundle.putString("letraArtista",
						song.getMusica().getArtista()
								.getLetra());
				bundle.putString("nomeMusica", song.getMusica().getNome());
				bundle.putString("cifra", song.getCifra());
				bundle.putString("afinacao", song.getAfinacao());
				bundle.putInt("capo", song.getCapo());
				bundle.putString("tom", song.getTom());
				bundle.putString("versaoCifra", "");

				intent.putExtras(bundle);

				startActivity(intent);
			} else if (results.size() > 1) {
				// runOnUiThread runs the dialog at once when already on the UI thread and posts it
				// otherwise.
				runOnUiThread(new VersionChoiceDialog(this, results));
			}
		} catch (Exception e) {
			AppUtils.showToast(getString(R.string.problema_carregar_cifra),
					this);
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Handles both local and artist search results. The first argument must be an ArrayList of
	 * TitleItem, which replaces items. A null argument list is ignored.
	 */
	protected void showArtistResults(List<Object> values) {
		if (values == null) {
			return;
		}
		ProgressDialog dialog = null;
		try {
			dialog = ProgressDialog.show(this, getString(R.string.aguarde),
					getString(R.string.filtrando_dados), false);
			items = (ArrayList<TitleItem>) values.get(0);
			ItemListAdapter musicListAdapter = new ItemListAdapter(this, items,
					true, true, false, this,
					getString(R.string.admob_native_navegacao));

			resultList.setAdapter(musicListAdapter);
			RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
			resultList.setLayoutManager(mLayoutManager);
			String finalTextMessage = getString(R.string.nenhum_item_encontrado_base);
			if (items.size() == 0) {
				finalTextMessage = getString(R.string.nenhum_item_encontrado_base);
			} else if (items.size() == 1) {
				finalTextMessage = getString(R.string.um_item_encontrado);
			} else {
				finalTextMessage = String.format(
						getString(R.string.itens_encontrados), items.size());
			}
			AppUtils.showToast(finalTextMessage, this);
			resultText.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
			resultList.setVisibility(View.VISIBLE);
			listContainer.setVisibility(View.VISIBLE);
			loadingPanel.setVisibility(View.GONE);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Turns each SongItem into a repertorio_musica row whose title joins its 1-based position and
	 * its name, so the third song gets index 3. An item that fails to convert is logged and left
	 * out of the rows.
	 */
	protected void showRepertorioResults(List<Object> values) {
		if (values == null) {
			return;
		}
		ProgressDialog dialog = null;
		try {
			dialog = ProgressDialog.show(this, getString(R.string.aguarde),
					getString(R.string.filtrando_dados), false);

			// Kept for onItemClick, which reads the SongItem at the clicked position.
			repertorioItems = (ArrayList<SongItem>) values.get(0);
			List<TitleItem> itemsFindedRepertoriosSongs = new Vector<TitleItem>();

			for (int i = 0; i < repertorioItems.size(); i++) {
				try {
					SongItem item = repertorioItems.get(i);

					itemsFindedRepertoriosSongs
							.add(new TitleItem(
									7,
									String.format(getString(
											R.string.indice_musica_repertorio),
											(i + 1), item.getTitle()),
									item.getArtist(),
									ListingType.repertorio_musica, item.getStartPos()));
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}

			ItemListAdapter musicListAdapter = new ItemListAdapter(this,
					itemsFindedRepertoriosSongs, true, false, false, this,
					getString(R.string.admob_native_navegacao));

			resultList.setAdapter(musicListAdapter);
			RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this,
					LinearLayoutManager.VERTICAL,
					false
			);
			resultList
					.setLayoutManager(mLayoutManager
					);
			String finalTextMessage = getString(R.string.nenhum_item_encontrado_base);
			// The count in the header comes from repertorioItems, not from the rows built above.
			if (repertorioItems.size() == 0) {
				finalTextMessage = getString(R.string.nenhum_item_encontrado_base);
			} else if (repertorioItems.size() == 1) {
				finalTextMessage = getString(R.string.um_item_encontrado);
			} else {
				finalTextMessage = String
						.format(getString(R.string.itens_encontrados),
								repertorioItems.size());
			}
			AppUtils.showToast(finalTextMessage, this);
			resultText.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
			resultList.setVisibility(View.VISIBLE);
			listContainer.setVisibility(View.VISIBLE);
			loadingPanel.setVisibility(View.GONE);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Dispatches on the edition. An edition that is neither FULL nor LIGHT favorites nothing.
	 */
	public void favoriteItem(Integer position) {

		if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
			favoriteItemFull(position);
		} else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
			favoriteItemLight(position);
		}
	}

	/**
	 * Favorites the artist of a song row, dispatched on the edition in the same way as
	 * favoriteItem.
	 */
	public void favoriteArtistItem(Integer position) {

		if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
			favoriteSongArtistFull(position);
		} else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
			favoriteSongArtistLight(position);
		}
	}

	/**
	 * Any row type other than the two song types changes nothing, but it still fires the artist
	 * refresh. The refresh runs after either branch unless a duplicate caused an early return.
	 */
	public void favoriteSongArtistFull(Integer position) {
		try {
			ItemListAdapter musicListAdapter = (ItemListAdapter) resultList
					.getAdapter();

			if (musicListAdapter.getItemCount() > 0) {
				TitleItem item = musicListAdapter.getItem(position);
				FavoriteArtistDao auxFavArtistDao = new FavoriteArtistDao(this);

				// Before a nativa artist is favorited, a copy with a null id is inserted into
				// app.dao.ArtistDao if no artist of that name exists there yet. The match is by
				// name only.
				if (item.getNavType() == ListingType.musica_pesquisa) {
					final Song song = new MusicaDao(this).findById(item.getCount());
					ArtistDao auxArtistDao = new ArtistDao(this);
					if (auxArtistDao.getArtistByName(song.getArtist().getName()) == null) {
						Artist artist = new Artist(null, song.getArtist().getGenre(),
								song.getArtist().getName(),
								song.getArtist().getLetter(), 0);
						auxArtistDao.insertArtist(artist);
					}
					

					BaseType baseLayout = BaseType.nativa;
					Integer artistId = song.getArtist().getId();

					// The duplicate key is the song's artist id together with nativa.
					if (auxFavArtistDao.exists(artistId, baseLayout) == true) {
						AppUtils.showToast(
								getString(R.string.artista_cadastrado_favorito),
								this);
						return;
					} else {

						CifraFavoritaArtista artistData = new CifraFavoritaArtista(null, song.getArtist(),
								baseLayout);

						auxFavArtistDao.insert(artistData);

						AppUtils.showToast(
								getString(R.string.artista_favoritado), this);

					}
				} else if (item.getNavType() == ListingType.musica_extra_pesquisa) {
					// For an extra song, an artist found by name in app.data.ArtistDao is favorited under
					// nativa with that artist's id. Otherwise the song's own artist is favorited
					// under extra.
					final Song song = new MusicDao(this).findById(item.getCount());

					FavoriteArtistDao favoriteArtistDao = new FavoriteArtistDao(
							this);

					Artist artist = new app.data.ArtistDao(this)
							.findByName(song.getArtist().getName());

					if (artist != null) {

						Integer artistId = artist.getId();
						BaseType baseLayout = BaseType.nativa;

						if (favoriteArtistDao.exists(
								artistId,
								baseLayout
						)) {
							AppUtils.showToast(
									getString(R.string.artista_cadastrado_favorito),
									this);
							return;
						}
						CifraFavoritaArtista auxArtistExtra = new CifraFavoritaArtista(
								null,
								artist,
								baseLayout
						);
						favoriteArtistDao.insert(auxArtistExtra);
					} else {
						Integer artistId = song.getArtist().getId();
						BaseType baseLayout = BaseType.extra;

						if (favoriteArtistDao.exists(artistId, baseLayout) == true) {
							AppUtils.showToast(
									getString(R.string.artista_cadastrado_favorito),
									this);
							return;
						}
						CifraFavoritaArtista auxArtistExtra = new CifraFavoritaArtista(
								null,
								song.getArtist(),
								baseLayout
						);
						favoriteArtistDao.insert(auxArtistExtra);
					}

					AppUtils.showToast(getString(R.string.artista_favoritado),
							this);

				}
				ValueNotifier.getInstance().setValue(
						RefreshType.forcar_refresh_artista);
			}
		} catch (Exception e) {
			AppUtils.showToast(getString(R.string.problema_armazenar_favorito),
					this);
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * The free-plan limit is checked before the row type, so a row that is not a song can still
	 * show the subscription dialog. The limit applies only when the subscription was not recently
	 * verified and the flavor is GRATUITA, and it is counted against artist favorites.
	 */
	public void favoriteSongArtistLight(Integer position) {
		try {
			ItemListAdapter musicListAdapter = (ItemListAdapter) resultList
					.getAdapter();

			if (musicListAdapter.getItemCount() > 0) {
				TitleItem item = musicListAdapter.getItem(position);

				if (!SubscriptionManager.getInstance().isRecentlyVerified()
						&& AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA
						&& !AppUtils.canAddItem(ListingType.artista, this)) {
					AssinaturaDialog.mostrar(
							getString(R.string.mensagem_limite_funcionalidade_atingido), false,
							DialogType.mensagem_limite_funcionalidade,
							getSupportFragmentManager());
					return;
				}

				if (item.getNavType() == ListingType.musica_pesquisa) {

					app.data.FavoriteArtistDao auxFavArtistDao = new app.data.FavoriteArtistDao(this);

					final Song song = new MusicaDao(this).findById(item.getCount());

					// LIGHT keys artist favorites by artist id alone, with no BaseType.
					if (auxFavArtistDao.existsForArtist(
							song.getArtist().getId()
					) ==
							true) {
						AppUtils.showToast(
								getString(R.string.artista_cadastrado_favorito),
								this);
						return;
					}

					auxFavArtistDao.insert(new LightFavoriteArtist(null, song.getArtist()));
					ValueNotifier.getInstance().setValue(
							RefreshType.forcar_refresh_artista);

					AppUtils.showToast(getString(R.string.artista_favoritado),
							this);
				}
			}
		} catch (Exception e) {
			AppUtils.showToast(getString(R.string.problema_armazenar_favorito),
					this);
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * FULL favorites are checked by item code plus BaseType. A stored pair shows the
	 * already-favorite toast and returns before any insert.
	 */
	public void favoriteItemFull(Integer position) {
		try {
			ItemListAdapter musicListAdapter = (ItemListAdapter) resultList
					.getAdapter();

			if (musicListAdapter.getItemCount() > 0) {
				TitleItem item = musicListAdapter.getItem(position);

				// The duplicate check uses the row's count as the artist id, but the stored record
				// holds the artist found by the row title in app.data.ArtistDao.
				if (item.getNavType() == ListingType.artista_pesquisa) {
					Artist artist = new app.data.ArtistDao(this).findByName(item.getTitle());

					FavoriteArtistDao auxFavArtistDao = new FavoriteArtistDao(this);

					Integer artistId = item.getCount();
					BaseType baseLayout = BaseType.nativa;

					if (auxFavArtistDao.exists(artistId, baseLayout) == true) {
						AppUtils.showToast(
								getString(R.string.artista_cadastrado_favorito),
								this);
						return;
					}
					CifraFavoritaArtista artistData = new CifraFavoritaArtista(
							null,
							artist,
							baseLayout
					);
					auxFavArtistDao.insert(artistData);
					ValueNotifier.getInstance().setValue(
							RefreshType.forcar_refresh_artista);

					AppUtils.showToast(getString(R.string.artista_favoritado),
							this);
				} else if (item.getNavType() == ListingType.musica_pesquisa) {

					// For songs the duplicate check runs before the song is loaded, so an existing
					// favorite costs no lookup.
					FavoriteMusicDao songFavoriteDaoAux = new FavoriteMusicDao(this);

					MusicaDao auxSongDao = new MusicaDao(this);

					Integer musicId = item.getCount();
					BaseType baseLayout = BaseType.nativa;

					if (songFavoriteDaoAux.exists(
							musicId,
							baseLayout
					)) {
						AppUtils.showToast(
								getString(R.string.musica_cadastrada_favorita),
								this);
						return;
					}

					Song song = auxSongDao.findById(item.getCount());
					CifraFavoritaMusica artistData = new CifraFavoritaMusica(null, song.getArtist(), song,
							baseLayout);

					songFavoriteDaoAux.insert(artistData);
					ValueNotifier.getInstance().setValue(
							RefreshType.forcar_refresh_musicas);
					AppUtils.showToast(getString(R.string.musica_favoritada),
							this);
				} else if (item.getNavType() == ListingType.artista_extra_pesquisa) {
					// Extra artists are looked up by title in app.dao.ArtistDao and stored under
					// extra.
					Artist artist = new ArtistDao(this).getArtistByName(item.getTitle());

					FavoriteArtistDao auxFavArtistDao = new FavoriteArtistDao(this);

					Integer artistId = item.getCount();
					BaseType baseLayout = BaseType.extra;

					if (auxFavArtistDao.exists(artistId, baseLayout) == true) {
						AppUtils.showToast(
								getString(R.string.artista_cadastrado_favorito),
								this);
						return;
					}
					CifraFavoritaArtista artistData = new CifraFavoritaArtista(
							null,
							artist,
							baseLayout
					);
					auxFavArtistDao.insert(artistData);
					ValueNotifier.getInstance().setValue(
							RefreshType.forcar_refresh_artista);

					AppUtils.showToast(getString(R.string.artista_favoritado),
							this);
				} else if (item.getNavType() == ListingType.musica_extra_pesquisa) {

					FavoriteMusicDao songFavoriteDaoAux = new FavoriteMusicDao(this);

					MusicDao auxSongCD = new MusicDao(this);

					Integer musicId = item.getCount();
					BaseType baseLayout = BaseType.extra;

					if (songFavoriteDaoAux.exists(
							musicId,
							baseLayout
					)) {
						AppUtils.showToast(
								getString(R.string.musica_cadastrada_favorita),
								this);
						return;
					}

					Song song= auxSongCD.findById(musicId);
					CifraFavoritaMusica artistData = new CifraFavoritaMusica(
							null, 
							song.getArtist(), 
							song,
							BaseType.extra
					);

					songFavoriteDaoAux.insert(artistData);
					ValueNotifier.getInstance().setValue(
							RefreshType.forcar_refresh_musicas);
					AppUtils.showToast(getString(R.string.musica_favoritada),
							this);
				}
			}
		} catch (Exception e) {
			AppUtils.showToast(getString(R.string.problema_armazenar_favorito),
					this);
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN
			);
			setContentView(R.layout.layout_pesquisar_ad);

			activity = this;
			// Registered here and removed in onDestroy. Every search result reaches this screen
			// through update.
			MessageBus.getInstance().addObserver(this);
			// action bar setup
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(
					getResources().getString(R.string.pesquisar));
			getSupportActionBar().setDisplayShowHomeEnabled(true);

			handleSearchIntent(getIntent());

			listContainer = findViewById(R.id.relativeLayoutList);
			resultList = findViewById(R.id.recyclerView);
			DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, LinearLayoutManager
					.VERTICAL
			);
			dividerItemDecoration.setDrawable(ContextCompat
					.getDrawable(
							getBaseContext(),
							R.drawable.line_divider
					));
			resultList
					.addItemDecoration(dividerItemDecoration);
			divider = findViewById(R.id.imageViewLinha);
			resultText = findViewById(R.id.textViewResultado);

			Typeface myTypeface = Typeface.createFromAsset(getAssets(),
					"fonts/san_francisco.otf");

			resultText.setTypeface(myTypeface, Typeface.BOLD);
			loadingPanel = findViewById(R.id.loadingPanel);
			// All result views start hidden, and a result handler reveals them.
			resultText.setVisibility(View.GONE);
			resultList.setVisibility(View.GONE);
			listContainer.setVisibility(View.GONE);
			loadingPanel.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);

			adView = findViewById(R.id.templateViewNativoPesquisa);

			// The native ad is shown and requested only for the GRATUITA flavor when the
			// subscription was not recently verified. Otherwise the template keeps the visibility
			// from the layout.
			if (!SubscriptionManager.getInstance().isRecentlyVerified()
					&& AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA) {
				adView.setVisibility(View.VISIBLE);
				loadNativeAd();
			}

			// Default source: local when the setting is local, servidor for anything else,
			// including local_servidor. showSearchTypeDialog, called last, can then override it.
			if (SettingsStore.getSearchType(this) == DataSource.local) {
				searchSource = DataSource.local;
			} else {
				searchSource = DataSource.servidor;
			}

			showSearchTypeDialog();

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		try {
			// Inflate the options menu from XML
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_actionbar_pesquisar, menu);

			MenuItem searchItem = menu.findItem(R.id.action_pesquisa);

			SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

			// searchView exists only after this call, and the search listeners are attached here.
			setupSearchView(searchItem, searchManager);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Removing the observer stops MessageBus from calling update on a destroyed screen. The ad is
	 * destroyed only if one was loaded.
	 */
	@Override
	protected void onDestroy() {

		try {
			MessageBus.getInstance().deleteObserver(this);
			if (loadedNativeAd != null)
				loadedNativeAd.destroy();
			super.onDestroy();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		try {

			// Troca o intent original pelo novo para futura referencia
			setIntent(intent);

			handleSearchIntent(intent);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			return true;
		}
		case R.id.action_pesquisar:
			showSearchTypeDialog();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * LIGHT favorites only nativa rows, artista_pesquisa and musica_pesquisa. Each branch first
	 * checks the free-plan limit against its own row type, then checks for a duplicate by artist
	 * id or song id, then inserts and fires a refresh.
	 */
	public void favoriteItemLight(Integer position) {
		try {
			ItemListAdapter musicListAdapter = (ItemListAdapter) resultList
					.getAdapter();

			if (musicListAdapter.getItemCount() > 0) {
				TitleItem item = musicListAdapter.getItem(position);

				if (item.getNavType() == ListingType.artista_pesquisa) {
					if (!SubscriptionManager.getInstance()
							.isRecentlyVerified()
							&& AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA
							&& !AppUtils.canAddItem(item.getNavType(), this)) {
						AssinaturaDialog.mostrar(
								getString(R.string.mensagem_limite_funcionalidade_atingido), false,
								DialogType.mensagem_limite_funcionalidade,
								getSupportFragmentManager());

						return;
					}
					// The stored artist is found by title in app.data.ArtistDao, while the
					// duplicate check uses the row's count as the artist id.
					Artist artist = new app.data.ArtistDao(this).findByName(item.getTitle());

					app.data.FavoriteArtistDao auxFavArtistDao = new app.data.FavoriteArtistDao(this);

					if (auxFavArtistDao.existsForArtist(item.getCount()) == true) {
						AppUtils.showToast(
								getString(R.string.artista_cadastrado_favorito),
								this);
						return;
					}

					auxFavArtistDao.insert(new LightFavoriteArtist(null, artist));
					ValueNotifier.getInstance().setValue(
							RefreshType.forcar_refresh_artista);

					AppUtils.showToast(getString(R.string.artista_favoritado),
							this);
				} else if (item.getNavType() == ListingType.musica_pesquisa) {

					if (!SubscriptionManager.getInstance()
							.isRecentlyVerified()
							&& AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA
							&& !AppUtils.canAddItem(item.getNavType(), this)) {
						AssinaturaDialog.mostrar(
								getString(R.string.mensagem_limite_funcionalidade_atingido), false,
								DialogType.mensagem_limite_funcionalidade,
								getSupportFragmentManager());
						return;
					}

					app.data.FavoriteMusicDao songFavoriteDao = new app.data.FavoriteMusicDao(this);
					LightFavoriteSong auxSongFavoriteItem = new LightFavoriteSong();

					Song song = new MusicaDao(this).findById(item.getCount());

					// Unlike the artist branch, the key here is the id of the loaded song, not the
					// row's count.
					if (songFavoriteDao.existsForMusic(song.getId())) {
						AppUtils.showToast(
								getString(R.string.musica_cadastrada_favorita),
								this);
						return;
					}

					auxSongFavoriteItem.setSong(song);
					auxSongFavoriteItem.setArtist(song.getArtist());

					songFavoriteDao.insert(auxSongFavoriteItem);
					ValueNotifier.getInstance().setValue(
							RefreshType.forcar_refresh_musicas);

					AppUtils.showToast(getString(R.string.musica_favoritada),
							this);

				}
			}
		} catch (Exception e) {
			AppUtils.showToast(getString(R.string.problema_armazenar_favorito),
					this);
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Builds a filter token from the user's token and the text, then enqueues the search with this
	 * activity as the receiver. performSearch calls this on each keystroke, and cancelAllRequests
	 * runs before each new enqueue.
	 */
	protected void searchServer(final String contentFilter) {

		try {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {

						TokenFiltro tokenFiltro = new TokenFiltro(Auth
								.getInstance().getTokenUsuario(), contentFilter);
						ControlaVolley.getInstance()
								.cancelAllRequests();
						ControlaVolley.getInstance().enqueueBusca(
								tokenFiltro, activity);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			});

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

	}

	/**
	 * Shown only when the setting is local_servidor or the top screen in NavigationHistory is an
	 * artist; otherwise searchSource keeps its value. The options are added in the order that the
	 * switch below expects.
	 */
	public void showSearchTypeDialog() {
		try {
			ListingType artistScreen = NavigationHistory.getInstance()
					.peekScreen();

			if (SettingsStore.getSearchType(this) == DataSource.local_servidor
					|| artistScreen == ListingType.artista
					|| artistScreen == ListingType.artista_extra) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setIcon(R.drawable.icon48x48);
				dialog.setCancelable(false);
				dialog.setTitle(getString(R.string.selecione_2_pontos));

				final ArrayAdapter<String> resultsAdapter = new ArrayAdapter<String>(
						activity, R.layout.item_dialog);

				if (SettingsStore.getSearchType(this) == DataSource.local_servidor) {

					String arrayResultAdd = getString(R.string.action_pesquisa_local);
					resultsAdapter.add(arrayResultAdd);

					arrayResultAdd = getString(R.string.action_pesquisa_servidor);
					resultsAdapter.add(arrayResultAdd);

					arrayResultAdd = getString(R.string.action_pesquisa_repertorio);
					resultsAdapter.add(arrayResultAdd);

				} else if (SettingsStore.getSearchType(this) == DataSource.local) {

					String arrayResultAdd = getString(R.string.action_pesquisa_local);
					resultsAdapter.add(arrayResultAdd);
				} else if (SettingsStore.getSearchType(this) == DataSource.servidor) {

					String arrayResultAdd = getString(R.string.action_pesquisa_servidor);
					resultsAdapter.add(arrayResultAdd);

				}

				// The artist option always comes last, so its index depends on how many options
				// came before it.
				if (NavigationHistory.getInstance().peekScreen() == ListingType.artista
						|| NavigationHistory.getInstance().peekScreen() == ListingType.artista_extra) {
					resultsAdapter.add(getString(R.string.action_pesquisa_artista));

				}

				dialog.setNegativeButton(getString(R.string.cancelar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								searchView.setIconified(true);
								dialog.dismiss();
							}
						});
				dialog.setAdapter(resultsAdapter,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {

								dialog.dismiss();
								dialog.cancel();
								try {

									// which is the index of the tapped option, so its meaning
									// depends on the setting. With local_servidor, 0 is local, 1
									// servidor, 2 repertorio and 3 artist. With local or servidor
									// alone, 0 is that source and 1 is artist.
									switch (which) {
									case 0: {
										if (SettingsStore
												.getSearchType(ApplicationCifrasOffline
														.getAppContext()) == DataSource.local_servidor) {
											searchSource = DataSource.local;
										} else if (SettingsStore
												.getSearchType(ApplicationCifrasOffline
														.getAppContext()) == DataSource.local) {
											searchSource = DataSource.local;
										} else if (SettingsStore
												.getSearchType(ApplicationCifrasOffline
														.getAppContext()) == DataSource.servidor) {
											searchSource = DataSource.servidor;
										}
										break;
									}

									case 1: {
										if (SettingsStore
												.getSearchType(ApplicationCifrasOffline
														.getAppContext()) == DataSource.local_servidor) {
											searchSource = DataSource.servidor;
										} else if (SettingsStore
												.getSearchType(ApplicationCifrasOffline
														.getAppContext()) == DataSource.local) {
											searchSource = DataSource.artista;
										} else if (SettingsStore
												.getSearchType(ApplicationCifrasOffline
														.getAppContext()) == DataSource.servidor) {
											searchSource = DataSource.artista;
										}
										break;
									}
									case 2: {
										if (SettingsStore
												.getSearchType(ApplicationCifrasOffline
														.getAppContext()) == DataSource.local_servidor) {
											searchSource = DataSource.repertorio;
										}
										break;
									}
									case 3: {
										searchSource = DataSource.artista;
										break;
									}
									default:
										break;
									}

									// The header label follows the newly chosen source.
									updateSearchLabel(searchSource);
								} catch (Exception e) {
									logger.error(e.getMessage(), e);
									showToast(
											getString(R.string.problema_selecionar_busca),
											false);
								}

							}
						});
				dialog.show();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Runs for every MessageBus notification while this screen is registered, and result must be a
	 * MethodCallSpec. Local and repertoire results are taken only when their target is this class.
	 * The server-results branch posts its work to the UI thread and returns, and it drops a null
	 * ResultadoBusca.
	 */
	@Override
    public void update(Observable group, Object result) {

		try {
			MethodCallSpec callSpec = (MethodCallSpec) result;
			if (group instanceof MessageBus) {

				if (callSpec.getDirection() == AppEvent.pesquisa_local_finalizada
						&& callSpec.getTargetClass() == ActionBarPesquisa.class) {
					showArtistResults(callSpec.getArgs());
				} else if (callSpec.getDirection() == AppEvent.pesquisa_artista_finalizada) {
					showArtistResults(callSpec.getArgs());
				} else if (callSpec.getDirection() == AppEvent.pesquisa_repertorio_finalizada
						&& callSpec.getTargetClass() == ActionBarPesquisa.class) {
					showRepertorioResults(callSpec.getArgs());
				} else if (callSpec.getDirection() == AppEvent.volley_artistas_musicas_filtro) {

					final ResultadoBusca searchResult = (ResultadoBusca) callSpec.getArgs().get(0);
					if (searchResult == null) {
						return;
					}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							// showFilteredResults touches views, so it must run on the UI thread.
							showFilteredResults(searchResult);

							onSearchFinished();

						}
					});
					return;
				} else if (callSpec.getDirection() == AppEvent.volley_cifras_by_musica
						&& callSpec.getTargetClass() == getClass()) {
					List<Cifra> list = (List<Cifra>) callSpec.getArgs().get(0);
					openCifra(list);
				} else {
					return;
				}

				onSearchFinished();

			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Reuses the one shared toast: the first call creates it with the application context, and
	 * later calls only change its text. Gravity is set only when center is true and is never
	 * reset, so once a toast is centered, later calls stay centered.
	 */
	public void showToast(final String toast2, final boolean center) {
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(), toast2, Toast.LENGTH_LONG);
		}
		toast.setText(toast2);
		toast.setDuration(Toast.LENGTH_LONG);
		if (center) {
			toast.setGravity(
					Gravity.CENTER_VERTICAL,
					0,
					0
			);
		}
		toast.show();
	}

	/**
	 * Opens the chord editor for a song row, passing the song's data and its stored chord, with
	 * request code 0. Nativa songs come from app.data.MusicaDao and app.data.ChordDao, extra songs
	 * from app.dao.MusicDao and app.dao.ChordDao. Other row types do nothing.
	 */
	@Override
	public void editChord(int position) {
		try {

			ItemListAdapter musicListAdapter = (ItemListAdapter) resultList
					.getAdapter();
			TitleItem item = musicListAdapter.getItem(position);

			if (item.getNavType() == ListingType.musica_pesquisa) {
				final Song song = new MusicaDao(this).findById(item.getCount());

				Chord auxChord = new app.data.ChordDao(this).loadChord(song);

				Intent connectorIntent = new Intent(
						this,
						SessionHolder
								.getInstance()
								.getSession()
								.getChordEditorActivity()
				);
				if (song != null) {
					connectorIntent.putExtra("codigoMusica", song.getId());
				} else {
					connectorIntent.putExtra("codigoMusica", 0);
				}
				connectorIntent.putExtra("nomeArtista", song.getArtist().getName());
				connectorIntent.putExtra("letraArtista", song.getArtist().getLetter());
				connectorIntent.putExtra("nomeMusica", song.getName());
				connectorIntent.putExtra("tipoBase", BaseType.nativa.ordinal());
				if (song.getArtist().getGenre() != null) {
					connectorIntent.putExtra("nomeGenero", song.getArtist().getGenre().getName());
				}
				connectorIntent.putExtra("afinacao", auxChord.getTuning());
				connectorIntent.putExtra("tom", auxChord.getKey());
				connectorIntent.putExtra("capo", auxChord.getCapo());
				connectorIntent.putExtra("cifra", auxChord.getText());
				startActivityForResult(connectorIntent, 0);
			} else if (item.getNavType() == ListingType.musica_extra_pesquisa) {
				final Song song = new MusicDao(this).findById(item.getCount());

				Chord auxChord = new ChordDao(this).getChordByMusic(song);

				Intent connectorIntent = new Intent(
						this,
						SessionHolder
								.getInstance()
								.getSession()
								.getChordEditorActivity()
				);
				if (song != null) {
					connectorIntent.putExtra("codigoMusica", song.getId());
				} else {
					connectorIntent.putExtra("codigoMusica", 0);
				}
				connectorIntent.putExtra("nomeArtista", song.getArtist().getName());
				connectorIntent.putExtra("letraArtista", song.getArtist().getLetter());
				connectorIntent.putExtra("nomeMusica", song.getName());
				connectorIntent.putExtra("tipoBase", BaseType.extra.ordinal());
				if (song.getArtist().getGenre() != null) {
					connectorIntent.putExtra("nomeGenero", song.getArtist().getGenre().getName());
				}
				connectorIntent.putExtra("afinacao", auxChord.getTuning());
				connectorIntent.putExtra("tom", auxChord.getKey());
				connectorIntent.putExtra("capo", auxChord.getCapo());
				connectorIntent.putExtra("cifra", auxChord.getText());
				startActivityForResult(connectorIntent, 0);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

	}
}
