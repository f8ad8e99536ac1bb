/*
 * Reads a backup XML file and imports its favorite artists, favorite songs and repertorios into
 * the local database, showing stage and item progress while it runs. onCreate binds the progress
 * views, hides the per-repertorio panel and starts one of two AsyncTasks:
 * ImportacaoBackupLegadoTask for the FULL edition, ImportacaoBackupTask for LIGHT. Each task
 * parses the whole file in onPreExecute into lists of names, matches those names against stored
 * records in doInBackground, and in onPostExecute shows the built-up summary in a dialog whose OK
 * button closes the screen. The importando flag is set when a task is constructed and cleared
 * after its onPostExecute, and it blocks back and up navigation in between. The import type passed
 * in the intent selects which of the three stages run.
 */
package com.gardetix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.model.Artist;
import app.model.LightFavoriteArtist;
import app.model.LightFavoriteSong;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;

import app.model.CifraFavoritaArtista;
import app.model.CifraFavoritaMusica;
import app.model.SetlistSong;

import app.data.ArtistDao;
import app.data.FavoriteArtistDao;
import app.data.FavoriteMusicDao;
import app.data.MusicaDao;
import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;

import app.dao.MusicDao;
import app.dao.RepertorioOrderer;
import app.dao.RepertorioRepository;

import app.cifras.AccountPlan;
import app.cifras.BaseType;
import app.cifras.AppEvent;
import app.cifras.Edition;
import app.cifras.FavoriteType;
import app.cifras.ListingType;
import app.cifras.RefreshType;

import app.purchase.SubscriptionManager;
import app.util.AppUtils;

