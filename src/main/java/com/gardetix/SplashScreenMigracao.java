/*
 * Copies artists, songs, chord sheets, favorites, setlists and viewer settings from older stores
 * into the current store, showing progress on a full-screen layout. onCreate binds the progress
 * views, resets the target database file and starts MigrationTask. The task's doInBackground runs
 * five numbered steps in order and leaves its progress text and percents in fields, which
 * onProgressUpdate reads on the UI thread. When a favorite, setlist entry or viewer setting names
 * a song that is in neither the current store nor the v1 store, migrateArtist imports that artist
 * on demand and the lookup is tried again. On success onPostExecute asks which old database files
 * to delete, marks the data as migrated and opens the main activity; on failure its dialog only
 * offers to end the process.
 */
package com.gardetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardetix.modelo.ScreenState;
import com.gardetix.modelo.ItemData;
import com.gardetix.modelo.ItemEntry;
import com.gardetix.modelo.NavItem;
import com.gardetix.modelo.ValueNotifier;
import com.cydetro.R;

import app.util.AppUtils;
import app.util.SessionHolder;
import app.util.SettingsStore;

import app.data.MusicaDao;
import app.data.RepertorioDao;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

import app.chords.data.CifraLoader;
import app.chords.data.SongDao;

import app.data2.MusicChordsDao;
import app.data2.RepertoireDao;
import app.data2.RepertoireSongDao;

import app.dao.ChordDao;
import app.dao.CifraRepository;
import app.dao.DatabaseHelper;
import app.dao.RepertorioOrderer;
import app.dao.RepertorioRepository;

import app.cifras.BaseType;
import app.cifras.RefreshType;
import app.cifras.SaveAction;

import app.model.Chord;

import app.model.ViewerSettings;

import app.model.Artist;
import app.model.FavoriteArtist;
import app.model.FavoriteMusic;
import app.model.Music;
import app.model.MusicChords;
import app.model.Repertoire;
import app.model.RepertoireSong;

public class SplashScreenMigracao extends Activity {

	private ProgressBar stepProgressBar;
	private ProgressBar percentProgressBar;
	private TextView stepItemText;
	private TextView versionText;
	private TextView stepPercentText;
	private TextView percentText;
	/**
	 * Index of the choice in the success dialog: 0 deletes the old main, extra and extra journal
	 * files, and 1 deletes only the old main file. It is set to 1 before the dialog opens and then
	 * updated by the single-choice listener.
	 */
	private int selectedOption;
	
	/**
	 * Written by the background task and read in onProgressUpdate to show or hide the setlist row.
	 * While it is true, stepPercent must be non-null, because the setlist bar is set from it by
	 * unboxing.
	 */
	private boolean showRepertorio;
	private TextView repertorioPercentText;
	private LinearLayout repertorioLayout;
	private TextView repertorioNameText;
	private ProgressBar repertorioProgressBar;
	private String currentRepertorioName;
	/**
	 * Set by migrateArtist only after itemPercent has been zeroed, and cleared in its finally
	 * block, so the artist row is hidden again even when an import fails.
	 */
	private boolean showArtist;
	private LinearLayout artistLayout;
	private TextView artistPercentText;
	private ProgressBar artistProgressBar;
	private TextView artistNameText;
	/**
	 * Text shown in the artist row; migrateArtist adds " [extra]" to it when it moves from the
	 * native songs to the extra-store songs of the same artist.
	 */
	private String currentArtistName;
	
	private final Logger log = Logger.getLogger(SplashScreenMigracao.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.layout_splashscreen_migracao);

