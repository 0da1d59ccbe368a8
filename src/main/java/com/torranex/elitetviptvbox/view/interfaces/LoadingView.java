/*
 * Callbacks a login screen implements: progress shown and hidden, error and connection messages,
 * and the provider's login answer with its tag.
 */
package com.torranex.elitetviptvbox.view.interfaces;

import com.torranex.elitetviptvbox.model.callback.LoginResponse;

/** A screen that waits for the provider's answer to a login. */
public interface LoadingView {
    void showProgress();

    void hideProgress();

    void showErrorMessage(String message);

    void onConnectionError(int requestType);

    void onLoginResponse(LoginResponse loginResponse, String tag);

    void onAccountError(String message);
}
