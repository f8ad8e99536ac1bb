/*
 * Fetches the songs that match a TokenFiltro from musica/getMusicasArtista and publishes them as a
 * volley_musicas_by_artista event tagged with the class of the constructor's context. The filter
 * is serialized to JSON when Volley builds the body, and parseNetworkResponse decodes the reply as
 * UTF-8. The response listener then parses the reply into a list of RetornoMusica. Failures become
 * volley_on_error_response, or usuario_nao_autenticado on a 401. Failures other than a 401 also
 * show a toast through the stored context.
 */
package com.gardetix.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.gardetix.modelo.token.TokenFiltro;
import com.gardetix.modelo.volley.RetornoMusica;
import com.gardetix.modelo.MessageBus;
import com.cydetro.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import app.cifras.AppEvent;

public class MusicaVolley extends StringRequest {

    protected static final Logger log = Logger.getLogger(MusicaVolley.class);
    private TokenFiltro tokenFiltro;
    private Context context;

    public MusicaVolley(TokenFiltro tokenFiltro, Context context) {
        // The listeners are created by static factories because super's arguments cannot use the
        // instance; each captures the context argument directly.
        super(Method.POST, getMusicasArtistaUrl(), responseListener(context), errorListener(context));

        this.tokenFiltro = tokenFiltro;
        // Each request's listeners use the context passed to this request's own constructor.
        this.context = context;
    }

    private static Response.ErrorListener errorListener(final Context context) {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null && networkResponse.statusCode == 401) {
                        // Unlike every other failure here, a 401 is neither logged nor shown as a
                        // toast.
                        MessageBus.getInstance().notifyEventWithClass(AppEvent.usuario_nao_autenticado, context.getClass());
                    } else {
                        // Errors without any HTTP reply have a null networkResponse and end up
                        // here.
                        AppUtils.showToast(context.getString(R.string.servidor_verifique_conexao), context);
                        MessageBus.getInstance().notifyEventWithClass(AppEvent.volley_on_error_response, context.getClass());
                        log.error(error.getMessage(), error);
                    }
                } catch (Exception ex) {
                    AppUtils.showToast(context.getString(R.string.problema_conectar_servidor), context);
                    MessageBus.getInstance().notifyEventWithClass(AppEvent.volley_on_error_response, context.getClass());
                    log.error(ex.getMessage(), ex);
                }
            }
        };
        return errorListener;
    }

    private static Response.Listener<String> responseListener(final Context context) {
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Gson gson = new Gson();
                    // The TypeToken keeps the element type that erasure would otherwise drop;
                    // without it Gson could not know to build RetornoMusica objects inside the
                    // list.
                    Type typeLista = new TypeToken<List<RetornoMusica>>(){}.getType();
                    // A JSON array of two objects gives a two-element list. An empty body makes
                    // Gson return null, and that null is still published as a success.
                    List<RetornoMusica> musicas = gson.fromJson(response.toString(), typeLista);

                    List<Object> retornos = new ArrayList<>();
                    // The whole list becomes one element of retornos: a reply with 2 songs gives a
                    // retornos of size 1 whose single element has size 2.
                    retornos.add(musicas);

                    MessageBus.getInstance().notifyEventWithListAndClass(AppEvent.volley_musicas_by_artista, retornos, context.getClass());
                } catch (Exception ex) {
                    // A malformed body is logged and reported as an error response.
                    log.error(ex.getMessage(), ex);
                    MessageBus.getInstance().notifyEventWithClass(AppEvent.volley_on_error_response, context.getClass());
                }
            }
        };
        return responseListener;
    }

    public static String getMusicasArtistaUrl() {
        return ControlaVolley.getInstance().getBaseUrl() +  "musica/getMusicasArtista";
    }

    @Override
    public byte[] getBody() {
        try {
            // Serialization happens when Volley requests the body, so later changes to the filter
            // before dispatch are included.
            String requestBody = new Gson().toJson(tokenFiltro);
            return requestBody == null ? null : requestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            log.error(uee.getMessage(), uee);
            return null;
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Ignores any charset in the headers. A null response or a decoding failure gives an
            // empty string, which then reaches onResponse and is published as a null list.
            parsed = response != null ? new String(response.data, "UTF-8") : "";
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
            parsed = "";
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
