package telvabex.plugins.archive.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Worker-side restore: reloads state, applies the configured restore overrides, then runs the
 * ordinary restore flow.
 */
public class WorkerRestoreCommand extends RestoreCommand
{
	// constructor
	public WorkerRestoreCommand(ServiceManager serviceManager, JSONObject allowedOverrides, String name, String jobType)
	{
		super(serviceManager, 0, name, jobType, allowedOverrides);
	}
	
	// menu
	public int getMenu()
	{
		return(0);
	}
	
	// arguments
	public CommandArgument[] getArguments()
	{
		// build commandline argument list
		ArrayList<CommandArgument> editArgs = new ArrayList<CommandArgument>();
		
		// Each override value becomes one text argument, in the order of the override names, which
		// is the order ArchiveCommandHelper.getOverrides reads the values in.
		for (String overrideName : allowedOverrides.getMemberNames())
			editArgs.add(new CommandArgument(allowedOverrides.getString(overrideName), "text"));
		
		return(editArgs.toArray(new CommandArgument[0]));
	}
	
	// run
	public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception
	{
		CommandResponse response = new CommandResponse();
		
		// reload job manager state before restore
		serviceManager.getServiceState().load();
		
		// get worker config and invoke superclass to do restore
		ArchiveServiceConfig serviceConfig = (ArchiveServiceConfig)serviceManager.getServiceState().getConfig();
		archiveServiceConfig = serviceConfig;

		allowedOverrides = archiveServiceConfig.getAllRestoreOverrides();
		// With no accounts configured the restore stops here with result mode 2 and an explanatory
		// message.
		if (serviceConfig.getAccounts().size() == 0)
		{
			response.message = "No '" + serviceConfig.getName() + "' service accounts have been added";
			response.resultMode = 2;
			return(response);
		}
		
		archiveServiceConfig.setRestoreOverrides(allowedOverrides);

		userID = userContext.getUserID();

		// wrap the arguments with 'Title' and 'Submit'
		List<String> paramArgsList = new ArrayList<String>();
		paramArgsList.add("Title");
		Collections.addAll(paramArgsList, params.arguments);
		paramArgsList.add("Submit");
		params.arguments = paramArgsList.toArray(new String[0]);

		response = super.execute(userContext, params);
		// The superclass message is replaced by the serialized archiveResult, which must be set by
		// super.execute.
		response.message = JSON.stringify(archiveResult.getAsJSONObject());
		
		return(response);
	}
	
}
