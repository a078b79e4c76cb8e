/*
 * Handles the OAuth provider's callback for sign-in. handleResponse checks that the feature is
 * enabled and that the session state is AUTHENTICATION. It then exchanges the authorization code
 * for an access token, fetches the user's details and reads the feature's user property as the
 * identifier. A known user gets session values and is redirected to the login check; an unknown
 * one goes to account creation. fetchUserIdentifier stores the token and details in instance
 * fields, and redirectUnAuthenticatedUser reads details afterwards, so the fetch must come first.
 * Failures set login_status and ERROR_MESSAGE in the session and redirect to the feature's error
 * URL or the context path.
 */
package com.zoho.authentication.oauth;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthResponse implements OAuthResponse
{
	private static final Logger LOGGER = Logger.getLogger(AuthResponse.class.getName());
	private static final String USERNAME = "j_username";
	
	/**
	 * Both are filled by fetchUserIdentifier and stay null until it has run.
	 */
	JSONObject details = null;
	JSONObject access = null;
	/**
	 * Built at the start of each authentication attempt from the feature's provider id;
	 * fetchUserIdentifier depends on it.
	 */
	OAuthImpl oauthImpl;

	@Override
	public void handleResponse(final HttpServletRequest request, final HttpServletResponse response) throws IOException, OAuthException
	{
		
		Map<String, Object> sessionVariables = OAuthUtil.getSessionVariables(request);
		// Resolved before any check so that every failure branch, including the outer catch,
		// redirects to the same URL.
		String errorURL = OAuthUtil.getFeatureFromCache((Long) sessionVariables.get(Constants.FEATURE_ID)).getErrorRedirectURL();
		errorURL = errorURL != null ? errorURL : SamlUtil.getContextPath(request);
		if (OAuthUtil.checkEnabledFeature((long) sessionVariables.get(Constants.FEATURE_ID)))
		{
			// The comparison ignores case; any other state skips the exchange and fails below
			// without an error code.
			if(((String)sessionVariables.get(Constants.FEATURE_STATE)).equalsIgnoreCase(Constants.AUTHENTICATION_STATE))
			{
				try
				{
					boolean checkAuth ;
					long user_id;
					OAuthFeature feature = OAuthUtil.getFeatureFromCache((Long) sessionVariables.get(Constants.FEATURE_ID));
					oauthImpl = new OAuthImpl(feature.getPid());
					
					// The cookie name comes from a system property and defaults to JSESSIONIDSSO.
					// Without the cookie or a signed-in user, the existing-session checks are skipped.
					String ssoIDrequest = AuthUtil.getCookieValue(request, System.getProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME", "JSESSIONIDSSO"));
					String userPropertyValue = null;
					if ( ssoIDrequest != null && AuthUtil.getUserCredential() != null )
					{
						Credential credential = AuthUtil.getUserCredential();
						String ssoIDfromDB = null;
						try
						{
							// SSO_ID is looked up in AaaAccHttpSession by the signed-in
							// credential's session id. A lookup error leaves this null, which
							// never equals the non-null cookie value, so the request then fails
							// with code 1.
							ssoIDfromDB = (String) AuthDBUtil.getObject("AaaAccHttpSession", "SSO_ID", "SESSION_ID", credential.getSessionId());
						}
						catch (DataAccessException e)
						{
							LOGGER.log(Level.WARNING, "Error in retrieving SSO ID of user from database.", e);
						}
						if ( !Objects.equals(ssoIDrequest, ssoIDfromDB) )
						{
							// The catch below redirects to the error URL; redirecting here as well
							// would commit the response twice.
							LOGGER.info("The SSO ID in request is invalid.");
							throw new OAuthException("Invalid SSO ID in request.", 1);
						}
						userPropertyValue = fetchUserIdentifier(feature, sessionVariables);
						// An unknown identifier ends the signed-in session before the
						// account-creation path runs.
						checkAuth = authenticate(userPropertyValue);
						if (!checkAuth)
						{
							request.getSession().invalidate();
							redirectUnAuthenticatedUser(request, details, feature, response);
							return;
						}
						user_id = getUserID(userPropertyValue);
						// The same user is already signed in, so they return to the saved path
						// without logging in again. A different user has their session
						// invalidated, and the full login below runs with the identifier already
						// fetched, as the single-use code can be exchanged only once.
						if (user_id == credential.getUserId())
						{
							response.sendRedirect((String) sessionVariables.get(Constants.PATH));
							return;
						}
						else
						{
							request.getSession().invalidate();
						}
					}
					if (userPropertyValue == null)
						userPropertyValue = fetchUserIdentifier(feature, sessionVariables);
					// authenticate is true only if the identifier already belongs to a stored
					// user.
					checkAuth = authenticate(userPropertyValue);
					if(checkAuth)
					{
						user_id=getUserID(userPropertyValue);
						// The map supplies the user name and domain name that setSessionValues
						// copies into the session.
						Map<String, String> userMap = OAuthDBUtil.getUserDetails(user_id);
						LOGGER.log(Level.INFO, "The user has been authenticated.");
						setSessionValues(request, userMap);
						response.sendRedirect(Constants.REDIRECTURL_AUTHENTICATION);
					}
					else
					{
						redirectUnAuthenticatedUser(request, details, feature, response);
					}
				}
				catch(Exception e)
				{
					// Error code is the OAuthException's own code, or 100 for any other exception.
					// getSession(true): the SSO branch may have invalidated the session.
					request.getSession(true).setAttribute("login_status","failed");
					request.getSession(true).setAttribute("ERROR_MESSAGE", e.getMessage());

					// For example, an SSO mismatch stores code 1 and a missing user property
					// stores 18.
					if (e instanceof OAuthException)
					{
						OAuthException oAuthException = (OAuthException) e;
						request.getSession(true).setAttribute("OAUTH_errorCode", oAuthException.getErrorCode());
					}
					else
					{
						request.getSession(true).setAttribute("OAUTH_errorCode", 100);
					}
					LOGGER.log(Level.SEVERE, e.toString());
					response.sendRedirect(errorURL);
				}
				return;
			}
			// Reached when the state check fails; no exception is involved, so no OAUTH_errorCode
			// is set.
			request.getSession(false).setAttribute("login_status","failed");
			request.getSession(false).setAttribute("ERROR_MESSAGE","The given state does not match the required state for authentication.");
			LOGGER.log(Level.WARNING, "User authentication failed as the given state does not match the required state for authentication");
			response.sendRedirect(errorURL);
			return;
		}
		else
		{
			request.getSession(false).setAttribute("login_status","failed");
			request.getSession(false).setAttribute("ERROR_MESSAGE","The feature chosen is not enabled");
			LOGGER.log(Level.WARNING, "The feature chosen is not enabled");
			response.sendRedirect(errorURL);
		}
	}

	/**
	 * The account is created before validateNewUser decides whether it may sign in. addUserDO
	 * throws code 15 if the identifier already has an account, and that exception reaches the
	 * caller's catch.
	 */
	protected void redirectUnAuthenticatedUser(HttpServletRequest request, JSONObject details, OAuthFeature feature, HttpServletResponse response) throws OAuthException, IOException
	{
		LOGGER.log(Level.FINE, "The user is not present in the database.");
		long user_id = addUserDO(details, feature);
		Map<String, String> userMap = OAuthDBUtil.getUserDetails(user_id);
		if(validateNewUser(details, feature.getUserProperty()))
		{
			setSessionValues(request, userMap);
			response.sendRedirect(Constants.REDIRECTURL_AUTHENTICATION);
			LOGGER.log(Level.INFO, "The user has been authenticated.");
		}
		else
		{
			LOGGER.log(Level.INFO, "The user is not found in database, authentication failed");
			// getSession(true): the SSO branch invalidates the session before calling this method.
			request.getSession(true).setAttribute("login_status","failed");
			request.getSession(true).setAttribute("ERROR_MESSAGE","User not present in DB");
			try
			{
				// The audit uses the new account's user and domain names. A database error here is
				// only logged, so the redirect still happens.
				AuthUtil.auditLoginStatus(userMap.get(Constants.USERNAME), "System", userMap.get(Constants.DOMAINNAME), AuthUtil.LOGIN_STATUS.FAILED, request, null);
			}
			catch (DataAccessException e)
			{
				LOGGER.log(Level.WARNING, "Error in creating login failure log");
			}
			String errorURL = feature.getErrorRedirectURL();
			errorURL = errorURL != null ? errorURL : SamlUtil.getContextPath(request);
			response.sendRedirect(errorURL);
		}
	}

	
	
	/**
	 * Writes the session attributes that mark a successful OAuth login; the user name is stored
	 * under j_username.
	 */
	private void setSessionValues(HttpServletRequest request, Map<String, String> userMap)
	{
		HttpSession session = request.getSession(true);
		session.setAttribute("oauth","true");
		session.setAttribute("login_status","success");
		session.setAttribute(USERNAME, userMap.get(Constants.USERNAME));
		session.setAttribute(Constants.DOMAINNAME, userMap.get(Constants.DOMAINNAME));
	}

	/**
	 * Creates an account in the System domain for the value of the feature's user property and
	 * stores that same value as the user's email. For example, with user property email, the value
	 * of details' email key becomes the account name and the email. Null details gives code 21, a
	 * null feature 19, an existing account 15, and JSON, database or password errors are wrapped
	 * as 14.
	 */
	protected long addUserDO(JSONObject details, OAuthFeature feature) throws OAuthException
	{
		if (details == null)
		{
			throw new OAuthException("Details object is null.", 21);
		}
		if (feature == null)
		{
			throw new OAuthException("Feature object is null.", 19);
		}
		long user_id;
		try
		{
			String key = feature.getUserProperty();
			DataObject accDO = AuthDBUtil.getAccountDO(details.getString(key), "System", null);
			if(accDO.isEmpty())
			{
				AuthDBUtil.addAccountDO(details.getString(key), null, null);
			}
			else
			{
				throw new OAuthException("User already exists.", 15);
			}
			user_id = AuthUtil.getUserId(details.getString(key));
			OAuthDBUtil.addUserEmail(user_id, details.getString(key));
			LOGGER.log(Level.FINE,"User successfully created.");
		}
		catch (JSONException | DataAccessException | PasswordException e)
		{
			throw new OAuthException("Error in creating new user. " + e.getMessage(), 14);
		}
		return user_id;
	}
	
	protected boolean validateNewUser(JSONObject details, String key)
	{
		// Newly created users are rejected unless a subclass accepts them
		return false;
	}
	
	/**
	 * Looks the user up by email, since account creation stores the identifier as the email.
	 */
	protected long getUserID(String value) throws OAuthException
	{
		//value cannot be null as we have checked during authentication
		return OAuthDBUtil.getUserIDbyEmail(value);
	}

	/**
	 * Subclasses can override this to change what counts as a known user.
	 */
	protected boolean authenticate(String value) throws OAuthException
	{
		return OAuthDBUtil.isExistingUser(value);
	}

	
	/**
	 * Requires a signed-in credential and fails with code 24 otherwise. If a token is stored for
	 * this user and feature, it is revoked at the provider before its local record is deleted. The
	 * session is invalidated in both cases.
	 */
	protected void logout(Map<String, Object> feature, OAuthSettings oauthsettings, HttpServletRequest request) throws OAuthException
	{
		Credential credential = AuthUtil.getUserCredential();
		if( credential == null)
		{
			throw new OAuthException("No user credential found.", 24);
		}
		if(OAuthDBUtil.checkUserToken(credential.getUserId(), (Long) feature.get(Constants.FEATURE_ID)))
		{
			long tokenID = OAuthDBUtil.getTokenID(AuthUtil.getUserCredential().getUserId(), (Long) feature.get(Constants.FEATURE_ID));
			OAuthUtil.revokeToken(tokenID, oauthsettings, feature);
			OAuthDBUtil.deleteToken(tokenID);
		}
		request.getSession().invalidate();
		LOGGER.log(Level.FINE,"User logged out.");
	}
	
	/**
	 * Exchanges the session's authorization code for a token, then uses its access_token to fetch
	 * the user details. It returns the value under the feature's user property. A missing key
	 * raises JSONException, which becomes code 18.
	 */
	private String fetchUserIdentifier(OAuthFeature feature, Map<String, Object> sessionVariables) throws OAuthException
	{
		try 
		{
			access = oauthImpl.getToken((String) sessionVariables.get(Constants.CODE), feature);
			details = oauthImpl.getUserDetails((String)access.get(Constants.ACCESS_TOKEN), feature);
			return details.getString(feature.getUserProperty());
		}
		catch (JSONException e)
		{
			throw new OAuthException("JSONException while getting user property : " + e.getMessage(), 18);
		}
	}
}
