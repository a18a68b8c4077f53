/*
 * Entry point for purging the selected clips. It loads the service state, rejects an empty
 * selection or a config with no accounts, and then removes duplicate clips. It then chains a
 * PurgeClipCommand at index 0 with an empty message and a zero count, and that command walks the
 * rest of the list itself.
 */
package telvabex.plugins.archive.plugin;

import java.util.ArrayList;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceManager;

public class PurgeCommand implements Command
{
	private ServiceManager serviceManager;
	private String name;
	
	public PurgeCommand(ServiceManager serviceManager, String name)
	{
		this.serviceManager = serviceManager;
		this.name = name;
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
		CommandResponse response = new CommandResponse();
		
		try
		{
			// Loading first means the cast and the config reads below see current settings; a load
			// failure is reported with the exception's text.
			serviceManager.getServiceState().load();
		}
		catch(ServiceException e)
		{
			response.message = "Failed to load service - "+e.getMessage();
			response.resultMode = 2;	
			return response;
		}
		
		ArchiveServiceState serviceState = (ArchiveServiceState)serviceManager.getServiceState();	
		serviceState.getConfig().debug("PurgeCommand","execute","purge clip(s)");
		
		if (params.clips.length == 0)
		{
			response.message = "No clips selected";
			response.resultMode = 2;	
			return response;
		}

		// Any other exception in this block is printed and reported as a purge error instead of
		// propagating.
		try
		{
			if (serviceState.getConfig().getAccounts().size() == 0)
			{
				response.resultMode = 2;
				response.message = "No '" + serviceState.getConfig().getName() + "' service accounts have been added";
			}
			else
			{
				// chain a purge command starting with the first unique clip
				
				ArrayList<Clip> allClips = ArchiveCommandHelper.getAllUniqueClips(params.clips);

				// The unique list becomes the fixed array that every chained PurgeClipCommand
				// shares and reads by index.
				response.chainedAction = new PurgeClipCommand(serviceManager, allClips.toArray(new Clip[allClips.size()]), 0, "", 0, null, false);
				response.resultMode = 4;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			response.resultMode = 2;
			response.message = "Purge error: " + e.getMessage();	
		}
		
		return response;
	}
}
