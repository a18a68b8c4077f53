/*
 * A ServiceException subtype that only passes its message to its parent.
 */
package telvabex.plugins.job;

import telvabex.plugins.service.ServiceException;

public class JobNotFoundException extends ServiceException
{
	public JobNotFoundException(String message)
	{
		super(message);
	}
}
