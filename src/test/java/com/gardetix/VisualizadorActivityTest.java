/*
 * Runs the light edition's song viewer on the free plan against a fresh light database. Each test
 * stores songs and setlists through the data layer and builds viewers from intents shaped like
 * those the app's tabs send. It then drives them through menu items, buttons, touch events and app
 * events, and checks the screen and the stored data. Every viewer goes through start, which keeps
 * its controller so closeViewers can destroy it after the test. menu idles the main looper after
 * each item so posted work lands before the asserts. A WebView shadow, applied to one test, makes
 * every page load fail at once.
 */
package com.gardetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import app.cifras.AccountPlan;
import app.cifras.BaseType;
import app.cifras.AppEvent;
import app.cifras.Edition;
import app.cifras.PlaybackOrder;
import app.cifras.TargetType;
import app.data.ChordDao;
import app.data.FavoriteArtistDao;
import app.data.FavoriteMusicDao;
import app.data.LightCifraRepository;
import app.data.LightSongs;
import app.data.MusicaDao;
import app.data.RecenteDao;
import app.data.RepertorioDao;
import app.data.RepertorioMusicaDao;
import app.db.FreshDatabases;
import app.model.LightFavoriteSong;
import app.model.Chord;
import app.model.LightRecentSong;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;
import app.util.LightSession;
import app.util.SessionHolder;
import app.util.SettingsStore;

import com.cydetro.R;
import com.cydetro.VisualizadorActivityLight;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.MessageBus;
import com.gardetix.service.FloatingViewYoutubeService;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

/**
 * The light edition's viewer on the free plan, opened as the library and browse tabs open it: a
 * song on its own or a setlist in a playback order.
 */
@RunWith(RobolectricTestRunner.class)
public class VisualizadorActivityTest {

    private Context context;
    /**
     * Holds the controllers of every viewer started in a test, in order. closeViewers destroys
     * them all afterwards.
     */
    private final List<ActivityController<VisualizadorActivityLight>> opened = new ArrayList<>();

    @Before
    public void startLightEdition() throws Exception {
        // A fresh light database is made for each test. The flavor and a LightSession are set
        // before any viewer is built.
        context = FreshDatabases.start(Edition.LIGHT, "light.obb");
        AppEdition.getInstance2().setFlavor(AccountPlan.GRATUITA);
        SessionHolder.getInstance().setSession(new LightSession());
    }

    /** The viewers stop listening to the app's events, as when they close. */
    @After
    public void closeViewers() {
        for (ActivityController<VisualizadorActivityLight> viewer : opened) {
            viewer.destroy();
        }
    }

    private VisualizadorActivityLight start(Intent intent) {
        // setup takes the activity through create, start and resume. The controller is kept so the
        // viewer can be destroyed after the test.
        opened.add(Robolectric.buildActivity(VisualizadorActivityLight.class, intent).setup());
        return opened.get(opened.size() - 1).get();
    }

    private Song song(String artistName, String name, String sheet) throws Exception {
        // LightSongs.save stores the artist, song and sheet, and returns the song whose id the
        // intents send.
        return LightSongs.save(context, artistName, name, sheet);
    }

    private Repertorio setlist(String name, Song... songs) throws Exception {
        Repertorio setlist = new Repertorio(null, name);
        new RepertorioDao(context).insert(setlist);
        // The loop index becomes each song's position, so the setlist's stored order is the order
        // of the arguments.
        for (int i = 0; i < songs.length; i++) {
            new RepertorioMusicaDao(context).insert(new RepertorioMusica(null, setlist, songs[i], i));
        }
        return setlist;
    }

    /** A song opened as the browse tab and the favourites open it. */
    private VisualizadorActivityLight open(Song song) {
        Intent intent = new Intent(context, VisualizadorActivityLight.class);
        intent.putExtra("codigoMusica", song.getId());
        intent.putExtra("nomeMusica", song.getName());
        // The base type travels as the enum's ordinal, so changing the order of BaseType's
        // constants changes what the viewer reads.
        intent.putExtra("tipoBase", BaseType.light.ordinal());
        return start(intent);
    }