		try {
			versionText = this.findViewById(R.id.textVersaoSplashInicial);
			percentProgressBar = this.findViewById(R.id.progressBarPorcentagem);
			stepItemText = this.findViewById(R.id.textViewItemEtapa);
			stepProgressBar = this.findViewById(R.id.progressBarEtapa);
			percentText = this.findViewById(R.id.textViewPorcentagem);
			stepPercentText = this.findViewById(R.id.textViewPorcentagemEtapa);
			percentText = this.findViewById(R.id.textViewPorcentagem);
			
			repertorioLayout = this.findViewById(R.id.linearLayoutRepertorio);
			repertorioNameText = this.findViewById(R.id.textViewNomeRepertorio);
			repertorioPercentText = this.findViewById(R.id.textViewPorcentagemRepertorio);
			repertorioProgressBar = this.findViewById(R.id.progressBarPorcentagemRepertorio);
			
			// The setlist widgets start hidden and appear only while step 4 has showRepertorio
			// set.
			repertorioLayout.setVisibility(View.GONE);
			repertorioPercentText.setVisibility(View.GONE);
			repertorioProgressBar.setVisibility(View.GONE);
			
			showRepertorio = false;
			
			artistLayout = this.findViewById(R.id.linearLayoutInserirArtista);
			artistNameText = this.findViewById(R.id.textViewNomeInserirArtista);
			artistPercentText = this.findViewById(R.id.textViewPorcentagemInserirArtista);
			artistProgressBar = this.findViewById(R.id.progressBarPorcentagemInserirArtista);
			
			// The on-demand artist widgets start hidden and appear only while a migrateArtist call
			// is running.
			artistLayout.setVisibility(View.GONE);
			artistPercentText.setVisibility(View.GONE);
			artistProgressBar.setVisibility(View.GONE);
			
			showArtist = false;
			
			// If reading the package info throws, control jumps to the outer catch, and the
			// migration task is then never started.
			versionText.setText(String.format(this.getString(R.string.versao_2_pontos_texto), this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName));
			
			// Deletes user.obb and closes the database helper before the migration starts, then
			// reopens it on a new, empty file for the migration to fill. A failure here is only
			// logged, and the migration still runs.
			try {
				File file = new File(SettingsStore.getDataDirectory(this) + "user.obb");
				file.delete();
		        DatabaseHelper helper = (DatabaseHelper) DatabaseHelper.getInstance(this);
		        helper.close();
		        helper.reopen();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}

			// The task starts only after the helper has been reopened above. Its three null
			// parameters are never read by doInBackground.
			MigrationTask task = new MigrationTask(this);
			task.execute(null, null, null);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Does all database reads and writes off the UI thread. Progress text and percents are kept in
	 * fields rather than passed through publishProgress, because onProgressUpdate ignores its
	 * arguments and reads these fields and the activity's flags.
	 */
	private class MigrationTask extends AsyncTask<String, Integer, Boolean> {

		/**
		 * Used as the Context for every DAO and for string and dialog lookups.
		 */
		private SplashScreenMigracao splash;
		/**
		 * Step counter such as "3 / 5", written together with stepTitle before each step's first
		 * publishProgress.
		 */
		private String stepLabel;
		private String stepTitle;
		/**
		 * Overall percent of the current step, held as a double so the two-decimal format can show
		 * fractions; with 3 items, after the first one it is 100 / 3 = 33.33.
		 */
		private Double progress;
		/**
		 * Percent of songs handled in the current setlist, using integer division; with 4 songs,
		 * the second gives 2 * 100 / 4 = 50.
		 */
		private Integer stepPercent;
		/**
		 * Percent of songs handled by the running migrateArtist call, also using integer division.
		 */
		private Integer itemPercent;

		/**
		 * Construtor
		 * 
		 * @param splash
		 */
		public MigrationTask(SplashScreenMigracao splash) {
			this.splash = splash;
		}
		
		/**
		 * Migra as músicas nativas e extras do artista informado para a
		 * nova base, exibindo o progresso da inserção.
		 */
		private void migrateArtist(String name){
			// Imports one artist in two passes: first the native songs from the chords store, then
			// the extra songs from the data2 store. A song is skipped when the v1 store already
			// has it under that artist, or when the current store already has it. The
			// current-store artist is created only when the first song that needs it turns up.
			try{
				
				// itemPercent is zeroed before showArtist turns true, so onProgressUpdate never
				// unboxes a null or stale value when it first shows the row.
				artistProgressBar.setProgress(0);
				artistProgressBar.setMax(100);
				itemPercent = 0;
				showArtist = true;
				currentArtistName = name;
				
	            app.data.ArtistDao arr_daov1 = new app.data.ArtistDao(splash);
	            MusicaDao daov1 = new MusicaDao(splash);
				app.chords.data.ArtistDao arr_dao = new app.chords.data.ArtistDao(splash);
	            SongDao mus_dao2 = new SongDao(splash);
	            CifraLoader carregador = new CifraLoader(splash);
				app.data2.ArtistDao arr_daov2 = new app.data2.ArtistDao(splash);
				app.data2.MusicDao daov2 = new app.data2.MusicDao(splash);
	            MusicChordsDao daov2_chords = new MusicChordsDao(splash);
				app.dao.ArtistDao arr_daov3 = new app.dao.ArtistDao(splash);
				app.dao.MusicDao daov3 = new app.dao.MusicDao(splash);
				ChordDao cifraDao = new ChordDao(splash);
				
				// A null result means there are no native songs for this name; the extra pass
				// below still runs.
				ScreenState artista = arr_dao.findArtistByName(name);
				app.model.Artist artistaAntigaV3 = null;
				app.model.Artist artistaNovaV3 = null;
				
				if (artista != null){
					
					artistaAntigaV3 = arr_daov1.findByName(name);
					// Looked up once and kept across both passes, so an artist created during the
					// native pass is reused for the extra songs.
					artistaNovaV3 = arr_daov3.getArtistByName(name);
					
					List<ItemData> musicas = mus_dao2.getSongsByArtist(artista);
					
					for (ItemData musica : musicas){
						// indexOf gives this song's position in the list; with 3 songs the row
						// shows 33, 66 and 100.
						itemPercent = (((musicas.indexOf(musica)+1) * 100)) / musicas.size();
						publishProgress();
						
						app.model.Song musicaAntiga = null;
						app.model.Song musicaNova = null;
						
						if (artistaAntigaV3 != null){
							musicaAntiga = daov1.findByNameAndArtista(musica.getText(), artistaAntigaV3.getId());
						}
						
						// Não inclui a música antiga se ela já existe.
						if (musicaAntiga == null){
							
							// Se o artista novo v3 não existe, cria-se o mesmo.
							if (artistaNovaV3 == null){
								// The letter is the first character of the name, so an empty name
								// throws here and the catch below ends this import.
								artistaNovaV3 = new app.model.Artist(null, null, name, name.substring(0, 1), 0);
								arr_daov3.insertArtist(artistaNovaV3);
							}
							
							musicaNova = daov3.findByNameAndArtist(musica.getText(), artistaNovaV3.getId());

							// Não inclui a música se a mesma já existir.
							if (musicaNova == null){							
								// As with extra songs, a native song is inserted only when its
								// cifra loads.
								ItemEntry cifra = carregador.loadCifra(musica);												
								if (cifra != null){
									musicaNova = new app.model.Song(null, artistaNovaV3, musica.getText(), SaveAction.salva, 0);
									daov3.insert(musicaNova);
									// Each stored song gets one chord record with the tuning
									// string "E A D G B E" and the loaded cifra's name value as
									// its last argument.
									cifraDao.saveChord(new Chord(null, musicaNova, "E A D G B E", 0, null, cifra.getName()));
								}
							}
						}
					}
				}
				
				// This extra-store pass runs whether or not the native pass found the artist.
				Artist artistaV2 = arr_daov2.findByName(name);
				
				if (artistaV2 != null){
					
					List<Music> musicas = daov2.findByArtist(artistaV2);
					// The label changes before the first extra song, so the row shows which pass
					// is running.
					currentArtistName = name + " [extra]";
					
					// The new label is published at once; itemPercent still holds the last value
					// from the native pass until the first extra song updates it.
					publishProgress();
					
					for (Music musica : musicas){
						itemPercent = (((musicas.indexOf(musica)+1) * 100)) / musicas.size();
						publishProgress();
						
						app.model.Song musicaAntiga = null;
						app.model.Song musicaNova = null;
						
						if (artistaAntigaV3 != null){
							musicaAntiga = daov1.findByNameAndArtista(musica.getName(), artistaAntigaV3.getId());
						}
						
						// Não inclui a música antiga se ela já existe.
						if (musicaAntiga == null){
							
							// Se o artista novo v3 não existe, cria-se o mesmo.
							if (artistaNovaV3 == null){
								artistaNovaV3 = new app.model.Artist(null, null, name, name.substring(0, 1), 0);
								arr_daov3.insertArtist(artistaNovaV3);
							}
							
							musicaNova = daov3.findByNameAndArtist(musica.getName(), artistaNovaV3.getId());

							// Não inclui a música se a mesma já existir.
							if (musicaNova == null){							
								MusicChords chords = daov2_chords.loadChords(musica);																							
								if (chords != null){
									musicaNova = new app.model.Song(null, artistaNovaV3, musica.getName(), SaveAction.salva, 0);
									daov3.insert(musicaNova);
									cifraDao.saveChord(new Chord(null, musicaNova, "E A D G B E", 0, null, chords.getChordData()));
								}								
							}
						}
					}					
				}				
			}catch (Exception ex){
				// An error abandons the rest of this artist's songs. The finally block still hides
				// the row, and every caller looks the artist up again in the current store
				// afterwards.
				log.error(ex.getMessage(), ex);
				return;
			}
			finally{
				showArtist = false;
				publishProgress();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Stays true unless an exception escapes a step. That skips every later step and makes
			// onPostExecute show the error dialog.
			boolean result = true;

			try {

				app.data2.ArtistDao arr_daov2 = new app.data2.ArtistDao(splash);				
				app.data2.MusicDao daov2 = new app.data2.MusicDao(splash);
				MusicChordsDao daov2_chords = new MusicChordsDao(splash);
				app.data.ArtistDao arr_daov1 = new app.data.ArtistDao(splash);
				MusicaDao mus_dao = new MusicaDao(splash);
				
				app.dao.ArtistDao arr_daov3 = new app.dao.ArtistDao(splash);
				app.dao.MusicDao daov3 = new app.dao.MusicDao(splash);
				ChordDao cifraDao = new ChordDao(splash);
				
	            // Step 1 copies every extra-store artist into the current store, taking genre and
	            // letter from the v1 artist of the same name when one exists. Only songs whose
	            // chords load are copied.
	            List<Artist> artistas = arr_daov2.findAll();
				
				this.stepLabel = "1 / 5"; 
				this.stepTitle = getString(R.string.migrando_artistas_musicas);
				this.progress = 0.0;
				this.publishProgress();
				
				stepProgressBar.setProgress(1);
				// The overall bar is rescaled to the number of artists, so its progress is the
				// count of artists already handled.
				percentProgressBar.setMax(artistas.size());
				
				
				for (Artist artista: artistas){
					
					app.model.Artist artistaAntigaV3 = arr_daov1.findByName(artista.getName());
					app.model.Artist artistaNovaV3 = null;
					
					if (artistaAntigaV3 == null){
						artistaNovaV3 = new app.model.Artist(null, null, artista.getName(), 
								artista.getName().substring(0, 1), 0);
					}else{
						artistaNovaV3 = new app.model.Artist(null, artistaAntigaV3.getGenre(), 
								artistaAntigaV3.getName(), artistaAntigaV3.getLetter(), 0);;
					}
					
					// The artist is inserted even if none of its songs end up stored.
					arr_daov3.insertArtist(artistaNovaV3);
					List<Music> musicas = daov2.findByArtist(artista);
					
					for (Music musica : musicas){
						
						// A failure on one song is logged and only that song is skipped. Failures
						// in the artist lookup or insert above escape and end the whole migration.
						try {
							app.model.Song musicaNovaV3 = new app.model.Song(null, artistaNovaV3, musica.getName(), musica.getType(), 0);
							MusicChords chords = daov2_chords.loadChords(musica);
							if (chords != null){
								// The song row is written before the chord record that refers to
								// it, and only when chords loaded.
								daov3.insert(musicaNovaV3);
								cifraDao.saveChord(new Chord(null, musicaNovaV3, "E A D G B E", 0, null, chords.getChordData()));
							}
						}catch (Exception ex){
							log.error(ex.getMessage(), ex);
						}
					}
					
					// Atualiza a progress bar de porcentagem sempre com o
					// total de artistas.
					percentProgressBar.setProgress(artistas.indexOf(artista) + 1);
					// Multiplying by 1D makes the division floating point; with 4 artists, after
					// the second one this gives 2 * 100 * 1.0 / 4 = 50.0.
					this.progress = (((artistas.indexOf(artista) + 1) * 100) * 1D) / artistas.size();
					this.publishProgress(0);
				}


////////// Migração Favoritos ////////// 	
	            
				this.stepLabel = "2 / 5"; 
				this.stepTitle = getString(R.string.migrando_artistas_favoritos);
				this.progress = 0.0;
				this.publishProgress();
				
				stepProgressBar.setProgress(2);
				percentProgressBar.setProgress(0);
				
				// Step 2 turns each old favorite artist into a favorite in the current store. The
				// artist's name comes from the native chords store or the extra store, according
				// to its type, and a favorite whose artist is not found is skipped.
				app.data2.FavoriteArtistDao fav_arr_dao = new app.data2.FavoriteArtistDao(splash);
				app.dao.FavoriteArtistDao newFavArr = new app.dao.FavoriteArtistDao(splash);				
				List<FavoriteArtist> artistasFavoritos = fav_arr_dao.findAll();
				
				// Atualiza a progress bar de porcentagem sempre com o
				// total de artistas favoritos.
				percentProgressBar.setMax(artistasFavoritos.size());

				for (FavoriteArtist afavorito : artistasFavoritos) {					
					
					String artFav = null;
					
					if (afavorito.getType() == BaseType.nativa){
						app.chords.data.ArtistDao arrDaoV1 = new app.chords.data.ArtistDao(splash);
						ScreenState artistaFav = arrDaoV1.findArtistById(afavorito.getArtistId());
						if (artistaFav != null){
							artFav = artistaFav.getTitle();
						}
					}else if(afavorito.getType() == BaseType.extra){
						Artist artistaFav = arr_daov2.findById(afavorito.getArtistId());
						if (artistaFav != null){
							artFav = artistaFav.getName();
						}
					}
					
					if (artFav != null){
						app.model.Artist artistaFavoritoAntigo = 
								arr_daov1.findByName(artFav);
						
						// When v1 lacks the artist, it is imported on demand and the favorite is
						// saved as extra, pointing at the current-store artist. When the import
						// stored nothing, no favorite is saved. Otherwise the favorite is saved as
						// nativa, pointing at the v1 artist.
						if (artistaFavoritoAntigo == null){
							
							this.migrateArtist(artFav);
							
							publishProgress();
							app.model.Artist artistaFavoritoNovo = arr_daov3.getArtistByName(artFav);
							
							if (artistaFavoritoNovo != null){
								app.model.CifraFavoritaArtista favoritoNovo = new app.model.CifraFavoritaArtista(null, artistaFavoritoNovo, BaseType.extra);
								newFavArr.insert(favoritoNovo);
							}
							
						}else{
							app.model.CifraFavoritaArtista favoritoNovo = new app.model.CifraFavoritaArtista(null, artistaFavoritoAntigo, BaseType.nativa);
							newFavArr.insert(favoritoNovo);
						}
					}
					
					percentProgressBar.setProgress(artistasFavoritos.indexOf(afavorito) + 1);
					this.progress = (((artistasFavoritos.indexOf(afavorito) + 1) * 100) * 1D) / artistasFavoritos.size();
					this.publishProgress();
				}
				
				this.stepLabel = "3 / 5"; 
				this.stepTitle = getString(R.string.migrando_musicas_favoritas);
				this.progress = 0.0;
				this.publishProgress();
				
				stepProgressBar.setProgress(3);
				percentProgressBar.setProgress(0);
				
				SongDao mus_daov2 = new SongDao(splash);
				app.data2.FavoriteMusicDao fav_mus_dao = new app.data2.FavoriteMusicDao(splash);
				app.dao.FavoriteMusicDao newFavMus = new app.dao.FavoriteMusicDao(splash);
				
				List<FavoriteMusic> musicasFavoritas = fav_mus_dao.findAll();
				
				// Atualiza a progress bar de porcentagem sempre com o
				// total de músicas favoritas.
				percentProgressBar.setMax(musicasFavoritas.size());

				// Step 3 reduces each favorite song to a song name and an artist name, then
				// searches in order: the current store, then v1, then the current store again
				// after an on-demand import. A favorite found in none of these is dropped.
				for (FavoriteMusic mfavorita : musicasFavoritas) {
					
					String musicaFav = null;
					String artFav = null;
					
					if (mfavorita.getType() == BaseType.nativa){
						ItemData musicaFavorita = mus_daov2.getSong(mfavorita.getMusicId());
						if (musicaFavorita != null){
							musicaFav = musicaFavorita.getText();
							artFav = musicaFavorita.getCategory().getTitle();
						}
					}else if (mfavorita.getType() == BaseType.extra){
						Music musicaFavorita = daov2.findById(mfavorita.getMusicId());
						if (musicaFavorita != null){
							artFav = musicaFavorita.getArtist().getName();
							musicaFav = musicaFavorita.getName();
						}
					}
					
					if (artFav != null){
						boolean migrada = false;
						
						app.model.Artist artistaFavoritoV3 = arr_daov3.getArtistByName(artFav);
						
						if (artistaFavoritoV3 != null){
							app.model.Song musicaFavoritaV3 = daov3.findByNameAndArtist(musicaFav, artistaFavoritoV3.getId());
							
							if (musicaFavoritaV3 != null){
								// A song found in the current store is recorded as an extra
								// favorite, with the artist taken from the song itself.
								app.model.CifraFavoritaMusica musicaFavoritaV3Nova = new app.model.CifraFavoritaMusica(null, musicaFavoritaV3.getArtist(), musicaFavoritaV3, BaseType.extra);
								newFavMus.insert(musicaFavoritaV3Nova);
								migrada = true;
							}
						}
						
						if (!migrada){
							app.model.Artist artistaFavoritoAntigo = 
									arr_daov1.findByName(artFav);
							
							app.model.Song musicaFavoritaAntiga = null;
							if (artistaFavoritoAntigo != null){
								musicaFavoritaAntiga  = mus_dao.findByNameAndArtista(musicaFav, artistaFavoritoAntigo.getId());
							}
							
							if (musicaFavoritaAntiga == null){
								
								this.migrateArtist(artFav);
								
								publishProgress();
								app.model.Artist artistaFavoritoNovo = arr_daov3.getArtistByName(artFav);
								
								if (artistaFavoritoNovo != null){
									app.model.Song musicaFavoritaNova = daov3.findByNameAndArtist(musicaFav, artistaFavoritoNovo.getId());
									
									if (musicaFavoritaNova != null){
										app.model.CifraFavoritaMusica musicaFavoritaNovaNovo = new app.model.CifraFavoritaMusica(null, musicaFavoritaNova.getArtist(), musicaFavoritaNova, BaseType.extra);
										newFavMus.insert(musicaFavoritaNovaNovo);
									}
								}
							}else{
								// A song found only in v1 is recorded as a nativa favorite
								// referring to the v1 song.
								app.model.CifraFavoritaMusica musicaFavoritaAntigaAntigo = new app.model.CifraFavoritaMusica(null, musicaFavoritaAntiga.getArtist(), musicaFavoritaAntiga, BaseType.nativa);
								newFavMus.insert(musicaFavoritaAntigaAntigo);
							}
						}
					}

					percentProgressBar.setProgress(musicasFavoritas
							.indexOf(mfavorita) + 1);
					this.progress = (((musicasFavoritas.indexOf(mfavorita) + 1) * 100) * 1D)
							/ musicasFavoritas.size();
					this.publishProgress();
				}
				
	            
////////// Migração Repertórios ////////// 
	            		
				this.stepLabel = "4 / 5"; 
				this.stepTitle = getString(R.string.migrando_repertorios);
				this.progress = 0.0;
				this.publishProgress();
				
				stepProgressBar.setProgress(4);
				percentProgressBar.setProgress(0);
				
				// Step 4 copies setlists. Each one is matched by name in the current store or
				// created there, and its songs are appended using the same three-level lookup as
				// favorite songs.
				RepertoireDao repertorio_daov2 = new RepertoireDao(splash);
				RepertoireSongDao rep_mus_dao = new RepertoireSongDao(splash);
				RepertorioDao repertorio_daov3 = new RepertorioOrderer(splash);
				RepertorioRepository repos_dao = new RepertorioRepository(splash);
				List<Repertoire> repertorios = repertorio_daov2.findAll();
				
				// Atualiza a progress bar de porcentagem sempre com o
				// total de repertórios.
				percentProgressBar.setMax(repertorios.size());
				
				// The setlist row is shown only if at least one setlist exists; stepPercent is
				// already 0 from onPreExecute, so this first update can set the bar.
				if (repertorios.size() > 0){
					showRepertorio = true;
					publishProgress(0);
				}

				for (Repertoire repertorio : repertorios) {										
					
					currentRepertorioName = repertorio.getName();					
					// The setlist bar is reset for each setlist, but onProgressUpdate sets it
					// again from stepPercent, which keeps the previous setlist's last value until
					// this setlist's first song is published.
					repertorioProgressBar.setProgress(0);
					repertorioProgressBar.setMax(100);
					
					app.model.Repertorio rep = null;
					
					// Repertório Novo
					rep = repertorio_daov3.findByName(repertorio.getName());		
					if (rep == null){
						rep = new app.model.Repertorio(null, repertorio.getName());
						repertorio_daov3.insert(rep);
						// Publishes the forcar_refresh_repertorio value through the shared
						// ValueNotifier each time a setlist has to be created.
						ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_repertorio);
					}
					
					List<RepertoireSong> musicas_repertorio = rep_mus_dao.listByRepertoire(repertorio);
					// ordem grows only when a row is inserted, so positions stay contiguous: if
					// the second of three songs cannot be found, the other two get 0 and 1.
					Integer ordem = 0;
					
					for (RepertoireSong m : musicas_repertorio) {
						
						// With 4 songs the setlist bar reads 25, 50, 75 and 100. Each value is
						// published before its song is handled, so 100 shows while the last song
						// is still being processed.
						this.stepPercent = (((musicas_repertorio
                                .indexOf(m) + 1) * 100)) / musicas_repertorio.size();
						publishProgress(stepPercent);						
                                                
						String musicaRep = null;
						String artRep = null;
						
						if (m.getType() == BaseType.nativa){
							ItemData musicaFavorita = mus_daov2.getSong(m.getMusicId());
							if (musicaFavorita != null){
								musicaRep = musicaFavorita.getText();
								artRep = musicaFavorita.getCategory().getTitle();
							}
						}else if (m.getType() == BaseType.extra){
							Music musicaFavorita = daov2.findById(m.getMusicId());
							if (musicaFavorita != null){
								artRep = musicaFavorita.getArtist().getName();
								musicaRep = musicaFavorita.getName();
							}
						}
						
						app.model.Artist artistaRepertorioNovo = 
								arr_daov3.getArtistByName(artRep);
						
						boolean migrada = false;
						
						if (artistaRepertorioNovo != null){							
							app.model.Song musicaFavoritaNova  = daov3.findByNameAndArtist(musicaRep, artistaRepertorioNovo.getId());
							
							if (musicaFavoritaNova != null){
								repos_dao.insert(new app.model.SetlistSong(null, rep, musicaFavoritaNova, BaseType.extra, ordem));
								ordem++;
								migrada = true;
							}
						}
						
						// An entry whose source song was not found leaves artRep null and is
						// skipped here. Otherwise v1 is tried, and failing that the artist is
						// imported and the current store is searched again.
						if (!migrada && artRep != null){
							app.model.Artist artistaRepertorioAntigo = 
									arr_daov1.findByName(artRep);
							
							app.model.Song musicaFavoritaAntiga = null;
							if (artistaRepertorioAntigo != null){
								musicaFavoritaAntiga  = mus_dao.findByNameAndArtista(musicaRep, artistaRepertorioAntigo.getId());
							}
							
							if (musicaFavoritaAntiga != null){
								repos_dao.insert(new app.model.SetlistSong(null, rep, musicaFavoritaAntiga, BaseType.nativa, ordem));
								ordem++;
								migrada = true;
							}else{
								this.migrateArtist(artRep);
								
								publishProgress();
								app.model.Artist artistaNovoRep = arr_daov3.getArtistByName(artRep);
								
								if (artistaNovoRep != null){
									app.model.Song musicaNovaRep = daov3.findByNameAndArtist(musicaRep, artistaNovoRep.getId());
									if (musicaNovaRep != null){
										repos_dao.insert(new app.model.SetlistSong(null, rep, musicaNovaRep, BaseType.extra, ordem));
										ordem++;
									}
								}																
							}
						}
					}

					percentProgressBar.setProgress(repertorios
							.indexOf(repertorio) + 1);
					this.progress = (((repertorios.indexOf(repertorio) + 1) * 100) * 1D)
							/ repertorios.size();
					this.publishProgress();
				}
				
				// Hides the setlist row once every setlist is done; onProgressUpdate ignores the 0
				// argument.
				showRepertorio = false;
				publishProgress(0);
				
////////// Migração Personalização visualizador ////////// 
				
				this.stepLabel = "5 / 5"; 
				this.stepTitle = getString(R.string.migrando_personalizacao_visualizador);
				this.progress = 0.0;
				this.publishProgress();
				
				stepProgressBar.setProgress(5);
				percentProgressBar.setProgress(0);
				
				// Step 5 moves per-song viewer settings. Each old item's type and id select the
				// source song, and its icon, title and text values become the scroll, mp3 and font
				// size of the new settings.
				app.data2.ViewerDao viewerDaoV2 = new app.data2.ViewerDao(splash);
				List<NavItem> audios = viewerDaoV2.listViewerSettings();
				
				// Atualiza a progress bar de porcentagem sempre com o
				// total de personalizações.
				percentProgressBar.setMax(audios.size());
				
				CifraRepository cifraRepository = new CifraRepository(splash);
				
				for (NavItem audio : audios) {										
									
					String musicaAudio = null;					
					String artAudio = null;
					
					if (audio.getType() == BaseType.nativa){
						ItemData musicaFavorita = mus_daov2.getSong(audio.getId());
						if (musicaFavorita != null){
							musicaAudio = musicaFavorita.getText();
							artAudio = musicaFavorita.getCategory().getTitle();
						}
					}else if (audio.getType() == BaseType.extra){
						Music musicaFavorita = daov2.findById(audio.getId());
						if (musicaFavorita != null){
							artAudio = musicaFavorita.getArtist().getName();
							musicaAudio = musicaFavorita.getName();
						}
					}
					
					// An entry whose source song is missing leaves both names null, and the guard
					// further down keeps it away from v1 and migrateArtist.
					boolean migrada = false;
					
					app.model.Artist artistaAudioNovo = arr_daov3.getArtistByName(artAudio);
					
					app.model.Song musicaAudioNova = null;
					if (artistaAudioNovo != null){
						musicaAudioNova  = daov3.findByNameAndArtist(musicaAudio, artistaAudioNovo.getId());
						
						if (musicaAudioNova != null){
							
							ViewerSettings music = new ViewerSettings();								
							music.setSongId(musicaAudioNova.getId());
							music.setBaseType(BaseType.extra);
							music.setScroll(audio.getIconRes());
							music.setMp3(audio.getTitle());
							music.setFontSize(audio.getTextRes());								
							cifraRepository.insertViewerSettings(music);
							
							migrada = true;
						}
					}
					
					if (!migrada && artAudio != null){
						app.model.Artist artistaAudioAntigo = 
								arr_daov1.findByName(artAudio);
						
						app.model.Song musicaFavoritaAntiga = null;
						if (artistaAudioAntigo != null){
							musicaFavoritaAntiga  = mus_dao.findByNameAndArtista(musicaAudio, artistaAudioAntigo.getId());
						}
						
						// Settings for a song found only in v1 use the v1 song id with type
						// nativa; the other two paths use the current store's song id with type
						// extra.
						if (musicaFavoritaAntiga != null){
							
							ViewerSettings music = new ViewerSettings();								
							music.setSongId(musicaFavoritaAntiga.getId());
							music.setBaseType(BaseType.nativa);
							music.setScroll(audio.getIconRes());
							music.setMp3(audio.getTitle());
							music.setFontSize(audio.getTextRes());								
							cifraRepository.insertViewerSettings(music);
							
						}else{
							this.migrateArtist(artAudio);
							
							publishProgress();
							
							artistaAudioNovo = arr_daov3.getArtistByName(artAudio);
							
							if (artistaAudioNovo != null){
								musicaAudioNova  = daov3.findByNameAndArtist(musicaAudio, artistaAudioNovo.getId());									
								
								if (musicaAudioNova != null){
									
									ViewerSettings music = new ViewerSettings();								
									music.setSongId(musicaAudioNova.getId());
									music.setBaseType(BaseType.extra);
									music.setScroll(audio.getIconRes());
									music.setMp3(audio.getTitle());
									music.setFontSize(audio.getTextRes());								
									cifraRepository.insertViewerSettings(music);
								}
							}
						}
					}

					percentProgressBar.setProgress(audios
							.indexOf(audio) + 1);
					this.progress = (((audios.indexOf(audio) + 1) * 100) * 1D)
							/ audios.size();
					this.publishProgress();
				}				
				
			} catch (Exception e) {				
				// An exception here ends this step and every later one.
				log.error(e.getMessage(), e);
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread after doInBackground and shows one of two non-cancelable
			// dialogs, depending on the result.
			try {
			
				AlertDialog.Builder bld = null;
			
				// On failure the dialog's only button ends the app's own process by its pid, and
				// the migrated flag is never set.
				if (!result) {
					bld = new AlertDialog.Builder(splash);
					bld.setCancelable(false);
					bld.setMessage(splash.getString(R.string.erro_migrar_dados));
					bld.setPositiveButton(splash.getString(R.string.fechar),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									android.os.Process.killProcess(android.os.Process.myPid());									
								}
							});
					bld.setIcon(R.drawable.icon48x48);
					bld.setTitle(splash.getString(R.string.migrar_dados));
					bld.setCancelable(false);
					
				} else {
					bld = new AlertDialog.Builder(splash);
	
					bld.setIcon(R.drawable.icon48x48);
					bld.setTitle(getString(R.string.versao_exportada));
					bld.setCancelable(false);
					ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
							splash, R.layout.item_dialog);
					arrayAdapter.add(getString(R.string.apagar_dados_antigos));
					arrayAdapter.add(getString(R.string.manter_dados_usuario));
					// Option 1 is preselected. The listener only records the choice; the OK button
					// acts on it.
					selectedOption = 1;
					bld.setSingleChoiceItems(arrayAdapter, selectedOption, 
							new DialogInterface.OnClickListener() {						
								@Override
								public void onClick(DialogInterface dialog, int which) {
									selectedOption = which;								
								}
							});
					
					bld.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {											
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{
								// Old file paths are built from the storage path plus string
								// resources; the main file's name has the package name formatted
								// into it.
								String nomeAntigo = AppUtils.getStoragePath(splash)+ String.format(getString(R.string.nome_base_v2000), getPackageName());
								String nomeExtraAntigo = AppUtils.getStoragePath(splash) + getString(R.string.nome_base_extra_antiga);
								String nomeExtraJournalAntigo = AppUtils.getStoragePath(splash) + getString(R.string.nome_base_extra_journal_antiga);
								
								// Option 0 deletes the main, extra and extra journal files, then
								// breaks. If one of those deletes throws, the break is skipped and
								// control falls into case 1, which deletes the main file again.
								// Option 1 deletes only the main file.
								switch (selectedOption) {
								case 0:
									try{										
										AppUtils.deleteRecursively(new File(nomeAntigo));
										AppUtils.deleteRecursively(new File(nomeExtraAntigo));
										AppUtils.deleteRecursively(new File(nomeExtraJournalAntigo));
										break;
									}catch (Exception ex){
										log.error(ex.getMessage(), ex);
									}
								case 1:
									try{										
										AppUtils.deleteRecursively(new File(nomeAntigo));
									}catch (Exception ex){
										log.error(ex.getMessage(), ex);
									}
								}
								
								// The migrated flag is set whichever option was chosen, even if a
								// delete failed. The main activity class is then taken from the
								// current session, and this screen is finished.
								SettingsStore.setDataMigrated(true, splash);
								Intent main = new Intent(splash, SessionHolder.getInstance().getSession().getMainActivityClass());
								startActivity(main);
								finish();
								
							}catch (Exception ex){
								log.error(ex.getMessage(), ex);
							}
						}
					});
				}
			
