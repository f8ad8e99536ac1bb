/*
 * Searches songs and artists by free text off the main thread and publishes them on the message
 * bus together with the class that asked. searchLocal records that class, bumps the request
 * counter and starts a task carrying that number. The task returns null at once for an empty
 * query; otherwise it pauses 600 ms and runs edition-specific queries, checking the counter before
 * them so a newer search cuts the older one short. Artists are placed before songs, and the info
 * string depends on whether either group reached five items.
 */
package app.util;

import android.os.AsyncTask;

import com.gardetix.ApplicationCifrasOffline;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.TitleItem;
import com.cydetro.R;

import app.cifras.AppEvent;
import app.cifras.Edition;
import app.cifras.ListingType;
import app.dao.ArtistDao;
import app.dao.MusicDao;
import app.data.MusicaDao;

import app.model.Artist;
import app.model.Song;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class LocalSearch {
	private static LocalSearch instance = null;
	private static final Logger log = Logger.getLogger(LocalSearch.class);
	
	private Integer requestCount = 0;
	private String query = null;
	/**
	 * Shared by all tasks, so a task publishes with the class from the most recent searchLocal
	 * call, not necessarily the one that started it.
	 */
	private Class<?> targetClass = null;
	
	private LocalSearch() {
		
	}
	
	public static LocalSearch getInstance() {
		if(instance == null) {
			instance = new LocalSearch();
		}
		
		return instance;
	}
	
	public void searchLocal(String query, Class<?> clazz) {
		targetClass = clazz;
		// Each request gets a new id so that results of older searches are discarded
		requestCount++;
		new LocalSearchTask(requestCount, query).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
	}
	
	private class LocalSearchTask extends AsyncTask<Object, Object, Object> {

		private Integer requestId = null;
		/**
		 * Shadows the outer field of the same name; every query in this task reads this copy.
		 */
		private String query = null;
		
		private LocalSearchTask(Integer requestId, String query) {
			this.requestId = requestId;
			this.query = query;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			// An empty query skips the search; the resulting null is still published if this
			// request is current.
			if(query.equals("")) {
				return null;
			}
			
			if(AppEdition.getInstance().getEdition() == Edition.FULL) {
				return searchFull();
			} else if(AppEdition.getInstance().getEdition() == Edition.LIGHT) {
				return searchLight();
			} 
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if(requestCount == requestId) {
				// targetClass is read when publishing, not when the task was created.
				MessageBus.getInstance().notifyEventWithListAndClass(AppEvent.pesquisa_local_finalizada, (List<Object>)result, targetClass);
			}
		}
		
		@Override
		protected void onPreExecute() {
			
		}
		
		private List<Object> searchFull() {
			try {
				try {
					Thread.sleep(600);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				List<Object> results = new ArrayList<Object>();
				
				MusicDao musicDao = new MusicDao(ApplicationCifrasOffline.getAppContext());
				ArtistDao artistDao = new ArtistDao(ApplicationCifrasOffline.getAppContext());
				MusicaDao musicaDao = new MusicaDao(ApplicationCifrasOffline.getAppContext());
				app.data.ArtistDao artistaDao = new app.data.ArtistDao(ApplicationCifrasOffline.getAppContext());
				
				// A check comes before each of the four queries, so a superseded full search runs
				// at most the query already in progress.
				if(requestCount != requestId) {
					return null;
				}
				
				List<Song> topSongs = musicaDao.searchByName(query);
				
				if(requestCount != requestId) {
					return null;
				}
				
				List<Artist> topArtists = artistaDao.searchTopByName(query, false);
				
				if(requestCount != requestId) {
					return null;
				}
				
				List<Song> songs = musicDao.searchByName(query);
				
				if(requestCount != requestId) {
					return null;
				}
				
				List<Artist> artists = artistDao.searchArtists(query, false);
				
				// Each pair of lists is merged with one listing type for app.data results and
				// another for app.dao results.
				List<TitleItem> cifraTopSongs = AppUtils.buildRecentSongNav(topSongs, songs, ListingType.musica_pesquisa, ListingType.musica_extra_pesquisa, ApplicationCifrasOffline.getAppContext());
				List<TitleItem> cifraTopArtists = AppUtils.buildRecentArtistNav(topArtists, artists, ListingType.artista_pesquisa, ListingType.artista_extra_pesquisa, ApplicationCifrasOffline.getAppContext());
				
				// Artists are added before songs, so in the published list artists come first.
				if(cifraTopArtists != null && cifraTopArtists.size() > 0) {
					results.addAll(cifraTopArtists);
				}
				
				if(cifraTopSongs != null && cifraTopSongs.size() > 0) {
					results.addAll(cifraTopSongs);
				}
				
				String additionalInfo = null;
				
				// Example: 6 artists and 2 songs select exibindo_5_artistas_encontrados; 5 and 5
				// select the combined string; 3 and 4 leave null.
				if(results.size() == 0) {
					additionalInfo = ApplicationCifrasOffline.getAppContext().getString(R.string.nenhum_item_encontrado_base);
				} else if(cifraTopArtists.size() >= 5 && cifraTopSongs.size() >= 5) {
					additionalInfo = ApplicationCifrasOffline.getAppContext().getString(R.string.exibindo_5_musicas_artistas_encontrados);
				} else if(cifraTopArtists.size() >= 5) {
					additionalInfo = ApplicationCifrasOffline.getAppContext().getString(R.string.exibindo_5_artistas_encontrados);
				} else if(cifraTopSongs.size() >= 5) {
					additionalInfo = ApplicationCifrasOffline.getAppContext().getString(R.string.exibindo_5_musicas_encontradas);
				}
				
				List<Object> arrayResult = new ArrayList<Object>();
				arrayResult.add(results);
				arrayResult.add(additionalInfo);
				
				return arrayResult;
				
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			
			return null;
		}
		
		/**
		 * Only the app.data sources are queried, and there is no counter check after the artist
		 * query, so a superseded light search still finishes building its result.
		 */
		private List<Object> searchLight() {
			try {
				try {
					Thread.sleep(600);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				List<Object> results = new ArrayList<Object>();
				
				MusicaDao musicaDao = new MusicaDao(ApplicationCifrasOffline.getAppContext());
				app.data.ArtistDao artistaDao = new app.data.ArtistDao(ApplicationCifrasOffline.getAppContext());
				
				if(requestCount != requestId) {
					return null;
				}
				
				List<Song> topSongs = musicaDao.searchByName(query);
				
				if(requestCount != requestId) {
					return null;
				}
				
				List<Artist> topArtists = artistaDao.searchTopByName(query, false);
				
				// Without a second source, each list is converted directly instead of merged.
				List<TitleItem> cifraTopSongs = AppUtils.toNavItemsFromSongList(topSongs, ListingType.musica_pesquisa, ApplicationCifrasOffline.getAppContext());
				List<TitleItem> cifraTopArtists = AppUtils.toNavItemsFromArtistList(topArtists, ListingType.artista_pesquisa, ApplicationCifrasOffline.getAppContext());
				
				if(cifraTopArtists != null && cifraTopArtists.size() > 0) {
					results.addAll(cifraTopArtists);
				}
				
				if(cifraTopSongs != null && cifraTopSongs.size() > 0) {
					results.addAll(cifraTopSongs);
				}
				
				String additionalInfo = null;
				
				// The same rules as in searchFull choose among the three strings or null.
				if(results.size() == 0) {
					additionalInfo = ApplicationCifrasOffline.getAppContext().getString(R.string.nenhum_item_encontrado_base);
				} else if(cifraTopArtists.size() >= 5 && cifraTopSongs.size() >= 5) {
					additionalInfo = ApplicationCifrasOffline.getAppContext().getString(R.string.exibindo_5_musicas_artistas_encontrados);
				} else if(cifraTopArtists.size() >= 5) {
					additionalInfo = ApplicationCifrasOffline.getAppContext().getString(R.string.exibindo_5_artistas_encontrados);
				} else if(cifraTopSongs.size() >= 5) {
					additionalInfo = ApplicationCifrasOffline.getAppContext().getString(R.string.exibindo_5_musicas_encontradas);
				}
				
				List<Object> arrayResult = new ArrayList<Object>();
				arrayResult.add(results);
				arrayResult.add(additionalInfo);
				
				return arrayResult;
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			
			return null;
		}
	}

}
