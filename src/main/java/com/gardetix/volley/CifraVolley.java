/*
 * Fetches chord sheets by one of three search kinds, posting the filter token as JSON and
 * publishing the decoded list on the message bus. The search kind passed to the constructor picks
 * both the endpoint, through buildUrl, and the event the success listener publishes. Errors follow
 * the same split between 401 and every other failure as the other request classes. An empty or
 * undecodable reply shows a chord-loading toast instead.
 */
package com.gardetix.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.token.TokenFiltro;
import com.gardetix.modelo.volley.Cifra;
import com.cydetro.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.cifras.AppEvent;
import app.cifras.CifrasSearchType;
import app.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CifraVolley extends StringRequest {
    protected static final Logger log = Logger.getLogger(CifraVolley.class);

    /**
     * Kept for getBody; the search kind and the context live only in the URL and the listeners.
     */
    private TokenFiltro tokenFiltro;

    public CifraVolley(TokenFiltro tokenFiltro, CifrasSearchType tipo, Context context) {
        super(Method.POST, buildUrl(tipo), createResponseListener(tipo, context), createErrorListener(context));
        this.tokenFiltro = tokenFiltro;
    }

    private static Response.ErrorListener createErrorListener(final Context context) {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError volleyError) {
                try{
                    NetworkResponse response = volleyError.networkResponse;
                    // A 401 publishes only the unauthenticated event. Any other failure, with or
                    // without a network response, shows a toast, publishes the generic error event
                    // and logs.
                    if (response!=null&&response.statusCode==401){
                        MessageBus.getInstance().notifyEventWithClass(AppEvent.usuario_nao_autenticado, context.getClass());
                    }else {
                        AppUtils.showToast(context.getString(R.string.servidor_verifique_conexao), context);
                        MessageBus.getInstance().notifyEventWithClass(AppEvent.volley_on_error_response, context.getClass());
                        log.error(volleyError.getMessage(), volleyError);
                    }
                }catch(Exception e){
                    // Reached only if the reporting above throws; a different toast text is used.
                    log.error(e.getMessage(), e);
                    AppUtils.showToast(context.getString(R.string.problema_conectar_servidor), context);
                    MessageBus.getInstance().notifyEventWithClass(AppEvent.volley_on_error_response, context.getClass());
                }
            }
        };
        return errorListener;
    }

    private static Response.Listener<String> createResponseListener(final CifrasSearchType acaoCifraVolley, final Context context){
        Response.Listener<String> dataResponse=new Response.Listener<String>() {
            @Override public void onResponse(String response) {
                try{
                    Type mapType = new TypeToken<List<Cifra>>(){}.getType();
                    // Gson returns null for an empty reply. The check below turns that case into a
                    // toast alone, and no bus event is published.
                    List<Cifra> lista = new Gson().fromJson(response.toString(),mapType);
                    if (lista!=null){
                        List<Object> retorno=new ArrayList<>();
                        retorno.add(lista);
                        // CifrasByMusica has its own event, while CifrasByArtista and
                        // CifrasByNomeArtista both publish volley_cifras_by_artista, so
                        // subscribers see the same event for those two.
                        if (acaoCifraVolley == CifrasSearchType.CifrasByMusica){
                            MessageBus.getInstance().notifyEventWithListAndClass(AppEvent.volley_cifras_by_musica, retorno, context.getClass());
                        }else {
                            MessageBus.getInstance().notifyEventWithListAndClass(AppEvent.volley_cifras_by_artista, retorno, context.getClass());
                        }
                    }else {
                        AppUtils.showToast(context.getString(R.string.problema_carregar_cifra), context);
                    }
                }catch(Exception e){
                    // A parse failure shows the same toast as a null list, but it also publishes
                    // the generic error event.
                    AppUtils.showToast(context.getString(R.string.problema_carregar_cifra), context);
                    MessageBus.getInstance().notifyEventWithClass(AppEvent.volley_on_error_response, context.getClass());
                    log.error(e.getMessage(), e);
                }
            }
        };
        return dataResponse;
    }

    public static String buildUrl(CifrasSearchType tipo) {
        switch (tipo) {
            case CifrasByMusica:return ControlaVolley.getInstance().getBaseUrl() + "cifra/getCifrasByMusica";
            case CifrasByArtista:return ControlaVolley.getInstance().getBaseUrl() + "cifra/getCifrasByArtista";
            case CifrasByNomeArtista:return ControlaVolley.getInstance().getBaseUrl() + "cifra/getCifrasByNomeArtista";
        }
        return null;
    }
    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }
    /**
     * Serializes the token with Gson and encodes it as UTF-8; on an encoding failure it logs and
     * returns null.
     */
    @Override
    public byte[] getBody() {
        try {
            String json=new Gson().toJson(tokenFiltro);
            return json == null ? null : json.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Decodes the body as UTF-8 and always reports success, leaving JSON validation to the
        // success listener.
        String responseString="";
        if (response != null) {
            try {
                responseString = new String(response.data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                log.error(e.getMessage(), e);
            }
        }
        return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
    }
}
