/*
 * Checked exception that ServerConnection throws when a REST reply's status is "AUTH".
 */
package telvabex.plugins.shared.rest.client;

public class RestAPIAuthException extends Exception
{
	public RestAPIAuthException(String message)
	{
		super(message);
	}
}
