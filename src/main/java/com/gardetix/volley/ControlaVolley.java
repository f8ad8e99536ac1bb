/*
 * Builds each kind of request, gives it a retry policy and adds it to one request queue shared by
 * the whole process. Callers reach it through getInstance. Most enqueue methods first check that
 * the token carries content; each then constructs the matching request class, creates the queue
 * from the given context if none exists yet, and adds the request. Results never come back from
 * these methods, because the request classes publish them on the message bus. getBaseUrl supplies
 * the server address for every request URL, taken from a system property when one is set.
 */
package com.gardetix.volley;

import android.app.Activity;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.token.TokenAssinatura;
import com.gardetix.modelo.token.TokenFiltro;
import com.gardetix.modelo.token.TokenLog;
import com.gardetix.modelo.token.TokenLogger;
import com.gardetix.modelo.volley.Usuario;

import app.cifras.AppEvent;
import app.cifras.CifrasSearchType;

import org.apache.log4j.Logger;

public class ControlaVolley {
    protected static final Logger log = Logger.getLogger(ControlaVolley.class);

    /**
     * Created on the first getInstance call. All fields are static, so every method works on
     * shared class state rather than on this instance.
     */
    private static ControlaVolley instance=null;
    /**
     * Shared by all enqueue methods and built from whichever context reaches it first; later
     * contexts do not replace it.
     */
    private static RequestQueue requestQueue;


    // system property with the address of a local server (README: stubs/server), e.g. http://127.0.0.1:8080/
    public static final String SERVIDOR = "cifras.servidor";

    /**
     * Combined with porta only when the system property named by SERVIDOR is unset.
     */
    private static String ip="203.0.113.10";
    private static String porta="8080";

    /**
     * Initial timeout in milliseconds for each attempt.
     */
    private static int socketTimeout = 10000;

    /** A new policy for each request, since a policy counts its own retries. */
    private static DefaultRetryPolicy retryPolicy() {
        // Allows one retry with a backoff multiplier of 1. Volley grows the timeout by its own
        // size times the multiplier, so the first attempt waits 10000 ms and the retry 20000 ms,
        // about 30 seconds in all.
        return new DefaultRetryPolicy(socketTimeout, 1, 1);
    }

    /**
     * Creates the single instance lazily on the first call.
     */
    public static ControlaVolley getInstance() {
        if (instance == null) instance = new ControlaVolley();
        return instance;
    }

