/*
 * Posts a TokenLogger as JSON to logger/loggerEvento, logs any failure and discards the reply. The
 * URL and listeners are fixed when the request is built, getBody serializes the token with a fixed
 * date pattern at send time, and parseNetworkResponse decodes the reply as UTF-8. The context is
 * held in a static field, so it is shared by every instance.
 */
package com.gardetix.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.gardetix.modelo.token.TokenLogger;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class LoggerVolley extends StringRequest {

    protected static final Logger log = Logger.getLogger(LoggerVolley.class);
    private TokenLogger tokenLogger;
    /**
     * Static, so constructing any LoggerVolley replaces the value that all existing instances see.
     */
    private static Context context;

    public LoggerVolley(TokenLogger tokenLogger, Context context) {
        super(Method.POST, getLoggerUrl(), responseListener(), errorListener());

        this.tokenLogger = tokenLogger;
        LoggerVolley.context = context;
    }

    private static Response.ErrorListener errorListener() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failure is only logged; no event or toast is produced, so the caller gets no
                // signal.
                log.error(error.getMessage(), error);
            }
        };
        return errorListener;
    }

    private static Response.Listener<String> responseListener() {
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // the server's answer is ignored
            }
        };
        return responseListener;
    }

    public static String getLoggerUrl() {
        return ControlaVolley.getInstance().getBaseUrl() + "logger/loggerEvento";
    }

    @Override
    public byte[] getBody() {
        try {
            // Date fields use this pattern: a time of day 14:05:09.007 is written as
            // "T14:05:09.007Z". The quoted T and Z are output as literal characters, not pattern
            // letters. All other fields use Gson defaults.
            String requestBody = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create()
                    .toJson(tokenLogger);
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
            // Ignores any charset in the headers; a null response yields an empty string, which
            // the response listener discards anyway.
            parsed = response != null ? new String(response.data, "UTF-8") : "";
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
            parsed = "";
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
