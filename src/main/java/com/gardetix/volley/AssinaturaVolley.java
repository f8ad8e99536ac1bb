/*
 * Posts a subscription token as JSON to the subscription log endpoint and reports only success or
 * failure on the message bus; the reply body is never read. Its listeners take no arguments.
 * Instead they read the context from a static field that the constructor sets after the listeners
 * are built.
 */
package com.gardetix.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.token.TokenAssinatura;
import com.google.gson.Gson;

import app.cifras.AppEvent;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class AssinaturaVolley extends StringRequest {
    protected static final Logger log = Logger.getLogger(AssinaturaVolley.class);

    private TokenAssinatura tokenAssinatura;
    /**
     * Static, so all instances share it: each constructor overwrites it, and a listener that fires
     * later uses the context of the most recently constructed request.
     */
    private static Context context;

    public AssinaturaVolley(TokenAssinatura tokenAssinatura, Context context) {
        super(Method.POST, getAssinaturaLogUrl(), createResponseListener(), createErrorListener());
        this.tokenAssinatura = tokenAssinatura;
        this.context=context;
    }

    private static Response.ErrorListener createErrorListener() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError volleyError) {
                try{
                    // Any failure publishes erro_log_assinatura, whatever its status code. If
                    // publishing throws, for example because a null context was passed, the
                    // exception is only logged.
                    MessageBus.getInstance().notifyEventWithClass(AppEvent.erro_log_assinatura, context.getClass());
                }catch(Exception e){
                    log.error(e.getMessage(), e);
                }
            }
        };
        return errorListener;
    }

    private static Response.Listener<String> createResponseListener(){
        Response.Listener<String> dataResponse=new Response.Listener<String>() {
            // The reply text is ignored; reaching this listener is enough to publish
            // assinatura_logada.
            @Override public void onResponse(String response) {
                try{
                    MessageBus.getInstance().notifyEventWithClass(AppEvent.assinatura_logada, context.getClass());
                }catch(Exception e){
                    log.error(e.getMessage(), e);
                }
            }
        };
        return dataResponse;
    }

    /**
     * Resolved once, in the constructor, from the base URL in effect at that moment.
     */
    public static String getAssinaturaLogUrl() {
        return ControlaVolley.getInstance().getBaseUrl() + "assinatura/log";
    }
    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }
    /**
     * Serializes the token with Gson into UTF-8 JSON; on an encoding failure it logs and returns
     * null.
     */
    @Override
    public byte[] getBody() {
        try {
            String json=new Gson().toJson(tokenAssinatura);
            return json == null ? null : json.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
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