    /**
     * The filter accepts every request, so all pending requests in the shared queue are cancelled
     * and Volley delivers no listener callbacks for them. Nothing happens if no request was ever
     * enqueued.
     */
    public void cancelAllRequests() {
        if (requestQueue != null) {
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    /**
     * This method has no content check. A failure while building or queuing publishes the generic
     * error event tagged with the context's class.
     */
    public void enqueueLogin(Usuario usuario,Context context) {
        try {
            Request<String> request = new LoginVolley(usuario,context);
            if (requestQueue==null){
                requestQueue = Volley.newRequestQueue(context);
            }
            request.setRetryPolicy(retryPolicy());
            requestQueue.add(request);
        }catch(Exception e){
            MessageBus.getInstance().notifyEventWithClass(AppEvent.volley_on_error_response, context.getClass());
            log.error(e.getMessage(), e);
        }
    }

    public void enqueueAssinatura(TokenAssinatura tokenAssinatura, Context context) {
        try {
            // A missing subscription returns silently, with no event. A null token throws here and
            // is caught, which publishes erro_log_assinatura without a class.
            if (tokenAssinatura.getAssinatura()==null){
                return;
            }
            Request<String> request = new AssinaturaVolley(tokenAssinatura,context);
            if (requestQueue==null){
                requestQueue = Volley.newRequestQueue(context);
            }
            request.setRetryPolicy(retryPolicy());
            requestQueue.add(request);
        }catch(Exception e){
            MessageBus.getInstance().notifyEvent(AppEvent.erro_log_assinatura);
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Failures here and in enqueueLogger are only logged, with no bus event.
     */
    public void enqueueLog(TokenLog tokenLog, Context context) {
        try {
            if (tokenLog.getLog()==null){
                return;
            }
            Request<String> request = new LogVolley(tokenLog,context);
            if (requestQueue==null){
                requestQueue = Volley.newRequestQueue(context);
            }
            request.setRetryPolicy(retryPolicy());
            requestQueue.add(request);
        }catch(Exception e){
            log.error(e.getMessage(), e);
        }
    }

    public void enqueueLogger(TokenLogger tokenLogger, Context context) {
        try {
            if (tokenLogger.getLogger()==null){
                return;
            }
            Request<String> request = new LoggerVolley(tokenLogger,context);
            if (requestQueue==null){
                requestQueue = Volley.newRequestQueue(context);
            }
            request.setRetryPolicy(retryPolicy());
            requestQueue.add(request);
        }catch(Exception e){
            log.error(e.getMessage(), e);
        }
    }

    public void enqueueMusica(TokenFiltro tokenFiltro, Activity activity) {
        try {
            // A null filter returns without any event, so the caller is not notified. A null
            // tokenFiltro instead throws, is caught, and publishes volley_on_error_response.
            if (tokenFiltro.getFiltro()==null){
                return;
            }
            Request<String> request = new MusicaVolley(tokenFiltro,activity);
            if (requestQueue==null){
                requestQueue = Volley.newRequestQueue(activity);
            }
            request.setRetryPolicy(retryPolicy());
            requestQueue.add(request);
        }catch(Exception e){
            // This method and the other filter-based ones publish the error without a class,
            // whereas the request listeners tag their events with the context class.
            MessageBus.getInstance().notifyEvent(AppEvent.volley_on_error_response);
            log.error(e.getMessage(), e);
        }
    }

    public void enqueueArtistas(TokenFiltro tokenFiltro, Activity activity) {
        try {
            if (tokenFiltro.getFiltro()==null){
                return;
            }
            Request<String> request = new ArtistaVolley(tokenFiltro,activity);
            if (requestQueue==null){
                requestQueue = Volley.newRequestQueue(activity);
            }
            request.setRetryPolicy(retryPolicy());
            requestQueue.add(request);
        }catch(Exception e){
            MessageBus.getInstance().notifyEvent(AppEvent.volley_on_error_response);
            log.error(e.getMessage(), e);
        }
    }

    public void enqueueBusca(TokenFiltro tokenFiltro, Activity activity) {
        try {
            if (tokenFiltro.getFiltro()==null){
                return;
            }
            Request<String> request = new BuscaVolley(tokenFiltro,activity);
            if (requestQueue==null){
                requestQueue = Volley.newRequestQueue(activity);
            }
            request.setRetryPolicy(retryPolicy());
            requestQueue.add(request);
        }catch(Exception e){
            MessageBus.getInstance().notifyEvent(AppEvent.volley_on_error_response);
            log.error(e.getMessage(), e);
        }
    }

    public void enqueueCifrasByMusica(TokenFiltro tokenFiltro, Activity activity) {
        try {
            if (tokenFiltro.getFiltro()==null){
                return;
            }
            // The search kind fixes both the endpoint and the success event inside CifraVolley.
            Request<String> request = new CifraVolley(tokenFiltro,CifrasSearchType.CifrasByMusica,activity);
            if (requestQueue==null){
                requestQueue = Volley.newRequestQueue(activity);
            }
            request.setRetryPolicy(retryPolicy());
            requestQueue.add(request);
        }catch(Exception e){
            MessageBus.getInstance().notifyEvent(AppEvent.volley_on_error_response);
            log.error(e.getMessage(), e);
        }
    }

    public void enqueueCifrasByArtista(TokenFiltro tokenFiltro, Context context) {
        try {
            if (tokenFiltro.getFiltro()==null){
                return;
            }
            Request<String> request = new CifraVolley(tokenFiltro,CifrasSearchType.CifrasByArtista,context);
            if (requestQueue==null){
                requestQueue = Volley.newRequestQueue(context);
            }
            request.setRetryPolicy(retryPolicy());
            requestQueue.add(request);
        }catch(Exception e){
            MessageBus.getInstance().notifyEvent(AppEvent.volley_on_error_response);
            log.error(e.getMessage(), e);
        }
    }

    public void enqueueCifrasByNomeArtista(TokenFiltro tokenFiltro, Context context) {
        try {
            if (tokenFiltro.getFiltro()==null){
                return;
            }
            Request<String> request = new CifraVolley(tokenFiltro,CifrasSearchType.CifrasByNomeArtista,context);
            if (requestQueue==null){
                requestQueue = Volley.newRequestQueue(context);
            }
            request.setRetryPolicy(retryPolicy());
            requestQueue.add(request);
        }catch(Exception e){
            MessageBus.getInstance().notifyEvent(AppEvent.volley_on_error_response);
            log.error(e.getMessage(), e);
        }
    }

    public String getBaseUrl() {
        return System.getProperty(SERVIDOR, "http://" + ip + ":" + porta + "/");
    }

    public String getBaseDownloadUrl(String link) {
        return System.getProperty(SERVIDOR) == null ? link : getBaseUrl() + "base/main.obb";
    }

}
