/*
 * Shows the form for a copy or move request and schedules the archive jobs when it is submitted.
 * The form is a label, one field per allowed override and a Submit/Cancel pair. execute reads back
 * the values between the label and the buttons, turns them into overrides and saves them as the
 * user's defaults. It then builds a job context for the service type and schedules the jobs. A
 * REST session is opened per execution and always logged off in the finally block. When scheduling
 * added accounts, the service config is saved, and a status notification is sent for each
 * scheduled job.
 */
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
import telvabex.plugins.archive.job.ArchiveJob;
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

public class BackupCommand implements Command {

	protected ServiceManager serviceManager;
	protected ArchiveServiceConfig archiveServiceConfig;
	protected int userID;
	protected String name;	
	protected String jobType;		 	
	protected JSONObject allowedOverrides;
	/**
	 * Holds the result of the most recent execute. It stays null until scheduling succeeds at
	 * least once.
	 */
	protected OperationResult archiveResult = null;	

    /*********************************************************************************
	 * constructor with preloaded service config
	 *********************************************************************************/
	
	public BackupCommand(ServiceManager serviceManager, ArchiveServiceConfig archiveServiceConfig, 
			int userID, String name, String jobType, JSONObject allowedOverrides) {
		
		this.serviceManager = serviceManager;
		this.archiveServiceConfig = archiveServiceConfig;
		this.userID = userID;
		this.name = name;
		this.jobType = jobType;
		this.allowedOverrides = allowedOverrides;
		
		// Only the four copy and move types, single or bulk, are accepted, so restore or purge
		// types fail at construction, not when the command runs.
		if (!jobType.equals(ArchiveJob.TYPE_BACKUP) && !jobType.equals(ArchiveJob.TYPE_ARCHIVE)
				&& !jobType.equals(ArchiveJob.TYPE_BULK_BACKUP) && !jobType.equals(ArchiveJob.TYPE_BULK_ARCHIVE)) {
			throw new IllegalArgumentException("Invalid jobType for BackupCommand: " + jobType);
		}
	}	
	
	/*********************************************************************************
	 * constructor without service config
	 *********************************************************************************/
	
	public BackupCommand(ServiceManager serviceManager, int userID, String name, String jobType, JSONObject allowedOverrides) {
		// With no config, getArguments returns null and so shows no form.
		this(serviceManager, null, userID, name, jobType, allowedOverrides);
	}
	
	/*********************************************************************************
	 * create command form
	 *********************************************************************************/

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

	public CommandArgument[] getArguments() {
						
		// A form is built only when there is at least one allowed override and a config to render
		// the fields. Otherwise null means no form.
		if (allowedOverrides != null && allowedOverrides.size() > 0 && archiveServiceConfig != null) {						
			
			// Backup types count as copying, and archive types count as moving.
			String actionLabel = (jobType.equals(ArchiveJob.TYPE_BACKUP) || jobType.equals(ArchiveJob.TYPE_BULK_BACKUP)) ? "Copying files to:" : "Moving files to:";		
			
			ArrayList<CommandArgument> args = new ArrayList<CommandArgument>();
			args.add(new CommandArgument(actionLabel, "label"));			
			args.addAll(archiveServiceConfig.getOverrideFields(allowedOverrides, userID));			
			args.add(new CommandArgument("Schedule " + jobType + " to " + archiveServiceConfig.getName(), 
				         "submit", new String[] {"Submit", "Cancel"}));
			
			return args.toArray(new CommandArgument[]{});
		}		
		return null;
	}
	
	/*********************************************************************************
	 * execute
	 *********************************************************************************/
	
	public CommandResponse execute(final ClientContext userContext, CommandParameters params) throws Exception {

		archiveServiceConfig.debug("BackupCommand", "execute", "send clip(s) to archive");

		CommandResponse response = new CommandResponse();

		if (params.arguments != null && params.arguments.length > 0) {
			// The submit argument is the last one, so its value is the button the user pressed.
			// Cancel returns an empty response and schedules nothing.
			String clickedButtonValue = params.arguments[params.arguments.length-1];
			if (clickedButtonValue.equals("Cancel")) {
				return response;
			}
		}		
		
		if (params.clips.length == 0) {
			response.message = "No clips selected";
			response.resultMode = 2;
			return response;
		}

		RestAPI catDVapi = serviceManager.createRestAPI();

		JSONObject overrides = new JSONObject();
		
		try {				
			if (allowedOverrides != null && allowedOverrides.size() > 0) {
							
				// Drops the leading label and the trailing button so that only the override field
				// values remain, in form order. For example, arguments [label, a, b, Submit] give
				// [a, b].
				String[] overrideFieldValues = Arrays.copyOfRange(params.arguments, 
						   											1, params.arguments.length-1);			
				overrides = ArchiveCommandHelper.getOverrides(allowedOverrides, overrideFieldValues);
								
				// Worker subclasses skip saving per-user defaults. Only the interactive command
				// records what the user typed.
				if (!(this instanceof WorkerBackupCommand)) {
					archiveServiceConfig.updateUserDefaults(userID, overrides);
					ArchiveCommandHelper.updateServiceData(catDVapi, archiveServiceConfig);
				}
			}
						
			// remember the account count to detect newly created accounts
			int priorAccountsInUseCount = archiveServiceConfig.getAccountsInUseCount();
			
			// create job context for schedule operations
			JobContextFactory factory = JobContextFactoryRegistry.get(archiveServiceConfig.getType());
			ArchiveJobContext jobContext = (ArchiveJobContext)factory.createJobContext(catDVapi, archiveServiceConfig);
				
			// create job clips for schedule operations
			Map<Integer, ServiceClip> jobClips = ArchiveCommandHelper.getJobClips(params, jobContext, true);		

			// schedule the backup jobs
			archiveResult = jobContext.scheduleBackup(jobType, userContext.getUserID(), jobClips, overrides);
			
			// if client creates new accounts persist the service config
			if (priorAccountsInUseCount < archiveServiceConfig.getAccountsInUseCount()) {	
				ServiceContext serviceContext = new ServiceContext(catDVapi);
				serviceContext.updateServiceConfigParams(archiveServiceConfig);
			}		
			
			// Result mode 1 means at least one error, and 0 means none.
			response.resultMode = (archiveResult.getErrors().size() > 0) ? 1 : 0;
									   
			response.message = "Initiated transfer of " + archiveResult.getNumFiles() + " file(s)";
			
			// Any selected clip that did not become a job clip is reported together as a duplicate
			// or as having no source media. For example, 5 selected clips and 3 job clips give 2
			// ignored.
			if (jobClips.size() < params.clips.length) {
				int numDuplicates = params.clips.length - jobClips.size();
				archiveResult.setNumDuplicates(numDuplicates);
				response.message += "\nIgnored " + numDuplicates + " duplicate(s) or no source media";
			}
			
			if (archiveResult.getErrors().size() > 0) {
				response.message += "\n\n" + archiveResult.getErrorsAsString();
			}
			
			// send job status notifications
			for (Job job : archiveResult.getJobs()) {
				serviceManager.sendNotification(job.getStatusNotificationDetails());
			}			
		}
		finally {
			catDVapi.logoff();
		}
									
		return response;
	}
}
