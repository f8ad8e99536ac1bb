/*
 * Stand-in for the app's own server (ControlaVolley's fixed address, which no machine here reaches)
 * and for the host of the full edition's song database file. It does the work of each endpoint that
 * com/gardetix/volley sends over the artists, songs and chord sheets of dados.json beside it, keeps
 * the users who log in and their tokens in memory, writes what the log endpoints receive to a log
 * file, and serves base/main.obb for SplashScreenDownloader's download. Started by README's command;
 * the app reaches it through the system property ControlaVolley.SERVIDOR.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * One loopback HttpServer sends every path to atender. /base/main.obb answers 302 to
 * /redir/main.obb on the request's Host, and that path or /download/main.obb streams
 * base/main.obb, or gives 404 when the file is absent. Any other path is read as a route: the
 * three log routes append a timestamped one-line record to the log file, and the rest need a JSON
 * object body. login/auth keys a user by social-network code, id and e-mail, and hands the same
 * token back on a repeat login. The data routes answer 401 unless the body carries a token issued
 * by this running instance, then filter dados.json by artist or song code, or by accent- and
 * case-insensitive name, where an empty text filter matches no name. A RuntimeException, such as
 * malformed JSON, becomes 400 with "{}", and usuarios and tokens are guarded by locking this.
 */
public class LocalServer {

    private final HttpServer http;
    private final File pasta;
    private final File arquivoLog;
    private final JsonArray artistas;
    // TokenUsuario of each user, by social network, provider id and e-mail
    private final Map<String, JsonObject> usuarios = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    // the body of the replies that carry no data: Volley reads a body from every error status
    private static final String VAZIO = "{}";
    private static final List<String> ROTAS_DE_DADOS = Arrays.asList("artista/getArtistasFiltro", "musica/getMusicasArtista",
            "busca/getArtistasMusicas", "cifra/getCifrasByMusica", "cifra/getCifrasByArtista", "cifra/getCifrasByNomeArtista");

