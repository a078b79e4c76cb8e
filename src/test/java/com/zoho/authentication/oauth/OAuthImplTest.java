/*
 * Tests OAuthImpl's code exchange, user-detail fetch and token refresh against an
 * OAuthProviderStandIn that serves authorize, token, userinfo and revoke URLs. Setup registers one
 * provider and feature and points the feature's resource and redirect URLs at that provider. The
 * same feature is passed both as an OAuthFeature and as a map keyed by Constants, the form the
 * deprecated calls take. authorize gets a real code from the provider's redirect, and storeToken
 * writes an OAuthTokens row so that calls taking a token ID can find it. The error tests pin the
 * codes for empty input, a reused code, an unknown token, an unreachable resource URL and missing
 * refresh support.
 */
package com.zoho.authentication.oauth;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import host.OAuthProviderStandIn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OAuthImplTest
{
	/**
	 * Serves both as the feature's redirect URL and as the redirect_uri that authorize sends, so
	 * the two always agree.
	 */
	private static final String REDIRECT = "http://127.0.0.1:1/OAuthResponseServlet";
	/**
	 * Shared by all tests and stopped once in stopProvider.
	 */
	private static OAuthProviderStandIn provider;
	private static OAuthFeature feature;
	private static Map<String, Object> featureMap;
	private static OAuthImpl oauth;
	private static long fid;

	@BeforeAll
	static void registerProviderAndFeature() throws Exception
	{
		provider = new OAuthProviderStandIn(0);
		OAuthBeanImpl bean = new OAuthBeanImpl();
		bean.addProvider(new OAuthSettings.OAuthSettingsBuilder("impl-provider", provider.getURL("authorize"), provider.getURL("token"), "client")
				.revokeTokenURL(provider.getURL("revoke")).build());
		// The provider's generated ID is found by name, as in OAuthBeanImplTest.
		long pid = (Long) com.adventnet.authentication.util.AuthDBUtil.getObject("OAuthProviders", "ID", "NAME", "impl-provider");
		fid = OAuthBeanImplTest.addFeature(bean, pid, "impl-feature");
		// Updating after addFeature rebuilds the cached feature, so getFeatureFromCache below
		// returns the provider's URLs.
		bean.updateFeature(fid, "GETRESOURCEURL", provider.getURL("userinfo"));
		bean.updateFeature(fid, "FEATUREREDIRECTURL", REDIRECT);
		feature = OAuthUtil.getFeatureFromCache(fid);
		featureMap = new HashMap<>();
		featureMap.put(Constants.FEATURE_ID, fid);
		// The secret matches the "secret" that addFeature stored, so both feature forms
		// authenticate alike.
		featureMap.put(Constants.FEATURE_CLIENTSECRET, "secret");
		featureMap.put(Constants.FEATURE_REDIRECTURL, REDIRECT);
		featureMap.put(Constants.FEATURE_RESOURCEURL, provider.getURL("userinfo"));
		featureMap.put(Constants.FEATURE_USERPROPERTY, "email");
		// Read by getNewToken; refreshErrors turns it off to get code 16.
		featureMap.put(Constants.FEATURE_SUPPORTSREFRESHTOKEN, true);
		oauth = new OAuthImpl(pid);
	}

	@AfterAll
	static void stopProvider()
	{
		provider.stop();
	}

	/**
	 * A code for the user from the provider's authorize endpoint, as the callback would receive it.
	 */
	static String authorize(OAuthProviderStandIn provider, String user) throws Exception
	{
		// The default HttpClient does not follow redirects, so the provider's 302 comes back with
		// its Location header intact.
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(provider.getURL("authorize")
				+ "?login_hint=" + user + "&state=AUTHENTICATION&redirect_uri=" + REDIRECT)).build(), HttpResponse.BodyHandlers.ofString());
		// The regex keeps only the code parameter's value: a Location of "…/cb?code=abc&state=X"
		// gives "abc".
		return response.headers().firstValue("Location").orElseThrow().replaceAll(".*code=([^&]*).*", "$1");
	}

	/**
	 * The row read after add supplies the generated TOKEN_ID that the ID-taking calls need.
	 */
	static long storeToken(String token, String refreshToken, long userId, long fid) throws Exception
	{
		Row row = new Row("OAuthTokens");
		row.set("TOKEN", token);
		row.set("REFRESHTOKEN", refreshToken);
		row.set("USER_ID", userId);
		row.set("FEATURE_ID", fid);
		WritableDataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		DataAccess.add(dataObject);
		return row.getLong("TOKEN_ID");
	}

	@Test
	@SuppressWarnings("deprecation")
	void exchangeAuthorizationCode() throws Exception
	{
		// A second OAuthImpl is built for another provider whose token URL is different; the
		// exchanges below must still go to the first provider's token URL.
		new OAuthBeanImpl().addProvider(new OAuthSettings.OAuthSettingsBuilder("other-provider", provider.getURL("authorize"), provider.getURL("none"), "other").build());
		new OAuthImpl((Long) com.adventnet.authentication.util.AuthDBUtil.getObject("OAuthProviders", "ID", "NAME", "other-provider"));
		JSONObject token = oauth.getToken(authorize(provider, "ann@example.com"), feature);
		assertEquals("Bearer", token.getString("token_type"));
		// The provider reports the login hint as the subject, so "sub" matches the user who was
		// authorized.
		assertEquals("ann@example.com", oauth.getUserDetails(token.getString(Constants.ACCESS_TOKEN), feature).getString("sub"));
		// The map form of the feature must exchange a code just as the object form does.
		JSONObject mapToken = oauth.getToken(authorize(provider, "ben@example.com"), featureMap);
		assertEquals("ben@example.com", oauth.getUserDetails(mapToken.getString(Constants.ACCESS_TOKEN), feature).getString("email"));
	}

	@Test
	@SuppressWarnings("deprecation")
	void fetchUserDetails() throws Exception
	{
		String token = oauth.getToken(authorize(provider, "cay@example.com"), feature).getString(Constants.ACCESS_TOKEN);
		assertEquals("cay@example.com", oauth.getDetails(token, featureMap).getString("email"));
		// Stores the token under user 1 so that getDetails can look it up by its ID.
		long tokenID = storeToken(token, null, 1, fid);
		assertEquals("cay@example.com", oauth.getDetails(tokenID, featureMap).getString("email"));
	}

	@Test
	@SuppressWarnings("deprecation")
	void refreshStoredToken() throws Exception
	{
		JSONObject token = oauth.getToken(authorize(provider, "dan@example.com"), feature);
		long tokenID = storeToken(token.getString(Constants.ACCESS_TOKEN), token.getString(Constants.REFRESH_TOKEN), 1, fid);
		String fresh = oauth.getNewToken(tokenID, featureMap).getString(Constants.ACCESS_TOKEN);
		// The refreshed access token differs from the first one but still resolves to the same
		// user.
		assertNotEquals(token.getString(Constants.ACCESS_TOKEN), fresh);
		assertEquals("dan@example.com", oauth.getUserDetails(fresh, feature).getString("email"));
	}

	@Test
	void userDetailsFromAuthorizationCode() throws Exception
	{
		assertEquals("eve@example.com", oauth.getDetailsFromAuthCode(authorize(provider, "eve@example.com"), featureMap).getString("email"));
	}

	@Test
	@SuppressWarnings("deprecation")
	void tokenErrors() throws Exception
	{
		// An empty code gives code 6, and a null feature gives code 19.
		assertEquals(6, assertThrows(OAuthException.class, () -> oauth.getToken("", feature)).getErrorCode());
		assertEquals(19, assertThrows(OAuthException.class, () -> oauth.getToken("code", (OAuthFeature) null)).getErrorCode());
		String code = authorize(provider, "fay@example.com");
		oauth.getToken(code, featureMap);
		// A code already exchanged once is refused with code 3, and the message carries the
		// provider's invalid_grant.
		OAuthException used = assertThrows(OAuthException.class, () -> oauth.getToken(code, feature));
		assertEquals(3, used.getErrorCode());
		assertTrue(used.getMessage().contains("invalid_grant"));
	}

	@Test
	@SuppressWarnings("deprecation")
	void userDetailsErrors() throws Exception
	{
		String token = oauth.getToken(authorize(provider, "gus@example.com"), feature).getString(Constants.ACCESS_TOKEN);
		// An empty token gives code 7; a userProperty of "phone" that is missing from the details
		// gives code 18.
		assertEquals(7, assertThrows(OAuthException.class, () -> oauth.getUserDetails("", feature)).getErrorCode());
		OAuthFeature phone = new OAuthFeature.OAuthFeatureBuilder("phone", feature.getPid(), feature.getResourceURL(), "secret", "email", REDIRECT)
				.userProperty("phone").build();
		assertEquals(18, assertThrows(OAuthException.class, () -> oauth.getUserDetails(token, phone)).getErrorCode());
		// A token the provider does not know gives code 4 with its invalid_token error, in both
		// the object and the map form.
		OAuthException refused = assertThrows(OAuthException.class, () -> oauth.getUserDetails("unknown", feature));
		assertEquals(4, refused.getErrorCode());
		assertTrue(refused.getMessage().contains("invalid_token"));
		assertEquals(4, assertThrows(OAuthException.class, () -> oauth.getDetails("unknown", featureMap)).getErrorCode());
		Map<String, Object> unreachable = new HashMap<>(featureMap);
		// A resource URL that the provider does not serve makes the details fetch fail with code
		// 46.
		unreachable.put(Constants.FEATURE_RESOURCEURL, "http://127.0.0.1:1/userinfo");
		assertEquals(46, assertThrows(OAuthException.class, () -> oauth.getDetails(token, unreachable)).getErrorCode());
	}

	@Test
	@SuppressWarnings("deprecation")
	void refreshErrors() throws Exception
	{
		Map<String, Object> noRefresh = new HashMap<>(featureMap);
		noRefresh.put(Constants.FEATURE_SUPPORTSREFRESHTOKEN, false);
		// With refresh support off, code 16 is raised for token ID 1.
		assertEquals(16, assertThrows(OAuthException.class, () -> oauth.getNewToken(1, noRefresh)).getErrorCode());
		long tokenID = storeToken("access", null, 1, fid);
		// A stored token without a refresh token gives code 12.
		assertEquals(12, assertThrows(OAuthException.class, () -> oauth.getNewToken(tokenID, featureMap)).getErrorCode());
	}
}
