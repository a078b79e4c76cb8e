// Stand-in for the host framework's authentication helper (com.adventnet.authentication.util), not served by any registry.
// The current request's Credential is the one the application's filter set for this thread.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class AuthUtil
{
	public enum LOGIN_STATUS
	{
		FAILED
	}

	private static final ThreadLocal<Credential> CURRENT = new ThreadLocal<>();

	public static Credential getUserCredential()
	{
		return CURRENT.get();
	}

	public static void setUserCredential(Credential credential)
	{
		CURRENT.set(credential);
	}

	public static long getUserId(String name) throws DataAccessException
	{
		Object userId = AuthDBUtil.getObject("AaaAccount", "USER_ID", "NAME", name);
		if (userId == null)
		{
			throw new DataAccessException("No account named " + name, null);
		}
		return (Long) userId;
	}

	public static String getCookieValue(HttpServletRequest request, String name)
	{
		if (request.getCookies() != null)
		{
			for (Cookie cookie : request.getCookies())
			{
				if (cookie.getName().equals(name))
				{
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	public static void auditLoginStatus(String name, String service, String domainName, LOGIN_STATUS status, HttpServletRequest request, String reason) throws DataAccessException
	{
		Row row = new Row("AaaLoginAudit");
		row.set("NAME", name);
		row.set("SERVICE", service);
		row.set("DOMAINNAME", domainName);
		row.set("STATUS", status.name());
		row.set("REMOTE_ADDR", request.getRemoteAddr());
		row.set("REASON", reason);
		WritableDataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		DataAccess.add(dataObject);
	}
}
