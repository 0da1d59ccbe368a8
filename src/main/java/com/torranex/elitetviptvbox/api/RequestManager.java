/*
 * Sends a form POST to the licence server on a new background thread and hands the body back on
 * the main thread through a ResponseListener. Callers fill the static params list, built with
 * createParam, before calling execute. execute takes the list reference at call time, so
 * reassigning params afterwards doesn't change a request that has already started. readAll is
 * shared with LoginController for reading answer bodies.
 */
package com.torranex.elitetviptvbox.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.TeamCloud.CloudTvBox.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

/** Posts the params, form-encoded, to the licence server named by the licence_server_url setting. */
public class RequestManager {
    public static RequestManager instance;
    /**
     * Must be set before execute; a null list throws inside the worker thread and ends in
     * onRequestError.
     */
    public static List<Map.Entry<String, String>> params;
    private final Context context;

    public RequestManager(Context context) {
        // Keeps the application context, so the background thread holds no Activity.
        this.context = context.getApplicationContext();
    }

    public static Map.Entry<String, String> createParam(String name, String value) {
        return new AbstractMap.SimpleEntry<>(name, value);
    }

    /** Answers on the main thread: request id 1, status true on a 2xx answer. */
    public void execute(final ResponseListener<String> listener) {
        final String address = context.getString(R.string.licence_server_url);
        // The list reference is read here, on the calling thread, not later on the worker.
        final List<Map.Entry<String, String>> sent = params;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> param : sent) {
                        // '&' goes only between pairs, e.g. two params give a=1&b=2.
                        if (form.length() > 0) {
                            form.append('&');
                        }
                        // String.valueOf turns a null value into the text null instead of failing.
                        form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(form.toString().getBytes("UTF-8"));
                    out.close();
                    final int code = connection.getResponseCode();
                    // Codes of 400 and up carry their body on the error stream; getInputStream
                    // would throw for them.
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    final String body = readAll(in);
                    connection.disconnect();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // Every answer reaches onServerResponse, even a 404 or a 500; status
                            // is false outside 200-299, so a code of 302 also gives false.
                            listener.onServerResponse(body, 1, code >= 200 && code < 300);
                        }
                    });
                } catch (final Exception e) {
                    // Network, encoding and read failures all end here; a null exception message
                    // arrives as the text null.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestError(String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }).start();
    }

    /** Reads a whole answer body as UTF-8 text; an absent body is empty. */
    public static String readAll(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        // Stops when read returns -1 at the end of the stream.
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        // Closes the stream it was given, so callers mustn't read from it again.
        in.close();
        return buffer.toString("UTF-8");
    }
}
