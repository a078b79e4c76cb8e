/*
 * Talks to an OAuth provider for one pid. It exchanges an authorization code for tokens, fetches
 * user details with a bearer access token, and trades a stored refresh token for a new token. The
 * client ID and token URL come from OAuthSettings loaded once in the constructor. The client
 * secret, redirect URL, resource URL, user property and proxy come per call, either from an
 * OAuthFeature or from a deprecated Map keyed by strings such as "clientSecret". A login runs
 * getToken, then the caller passes the returned access_token to getUserDetails. Failures surface
 * as OAuthException with a numeric code: 3 for a provider error, 46 for I/O, 47 for parsing.
 */
package com.zoho.authentication.oauth;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthImpl implements OAuthInterface{

	private static final Logger LOGGER = Logger.getLogger(OAuthImpl.class.getName());
	/**
	 * Fetched from OAuthUtil's cache by pid in the constructor; every token request reads its
	 * client ID and token URL, and this instance keeps the object it got then.
	 */
	public OAuthSettings oauthsettings;
	long pid;

	public OAuthImpl(long pid) throws OAuthException{
		this.pid = pid;
		this.oauthsettings = OAuthUtil.getSettingsFromCache(pid);
	}

	/**
	 * Map-based exchange: the secret and redirect URL come from the keys "clientSecret" and
	 * "redirectURL", cast to String; no timeout or proxy is set on this request.
	 */
	@Deprecated
    @Override
	public JSONObject getToken(String code, Map<String, Object> feature) throws OAuthException {
		if(code == null || code.isEmpty())
			throw new OAuthException("Authorization code is null. ",6);
		if(feature == null)
			throw new OAuthException("Map with feature details should not be null. ",19);

		ClientID clientId = new ClientID(oauthsettings.getClientID());
		Secret secret = new Secret((String) feature.get("clientSecret"));
		URI redirectURL=URI.create((String) feature.get("redirectURL"));

		AuthorizationCode authCode = new AuthorizationCode(code);
		AuthorizationGrant authGrant = new AuthorizationCodeGrant(authCode, redirectURL);

	    try {
	    	TokenRequest tokenRequest = new TokenRequest(new URI(oauthsettings.getTokenURL()), new ClientSecretPost(clientId, secret), authGrant);
	        HTTPResponse httpResponse = tokenRequest.toHTTPRequest().send();
	        String responseBody = httpResponse.getContent();
	    	// The body is parsed twice: once into a minidev object so the Nimbus SDK can classify
	    	// it, and once from the raw text into an org.json object for the caller.
	    	net.minidev.json.JSONObject tokenJson= OAuthUtil.parseJSONresponse(responseBody);
	        TokenResponse response = TokenResponse.parse(tokenJson);
	        // TokenResponse.parse yields an AccessTokenResponse on success and an error response
	        // otherwise; e.g. a body {"error":"invalid_grant"} fails with message "Error in
	        // receiving token :invalid_grant" and code 3.
	        if (!(response instanceof AccessTokenResponse)) {
	        	throw new OAuthException("Error in receiving token :"+ tokenJson.getAsString("error"),3);
	        }
	        return new JSONObject(responseBody);

	    } catch (URISyntaxException e) {
            throw new OAuthException("Invalid URI syntax for token URL: " + e.getMessage(), 45);
	    } catch (IOException e) {
            throw new OAuthException("I/O error occurred while sending token request: " + e.getMessage(), 46);
	    } catch (ParseException e) {
            throw new OAuthException("Failed to parse token response: " + e.getMessage(), 47);
	    }
	}

	/**
	 * Current exchange path, with the same validation and error codes as the map version but every
	 * value taken from the OAuthFeature. A null code or feature is rejected before any network
	 * call.
	 */
	public JSONObject getToken(String code, OAuthFeature feature) throws OAuthException {
		if(code == null || code.isEmpty())
			throw new OAuthException("Authorization code is null. ",6);
		if(feature == null)
			throw new OAuthException("Map with feature details should not be null. ",19);

		ClientID clientId = new ClientID(oauthsettings.getClientID());
		Secret secret = new Secret(feature.getClientSecret());
		URI redirectURL=URI.create(feature.getFeatureRedirectURL());

		AuthorizationCode authCode = new AuthorizationCode(code);
		AuthorizationGrant authGrant = new AuthorizationCodeGrant(authCode, redirectURL);

	    try {
	    	// ClientSecretPost puts client_id and client_secret in the form body of the token
	    	// POST, not in a Basic Authorization header.
	    	TokenRequest tokenRequest = new TokenRequest(new URI(oauthsettings.getTokenURL()), new ClientSecretPost(clientId, secret), authGrant);
	        HTTPRequest httpRequest = tokenRequest.toHTTPRequest(); // Adding timeouts for token request
	        httpRequest.setReadTimeout(5000);   // 5 seconds read timeout
	        httpRequest.setConnectTimeout(10000); // 10 seconds connect timeout
			if (feature.getProxy() != null) {
				httpRequest.setProxy(feature.getProxy());
			}
			HTTPResponse httpResponse = httpRequest.send();
			String responseBody = httpResponse.getContent();
	    	net.minidev.json.JSONObject tokenJson= OAuthUtil.parseJSONresponse(responseBody);
	        TokenResponse response = TokenResponse.parse(tokenJson);
	        if (!(response instanceof AccessTokenResponse)) {
	        	throw new OAuthException("Error in receiving token :"+ tokenJson.getAsString("error"),3);
	        }
	        // The raw body is returned whole, so callers can read provider-specific fields as well
	        // as standard ones such as access_token.
	        return new JSONObject(responseBody);

	    } catch (URISyntaxException e) {
             throw new OAuthException("Invalid URI syntax for token URL: " + e.getMessage(), 45);
	    } catch (IOException e) {
             throw new OAuthException("I/O error occurred while sending token request: " + e.getMessage(), 46);
	    } catch (ParseException e) {
             throw new OAuthException("Failed to parse token response: " + e.getMessage(), 47);
		} catch (JSONException e) {
			throw new OAuthException("Error in parsing JSON response: " + e.getMessage(), 47);
		}
	}

	/**
	 * Map-based user lookup reading "resourceURL" and "userProperty"; here the property only has
	 * to be present, so a JSON null value still passes.
	 */
	@Deprecated
	public JSONObject getDetails(String token, Map<String, Object> feature) throws OAuthException {
		if(feature == null)
			throw new OAuthException("Map with feature details should not be null. ",19);

		if(token == null || token.isEmpty())
			throw new OAuthException("Token received is null.",7);

	    try {
			URL url = new URL((String)feature.get("resourceURL"));
	        HttpURLConnection con = (HttpURLConnection) url.openConnection();
	        con.setRequestMethod("GET");
	        con.setRequestProperty ("Authorization", "Bearer "+token);
	        con.setRequestProperty ("Content-Type", "application/json");

	        int status = con.getResponseCode();
	        if(status!=HttpURLConnection.HTTP_OK) {
	        	String content;
	        	if(con.getErrorStream() == null)
	        		throw new OAuthException("Error in getting user details. Status " + status, 4);
	        	try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getErrorStream()))) {
					// Lines are joined with no separator, which is harmless for JSON because line
					// breaks are only whitespace there.
					content = in.lines().collect(Collectors.joining());
				}
		        JSONObject error=new JSONObject(content);
	        	throw new OAuthException("Error in getting user details. "+error.getString("error"),4);
	        }

	        String content;
	        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
				content = in.lines().collect(Collectors.joining());
			}
	        JSONObject userDetails = new JSONObject(content);
	        if(userDetails.has((String)feature.get("userProperty"))) {
	        	return userDetails;
	        }
	        else {
	        	throw new OAuthException("Expected value about user not received. ",18);
	        }

	    } catch (IOException e) {
            throw new OAuthException("I/O error occurred while getting user details : " + e.getMessage(), 46);
	    }
	}

	/**
	 * Sends a GET with "Authorization: Bearer <token>" to the feature's resource URL and returns
	 * the whole user JSON only when the feature's user property is present and non-null.
	 */
	public JSONObject getUserDetails(String token, OAuthFeature feature) throws OAuthException {
		if(feature == null)
			throw new OAuthException("Map with feature details should not be null. ",19);

		if(token == null || token.isEmpty())
			throw new OAuthException("Token received is null.",7);

	    try {
			URL url = new URL(feature.getResourceURL());
            HttpURLConnection con = (feature.getProxy() != null)
                    ? (HttpURLConnection) url.openConnection(feature.getProxy())
                    : (HttpURLConnection) url.openConnection();
	        con.setRequestMethod("GET");
	        con.setRequestProperty ("Authorization", "Bearer "+token);
	        con.setRequestProperty ("Content-Type", "application/json");
	        con.setReadTimeout(5000);   // 5 seconds read timeout
	        con.setConnectTimeout(10000); // 10 seconds connect timeout

	        // getResponseCode is what actually connects and sends, so the timeouts and headers
	        // above must be set before this line.
	        int status = con.getResponseCode();
	        if(status!=HttpURLConnection.HTTP_OK) {
	        	String content;
	        	// E.g. a 401 with body {"error":"invalid_token"} fails with code 4 and message
	        	// "Error in getting user details. invalid_token". An error body that is not JSON,
	        	// or that lacks an "error" key, throws JSONException and ends as code 47.
	        	if(con.getErrorStream() == null)
	        		throw new OAuthException("Error in getting user details. Status " + status, 4);
	        	try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getErrorStream()))) {
					content = in.lines().collect(Collectors.joining());
				}
		        JSONObject error=new JSONObject(content);
	        	throw new OAuthException("Error in getting user details. "+error.getString("error"),4);
	        }

			String content;
	        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
				content = in.lines().collect(Collectors.joining());
			}
            JSONObject userDetails = new JSONObject(content);
            // E.g. with user property "email", {"email":"x"} is returned whole, while
            // {"email":null} or a body without email fails with code 18.
            if (userDetails.has(feature.getUserProperty()) && userDetails.get(feature.getUserProperty()) != JSONObject.NULL) {
                return userDetails;
            } else {
                throw new OAuthException("Required user property '" + feature.getUserProperty() + "' not received from provider.", 18);
            }

	    } catch (IOException e) {
            throw new OAuthException("I/O error occurred while getting user details : " + e.getMessage(), 46);
	    } catch (JSONException e) {
			throw new OAuthException("Error in parsing JSON response : " + e.getMessage(), 47);
		}
	}


	/**
	 * Reads the TOKEN column of the OAuthTokens row whose TOKEN_ID matches and passes it to the
	 * map-based getDetails, where a null or empty token fails with code 7. A database error
	 * becomes an OAuthException carrying only the message.
	 */
	@Deprecated
    @Override
	public JSONObject getDetails(long tokenID, Map<String, Object> feature) throws OAuthException {
		try {
			String token = (String) AuthDBUtil.getObject("OAuthTokens","TOKEN","TOKEN_ID",tokenID);
			return getDetails(token, feature);
		} catch (DataAccessException e) {
			throw new OAuthException("Error in reading token from database. " + e.getMessage());
		}
	}


	@Deprecated
	@Override
	public JSONObject getNewToken(long tokenID, Map<String, Object> feature) throws OAuthException {
		if(feature == null)
			throw new OAuthException("Map with feature details should not be null. ",19);
		// This refusal with code 16 happens before any database read.
		if(!(boolean)feature.get("supportsRefreshToken"))
			throw new OAuthException("The provider does not support refresh tokens. ",16);
		String refreshToken = null;
		try {
			// A database failure is only logged and leaves refreshToken null, so it surfaces as
			// code 12, the same as a missing refresh token.
			refreshToken = (String) AuthDBUtil.getObject("OAuthTokens","REFRESHTOKEN","TOKEN_ID",tokenID);
		} catch (DataAccessException e) {
			LOGGER.log(Level.WARNING, e.toString());
		}
		if(refreshToken == null || refreshToken.isEmpty())
			throw new OAuthException("Refresh Token is null. ", 12);

		// Unlike code exchange, refresh authenticates with ClientSecretBasic, which sends the
		// client ID and secret in an HTTP Basic Authorization header.
		ClientAuthentication clientAuth = new ClientSecretBasic(new ClientID(oauthsettings.getClientID()), new Secret((String) feature.get("clientSecret")));
		RefreshToken reftoken = new RefreshToken(refreshToken);
		AuthorizationGrant refreshTokenGrant = new RefreshTokenGrant(reftoken);

		try {
	    	TokenRequest tokenRequest = new TokenRequest(new URI(oauthsettings.getTokenURL()),clientAuth,refreshTokenGrant);
			HTTPRequest httpRequest = tokenRequest.toHTTPRequest();
			// Add timeouts for token request
			httpRequest.setReadTimeout(5000);    // 5 seconds read timeout
			httpRequest.setConnectTimeout(10000); // 10 seconds connect timeout
			HTTPResponse httpResponse = httpRequest.send();
	        String responseBody = httpResponse.getContent();

	    	net.minidev.json.JSONObject tokenJson = OAuthUtil.parseJSONresponse(responseBody);
	        TokenResponse response = TokenResponse.parse(tokenJson);
	        if (!(response instanceof AccessTokenResponse)) {
	        	throw new OAuthException("Error in receiving token. "+tokenJson.getAsString("error"),3);
	        }
	        return new JSONObject(responseBody);

	    } catch (URISyntaxException e) {
             throw new OAuthException("Invalid URI syntax for token URL: " + e.getMessage(), 45);
	    } catch (IOException e) {
             throw new OAuthException("I/O error occurred while sending token request: " + e.getMessage(), 46);
	    } catch (ParseException e) {
             throw new OAuthException("Failed to parse token response: " + e.getMessage(), 47);
		} catch (JSONException e) {
			throw new OAuthException("Error in parsing JSON response: " + e.getMessage(), 47);
		}

	}

	/**
	 * Chains the map-based getToken and getDetails; a token response without access_token throws
	 * JSONException, reported as code 47.
	 */
	@Override
	public JSONObject getDetailsFromAuthCode(String code, Map<String, Object> feature) throws OAuthException {
		try {
		    JSONObject access = getToken(code,feature);
			return getDetails(access.getString("access_token"), feature);
		} catch (JSONException e) {
			throw new OAuthException("Error in parsing JSON response: " + e.getMessage(), 47);
		}
	}

}
