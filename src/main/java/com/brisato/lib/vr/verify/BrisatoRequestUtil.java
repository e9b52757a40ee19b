/*
 * Checks for an active connection and issues HTTP GET requests whose query string is built from a
 * map. It returns the connected HttpURLConnection to the caller; read2String turns a response
 * stream into UTF-8 text and closes it.
 */
package com.brisato.lib.vr.verify;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/** Network state and plain HTTP GET. */
public class BrisatoRequestUtil {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, which counts as unavailable.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Opens and connects a GET request; params go into the query string. Either map may be null. */
    public static HttpURLConnection sendGetRequest(String url, Map<String, String> params,
                                                   Map<String, String> headers) throws IOException {
        StringBuilder sb = new StringBuilder(url);
        if (params != null) {
            // A url that already has a query is extended with &. For example, "a?x=1" with {y: 2}
            // becomes "a?x=1&y=2", and "a" with {x: 1, y: 2} becomes "a?x=1&y=2".
            char sep = url.indexOf('?') < 0 ? '?' : '&';
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Form-encodes keys and values as UTF-8, so a space becomes + and & becomes %26.
                sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                sep = '&';
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
        conn.setRequestMethod("GET");
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        // connect opens the connection before returning; reading the response and disconnecting
        // are left to the caller.
        conn.connect();
        return conn;
    }

    /** Reads the stream to its end as UTF-8 and closes it. */
    public static String read2String(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // read returns -1 at the end of the stream; the > 0 test also stops on a zero-byte
            // read.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
