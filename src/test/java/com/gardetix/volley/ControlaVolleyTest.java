/*
 * Drives ControlaVolley's enqueue calls against the server started by the RunningServer rule, and
 * reads each outcome from MessageBus rather than from a return value. Each test logs in first to
 * get a TokenUsuario, then enqueues a search or chord request carrying that token. Replies arrive
 * as MethodCallSpec events whose direction is an AppEvent, and they are collected by an observer
 * that is registered before each test and removed after it. The helpers block until an event of
 * the wanted kind is in the list, then return the first such event.
 */
package com.gardetix.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.gardetix.BackgroundWork;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.MethodCallSpec;
import com.gardetix.modelo.token.TokenFiltro;
import com.gardetix.modelo.token.TokenUsuario;
import com.gardetix.modelo.volley.Artista;
import com.gardetix.modelo.volley.Cifra;
import com.gardetix.modelo.volley.Musica;
import com.gardetix.modelo.volley.ResultadoBusca;
import com.gardetix.modelo.volley.Usuario;
import com.google.gson.Gson;

import app.cifras.AppEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.RunningServer;

/** The app's server requests against the local server (stubs/server), reached through the setting. */
@RunWith(RobolectricTestRunner.class)
public class ControlaVolleyTest {

    /**
     * As a JUnit rule, the server is set up around every test method rather than once for the
     * class.
     */
    @Rule
    public final RunningServer servidor = new RunningServer();

    private Activity activity;
    /**
     * Every bus event seen during the test, in arrival order; the helpers scan from the start, so
     * the earliest event of a kind is the one returned.
     */
    private final List<MethodCallSpec> eventos = new ArrayList<>();
    private final Observer observador = (o, arg) -> eventos.add((MethodCallSpec) arg);

    @Before
    public void iniciar() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageBus.getInstance().addObserver(observador);
    }

    @After
    public void parar() {
        // MessageBus is reached through getInstance and outlives the test, so without this the
        // observer would keep adding to the list of a finished test.
        MessageBus.getInstance().deleteObserver(observador);
    }

    @Test
    public void buscaDevolveSoArtistasEMusicasQueContemOTexto() throws Exception {
        // The search result is the first argument of the volley_artistas_musicas_filtro event.
        ResultadoBusca resultado = (ResultadoBusca) buscar(login(), "lua", AppEvent.volley_artistas_musicas_filtro).getArgs().get(0);

        List<String> artistas = new ArrayList<>();
        for (Artista a : resultado.getArtistas()) artistas.add(a.getNome());
        List<String> musicas = new ArrayList<>();
        for (Musica m : resultado.getMusicas()) musicas.add(m.getNome() + " / " + m.getArtista().getNome());
        assertEquals(List.of("Ana Lua"), artistas);
        assertEquals(List.of("Viola Enluarada / Trio Serra Verde"), musicas);
    }

    @Test
    public void tokenDesconhecidoAvisaUsuarioNaoAutenticado() throws Exception {
        // A token built straight from JSON instead of through enqueueLogin, so the server has not
        // handed it out.
        TokenUsuario desconhecido = new Gson().fromJson("{\"token\":\"desconhecido\",\"usuario\":1}", TokenUsuario.class);

        buscar(desconhecido, "lua", AppEvent.usuario_nao_autenticado);

        // Receiving usuario_nao_autenticado alone does not show that no search result came, so the
        // collected events are also checked for one.
        for (MethodCallSpec m : eventos) {
            if (m.getDirection() == AppEvent.volley_artistas_musicas_filtro) fail("the search answered an unknown token");
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cifrasPeloNomeDoArtistaVemComAsVersoesJuntas() throws Exception {
        ControlaVolley.getInstance().enqueueCifrasByNomeArtista(new TokenFiltro(login(), "Banda do Coreto"), activity);
        // The chord list is the event's first argument; this cast is the unchecked one that the
        // method's annotation suppresses.
        List<Cifra> cifras = (List<Cifra>) aguardar(AppEvent.volley_cifras_by_artista).getArgs().get(0);

        List<String> lidas = new ArrayList<>();
        for (Cifra c : cifras) lidas.add(c.getMusica().getNome() + " " + c.getTom() + " capo " + c.getCapo());
        // The two Sanfona no Terreiro sheets, which differ only in capo, are expected next to each
        // other, ahead of the artist's other songs.
        assertEquals(List.of("Sanfona no Terreiro A capo 0", "Sanfona no Terreiro A capo 2",
                "Noite de São João D capo 0", "Poeira da Estrada E capo 0"), lidas);
    }

    private TokenUsuario login() {
        Usuario usuario = new Usuario();
        usuario.setId("g-1");
        usuario.setEmail("ana@example.com");
        usuario.setNome("Ana");
        ControlaVolley.getInstance().enqueueLogin(usuario, activity);
        // The token is the first argument of the usuario_autenticado event, which the later
        // requests then carry in their TokenFiltro.
        return (TokenUsuario) aguardar(AppEvent.usuario_autenticado).getArgs().get(0);
    }

    private MethodCallSpec buscar(TokenUsuario token, String texto, AppEvent esperado) {
        ControlaVolley.getInstance().enqueueBusca(new TokenFiltro(token, texto), activity);
        return aguardar(esperado);
    }

    private MethodCallSpec aguardar(AppEvent evento) {
        // Polls through BackgroundWork.await, labelled with the awaited event, until recebido
        // finds a match; recebido is then called again to return it.
        BackgroundWork.await("no " + evento, () -> recebido(evento) != null);
        return recebido(evento);
    }

    private MethodCallSpec recebido(AppEvent evento) {
        for (MethodCallSpec m : eventos) {
            // Returns the first event with this direction, or null while none has arrived.
            if (m.getDirection() == evento) return m;
        }
        return null;
    }
}
