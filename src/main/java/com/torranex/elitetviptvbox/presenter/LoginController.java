/*
 * Runs a provider login: builds a GET address to player_api.php from the saved server address,
 * fetches it on a background thread and reports to the LoadingView on the main thread. Connection
 * failures go to onConnectionError, 401 and 403 go to onAccountError with the body text, and every
 * other answer is parsed with Gson and passed to onLoginResponse. DeviceIdentity.setServerUrl must
 * have run first, because an empty saved address leaves the host blank.
 */
package com.torranex.elitetviptvbox.presenter;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.torranex.elitetviptvbox.api.DeviceIdentity;
import com.torranex.elitetviptvbox.api.RequestManager;
import com.torranex.elitetviptvbox.model.callback.LoginResponse;
import com.torranex.elitetviptvbox.view.interfaces.LoadingView;

import java.net.HttpURLConnection;
import java.net.URL;

/** Asks the provider at DeviceIdentity.getServerUrl for an account and answers the view. */
public class LoginController {
    private final LoadingView view;
    private final Context context;

    public LoginController(LoadingView view, Context context) {
        this.view = view;
        this.context = context;
    }

    /** The provider's base address; a bare host:port gets http://. */
    private static String providerBase(String serverUrl) {
        return serverUrl.startsWith("http://") || serverUrl.startsWith("https://") ? serverUrl : "http://" + serverUrl;
    }

    public void validateLogin(final String username, final String password) {
        // Uri.Builder percent-encodes the username and password, so characters such as & or spaces
        // can't break the query.
        final String address = Uri.parse(providerBase(DeviceIdentity.getServerUrl(context))).buildUpon()
                .appendPath("player_api.php")
                .appendQueryParameter("username", username)
                .appendQueryParameter("password", password).build().toString();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                String body;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // getResponseCode sends the request; since no method is set, it is a GET.
                    code = connection.getResponseCode();
                    // Same split as RequestManager: codes of 400 and up are read from the error
                    // stream, so their body can still be shown.
                    body = RequestManager.readAll(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                    connection.disconnect();
                } catch (Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            view.onConnectionError(0);
                        }
                    });
                    return;
                }
                // Copied into final locals for the inner Runnable, because code and body are
                // assigned inside the try.
                final int status = code;
                final String answer = body;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (status == 401 || status == 403) {
                            // The body may be empty when there is no error stream, which gives an
                            // empty message.
                            view.onAccountError(answer.trim());
                            return;
                        }
                        LoginResponse response;
                        try {
                            // Gson returns null for an empty body and throws a RuntimeException
                            // subclass for malformed JSON; both end as a null response.
                            response = new Gson().fromJson(answer, LoginResponse.class);
                        } catch (RuntimeException e) {
                            response = null;
                        }
                        // Other 4xx and 5xx answers also reach this line, so the view can receive
                        // a null or partly filled response.
                        view.onLoginResponse(response, "validateLogin");
                    }
                });
            }
        }).start();
    }
}
