// Stand-in for an OAuth 2.0 provider, a sign-in service that is not rebuilt here: its authorize, token,
// userinfo and revoke endpoints on 127.0.0.1. A code is single-use and bound to the login_hint user; the
// access and refresh tokens issued for it are bound to that user until revoked.
package host;

import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class OAuthProviderStandIn
{
	private final HttpServer server;
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

	/**
	 * Listens on the given port of 127.0.0.1, or on a free one for port 0.
	 */
	public OAuthProviderStandIn(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/authorize", this::authorize);
		server.createContext("/token", this::token);
		server.createContext("/userinfo", this::userinfo);
		server.createContext("/revoke", this::revoke);
		server.start();
	}

	public String getURL(String endpoint)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + endpoint;
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * Signs in the login_hint user at once and sends them back to redirect_uri with a new code and the state.
	 */
	private void authorize(HttpExchange exchange) throws IOException
	{
		Map<String, String> params = parameters(exchange.getRequestURI().getRawQuery());
		String user = params.get("login_hint");
		String redirectURI = params.get("redirect_uri");
		if (user == null || redirectURI == null)
		{
			send(exchange, 400, new JSONObject().put("error", "invalid_request"));
			return;
		}
		String code = UUID.randomUUID().toString();
		codes.put(code, user);
		String state = params.get("state");
		exchange.getResponseHeaders().add("Location", redirectURI + "?code=" + code
				+ (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)));
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	/**
	 * The authorization_code and refresh_token grants; the client may authenticate in the body or the header.
	 */
	private void token(HttpExchange exchange) throws IOException
	{
		Map<String, String> params = parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String grantType = params.get("grant_type");
		String user;
		String refreshToken;
		if ("authorization_code".equals(grantType))
		{
			String code = params.get("code");
			user = code == null ? null : codes.remove(code);
			refreshToken = UUID.randomUUID().toString();
		}
		else if ("refresh_token".equals(grantType))
		{
			refreshToken = params.get("refresh_token");
			user = refreshToken == null ? null : refreshTokens.get(refreshToken);
		}
		else
		{
			send(exchange, 400, new JSONObject().put("error", "unsupported_grant_type"));
			return;
		}
		if (user == null)
		{
			send(exchange, 400, new JSONObject().put("error", "invalid_grant"));
			return;
		}
		String accessToken = UUID.randomUUID().toString();
		accessTokens.put(accessToken, user);
		refreshTokens.put(refreshToken, user);
		send(exchange, 200, new JSONObject().put("access_token", accessToken).put("token_type", "Bearer")
				.put("expires_in", 3600).put("refresh_token", refreshToken));
	}

	private void userinfo(HttpExchange exchange) throws IOException
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String user = authorization != null && authorization.startsWith("Bearer ") ? accessTokens.get(authorization.substring(7)) : null;
		if (user == null)
		{
			send(exchange, 401, new JSONObject().put("error", "invalid_token"));
			return;
		}
		send(exchange, 200, new JSONObject().put("sub", user).put("email", user));
	}

	/**
	 * The access or refresh token sent stops working.
	 */
	private void revoke(HttpExchange exchange) throws IOException
	{
		Map<String, String> params = parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String token = params.get("token");
		if (token != null)
		{
			accessTokens.remove(token);
			refreshTokens.remove(token);
		}
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}

	private static Map<String, String> parameters(String encoded)
	{
		return MultivaluedMapUtils.toSingleValuedMap(URLUtils.parseParameters(encoded));
	}

	private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException
	{
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
