// Stand-in for the host framework's password-policy error (com.adventnet.authentication), not served by any registry.
package com.adventnet.authentication;

public class PasswordException extends Exception
{
	private static final long serialVersionUID = 1L;
}
