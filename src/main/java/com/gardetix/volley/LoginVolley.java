/*
 * Authenticates a Usuario against login/auth and turns the reply into MessageBus events tagged
 * with the runtime class of the context given to the constructor. Volley calls getBody to send the
 * user as JSON, then parseNetworkResponse to decode the reply, then one of the two listeners built
 * in the constructor. Those listeners use the context for toasts and string resources, so it must
 * be able to supply both. A decoding failure in parseNetworkResponse is sent to the error listener
 * rather than being turned into an empty success.
 */
package com.gardetix.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.gardetix.modelo.token.TokenUsuario;
import com.gardetix.modelo.volley.Usuario;
import com.gardetix.modelo.MessageBus;
import com.cydetro.R;
import com.google.gson.Gson;

import app.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import app.cifras.AppEvent;

/**
 * POSTs the Usuario as JSON and reports the result through MessageBus. It sends
 * usuario_autenticado with the token, usuario_nao_autenticado on a 401, and
 * volley_on_error_response otherwise.
 */
public class LoginVolley extends StringRequest {

    protected static final Logger log = Logger.getLogger(LoginVolley.class);
    private Usuario usuario;
    private Context context;

    public LoginVolley(Usuario usuario, Context context) {
        super(Method.POST, getLoginUrl(), responseListener(context), errorListener(context));

        this.usuario = usuario;
        // Each request's listeners keep the context passed here for toasts and event class tags.
        this.context = context;
    }

    private static Response.ErrorListener errorListener(final Context context) {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    NetworkResponse networkResponse = error.networkResponse;
                    // Errors raised without an HTTP reply have a null networkResponse, so they
                    // take the else branch and show the connection toast.
                    if (networkResponse != null && networkResponse.statusCode == 401) {
                        log.error(error.getMessage(), error);
                        // A 401 shows no toast and sends only usuario_nao_autenticado.
                        MessageBus.getInstance().notifyEventWithClass(AppEvent.usuario_nao_autenticado, context.getClass());
                    } else {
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
                    // An empty body, which parseNetworkResponse produces for a null response,
                    // makes Gson return null, so the error event is sent instead of
                    // usuario_autenticado. Malformed JSON throws and is caught below.
                    TokenUsuario tokenUsuario = gson.fromJson(response.toString(), TokenUsuario.class);

                    if (tokenUsuario == null) {
                        MessageBus.getInstance().notifyEventWithClass(AppEvent.volley_on_error_response, context.getClass());
                    } else {
                        // The token travels as the single element of the list attached to the
                        // event.
                        List<Object> retornos = new ArrayList<>();
                        retornos.add(tokenUsuario);

                        MessageBus.getInstance().notifyEventWithListAndClass(AppEvent.usuario_autenticado, retornos, context.getClass());
                    }
                } catch (Exception ex) {
                    MessageBus.getInstance().notifyEventWithClass(AppEvent.volley_on_error_response, context.getClass());
                    log.error(ex.getMessage(), ex);
                }
            }
        };
        return responseListener;
    }

    public static String getLoginUrl() {
        return ControlaVolley.getInstance().getBaseUrl() +  "login/auth";
    }

    @Override
    public byte[] getBody() {
        try {
            // Runs at send time. Any exception is caught, so a failure gives a null body instead
            // of an exception thrown out of Volley's send path.
            String requestBody = new Gson().toJson(usuario);
            return requestBody == null ? null : requestBody.getBytes("utf-8");
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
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
            if (response != null) {
                parsed = new String(response.data, "UTF-8");
            } else {
                parsed = "";
            }
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
            // The ServerError wraps this same response, so errorListener still branches on its
            // status code, 401 or otherwise.
            return Response.error(new ServerError(response));
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
