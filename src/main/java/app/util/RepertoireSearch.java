/*
 * Finds songs in the user's repertoires whose names contain the query, ignoring case, and
 * publishes up to five of them on the message bus together with the requesting class.
 * searchRepertoires stores the class, bumps the request counter and starts a task on the thread
 * pool. After a 600 ms pause and one counter check, the task walks each repertoire's song list in
 * order and builds SongItem rows until five matches are found. The full and light editions differ
 * in the data classes they use and in the type stored on each row.
 */
package app.util;

import android.os.AsyncTask;

import com.gardetix.ApplicationCifrasOffline;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.SongItem;
import com.cydetro.R;

import app.cifras.BaseType;
import app.cifras.AppEvent;
import app.cifras.Edition;
import app.dao.RepertorioOrderer;
import app.dao.RepertorioRepository;
import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;

import app.model.Artist;
import app.model.Repertorio;
import app.model.RepertorioMusica;

import app.model.SetlistSong;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class RepertoireSearch {
	private static RepertoireSearch instance = null;
	private static final Logger log = Logger.getLogger(RepertoireSearch.class);
	
	private Integer requestCount = 0;
	private Artist artistCache = null;
	private Artist artistExtraCache = null;
	/**
	 * Read in onPostExecute, so a task publishes with the class from the latest searchRepertoires
	 * call.
	 */
	private Class<?> targetClass = null;
	
	private RepertoireSearch() {
		
	}
	
	public static RepertoireSearch getInstance() {
		if(instance == null) {
			instance = new RepertoireSearch();
		}
		
		return instance;
	}
	
	public void searchRepertoires(String query, Class<?> clazz) {
		targetClass = clazz;
		// Each request gets a new id so that results of older searches are discarded
		requestCount++;
		// Tasks run in parallel on the pool, and the counter decides which result is published.
		new RepertoireSearchTask(requestCount, query).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
	}
	
	private class RepertoireSearchTask extends AsyncTask<Object, Object, Object> {

		private Integer requestId = null;
		private String query = null;
		
		private RepertoireSearchTask(Integer requestId, String query) {
			this.requestId = requestId;
			this.query = query;
		}
		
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
			// A null result from an unknown edition or a logged exception is published as null
			// when the request is current.
			if(requestCount == requestId) {
				MessageBus.getInstance().notifyEventWithListAndClass(AppEvent.pesquisa_repertorio_finalizada, (List<Object>)result, targetClass);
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
				
				// RepertorioOrderer is used through the RepertorioDao type; this method only calls
				// listAll on it.
				RepertorioDao repertorioDao = new RepertorioOrderer(ApplicationCifrasOffline.getAppContext());
				RepertorioRepository repertorioItemDao = new RepertorioRepository(ApplicationCifrasOffline.getAppContext());
				
				// This is the only counter check, so once the scan starts it runs to completion
				// even if superseded.
				if(requestCount != requestId) {
					return null;
				}
				
				// The order listAll returns decides which five matches are kept when more exist.
				List<Repertorio> repertorios = repertorioDao.listAll();
				
				Vector<SongItem> repertoireChordItems = new Vector<SongItem>();
				Integer songCount = 0;
				
				// Stops after the first 5 matching songs
				for(Repertorio repertorio: repertorios) {
					// The outer check stops before loading another repertoire's items once five
					// matches are collected; the inner check stops within the current repertoire.
					if(songCount == 5 ) {
						break;
					}
					
					List<SetlistSong> items = repertorioItemDao.listByRepertorio(repertorio);
					
					for(SetlistSong item: items) {
						// Upper-casing both sides makes the match ignore case in the default
						// locale, so the query "rock" matches a song named "Rock Song".
						if(item.getSong().getName().toUpperCase().contains(query.toUpperCase())) {
							// Each row gets the constant 7, the song name, artist and repertoire
							// labels formatted from string resources, the item's type, the song
							// and repertoire ids, and the item's position in its repertoire found
							// with indexOf.
							repertoireChordItems.add(new SongItem(7, item.getSong().getName(), String.format(ApplicationCifrasOffline.getAppContext().getString(R.string.nome_artista), item.getSong().getArtist().getName()), String.format(ApplicationCifrasOffline.getAppContext().getString(R.string.nome_repertorio), item.getRepertorio().getName()), item.getType(), item.getSong().getId(), item.getRepertorio().getId(),items.indexOf(item)));
							songCount++;
						}
						
						if(songCount == 5) {
							break;
						}
					}
				}
				
				if(repertoireChordItems.size() > 0) {
					results.addAll(repertoireChordItems);
				}
				
				String additionalInfo = null;
				
				// No matches select nenhum_item_encontrado_base. Exactly five matches, which is
				// the cap, select exibindo_5_musicas_encontradas, and 1 to 4 leave null.
				if(results.size() == 0) {
					additionalInfo = ApplicationCifrasOffline.getAppContext().getString(R.string.nenhum_item_encontrado_base);
				} else if(repertoireChordItems.size() >= 5) {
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
		 * Same scan as searchFull, using the app.data repertoire classes.
		 */
		private List<Object> searchLight() {
			try {
				try {
					Thread.sleep(600);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				List<Object> results = new ArrayList<Object>();
				
				RepertorioDao repertorioDao = new RepertorioDao(ApplicationCifrasOffline.getAppContext());
				RepertorioMusicaDao repertorioItemDao = new RepertorioMusicaDao(ApplicationCifrasOffline.getAppContext());
				
				if(requestCount != requestId) {
					return null;
				}
				
				List<Repertorio> repertorios = repertorioDao.listAll();
				
				Vector<SongItem> repertoireSongItems = new Vector<SongItem>();
				Integer songCount = 0;
				
				// Stops after the first 5 matching songs
				for(Repertorio repertorio: repertorios) {
					// As in searchFull, this check and the inner one together cap the rows at
					// five.
					if(songCount == 5) {
						break;
					}
					
					List<RepertorioMusica> items = repertorioItemDao.listByRepertorio(repertorio);
					
					for(RepertorioMusica item: items) {
						if(item.getSong().getName().toUpperCase().contains(query.toUpperCase())) {
							// The light edition always uses BaseType.nativa here instead of a
							// per-item layout.
							repertoireSongItems.add(new SongItem(7, item.getSong().getName(), String.format(ApplicationCifrasOffline.getAppContext().getString(R.string.nome_artista), item.getSong().getArtist().getName()), String.format(ApplicationCifrasOffline.getAppContext().getString(R.string.nome_repertorio), item.getRepertorio().getName()), BaseType.nativa, item.getSong().getId(), item.getRepertorio().getId(),items.indexOf(item)));
							songCount++;
						}
						
						if(songCount == 5) {
							break;
						}
					}
				}
				
				if(repertoireSongItems.size() > 0) {
					results.addAll(repertoireSongItems);
				}
				
				String additionalInfo = null;
				
				if(results.size() == 0) {
					additionalInfo = ApplicationCifrasOffline.getAppContext().getString(R.string.nenhum_item_encontrado_base);
				} else if(repertoireSongItems.size() >= 5) {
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
