/*
 * Sends one form-encoded POST and returns the body as text. Every failure, whether a non-200
 * status or any exception, ends up as "", so callers cannot tell an error from an empty answer.
 */
package com.lib.customtools;

import android.content.Context;

import com.lib.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpTools {
    private static final String Tag = "HttpTools";

    /**
     * POSTs the values form-encoded to url and returns the answer's body; "" when the call fails.
     */
    public static String get_https_post_response(Context context, String url, Map<String, String> values) {
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> e : values.entrySet()) {
                // An ampersand goes between pairs, and a null value is sent as an empty one.
                if (form.length() != 0) form.append('&');
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Times are in milliseconds: 10 s to connect and 20 s to wait for data.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The body is not read for any status other than 200.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return "";
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The body is read in 4096-byte chunks until end of stream and decoded once at the
                // end, so multi-byte characters split across chunks stay intact.
                for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            // The log gives the address but not the form, which holds the login and password hash.
            Logger.e(Tag, "POST " + url + " failed", e, false);
            return "";
        }
    }
}
