/*
 * Menu entry that prepares a restore. It loads the service state and stops when no accounts are
 * configured. Otherwise it chains a RestoreCommand built with the loaded ArchiveServiceConfig, the
 * user's ID and the configured restore overrides, so that command can show its override form and
 * schedule the job.
 */
package telvabex.plugins.archive.plugin;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceManager;

public class RestoreWrapperCommand implements Command
{
	private ServiceManager serviceManager;
	private String serviceType;
	private String name;
	private String jobType;
	
	public RestoreWrapperCommand(ServiceManager serviceManager, String name, String jobType)
	{
		ServiceConfig serviceConfig = serviceManager.getServiceState().getConfig();

		this.serviceManager = serviceManager;
		// The type is captured once, at construction, and execute uses it only as the log
		// category.
		this.serviceType = serviceConfig.getType();
		this.name = name;
		this.jobType = jobType;
	}
	
	public String getName()
	{
		return name;
	}

	public int getMenu()
	{
		return 774;
	}

	public int getClipMode()
	{
		return 6;
	}

	public String getShortcut()
	{
		return null;
	}
	
	public CommandArgument[] getArguments()
	{
		return null;
	}
	
	public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception
	{
		ServiceLog.debug(serviceType, "RestoreWrapperCommand", "execute", "restore clip(s) from archive");
		
		CommandResponse response = new CommandResponse();
		
		try
		{
			serviceManager.getServiceState().load();
		}
		catch(ServiceException e)
		{
			response.message = "Failed to load service - "+e.getMessage();
			response.resultMode = 2;
			return response;
		}
		
		// Read after load, so the chained command gets the freshly loaded config.
		ArchiveServiceConfig archiveServiceConfig = (ArchiveServiceConfig)serviceManager.getServiceState().getConfig();
		
		if (archiveServiceConfig.getAccounts().size() == 0)
		{
			response.message = "No '" + archiveServiceConfig.getName() + "' service accounts have been added";
			response.resultMode = 2;
			return response;
		}
		
		// add another command representing what would have been on the UI form
		
		response.chainedAction = new RestoreCommand(serviceManager, archiveServiceConfig, userContext.getUserID(), name, jobType, archiveServiceConfig.getRestoreOverrides());
		// The config must be passed: RestoreCommand.getArguments builds its form only when the
		// config is non-null and the overrides are non-empty, and its execute calls the config
		// directly.
		response.resultMode = 4;
		
		return response;
	}
}