    /** A setlist played as the library tab's setlist menu plays it. */
    private VisualizadorActivityLight play(Repertorio setlist, PlaybackOrder order, int position) {
        Intent intent = new Intent(context, VisualizadorActivityLight.class);
        intent.putExtra("codigoRepertorio", setlist.getId());
        // The playback order also travels as an ordinal. The position is the place in the ordered
        // list where playback starts.
        intent.putExtra("acaoRepertorio", order.ordinal());
        intent.putExtra("posicaoRepertorio", position);
        // The song extras are present but empty: id 0 and an empty name.
        intent.putExtra("codigoMusica", 0);
        intent.putExtra("nomeMusica", "");
        return start(intent);
    }

    private static String shown(VisualizadorActivity viewer) {
        return ((TextView) viewer.findViewById(R.id.textViewNomeMusica)).getText().toString();
    }

    private static void menu(VisualizadorActivity viewer, int id) {
        // Calls the handler directly with a RoboMenuItem carrying only the id, then idles the
        // looper so posted work runs before the caller asserts.
        viewer.onOptionsItemSelected(new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheSheetOfAStoredSong() throws Exception {
        Song song = song("Noel Rosa", "Com que roupa", "<b>G</b>      <b>D7</b>\nAgora vou mudar minha conduta\n");

        VisualizadorActivity viewer = open(song);

        String sheet = ((TextView) viewer.findViewById(R.id.textViewCifra)).getText().toString();
        // The shown sheet has the b tags stripped, and the spaces between chords are kept.
        assertTrue(sheet, sheet.contains("G      D7\nAgora vou mudar minha conduta"));
        assertEquals("Com que roupa", shown(viewer));
        assertEquals("Capo: 2", ((TextView) viewer.findViewById(R.id.textViewCapo)).getText().toString());
        // the song goes to the top of the recent songs
        assertNotNull(new RecenteDao(context).findByMusica(song));
    }

    @Test
    public void showsTheStoredLinesAndNoMore() throws Exception {
        // as the editors store a sheet: an intro line over a chord line, and chords on the last line
        Song song = song("Ana", "Rio", "Intro: <b>G</b>  <b>D</b>\n<b>Em</b>          <b>C</b>\nRio antigo\n<b>G</b>\n");

        VisualizadorActivity viewer = open(song);

        // Every stored line shows once with its tags gone, the trailing newline is kept and no
        // line is added.
        assertEquals("Intro: G  D\nEm          C\nRio antigo\nG\n",
                ((TextView) viewer.findViewById(R.id.textViewCifra)).getText().toString());
    }

    @Test
    public void favouritesSavesRenamesAndAddsTheSongToASetlist() throws Exception {
        Song song = song("Noel Rosa", "Com que roupa", "<b>G</b>      <b>D7</b>\nAgora vou mudar\n");
        Repertorio ensaio = setlist("Ensaio");
        VisualizadorActivityLight viewer = open(song);

        menu(viewer, R.id.menu_favoritar_musica);
        menu(viewer, R.id.menu_favoritar_artista);
        assertTrue(new FavoriteMusicDao(context).existsForMusic(song.getId()));
        assertTrue(new FavoriteArtistDao(context).existsForArtist(song.getArtist().getId()));

        // saved half a tone up
        menu(viewer, R.id.menu_meio_tom_acima);
        // Half a tone up from G gives G#. Saving stores the new key, and the sheet's first chord
        // tag becomes G#.
        menu(viewer, R.id.menu_salvar);
        Chord saved = new ChordDao(context).loadChord(song);
        assertEquals("G#", saved.getKey());
        assertTrue(saved.getText(), saved.getText().startsWith("<b>G#</b>"));

        menu(viewer, R.id.menu_salvar_como);
        // The rename dialog is the latest alert dialog, and its view is the name field.
        android.app.AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Com que roupa (ao vivo)");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Save as creates a new song under the same artist, found here by the typed name. Its
        // sheet keeps the raised key.
        Song copy = new MusicaDao(context).findByNameAndArtista("Com que roupa (ao vivo)", song.getArtist().getId());
        assertTrue(new ChordDao(context).loadChord(copy).getText().startsWith("<b>G#</b>"));
        assertEquals("Com que roupa (ao vivo)", shown(viewer));

        menu(viewer, R.id.menu_incluir_repertorio);
        // Clicks row 1 of the setlist chooser. The assertion below shows that this row added the
        // song to Ensaio.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The copy goes into the setlist rather than the original, because after Save as the
        // viewer shows the copy.
        assertEquals(copy.getId(), new RepertorioMusicaDao(context).findFirstByRepertorio(ensaio).getSong().getId());
    }

    @Test
    public void goesToTheNextAndPreviousSongOfASetlist() throws Exception {
        Repertorio show = setlist("Show", song("Ana", "Aurora", "<b>C</b>\n"), song("Ana", "Brisa", "<b>D</b>\n"), song("Ana", "Cais", "<b>E</b>\n"));
        // primeira_musica from position 0 starts at Aurora, the first song stored.
        VisualizadorActivityLight viewer = play(show, PlaybackOrder.primeira_musica, 0);
        assertEquals("Aurora", shown(viewer));

        viewer.findViewById(R.id.buttonProximaMusica).performClick();
        assertEquals("Brisa", shown(viewer));
        // The label names the song after the one shown, formatted into the proxima_musica string.
        assertEquals(String.format(context.getString(R.string.proxima_musica), "Cais"),
                ((TextView) viewer.findViewById(R.id.textViewProximaMusica)).getText().toString());

        // a swipe to the right over the sheet goes back, one to the left goes on, a short one does nothing
        swipe(viewer, 300);
        assertEquals("Aurora", shown(viewer));
        swipe(viewer, -300);
        assertEquals("Brisa", shown(viewer));
        // At 100 pixels the fling falls short of what the viewer acts on, so Brisa stays.
        swipe(viewer, -100);
        assertEquals("Brisa", shown(viewer));
        // the first song has none before it
        viewer.findViewById(R.id.buttonMusicaAnterior).performClick();
        // Two taps back from Brisa: the first reaches Aurora, and the second finds nothing before
        // it, so Aurora stays.
        viewer.findViewById(R.id.buttonMusicaAnterior).performClick();
        assertEquals("Aurora", shown(viewer));
    }

    /** A quick horizontal fling of dx pixels over the top of the sheet. */
    private static void swipe(VisualizadorActivity viewer, int dx) {
        long time = SystemClock.uptimeMillis();
        // A right fling starts at x 20 and a left one at 400. For dx of 300 and -300 they end at
        // 320 and 100.
        int x = dx > 0 ? 20 : 400;
        // Down, move and up share one down time and span 40 ms, with the move halfway. The y drift
        // of 4 pixels keeps the gesture horizontal.
        viewer.scrollView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 40, 0));
        viewer.scrollView.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, x + dx / 2, 42, 0));
        viewer.scrollView.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, x + dx, 44, 0));
        // Idling lets any song change the gesture posted take effect before the caller reads the
        // title.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The songs a setlist plays, in the order of its playback. */
    private List<String> played(VisualizadorActivityLight viewer) {
        // Starts from the song shown and presses next until a name already seen shows again. That
        // happens either when playback wraps to the start or when next stays on the last song.
        List<String> names = new ArrayList<>();
        names.add(shown(viewer));
        for (viewer.findViewById(R.id.buttonProximaMusica).performClick(); !names.contains(shown(viewer));
                viewer.findViewById(R.id.buttonProximaMusica).performClick()) {
            names.add(shown(viewer));
        }
        return names;
    }

    @Test
    public void playsASetlistInTheOrderAsked() throws Exception {
        Repertorio show = setlist("Show", song("Trio", "Brisa", "<b>C</b>\n"), song("Ana", "Cais", "<b>D</b>\n"),
                song("Ana", "Aurora", "<b>E</b>\n"));

        // No sorting: the insertion order Brisa, Cais, Aurora.
        assertEquals(List.of("Brisa", "Cais", "Aurora"), played(play(show, PlaybackOrder.primeira_musica, 0)));
        // musicas_ordenadas sorts by song name: Aurora, Brisa, Cais.
        assertEquals(List.of("Aurora", "Brisa", "Cais"), played(play(show, PlaybackOrder.musicas_ordenadas, 0)));
        // artistas_musicas_ordenadas sorts by artist, then by song: Ana's Aurora and Cais come
        // before Trio's Brisa.
        assertEquals(List.of("Aurora", "Cais", "Brisa"), played(play(show, PlaybackOrder.artistas_musicas_ordenadas, 0)));
        // a song tapped in the setlist editor plays from its place
        assertEquals(List.of("Cais", "Aurora"), played(play(show, PlaybackOrder.selecao_usuario, 1)));
        // The shuffled order is not fixed, so only the size and the set are checked. Three
        // distinct names mean each song played once.
        List<String> shuffled = played(play(show, PlaybackOrder.aleatorio, 0));
        assertEquals(3, shuffled.size());
        assertEquals(new HashSet<>(List.of("Brisa", "Cais", "Aurora")), new HashSet<>(shuffled));
    }

    @Test
    public void aSongSavedAsANewOneKeepsItsPlaceInTheOrderPlayed() throws Exception {
        Repertorio show = setlist("Show", song("Trio", "Brisa", "<b>C</b>\n"), song("Ana", "Cais", "<b>D</b>\n"),
                song("Ana", "Aurora", "<b>E</b>\n"));
        // Sorted by name, Aurora is first and is the song shown when Save as runs.
        VisualizadorActivityLight viewer = play(show, PlaybackOrder.musicas_ordenadas, 0);

        menu(viewer, R.id.menu_salvar_como);
        android.app.AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Aurora (ao vivo)");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the copy takes the song's place in its setlists
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling applies the replacement before the cycle is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The copy sorts first by its name and replaces Aurora, so the cycle has three songs, not
        // four.
        assertEquals(List.of("Aurora (ao vivo)", "Brisa", "Cais"), played(viewer));
    }

    @Test
    public void theRecentSongsKeepEachSongOnceNewestFirstUpToTheirCount() throws Exception {
        // A count of 2 keeps at most two recent songs.
        SettingsStore.setRecentCount(2, context);
        Song aurora = song("Ana", "Aurora", "<b>C</b>\n");
        Song brisa = song("Ana", "Brisa", "<b>D</b>\n");
        Song cais = song("Ana", "Cais", "<b>E</b>\n");
        // Aurora, Brisa, Aurora: the second opening moves Aurora back to the top instead of adding
        // a second row.
        for (Song song : new Song[] {aurora, brisa, aurora}) {
            open(song);
        }
        List<String> recent = new ArrayList<>();
        for (LightRecentSong item : new RecenteDao(context).listOrdered(TargetType.acesso)) {
            recent.add(item.getSong().getName());
        }
        assertEquals(List.of("Aurora", "Brisa"), recent);

        // Opening Cais pushes out Brisa, the older of the two.
        open(cais);
        recent.clear();
        for (LightRecentSong item : new RecenteDao(context).listOrdered(TargetType.acesso)) {
            recent.add(item.getSong().getName());
        }
        assertEquals(List.of("Cais", "Aurora"), recent);
    }

    @Test
    public void theFreePlanCapsFavouriteSongs() throws Exception {
        // Fills the favourite songs up to the count SettingsStore.getArtistCount gives, inserted
        // directly rather than through the viewer.
        for (int i = 0; i < SettingsStore.getArtistCount(); i++) {
            Song song = song("Ana", "Canção " + i, "<b>C</b>\n");
            new FavoriteMusicDao(context).insert(new LightFavoriteSong(null, song.getArtist(), song));
        }
        Song one = song("Ana", "Mais uma", "<b>C</b>\n");
        VisualizadorActivityLight viewer = open(one);

        menu(viewer, R.id.menu_favoritar_musica);
        // The song over the cap is not stored. The AssinaturaDialog fragment is shown instead.
        assertFalse(new FavoriteMusicDao(context).existsForMusic(one.getId()));
        assertNotNull(viewer.getSupportFragmentManager().findFragmentByTag("AssinaturaDialog"));
    }

    @Test
    public void autoScrollsTheSheetAndGoesOnToTheNextSongOfTheSetlist() throws Exception {
        StringBuilder sheet = new StringBuilder();
        // Twelve chord and lyric pairs make a sheet that scrolls, as the scrollY check below
        // needs.
        for (int i = 0; i < 12; i++) {
            sheet.append("<b>C</b>\nlinha ").append(i).append('\n');
        }
        Repertorio show = setlist("Show", song("Ana", "Aurora", sheet.toString()), song("Ana", "Brisa", sheet.toString()));
        // The speed and the pass-song seconds are stored before the viewer is built.
        SettingsStore.setDefaultScrollSpeed(100, context);
        SettingsStore.setPassSongSeconds(5, context);
        VisualizadorActivityLight viewer = play(show, PlaybackOrder.primeira_musica, 0);

        viewer.findViewById(R.id.buttonRolagem).performClick();
        // Each turn sleeps 2 ms for background work and advances the looper clock by 100 ms. Up to
        // 2000 turns, about 200 s of looper time, until Brisa shows.
        for (int i = 0; i < 2000 && !shown(viewer).equals("Brisa"); i++) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("Brisa", shown(viewer));
        // the next song scrolls on its own, and the last one stops at its end
        for (int i = 0; i < 2000 && viewer.scrollView.getScrollY() == 0; i++) {
            Thread.sleep(2);
            // A plain idle here: the loop waits for scrolling to begin, not for looper time to
            // pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(viewer.scrollView.getScrollY() > 0);
        // autoScroll turns false once the last song reaches its end, and Brisa stays because it is
        // the setlist's last song.
        for (int i = 0; i < 2000 && viewer.autoScroll; i++) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(viewer.autoScroll);
        assertEquals("Brisa", shown(viewer));
    }

    @Test
    public void playsTheVideoPickedForTheSongInTheFloatingPlayer() throws Exception {
        Song song = song("Noel Rosa", "Com que roupa", "<b>G</b>\n");
        // Overlay permission is granted before the viewer starts, so the floating player can be
        // started.
        ShadowSettings.setCanDrawOverlays(true);
        VisualizadorActivityLight viewer = open(song);

        // the video picked among the search's results
        List<Object> picked = new ArrayList<>();
        picked.add("xYz123");
        // The bus event carries a list holding the picked video id, as the search's pick does.
        MessageBus.getInstance().notifyEventWithList(AppEvent.video_identificador, picked);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("xYz123", new LightCifraRepository(context).findByMusicId(song.getId()).getVideo());
        // The started service's action carries the video id, and its play extra is true.
        Intent start = shadowOf(viewer).getNextStartedService();
        assertEquals(FloatingViewYoutubeService.class.getName(), start.getComponent().getClassName());
        assertEquals("xYz123", start.getAction());
        assertTrue(start.getBooleanExtra("play", false));

        // The service is built from the same intent and run through onStartCommand, so the close
        // item has a running player to stop.
        ServiceController<FloatingViewYoutubeService> player = Robolectric.buildService(FloatingViewYoutubeService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        RoboMenu options = new RoboMenu(viewer);
        // A fresh RoboMenu is filled through onCreateOptionsMenu to read the close item's
        // visibility while the player runs.
        viewer.onCreateOptionsMenu(options);
        assertTrue(options.findItem(R.id.menu_fechar_video).isVisible());

        menu(viewer, R.id.menu_fechar_video);
        assertTrue(shadowOf(player.get()).isStoppedBySelf());

        // the next time, the song's video plays without a search
        menu(open(song), R.id.menu_assistir_video);
        // The intent is read from the application because the second viewer is not kept in a
        // variable.
        assertEquals("xYz123", shadowOf(viewer.getApplication()).getNextStartedService().getAction());
    }

    /** A results page that fails to load: the client hears of the error at once. */
    @Implements(WebView.class)
    public static class ShadowPageThatFailsToLoad extends ShadowWebView {
        /**
         * The WebView being shadowed, passed to the client's error callback.
         */
        @RealObject WebView page;

        @Implementation
        protected void loadUrl(String url) {
            // A dynamic proxy answers getUrl with the loaded URL, and every other call with
            // whether the method is isForMainFrame, so the request reads as a main-frame load.
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                    (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("isForMainFrame"));
            // The client's error callback runs inside loadUrl, before it returns, with a
            // host-lookup error.
            getWebViewClient().onReceivedError(page, request, new WebResourceError() {
                @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
            });
        }
    }

    @Test
    @Config(shadows = ShadowPageThatFailsToLoad.class)
    public void aVideoSearchThatFailsSaysSoAndTakesItsProgressDialogAway() throws Exception {
        VisualizadorActivityLight viewer = open(song("Noel Rosa", "Com que roupa", "<b>G</b>\n"));

        menu(viewer, R.id.menu_assistir_video);
        // Waits until the latest dialog is no longer a progress dialog, meaning the error message
        // has replaced it.
        BackgroundWork.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Problema ao carregar a lista de vídeos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Every shown dialog is checked, so a progress dialog left showing under the error fails
        // the test.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
    }
}
