/*
 * Runs the combined search: the filter token is posted as JSON to the search endpoint, and the
 * reply, one JSON object holding the results, is published on the message bus. The constructor
 * builds the URL and both listeners from its arguments but keeps only the token, so the context
 * lives on only inside the listeners. Error handling matches the artist request, with an extra
 * step that reads the body of a server error before the 401 check.
 */
package com.gardetix.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.token.TokenFiltro;
import com.gardetix.modelo.volley.ResultadoBusca;
import com.cydetro.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.cifras.AppEvent;
import app.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class BuscaVolley extends StringRequest {
    protected static final Logger log = Logger.getLogger(BuscaVolley.class);

    /**
     * The only state kept; getBody serializes it when Volley sends the request.
     */
    private TokenFiltro tokenFiltro;

    public BuscaVolley(TokenFiltro tokenFiltro, Context context) {
        super(Method.POST, getBuscaUrl(), createResponseListener(context), createErrorListener(context));
        this.tokenFiltro = tokenFiltro;
    }

    private static Response.ErrorListener createErrorListener(final Context context) {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError volleyError) {
                try{
                    NetworkResponse response = volleyError.networkResponse;
                    // Only a ServerError that carries a response is examined. Its body is decoded
                    // with the charset from its headers, falling back to utf-8.
                    if (volleyError instanceof ServerError && response != null) {
                        try {
                            String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            // the error body is parsed only to check that it is valid JSON
                            new JSONObject(res);
                        } catch (UnsupportedEncodingException e1) {
                            // Decoding and JSON failures are only logged, and control always
                            // continues to the status check below.
                            log.error(e1.getMessage(), e1);
                        } catch (JSONException e2) {
                            log.error(e2.getMessage(), e2);
                        }
                    }
                    // A 401 publishes the unauthenticated event alone. Every other outcome,
                    // including a ServerError whose body was just read, shows a toast, publishes
                    // the generic error event and logs.
                    if (response!=null&&response.statusCode==401){
                        MessageBus.getInstance().notifyEventWithClass(AppEvent.usuario_nao_autenticado, context.getClass());
                    }else {
                        AppUtils.showToast(context.getString(R.string.servidor_verifique_conexao), context);
                        MessageBus.getInstance().notifyEventWithClass(AppEvent.volley_on_error_response, context.getClass());
                        log.error(volleyError.getMessage(), volleyError);
                    }
                }catch(Exception e){
                    // Reached only if the reporting above throws; a different toast text is shown.
                    log.error(e.getMessage(), e);
                    AppUtils.showToast(context.getString(R.string.problema_conectar_servidor), context);
                    MessageBus.getInstance().notifyEventWithClass(AppEvent.volley_on_error_response, context.getClass());
                }
            }
        };
        return errorListener;
    }

    private static Response.Listener<String> createResponseListener(final Context context){
        Response.Listener<String> dataResponse=new Response.Listener<String>() {
            @Override public void onResponse(String response) {
                try{
                    // The reply is a single object, not a list, so a plain TypeToken of
                    // ResultadoBusca is enough.
                    Type type = new TypeToken<ResultadoBusca>(){}.getType();
                    ResultadoBusca re= new Gson().fromJson(response.toString(),type);
                    // The result is wrapped as the single element of the payload list that
                    // notifyEventWithListAndClass takes.
                    List<Object> lista=new ArrayList<>();
                    lista.add(re);
                    MessageBus.getInstance().notifyEventWithListAndClass(AppEvent.volley_artistas_musicas_filtro, lista, context.getClass());
                }catch(Exception e){
                    // A malformed reply lands here: Gson's parse exception leads to the generic
                    // error event, without a toast.
                    MessageBus.getInstance().notifyEventWithClass(AppEvent.volley_on_error_response, context.getClass());
                    log.error(e.getMessage(), e);
                }
            }
        };
        return dataResponse;
    }

    public static String getBuscaUrl() {
        return ControlaVolley.getInstance().getBaseUrl() + "busca/getArtistasMusicas";
    }
    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }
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
        // Always yields success with the UTF-8 decoded text, so JSON problems are caught by the
        // success listener rather than the error listener.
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
