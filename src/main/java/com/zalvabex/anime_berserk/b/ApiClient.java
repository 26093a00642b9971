/*
 * Fetches a URL with a Volley GET and hands the outcome to one ApiCallback: either a trimmed body
 * that parses as a JSON object or array, or an error code string with hasError true. Each fetch
 * builds a request and adds it to a shared static queue. The response or error listener later
 * writes the static lastResult and then calls back. The error codes are the keys ErrorMessages
 * turns into display text. logChunked prints long text in 4000-character pieces, and only when the
 * show_log string resource is "true".
 */
package com.zalvabex.anime_berserk.b;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zalvabex.anime_berserk.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    String logTag = "ApiResponce", errorText = "";
    static RequestQueue requestQueue;
    boolean hasError;
    /**
     * Static, so every instance and listener writes the same last body or error code.
     */
    static String lastResult = null;
    private Context context;
    private ApiCallback listener = null;

    /**
     * A null listener is allowed; results are then only logged.
     */
    public ApiClient(ApiCallback listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void fetch(String url) {
        logChunked(logTag, "Web Api Url:\n" + url);
        StringRequest stringRequest = new StringRequest(StringRequest.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Line breaks are removed before the prefix is cut, so the cut counts only visible
                // characters. A body of three characters or fewer leaves nothing, a parse error.
                lastResult = response.replace("\r", "").replace("\n", "");
                // drop the first three characters of the response
                lastResult = lastResult.length() > 3 ? lastResult.substring(3) : "";
                // Reset on every success, since the shared field may still hold true from an
                // earlier failure.
                hasError = false;
                // For example, a body of "xyz[1,2]" becomes "[1,2]", which parses as an array and
                // is passed on unchanged.
                if (!isValidJson(lastResult)) {
                    hasError = true;
                    lastResult = "PARSE_ERROR";
                }
                // The listener sees the result before the logging below. On PARSE_ERROR neither
                // branch below matches, so nothing is pretty-printed.
                if (listener != null) {
                    listener.onResult(lastResult, hasError);
                }
                JSONObject jsonResponse;
                JSONArray jsonArrayResponse;
                try {
                    // The parser is picked by the first character, and toString(4) indents by four
                    // spaces for the log.
                    if (lastResult.startsWith("[")) {
                        jsonArrayResponse = new JSONArray(lastResult);
                        logChunked(logTag, jsonArrayResponse.toString(4));
                    } else if (lastResult.startsWith("{")) {
                        jsonResponse = new JSONObject(lastResult);
                        logChunked(logTag, jsonResponse.toString(4));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The checks run in order. In Volley, NoConnectionError is a subclass of
                // NetworkError, so it has to be tested before NetworkError to keep its own code.
                hasError = true;
                if (volleyError instanceof TimeoutError) {
                    lastResult = "TIME_OUT_ERROR";
                    Log.e(logTag, "TIME_OUT_ERROR");
                } else if (volleyError instanceof NoConnectionError) {
                    lastResult = "NO_CONNECTION_ERROR";
                    Log.e(logTag, "NO_CONNECTION_ERROR");
                } else if (volleyError instanceof AuthFailureError) {
                    lastResult = "AUTH_FAILURE_ERROR";
                    Log.e(logTag, "AUTH_FAILURE_ERROR");
                } else if (volleyError instanceof ServerError) {
                    lastResult = "SERVER_ERROR";
                    Log.e(logTag, "SERVER_ERROR");
                } else if (volleyError instanceof NetworkError) {
                    lastResult = "NETWORK_ERROR";
                    Log.e(logTag, "NETWORK_ERROR");
                } else if (volleyError instanceof ParseError) {
                    lastResult = "PARSE_ERROR";
                    Log.e(logTag, "PARSE_ERROR");
                } else {
                    // Unlike the other branches, this one writes no log entry.
                    lastResult = "SOMETHING_WRONG";
                }
                if (listener != null) {
                    listener.onResult(lastResult, hasError);
                }
            }
        });

        // A 15-second timeout, zero retries and a backoff multiplier of 1 mean a slow server
        // yields one TIME_OUT_ERROR after 15 s instead of repeated attempts.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        // One queue, made on the first fetch, serves every fetch.
        if (requestQueue == null) {
            // The application context keeps the long-lived static queue from holding an Activity.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        requestQueue.add(stringRequest);
    }

    /**
     * Recurses on the remainder. For example, a 9000-character string logs characters 0–4000, then
     * 4000–8000, then the last 1000.
     */
    public void logChunked(String TAG, String str) {
        // The resource is read again on every call, including each recursive step.
        if (context.getString(R.string.show_log).equals("true")) {
            if (str.length() > 4000) {
                Log.e(TAG, str.substring(0, 4000));
                logChunked(TAG, str.substring(4000));
            } else {
                Log.e(TAG, str);
            }
        }
    }


    /**
     * Tries an object first, then an array; valid is true only if one of them parses.
     */
    public boolean isValidJson(String json) {
        boolean valid = false;
        try {
            new JSONObject(json);
            valid = true;
        } catch (JSONException ex) {
            try {
                new JSONArray(json);
                valid = true;
            } catch (JSONException ex1) {
            }
        }
        return valid;
    }
}
