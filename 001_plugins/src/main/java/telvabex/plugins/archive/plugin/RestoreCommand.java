package telvabex.plugins.archive.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContextFactory;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Restores the selected clips; when overrides are allowed, the form arguments are a label, the
 * override fields, then a submit button.
 */
public class RestoreCommand implements Command
{
	protected ServiceManager serviceManager;
	protected ArchiveServiceConfig archiveServiceConfig;
	protected int userID;
	protected String name;
	protected String jobType;
	protected JSONObject allowedOverrides;
	protected OperationResult archiveResult;
	
	public RestoreCommand(ServiceManager serviceManager, ArchiveServiceConfig archiveServiceConfig, int userID, String name, String jobType, JSONObject allowedOverrides)
	{
		this.serviceManager = serviceManager;
		this.archiveServiceConfig = archiveServiceConfig;
		this.userID = userID;
		this.name = name;
		this.jobType = jobType;
		this.allowedOverrides = allowedOverrides;
	}
	
	public RestoreCommand(ServiceManager serviceManager, int userID, String name, String jobType, JSONObject allowedOverrides)
	{
		this(serviceManager, null, userID, name, jobType, allowedOverrides);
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
		// Without a config the override fields cannot be built, so no form is shown.
		if (allowedOverrides != null && allowedOverrides.size() > 0 && archiveServiceConfig != null)
		{
			ArrayList<CommandArgument> args = new ArrayList<CommandArgument>();
			
			args.add(new CommandArgument("Restoring files:", "label"));

			// add user-defined overrides
			
			args.addAll(archiveServiceConfig.getOverrideFields(allowedOverrides, userID));
			
			// add 'Submit' button
			
			args.add(new CommandArgument("Schedule " + jobType + " to " + archiveServiceConfig.getName(), "submit", new String[]{"Submit","Cancel"}));
			
			return args.toArray(new CommandArgument[0]);
		}
		else
		{
			return null;
		}
	}

	public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception
	{
		// This dereferences archiveServiceConfig, so instances made with the constructor that
		// passes a null config must have it set before execute.
		archiveServiceConfig.debug("RestoreCommand","execute","restore clip(s) from archive");
		
		CommandResponse response = new CommandResponse();
		
		// The submit button is always the last argument, so "Cancel" there returns an empty
		// response with nothing scheduled.
		if (params.arguments != null && params.arguments.length > 0 && params.arguments[params.arguments.length-1].equals("Cancel"))
		{
			return response;
		}
		
		if (params.clips.length == 0)
		{
			response.message = "No clips selected";
			response.resultMode = 2;
			return response;
		}
		
		RestAPI catDVapi = serviceManager.createRestAPI();
		JSONObject overrides = new JSONObject();
		
		try
		{
			if (allowedOverrides != null && allowedOverrides.size() > 0)
			{
				// extract the value of the override fields ...
				
				String[] overrideFieldValues = Arrays.copyOfRange(params.arguments, 1, params.arguments.length-1);
				
				overrides = ArchiveCommandHelper.getOverrides(allowedOverrides, overrideFieldValues);
				
				// if this is a 'normal' restore command, update the overrides in the service config
				
				if (!(this instanceof WorkerRestoreCommand))
				{
					archiveServiceConfig.updateUserDefaults(userID, overrides);

					// this may add one or more new service accounts to the config
					
					ArchiveCommandHelper.updateServiceData(catDVapi, archiveServiceConfig);
				}
			}
			
			// see if the number of accounts in use will change
			// i.e. is this job going to use all available accounts?
			
			int priorAccountsInUseCount = archiveServiceConfig.getAccountsInUseCount();

			// *** all the following code must be inside the try block so as not
			// to leave any dangling CatDV sessions ***
			
			JobContextFactory factory = JobContextFactoryRegistry.get(archiveServiceConfig.getType());
			ArchiveJobContext jobContext = (ArchiveJobContext)factory.createJobContext(catDVapi, archiveServiceConfig);

			Map<Integer, ServiceClip> jobClips = ArchiveCommandHelper.getJobClips(params, jobContext, false);
			archiveResult = jobContext.scheduleRestore(jobType, userContext.getUserID(), jobClips, overrides);
			
			// Only a rise in the in-use account count triggers a write of the service config back
			// to CatDV.
			if (priorAccountsInUseCount < archiveServiceConfig.getAccountsInUseCount())
			{
				// at least one additional account is now being used
				// so we need to update the service config in CatDV

				ServiceContext serviceContext = new ServiceContext(catDVapi);
				serviceContext.updateServiceConfigParams(archiveServiceConfig);
			}
			
			response.resultMode = archiveResult.getErrors().size() > 0 ? 1 : 0;
			response.message = "Initiated transfer of " + archiveResult.getNumFiles() + " file(s)";

			if (jobClips.size() < params.clips.length)
			{
				// extra info to display if any duplicates/nothing to do
				
				int numDuplicates = params.clips.length - jobClips.size();
				archiveResult.setNumDuplicates(numDuplicates);
				
				response.message += "\nIgnored " + numDuplicates + " duplicate(s) or no source media";
			}
				
			if (archiveResult.getErrors().size() > 0)
			{
				response.message += "\n\n" + archiveResult.getErrorsAsString();
			}
			
			// send notification for each job
			
			for (Job job : archiveResult.getJobs())
			{
				serviceManager.sendNotification(job.getStatusNotificationDetails());
			}
		}
		finally
		{
			// make sure we always log off CatDV SDK session
			catDVapi.logoff();
		}
		
		return response;
	}
}
