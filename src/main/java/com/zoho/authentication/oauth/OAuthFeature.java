/*
 * Holds the immutable configuration of one OAuth-backed feature: the client secret, scope,
 * resource URL, redirect URLs, user property and proxy that OAuthImpl reads for each call.
 * Instances come only from OAuthFeatureBuilder. Its constructor takes the six required values, its
 * chained setters fill the optional ones, and build() copies everything into the final fields.
 * Both the builder constructor and the private constructor reject a null or empty name, resource
 * URL, client secret, scope or feature redirect URL with IllegalArgumentException, so a built
 * feature always has all five. pid is never checked, so 0 or a negative id is accepted.
 */
package com.zoho.authentication.oauth;

import java.net.Proxy;
import java.util.Map;

public class OAuthFeature {
    private final String name; // required
    private final String description; // optional
    private final long pid; // required
    /**
     * Target of the GET that OAuthImpl.getUserDetails sends with the bearer token; it must parse
     * as a java.net.URL there, or the call fails with an I/O error (code 46).
     */
    private final String getResourceURL; // required
    /**
     * Paired with the client ID from OAuthSettings to authenticate the authorization-code token
     * request, where both go into the POST form body.
     */
    private final String clientSecret; // required
    private final String scope; // required
    /**
     * Key that must be present with a non-null value in the provider's user-details JSON,
     * otherwise getUserDetails fails with code 18.
     */
    private final String userProperty;
    private final String mappedProperty; // optional
    /**
     * Sent as the redirect URI of the authorization-code grant and parsed with URI.create before
     * the request's try block, so a malformed value escapes getToken as IllegalArgumentException
     * rather than OAuthException.
     */
    private final String featureRedirectURL; // required
    private final boolean supportsRefreshToken; // optional // default false
    private final String errorRedirectURL; // optional
    private final String logoutURL; //optional
    private final String protocol;  //optional
    private final String keyName; //optional
    private final boolean isEnabled; //optional
    /**
     * The field holds the very map handed to the builder, not a copy, so later changes the caller
     * makes to that map show through getCustomProperties.
     */
    private final Map<String, String> customProperties; //optional
    /**
     * When non-null, both the token request and the user-details connection in OAuthImpl are
     * routed through this proxy; null leaves their default connection behaviour.
     */
    private final Proxy proxy; //optional

