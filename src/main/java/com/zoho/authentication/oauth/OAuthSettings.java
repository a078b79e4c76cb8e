/*
 * Immutable provider-level OAuth configuration, built through OAuthSettingsBuilder. The builder's
 * constructor takes name, endpoint URL, token URL and client ID, its chained setters add the rest,
 * and build() copies them into final fields. OAuthImpl reads the client ID and token URL from an
 * instance it gets from OAuthUtil's cache by pid. No value is checked, so nulls or empty strings
 * reach callers unchanged. The two booleans are false unless their setters are called, and the
 * customProperties map is kept as passed, not copied.
 */
package com.zoho.authentication.oauth;

import java.util.Map;

public class OAuthSettings {
    private final String name;
    private final String endpointURL;
    private final String tokenURL;
    private final String clientID;
    private final String logoutURL;
    private final String revokeTokenURL;
    private final String errorURL;
    /**
     * Set only through the deprecated builder setter of the same name and read back through
     * isGetRefreshToken.
     */
    private final boolean getRefreshToken;
    private final boolean isEnabled;
    private final Map<String, String> customProperties;

    private OAuthSettings(OAuthSettingsBuilder builder) {
        this.name = builder.name;
        this.endpointURL = builder.endpointURL;
        this.tokenURL = builder.tokenURL;
        this.clientID = builder.clientID;
        this.logoutURL = builder.logoutURL;
        this.revokeTokenURL = builder.revokeTokenURL;
        this.errorURL = builder.errorURL;
        this.getRefreshToken = builder.getRefreshToken;
        this.isEnabled = builder.isEnabled;
        this.customProperties = builder.customProperties;
    }

    public String getName() {
        return name;
    }

    public String getEndpointURL() {
        return endpointURL;
    }

    public String getTokenURL() {
        return tokenURL;
    }

    public String getClientID() {
        return clientID;
    }

    public String getLogoutURL() {
        return logoutURL;
    }

    public String getRevokeTokenURL() {
        return revokeTokenURL;
    }

    public String getErrorURL() {
        return errorURL;
    }

    public boolean isGetRefreshToken() {
        return getRefreshToken;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public Map<String, String> getCustomProperties() {
        return customProperties;
    }

    /**
     * Required values are final and fixed once in the constructor; unlike OAuthFeatureBuilder,
     * none is checked for null or empty.
     */
    public static class OAuthSettingsBuilder {
        private final String name; // required
        private final String endpointURL; // required
        private final String tokenURL; // required
        private final String clientID; // required
        private String logoutURL; // optional
        private String revokeTokenURL; // optional
        private String errorURL; // optional
        private boolean getRefreshToken; // optional // default false
        private boolean isEnabled;
        private Map<String, String> customProperties;

        public OAuthSettingsBuilder(String name, String endpointURL, String tokenURL, String clientID) {
            this.name = name;
            this.endpointURL = endpointURL;
            this.tokenURL = tokenURL;
            this.clientID = clientID;
        }

        /**
         * Deprecated setters still store their value, and the built settings still return it.
         */
        @Deprecated
        public OAuthSettingsBuilder logoutURL(String logoutURL) {
            this.logoutURL = logoutURL;
            return this;
        }

        public OAuthSettingsBuilder revokeTokenURL(String revokeTokenURL) {
            this.revokeTokenURL = revokeTokenURL;
            return this;
        }

        @Deprecated
        public OAuthSettingsBuilder errorURL(String errorURL) {
            this.errorURL = errorURL;
            return this;
        }

        @Deprecated
        public OAuthSettingsBuilder getRefreshToken(boolean getRefreshToken) {
            this.getRefreshToken = getRefreshToken;
            return this;
        }

        @Deprecated
        public OAuthSettingsBuilder isEnabled(boolean isEnabled) {
            this.isEnabled = isEnabled;
            return this;
        }

        public OAuthSettingsBuilder customProperties(Map<String, String> customProperties) {
            this.customProperties = customProperties;
            return this;
        }

        /**
         * Each call makes a new OAuthSettings from the builder's current values, and settings
         * built from one builder share the same customProperties map.
         */
        public OAuthSettings build() {
            return new OAuthSettings(this);
        }
    }
}
