// Stand-in for the context the host hands a command for the user who runs it. It is not the host
// and not part of the plugin.
package telvabex.catdv.host;

import telvabex.catdv.plugin.ClientContext3;

public class HostClientContext implements ClientContext3
{
	private final HostRestAPI restAPI;
	private final int userID;
	private final int roleID;

	public HostClientContext(HostRestAPI restAPI, int userID, int roleID)
	{
		this.restAPI = restAPI;
		this.userID = userID;
		this.roleID = roleID;
	}

	@Override
	public int getUserID()
	{
		return userID;
	}

	@Override
	public int getRoleID()
	{
		return roleID;
	}

	@Override
	public boolean isWebClient()
	{
		return false;
	}

	@Override
	public String callRESTAPI(String method, String queryString, String jsonPostData)
	{
		return restAPI.call(method, queryString, jsonPostData);
	}
}
