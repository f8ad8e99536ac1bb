package com.gardetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import app.cifras.AdLayout;
import app.cifras.Edition;
import app.cifras.SaveAction;
import app.data.ArtistDao;
import app.data.ChordDao;
import app.data.MusicaDao;
import app.data.RecenteDao;
import app.model.Artist;
import app.model.Chord;
import app.model.Song;
import app.util.SettingsStore;

import com.cydetro.R;
import com.gardetix.modelo.AppEdition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The viewer, as the browse tab opens it, shows a song saved in the light edition's base. */
@RunWith(RobolectricTestRunner.class)
public class VisualizadorActivityTest {

    @Test
    public void showsTheSheetOfAStoredSong() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppEdition.getInstance2().setEdition(Edition.LIGHT);
        SettingsStore.setDatabaseName("light.obb", app);
        // shared storage, where the light base lives (its folder under Android/media)
        ShadowEnvironment.addExternalDir("sdcard");

        Artist artist = new Artist(null, null, "Noel Rosa", "N", 0);
        new ArtistDao(app).insertArtist(artist);
        Song song = new Song(null, artist, "Com que roupa", SaveAction.download, 0);
        new MusicaDao(app).insert(song);
        new ChordDao(app).saveChord(new Chord(null, song, "Padrão", 2, "G", "<b>G</b>      <b>D7</b>\nAgora vou mudar minha conduta\n"));

        Intent intent = new Intent(app, VisualizadorActivity.class);
        intent.putExtra("codigoMusica", song.getId());
        intent.putExtra("nomeMusica", song.getName());
        intent.putExtra("tipoBase", AdLayout.light.ordinal());
        VisualizadorActivity viewer = Robolectric.buildActivity(VisualizadorActivity.class, intent).setup().get();

        String sheet = ((TextView) viewer.findViewById(R.id.textViewCifra)).getText().toString();
        assertTrue(sheet, sheet.contains("G      D7\nAgora vou mudar minha conduta"));
        assertEquals("Com que roupa", ((TextView) viewer.findViewById(R.id.textViewNomeMusica)).getText().toString());
        assertEquals("Capo: 2", ((TextView) viewer.findViewById(R.id.textViewCapo)).getText().toString());
        // the song goes to the top of the recent songs
        assertNotNull(new RecenteDao(app).findByMusica(song));
    }
}
