/*
 * Gson target for the provider's JSON: SerializedName maps the snake_case keys onto these fields,
 * and keys with no matching field are skipped. Fields that Gson doesn't find keep their defaults,
 * null for objects and 0 for auth, so callers must check getUserInfo and getServerInfo for null
 * before using them.
 */
package com.torranex.elitetviptvbox.model.callback;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The provider's answer to player_api.php with a username and password. */
public class LoginResponse {
    @SerializedName("user_info")
    private UserInfo userInfo;
    @SerializedName("server_info")
    private ServerInfo serverInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public static class UserInfo {
        /**
         * Read as an int; Gson also accepts a quoted number here, but any other text makes
         * fromJson throw, which LoginController turns into a null response.
         */
        private int auth;
        private String status, username, password;
        /**
         * The remaining account values stay as the provider's raw strings; nothing here parses
         * them into numbers or dates.
         */
        @SerializedName("exp_date")
        private String expDate;
        @SerializedName("is_trial")
        private String isTrial;
        @SerializedName("active_cons")
        private String activeCons;
        @SerializedName("created_at")
        private String createdAt;
        @SerializedName("max_connections")
        private String maxConnections;
        @SerializedName("allowed_output_formats")
        private List<String> allowedOutputFormats;

        public int getAuth() {
            return auth;
        }

        public String getStatus() {
            return status;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public String getExpDate() {
            return expDate;
        }

        public String getIsTrial() {
            return isTrial;
        }

        public String getActiveCons() {
            return activeCons;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getMaxConnections() {
            return maxConnections;
        }

        public List<String> getAllowedOutputFormats() {
            return allowedOutputFormats;
        }
    }

    public static class ServerInfo {
        /**
         * Both stay as text; a port that the JSON sends as a number is still read into the String.
         */
        private String url, port;

        public String getUrl() {
            return url;
        }

        public String getPort() {
            return port;
        }
    }
}
