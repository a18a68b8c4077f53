// Stand-in for the host server's context, the ServerContext4 the host hands the plugin: REST calls
// go to the in-memory HostRestAPI, and notifications go to the listeners whose filters they match.
// It is not the host and not part of the plugin.
package telvabex.catdv.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.NotificationListener;
import telvabex.catdv.plugin.ServerContext4;

public class HostServerContext implements ServerContext4
{
	private final HostRestAPI restAPI;
	private final List<Object[]> listeners = new ArrayList<Object[]>();

	public HostServerContext(HostRestAPI restAPI)
	{
		this.restAPI = restAPI;
	}

	public HostRestAPI getRestAPI()
	{
		return restAPI;
	}

	@Override
	public String callRESTAPI(String method, String queryString, String jsonPostData)
	{
		return restAPI.call(method, queryString, jsonPostData);
	}

	/**
	 * Hands the details to each listener with a filter whose entries all match them.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void sendNotification(Map<String, Object> details)
	{
		for (Object[] listener : new ArrayList<Object[]>(listeners))
		{
			for (Map<String, Object> filter : (List<Map<String, Object>>) listener[0])
			{
				boolean match = true;
				for (Map.Entry<String, Object> entry : filter.entrySet())
					match &= String.valueOf(entry.getValue()).equals(String.valueOf(details.get(entry.getKey())));
				if (match)
				{
					((NotificationListener) listener[1]).onNotification(details);
					break;
				}
			}
		}
	}

	@Override
	public void setNotificationListener(List<Map<String, Object>> filters, NotificationListener listener)
	{
		listeners.add(new Object[] { filters, listener });
	}
}
