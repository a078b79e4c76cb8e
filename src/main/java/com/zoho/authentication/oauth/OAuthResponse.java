package com.zoho.authentication.oauth;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler of the provider's callback; OAuthResponseServlet creates the configured one per request.
 */
public interface OAuthResponse
{
	public void handleResponse(HttpServletRequest request, HttpServletResponse response) throws IOException, OAuthException;
}