				bld.show();
			}catch (Exception ex){
				log.error(ex.getMessage(), ex);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			try {
				stepItemText.setText(stepTitle);
				stepPercentText.setText(stepLabel);
				percentText.setText(String.format(splash.getString(R.string.percentual2casas), progress));
				
				if (showRepertorio){
					repertorioLayout.setVisibility(View.VISIBLE);
					repertorioPercentText.setVisibility(View.VISIBLE);
					repertorioProgressBar.setVisibility(View.VISIBLE);
					repertorioNameText.setText(currentRepertorioName);
					// Unboxes stepPercent, which onPreExecute sets to 0 so that it is never null
					// here.
					repertorioProgressBar.setProgress(stepPercent);
					repertorioPercentText.setText(String.format(splash.getString(R.string.percentual), stepPercent));
				}else{
					repertorioLayout.setVisibility(View.GONE);
					repertorioPercentText.setVisibility(View.GONE);
					repertorioProgressBar.setVisibility(View.GONE);
				}
				
				if (showArtist){
					artistLayout.setVisibility(View.VISIBLE);
					artistPercentText.setVisibility(View.VISIBLE);
					artistProgressBar.setVisibility(View.VISIBLE);
					artistNameText.setText(currentArtistName);
					// Unboxes itemPercent, which migrateArtist sets before showArtist becomes
					// true.
					artistProgressBar.setProgress(itemPercent);
					artistPercentText.setText(String.format(splash.getString(R.string.percentual), itemPercent));
				}else{
					artistLayout.setVisibility(View.GONE);
					artistPercentText.setVisibility(View.GONE);
					artistProgressBar.setVisibility(View.GONE);
				}
				
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

		@Override
		protected void onPreExecute() {
			stepProgressBar.setProgress(0);
			stepProgressBar.setMax(5);
			percentProgressBar.setProgress(0);
			percentProgressBar.setMax(100);			
			repertorioProgressBar.setProgress(0);
			repertorioProgressBar.setMax(100);			
			this.progress = 0.0;
			this.stepPercent = 0;
		}
		
	}
}
