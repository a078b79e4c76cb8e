/*
 * Receives the provider's redirect and passes it to a handler. GET and POST both run
 * processResponse, which loads the class named by OAuthUtil.getOAuthHandler through the thread's
 * context class loader and calls its handleResponse. A fresh handler is created for every request,
 * so the class needs an accessible no-arg constructor, and handler instance fields do not carry
 * over between requests. doGet and doPost turn any OAuthException into a ServletException that
 * carries its code and message.
 */
package com.zoho.authentication.oauth;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Servlet class for OAuth response processing.<br>
 * The response from the provider is passed to the configured OAuthResponse handler class.
 */

@WebServlet("/OAuthResponseServlet")
public class OAuthResponseServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger( OAuthResponseServlet.class.getName() );

    /**
     * Default constructor.
     */
    public OAuthResponseServlet() {
    }

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			processResponse(request, response);
			return;
		} catch (OAuthException e) {
			throw new ServletException("Error in authentication using oauth. \n Error Code : "+e.getErrorCode()+"\n Error message :"+e.getMessage());
		}

	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			processResponse(request, response);
			return;
		} catch (OAuthException e) {
			throw new ServletException("Error in authentication using oauth. \n Error Code : "+e.getErrorCode()+"\n Error message :"+e.getMessage());
		}
	}

	protected void processResponse(HttpServletRequest request, HttpServletResponse response) throws OAuthException {
		try {
			String oauthHandlerClassName = OAuthUtil.getOAuthHandler();
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			OAuthResponse oauthHandler = (OAuthResponse)loader.loadClass(oauthHandlerClassName).newInstance();
			oauthHandler.handleResponse(request, response);
			return;
		} catch (ClassNotFoundException | IllegalAccessException | InstantiationException | IOException e) {
			LOGGER.log(Level.WARNING, e.toString());
			throw new OAuthException("Problem in getting class instance for OAuthHandler class", 26);
		}
	}
}