    /** pasta holds dados.json and base/main.obb; port 0 takes a free port. */
    public LocalServer(int porta, File pasta, File arquivoLog) throws IOException {
        this.pasta = pasta;
        this.arquivoLog = arquivoLog;
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(pasta, "dados.json")), StandardCharsets.UTF_8)) {
            artistas = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("artistas");
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        http.createContext("/", this::atender);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The value of the app's setting ControlaVolley.SERVIDOR for this server. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        int porta = Integer.getInteger("porta", 8080);
        LocalServer servidor = new LocalServer(porta, new File("stubs/server"), new File("target/servidor-local.log"));
        servidor.start();
        System.out.println("Servidor local em " + servidor.getUrl() + " (log: target/servidor-local.log)");
    }

    private void atender(HttpExchange troca) throws IOException {
        try {
            String caminho = troca.getRequestURI().getPath();
            if (caminho.equals("/base/main.obb")) {
                // a share link: the app turns "redir" in Location into "download"
                troca.getResponseHeaders().set("Location", "http://" + troca.getRequestHeaders().getFirst("Host") + "/redir/main.obb");
                troca.sendResponseHeaders(302, -1);
            } else if (caminho.equals("/download/main.obb") || caminho.equals("/redir/main.obb")) {
                enviarBase(troca);
            } else {
                String corpo;
                try (InputStream in = troca.getRequestBody()) {
                    corpo = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                responderPost(troca, caminho.substring(1), corpo);
            }
        } catch (RuntimeException e) {
            enviar(troca, 400, VAZIO);
        } finally {
            troca.close();
        }
    }

    private void enviarBase(HttpExchange troca) throws IOException {
        File base = new File(pasta, "base/main.obb");
        if (!base.isFile()) {
            enviar(troca, 404, VAZIO);
            return;
        }
        troca.getResponseHeaders().set("Content-Type", "application/octet-stream");
        troca.sendResponseHeaders(200, base.length());
        try (OutputStream out = troca.getResponseBody()) {
            Files.copy(base.toPath(), out);
        }
    }

    private void responderPost(HttpExchange troca, String rota, String corpo) throws IOException {
        if (rota.equals("log/logEvento") || rota.equals("logger/loggerEvento") || rota.equals("assinatura/log")) {
            synchronized (this) {
                arquivoLog.getAbsoluteFile().getParentFile().mkdirs();
                try (Writer w = new FileWriter(arquivoLog, StandardCharsets.UTF_8, true)) {
                    w.write(LocalDateTime.now() + " " + rota + " " + corpo.replace('\n', ' ') + "\n");
                }
            }
            enviar(troca, 200, VAZIO);
            return;
        }
        JsonObject pedido = JsonParser.parseString(corpo).getAsJsonObject();
        if (rota.equals("login/auth")) {
            JsonObject token = login(pedido);
            enviar(troca, token == null ? 401 : 200, token == null ? VAZIO : token.toString());
            return;
        }
        if (!ROTAS_DE_DADOS.contains(rota)) {
            enviar(troca, 404, VAZIO);
            return;
        }
        JsonElement tokenUsuario = pedido.get("tokenUsuario");
        JsonElement token = tokenUsuario == null || !tokenUsuario.isJsonObject() ? null : tokenUsuario.getAsJsonObject().get("token");
        synchronized (this) {
            if (token == null || !token.isJsonPrimitive() || !tokens.containsKey(token.getAsString())) {
                enviar(troca, 401, VAZIO);
                return;
            }
        }
        JsonElement filtro = pedido.get("filtro");
        enviar(troca, 200, consultar(rota, filtro == null || filtro.isJsonNull() ? new JsonPrimitive("") : filtro.getAsJsonPrimitive()).toString());
    }

    private synchronized JsonObject login(JsonObject usuario) {
        JsonElement rede = usuario.get("redeSocial");
        String id = texto(usuario, "id");
        String email = texto(usuario, "email");
        if (id == null && email == null) {
            return null;
        }
        String chave = (rede != null && rede.isJsonObject() ? texto(rede.getAsJsonObject(), "codigo") : null) + "|" + id + "|" + email;
        JsonObject tokenUsuario = usuarios.get(chave);
        if (tokenUsuario == null) {
            tokenUsuario = new JsonObject();
            tokenUsuario.addProperty("token", UUID.randomUUID().toString());
            tokenUsuario.addProperty("usuario", usuarios.size() + 1);
            usuarios.put(chave, tokenUsuario);
            tokens.put(tokenUsuario.get("token").getAsString(), tokenUsuario.get("usuario").getAsInt());
        }
        return tokenUsuario;
    }

    private JsonElement consultar(String rota, JsonPrimitive filtro) {
        String busca = normalizar(filtro.getAsString());
        JsonArray lista = new JsonArray();
        JsonArray musicasBusca = new JsonArray();
        for (JsonElement a : artistas) {
            JsonObject artista = a.getAsJsonObject();
            boolean doArtista = filtro.isNumber() ? artista.get("codigo").getAsInt() == filtro.getAsInt()
                    : normalizar(artista.get("nome").getAsString()).equals(busca);
            switch (rota) {
                case "artista/getArtistasFiltro":
                    if (contem(artista, busca)) {
                        lista.add(retornoArtista(artista));
                    }
                    break;
                case "busca/getArtistasMusicas":
                    if (contem(artista, busca)) {
                        lista.add(artista(artista));
                    }
                    for (JsonElement m : artista.getAsJsonArray("musicas")) {
                        if (contem(m.getAsJsonObject(), busca)) {
                            musicasBusca.add(musica(m.getAsJsonObject(), artista));
                        }
                    }
                    break;
                case "musica/getMusicasArtista":
                    if (filtro.isNumber() && doArtista) {
                        for (JsonElement m : artista.getAsJsonArray("musicas")) {
                            JsonObject musica = new JsonObject();
                            musica.add("codigo", m.getAsJsonObject().get("codigo"));
                            musica.add("nome", m.getAsJsonObject().get("nome"));
                            musica.add("retornoArtista", retornoArtista(artista));
                            lista.add(musica);
                        }
                    }
                    break;
                default:
                    // the chord sheets: by song code, by artist code, or by artist name or code
                    for (JsonElement m : artista.getAsJsonArray("musicas")) {
                        boolean daMusica = filtro.isNumber() && m.getAsJsonObject().get("codigo").getAsInt() == filtro.getAsInt();
                        if (rota.equals("cifra/getCifrasByMusica") ? daMusica
                                : doArtista && (filtro.isNumber() || rota.equals("cifra/getCifrasByNomeArtista"))) {
                            for (JsonElement c : m.getAsJsonObject().getAsJsonArray("cifras")) {
                                lista.add(cifra(c.getAsJsonObject(), m.getAsJsonObject(), artista));
                            }
                        }
                    }
            }
        }
        if (!rota.equals("busca/getArtistasMusicas")) {
            return lista;
        }
        JsonObject resultado = new JsonObject();
        resultado.add("artistas", lista);
        resultado.add("musicas", musicasBusca);
        resultado.add("cifras", new JsonArray());
        return resultado;
    }

    private static boolean contem(JsonObject item, String busca) {
        return !busca.isEmpty() && normalizar(item.get("nome").getAsString()).contains(busca);
    }

    private static String normalizar(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static String texto(JsonObject o, String campo) {
        JsonElement e = o.get(campo);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject retornoArtista(JsonObject artista) {
        JsonObject r = new JsonObject();
        r.add("codigo", artista.get("codigo"));
        r.add("nome", artista.get("nome"));
        r.add("letra", artista.get("letra"));
        return r;
    }

    private static JsonObject artista(JsonObject artista) {
        JsonObject r = retornoArtista(artista);
        r.add("genero", artista.get("genero"));
        return r;
    }

    private static JsonObject musica(JsonObject musica, JsonObject artista) {
        JsonObject r = new JsonObject();
        r.add("codigo", musica.get("codigo"));
        r.add("nome", musica.get("nome"));
        r.add("artista", artista(artista));
        r.addProperty("versoes", musica.getAsJsonArray("cifras").size());
        return r;
    }

    private static JsonObject cifra(JsonObject cifra, JsonObject musica, JsonObject artista) {
        JsonObject r = new JsonObject();
        r.add("codigo", cifra.get("codigo"));
        r.add("musica", musica(musica, artista));
        StringBuilder texto = new StringBuilder();
        for (JsonElement linha : cifra.getAsJsonArray("linhas")) {
            texto.append(texto.length() == 0 ? "" : "\n").append(linha.getAsString());
        }
        r.addProperty("cifra", texto.toString());
        r.add("tom", cifra.get("tom"));
        r.add("afinacao", cifra.get("afinacao"));
        r.addProperty("capo", cifra.has("capo") ? cifra.get("capo").getAsInt() : 0);
        return r;
    }

    private static void enviar(HttpExchange troca, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.getResponseHeaders().set("Cache-Control", "no-store");
        troca.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(bytes);
        }
    }
}
