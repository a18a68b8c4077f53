package telvabex.plugins.archive.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class WorkerBackupCommand extends BackupCommand
{
	private String serviceType;
	
	public WorkerBackupCommand(ServiceManager serviceManager, JSONObject allowedOverrides, String name, String jobType)
	{
		// User ID 0 is a placeholder; execute replaces it with the caller's ID before running the
		// backup.
		super(serviceManager, 0, name, jobType, allowedOverrides);
		
		ServiceConfig serviceConfig = serviceManager.getServiceState().getConfig();

		this.serviceType = serviceConfig.getType();
	}
	
	@Override
	public int getMenu()
	{
		return 0;
	}
	
	@Override
	public CommandArgument[] getArguments()
	{
		ArrayList<CommandArgument> args = new ArrayList<CommandArgument>();
		
		// One text field per override, labelled by its value, in the order of the override names,
		// which is the order ArchiveCommandHelper.getOverrides reads the values in.
		for (String overrideName : allowedOverrides.getMemberNames())
		{
			args.add(new CommandArgument(allowedOverrides.getString(overrideName), "text"));
		}
		
		return args.toArray(new CommandArgument[0]);
	}

	@Override
	public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception
	{
		ServiceLog.debug(serviceType, "WorkerBackupCommand","execute","send clip(s) to archive");
		
		CommandResponse response = new CommandResponse();

		// Unlike the wrapper commands, a load failure here is not caught and propagates out of
		// execute.
		serviceManager.getServiceState().load();
		archiveServiceConfig = (ArchiveServiceConfig)serviceManager.getServiceState().getConfig();
		// This replaces the constructor's overrides with all archive overrides from the freshly
		// loaded config.
		allowedOverrides = archiveServiceConfig.getAllArchiveOverrides();
		
		if (archiveServiceConfig.getAccounts().size() == 0)
		{
			response.message = "No '" + archiveServiceConfig.getName() + "' service accounts have been added";
			response.resultMode = 2;
			
			ServiceLog.debug(serviceType, "WorkerBackupCommand","execute","failed - "+response.message);
				
			return response;
		}
		
		// set allowed overrides in config ...
		
		archiveServiceConfig.setArchiveOverrides(allowedOverrides);

		// wrap the arguments with a dummy title in front and a submit value at the end,
		// as the backup command expects
		
		userID = userContext.getUserID();
		
		List<String> argsList = new ArrayList<String>();
		argsList.add("Title");
		Collections.addAll(argsList, params.arguments);
		argsList.add("Submit");

		// The parent strips the first and last arguments, so the caller's values are wrapped with
		// a placeholder title and "Submit"; for example, ["a","b"] becomes
		// ["Title","a","b","Submit"].
		params.arguments = argsList.toArray(new String[0]);
		
		// execute backup command as normal
		
		response = super.execute(userContext, params);
		// When a result exists, the message becomes the result as JSON for worker callers instead
		// of the readable text.
		response.message = this.archiveResult != null ? JSON.stringify(this.archiveResult.getAsJSONObject()) : response.message;
		
		return response;
	}
}
