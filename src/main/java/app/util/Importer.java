/*
 * Imports favourite artists, favourite songs and repertoires into the app's stores, working from
 * lists of names held in the protected fields. The "full" methods look each name up first through
 * the app.data DAOs (stored with type nativa) and then through the app.dao DAOs (type extra); the
 * "light" methods use only the app.data DAOs. importAll picks one family by edition and runs
 * songs, then artists, then repertoires, and joins their outcome texts with newlines. All the
 * methods share the two artist caches and the limitReached flag, and they read their input fields
 * without ever assigning them, so those fields must be set before any import runs. Each method
 * returns a localized summary of how many items were imported and which names were not found.
 */
package app.util;

import androidx.appcompat.app.AppCompatActivity;

import app.cifras.AccountPlan;
import app.cifras.BaseType;
import app.cifras.DialogType;
import app.cifras.Edition;
import app.cifras.ListingType;
import app.cifras.RefreshType;
import app.model.Artist;
import app.model.LightFavoriteArtist;
import app.model.LightFavoriteSong;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;
import app.purchase.SubscriptionManager;
import app.model.CifraFavoritaArtista;
import app.model.SetlistSong;
import app.model.CifraFavoritaMusica;
import app.ui.AssinaturaDialog;

import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.NamePair;
import com.gardetix.modelo.TextHolder;
import com.gardetix.modelo.ValueNotifier;
import com.cydetro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class Importer {

    /**
     * Used as the Context for every DAO, as the source of string resources, and by importAll to
     * reach the UI thread and the fragment manager.
     */
    protected AppCompatActivity activity;
    /**
     * Artist names read by importArtists and importLightArtists; a null list makes the loop throw,
     * and the method rethrows that wrapped in a new Exception.
     */
    protected List<String> artistNames;
    /**
     * Each pair is read as song name in getPrimary and artist name in getSecondary by both song
     * imports.
     */
    protected List<NamePair> songs;
    /**
     * Repertoires walked by importRepertoireSongs; only getName is read from each, to find or
     * create the local repertoire.
     */
    protected List<Repertorio> repertoires;
    /**
     * Repertoires walked by importLightRepertoires, read the same way as repertoires.
     */
    protected List<Repertorio> lightRepertoires;
    /**
     * Song lists keyed by repertoire name; a repertoire with no key imports no songs but can still
     * be created.
     */
    protected HashMap<String, List<NamePair>> songsByRepertoire;
    /**
     * Set to true whenever a free-plan limit stops a loop; nothing here resets it, so after one
     * hit it stays true for every later call on this instance, and importAll reads it to decide
     * whether to show the limit dialog.
     */
    protected boolean limitReached;
    /**
     * Cache of artists found by name through app.data.ArtistDao, shared by every method; only hits
     * are stored, so a name that was not found is queried again each time it appears.
     */
    protected HashMap<String, Artist> artistsByName;
    /**
     * Cache of artists found by name through app.dao.ArtistDao; importSongs also stores artists it
     * has just inserted there, so later lookups reuse them without a query.
     */
    protected HashMap<String, Artist> extraArtistsByName;

    /**
     * Receives per-song lookup failures in the repertoire imports and errors raised while showing
     * the limit dialog.
     */
    protected Logger logger;

    /**
     * Builds the name list used in the "not found" messages: ["A","B","C"] gives "A, B e C",
     * ["A","B"] gives "A e B", one name is returned as is, and null or empty gives an empty
     * string.
     */
    protected String joinNames(List<String> names) {
        if (names == null) {
            return "";
        }
        if (names.size() == 0) {
            return "";
        }
        if (names.size() == 1) {
            return names.get(0);
        }
        // Middle names get comma separators; the loop stops one before the end so the last name
        // can be joined with " e " instead.
        String nameList = names.get(0);
        for (int i = 1; i < names.size() - 1; i++) {
            nameList += ", " + names.get(i);
        }
        nameList += " e " + names.get(names.size() - 1);
        return nameList;
    }

    /**
     * Adds each name in artistNames as a favourite artist, preferring a match in the app.data
     * store (type nativa) and falling back to the app.dao store (type extra). Only new inserts are
     * counted, and names missing from both stores are listed in the returned text. Any exception,
     * including from a DAO constructor, is rethrown wrapped in a new Exception.
     */
    public TextHolder  importArtists() throws Exception {
        try {
            app.data.ArtistDao artistDataDao = new app.data.ArtistDao(activity);
            app.dao.ArtistDao artistDao = new app.dao.ArtistDao(activity);
            app.dao.FavoriteArtistDao favoriteArtistDao = new app.dao.FavoriteArtistDao(activity);
            List<String> artistsNotFound = new ArrayList<>();

            int importedArtists = 0;

            for (String artistName : artistNames) {
                // The free-plan check runs only when the subscription was not recently verified
                // and the flavor is GRATUITA. It runs before the lookup, so even a name that later
                // proves a duplicate or missing is gated. The break ends the whole loop, and the
                // remaining names are neither imported nor reported as not found.
                if (!SubscriptionManager.getInstance().isRecentlyVerified()) {
                    if (AppEdition.getInstance().getFlavor() == AccountPlan.GRATUITA) {
                        if (!AppUtils.canAddItem(ListingType.artista, activity)) {
                            limitReached = true;
                            break;
                        }
                    }
                }

                // Cache first, then the DAO; a found artist is cached so repeated names across
                // this and later imports skip the query.
                Artist artistPost2018 = artistsByName.get(artistName);
                if (artistPost2018 == null) {
                    artistPost2018 = artistDataDao.findByName(artistName);
                    if (artistPost2018 != null) {
                        artistsByName.put(artistName, artistPost2018);
                    }
                }
                // A nativa match wins; the extra store is not consulted for this name at all.
                if (artistPost2018 != null) {
                    CifraFavoritaArtista task = new CifraFavoritaArtista();
                    task.setArtist(artistPost2018);
                    task.setType(BaseType.nativa);
                    // Already-favourited artists are skipped silently: they are not counted and
                    // not listed as missing.
                    if (favoriteArtistDao.exists(artistPost2018.getId(), BaseType.nativa)) {
                        continue;// artista já importado
                    }
                    favoriteArtistDao.insert(task);

                    // The artist refresh is signalled after each insert, not once at the end.
                    ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);

                    importedArtists++;
                    continue;
                }

                // Reached only when no nativa artist exists under this name; the extra store is
                // tried through the same cache-then-DAO pattern.
                Artist artistPreZero = extraArtistsByName.get(artistName);
                if (artistPreZero == null) {
                    artistPreZero = artistDao.getArtistByName(artistName);
                    if (artistPreZero != null) {
                        extraArtistsByName.put(artistName, artistPreZero);
                    }
                }
                // A name is reported as not found only when both stores miss it.
                if (artistPreZero == null) {
                    artistsNotFound.add(artistName);
                    continue;
                }
                //else if previous check fail
                CifraFavoritaArtista task = new CifraFavoritaArtista();
                task.setArtist(artistPreZero);
                task.setType(BaseType.extra);
                if (favoriteArtistDao.exists(artistPreZero.getId(), BaseType.extra)) {
                    continue;// artista já importado
                }
                favoriteArtistDao.insert(task);

                ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);

                importedArtists++;
            }

            // For example, 2 inserts and one missing name "X" give the artistas_importados text
            // formatted with 2, followed directly by artista_nao_encontrado formatted with "X".
            TextHolder importOutcomeMessage = new TextHolder();

            // The not-found text is appended with no separator, so any spacing has to come from
            // the string resource itself.
            String notFoundArtistText = "";
            if (artistsNotFound.size() == 1) {
                notFoundArtistText = String.format(activity.getString(R.string.artista_nao_encontrado), joinNames(artistsNotFound));
            } else if (artistsNotFound.size() > 1) {
                notFoundArtistText = String.format(activity.getString(R.string.artistas_nao_encontrados), joinNames(artistsNotFound));
            }
            // The three branches cover every possible count, since importedArtists never goes
            // below zero.
            String importArtistOutcome = "";
            if (importedArtists == 1) {
                importArtistOutcome = activity.getString(R.string.um_artista_importado);
            } else if (importedArtists > 1) {
                importArtistOutcome = String.format(activity.getString(R.string.artistas_importados), importedArtists);
            } else if (importedArtists == 0) {
                importArtistOutcome = activity.getString(R.string.nenhum_artista_importado);
            }

            importArtistOutcome += notFoundArtistText;
            importOutcomeMessage.setText(importArtistOutcome);

            return importOutcomeMessage;

        } catch (Exception e) {
            // Callers receive the original failure as the cause of this wrapper.
            throw new Exception(e);
        }
    }

    /**
     * Light counterpart of importArtists: a single store, duplicates detected by existsForArtist,
     * one refresh signal after the loop instead of one per insert, and the not-found text placed
     * on its own line.
     */
    public TextHolder importLightArtists() throws Exception {
        try {
            app.data.ArtistDao artistDao = new app.data.ArtistDao(activity);
            app.data.FavoriteArtistDao favoriteArtistDao = new app.data.FavoriteArtistDao(activity);
            List<String> artistsNotFound = new ArrayList<>();

            int importedArtist = 0;

            // The same free-plan gate as in importArtists runs before each name, so a break leaves
            // the rest of the names unreported.
            for (String artistName : artistNames) {
                if (!SubscriptionManager.getInstance().isRecentlyVerified()) {
                    if (AppEdition.getInstance().getFlavor() == AccountPlan.GRATUITA) {
                        if (!AppUtils.canAddItem(ListingType.artista, activity)) {
                            limitReached = true;
                            break;
                        }
                    }
                }

                // Shares artistsByName with the full methods, since both cache artists found
                // through app.data.ArtistDao.
                Artist artist = artistsByName.get(artistName);
                if (artist == null) {
                    artist = artistDao.findByName(artistName);
                    if (artist != null) {
                        artistsByName.put(artistName, artist);
                    }
                }
                // A miss here is final; the light edition has no second store to fall back on.
                if (artist == null) {
                    artistsNotFound.add(artistName);
                    continue;
                }
                else {
                    // An artist that is already a favourite is neither counted nor reported.
                    if (!favoriteArtistDao.existsForArtist(artist.getId())) {
                        LightFavoriteArtist linkData = new LightFavoriteArtist();
                        linkData.setArtist(artist);
                        favoriteArtistDao.insert(linkData);
                        importedArtist++;
                    }
                }
            }

            TextHolder importOutcomeMessage = new TextHolder();

            // The leading newline puts the not-found sentence on its own line below the count.
            String notFoundArtistText = "";
            if (artistsNotFound.size() == 1) {
                notFoundArtistText = "\n" + String.format(activity.getString(R.string.artista_nao_encontrado), joinNames(artistsNotFound));
            } else if (artistsNotFound.size() > 1) {
                notFoundArtistText = "\n" + String.format(activity.getString(R.string.artistas_nao_encontrados), joinNames(artistsNotFound));
            }
            String importArtistOutcome = "";
            if (importedArtist == 1) {
                importArtistOutcome = activity.getString(R.string.um_artista_importado);
            } else if (importedArtist > 1) {
                importArtistOutcome = String.format(activity.getString(R.string.artistas_importados), importedArtist);
            } else if (importedArtist == 0) {
                importArtistOutcome = activity.getString(R.string.nenhum_artista_importado);
            }

            importArtistOutcome += notFoundArtistText;

            // Skipping the signal when nothing was inserted avoids a needless artist refresh.
            if (importedArtist > 0) {
                ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_artista);
            }
            importOutcomeMessage.setText(importArtistOutcome);
            return importOutcomeMessage;

        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Adds each pair in songs as a favourite song. It resolves the artist in the app.data store
     * and looks the song up there (nativa); otherwise it looks for an artist and song in the
     * app.dao store (extra). A song is reported as not found only when its artist exists in one of
     * the stores; pairs whose artist is in neither store are dropped silently.
     */
    public TextHolder importSongs() throws Exception {
        try {
            app.data.MusicaDao artistData = new app.data.MusicaDao(activity);
            app.data.ArtistDao artistDataDao = new app.data.ArtistDao(activity);
            app.dao.MusicDao songDao = new app.dao.MusicDao(activity);
            app.dao.FavoriteMusicDao favoriteMusicDao = new app.dao.FavoriteMusicDao(activity);
            app.dao.ArtistDao artistDao = new app.dao.ArtistDao(activity);
            List<String> songsNotFound = new ArrayList<String>();

            int importedSongs = 0;

            // For example, ("Song", "Band") with "Band" only in the app.data store and "Song" not
            // there goes to the extra lookup. It is skipped silently if "Band" is absent from
            // app.dao, and otherwise it is inserted as extra or listed as not found.
            for (NamePair songData : songs) {
                Song song = null;
                // The app.data artist is looked up first, and its presence decides which of the
                // two branches below handles the pair.
                Artist artist = artistsByName.get(songData.getSecondary());
                if (artist == null) {
                    artist = artistDataDao.findByName(songData.getSecondary());
                    if (artist != null) {
                        artistsByName.put(songData.getSecondary(), artist);
                    }
                }
                if (artist != null) {
                    // The song is searched only under the artist's id, so a song with the same
                    // name under another artist does not match.
                    song = artistData.findByNameAndArtista(songData.getPrimary(), artist.getId());
                    if (song != null) {
                        // The field name aside, this value is the store type recorded on the
                        // favourite, nativa here and extra in the later paths.
                        BaseType adLayout = BaseType.nativa;

                        // Before a nativa favourite is recorded, an artist with the same name is
                        // ensured in the app.dao store. It is copied from the app.data artist with
                        // access count 0 when missing, and this happens even if the song turns out
                        // already favourited.
                        Artist artistPreZero = extraArtistsByName.get(songData.getSecondary());
                        if (artistPreZero == null) {
                            artistPreZero = artistDao.getArtistByName(songData.getSecondary());
                            if (artistPreZero != null) {
                                extraArtistsByName.put(songData.getSecondary(), artistPreZero);
                            }
                        }
                        // The new copy is cached right after insertArtist, so later pairs for the
                        // same artist find it without another query.
                        if (artistPreZero == null) {
                            Artist newArtist = new Artist();
                            newArtist.setName(artist.getName());
                            newArtist.setGenre(artist.getGenre());
                            newArtist.setLetter(artist.getLetter());
                            newArtist.setAccessCount(0);
                            artistDao.insertArtist(newArtist);
                            extraArtistsByName.put(songData.getSecondary(), newArtist);
                        }

                        // The duplicate check comes before the limit check, so songs that are
                        // already favourites never use up the free allowance or trigger
                        // limitReached.
                        if (favoriteMusicDao.exists(song.getId(), adLayout)) {
                            continue;// músicas já importadas
                        }
                        // A limit hit ends the whole loop, leaving later pairs unprocessed and
                        // unreported.
                        if (!SubscriptionManager.getInstance().isRecentlyVerified()) {
                            if (AppEdition.getInstance().getFlavor() == AccountPlan.GRATUITA) {
                                if (!AppUtils.canAddItem(ListingType.musica, activity)) {
                                    limitReached = true;
                                    break;
                                }
                            }
                        }

                        CifraFavoritaMusica cifraFavoritaMusica = new CifraFavoritaMusica();
                        cifraFavoritaMusica.setArtist(artist);
                        cifraFavoritaMusica.setSong(song);
                        cifraFavoritaMusica.setType(adLayout);
                        favoriteMusicDao.insert(cifraFavoritaMusica);

                        importedSongs++;
                        continue;
                    }

                    // Reached when the artist exists in app.data but the song does not; the same
                    // artist name is tried in the app.dao store.
                    Artist artistPreZero = extraArtistsByName.get(songData.getSecondary());
                    if (artistPreZero == null) {
                        artistPreZero = artistDao.getArtistByName(songData.getSecondary());
                        if (artistPreZero != null) {
                            extraArtistsByName.put(songData.getSecondary(), artistPreZero);
                        }
                    }
                    // No extra artist means the pair is dropped without being listed as not found.
                    if (artistPreZero == null) {
                        continue;
                    }
                    // The extra favourite records the app.dao artist, not the app.data one found
                    // earlier.
                    song = songDao.findByNameAndArtist(songData.getPrimary(), artistPreZero.getId());
                    if (song != null) {
                        BaseType adLayout = BaseType.extra;
                        if (favoriteMusicDao.exists(song.getId(), adLayout)) {
                            continue;// cifras já importadas
                        }
                        if (!SubscriptionManager.getInstance().isRecentlyVerified()) {
                            if (AppEdition.getInstance().getFlavor() == AccountPlan.GRATUITA) {
                                if (!AppUtils.canAddItem(ListingType.musica, activity)) {
                                    limitReached = true;
                                    break;
                                }
                            }
                        }
                        CifraFavoritaMusica cifraFavoritaMusica = new CifraFavoritaMusica();
                        cifraFavoritaMusica.setArtist(artistPreZero);
                        cifraFavoritaMusica.setSong(song);
                        cifraFavoritaMusica.setType(adLayout);
                        favoriteMusicDao.insert(cifraFavoritaMusica);
                        importedSongs++;
                        continue;
                    }
                    // Listed as not found only after both song lookups failed under artists that
                    // do exist.
                    songsNotFound.add(songData.getPrimary());
                }
                else {
                    // The app.data store has no such artist, so only the extra path is tried; as
                    // in the branch above, a missing extra artist drops the pair silently.
                    Artist artistPreZero = extraArtistsByName.get(songData.getSecondary());
                    if (artistPreZero == null) {
                        artistPreZero = artistDao.getArtistByName(songData.getSecondary());
                        if (artistPreZero != null) {
                            extraArtistsByName.put(songData.getSecondary(), artistPreZero);
                        }
                    }
                    if (artistPreZero == null) {
                        continue;
                    }
                    songDao = new app.dao.MusicDao(activity);
                    song = songDao.findByNameAndArtist(songData.getPrimary(), artistPreZero.getId());
                    if (song != null) {
                        BaseType adLayout = BaseType.extra;
                        if (favoriteMusicDao.exists(song.getId(), adLayout)) {
                            continue;// cifras já importadas
                        }
                        CifraFavoritaMusica cifraFavoritaMusica = new CifraFavoritaMusica();
                        cifraFavoritaMusica.setArtist(artistPreZero);
                        cifraFavoritaMusica.setSong(song);
                        cifraFavoritaMusica.setType(adLayout);
                        favoriteMusicDao.insert(cifraFavoritaMusica);
                        importedSongs++;
                        continue;
                    }
                    // The song name alone is reported, so two missing songs with the same title
                    // appear twice in the list.
                    songsNotFound.add(songData.getPrimary());
                }
            }

            TextHolder importOutcomeMessage = new TextHolder();

            // Not-found text is appended without a separator, as in importArtists.
            String notFoundSongText = "";
            if (songsNotFound.size() == 1) {
                notFoundSongText = String.format(activity.getString(R.string.musica_nao_encontrada), joinNames(songsNotFound));
            } else if (songsNotFound.size() > 1) {
                notFoundSongText = String.format(activity.getString(R.string.musicas_nao_encontradas), joinNames(songsNotFound));
            }
            String importSongOutcome = "";
            if (importedSongs == 1) {
                importSongOutcome = activity.getString(R.string.uma_musica_importada);
            } else if (importedSongs > 1) {
                importSongOutcome = String.format(activity.getString(R.string.musicas_importadas), importedSongs);
            } else if (importedSongs == 0) {
                importSongOutcome = activity.getString(R.string.nenhuma_musica_favorita_importada);
            }

            importSongOutcome += notFoundSongText;

            // The song refresh is signalled once, and only when at least one favourite was
            // inserted.
            if (importedSongs > 0) {
                ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_musicas);
            }
            importOutcomeMessage.setText(importSongOutcome);
            return importOutcomeMessage;

        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Light counterpart of importSongs using only the app.data DAOs. Pairs whose artist is unknown
     * are skipped without being reported, songs missing under a known artist are reported, and
     * duplicates are detected by existsForMusic.
     */
    public TextHolder importLightSongs() throws Exception {
        try {
            app.data.MusicaDao musicaDao = new app.data.MusicaDao(activity);
            app.data.ArtistDao artistDao = new app.data.ArtistDao(activity);
            app.data.FavoriteMusicDao favoriteMusicDao = new app.data.FavoriteMusicDao(activity);
            List<String> songsNotFound = new ArrayList<String>();

            int importedSongs = 0;

            // The order of songs decides which pairs get in before a free-plan limit stops the
            // loop.
            for (NamePair songData : songs) {
                Artist artist = artistsByName.get(songData.getSecondary());
                if (artist == null) {
                    artist = artistDao.findByName(songData.getSecondary());
                    if (artist != null) {
                        artistsByName.put(songData.getSecondary(), artist);
                    }
                }
                // Unknown artists are dropped silently rather than added to songsNotFound.
                if (artist == null) {
                    continue;
                }
                // Only an exact name match under this artist's id counts as found.
                Song song = musicaDao.findByNameAndArtista(songData.getPrimary(), artist.getId());
                if (song == null) {
                    songsNotFound.add(songData.getPrimary());
                }
                else {
                    // The limit check sits inside the not-yet-favourited branch, so duplicates
                    // never trigger it.
                    if (!favoriteMusicDao.existsForMusic(song.getId())) {
                        if (!SubscriptionManager.getInstance().isRecentlyVerified()) {
                            if (AppEdition.getInstance().getFlavor() == AccountPlan.GRATUITA) {
                                if (!AppUtils.canAddItem(ListingType.musica, activity)) {
                                    limitReached = true;
                                    break;
                                }
                            }
                        }

                        // The favourite takes its artist from the song object returned by the DAO,
                        // not from the artist looked up by name.
                        LightFavoriteSong artistSongData = new LightFavoriteSong();
                        artistSongData.setSong(song);
                        artistSongData.setArtist(song.getArtist());
                        favoriteMusicDao.insert(artistSongData);
                        importedSongs++;
                    }
                }
            }

            TextHolder importOutcomeMessage = new TextHolder();

            String notFoundSongText = "";
            if (songsNotFound.size() == 1) {
                notFoundSongText = String.format(activity.getString(R.string.musica_nao_encontrada), joinNames(songsNotFound));
            } else if (songsNotFound.size() > 1) {
                notFoundSongText = String.format(activity.getString(R.string.musicas_nao_encontradas), joinNames(songsNotFound));
            }
            String importSongOutcome = "";
            if (importedSongs == 1) {
                importSongOutcome = activity.getString(R.string.uma_musica_importada);
            } else if (importedSongs > 1) {
                importSongOutcome = String.format(activity.getString(R.string.musicas_importadas), importedSongs);
            } else if (importedSongs == 0) {
                importSongOutcome = activity.getString(R.string.nenhuma_musica_favorita_importada);
            }

            importSongOutcome += notFoundSongText;

            // As in importSongs, the refresh is signalled only if something was inserted.
            if (importedSongs > 0) {
                ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_musicas);
            }
            importOutcomeMessage.setText(importSongOutcome);
            return importOutcomeMessage;

        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Recreates each repertoire in repertoires by name and fills it with the songs listed under
     * that name in songsByRepertoire. Each song is resolved nativa first and then extra, and added
     * at the end of the repertoire unless the same entry already exists. The summary reports
     * repertoires created, songs added and song names not found.
     */
    public TextHolder importRepertoireSongs() throws Exception {
        try {
            app.data.ArtistDao artistDataDao = new app.data.ArtistDao(activity);
            app.data.RepertorioDao repertorioDataDao = new app.data.RepertorioDao(activity);
            app.dao.RepertorioRepository repertorioRepository = new app.dao.RepertorioRepository(activity);
            app.data.MusicaDao songDataDao = new app.data.MusicaDao(activity);
            app.dao.MusicDao songDao = new app.dao.MusicDao(activity);
            app.dao.ArtistDao artistDao = new app.dao.ArtistDao(activity);
            List<String> songsNotFound = new ArrayList<String>();

            int importedRepertoires = 0;
            int importedSongs = 0;

            // Repertoires are matched by name only; an existing local repertoire with the same
            // name is reused and receives the imported songs.
            for (Repertorio repertorioData : repertoires) {
                // Existing repertoires skip the repertoire limit check and are not counted as
                // imported.
                Repertorio repertorio = repertorioDataDao.findByName(repertorioData.getName());
                if (repertorio == null) {
                    // Reaching the repertoire limit ends the outer loop, so the remaining
                    // repertoires and their songs are skipped.
                    if (!SubscriptionManager.getInstance().isRecentlyVerified()) {
                        if (AppEdition.getInstance().getFlavor() == AccountPlan.GRATUITA) {
                            if (!AppUtils.canAddRepertory(activity)) {
                                limitReached = true;
                                break;
                            }
                        }
                    }

                    repertorio = new Repertorio();
                    repertorio.setName(repertorioData.getName());
                    repertorioDataDao.insert(repertorio);
                    importedRepertoires++;
                }

                // The lookup uses the name from the input data, which is also the name stored on
                // the local repertoire.
                List<NamePair> repertoireSongsData = songsByRepertoire.get(repertorioData.getName());

                if (repertoireSongsData != null) {
                    for (NamePair songData : repertoireSongsData) {
                        // a failure on a single song is logged and the song is skipped
                        try {
                            Song song = null;
                            BaseType adLayout = null;
                            // The artist caches are shared with the other imports, so artists
                            // found earlier are reused here without a query.
                            Artist artist = artistsByName.get(songData.getSecondary());
                            if (artist == null) {
                                artist = artistDataDao.findByName(songData.getSecondary());
                                if (artist != null) {
                                    artistsByName.put(songData.getSecondary(), artist);
                                }
                            }

                            // Only the nativa song lookup depends on this artist; a miss on either
                            // step falls through to the extra lookup below.
                            if (artist != null ) {
                                song = songDataDao.findByNameAndArtista(songData.getPrimary(), artist.getId());
                                if (song != null) {
                                    adLayout = BaseType.nativa;
                                }
                            }
                            // The extra store is tried for any song not found as nativa, whether
                            // or not the app.data artist existed.
                            if (song == null) {
                                Artist artistPreZero = extraArtistsByName.get(songData.getSecondary());
                                if (artistPreZero == null) {
                                    artistPreZero = artistDao.getArtistByName(songData.getSecondary());
                                    if (artistPreZero != null) {
                                        extraArtistsByName.put(songData.getSecondary(), artistPreZero);
                                    }
                                }
                                if (artistPreZero != null) {
                                    song = songDao.findByNameAndArtist(songData.getPrimary(), artistPreZero.getId());
                                    if (song != null) {
                                        adLayout = BaseType.extra;
                                    }
                                }
                            }
                            // A song is reported missing here even when its artist is unknown in
                            // both stores, unlike importSongs.
                            if (song == null || adLayout == null) {
                                songsNotFound.add(songData.getPrimary());
                            }
                            else {
                                SetlistSong repertorioSong = new SetlistSong();
                                repertorioSong.setRepertorio(repertorio);
                                repertorioSong.setSong(song);
                                repertorioSong.setType(adLayout);
                                // Entries already in the repertoire are skipped before the limit
                                // check, so re-importing a repertoire does not consume its
                                // allowance.
                                if (!repertorioRepository.exists(repertorioSong)) { // Não importa repertórios/músicas já importadas
                                    if (!SubscriptionManager.getInstance().isRecentlyVerified()) {
                                        if (AppEdition.getInstance().getFlavor() == AccountPlan.GRATUITA) {
                                            if (!AppUtils.canAddSongToRepertory(repertorio, activity)) {
                                                limitReached = true;
                                                // This break leaves only the inner song loop; the
                                                // outer loop goes on to the next repertoire, whose
                                                // songs are again checked against its own limit.
                                                break;
                                            }
                                        }
                                    }
                                    // The order is the current number of songs in the repertoire,
                                    // so each import appends: a repertoire holding 3 songs gives
                                    // the new entry order 3.
                                    repertorioSong.setOrder(repertorioRepository.countByRepertorio(repertorio).intValue());
                                    repertorioRepository.insert(repertorioSong);
                                    importedSongs++;
                                }
                            }
                        }
                        catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                }
            }

            // The summary is built in this sequence: repertoire count, then song count, then
            // missing songs, all concatenated without separators.
            TextHolder importOutcomeMessage = new TextHolder();

            String notFoundSongText = "";
            if (songsNotFound.size() == 1) {
                notFoundSongText = String.format(activity.getString(R.string.musica_nao_encontrada), joinNames(songsNotFound));
            } else if (songsNotFound.size() > 1) {
                notFoundSongText = String.format(activity.getString(R.string.musicas_nao_encontradas), joinNames(songsNotFound));
            }
            String importRepertoireOutcome = "";
            if (importedRepertoires == 1) {
                importRepertoireOutcome = activity.getString(R.string.um_repertorio_importado);
            } else if (importedRepertoires > 1) {
                importRepertoireOutcome = String.format(activity.getString(R.string.repertorios_importados), importedRepertoires);
            } else if (importedRepertoires == 0) {
                importRepertoireOutcome = activity.getString(R.string.nenhum_repertorio_importado);
            }

            // The repertoire refresh is signalled only when a repertoire was created; songs added
            // to existing repertoires do not trigger it here.
            if (importedRepertoires > 0) {
                ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_repertorio);
            }

            // Unlike the other counts, the zero case comes first and the else covers two or more.
            if (importedSongs == 0) {
                importRepertoireOutcome += activity.getString(R.string.nenhuma_musica_importada_repertorio);
            } else if (importedSongs == 1) {
                importRepertoireOutcome += activity.getString(R.string.uma_musica_importada_repertorio);
            } else {
                importRepertoireOutcome += String.format(activity.getString(R.string.musicas_importadas_repertorio), importedSongs);
            }

            importRepertoireOutcome += notFoundSongText;
            importOutcomeMessage.setText(importRepertoireOutcome);
            return importOutcomeMessage;

        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Light counterpart of importRepertoireSongs using the app.data repertoire and song DAOs, with
     * songs resolved only as nativa matches. The repertoire limit is checked before every
     * repertoire, including ones that already exist locally.
     */
    public TextHolder importLightRepertoires() throws Exception {
        try {
            app.data.ArtistDao artistDao = new app.data.ArtistDao(activity);
            app.data.RepertorioDao repertorioDao = new app.data.RepertorioDao(activity);
            app.data.RepertorioMusicaDao repertorioMusicaDao = new app.data.RepertorioMusicaDao(activity);
            app.data.MusicaDao musicDao = new app.data.MusicaDao(activity);
            List<String> songsNotFound = new ArrayList<String>();

            int importedRepertoires = 0;
            int importedSongs = 0;
            // Declared outside the loops, so it keeps the last found song across iterations;
            // songId, reset for each song, is what decides whether an insert happens.
            Song song = null;

            // A limit hit here stops all remaining repertoires, even those that would only be
            // reused by name.
            for (Repertorio repertorioData : lightRepertoires) {
                if (!SubscriptionManager.getInstance().isRecentlyVerified()) {
                    if (AppEdition.getInstance().getFlavor() == AccountPlan.GRATUITA) {
                        if (!AppUtils.canAddRepertory(activity)) {
                            limitReached = true;
                            break;
                        }
                    }
                }

                // An existing repertoire with the same name is reused and not counted.
                Repertorio repertorio = repertorioDao.findByName(repertorioData.getName());
                if (repertorio == null) {
                    repertorio = new Repertorio();
                    repertorio.setName(repertorioData.getName());
                    repertorioDao.insert(repertorio);
                    importedRepertoires++;
                }

                // Repertoires without an entry in songsByRepertoire are created empty.
                List<NamePair> repertoireSongsData = songsByRepertoire.get(repertorioData.getName());

                if (repertoireSongsData != null) {
                    for (NamePair songData : repertoireSongsData) {
                        // songId stays null unless this iteration found a song, so a stale song
                        // from an earlier pair is never inserted.
                        Integer songId = null;
                        try {
                            Artist artist = artistsByName.get(songData.getSecondary());
                            if (artist == null) {
                                artist = artistDao.findByName(songData.getSecondary());
                                if (artist != null) {
                                    artistsByName.put(songData.getSecondary(), artist);
                                }
                            }
                            if (artist != null) {
                                song = musicDao.findByNameAndArtista(songData.getPrimary(), artist.getId());
                                if (song != null) {
                                    songId = song.getId();
                                }
                            }
                        }
                        catch (Exception e) {
                            // Unlike the full variant, a failed lookup is also reported as not
                            // found, because songId is forced back to null.
                            logger.error(e.getMessage(), e);
                            songId = null;
                        }

                        // Songs with an unknown artist are reported as not found too.
                        if (songId == null) {
                            songsNotFound.add(songData.getPrimary());
                            continue;
                        }
                        else {
                            RepertorioMusica repertorioMusica = new RepertorioMusica();
                            repertorioMusica.setRepertorio(repertorio);
                            repertorioMusica.setSong(song);
                            // Existing entries are skipped before the per-repertoire limit check,
                            // so they never consume the allowance.
                            if (!repertorioMusicaDao.exists(repertorioMusica)) { // Não importa repertórios/músicas já importadas
                                if (!SubscriptionManager.getInstance().isRecentlyVerified()) {
                                    if (AppEdition.getInstance().getFlavor() == AccountPlan.GRATUITA) {
                                        if (!AppUtils.canAddSongToRepertory(repertorio, activity)) {
                                            limitReached = true;
                                            // Only the song loop is left; the outer loop moves on
                                            // and checks the repertoire limit for the next one.
                                            break;
                                        }
                                    }
                                }
                                // Appends the song at the end: the order equals the number of
                                // songs already in the repertoire.
                                repertorioMusica.setOrder(repertorioMusicaDao.sizeOfRepertorio(repertorio).intValue());
                                repertorioMusicaDao.insert(repertorioMusica);
                                importedSongs++;
                            }
                        }
                    }
                }
            }

            TextHolder importOutcomeMessage = new TextHolder();

            String notFoundSongText = "";
            if (songsNotFound.size() == 1) {
                notFoundSongText = String.format(activity.getString(R.string.musica_nao_encontrada), joinNames(songsNotFound));
            } else if (songsNotFound.size() > 1) {
                notFoundSongText = String.format(activity.getString(R.string.musicas_nao_encontradas), joinNames(songsNotFound));
            }
            String importRepertoireOutcome = "";
            if (importedRepertoires == 1) {
                importRepertoireOutcome = activity.getString(R.string.um_repertorio_importado);
            } else if (importedRepertoires > 1) {
                importRepertoireOutcome = String.format(activity.getString(R.string.repertorios_importados), importedRepertoires);
            } else if (importedRepertoires == 0) {
                importRepertoireOutcome = activity.getString(R.string.nenhum_repertorio_importado);
            }

            // As in the full variant, only newly created repertoires trigger the repertoire
            // refresh.
            if (importedRepertoires > 0) {
                ValueNotifier.getInstance().setValue(RefreshType.forcar_refresh_repertorio);
            }

            if (importedSongs == 0) {
                importRepertoireOutcome += activity.getString(R.string.nenhuma_musica_importada_repertorio);
            } else if (importedSongs == 1) {
                importRepertoireOutcome += activity.getString(R.string.uma_musica_importada_repertorio);
            } else {
                importRepertoireOutcome += String.format(activity.getString(R.string.musicas_importadas_repertorio), importedSongs);
            }

            importRepertoireOutcome += notFoundSongText;
            importOutcomeMessage.setText(importRepertoireOutcome);
            return importOutcomeMessage;

        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Runs the three imports for the current edition in a fixed order: songs, artists, then
     * repertoires. It joins their texts into one summary and shows the free-plan limit dialog
     * afterwards if any of them stopped on a limit. Exceptions from the imports propagate
     * unchanged, and any step after a failing one does not run.
     */
    public TextHolder importAll() throws Exception {
        TextHolder songOutcome = null;
        TextHolder artistOutcome = null;
        TextHolder repertoireOutcome = null;
        String outcome = null;
        // Songs run first, so on a free plan their inserts are made before the artist and
        // repertoire limits are checked.
        if (AppEdition.getInstance().getEdition() == Edition.FULL) {
            songOutcome = importSongs();
            outcome = songOutcome.getText() + "\n";
            artistOutcome = importArtists();
            outcome += artistOutcome.getText();
            repertoireOutcome = importRepertoireSongs();
        }
        else if (AppEdition.getInstance().getEdition() == Edition.LIGHT) {
            songOutcome = importLightSongs();
            outcome = songOutcome.getText() + "\n";
            artistOutcome = importLightArtists();
            outcome += artistOutcome.getText();
            repertoireOutcome = importLightRepertoires();
        }
        // The repertoire summary goes on its own line after the song and artist texts.
        outcome += "\n" + repertoireOutcome.getText();
        TextHolder importOutcome = new TextHolder(outcome);
        // The same gate as in the loops is checked again, so the dialog is only considered for
        // unverified GRATUITA users whose imports set limitReached.
        if (!SubscriptionManager.getInstance().isRecentlyVerified()) {
            if (AppEdition.getInstance().getFlavor() == AccountPlan.GRATUITA) {
                if (limitReached) {
                    // The dialog is posted to the UI thread so it can be shown even when importAll
                    // runs on a worker thread; it is queued, and the summary is returned without
                    // waiting for it.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                AssinaturaDialog.mostrar(activity.getString(R.string.mensagem_limite_funcionalidade_atingido), false, DialogType.mensagem_limite_funcionalidade, activity.getSupportFragmentManager());
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    });
                }
            }
        }
        // The summary is returned whether or not the limit dialog was shown, and any failure while
        // showing the dialog is only logged.
        return importOutcome;
    }
}
