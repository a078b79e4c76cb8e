/*
 * Keeps process-wide caches of provider settings and feature configs, keyed by pid and fid, and
 * fills them from the OAuthProviders and OAuthFeatures tables on a miss. Rows become objects
 * through getSettings and getFeature, each passed through the transformer named by
 * TRANSFORMER_PROPERTY, which is loaded again on every call. This class only adds cache entries;
 * getProvidersMap and getFeaturesMap hand out the live maps, so other code can replace or remove
 * entries. revokeToken reads a stored token by its ID and posts a revocation request authenticated
 * with the provider's client ID and the feature map's secret.
 */
package com.zoho.authentication.oauth;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.TokenRevocationRequest;
import com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The provider and feature caches, keyed by pid and fid, and the helpers that the beans, OAuthImpl
 * and the callback handlers share.
 */
public class OAuthUtil
{
	/**
	 * System property naming the OAuthResponse class that handles the provider's callback.
	 */
	public static final String HANDLER_PROPERTY = "oauth.response.handler";
	/**
	 * System property naming the OAuthConfigTransformer applied to every provider and feature built
	 * from a row; none set leaves them unchanged.
	 */
	public static final String TRANSFORMER_PROPERTY = "oauth.config.transformer";

	/**
	 * Concurrent maps let request threads read and fill the caches. The lookup and the put are
	 * separate steps, so two simultaneous misses both read the row and the later put stays.
	 */
	private static final Map<Long, OAuthSettings> PROVIDERS = new ConcurrentHashMap<>();
	private static final Map<Long, OAuthFeature> FEATURES = new ConcurrentHashMap<>();

	/**
	 * This is the live map, not a copy: removing an entry, as changeProviderRebuildsCacheFromRow
	 * does, makes the next getSettingsFromCache read the row again.
	 */
	public static Map<Long, OAuthSettings> getProvidersMap()
	{
		return PROVIDERS;
	}

	public static Map<Long, OAuthFeature> getFeaturesMap()
	{
		return FEATURES;
	}

	/**
	 * Flags left unset in the row count as false, the table's default.
	 */
	@SuppressWarnings("deprecation")
	public static OAuthSettings getSettings(Row row) throws OAuthException
	{
		// The builder takes the four required columns; REVOKETOKENURL may be null here and is read
		// later by revokeToken.
		OAuthSettings settings = new OAuthSettings.OAuthSettingsBuilder((String) row.get("NAME"), (String) row.get("ENDPOINTURL"),
				(String) row.get("TOKENURL"), (String) row.get("CLIENTID"))
				.revokeTokenURL((String) row.get("REVOKETOKENURL"))
				.getRefreshToken(Boolean.TRUE.equals(row.get("GETREFRESHTOKEN")))
				.isEnabled(Boolean.TRUE.equals(row.get("ISENABLED")))
				.build();
		// The transformer's result, not the built settings, is what gets cached. The row keeps the
		// stored value, so a stored CLIENTID of "stored" is cached as "decrypted-stored" under the
		// test's Decrypting transformer.
		return getTransformer().transformProvider(settings);
	}

	public static OAuthFeature getFeature(Row row) throws OAuthException
	{
		// PROVIDER_ID ties the feature to its provider's pid. Every flag goes through
		// Boolean.TRUE.equals, so a null SUPPORTSREFRESHTOKEN or ISENABLED yields false.
		OAuthFeature feature = new OAuthFeature.OAuthFeatureBuilder((String) row.get("NAME"), row.getLong("PROVIDER_ID"),
				(String) row.get("GETRESOURCEURL"), (String) row.get("CLIENTSECRET"), (String) row.get("SCOPE"), (String) row.get("FEATUREREDIRECTURL"))
				.description((String) row.get("DESCRIPTION"))
				.userProperty((String) row.get("USERPROPERTY"))
				.mappedProperty((String) row.get("MAPPEDPROPERTY"))
				.isRefreshTokenSupported(Boolean.TRUE.equals(row.get("SUPPORTSREFRESHTOKEN")))
				.errorRedirectURL((String) row.get("ERRORREDIRECTURL"))
				.logoutURL((String) row.get("LOGOUTURL"))
				.protocol((String) row.get("PROTOCOL"))
				.keyName((String) row.get("KEYNAME"))
				.isEnabled(Boolean.TRUE.equals(row.get("ISENABLED")))
				.build();
		return getTransformer().transformFeature(feature);
	}

	/**
	 * readRow throws for an unknown pid, so nothing is cached for it and each later call queries
	 * the database again.
	 */
	public static OAuthSettings getSettingsFromCache(long pid) throws OAuthException
	{
		OAuthSettings settings = PROVIDERS.get(pid);
		if (settings == null)
		{
			settings = getSettings(readRow("OAuthProviders", pid));
			PROVIDERS.put(pid, settings);
		}
		return settings;
	}

