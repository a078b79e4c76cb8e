/*
 * Runs the whole sign-in flow against a Launcher that hosts the web app and a provider. Each test
 * drives it with Browser, an HTTP client that keeps cookies, follows 302s itself and records every
 * location. The tests cover a known user, an unknown user, a disabled feature, a mismatched state,
 * signing in again with a valid or forged SSO cookie, an unloadable handler class and sign-out.
 * The Accepting and SignOut handlers are chosen through HANDLER_PROPERTY, which is cleared after
 * each test so the next test starts with the default handler.
 */
package com.zoho.authentication.oauth;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;

import host.Launcher;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SignInTest
{
	private static Launcher launcher;

	@BeforeAll
	static void startLauncher() throws Exception
	{
		// One launcher serves every test; its tomcat, provider, baseURL and fid are used
		// throughout.
		launcher = new Launcher(0, 0);
	}

	@AfterAll
	static void stopLauncher() throws Exception
	{
		launcher.tomcat.stop();
		launcher.provider.stop();
	}

	@AfterEach
	void defaultHandler()
	{
		// Without this, a handler set by one test would handle every later test's callbacks.
		System.clearProperty(OAuthUtil.HANDLER_PROPERTY);
	}

	/**
	 * A browser with its own cookie jar that follows redirects, keeping each location it was sent to.
	 */
	static class Browser
	{
		final CookieManager cookies = new CookieManager();
		final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
		final List<String> locations = new ArrayList<>();
		HttpResponse<String> last;

		Browser open(String path) throws Exception
		{
			// Cleared on each open so that landing() refers only to this navigation.
			locations.clear();
			// Relative paths are prefixed with the launcher's base URL; absolute URLs are used as
			// they are.
			URI uri = URI.create(path.startsWith("http") ? path : launcher.baseURL + path);
			last = client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
			while (last.statusCode() == 302)
			{
				// Resolving against the current URI lets relative Location headers work, and each
				// hop is recorded before it is fetched.
				uri = uri.resolve(last.headers().firstValue("Location").orElseThrow());
				locations.add(uri.toString());
				last = client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
			}
			return this;
		}

		Browser signIn(String user) throws Exception
		{
			return open("/login?login_hint=" + user);
		}

		String landing()
		{
			// The last redirect target; an open that was never redirected has no landing.
			return locations.get(locations.size() - 1);
		}
	}

	/**
	 * Loaded by class name through HANDLER_PROPERTY; it admits every new user that the default
	 * handler refuses.
	 */
	public static class Accepting extends AuthResponse
	{
		@Override
		protected boolean validateNewUser(JSONObject details, String key)
		{
			return true;
		}
	}

	public static class SignOut extends AuthResponse
	{
		@Override
		public void handleResponse(HttpServletRequest request, HttpServletResponse response) throws OAuthException
		{
			// Reads the fid that sign-in left in the session and builds the two-entry map logout
			// takes.
			OAuthFeature feature = OAuthUtil.getFeatureFromCache((Long) request.getSession().getAttribute(Constants.FEATURE_ID));
			Map<String, Object> featureMap = Map.of(Constants.FEATURE_ID, request.getSession().getAttribute(Constants.FEATURE_ID),
					Constants.FEATURE_CLIENTSECRET, feature.getClientSecret());
			logout(featureMap, OAuthUtil.getSettingsFromCache(feature.getPid()), request);
		}
	}

	@Test
	void knownUserSignsIn() throws Exception
	{
		Browser browser = new Browser().signIn(Launcher.LOCAL_USER);
		// A known user ends at the authentication redirect, with a success status and its user
		// name in the page.
		assertEquals(launcher.baseURL + "/" + Constants.REDIRECTURL_AUTHENTICATION, browser.landing());
		assertTrue(browser.last.body().contains("login_status=success"));
		assertTrue(browser.last.body().contains("j_username=" + Launcher.LOCAL_USER));
	}

	@Test
	void unknownUserIsCreatedButRefusedUnlessValidated() throws Exception
	{
		Browser browser = new Browser().signIn("stranger@example.com");
		// The unknown user lands at the root and is refused, yet its email row is created and a
		// FAILED login audit is recorded.
		assertEquals(launcher.baseURL + "/", browser.landing());
		assertTrue(browser.last.body().contains("ERROR_MESSAGE=User not present in DB"));
		assertTrue(OAuthDBUtil.isExistingUser("stranger@example.com"));
		assertEquals("FAILED", AuthDBUtil.getObject("AaaLoginAudit", "STATUS", "NAME", "stranger@example.com"));

		System.setProperty(OAuthUtil.HANDLER_PROPERTY, Accepting.class.getName());
		// With Accepting configured, a new user is signed in directly.
		assertTrue(new Browser().signIn("welcome@example.com").last.body().contains("j_username=welcome@example.com"));
	}

	@Test
	void disabledFeatureOrOtherStateGoesToErrorURL() throws Exception
	{
		OAuthBeanImpl bean = new OAuthBeanImpl();
		OAuthFeature enabled = OAuthUtil.getFeatureFromCache(launcher.fid);
		// The disabled feature reuses the enabled feature's settings but sends errors to /denied,
		// where its sign-in must land.
		bean.addFeature(enabled.getPid(), "disabled", null, enabled.getResourceURL(), enabled.getClientSecret(), enabled.getScope(), "email", null,
				enabled.getFeatureRedirectURL(), false, launcher.baseURL + "/denied", null, false);
		Object disabled = AuthDBUtil.getObject("OAuthFeatures", "ID", "NAME", "disabled");
		Browser browser = new Browser().open("/login?login_hint=" + Launcher.LOCAL_USER + "&fid=" + disabled);
		assertEquals(launcher.baseURL + "/denied", browser.landing());
		assertTrue(browser.last.body().contains("ERROR_MESSAGE=The feature chosen is not enabled"));

		// A callback whose state is neither the feature's nor expected is refused with a
		// state-mismatch message.
		browser.signIn(Launcher.LOCAL_USER).open("/OAuthResponseServlet?code=any&state=OTHER");
		assertTrue(browser.last.body().contains("ERROR_MESSAGE=The given state does not match"));
	}

	@Test
	void signedInUserSignsInAgain() throws Exception
	{
		// A second account with a stored email, so the same browser can switch users.
		AuthDBUtil.addAccountDO("second@example.com", null, null);
		OAuthDBUtil.addUserEmail(AuthUtil.getUserId("second@example.com"), "second@example.com");
		Browser browser = new Browser().signIn(Launcher.LOCAL_USER);
		// A path parameter on a repeated sign-in sends the signed-in user to that path.
		assertEquals(launcher.baseURL + "/home", browser.open("/login?path=/home&login_hint=" + Launcher.LOCAL_USER).landing());

		browser.signIn("second@example.com");
		assertTrue(browser.last.body().contains("j_username=second@example.com"), browser.last.body());

		for (HttpCookie cookie : browser.cookies.getCookieStore().getCookies())
		{
			if (cookie.getName().equals("JSESSIONIDSSO"))
			{
				// A forged SSO cookie value makes the next sign-in fail with error code 1 at the
				// root.
				cookie.setValue("forged");
			}
		}
		browser.signIn("second@example.com");
		assertEquals(launcher.baseURL + "/", browser.landing());
		assertTrue(browser.last.body().contains("OAUTH_errorCode=1"), browser.last.body());

		// An unknown user is refused in a signed-in browser, and the original user can still sign
		// back in.
		Browser unknown = new Browser().signIn(Launcher.LOCAL_USER).signIn("newcomer@example.com");
		assertTrue(unknown.last.body().contains("ERROR_MESSAGE=User not present in DB"), unknown.last.body());
		assertTrue(unknown.signIn(Launcher.LOCAL_USER).last.body().contains("j_username=" + Launcher.LOCAL_USER), unknown.last.body());

		// An account with no stored email makes the sign-in fail with error code 15.
		AuthDBUtil.addAccountDO("nomail@example.com", null, null);
		Browser noEmail = new Browser().signIn(Launcher.LOCAL_USER).signIn("nomail@example.com");
		assertTrue(noEmail.last.body().contains("OAUTH_errorCode=15"), noEmail.last.body());
	}

	@Test
	void missingHandlerClassFailsWithCode26() throws Exception
	{
		// An unloadable handler class makes the callback fail with status 500 and code 26.
		System.setProperty(OAuthUtil.HANDLER_PROPERTY, "no.such.Handler");
		Browser browser = new Browser().signIn(Launcher.LOCAL_USER);
		assertEquals(500, browser.last.statusCode());
		assertTrue(browser.last.body().contains("Error Code : 26"));
	}

	@Test
	void signOutRevokesAndDeletesTheTokenAndEndsTheSession() throws Exception
	{
		Browser browser = new Browser().signIn(Launcher.LOCAL_USER);
		OAuthFeature feature = OAuthUtil.getFeatureFromCache(launcher.fid);
		OAuthImpl oauth = new OAuthImpl(feature.getPid());
		// A real token is obtained and stored for the user, so SignOut has one to revoke and
		// delete.
		String token = oauth.getToken(OAuthImplTest.authorize(launcher.provider, Launcher.LOCAL_USER), feature).getString(Constants.ACCESS_TOKEN);
		long userId = AuthUtil.getUserId(Launcher.LOCAL_USER);
		OAuthImplTest.storeToken(token, null, userId, launcher.fid);

		System.setProperty(OAuthUtil.HANDLER_PROPERTY, SignOut.class.getName());
		// After SignOut the token row is gone, the provider rejects the token with code 4, and the
		// session no longer shows a user.
		assertEquals(200, browser.open("/OAuthResponseServlet").last.statusCode());
		assertFalse(OAuthDBUtil.checkUserToken(userId, launcher.fid));
		assertEquals(4, assertThrows(OAuthException.class, () -> oauth.getUserDetails(token, feature)).getErrorCode());
		assertFalse(browser.open("/").last.body().contains("j_username"));

		Browser anonymous = new Browser().signIn(Launcher.LOCAL_USER);
		// SignOut is still configured, so a fresh browser's callback reaches it instead of
		// AuthResponse and fails with status 500 and code 24.
		assertEquals(500, anonymous.last.statusCode());
		assertTrue(anonymous.last.body().contains("Error Code : 24"));
	}
}
