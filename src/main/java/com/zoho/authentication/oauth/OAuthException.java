package com.zoho.authentication.oauth;

/**
 * Raised by every failing OAuth call; the error code tells the failure apart.
 */
public class OAuthException extends Exception
{
	private static final long serialVersionUID = 1L;
	private final int errorCode;

	public OAuthException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * A failure with no code of its own; getErrorCode() gives 0.
	 */
	public OAuthException(String message)
	{
		this(message, 0);
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
