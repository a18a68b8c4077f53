/*
 * Decides which archive-service commands a user sees and builds them, all sharing one
 * ServiceManager. The constructor reads the service's access restriction once and combines it with
 * the user's role to set three hide flags. getArchivingCommands and getBulkArchivingCommands apply
 * those flags and differ only in the bulk job types passed to the copy, move and restore commands.
 * getWorkerCommands and getBulkWorkerCommands ignore the flags and expect the service config to be
 * an ArchiveServiceConfig.
 */
package telvabex.plugins.archive.plugin;

import java.util.ArrayList;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Command;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.job.ArchiveJob;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.command.ServiceJobQueueCommand;

public class ArchivePluginCommandBuilder {

	private ServiceManager serviceManager;
	private ServiceConfig serviceConfig;	
	private boolean hideManageCommand = false;
	private boolean hideArchiveCommands = false;
	private boolean hideAllCommands = false;
	
	public ArchivePluginCommandBuilder(ClientContext clientContext, ServiceManager serviceManager) {
						
		this.serviceManager = serviceManager;
		this.serviceConfig = serviceManager.getServiceState().getConfig();
		// getRestrictCommandAccess must not return null, because equals is called on it below.
		String restrictCommandAccess = serviceConfig.getRestrictCommandAccess();
		
		// Role checks need ClientContext3. For any other context all three flags stay false, so
		// nothing is hidden.
		if (clientContext instanceof ClientContext3) {
			// A role ID of 0 counts as system administrator, and administrators are never
			// restricted.
			boolean userIsSysAdmin = (((ClientContext3)clientContext).getRoleID() == 0);
			// Each restriction level hides its own group of commands. Any level other than none
			// hides the manage command, the archive level also hides copy and move, and the all
			// level hides every command. For example, a non-admin under the archive restriction
			// gets the job queue, restore and purge commands but no manage command.
			hideManageCommand = !userIsSysAdmin && !restrictCommandAccess.equals(ServiceConfig.RESTRICT_ACCESS_NONE);
			hideArchiveCommands = !userIsSysAdmin && restrictCommandAccess.equals(ArchiveServiceConfig.RESTRICT_ACCESS_ARCHIVE);
			hideAllCommands = !userIsSysAdmin && restrictCommandAccess.equals(ServiceConfig.RESTRICT_ACCESS_ALL);
		}
	}
	
	public boolean isManageCommandHidden() {
		return hideManageCommand;
	}
	
	public ArrayList<Command> getArchivingCommands() {
		
		ArrayList<Command> commands = new ArrayList<Command>();
		
		// The job queue, restore and purge commands are hidden only under the all restriction.
		// Copy and move are hidden under either the archive or the all restriction.
		if (!hideAllCommands) {
			commands.add(createJobQueueCommand());
			
			if (!hideArchiveCommands) {
				commands.add(createCopyCommand());
				commands.add(createMoveCommand());		
			}
			
			// The list order is job queue, copy, move, restore, purge, and the restriction flags
			// only remove entries, never reorder them.
			commands.add(createRestoreCommand());
			commands.add(createPurgeCommand());			
		}
		
		return commands;
	}
	
	public ArrayList<Command> getBulkArchivingCommands() {
		
		ArrayList<Command> commands = new ArrayList<Command>();
		
		if (!hideAllCommands) {
			commands.add(createJobQueueCommand());
			
			if (!hideArchiveCommands) {
				commands.add(createBulkCopyCommand());
				commands.add(createBulkMoveCommand());						
			}			
						
			commands.add(createBulkRestoreCommand());
			// The bulk list reuses the same purge command as the single-clip list, because no bulk
			// purge type exists.
			commands.add(createPurgeCommand());			
		}
		
		return commands;
	}		
	
	/**
	 * Worker commands are added with no restriction check. Each one casts serviceConfig to
	 * ArchiveServiceConfig, so these lists need an archive service, or a ClassCastException is
	 * thrown.
	 */
	public ArrayList<Command> getWorkerCommands() {

		ArrayList<Command> commands = new ArrayList<Command>();
		
		commands.add(createWorkerCopyCommand());
		commands.add(createWorkerMoveCommand());
		commands.add(createWorkerRestoreCommand());
		commands.add(createWorkerPurgeCommand());
		commands.add(createWorkerArchivedFileAsClipCommand());
		commands.add(createWorkerArchivedFileAsClipCommand2());
		
		return commands;
	}
	
	public ArrayList<Command> getBulkWorkerCommands() {

		ArrayList<Command> commands = new ArrayList<Command>();
		
		commands.add(createWorkerBulkCopyCommand());
		commands.add(createWorkerBulkMoveCommand());
		commands.add(createWorkerBulkRestoreCommand());
		commands.add(createWorkerPurgeCommand());
		commands.add(createWorkerArchivedFileAsClipCommand());
		commands.add(createWorkerArchivedFileAsClipCommand2());
		
		return commands;
	}
	
