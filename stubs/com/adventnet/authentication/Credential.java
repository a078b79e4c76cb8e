// Stand-in for the host framework's signed-in user (com.adventnet.authentication), not served by any registry.
package com.adventnet.authentication;

import java.io.Serializable;

public class Credential implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final long userId;
	private final String sessionId;

	public Credential(long userId, String sessionId)
	{
		this.userId = userId;
		this.sessionId = sessionId;
	}

	public long getUserId()
	{
		return userId;
	}

	/**
	 * The HTTP session the user signed in on, the key of its AaaAccHttpSession row.
	 */
	public String getSessionId()
	{
		return sessionId;
	}
}
