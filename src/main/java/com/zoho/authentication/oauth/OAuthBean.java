/*
 * Declares management operations for OAuth providers, identified by pid, and their features,
 * identified by fid. These cover adding, updating, enabling, disabling and deleting them. Most
 * failures are reported as OAuthException.
 */
package com.zoho.authentication.oauth;

import com.adventnet.persistence.DataAccessException;

public interface OAuthBean
{
	@Deprecated
	public void disableProvider(long pid) throws OAuthException;

	public void disableFeature(long fid) throws OAuthException;

	public void enableFeature(long fid) throws OAuthException;

	@Deprecated
	public void enableProvider(long pid) throws OAuthException;

	public void updateFeature(long fid, String updateKey, Object updateValue) throws OAuthException;

	public void updateProvider(long pid, String updateKey, Object updateValue) throws OAuthException;

	/**
	 * This is the one operation that can also throw DataAccessException directly.
	 */
	public void deleteFeature(long fid) throws DataAccessException, OAuthException;

	/**
	 * The long parameter form is deprecated; addFeature taking an OAuthFeature is the undeprecated
	 * way to add a feature.
	 */
	@Deprecated
	public void addFeature(long pid, String name, String description, String getResourceURL, String clientSecret,
			String scope, String userProperty, String mappedProperty, String featureRedirectURL, boolean isRefreshTokenSupported,
			String errorRedirectURL, String logoutURL, boolean isEnabled) throws OAuthException;
	
	/**
	 * This shorter deprecated form omits refresh-token support, error redirect URL, logout URL and
	 * the enabled flag.
	 */
	@Deprecated
	public void addFeature(long pid, String name, String description, String getResourceURL, String clientSecret,
			String scope, String userProperty, String mappedProperty, String featureRedirectURL) throws OAuthException;

	public void addProvider(OAuthSettings oauthsetting) throws OAuthException;

	public void deleteProvider(long pid) throws OAuthException;

	public void addFeature(OAuthFeature oauthFeature) throws OAuthException;
	
}
