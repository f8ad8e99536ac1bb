/*
 * Writes the user's favourite artists, favourite songs and repertoires (each with its songs) to an
 * XML file using the platform's XmlPull serializer. The constructor creates and opens the file and
 * starts the document. One export method then writes the chosen sections, ends the document, and
 * flushes and closes the output, so each instance serves a single export. On each call the app
 * edition picks between two parallel sets of DAOs: FULL reads through app.dao classes and LIGHT
 * through app.data ones. Both write the same element and attribute names.
 */
package app.util;

import android.content.Context;
import android.util.Xml;

import com.gardetix.modelo.AppEdition;
import app.cifras.Edition;
import app.dao.RepertorioRepository;
import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;
import app.model.LightFavoriteArtist;
import app.model.LightFavoriteSong;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.CifraFavoritaArtista;
import app.model.SetlistSong;
import app.model.CifraFavoritaMusica;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlSerializer;

public class FavoritesExporter {

    private final Logger log = Logger.getLogger(FavoritesExporter.class);
    private Context context;
    /**
     * Shared by the constructor and every write and export method. It writes into fileout, so both
     * stay open until an export method closes the stream.
     */
    private XmlSerializer serializer;
    private FileOutputStream fileout;

    public FavoritesExporter(Context context, String file) {

        this.context = context;
        // Surrounding whitespace is trimmed from the path first. If creating or opening the file
        // fails, the error is only logged and the instance is still built.
        file = file.trim();
        File favoritosxml = new File(file);
        try {
            // createNewFile leaves an existing file in place, and the FileOutputStream opened
            // below truncates it, so an export replaces any earlier content.
            favoritosxml.createNewFile();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        fileout = null;
        try {
            fileout = new FileOutputStream(favoritosxml);
        } catch (FileNotFoundException e) {
            log.error(e.getMessage(), e);
        }

        serializer = Xml.newSerializer();
        try {
            serializer.setOutput(fileout, "UTF-8");
            // The null encoding argument leaves the encoding to the UTF-8 given to setOutput, and
            // true marks the document as standalone.
            serializer.startDocument(null, Boolean.valueOf(true));
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Each favourite becomes an empty artista element carrying only the artist's name, e.g.
     * <artista nomeArtista="X"/>. An empty list still yields an empty artistas element.
     */
    private void writeFullArtists() throws Exception {

        serializer.startTag(null, "artistas");

        List<CifraFavoritaArtista> entities = new app.dao.FavoriteArtistDao(context).findAll();
        for (CifraFavoritaArtista entity : entities) {
            serializer.startTag(null, "artista");
            serializer.attribute(null, "nomeArtista", entity.getArtist().getName());
            serializer.endTag(null, "artista");
        }
        serializer.endTag(null, "artistas");
    }

    /**
     * Same output as writeFullArtists, but the rows come from app.data's FavoriteArtistDao as
     * LightFavoriteArtist objects.
     */
    private void writeLightArtists() throws Exception {

        serializer.startTag(null, "artistas");

        List<LightFavoriteArtist> entities = new app.data.FavoriteArtistDao(context).findAll();
        for (LightFavoriteArtist entity : entities) {
            serializer.startTag(null, "artista");
            serializer.attribute(null, "nomeArtista", entity.getArtist().getName());
            serializer.endTag(null, "artista");
        }
        serializer.endTag(null, "artistas");
    }

    /**
     * Each favourite song becomes a musica element with the song name and an artist name taken
     * from the favourite itself rather than from the song.
     */
    private void writeFullSongs() throws Exception {

        serializer.startTag(null, "musicas");

        List<CifraFavoritaMusica> entities = new 	app.dao.FavoriteMusicDao(context).findAll();
        for (CifraFavoritaMusica entity : entities) {
            serializer.startTag(null, "musica");
            serializer.attribute(null, "nomeMusica", entity.getSong().getName());
            serializer.attribute(null, "nomeArtista", entity.getArtist().getName());
            serializer.endTag(null, "musica");
        }
        serializer.endTag(null, "musicas");
    }

    private void writeLightSongs() throws Exception {

        serializer.startTag(null, "musicas");

        List<LightFavoriteSong> entities = new app.data.FavoriteMusicDao(context).findAll();
        for (LightFavoriteSong entity : entities) {
            serializer.startTag(null, "musica");
            serializer.attribute(null, "nomeMusica", entity.getSong().getName());
            serializer.attribute(null, "nomeArtista", entity.getArtist().getName());
            serializer.endTag(null, "musica");
        }
        serializer.endTag(null, "musicas");
    }

    /**
     * Nests one musicaRepertorio per song under each repertorio, in the order listByRepertorio
     * returns them, taking the artist from the song's own artist. Example: a repertoire with two
     * songs gives one repertorio element holding two musicaRepertorio children.
     */
    private void writeFullRepertoires() throws Exception {

        serializer.startTag(null, "repertorios");

        // RepertorioOrderer is used through the RepertorioDao type, so listAll here runs its
        // implementation.
        RepertorioDao daoReppo = new app.dao.RepertorioOrderer(context);
        RepertorioRepository daoRepertorioMusica = new RepertorioRepository(context);
        List<Repertorio> entities = daoReppo.listAll();
        for (Repertorio repertorio : entities) {
            serializer.startTag(null, "repertorio");
            serializer.attribute(null, "nomeRepertorio", repertorio.getName());
            List<SetlistSong> repertorioMusicas = daoRepertorioMusica.listByRepertorio(repertorio);
            for (SetlistSong repertorioMusica : repertorioMusicas) {
                serializer.startTag(null, "musicaRepertorio");
                serializer.attribute(null, "nomeMusica", repertorioMusica.getSong().getName());
                serializer.attribute(null, "nomeArtista", repertorioMusica.getSong().getArtist().getName());
                serializer.endTag(null, "musicaRepertorio");
            }
            serializer.endTag(null, "repertorio");
        }

        serializer.endTag(null, "repertorios");
    }

    /**
     * Mirrors writeFullRepertoires using app.data's RepertorioDao and RepertorioMusicaDao; the XML
     * shape is identical.
     */
    private void writeLightRepertoires() throws Exception {

        serializer.startTag(null, "repertorios");

        RepertorioDao daoReppo = new app.data.RepertorioDao(context);
        RepertorioMusicaDao daoRepertorioMusica = new app.data.RepertorioMusicaDao(context);
        List<Repertorio> entities = daoReppo.listAll();
        for (Repertorio repertorio : entities) {
            serializer.startTag(null, "repertorio");
            serializer.attribute(null, "nomeRepertorio", repertorio.getName());
            List<RepertorioMusica> repertorioMusicas = daoRepertorioMusica.listByRepertorio(repertorio);
            for (RepertorioMusica repertorioMusica : repertorioMusicas) {
                serializer.startTag(null, "musicaRepertorio");
                serializer.attribute(null, "nomeMusica", repertorioMusica.getSong().getName());
                serializer.attribute(null, "nomeArtista", repertorioMusica.getSong().getArtist().getName());
                serializer.endTag(null, "musicaRepertorio");
            }
            serializer.endTag(null, "repertorio");
        }

        serializer.endTag(null, "repertorios");
    }

    /**
     * Wraps the artist list in a favoritos root. If the edition is neither FULL nor LIGHT, the
     * root is written empty.
     */
    public void exportArtists() throws Exception {

        serializer.startTag(null, "favoritos");

        if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
            writeFullArtists();
        } else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
            writeLightArtists();
        }

        serializer.endTag(null, "favoritos");
        // endDocument closes any still-open tags, and flush pushes text still buffered in the
        // serializer into fileout before the stream is closed. After this, no other export can
        // follow on this instance.
        serializer.endDocument();
        serializer.flush();
        fileout.close();
    }

    /**
     * Writes artists, songs and repertoires in that fixed order inside a single favoritos root.
     */
    public void exportAll() throws Exception {

        serializer.startTag(null, "favoritos");

        if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
            writeFullArtists();
            writeFullSongs();
            writeFullRepertoires();
        } else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
            writeLightArtists();
            writeLightSongs();
            writeLightRepertoires();
        }

        // repertorios sits inside favoritos, so the document has one root element.
        serializer.endTag(null, "favoritos");
        serializer.endDocument();
        serializer.flush();
        fileout.close();
    }

    /**
     * Same pattern as exportArtists, with only the musicas section.
     */
    public void exportSongs() throws Exception {

        serializer.startTag(null, "favoritos");

        if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
            writeFullSongs();
        } else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
            writeLightSongs();
        }

        serializer.endTag(null, "favoritos");
        serializer.endDocument();
        serializer.flush();
        fileout.close();
    }

    /**
     * Unlike the other exports, this writes no favoritos wrapper, so repertorios is itself the
     * document's root element.
     */
    public void exportRepertoires() throws Exception {

        if (AppEdition.getInstance2().getEdition() == Edition.FULL) {
            writeFullRepertoires();
        } else if (AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
            writeLightRepertoires();
        }

        serializer.endDocument();
        serializer.flush();
        fileout.close();
    }
}