    private OAuthFeature(OAuthFeatureBuilder builder) {
        // Same five checks as the builder constructor, keeping the non-empty guarantee on every
        // instance the builder produces.
        if(builder.name==null || builder.name.isEmpty())
            throw new IllegalArgumentException("Name cannot be null or empty");
        if(builder.getResourceURL==null || builder.getResourceURL.isEmpty())
            throw new IllegalArgumentException("Resource URL cannot be null or empty");
        if(builder.clientSecret==null || builder.clientSecret.isEmpty())
            throw new IllegalArgumentException("Client Secret cannot be null or empty");
        if(builder.scope==null || builder.scope.isEmpty())
            throw new IllegalArgumentException("Scope cannot be null or empty");
        if(builder.featureRedirectURL==null || builder.featureRedirectURL.isEmpty())
            throw new IllegalArgumentException("Feature Redirect URL cannot be null or empty");

        this.name = builder.name;
        this.description = builder.description;
        // Copied without any range check.
        this.pid = builder.pid;
        this.getResourceURL = builder.getResourceURL;
        this.clientSecret = builder.clientSecret;
        this.scope = builder.scope;
        this.userProperty = builder.userProperty;
        this.mappedProperty = builder.mappedProperty;
        this.featureRedirectURL = builder.featureRedirectURL;
        this.supportsRefreshToken = builder.supportsRefreshToken;
        this.errorRedirectURL = builder.errorRedirectURL;
        this.logoutURL = builder.logoutURL;
        this.protocol = builder.protocol;
        this.keyName = builder.keyName;
        this.isEnabled = builder.isEnabled;
        this.customProperties = builder.customProperties;
        this.proxy = builder.proxy;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public long getPid() {
        return pid;
    }

    public String getResourceURL() {
        return getResourceURL;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getScope() {
        return scope;
    }

    public String getUserProperty() {
        return userProperty;
    }

    public String getMappedProperty() {
        return mappedProperty;
    }

    public String getFeatureRedirectURL() {
        return featureRedirectURL;
    }

    public boolean isRefreshTokenSupported() {
        return supportsRefreshToken;
    }

    public String getErrorRedirectURL() {
        return errorRedirectURL;
    }

    public String getLogoutURL() {
        return logoutURL;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getKeyName() {
        return keyName;
    }

    public Map<String, String> getCustomProperties() {
        return customProperties;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public Proxy getProxy() {
        return proxy;
    }

    /**
     * Required values are final and fixed in the constructor; optional ones start as null or
     * false, and each setter returns this so calls chain, e.g. new
     * OAuthFeatureBuilder(...).proxy(p).isEnabled(true).build().
     */
    public static class OAuthFeatureBuilder{
        private final String name; // required
        private String description; // optional
        private final long pid; // required
        private final String getResourceURL; // required
        private final String clientSecret; // required
        private final String scope; // required
        private String userProperty;
        private String mappedProperty; // optional
        private final String featureRedirectURL; // required
        private boolean supportsRefreshToken; // optional // default false
        private String errorRedirectURL; // optional
        private String logoutURL; //optional
        private String protocol; //optional
        private String keyName; //optional
        private boolean isEnabled; //optional
        private Map<String, String> customProperties; //optional
        private Proxy proxy; //optional

        /**
         * Checks run in the order name, resource URL, client secret, scope, redirect URL, and the
         * first null or empty one throws, so only that value is reported.
         */
        public OAuthFeatureBuilder(String name, long pid, String getResourceURL, String clientSecret, String scope, String featureRedirectURL){
            if(name==null || name.isEmpty())
                throw new IllegalArgumentException("Name cannot be null or empty");
            if(getResourceURL==null || getResourceURL.isEmpty())
                throw new IllegalArgumentException("Resource URL cannot be null or empty");
            if(clientSecret==null || clientSecret.isEmpty())
                throw new IllegalArgumentException("Client Secret cannot be null or empty");
            if(scope==null || scope.isEmpty())
                throw new IllegalArgumentException("Scope cannot be null or empty");
            if(featureRedirectURL==null || featureRedirectURL.isEmpty())
                throw new IllegalArgumentException("Feature Redirect URL cannot be null or empty");
                this.name = name;
                this.pid = pid;
                this.getResourceURL = getResourceURL;
                this.clientSecret = clientSecret;
                this.scope = scope;
                this.featureRedirectURL = featureRedirectURL;
        }
        public OAuthFeatureBuilder description(String description){
            this.description = description; return this;
        }
        public OAuthFeatureBuilder userProperty(String userProperty){
            this.userProperty = userProperty; return this;
        }
        public OAuthFeatureBuilder mappedProperty(String mappedProperty){
            this.mappedProperty = mappedProperty; return this;
        }
        public OAuthFeatureBuilder isRefreshTokenSupported(boolean supportsRefreshToken){
            this.supportsRefreshToken = supportsRefreshToken; return this;
        }
        public OAuthFeatureBuilder errorRedirectURL(String errorRedirectURL){
            this.errorRedirectURL = errorRedirectURL; return this;
        }
        public OAuthFeatureBuilder logoutURL(String logoutURL){
            this.logoutURL = logoutURL; return this;
        }
        public OAuthFeatureBuilder protocol(String protocol) {
            this.protocol = protocol; return this;
        }
        public OAuthFeatureBuilder keyName(String keyName) {
            this.keyName = keyName; return this;
        }
        /**
         * Without this call the built feature's isEnabled() returns false.
         */
        public OAuthFeatureBuilder isEnabled(boolean isEnabled){
            this.isEnabled = isEnabled; return this;
        }
        public OAuthFeatureBuilder customProperties(Map<String, String> customProperties) {
            this.customProperties = customProperties; return this;
        }
        public OAuthFeatureBuilder proxy(Proxy proxy) {
            this.proxy = proxy; return this;
        }

        /**
         * Each call creates a new OAuthFeature from the builder's current values, so features
         * built from one builder share the same customProperties map and proxy objects.
         */
        public OAuthFeature build(){
            return new OAuthFeature(this);
        }
    }
}