import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.NamePair;
import com.gardetix.modelo.ValueNotifier;
import com.cydetro.R;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ActionBarImportarSetList extends AppCompatActivity {
	
	private final Logger log = Logger.getLogger(ActionBarImportarSetList.class);
	/**
	 * Selects the stages: completo runs all three, while artistas_favoritos, musicas_favoritas and
	 * repertorios each run their own single stage. Read from the intent in onCreate, defaulting to
	 * completo when the extra is absent.
	 */
	private FavoriteType tipoImportacao;

	/**
	 * Artist-insertion panel. onCreate hides it and every onProgressUpdate hides it again, so it
	 * never becomes visible.
	 */
	private LinearLayout layoutInserirArtista;
	private TextView textViewNomeInserirArtista, textViewPorcentagemInserirArtista;
	private ProgressBar progressBarInserirArtista;
	
	/**
	 * Per-repertorio progress panel. It starts hidden and onProgressUpdate shows it once
	 * repertorioVisivel turns true in the repertorio stage.
	 */
	private LinearLayout layoutRepertorio;
	private TextView textViewNomeRepertorio, textViewPorcentagemRepertorio;
	private ProgressBar progressBarRepertorio;
	
	/**
	 * repertorioVisivel is written by the running task when its repertorio stage begins and is
	 * read by onProgressUpdate to toggle the panel; inserirArtistaVisivel is only written, in
	 * onCreate.
	 */
	private boolean repertorioVisivel, inserirArtistaVisivel;
	/**
	 * Name of the repertorio currently being processed. The task's loop writes it and
	 * onProgressUpdate copies it into textViewNomeRepertorio.
	 */
	private String nomeRepertorioAtual;
	/**
	 * Shared progress views. progressBarEtapa counts stages, progressBarPorcentagem counts items
	 * in the current stage, and the text views show the stage title, the "n / total" step and the
	 * stage percentage.
	 */
	private TextView textViewItemEtapa;
	private TextView textViewPorcentagem;
	private TextView textViewPorcentagemEtapa;
	private ProgressBar progressBarEtapa;
	private ProgressBar progressBarPorcentagem;
	
	/**
	 * Path of the backup file, taken from the "pathBackup" extra and trimmed before opening. If it
	 * is absent or cannot be opened, onPreExecute logs the error and shows a toast with the path.
	 */
	protected String caminhoBackup;
	/**
	 * True from the moment a task object is built until its onPostExecute finishes; while it is
	 * true, back and home only show a wait toast.
	 */
	private boolean importando;
  /**
   * Set to this activity in onCreate. mostrarErro uses it to build the dialog and load strings, so
   * it must be set before a task can finish.
   */
  private Context contexto;

  /**
   * Shows the message in a non-cancelable dialog, or a generic import-problem text when the
   * message is null. Pressing OK finishes the activity. Both tasks pass their final summary here,
   * whether or not anything was imported. If building or showing the dialog throws, the generic
   * text is shown as a toast instead and the error is logged; in that case the activity stays
   * open.
   */
  public void mostrarErro(String mensagem) {
    try {
      AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
      builder.setMessage(mensagem == null ? contexto.getString(R.string.problema_importar_backup) : mensagem)
              .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                        ActionBarImportarSetList.this.finish();
                }
              });
      builder.setIcon(R.drawable.icon48x48);
      builder.setTitle(contexto.getString(R.string.importacao));
      builder.setCancelable(false);
      builder.show();
    } catch (Exception ex) {
      AppUtils.showToast(contexto.getString(R.string.problema_importar_backup), contexto);
      log.error(ex.getMessage(),  ex);
    }
  }

	/**
	 * While a task is running, back only shows the wait toast. After the task ends, default
	 * handling applies.
	 */
	@Override
	public void onBackPressed() {
		if(importando) {
			AppUtils.showToast(ActionBarImportarSetList.this.getString(R.string.aguardar_importacao), this);
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(
    	    WindowManager.LayoutParams.FLAG_FULLSCREEN,
    	    WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.layout_importacao_backup);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(getResources().getString(R.string.importacao_dados));
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    // Extras: pathBackup holds the file path and tipoImportacaoExportacao holds a FavoriteType
    // ordinal, which is converted back to the enum through AppUtils.
    try {
    	
			caminhoBackup = getIntent().getStringExtra("pathBackup");
			tipoImportacao = AppUtils.getFavoriteTypeFromOrdinal(getIntent().getIntExtra("tipoImportacaoExportacao", FavoriteType.completo.ordinal()));
			
	    // contexto and importando are set before any task is created; the task constructor then
	    // flips importando to true.
	    contexto = this;
	    importando = false;
	    progressBarPorcentagem = findViewById(R.id.progressBarPorcentagem);
	    textViewItemEtapa = findViewById(R.id.textViewItemEtapa);
	    progressBarEtapa = findViewById(R.id.progressBarEtapa);
	    textViewPorcentagem = findViewById(R.id.textViewPorcentagem);
	    textViewPorcentagemEtapa = findViewById(R.id.textViewPorcentagemEtapa);
	    textViewPorcentagem = findViewById(R.id.textViewPorcentagem);
	    layoutRepertorio = findViewById(R.id.linearLayoutRepertorio);
	    textViewNomeRepertorio = findViewById(R.id.textViewNomeRepertorio);
			textViewPorcentagemRepertorio = findViewById(R.id.textViewPorcentagemRepertorio);
			progressBarRepertorio = findViewById(R.id.progressBarPorcentagemRepertorio);
			// The repertorio panel starts hidden with its flag false; only the repertorio stage of
			// a task sets the flag and reveals it.
			layoutRepertorio.setVisibility(View.GONE);
			textViewPorcentagemRepertorio.setVisibility(View.GONE);
			progressBarRepertorio.setVisibility(View.GONE);
			repertorioVisivel = false;
	    
	    layoutInserirArtista = findViewById(R.id.linearLayoutInserirArtista);
	    textViewNomeInserirArtista = findViewById(R.id.textViewNomeInserirArtista);
			textViewPorcentagemInserirArtista = findViewById(R.id.textViewPorcentagemInserirArtista);
			progressBarInserirArtista = findViewById(R.id.progressBarPorcentagemInserirArtista);
			layoutInserirArtista.setVisibility(View.GONE);
			textViewPorcentagemInserirArtista.setVisibility(View.GONE);
			progressBarInserirArtista.setVisibility(View.GONE);
			inserirArtistaVisivel = false;
			
			// The edition picks the task: FULL uses the two-store import with nativa and extra
			// types, LIGHT uses the single-store one. For any other edition no task starts and
			// importando stays false. The three null arguments are never read by doInBackground.
			if(AppEdition.getInstance2().getEdition() == Edition.FULL) {
				new ImportacaoBackupLegadoTask(this).execute(new String[] { null, null, null });
			} else if(AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
				new ImportacaoBackupTask(this).execute(new String[] { null, null, null });
			}
			
    } catch (Exception ex) {
    	// Any failure while binding views or starting the task is only logged, and the screen
    	// stays up.
    	log.error(ex.getMessage(), ex);
    }
  }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home/up follows the same rule as onBackPressed: a wait toast while importing, otherwise
		// finish. Other items go to the superclass.
		switch (item.getItemId()) {
  		case android.R.id.home: {
  			if(importando) {
  				AppUtils.showToast(ActionBarImportarSetList.this.getString(R.string.aguardar_importacao), this);
  			} else {
  				finish();
  			}
  			return true;
  		}
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * LIGHT-edition import. onPreExecute runs on the UI thread, resets the bars and parses the
	 * file into the lists below. doInBackground runs the selected stages against ArtistDao,
	 * MusicaDao, FavoriteArtistDao, FavoriteMusicDao, RepertorioDao and RepertorioMusicaDao while
	 * building mensagemResultado. onProgressUpdate copies the shared fields into the views, and
	 * onPostExecute broadcasts a list refresh and shows the summary. Backup entries are only
	 * matched to artists and songs that already exist; only favorites, repertorios and repertorio
	 * links are inserted.
	 */
	private class ImportacaoBackupTask extends AsyncTask<String, Integer, String> {
		
		/**
		 * Owning activity; the task reads and writes its views and fields directly.
		 */
		private ActionBarImportarSetList activity;
		/**
		 * progresso is the percentage of the current stage, shown with two decimals. textoEtapa
		 * holds "current / total", tituloEtapa the stage title, and percentualRepertorio the
		 * integer percentage through the current repertorio's songs. All are written during the
		 * stages and read by onProgressUpdate.
		 */
		private Double progresso;
		private String textoEtapa;
		private String tituloEtapa;
		private Integer percentualRepertorio;
		
		/**
		 * Parsed backup content filled by lerXml: artist names in document order, (song, artist)
		 * pairs from musica elements, repertorios in order, and each repertorio's (song, artist)
		 * pairs keyed by repertorio name. Two repertorios with the same name share one map entry,
		 * and the later list replaces the earlier one.
		 */
		protected List<String> nomesArtistas;
		protected List<NamePair> musicas;
		protected List<Repertorio> repertorios;
		protected HashMap<String, List<NamePair>> musicasPorRepertorio;
		
		/**
		 * mensagemResultado is the summary built across the stages and returned for display.
		 * limitado is set whenever a plan check refuses an insert, and it adds the limited-import
		 * line at the end.
		 */
		private String mensagemResultado;
		protected boolean limitado;
		protected boolean executando;
		
		/**
		 * Cache from backup artist name to stored Artist for this run. Only hits are stored, so a
		 * name that is not found is queried again each time it appears.
		 */
		protected HashMap<String, Artist> cacheArtistas;
		protected HashMap<String, Artist> cacheArtistasFavoritos;
		

		/**
		 * Marks the activity as importing as soon as the task object is built, before execute is
		 * called.
		 */
		public ImportacaoBackupTask(ActionBarImportarSetList context) {
			this.activity = context;
			importando = true;
		}
		
		/**
		 * Walks the parser to END_DOCUMENT. Start tags record the latest artist, song and
		 * repertorio attributes, and matching end tags commit them: artista adds its name, musica
		 * adds a (song, artist) pair, and repertorio maps its collected songs to its name.
		 * Example: <repertorio nomeRepertorio="A"><musicaRepertorio nomeMusica="X"
		 * nomeArtista="Y"/></repertorio> lists repertorio A and maps A to [(X, Y)]. Any error is
		 * rethrown wrapped, which aborts the parse in onPreExecute.
		 */
		private void lerXml(XmlPullParser parser) throws Exception {
	      int eventType = parser.getEventType();
	      String nomeArtista = null, nomeMusica = null;
	      Repertorio repertorio = null;
	      List<NamePair> musicasRepertorio = null;
	      boolean dentroRepertorio = false;
	      
	      while (eventType != XmlPullParser.END_DOCUMENT) {
	      	try {
	      		switch(eventType) {
		      		case XmlPullParser.START_TAG: {
		      			String tagName = parser.getName();
		      			// Tag names match case-insensitively, and attributes are read with no
		      			// namespace; a missing attribute yields null.
		      			if(tagName.equalsIgnoreCase("artista")) {
				      		nomeArtista = parser.getAttributeValue(null, "nomeArtista");			      			
		      			} else if(tagName.equalsIgnoreCase("musica")) {
				      		nomeMusica = parser.getAttributeValue(null, "nomeMusica");
				      		nomeArtista = parser.getAttributeValue(null, "nomeArtista");			      			
		      			} else if(tagName.equalsIgnoreCase("repertorio")) {
				      		// The repertorio joins the list at its start tag, but its songs reach
				      		// musicasPorRepertorio only when the end tag arrives.
				      		repertorio = new Repertorio();
		            	repertorio.setName(parser.getAttributeValue(null, "nomeRepertorio"));
		            	this.repertorios.add(repertorio);
		            	musicasRepertorio = new ArrayList<NamePair>();
		            	dentroRepertorio = true;
		      			} else if(tagName.equalsIgnoreCase("musicaRepertorio")) {
				      		nomeMusica = parser.getAttributeValue(null, "nomeMusica");
				      		nomeArtista = parser.getAttributeValue(null, "nomeArtista");
				      		// Outside a repertorio, a musicaRepertorio element only overwrites the
				      		// current song and artist names without collecting them.
				      		if(dentroRepertorio) {
				      			musicasRepertorio.add(new NamePair(nomeMusica, nomeArtista));
				      		}
		      			}
		      			break;
		      		}
		      		
		      		case XmlPullParser.END_TAG: {
		      			String tagName = parser.getName();
		      			// Entries with a null name are skipped. A musica end tag commits the
		      			// artist read from that same element's start tag, which may be null.
		      			if(tagName.equalsIgnoreCase("artista") && nomeArtista != null) {
		      				this.nomesArtistas.add(nomeArtista);
		      			} else if(tagName.equalsIgnoreCase("musica") && nomeMusica != null) {
	    					this.musicas.add(new NamePair(nomeMusica, nomeArtista));
		      			} else if(tagName.equalsIgnoreCase("repertorio") && repertorio != null) {
		      				dentroRepertorio = false;
		      				musicasPorRepertorio.put(repertorio.getName(), musicasRepertorio);
		      			} else if(tagName.equalsIgnoreCase("repertorio")) {		      				
		      			}
		      		} break;		
						default: {
							// do nothing
						} break;
					}
	      		
					// next() runs after each event is handled, so the first event processed is
					// whichever one the parser was on when it was passed in.
					eventType = parser.next();
	      	} catch (Exception ex) {
	      		throw new Exception(ex);
	      	}
      }
		} 
		
		/**
		 * Runs the selected stages in the order artists, songs, repertorios. Each stage resets
		 * item progress and shows itself as stage n of totalEtapas; the method returns the
		 * summary. Any exception that escapes a stage replaces the whole summary with the generic
		 * import-problem text.
		 */
		@Override
		protected String doInBackground(String... paramss) {
			try {
				Integer etapaAtual = 0, totalEtapas;
				
				// completo counts three stages and any single-stage type counts one, so that stage
				// displays as "1 / 1".
				if(tipoImportacao == FavoriteType.completo) {
					totalEtapas = 3;
				} else {
					totalEtapas = 1;
				}
				// The stage bar's maximum becomes the real stage count, replacing the 3 set in
				// onPreExecute.
				activity.progressBarEtapa.setMax(totalEtapas);
				this.mensagemResultado = "";
				
				if(tipoImportacao == FavoriteType.artistas_favoritos || tipoImportacao == FavoriteType.completo) {
					etapaAtual++;
					
					textoEtapa = etapaAtual.toString() + " / " + totalEtapas.toString();
	        tituloEtapa = activity.getString(R.string.importando_backup_favorito_artista);
	        progresso = 0d;
	        publishProgress();
					activity.progressBarEtapa.setProgress(etapaAtual);
	        activity.progressBarPorcentagem.setProgress(0);
	        
	        // Backup names with no stored artist. They are used only to build the not-found text.
	        List<String> artistasNaoAdicionados = new ArrayList<String>();
	        
	        ArtistDao artistaDao = new ArtistDao(activity);
	        
	        FavoriteArtistDao favoritoArtistaDao = new FavoriteArtistDao(activity);

					Artist artistaAdicionado = null;
					int i = 0, quantAdicionados = 0;
					for (String nomeArtista : this.nomesArtistas) {
						activity.progressBarPorcentagem.setMax(this.nomesArtistas.size());
						i++;
						artistaAdicionado = null;
						
						// The plan check runs for every artist, before lookup. A recently verified
						// subscription or a non-GRATUITA flavor passes; otherwise
						// AppUtils.canAddItem decides. The first refusal sets limitado and ends
						// the stage, and later names are neither processed nor reported.
						if(SubscriptionManager.getInstance().isRecentlyVerified() ||
								AppEdition.getInstance2().getFlavor() != AccountPlan.GRATUITA ||
								AppUtils.canAddItem(ListingType.artista, activity)) {
							// Lookup goes to the cache first, then ArtistDao.findByName. A
							// favorite is added only when the artist exists and has none yet, so
							// an artist already favorited counts neither as imported nor as not
							// found.
							Artist artistaJaAdicionado = cacheArtistas.get(nomeArtista);
							
							if(artistaJaAdicionado == null) {
								artistaJaAdicionado = artistaDao.findByName(nomeArtista);
								
								if(artistaJaAdicionado != null) {
									cacheArtistas.put(nomeArtista, artistaJaAdicionado);
								}
							}
							
							if(artistaJaAdicionado != null) {
								artistaAdicionado = artistaJaAdicionado;
								
								if(!favoritoArtistaDao.existsForArtist(artistaAdicionado.getId())) {
									LightFavoriteArtist artistaLink = new LightFavoriteArtist();
									artistaLink.setArtist(artistaAdicionado);
									
									favoritoArtistaDao.insert(artistaLink);
									
									quantAdicionados++;
								} 
							} else {
								artistasNaoAdicionados.add(nomeArtista);
							}
							
							activity.progressBarPorcentagem.setProgress(i);
			
		          // Example: the 2nd of 8 artists gives 2*100/8 = 25.0 percent.
		          double percentual = ((double)(i * 100) / (double)(this.nomesArtistas.size()));
		          progresso = percentual;
		          publishProgress();
						} else {
							this.limitado = true;
							break;
						}
	        }
	        
	        // The artist stage is the first to write the summary, so it replaces the text instead
	        // of appending to it.
	        mensagemResultado = "";	        
	        String mensagemNaoEncontrado = "";
	        // Not-found names are joined by formatarListaNomes and placed into a singular or
	        // plural string resource depending on how many there are.
	        if(artistasNaoAdicionados.size() == 1) {
	        	mensagemNaoEncontrado = String.format(activity.getString(R.string.artista_nao_encontrado), formatarListaNomes(artistasNaoAdicionados));
	        } else if(artistasNaoAdicionados.size() > 1) {
	        	mensagemNaoEncontrado = String.format(activity.getString(R.string.artistas_nao_encontrados), formatarListaNomes(artistasNaoAdicionados));
	        } 
	        
	        // One of three count messages is chosen: exactly one, several with the count, or zero.
	        if(quantAdicionados == 1) {
	        	this.mensagemResultado = activity.getString(R.string.um_artista_importado);
	        } else if(quantAdicionados > 1) {
	        	this.mensagemResultado = String.format(activity.getString(R.string.artistas_importados), quantAdicionados);
	        } else if(quantAdicionados == 0) {
	        	this.mensagemResultado = activity.getString(R.string.nenhum_artista_importado);
	        }
	        
	        // Artist lists are told to refresh only when at least one favorite was inserted.
	        if(quantAdicionados > 0) {
						ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);
					}
	        // A space and the not-found text, which may be empty, always follow the count message.
	        this.mensagemResultado += " " + mensagemNaoEncontrado;
				}
				
				if(tipoImportacao == FavoriteType.musicas_favoritas || tipoImportacao == FavoriteType.completo) {
					etapaAtual++;
					
        	textoEtapa = etapaAtual.toString() + " / " + totalEtapas.toString();
	        tituloEtapa = activity.getString(R.string.importando_backup_favorito_musica);
					progresso = 0d;
					publishProgress();
					activity.progressBarEtapa.setProgress(etapaAtual);
	        activity.progressBarPorcentagem.setProgress(0);
	        
	        List<String> musicasNaoAdicionadas = new ArrayList<String>();
	        
	        MusicaDao musicaDao = new MusicaDao(activity);
	        ArtistDao artistDao = new ArtistDao(activity);
	        FavoriteMusicDao favoritoMusicaDao = new FavoriteMusicDao(activity);
	        
	        int i = 0, quantAdicionados = 0;
					for (NamePair musica : this.musicas) {
						i++;
						activity.progressBarPorcentagem.setMax(this.musicas.size());
						// The song's artist is resolved by name through the cache and then
						// ArtistDao, and the song is then looked up by name under that artist's
						// id. A missing artist or a missing song both put the song name on the
						// not-found list.
						Artist artist = cacheArtistas.get(musica.getSecondary());
						if(artist == null) {
							artist = artistDao.findByName(musica.getSecondary());
							
							if(artist != null) {
								cacheArtistas.put(musica.getSecondary(), artist);
							}
						}
						
						if(artist != null) {
							Song musicaJaAdicionada = musicaDao.findByNameAndArtista(musica.getPrimary(), artist.getId());
							
							if(musicaJaAdicionada != null) {
								// The plan check runs only for songs not yet favorited, and a
								// refusal sets limitado and ends the song stage. The new
								// favorite's artist comes from the stored Song, not from the
								// backup name.
								if(!favoritoMusicaDao.existsForMusic(musicaJaAdicionada.getId())) {
									if(SubscriptionManager.getInstance().isRecentlyVerified() ||
										AppEdition.getInstance2().getFlavor() != AccountPlan.GRATUITA ||
										AppUtils.canAddItem(ListingType.musica, activity)) {
										
										LightFavoriteSong novoFavorito = new LightFavoriteSong();
										novoFavorito.setSong(musicaJaAdicionada);
										novoFavorito.setArtist(musicaJaAdicionada.getArtist());
										
										favoritoMusicaDao.insert(novoFavorito);
										
										quantAdicionados++;
									} else {
									 this.limitado = true;
									 break;
									}
								} 
							} else {
								musicasNaoAdicionadas.add(musica.getPrimary());
							}
						} else {
							musicasNaoAdicionadas.add(musica.getPrimary());
						}
						
						activity.progressBarPorcentagem.setProgress(i);
		
          double percentual = ((double)(i * 100) / (double)(this.musicas.size()));
          progresso = percentual;
          publishProgress();
	        }
	        
	        String mensagemNaoEncontrado = "";	        
	        if(musicasNaoAdicionadas.size() == 1) {
	        	mensagemNaoEncontrado = String.format(activity.getString(R.string.musica_nao_encontrada), formatarListaNomes(musicasNaoAdicionadas));
	        } else if(musicasNaoAdicionadas.size() > 1) {
	        	mensagemNaoEncontrado = String.format(activity.getString(R.string.musicas_nao_encontradas), formatarListaNomes(musicasNaoAdicionadas));
	        }
	        
	        // Each later count line is appended after a newline, so when only musicas_favoritas
	        // runs, the summary starts with a line break.
	        if(quantAdicionados == 1) {
	        	this.mensagemResultado += "\n" + activity.getString(R.string.uma_musica_importada);
	        } else if(quantAdicionados > 1) {
	        	this.mensagemResultado += "\n" + String.format(activity.getString(R.string.musicas_importadas), quantAdicionados);
	        } else if(quantAdicionados == 0) {
	        	this.mensagemResultado += "\n" + activity.getString(R.string.nenhuma_musica_favorita_importada);
	        }
	        
	        if(quantAdicionados > 0) {
						ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_musicas);
					}
	        this.mensagemResultado += " " + mensagemNaoEncontrado;
				}

				if(tipoImportacao == FavoriteType.repertorios || tipoImportacao == FavoriteType.completo) {
					etapaAtual++;
	      	textoEtapa = etapaAtual.toString() + " / " + totalEtapas.toString();
        tituloEtapa = activity.getString(R.string.importando_backup_repertorios);
        progresso = 0d;
        publishProgress();
				activity.progressBarEtapa.setProgress(etapaAtual);
        activity.progressBarPorcentagem.setProgress(0);
        
				ArtistDao artistDao = new ArtistDao(activity);
	        RepertorioDao repertorioDao = new RepertorioDao(activity);
	        RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(activity);
	        MusicaDao musicaDao = new MusicaDao(activity);
	        int i = 0, quantAdicionados = 0, quantAdicionadosMusicas = 0;
	        List<String> nomeMusicasNaoEncontradas = new ArrayList<String>();
	        String mensagemNaoEncontrado = "";
	        	
	        // In this stage the item bar counts repertorios, while the nested repertorio bar shows
	        // song progress from 0 to 100.
	        activity.progressBarPorcentagem.setMax(this.repertorios.size());
	        // From this point on, every onProgressUpdate shows the repertorio panel.
	        repertorioVisivel = true;
	        for (Repertorio repertorio : this.repertorios) {
	        	i++;
	        	
						activity.progressBarPorcentagem.setProgress(i);
	        	// Publishing with percentualRepertorio at 0 resets the panel for the new
	        	// repertorio before its songs are processed.
	        	activity.nomeRepertorioAtual = repertorio.getName();
	          activity.progressBarRepertorio.setProgress(0);
	          activity.progressBarRepertorio.setMax(100);
	          percentualRepertorio = 0;
	          publishProgress();
	                    
	          // The plan check runs once per backup repertorio, even one that already exists
	          // locally. A refusal sets limitado and stops the whole stage, including song links
	          // for repertorios that already exist.
	          if(SubscriptionManager.getInstance().isRecentlyVerified() ||
							AppEdition.getInstance2().getFlavor() != AccountPlan.GRATUITA ||
							AppUtils.canAddRepertory(activity)) {
		          
		          int j = 0;
		          // An existing repertorio with the same name is reused; only newly inserted ones
		          // increase quantAdicionados.
		          Repertorio repertorioJaSalvo = repertorioDao.findByName(repertorio.getName());
		          if(repertorioJaSalvo == null) {		        	  
			          repertorioJaSalvo = new Repertorio();
			          repertorioJaSalvo.setName(repertorio.getName());
							
			          repertorioDao.insert(repertorioJaSalvo);
			          quantAdicionados++;
		          }
		          
		          // Songs are fetched by repertorio name. A null result skips the song loop, so
		          // only the repertorio itself is created.
		          List<NamePair> musicasDoRepertorio = this.musicasPorRepertorio.get(repertorio.getName());
		          if(musicasDoRepertorio != null) {
			          for (NamePair musica : musicasDoRepertorio) {
			          	j++;
			          	// percentualRepertorio is the integer percentage of songs reached; for
			          	// example, the 3rd of 4 songs gives 300 / 4 = 75. It is published before
			          	// the song is stored, so the last song already shows 100.
			          	int percentualMusica = j * 100;
			          	percentualRepertorio = percentualMusica / musicasDoRepertorio.size();
			          	// The argument is not read; onProgressUpdate takes the value from the
			          	// field.
			          	publishProgress(percentualRepertorio);
			          	
			          	Song musicaJaSalva = null;
			          	Integer musicaId;
			          	// A failed lookup for one song is logged and treated as not found, and the
			          	// loop goes on with the next song.
			          	try {
			          		Artist artista = cacheArtistas.get(musica.getSecondary());
			          		if(artista == null) {
			          			artista = artistDao.findByName(musica.getSecondary());
			          			
			          			if(artista != null) {
			          				cacheArtistas.put(musica.getSecondary(), artista);
			          			}
			          		}
			          		
			          		if(artista != null && (musicaJaSalva = musicaDao.findByNameAndArtista(musica.getPrimary(), artista.getId())) != null) {
			          			musicaId = musicaJaSalva.getId();
			          		} else {
			          			musicaId = null;
			          		}
			          	} catch (Exception ex) {
			          		log.error(ex.getMessage(), ex);
			          		musicaId = null;
			          	}
			          	
			          	// Unmatched songs are reported by name and skip the insert and the
			          	// progress update. A name can appear several times if several repertorios
			          	// contain it.
			          	if(musicaId == null) {
			          		nomeMusicasNaoEncontradas.add(musica.getPrimary());
			          		continue;
			          	}
			          	
			          	RepertorioMusica novaRepertorioMusica = new RepertorioMusica();
			          	novaRepertorioMusica.setRepertorio(repertorioJaSalvo);
			          	novaRepertorioMusica.setSong(musicaJaSalva);
			          	// A song already linked to this repertorio is skipped without being
			          	// counted or reported. A refusal from the check below breaks only this
			          	// repertorio's song loop, and the outer loop moves on to the next
			          	// repertorio.
			          	if(!repertorioMusicaDao.exists(novaRepertorioMusica)) {
			          		if(!SubscriptionManager.getInstance().isRecentlyVerified() &&
			          			AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA &&
			          			!AppUtils.canAddSongToRepertory(repertorioJaSalvo, activity)) {
			          			this.limitado = true;
			          			break;
			          		}
			          		// sizeOfRepertorio is read right before each insert, so imported songs follow
			          		// those already in the repertorio, in backup order.
			          		novaRepertorioMusica.setOrder(repertorioMusicaDao.sizeOfRepertorio(repertorioJaSalvo).intValue());
			          		repertorioMusicaDao.insert(novaRepertorioMusica);
			          		quantAdicionadosMusicas++;
			          	}
			          	
			          	// progresso reflects repertorios reached, not songs; for example, the 1st
			          	// of 4 repertorios shows 25.00 for all of its songs.
			          	progresso = ((double)(i * 100) / (double)(this.repertorios.size()));
			          	percentualRepertorio = percentualMusica / musicasDoRepertorio.size();
			          	publishProgress();
			          }
		          }
	          } else {
							this.limitado = true;
							break;
						}
	        }
					
				mensagemNaoEncontrado = "";
				
	      // Songs missing from any repertorio are combined into one not-found text for the stage.
	      if(nomeMusicasNaoEncontradas.size() == 1) {
	      	mensagemNaoEncontrado += String.format(activity.getString(R.string.musica_nao_encontrada), formatarListaNomes(nomeMusicasNaoEncontradas));
	      } else if(nomeMusicasNaoEncontradas.size() > 1) {
	      	mensagemNaoEncontrado += String.format(activity.getString(R.string.musicas_nao_encontradas), formatarListaNomes(nomeMusicasNaoEncontradas));
	      }
	      
	      if(quantAdicionados == 1) {
	      	this.mensagemResultado += "\n" + activity.getString(R.string.um_repertorio_importado);
	      } else if(quantAdicionados > 1) {
	      	this.mensagemResultado += "\n" + String.format(activity.getString(R.string.repertorios_importados), quantAdicionados);
	      } else if(quantAdicionados == 0) {
	      	this.mensagemResultado += "\n" + activity.getString(R.string.nenhum_repertorio_importado);
	      }
	      if(quantAdicionados > 0) {
					ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_repertorio);
				}
	      // Unlike the repertorio count, the song-link count is always reported, including when it
	      // is zero.
	      if(quantAdicionadosMusicas == 0) {
	      	this.mensagemResultado += "\n" + activity.getString(R.string.nenhuma_musica_importada_repertorio);
	      } else if(quantAdicionadosMusicas == 1) {
	      	this.mensagemResultado += "\n" + activity.getString(R.string.uma_musica_importada_repertorio);
	      } else {
	      	this.mensagemResultado += "\n" + String.format(activity.getString(R.string.musicas_importadas_repertorio), quantAdicionadosMusicas);
	      }
	      
	      this.mensagemResultado += " " + mensagemNaoEncontrado;
        
				}					
				
				// limitado may have been set in any stage; its note is appended once, at the very
				// end.
				if(limitado) {
	      	this.mensagemResultado += "\n" + activity.getString(R.string.importacao_limitada);
				}
			} catch (Exception ex) {
     		log.error(ex.getMessage(), ex);
     		// The summary built so far is thrown away and replaced by the generic error text.
     		mensagemResultado = activity.getString(R.string.problema_importar_backup);
			}
			return mensagemResultado;
		}
		
		/**
		 * Joins names with ", " and puts " e " before the last one: [A] gives "A", [A, B] gives "A
		 * e B", [A, B, C] gives "A, B e C". A null or empty list gives "".
		 */
		protected String formatarListaNomes(List<String> nomes) {
			if(nomes == null) return "";
			if(nomes.size() == 0) return "";
			if(nomes.size() == 1) return nomes.get(0);
			
			String nomeSaida = nomes.get(0);
			for (int i = 1; i < nomes.size() - 1; i++) {
				nomeSaida += ", "+nomes.get(i);
			}
			
			nomeSaida += " e " + nomes.get(nomes.size() - 1);
			return nomeSaida;
		}
	
	@Override
	protected void onPostExecute(String result) {
		try {
			MessageBus.getInstance().notifyEventWithClass(AppEvent.atualizar_lista, getClass());
			activity.mostrarErro(this.mensagemResultado);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		} finally {
			importando = false;
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		try {
			activity.textViewItemEtapa.setText(tituloEtapa);
			activity.textViewPorcentagemEtapa.setText(textoEtapa);
			
			// progresso is a Double fed to the two-decimal pattern, while percentualRepertorio is
			// an Integer fed to the plain percentage pattern.
			activity.textViewPorcentagem.setText(String.format(activity.getString(R.string.percentual2casas), progresso));
			
	  	if(activity.repertorioVisivel) {
	  		activity.layoutRepertorio.setVisibility(View.VISIBLE);
	  		activity.textViewPorcentagemRepertorio.setVisibility(View.VISIBLE);
	  		activity.progressBarRepertorio.setVisibility(View.VISIBLE);
	  		activity.textViewNomeRepertorio.setText(activity.nomeRepertorioAtual);
	  		activity.progressBarRepertorio.setProgress(percentualRepertorio);
				activity.textViewPorcentagemRepertorio.setText(String.format(activity.getString(R.string.percentual), percentualRepertorio));
	  	} else {
	  		activity.layoutRepertorio.setVisibility(View.GONE);
	  		activity.textViewPorcentagemRepertorio.setVisibility(View.GONE);
	  		activity.progressBarRepertorio.setVisibility(View.GONE);
	  	}
	  	
	  	activity.layoutInserirArtista.setVisibility(View.GONE);
  		activity.textViewPorcentagemInserirArtista.setVisibility(View.GONE);
  		activity.progressBarInserirArtista.setVisibility(View.GONE);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}
	
	@Override
	protected void onPreExecute() {
		try {
			activity.progressBarEtapa.setProgress(0);
			activity.progressBarEtapa.setMax(3);
			
			activity.progressBarPorcentagem.setProgress(0);
			activity.progressBarPorcentagem.setMax(100);
			
			activity.progressBarRepertorio.setProgress(0);
			activity.progressBarRepertorio.setMax(100);
			
			this.progresso = 0d;
			this.percentualRepertorio = 0;
			this.executando = true;
			this.limitado = false;
			
			XmlPullParserFactory factory  = XmlPullParserFactory.newInstance();
			XmlPullParser parser;
			parser = factory.newPullParser();
			
			FileInputStream fis=new FileInputStream(caminhoBackup.trim());
			try {
				parser.setInput(new InputStreamReader(fis));
				
				this.nomesArtistas = new ArrayList<String>();
		    this.musicas = new ArrayList<NamePair>();
		    this.repertorios = new ArrayList<Repertorio>();
		    this.musicasPorRepertorio = new HashMap<String, List<NamePair>>();
		    this.cacheArtistas = new HashMap<String, Artist>();
		    this.cacheArtistasFavoritos = new HashMap<String, Artist>();
				
				lerXml(parser);
			} finally {
				fis.close();
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			AppUtils.showToast(String.format(activity.getString(R.string.erro_acessar_arquivo), caminhoBackup), activity);
		}
	}
}
	
	/**
	 * Import for the FULL edition. Each artist or song is resolved first through ArtistDao and
	 * MusicaDao (stored as nativa), then through app.dao.ArtistDao and MusicDao (stored as extra).
	 */
	private class ImportacaoBackupLegadoTask extends AsyncTask<String, Integer, String> {
		
		/**
		 * Shared fields with the same roles as in ImportacaoBackupTask. Here
		 * cacheArtistasFavoritos is also used, to map backup artist names to app.dao.ArtistDao
		 * records.
		 */
		private ActionBarImportarSetList activity;
		private Double progresso;
		private String textoEtapa;
		private String tituloEtapa;
		private Integer percentualRepertorio;
		
		protected List<String> nomesArtistas;
		protected List<NamePair> musicas;
		protected List<Repertorio> repertorios;
		protected HashMap<String, List<NamePair>> musicasPorRepertorio;
		
		private String mensagemResultado;
		protected boolean limitado;
		protected boolean executando;
		
		protected HashMap<String, Artist> cacheArtistas;
		protected HashMap<String, Artist> cacheArtistasFavoritos;
		

		/**
		 * Sets importando as soon as the task is built, before execute.
		 */
		public ImportacaoBackupLegadoTask(ActionBarImportarSetList context) {
			this.activity = context;
			importando = true;
		}
		
		/**
		 * Parses exactly like the LIGHT task's lerXml. Duplicate artist or song elements become
		 * separate entries, and duplicates are settled only at insert time through the exists
		 * checks.
		 */
		private void lerXml(XmlPullParser parser) throws Exception {
	      int eventType = parser.getEventType();
	      String nomeArtista = null, nomeMusica = null;
	      Repertorio repertorio = null;
	      List<NamePair> musicasRepertorio = null;
	      boolean dentroRepertorio = false;
	      
	      while (eventType != XmlPullParser.END_DOCUMENT) {
	      	try {
	      		switch(eventType) {
		      		case XmlPullParser.START_TAG: {
		      			String tagName = parser.getName();
		      			if(tagName.equalsIgnoreCase("artista")) {
				      		nomeArtista = parser.getAttributeValue(null, "nomeArtista");			      			
		      			} else if(tagName.equalsIgnoreCase("musica")) {
				      		nomeMusica = parser.getAttributeValue(null, "nomeMusica");
				      		nomeArtista = parser.getAttributeValue(null, "nomeArtista");			      			
		      			} else if(tagName.equalsIgnoreCase("repertorio")) {
				      		repertorio = new Repertorio();
		            	repertorio.setName(parser.getAttributeValue(null, "nomeRepertorio"));
		            	this.repertorios.add(repertorio);
		            	musicasRepertorio = new ArrayList<NamePair>();
		            	dentroRepertorio = true;
		      			} else if(tagName.equalsIgnoreCase("musicaRepertorio")) {
				      		nomeMusica = parser.getAttributeValue(null, "nomeMusica");
				      		nomeArtista = parser.getAttributeValue(null, "nomeArtista");
				      		if(dentroRepertorio) {
				      			musicasRepertorio.add(new NamePair(nomeMusica, nomeArtista));
				      		}
		      			}
		      			break;
		      		}
		      		
		      		case XmlPullParser.END_TAG: {
		      			String tagName = parser.getName();
		      			if(tagName.equalsIgnoreCase("artista") && nomeArtista != null) {
		      				this.nomesArtistas.add(nomeArtista);
		      			} else if(tagName.equalsIgnoreCase("musica") && nomeMusica != null) {
	    					this.musicas.add(new NamePair(nomeMusica, nomeArtista));
		      			} else if(tagName.equalsIgnoreCase("repertorio") && repertorio != null) {
		      				dentroRepertorio = false;
		      				musicasPorRepertorio.put(repertorio.getName(), musicasRepertorio);
		      			} 
		      		} break;		
						default: {
							// do nothing
						} break;
						
					}
	      		
					eventType = parser.next();
	      	} catch (Exception ex) {
	      		throw new Exception(ex);
	      	}
      }
		} 
		
		@Override
		protected String doInBackground(String... paramss) {
			try {
				Integer etapaAtual = 0, totalEtapas;
				
				if(tipoImportacao == FavoriteType.completo) {
					totalEtapas = 3;
				} else {
					totalEtapas = 1;
				}
				activity.progressBarEtapa.setMax(totalEtapas);
				this.mensagemResultado = "";				
				
				if(tipoImportacao == FavoriteType.artistas_favoritos || tipoImportacao == FavoriteType.completo) {
					etapaAtual++;
					
					textoEtapa = etapaAtual.toString() + " / " + totalEtapas.toString();
	        tituloEtapa = activity.getString(R.string.importando_backup_favorito_artista);
	        progresso = 0d;
	        publishProgress();
					activity.progressBarEtapa.setProgress(etapaAtual);
	        activity.progressBarPorcentagem.setProgress(0);
	        
	        List<String> artistasNaoAdicionados = new ArrayList<String>();
	        
	        ArtistDao artistaDao = new ArtistDao(activity);
	        
	        app.dao.FavoriteArtistDao favoritoArtistaDao = new app.dao.FavoriteArtistDao(activity);
	        app.dao.ArtistDao artistaDaoLegado = new app.dao.ArtistDao(activity);
	        
					Artist artist = null;
					Artist artistaFavorito = null;
					int i = 0, quantAdicionados = 0;
					for (String nomeArtista : this.nomesArtistas) {
						artist = null;
						activity.progressBarPorcentagem.setMax(this.nomesArtistas.size());
						i++;
						// Primary lookup: the cache, then ArtistDao.findByName.
						artist = cacheArtistas.get(nomeArtista);
						if(artist == null) {
							artist = artistaDao.findByName(nomeArtista);
							
							if(artist != null) {
								cacheArtistas.put(nomeArtista, artist);
							}
						}
						
						// When the artist exists in ArtistDao, a matching app.dao.ArtistDao record is
						// looked up or created (copying name, genre and letra, with acessos 0).
						// The nativa favorite points to the ArtistDao artist.
						if(artist != null) {
							// Separate cache keyed by backup name for app.dao.ArtistDao records. As
							// with cacheArtistas, only hits are stored.
							artistaFavorito = cacheArtistasFavoritos.get(nomeArtista);
							
							if(artistaFavorito == null) {
								artistaFavorito = artistaDaoLegado.getArtistByName(nomeArtista);
								if(artistaFavorito != null) {
									cacheArtistasFavoritos.put(nomeArtista, artistaFavorito);
								}
							}
							
							// The app.dao record is created before the plan check below, so it is
							// inserted even when the favorite itself is refused. It is cached
							// right away so later entries with the same name reuse it.
							if(artistaFavorito == null) {
								artistaFavorito = new Artist();
								artistaFavorito.setName(artist.getName());
								artistaFavorito.setGenre(artist.getGenre());
								artistaFavorito.setLetter(artist.getLetter());
								artistaFavorito.setAccessCount(0);
								
								artistaDaoLegado.insertArtist(artistaFavorito);
								cacheArtistasFavoritos.put(nomeArtista, artistaFavorito);
							}
							
							// The plan check runs only when no nativa favorite exists for this
							// artist id. A refusal sets limitado and ends the artist stage.
							if(!favoritoArtistaDao.exists(artist.getId(), BaseType.nativa)) {
								if(SubscriptionManager.getInstance().isRecentlyVerified() ||
									AppEdition.getInstance2().getFlavor() != AccountPlan.GRATUITA ||
									AppUtils.canAddItem(ListingType.artista, activity)) {
									
									CifraFavoritaArtista novoFavorito = new CifraFavoritaArtista();
									novoFavorito.setArtist(artist);
									novoFavorito.setType(BaseType.nativa);
									
									favoritoArtistaDao.insert(novoFavorito);
									
									quantAdicionados++;
								} else {
									this.limitado = true;
									break;
								}
							} 
						} else {
							// Artists not in ArtistDao fall back to app.dao.ArtistDao and are stored
							// as extra. Only names found in neither are reported as not found.
							artistaFavorito = cacheArtistasFavoritos.get(nomeArtista);
							
							if(artistaFavorito == null) {
								artistaFavorito = artistaDaoLegado.getArtistByName(nomeArtista);
								if(artistaFavorito != null) {
									cacheArtistasFavoritos.put(nomeArtista, artistaFavorito);
								}
							}
							
							if(artistaFavorito != null) {
								// Favorites for artists found only in app.dao point to that
								// record's id, with type extra.
								if(!favoritoArtistaDao.exists(artistaFavorito.getId(), BaseType.extra)) {
									if(SubscriptionManager.getInstance().isRecentlyVerified() ||
										AppEdition.getInstance2().getFlavor() != AccountPlan.GRATUITA ||
										AppUtils.canAddItem(ListingType.artista, activity)) {
										
										CifraFavoritaArtista novoFavorito = new CifraFavoritaArtista();
										novoFavorito.setArtist(artistaFavorito);
										novoFavorito.setType(BaseType.extra);
										
										favoritoArtistaDao.insert(novoFavorito);
										
										quantAdicionados++;
									} else {
										this.limitado = true;
										break;
									}
								} 
							} else {
								artistasNaoAdicionados.add(nomeArtista);
							}
						}
						
						activity.progressBarPorcentagem.setProgress(i);
		
          // Example: the 3rd of 4 artists gives 3*100/4 = 75.0 percent.
          double percentual = ((double)(i * 100) / (double)(this.nomesArtistas.size()));
          progresso = percentual;
          publishProgress();
	        }
	        
	        mensagemResultado = "";	        
	        String mensagemNaoEncontrado = "";
	        if(artistasNaoAdicionados.size() == 1) {
	        	mensagemNaoEncontrado = String.format(activity.getString(R.string.artista_nao_encontrado), formatarListaNomes(artistasNaoAdicionados));
	        } else if(artistasNaoAdicionados.size() > 1) {
	        	mensagemNaoEncontrado = String.format(activity.getString(R.string.artistas_nao_encontrados), formatarListaNomes(artistasNaoAdicionados));
	        } 
	        
	        if(quantAdicionados == 1) {
	        	this.mensagemResultado = activity.getString(R.string.um_artista_importado);
	        } else if(quantAdicionados > 1) {
	        	this.mensagemResultado = String.format(activity.getString(R.string.artistas_importados), quantAdicionados);
	        } else if(quantAdicionados == 0) {
	        	this.mensagemResultado = activity.getString(R.string.nenhum_artista_importado);
	        }
	        
	        if(quantAdicionados > 0) {
						ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);
					}
	        // The not-found text lists only names missing from both stores.
	        this.mensagemResultado += " " + mensagemNaoEncontrado;
				}
				
				if(tipoImportacao == FavoriteType.musicas_favoritas || tipoImportacao == FavoriteType.completo) {
					etapaAtual++;
					
        	textoEtapa = etapaAtual.toString() + " / " + totalEtapas.toString();
	        tituloEtapa = activity.getString(R.string.importando_backup_favorito_musica);
					progresso = 0d;
					publishProgress();
					activity.progressBarEtapa.setProgress(etapaAtual);
	        activity.progressBarPorcentagem.setProgress(0);
	        
	        List<String> musicasNaoAdicionadas = new ArrayList<String>();
	        
	        MusicaDao musicaDao = new MusicaDao(activity);
	        MusicDao musicaDaoAntiga = new MusicDao(activity);
	        ArtistDao artistDao = new ArtistDao(activity);
	        app.dao.ArtistDao artistaDaoLegado = new app.dao.ArtistDao(activity);
	        app.dao.FavoriteMusicDao favoritoMusicaDao = new app.dao.FavoriteMusicDao(activity);
	        
	        int i = 0, quantAdicionados = 0;
					for (NamePair musica : this.musicas) {
						i++;
						activity.progressBarPorcentagem.setMax(this.musicas.size());
						// The primary artist lookup is shared with the repertorio stage through
						// cacheArtistas.
						Artist artist = cacheArtistas.get(musica.getSecondary());
						if(artist == null) {
							artist = artistDao.findByName(musica.getSecondary());
							
							if(artist != null) {
								cacheArtistas.put(musica.getSecondary(), artist);
							}
						}
						
						// adicionado means the song was matched in some store, not that a favorite
						// was inserted. A song that is already a favorite also sets it, so it is
						// not reported as not found.
						boolean adicionado = false;
						
						Song musicaJaAdicionada;
						// A song is looked up first under the ArtistDao artist with MusicaDao
						// (nativa), then under the app.dao.ArtistDao artist with MusicDao (extra).
						if(artist != null && (musicaJaAdicionada = musicaDao.findByNameAndArtista(musica.getPrimary(), artist.getId())) != null) {
							// The plan check runs only when no nativa favorite exists; a refusal
							// sets limitado and leaves the song loop.
							if(!favoritoMusicaDao.exists(musicaJaAdicionada.getId(), BaseType.nativa)) {
								if(SubscriptionManager.getInstance().isRecentlyVerified() ||
									AppEdition.getInstance2().getFlavor() != AccountPlan.GRATUITA ||
									AppUtils.canAddItem(ListingType.musica, activity)) {
									
									CifraFavoritaMusica novoFavorito = new CifraFavoritaMusica();
									novoFavorito.setSong(musicaJaAdicionada);
									novoFavorito.setArtist(musicaJaAdicionada.getArtist());
									novoFavorito.setType(BaseType.nativa);
									
									favoritoMusicaDao.insert(novoFavorito);
									
									quantAdicionados++;
								} else {
									this.limitado = true;
									break;
								}
							} 
							
							adicionado = true;
						}
						
						if(!adicionado) {
							// Fallback: the artist name is resolved through cacheArtistasFavoritos
							// or app.dao.ArtistDao, and the song is then looked up with
							// MusicDao.findByNameAndArtist under that legacy id.
							Artist artistaFavorito = cacheArtistasFavoritos.get(musica.getSecondary());
							if(artistaFavorito == null) {
								artistaFavorito = artistaDaoLegado.getArtistByName(musica.getSecondary());
								if(artistaFavorito != null) {
									cacheArtistasFavoritos.put(musica.getSecondary(), artistaFavorito);
								}
							}
							
							if(artistaFavorito != null) {
								Song musicaAntigaJaAdicionada = musicaDaoAntiga.findByNameAndArtist(musica.getPrimary(), artistaFavorito.getId());
								
								if(musicaAntigaJaAdicionada != null) {
									// A match here is stored with type extra, and a plan refusal
									// ends the song stage in the same way as the nativa branch.
									if(!favoritoMusicaDao.exists(musicaAntigaJaAdicionada.getId(), BaseType.extra)) {
										if(SubscriptionManager.getInstance().isRecentlyVerified() ||
											AppEdition.getInstance2().getFlavor() != AccountPlan.GRATUITA ||
											AppUtils.canAddItem(ListingType.musica, activity)) {
											
											CifraFavoritaMusica novoFavorito = new CifraFavoritaMusica();
											novoFavorito.setSong(musicaAntigaJaAdicionada);
											novoFavorito.setArtist(musicaAntigaJaAdicionada.getArtist());
											novoFavorito.setType(BaseType.extra);
											
											favoritoMusicaDao.insert(novoFavorito);
											
											quantAdicionados++;
										} else {
											this.limitado = true;
											break;
										}
									} 
									
									adicionado = true;
								}
							}
						}
						
						if(!adicionado) {
							musicasNaoAdicionadas.add(musica.getPrimary());
						}
						
						activity.progressBarPorcentagem.setProgress(i);
		
          double percentual = ((double)(i * 100) / (double)(this.musicas.size()));
          progresso = percentual;
          publishProgress();
	        }
	        
	        String mensagemNaoEncontrado = "";	        
	        if(musicasNaoAdicionadas.size() == 1) {
	        	mensagemNaoEncontrado = String.format(activity.getString(R.string.musica_nao_encontrada), formatarListaNomes(musicasNaoAdicionadas));
	        } else if(musicasNaoAdicionadas.size() > 1) {
	        	mensagemNaoEncontrado = String.format(activity.getString(R.string.musicas_nao_encontradas), formatarListaNomes(musicasNaoAdicionadas));
	        }
	        
	        // A newline is added only when an earlier stage wrote something, so a songs-only
	        // import does not start with a blank line.
	        if(!this.mensagemResultado.equals("")) {
	        	this.mensagemResultado += "\n";
	        }
	        
	        if(quantAdicionados == 1) {
	        	this.mensagemResultado += activity.getString(R.string.uma_musica_importada);
	        } else if(quantAdicionados > 1) {
	        	this.mensagemResultado += String.format(activity.getString(R.string.musicas_importadas), quantAdicionados);
	        } else if(quantAdicionados == 0) {
	        	this.mensagemResultado += activity.getString(R.string.nenhuma_musica_favorita_importada);
	        }
	        
	        if(quantAdicionados > 0) {
						ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_musicas);
					}
	        this.mensagemResultado += " " + mensagemNaoEncontrado;
				}

				if(tipoImportacao == FavoriteType.repertorios || tipoImportacao == FavoriteType.completo) {
					etapaAtual++;
	      	textoEtapa = etapaAtual.toString() + " / " + totalEtapas.toString();
        tituloEtapa = activity.getString(R.string.importando_backup_repertorios);
        progresso = 0d;
        publishProgress();
				activity.progressBarEtapa.setProgress(etapaAtual);
        activity.progressBarPorcentagem.setProgress(0);
        
				ArtistDao artistDao = new ArtistDao(activity);
	        // RepertorioOrderer is held as a RepertorioDao, so only findByName and insert are used
	        // on it; song links go through RepertorioRepository.
	        RepertorioDao repertorioDao = new RepertorioOrderer(activity);
	        RepertorioRepository repertorioMusicaDao = new RepertorioRepository(activity);
	        MusicaDao musicaDao = new MusicaDao(activity);
	        MusicDao musicaDaoAntiga = new MusicDao(activity);
				app.dao.ArtistDao artistaDaoLegado = new app.dao.ArtistDao(activity);
	        int i = 0, quantAdicionados = 0, quantAdicionadosMusicas = 0;
	        List<String> nomeMusicasNaoEncontradas = new ArrayList<String>();
	        String mensagemNaoEncontrado = "";
	        	
	        // The item bar counts repertorios; repertorioVisivel makes every later update show the
	        // repertorio panel.
	        activity.progressBarPorcentagem.setMax(this.repertorios.size());
	        repertorioVisivel = true;
	        for (Repertorio repertorio : this.repertorios) {
	        	i++;
						activity.progressBarPorcentagem.setProgress(i);
	        	activity.nomeRepertorioAtual = repertorio.getName();
	          activity.progressBarRepertorio.setProgress(0);
	          activity.progressBarRepertorio.setMax(100);
	          percentualRepertorio = 0;
	          publishProgress();
	          
	          // The plan check is made only for repertorios that do not exist yet, and existing
	          // ones are reused without it. A refusal sets limitado and ends the whole repertorio
	          // stage.
	          Repertorio repertorioJaSalvo = repertorioDao.findByName(repertorio.getName());
	          if(repertorioJaSalvo == null) {
	          	if(!SubscriptionManager.getInstance().isRecentlyVerified() &&
	          		AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA &&
	          		!AppUtils.canAddRepertory(activity)) {
	          		this.limitado = true;
	          		break;
	          	}
	          	repertorioJaSalvo = new Repertorio();
	          	repertorioJaSalvo.setName(repertorio.getName());
	          	
	          	repertorioDao.insert(repertorioJaSalvo);
	          	quantAdicionados++;
	          }
	          
	          // Songs are fetched by repertorio name; null skips the song loop, leaving just the
	          // created or reused repertorio.
	          List<NamePair> musicasDoRepertorio = this.musicasPorRepertorio.get(repertorio.getName());
	          if(musicasDoRepertorio != null) {
	          	int j = 0;
	          	for (NamePair musica : musicasDoRepertorio) {
	          		j++;
	          		// Example: the 1st of 3 songs gives 100 / 3 = 33 by integer division.
	          		int percentualMusica = j * 100;
	          		percentualRepertorio = percentualMusica / musicasDoRepertorio.size();
	          		publishProgress(percentualRepertorio);
	          		
	          		// The whole per-song body is inside try, so a failing lookup or insert is
	          		// logged and the loop goes on; that song is then neither counted nor reported.
	          		try {
	          			Artist artista = cacheArtistas.get(musica.getSecondary());
	          			if(artista == null) {
	          				artista = artistDao.findByName(musica.getSecondary());
	          				
	          				if(artista != null) {
	          					cacheArtistas.put(musica.getSecondary(), artista);
	          				}
	          			}
	          			
	          			// the song is searched first among the native artists, then among the extra ones
	          			Song musicaSalva = null;
	          			BaseType tipo = null;
	          			if(artista != null) {
	          				Song musicaNativa = musicaDao.findByNameAndArtista(musica.getPrimary(), artista.getId());
	          				if(musicaNativa != null) {
	          					tipo = BaseType.nativa;
	          					musicaSalva = musicaNativa;
	          				}
	          			}
	          			
	          			if(musicaSalva == null) {
	          				Artist artistaFavorito = cacheArtistasFavoritos.get(musica.getSecondary());
	          				if(artistaFavorito == null) {
	          					artistaFavorito = artistaDaoLegado.getArtistByName(musica.getSecondary());
	          					if(artistaFavorito != null) {
	          						cacheArtistasFavoritos.put(musica.getSecondary(), artistaFavorito);
	          					}
	          				}
	          				
	          				if(artistaFavorito != null) {
	          					Song musicaAntigaJaSalva = musicaDaoAntiga.findByNameAndArtist(musica.getPrimary(), artistaFavorito.getId());
	          					if(musicaAntigaJaSalva != null) {
	          						tipo = BaseType.extra;
	          						musicaSalva = musicaAntigaJaSalva;
	          					}
	          				}
	          			}
	          			
	          			// Found in neither store: the name is reported and the song is skipped
	          			// without updating progresso.
	          			if(musicaSalva == null) {
	          				nomeMusicasNaoEncontradas.add(musica.getPrimary());
	          				continue;
	          			}
	          			
	          			// The link carries the BaseType of the store where the song was found, and
	          			// exists is checked with that type already set.
	          			SetlistSong novoItem = new SetlistSong();
	          			novoItem.setRepertorio(repertorioJaSalvo);
	          			novoItem.setSong(musicaSalva);
	          			novoItem.setType(tipo);
	          			if(!repertorioMusicaDao.exists(novoItem)) {
	          				// A refusal breaks only this repertorio's song loop; the next
	          				// repertorio is still created or reused and tried.
	          				if(!SubscriptionManager.getInstance().isRecentlyVerified() &&
	          					AppEdition.getInstance2().getFlavor() == AccountPlan.GRATUITA &&
	          					!AppUtils.canAddSongToRepertory(repertorioJaSalvo, activity)) {
	          					this.limitado = true;
	          					break;
	          				}
	          				// countByRepertorio is read right before each insert, so imported songs follow
	          				// the existing ones in backup order.
	          				novoItem.setOrder(repertorioMusicaDao.countByRepertorio(repertorioJaSalvo).intValue());
	          				repertorioMusicaDao.insert(novoItem);
	          				quantAdicionadosMusicas++;
	          			}
	          		} catch (Exception ex) {
	          			log.error(ex.getMessage(), ex);
	          		}
	          		
	          		// progresso follows repertorios reached, i of the total, not songs.
	          		progresso = ((double)(i * 100) / (double)(this.repertorios.size()));
	          		percentualRepertorio = percentualMusica / musicasDoRepertorio.size();
	          		publishProgress();
	          	}
	          }
	        }
					
				mensagemNaoEncontrado = "";
				
	      if(nomeMusicasNaoEncontradas.size() == 1) {
	      	mensagemNaoEncontrado += String.format(activity.getString(R.string.musica_nao_encontrada), formatarListaNomes(nomeMusicasNaoEncontradas));
	      } else if(nomeMusicasNaoEncontradas.size() > 1) {
	      	mensagemNaoEncontrado += String.format(activity.getString(R.string.musicas_nao_encontradas), formatarListaNomes(nomeMusicasNaoEncontradas));
	      }
	      
	      // As in the song stage, the separating newline is added only after earlier text.
	      if(!this.mensagemResultado.equals("")) {
	      	this.mensagemResultado += "\n";
	      }
	      
	      if(quantAdicionados == 1) {
	      	this.mensagemResultado += activity.getString(R.string.um_repertorio_importado);
	      } else if(quantAdicionados > 1) {
	      	this.mensagemResultado += String.format(activity.getString(R.string.repertorios_importados), quantAdicionados);
	      } else if(quantAdicionados == 0) {
	      	this.mensagemResultado += activity.getString(R.string.nenhum_repertorio_importado);
	      }
	      // The song-link count is always reported, including zero; the repertorio refresh signal
	      // below depends only on new repertorios.
	      if(quantAdicionadosMusicas == 0) {
	      	this.mensagemResultado += "\n" + activity.getString(R.string.nenhuma_musica_importada_repertorio);
	      } else if(quantAdicionadosMusicas == 1) {
	      	this.mensagemResultado += "\n" + activity.getString(R.string.uma_musica_importada_repertorio);
	      } else {
	      	this.mensagemResultado += "\n" + String.format(activity.getString(R.string.musicas_importadas_repertorio), quantAdicionadosMusicas);
	      }
	      if(quantAdicionados > 0) {
					ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_repertorio);
				}
	      
	      this.mensagemResultado += " " + mensagemNaoEncontrado;
        
				}					
				
				// limitado may have been set in any of the three stages; its note is added once.
				if(limitado) {
	      	this.mensagemResultado += "\n" + activity.getString(R.string.importacao_limitada);
				}
			} catch (Exception ex) {
     		log.error(ex.getMessage(), ex);
     		// The summary built so far is replaced by the generic error text.
     		mensagemResultado = activity.getString(R.string.problema_importar_backup);
			}
			return mensagemResultado;
		}
		
		/**
		 * Same joining rule as the LIGHT task: ["X", "Y", "Z"] becomes "X, Y e Z", and a single
		 * name is returned as it is.
		 */
		protected String formatarListaNomes(List<String> nomes) {
			if(nomes == null) return "";
			if(nomes.size() == 0) return "";
			if(nomes.size() == 1) return nomes.get(0);
			
			String nomeSaida = nomes.get(0);
			for (int i = 1; i < nomes.size() - 1; i++) {
				nomeSaida += ", "+nomes.get(i);
			}
			
			nomeSaida += " e " + nomes.get(nomes.size() - 1);
			return nomeSaida;
		}
	
	@Override
	protected void onPostExecute(String result) {
		try {
			MessageBus.getInstance().notifyEventWithClass(AppEvent.atualizar_lista, this.getClass());
			activity.mostrarErro(this.mensagemResultado);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		} finally {
			importando = false;
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		try {
			activity.textViewItemEtapa.setText(tituloEtapa);
			activity.textViewPorcentagemEtapa.setText(textoEtapa);
			
			activity.textViewPorcentagem.setText(String.format(activity.getString(R.string.percentual2casas), progresso));
			
	  	if(activity.repertorioVisivel) {
	  		activity.layoutRepertorio.setVisibility(View.VISIBLE);
	  		activity.textViewPorcentagemRepertorio.setVisibility(View.VISIBLE);
	  		activity.progressBarRepertorio.setVisibility(View.VISIBLE);
	  		activity.textViewNomeRepertorio.setText(activity.nomeRepertorioAtual);
	  		activity.progressBarRepertorio.setProgress(percentualRepertorio);
				activity.textViewPorcentagemRepertorio.setText(String.format(activity.getString(R.string.percentual), percentualRepertorio));
	  	} else {
	  		activity.layoutRepertorio.setVisibility(View.GONE);
	  		activity.textViewPorcentagemRepertorio.setVisibility(View.GONE);
	  		activity.progressBarRepertorio.setVisibility(View.GONE);
	  	}
	  	
	  	activity.layoutInserirArtista.setVisibility(View.GONE);
  		activity.textViewPorcentagemInserirArtista.setVisibility(View.GONE);
  		activity.progressBarInserirArtista.setVisibility(View.GONE);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}
	
	@Override
	protected void onPreExecute() {
		try {
			activity.progressBarEtapa.setProgress(0);
			activity.progressBarEtapa.setMax(3);
			
			activity.progressBarPorcentagem.setProgress(0);
			activity.progressBarPorcentagem.setMax(100);
			
			activity.progressBarRepertorio.setProgress(0);
			activity.progressBarRepertorio.setMax(100);
			
			this.progresso = 0d;
			this.percentualRepertorio = 0;
			this.executando = true;
			this.limitado = false;
			
			XmlPullParserFactory factory  = XmlPullParserFactory.newInstance();
			XmlPullParser parser;
			parser = factory.newPullParser();
			
			FileInputStream fis=new FileInputStream(caminhoBackup.trim());
			try {
				parser.setInput(new InputStreamReader(fis));
				
				this.nomesArtistas = new ArrayList<String>();
		    this.musicas = new ArrayList<NamePair>();
		    this.repertorios = new ArrayList<Repertorio>();
		    this.musicasPorRepertorio = new HashMap<String, List<NamePair>>();
		    this.cacheArtistas = new HashMap<String, Artist>();
		    this.cacheArtistasFavoritos = new HashMap<String, Artist>();
				
				lerXml(parser);
			} finally {
				fis.close();
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			AppUtils.showToast(String.format(activity.getString(R.string.erro_acessar_arquivo), caminhoBackup), activity);
		}
	}
}
	
}
