// Stand-in for the host framework's persistence error (com.adventnet.persistence), not served by any registry.
package com.adventnet.persistence;

public class DataAccessException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DataAccessException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
