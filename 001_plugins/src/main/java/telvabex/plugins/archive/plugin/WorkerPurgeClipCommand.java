/*
 * Purges the clips passed to the command. It removes duplicate clips, looks each one up as a
 * service clip in a new archive job context, and hands the clips it finds to that context's purge.
 * The purge result goes back as JSON in the response message.
 */
package telvabex.plugins.archive.plugin;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.serialization.JSON;

public class WorkerPurgeClipCommand implements Command
{
	// variables
	private ServiceManager serviceManager = null;
	private String name;

	// constructor
	public WorkerPurgeClipCommand(ServiceManager serviceManager, String name)
	{
		this.serviceManager = serviceManager;
		this.name = name;
	}

	// name
	public String getName()
	{
		return(name);
	}

	// menu
	public int getMenu()
	{
        return(0);
	}

	// mode
	public int getClipMode()
	{
		return(5);
	}
	
	// shortcut
	public String getShortcut()
	{
		return(null);
	}
	
	// arguments
	public CommandArgument[] getArguments()
	{
		return(null);
	}
	
	// run
	public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception
	{
		ArchiveServiceState serviceState = (ArchiveServiceState)serviceManager.getServiceState();
		serviceState.getConfig().debug("WorkerPurgeClipCommand", "execute", "purge clip(s)");
		
		CommandResponse response = new CommandResponse();
		ArchiveJobContext jobContext = (ArchiveJobContext)serviceState.createJobContext();

		OperationResult purgeResult = null;
        
        // Only clips whose ID the job context resolves are purged; unresolved ones are skipped
        // without notice, so the purge may receive fewer clips than were passed, or an empty list.
        ArrayList<Clip> uniqueClips = ArchiveCommandHelper.getAllUniqueClips(params.clips);
        List<ServiceClip> purgeClips = new ArrayList<>();
        for (Clip uc : uniqueClips)
        {
            ServiceClip sc = jobContext.getClip(uc.getClipID());
            if (sc != null) purgeClips.add(sc);
        }

	    purgeResult = jobContext.purgeClips(purgeClips, serviceState);
		
		
		// resultMode is 0 whatever the purge outcome, so success or failure is carried only inside
		// the JSON message.
		response.resultMode = 0;
		response.message = JSON.stringify(purgeResult.getAsJSONObject());
		
		return(response);
	}
}
