package app.data;

import android.content.Context;

import app.cifras.SaveAction;
import app.model.Artist;
import app.model.Chord;
import app.model.Song;

/**
 * Songs for tests of the light edition: each saved through its base's DAOs with a sheet in G,
 * capo 2, under an artist found by name or made.
 */
public final class LightSongs {

	public static Song save(Context context, String artistName, String name, String sheet) throws Exception {
		Artist artist = new ArtistDao(context).findByName(artistName);
		if (artist == null) {
			artist = new Artist(null, null, artistName, artistName.substring(0, 1), 0);
			new ArtistDao(context).insertArtist(artist);
		}
		Song song = new Song(null, artist, name, SaveAction.download, 0);
		new MusicaDao(context).insert(song);
		new ChordDao(context).saveChord(new Chord(null, song, "Padrão", 2, "G", sheet));
		return song;
	}
}
