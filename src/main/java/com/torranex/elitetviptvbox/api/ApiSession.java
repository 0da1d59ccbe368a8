/*
 * Keeps one licence exchange in static fields, so each new exchange overwrites the last.
 */
package com.torranex.elitetviptvbox.api;

import org.json.JSONObject;

/** The licence server's last answer and the random id sent with the request. */
public class ApiSession {
    public static JSONObject response;
    public static String randomId;
}
