/*
 * Callback pair for one RequestManager.execute call; only one of the two runs per request.
 */
package com.torranex.elitetviptvbox.api;

/** Receives the licence server's answer to a RequestManager request, on the main thread. */
public interface ResponseListener<T> {
    void onServerResponse(T response, int requestId, boolean status);

    void onRequestError(String message);
}
