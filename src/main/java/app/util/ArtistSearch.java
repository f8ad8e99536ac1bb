/*
 * Searches, off the main thread, for songs by the artist named in the current navigation title and
 * posts the result on the message bus. searchArtists bumps a shared request counter and starts a
 * task that carries that number. The task reads the title in onPreExecute, pauses 600 ms, resolves
 * the artist through a per-instance cache, then searches that artist's songs, comparing its id
 * with the counter between steps so it can stop early. The full edition queries two artist and
 * song sources and merges them, while the light edition uses one. The result is a two-element list
 * holding the items and an optional info string.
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

public class ArtistSearch {
	private static ArtistSearch instance = null;
	private static final Logger log = Logger.getLogger(ArtistSearch.class);
	
	/**
	 * Compared by each task with its own id to tell whether a newer search has started since it
	 * was created.
	 */
	private Integer requestCount = 0;
	/**
	 * Last artist resolved from app.data.ArtistDao, kept while the title still matches its name
	 * ignoring case; access is synchronized on the outer instance because tasks run on a thread
	 * pool.
	 */
	private Artist artistCache = null;
	/**
	 * Same caching for the artist from app.dao.ArtistDao, which only the full edition reads.
	 */
	private Artist artistExtraCache = null;
	
	private ArtistSearch() {
		
	}
	
	public static ArtistSearch getInstance() {
		if(instance == null) {
			instance = new ArtistSearch();
		}
		
		return instance;
	}
	
	public void searchArtists(String artistName) {
		// Each request gets a new id so that results of older searches are discarded
		requestCount++;
		// THREAD_POOL_EXECUTOR lets searches overlap instead of queuing on AsyncTask's serial
		// default executor.
		new ArtistSearchTask(requestCount, artistName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
	}
	
	private class ArtistSearchTask extends AsyncTask<Object, Object, Object> {

		private Integer requestId = null;
		/**
		 * The artist name, taken from the navigation title; searchText is the text matched against
		 * song names.
		 */
		private String query = null;
		private String searchText = null;
		
		private ArtistSearchTask(Integer requestId, String searchText) {
			this.requestId = requestId;
			this.searchText = searchText;
		}
		
		/**
		 * Any edition other than FULL or LIGHT yields null, which onPostExecute still publishes if
		 * this request is current.
		 */
		@Override
		protected Object doInBackground(Object... params) {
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
				MessageBus.getInstance().notifyEventWithList(AppEvent.pesquisa_artista_finalizada, (List<Object>)result);
			}
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the background step, so the lookup uses the title
			// current when the search started.
			query = NavigationHistory.getInstance().getCurrentTitle();
		}
		
		private List<Object> searchFull() {
			try {
				try {
					// During this pause, newer calls can bump the counter; the first counter check
					// follows the artist lookup.
					Thread.sleep(600);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				List<Object> results = new ArrayList<Object>();
				
				MusicDao musicDao = new MusicDao(ApplicationCifrasOffline.getAppContext());
				ArtistDao artistDao = new ArtistDao(ApplicationCifrasOffline.getAppContext());
				MusicaDao musicaDao = new MusicaDao(ApplicationCifrasOffline.getAppContext());
				app.data.ArtistDao artistaDao = new app.data.ArtistDao(ApplicationCifrasOffline.getAppContext());
				
				Artist artist;
				Artist artistExtra;
				// A cached artist is looked up again only when the cache is empty or its name
				// differs from the title ignoring case. A failed lookup leaves null, so the next
				// search looks it up again.
				synchronized (ArtistSearch.this) {
					if(artistCache == null) {
						artistCache = artistaDao.findByName(query);
					} else if(!artistCache.getName().equalsIgnoreCase(query)) {
						artistCache = artistaDao.findByName(query);
					}
					
					if(artistExtraCache == null) {
						artistExtraCache = artistDao.getArtistByName(query);
					} else if(!artistExtraCache.getName().equalsIgnoreCase(query)) {
						artistExtraCache = artistDao.getArtistByName(query);
					}
					
					// Copied to locals inside the lock so another task replacing the caches cannot
					// change them for the rest of this search.
					artist = artistCache;
					artistExtra = artistExtraCache;
				}
				
				if(requestCount != requestId) {
					return null;
				}
				
				List<Song> songs = null;
				
				// With no artist found, songs stays null and is passed on as null to the merge.
				if(artist != null) {
					songs = musicaDao.searchByNameAndArtista(searchText, artist);
				}
				
				String additionalInfo = null;
				
				if(requestCount != requestId) {
					return null;
				}
				
				List<Song> songsExtra = null;
				
				if(artistExtra != null) {
					songsExtra = musicDao.searchByNameAndArtist(searchText, artistExtra);
				}
				
				// Songs from the two sources are tagged with different listing types,
				// musica_pesquisa and musica_extra_pesquisa.
				List<TitleItem> cifraSongs = AppUtils.buildRecentSongNav(songs, songsExtra, ListingType.musica_pesquisa, ListingType.musica_extra_pesquisa, ApplicationCifrasOffline.getAppContext());
				
				if(cifraSongs != null && cifraSongs.size() > 0) {
					results.addAll(cifraSongs);
				}
				
				// No merged items selects nenhum_item_encontrado_base, and five or more selects
				// exibindo_5_musicas_encontradas. Example: 7 items give the latter, and 1 to 4
				// items leave the info null.
				if(results.size() == 0) {
					additionalInfo = ApplicationCifrasOffline.getAppContext().getString(R.string.nenhum_item_encontrado_base);
				} else if(cifraSongs.size() >= 5) {
					additionalInfo = ApplicationCifrasOffline.getAppContext().getString(R.string.exibindo_5_musicas_encontradas);
				}
				
				// Element 0 is the item list and element 1 the info string or null; onPostExecute
				// publishes this pair.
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
		 * Same flow as searchFull, but only the app.data sources are used and the counter is
		 * checked once, after the artist lookup.
		 */
		private List<Object> searchLight() {
			try {
				try {
					Thread.sleep(600);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				MusicaDao musicaDao = new MusicaDao(ApplicationCifrasOffline.getAppContext());
				app.data.ArtistDao artistaDao = new app.data.ArtistDao(ApplicationCifrasOffline.getAppContext());
				
				Artist artist;
				synchronized (ArtistSearch.this) {
					if(artistCache == null) {
						artistCache = artistaDao.findByName(query);
					} else if(!artistCache.getName().equalsIgnoreCase(query)) {
						artistCache = artistaDao.findByName(query);
					}
					artist = artistCache;
				}
				
				List<Song> songsCache = null;
				
				if(requestCount != requestId) {
					return null;
				}
				
				if(artist != null) {
					songsCache = musicaDao.searchByNameAndArtista(searchText, artist);
				}
				
				List<TitleItem> songs = AppUtils.toNavItemsFromSongList(songsCache, ListingType.musica_pesquisa, ApplicationCifrasOffline.getAppContext());
				
				String additionalInfo = null;
				
				// As in searchFull: 0 items selects the not-found string, 5 or more the five-songs
				// string, anything between leaves null.
				if(songs.size() == 0) {
					additionalInfo = ApplicationCifrasOffline.getAppContext().getString(R.string.nenhum_item_encontrado_base);
				} else if(songs.size() >= 5) {
					additionalInfo = ApplicationCifrasOffline.getAppContext().getString(R.string.exibindo_5_musicas_encontradas);
				}
				
				List<Object> arrayResult = new ArrayList<Object>();
				arrayResult.add(songs);
				arrayResult.add(additionalInfo);
				
				return arrayResult;
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			
			return null;
		}
		
	}

}
