/*
 * Menu entry that makes sure the archive service is usable before handing off to BackupCommand.
 * Each execute reloads the service state, so the latest accounts and overrides are used. It
 * refuses to go on when no accounts exist, and otherwise returns a response that chains a
 * BackupCommand built from the freshly loaded config and the current user's ID.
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

public class BackupWrapperCommand implements Command {

	private ServiceManager serviceManager;
	private String serviceType;
	private String name;
	private String jobType;

	public BackupWrapperCommand(ServiceManager serviceManager, String name, String jobType) {
		
		ServiceConfig serviceConfig = serviceManager.getServiceState().getConfig();
		this.serviceManager = serviceManager;
		// Only the service type is kept from construction time. The full config is read again in
		// execute.
		this.serviceType = serviceConfig.getType();
		this.name = name;
		this.jobType = jobType;
	}

	public String getName() {
		return name;
	}

	public int getMenu() {
		return 774;
	}

	public int getClipMode() {
		return 6;
	}

	public String getShortcut() {
		return null;
	}

	/**
	 * Shows no form of its own. The form comes from the chained BackupCommand.
	 */
	public CommandArgument[] getArguments() {
		return null;
	}

	public CommandResponse execute(final ClientContext userContext, CommandParameters params) throws Exception {

		ServiceLog.debug(serviceType, "BackupWrapperCommand", "execute", "send clip(s) to archive");

		CommandResponse response = new CommandResponse();

		try {
			// Reloads on every run so that accounts or overrides changed since construction are
			// seen. A load failure is returned as result mode 2 with the error message.
			serviceManager.getServiceState().load(); 
		} 
		catch (ServiceException ex) {
			response.message = "Failed to load service - " + ex.getMessage();
			response.resultMode = 2;
			return response;
		}

		ArchiveServiceConfig archiveServiceConfig = (ArchiveServiceConfig)serviceManager.getServiceState().getConfig();

		// Without an account there is nowhere to copy to, so the command stops with result mode 2
		// before any form is shown.
		if (archiveServiceConfig.getAccounts().size() == 0) {
			response.message = "No '" + archiveServiceConfig.getName() + "' service accounts have been added";
			response.resultMode = 2;
			return response;
		}
		
		// The chained command receives this user's ID, so its form can show that user's saved
		// override defaults.
		response.chainedAction = new BackupCommand(serviceManager, archiveServiceConfig, 
				                       userContext.getUserID(), name, 
				                       jobType, archiveServiceConfig.getArchiveOverrides());		
		// Result mode 4 goes with the chainedAction set above.
		response.resultMode = 4;
		return response;
	}
}
