/*
 * Reads the licence key and hash salt from string resources and keeps the provider server address
 * in a private preferences file. LoginController later reads that saved address to build its login
 * request.
 */
package com.torranex.elitetviptvbox.api;

import android.content.Context;

import com.TeamCloud.CloudTvBox.R;

/**
 * The app's licence key and hash salt (the maker's, not in this project: the settings ship empty)
 * and the provider server address that the licence server hands out.
 */
public class DeviceIdentity {
    /**
     * One preferences file that holds only the serverUrl key; setServerUrl and getServerUrl must
     * both use it.
     */
    private static final String PREFS = "deviceIdentity";

    public static String getApiKey(Context context) {
        return context.getString(R.string.api_key);
    }

    public static String getHashSalt(Context context) {
        return context.getString(R.string.hash_salt);
    }

    public static void setServerUrl(Context context, String serverUrl) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("serverUrl", serverUrl).apply();
    }

    public static String getServerUrl(Context context) {
        // Returns an empty string until setServerUrl has run at least once.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("serverUrl", "");
    }
}