	/*********************************************************************************
	 * Archive Service commands
	 *********************************************************************************/
	
	private Command createJobQueueCommand() {
		return new ServiceJobQueueCommand(serviceManager, "View " + serviceConfig.getName() + " Archive Service Job Queue");
	}
	
	private Command createCopyCommand() {	
		// The bulk and non-bulk variants share a label and differ only in the job type passed to
		// the wrapper.
		return new BackupWrapperCommand(serviceManager, "Schedule copy to " + serviceConfig.getName(), ArchiveJob.TYPE_BACKUP);
	}
	
	private Command createBulkCopyCommand() {
		return new BackupWrapperCommand(serviceManager, "Schedule copy to " + serviceConfig.getName(), ArchiveJob.TYPE_BULK_BACKUP);
    }
	
	private Command createMoveCommand() {	
		return new BackupWrapperCommand(serviceManager, "Schedule move to " + serviceConfig.getName(), ArchiveJob.TYPE_ARCHIVE);
	}
	
	private Command createBulkMoveCommand() {
		return new BackupWrapperCommand(serviceManager, "Schedule move to " + serviceConfig.getName(), ArchiveJob.TYPE_BULK_ARCHIVE);
    }
	
	private Command createRestoreCommand() {		
		return new RestoreWrapperCommand(serviceManager, "Schedule restore from " + serviceConfig.getName(), ArchiveJob.TYPE_RESTORE);
	}
	
	private Command createBulkRestoreCommand() {
		return new RestoreWrapperCommand(serviceManager, "Schedule restore from " + serviceConfig.getName(), ArchiveJob.TYPE_BULK_RESTORE);
    }
	
	private Command createPurgeCommand() {
		return new PurgeCommand(serviceManager, "Purge local files copied to " + serviceConfig.getName());
	}
	
	/*********************************************************************************
	 * Local Worker commands
	 *********************************************************************************/
	
	private Command createWorkerCopyCommand() {
		// Copy and move workers receive every archive override, and restore workers receive every
		// restore override, so their forms are not narrowed per user.
		return new WorkerBackupCommand(serviceManager, ((ArchiveServiceConfig)serviceConfig).getAllArchiveOverrides(), 
											"Worker copy to " + serviceConfig.getName(), ArchiveJob.TYPE_BACKUP);
	}
	
	private Command createWorkerBulkCopyCommand() {		
		return new WorkerBackupCommand(serviceManager, ((ArchiveServiceConfig)serviceConfig).getAllArchiveOverrides(), 
								 			"Worker copy to " + serviceConfig.getName(), ArchiveJob.TYPE_BULK_BACKUP);
    }
	
	private Command createWorkerMoveCommand() {
		return new WorkerBackupCommand(serviceManager, ((ArchiveServiceConfig)serviceConfig).getAllArchiveOverrides(), 
											"Worker move to " + serviceConfig.getName(), ArchiveJob.TYPE_ARCHIVE);
	}
	
	private Command createWorkerBulkMoveCommand() {
		return new WorkerBackupCommand(serviceManager, ((ArchiveServiceConfig)serviceConfig).getAllArchiveOverrides(), 
											"Worker move to " + serviceConfig.getName(), ArchiveJob.TYPE_BULK_ARCHIVE);
    }
	
	private Command createWorkerRestoreCommand() {		
		return new WorkerRestoreCommand(serviceManager, ((ArchiveServiceConfig)serviceConfig).getAllRestoreOverrides(), 
											"Worker restore from " + serviceConfig.getName(), ArchiveJob.TYPE_RESTORE);
	}
	
	private Command createWorkerBulkRestoreCommand() {		
		return new WorkerRestoreCommand(serviceManager, ((ArchiveServiceConfig)serviceConfig).getAllRestoreOverrides(), 
											"Worker restore from " + serviceConfig.getName(), ArchiveJob.TYPE_BULK_RESTORE);
    }
	
	private Command createWorkerPurgeCommand() {
		return new WorkerPurgeClipCommand(serviceManager, "Worker purge file copied to " + serviceConfig.getName());
	}
	
	private Command createWorkerArchivedFileAsClipCommand() {
		return new WorkerArchivedFileAsClipCommand(serviceManager, "Worker get " + serviceConfig.getName() + " file as clip");
	}
	
	private Command createWorkerArchivedFileAsClipCommand2() {
		return new WorkerArchivedFileAsClipCommand2(serviceManager, "Worker get " + serviceConfig.getName() + " file as clip 2");
	}
}
