package com.zoho.authentication.oauth;

import java.util.Map;

import org.json.JSONObject;

/**
 * Token and user-detail calls of one provider, with the feature given as a map keyed by Constants.
 */
public interface OAuthInterface
{
	@Deprecated
	public JSONObject getToken(String code, Map<String, Object> feature) throws OAuthException;

	@Deprecated
	public JSONObject getDetails(long tokenID, Map<String, Object> feature) throws OAuthException;

	@Deprecated
	public JSONObject getNewToken(long tokenID, Map<String, Object> feature) throws OAuthException;

	public JSONObject getDetailsFromAuthCode(String code, Map<String, Object> feature) throws OAuthException;
}
