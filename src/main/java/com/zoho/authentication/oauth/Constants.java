/*
 * Holds string keys and fixed values shared across the OAuth package. They cover session and
 * feature map keys, provider and feature property names, OAuth 2.0 token-response fields,
 * user-detail map keys and the login redirect target.
 */
package com.zoho.authentication.oauth;

public class Constants
{
	public static final String AUTHENTICATION_STATE = "AUTHENTICATION";
	/**
	 * Relative path of the servlet form-login action; AuthResponse redirects here after setting
	 * the session values.
	 */
	public static final String REDIRECTURL_AUTHENTICATION = "j_security_check";
	/**
	 * Key under which the authorization code is read from the session variables.
	 */
	public static final String CODE = "code";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String PATH = "path";

	// Provider keys
	public static final String PROVIDER_ID = "pid";
	
	//Feature keys
	public static final String FEATURE_ID = "fid";
	public static final String FEATURE_NAME = "name";
	public static final String FEATURE_REDIRECTURL = "redirectURL";
	public static final String FEATURE_CLIENTSECRET = "clientSecret";
	public static final String FEATURE_SCOPE = "scope";
	public static final String FEATURE_STATE = "state";
	public static final String FEATURE_USERPROPERTY = "userProperty";
	public static final String FEATURE_MAPPEDPROPERTY = "mappedProperty";
	public static final String FEATURE_RESOURCEURL = "resourceURL";
	public static final String FEATURE_SUPPORTSREFRESHTOKEN = "supportsRefreshToken";
	public static final String FEATURE_ERRORURL = "errorURL";
	public static final String FEATURE_LOGOUTURL = "logoutURL";
	public static final String FEATURE_ISENABLED = "isEnabled";
	
	//Access Token keys
	public static final String TOKEN_EXPIRESIN = "expires_in";
	/**
	 * expires_in and refresh_token match the OAuth 2.0 token response field names.
	 */
	public static final String REFRESH_TOKEN = "refresh_token";
	
	//User keys
	public static final String USERNAME = "userName";
	/**
	 * Keys of the user-details map, not session attributes; the session stores the user name under
	 * j_username instead.
	 */
	public static final String DOMAINNAME = "domainName";
	
	//For error response
	public static final String ERROR = "error";

	public static final String PROVIDER_NAME = "providerName";
	public static final String TOKEN_TYPE_ACCESS = "Access";
	public static final String TOKEN_TYPE_REFRESH = "Refresh";
}
