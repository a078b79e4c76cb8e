/*
 * Looks up accounts, user emails and stored OAuth tokens through DataAccess, and adds user emails
 * and deletes tokens. Every read goes through findRow, which takes the first row of a table that
 * matches a Criteria built by criteria or tokenCriteria. Each persistence failure is rethrown as
 * an OAuthException that carries the underlying message and error code 0. Lookups that need a row
 * throw when none is found, while isExistingUser and checkUserToken report a missing row as false.
 */
package com.zoho.authentication.oauth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes the accounts' emails and the stored tokens for the callback handlers.
 */
public class OAuthDBUtil
{
	/**
	 * Returns a two-entry map of the account's NAME and DOMAINNAME under Constants.USERNAME and
	 * Constants.DOMAINNAME; an unknown user ID throws instead of giving an empty map.
	 */
	public static Map<String, String> getUserDetails(long userId) throws OAuthException
	{
		Row account = findRow("AaaAccount", criteria("AaaAccount", "USER_ID", userId));
		if (account == null)
		{
			throw new OAuthException("No account with user ID " + userId + ".");
		}
		Map<String, String> userMap = new HashMap<>();
		userMap.put(Constants.USERNAME, (String) account.get("NAME"));
		userMap.put(Constants.DOMAINNAME, (String) account.get("DOMAINNAME"));
		return userMap;
	}

	/**
	 * The method makes no duplicate check of its own, so a rejected insert surfaces as an
	 * OAuthException with the DataAccessException message appended.
	 */
	public static void addUserEmail(long userId, String email) throws OAuthException
	{
		Row row = new Row("AaaUserEmail");
		row.set("USER_ID", userId);
		row.set("EMAIL", email);
		WritableDataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		try
		{
			DataAccess.add(dataObject);
		}
		catch (DataAccessException e)
		{
			throw new OAuthException("Error in adding user email to database. " + e.getMessage());
		}
	}

	/**
	 * If several rows share the email, the first one findRow returns decides the user ID.
	 */
	public static long getUserIDbyEmail(String email) throws OAuthException
	{
		Row row = findRow("AaaUserEmail", criteria("AaaUserEmail", "EMAIL", email));
		if (row == null)
		{
			throw new OAuthException("No user with email " + email + ".");
		}
		return row.getLong("USER_ID");
	}

	/**
	 * Runs the same lookup as getUserIDbyEmail but reports absence as false; database errors still
	 * throw.
	 */
	public static boolean isExistingUser(String email) throws OAuthException
	{
		return findRow("AaaUserEmail", criteria("AaaUserEmail", "EMAIL", email)) != null;
	}

	/**
	 * A token is identified by the pair of user ID and feature ID, so the same user can hold
	 * separate tokens for different features.
	 */
	public static boolean checkUserToken(long userId, long fid) throws OAuthException
	{
		return findRow("OAuthTokens", tokenCriteria(userId, fid)) != null;
	}

	public static long getTokenID(long userId, long fid) throws OAuthException
	{
		Row row = findRow("OAuthTokens", tokenCriteria(userId, fid));
		if (row == null)
		{
			throw new OAuthException("No token of user " + userId + " for feature " + fid + ".");
		}
		return row.getLong("TOKEN_ID");
	}

	/**
	 * The Row carries only TOKEN_ID, so that key alone selects the row to delete.
	 */
	public static void deleteToken(long tokenID) throws OAuthException
	{
		Row row = new Row("OAuthTokens");
		row.set("TOKEN_ID", tokenID);
		try
		{
			DataAccess.delete(row);
		}
		catch (DataAccessException e)
		{
			throw new OAuthException("Error in deleting token from database. " + e.getMessage());
		}
	}

	private static Criteria criteria(String tableName, String columnName, Object value)
	{
		// Every single-column match in this class is built here; tokenCriteria joins two of them.
		return new Criteria(Column.getColumn(tableName, columnName), value, 0);
	}

	private static Criteria tokenCriteria(long userId, long fid)
	{
		return criteria("OAuthTokens", "USER_ID", userId).and(criteria("OAuthTokens", "FEATURE_ID", fid));
	}

	/**
	 * The first matching row, or null when none matches.
	 */
	private static Row findRow(String tableName, Criteria criteria) throws OAuthException
	{
		try
		{
			// Wrapping the exception here keeps DataAccessException out of every caller's
			// signature, and the table name in the message shows which read failed.
			return DataAccess.get(tableName, criteria).getRow(tableName);
		}
		catch (DataAccessException e)
		{
			throw new OAuthException("Error in reading " + tableName + " from database. " + e.getMessage());
		}
	}
}
