/*
 * Sends a TokenLog to the server's log/logEvento endpoint as a JSON POST and does nothing with the
 * outcome except log failures. The constructor fixes the URL and both listeners before the fields
 * are set. Volley then calls getBody and getBodyContentType to build the request and
 * parseNetworkResponse to decode the reply. No event or result ever reaches the caller.
 */
package com.gardetix.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.gardetix.modelo.token.TokenLog;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class LogVolley extends StringRequest {

    protected static final Logger log = Logger.getLogger(LogVolley.class);
    private TokenLog tokenLog;
    private Context context;

    public LogVolley(TokenLog tokenLog, Context context) {
        // The listeners come from static factories because arguments passed to super cannot refer
        // to the instance being built; the URL is taken from the base URL as it stands at
        // construction time.
        super(Method.POST, getLogUrl(), responseListener(), errorListener());

        this.tokenLog = tokenLog;
        this.context = context;
    }

    private static Response.ErrorListener errorListener() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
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

    public static String getLogUrl() {
        // No separator is inserted, so the base URL must already end in a slash: a base of
        // ".../api/" gives ".../api/log/logEvento".
        return ControlaVolley.getInstance().getBaseUrl() + "log/logEvento";
    }

    @Override
    public byte[] getBody() {
        try {
            // Serialization runs when Volley asks for the body, so the TokenLog's state at send
            // time is what goes out, not its state at construction.
            String requestBody = new Gson().toJson(tokenLog);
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
            // Decodes as UTF-8 whatever charset the response headers declare; a null response
            // becomes an empty string.
            parsed = response != null ? new String(response.data, "UTF-8") : "";
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
            parsed = "";
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
