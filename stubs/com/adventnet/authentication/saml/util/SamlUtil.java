// Stand-in for the host framework's SAML helper (com.adventnet.authentication.saml.util), not served by any registry.
package com.adventnet.authentication.saml.util;

import javax.servlet.http.HttpServletRequest;

public class SamlUtil
{
	/**
	 * The application's root URL path, "/" for the root context.
	 */
	public static String getContextPath(HttpServletRequest request)
	{
		return request.getContextPath() + "/";
	}
}
