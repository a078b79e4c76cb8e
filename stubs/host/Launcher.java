// The application's part around the module, to run it by hand and in tests; not part of the module. Embedded
// Tomcat 9 on 127.0.0.1 serves OAuthResponseServlet, a login start, the container's login completion at
// j_security_check and a filter that makes the session's Credential the current one. Beside it runs the
// provider stand-in. It registers one provider, one enabled feature and one local account.
package host;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.authentication.oauth.Constants;
import com.zoho.authentication.oauth.OAuthBeanImpl;
import com.zoho.authentication.oauth.OAuthDBUtil;
import com.zoho.authentication.oauth.OAuthFeature;
import com.zoho.authentication.oauth.OAuthResponseServlet;
import com.zoho.authentication.oauth.OAuthSettings;
import com.zoho.authentication.oauth.OAuthUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.TreeSet;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

public class Launcher
{
	public static final String LOCAL_USER = "alice@example.com";

	public final Tomcat tomcat;
	public final OAuthProviderStandIn provider;
	public final String baseURL;
	public final long fid;

	public static void main(String[] args) throws Exception
	{
		Launcher launcher = new Launcher(Integer.getInteger("port", 8080), Integer.getInteger("provider.port", 8081));
		System.out.println("Sign in as the local account: " + launcher.baseURL + "/login?login_hint=" + LOCAL_USER);
		System.out.println("Sign in as a new user:        " + launcher.baseURL + "/login?login_hint=newcomer@example.com");
		launcher.tomcat.getServer().await();
	}

	/**
	 * Port 0 takes a free port.
	 */
	public Launcher(int port, int providerPort) throws Exception
	{
		provider = new OAuthProviderStandIn(providerPort);
		tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("launcher").toString());
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context context = tomcat.addContext("", null);
		context.setParentClassLoader(Launcher.class.getClassLoader());
		Tomcat.addServlet(context, "oauth", new OAuthResponseServlet());
		context.addServletMappingDecoded("/OAuthResponseServlet", "oauth");
		Tomcat.addServlet(context, "pages", new HttpServlet()
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
			{
				if (request.getServletPath().equals("/login"))
				{
					startLogin(request, response);
				}
				else
				{
					showLogin(request, response);
				}
			}
		});
		context.addServletMappingDecoded("/login", "pages");
		// In Tomcat, j_security_check is the form authenticator, which takes a POST of j_username
		// and j_password. Here it is a plain page that answers only GET, since the servlet
		// overrides only doGet. It checks no password and acts on the session's login_status and
		// j_username attributes instead.
		context.addServletMappingDecoded("/j_security_check", "pages");
		context.addServletMappingDecoded("/", "pages");
		Filter credentialFilter = (request, response, chain) -> {
			HttpSession session = ((HttpServletRequest) request).getSession(false);
			AuthUtil.setUserCredential(session == null ? null : (Credential) session.getAttribute("credential"));
			try
			{
				chain.doFilter(request, response);
			}
			finally
			{
				AuthUtil.setUserCredential(null);
			}
		};
		FilterDef filterDef = new FilterDef();
		filterDef.setFilterName("credential");
		filterDef.setFilter(credentialFilter);
		context.addFilterDef(filterDef);
		FilterMap filterMap = new FilterMap();
		filterMap.setFilterName("credential");
		filterMap.addURLPattern("/*");
		context.addFilterMap(filterMap);
		tomcat.start();
		baseURL = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();

		OAuthBeanImpl bean = new OAuthBeanImpl();
		String providerName = "stand-in " + baseURL;
		bean.addProvider(new OAuthSettings.OAuthSettingsBuilder(providerName, provider.getURL("authorize"), provider.getURL("token"), "launcher-client")
				.revokeTokenURL(provider.getURL("revoke")).build());
		long pid = (Long) AuthDBUtil.getObject("OAuthProviders", "ID", "NAME", providerName);
		bean.addFeature(new OAuthFeature.OAuthFeatureBuilder("sign-in", pid, provider.getURL("userinfo"), "launcher-secret", "openid email",
				baseURL + "/OAuthResponseServlet").userProperty("email").isRefreshTokenSupported(true).isEnabled(true).build());
		fid = (Long) AuthDBUtil.getObject("OAuthFeatures", "ID", "PROVIDER_ID", pid);
		if (AuthDBUtil.getAccountDO(LOCAL_USER, "System", null).isEmpty())
		{
			AuthDBUtil.addAccountDO(LOCAL_USER, null, null);
			OAuthDBUtil.addUserEmail(AuthUtil.getUserId(LOCAL_USER), LOCAL_USER);
		}
	}

	/**
	 * Keeps fid (default: the registered feature) and path in the session and sends the user to the provider.
	 */
	private void startLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		long featureID = request.getParameter(Constants.FEATURE_ID) == null ? fid : Long.parseLong(request.getParameter(Constants.FEATURE_ID));
		String path = request.getParameter(Constants.PATH);
		HttpSession session = request.getSession();
		session.setAttribute(Constants.FEATURE_ID, featureID);
		session.setAttribute(Constants.PATH, path == null ? "/" : path);
		try
		{
			OAuthFeature feature = OAuthUtil.getFeatureFromCache(featureID);
			OAuthSettings settings = OAuthUtil.getSettingsFromCache(feature.getPid());
			response.sendRedirect(settings.getEndpointURL() + "?client_id=" + encode(settings.getClientID()) + "&redirect_uri="
					+ encode(feature.getFeatureRedirectURL()) + "&scope=" + encode(feature.getScope()) + "&state=" + Constants.AUTHENTICATION_STATE
					+ "&login_hint=" + encode(request.getParameter("login_hint")));
		}
		catch (Exception e)
		{
			response.sendError(400, e.getMessage());
		}
	}

	/**
	 * At j_security_check a successful OAuth login gets its Credential, an AaaAccHttpSession row and the SSO
	 * cookie; every page then shows the session's attributes.
	 */
	private void showLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		HttpSession session = request.getSession();
		try
		{
			if (request.getServletPath().equals("/" + Constants.REDIRECTURL_AUTHENTICATION) && "success".equals(session.getAttribute("login_status"))
					&& session.getAttribute("credential") == null)
			{
				Credential credential = new Credential(AuthUtil.getUserId((String) session.getAttribute("j_username")), session.getId());
				String ssoID = UUID.randomUUID().toString();
				Row row = new Row("AaaAccHttpSession");
				row.set("SESSION_ID", session.getId());
				row.set("SSO_ID", ssoID);
				row.set("USER_ID", credential.getUserId());
				WritableDataObject dataObject = new WritableDataObject();
				dataObject.addRow(row);
				DataAccess.add(dataObject);
				session.setAttribute("credential", credential);
				// Tomcat's SingleSignOn valve issues this cookie under the same property and
				// default name and keeps the SSO map itself. No valve is added here, so only this
				// cookie and the AaaAccHttpSession row tie the random SSO ID to the user.
				Cookie cookie = new Cookie(System.getProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME", "JSESSIONIDSSO"), ssoID);
				cookie.setPath("/");
				response.addCookie(cookie);
			}
		}
		catch (Exception e)
		{
			response.sendError(500, e.getMessage());
			return;
		}
		response.setContentType("text/plain");
		for (String name : new TreeSet<>(Collections.list(session.getAttributeNames())))
		{
			response.getWriter().println(name + "=" + session.getAttribute(name));
		}
	}

	private static String encode(String value)
	{
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