	/**
	 * Works like getSettingsFromCache: an unknown fid throws and leaves no cache entry.
	 */
	public static OAuthFeature getFeatureFromCache(long fid) throws OAuthException
	{
		OAuthFeature feature = FEATURES.get(fid);
		if (feature == null)
		{
			feature = getFeature(readRow("OAuthFeatures", fid));
			FEATURES.put(fid, feature);
		}
		return feature;
	}

	/**
	 * Goes through the cache, so an unknown fid raises OAuthException rather than returning false.
	 */
	public static boolean checkEnabledFeature(long fid) throws OAuthException
	{
		return getFeatureFromCache(fid).isEnabled();
	}

	public static String getOAuthHandler()
	{
		// With the property unset, AuthResponse handles the callback.
		return System.getProperty(HANDLER_PROPERTY, AuthResponse.class.getName());
	}

	/**
	 * The callback's code and state, with the fid and path that the application put in the session
	 * before it sent the user to the provider.
	 */
	public static Map<String, Object> getSessionVariables(HttpServletRequest request)
	{
		// getSession() creates a session when none exists. A callback that arrives without the
		// earlier session therefore yields null FEATURE_ID and PATH, while code and state still
		// come from the query parameters.
		HttpSession session = request.getSession();
		Map<String, Object> variables = new HashMap<>();
		variables.put(Constants.CODE, request.getParameter(Constants.CODE));
		variables.put(Constants.FEATURE_STATE, request.getParameter(Constants.FEATURE_STATE));
		variables.put(Constants.FEATURE_ID, session.getAttribute(Constants.FEATURE_ID));
		variables.put(Constants.PATH, session.getAttribute(Constants.PATH));
		return variables;
	}

	public static net.minidev.json.JSONObject parseJSONresponse(String response) throws ParseException
	{
		return JSONObjectUtils.parse(response);
	}

	/**
	 * Sends the token stored under tokenID to the provider's revoke URL.
	 */
	public static void revokeToken(long tokenID, OAuthSettings oauthsettings, Map<String, Object> feature) throws OAuthException
	{
		try
		{
			// The access token is read from the OAuthTokens row selected by TOKEN_ID.
			String token = (String) AuthDBUtil.getObject("OAuthTokens", "TOKEN", "TOKEN_ID", tokenID);
			// ClientSecretPost sends the client ID and the feature map's secret in the form body
			// of the request.
			ClientSecretPost clientAuth = new ClientSecretPost(new ClientID(oauthsettings.getClientID()), new Secret((String) feature.get(Constants.FEATURE_CLIENTSECRET)));
			HTTPResponse response = new TokenRevocationRequest(new URI(oauthsettings.getRevokeTokenURL()), clientAuth, new BearerAccessToken(token)).toHTTPRequest().send();
			// A non-2xx reply is turned into an OAuthException whose message includes the
			// provider's response body.
			if (!response.indicatesSuccess())
			{
				throw new OAuthException("Error in revoking token. " + response.getContent());
			}
		}
		catch (DataAccessException | URISyntaxException | IOException e)
		{
			throw new OAuthException("Error in revoking token. " + e.getMessage());
		}
	}

	/**
	 * The class is loaded through the context class loader on every call, so setting or clearing
	 * the property affects the next row that is built, with no restart.
	 */
	private static OAuthConfigTransformer getTransformer() throws OAuthException
	{
		String className = System.getProperty(TRANSFORMER_PROPERTY);
		if (className == null)
		{
			// An empty anonymous implementation falls back to the interface's default methods.
			return new OAuthConfigTransformer() {};
		}
		try
		{
			// A class that cannot be found, or that has no accessible no-argument constructor,
			// ends in error code 26.
			return (OAuthConfigTransformer) Thread.currentThread().getContextClassLoader().loadClass(className).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new OAuthException("Problem in getting class instance for OAuthConfigTransformer class " + className, 26);
		}
	}

	private static Row readRow(String tableName, long id) throws OAuthException
	{
		Row row;
		try
		{
			// Both config tables are keyed by an ID column, which is why one helper serves
			// providers and features.
			row = DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, "ID"), id, 0)).getRow(tableName);
		}
		catch (DataAccessException e)
		{
			throw new OAuthException("Error in reading " + tableName + " from database. " + e.getMessage());
		}
		// Throwing here keeps a null row out of getSettings and getFeature, which would otherwise
		// dereference it.
		if (row == null)
		{
			throw new OAuthException("No row with ID " + id + " in " + tableName + ".");
		}
		return row;
	}
}
