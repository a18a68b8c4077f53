package telvabex.plugins.archive.job;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveService;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.JobFactory;
import telvabex.plugins.service.Service;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceJobListener;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServiceState;

/**
 * Backs up a clip to the archive service. A "Move" job also purges the local clip after a
 * successful upload.
 */
public class ClipBackupJob extends ClipArchiveJob {
	
	/**
	 * Factory for instantiating ClipBackup jobs, called from generic
	 * job gateway.
	 */
    public static class BackupJobFactory implements JobFactory {
		public Job createJob(JobContext jobContext, String jobType, int statusCode,
				String statusDescription, int userId, Integer clipId)
				throws Exception {
			// The gateway must pass an ArchiveJobContext here, or the cast throws
			// ClassCastException.
			ArchiveJobContext archiveJobContext = (ArchiveJobContext)jobContext;
			ArchiveServiceConfig archiveServiceConfig = archiveJobContext.getArchiveServiceConfig();
			ServiceClip clip = archiveJobContext.getClip(clipId);
			return new ClipBackupJob(jobType, statusCode, statusDescription, archiveServiceConfig, clip, userId);
		}
    }
	
	/**
	 * Create a ClipBackupJob job from scratch. Instantiate helper classes,
	 * and establish routes for communication up, down, and sideways (with parents,
	 * children, and siblings respectively) in the job gateway.
	 * @param jobType  jobType used to create this job (i.e. "Backup", "Move", etc.)
	 * @param archiveServiceConfig  service credentials and configuration helper 
	 * @param archiveParameters  archive service specific metadata
	 *                           used to sync state of clip's archive status with datastore
	 * @param clipId  application id for clip being backed up, restored,
	 *                or moved from cloud
	 * @param clipName  application name for this clip, before MediaFile   
	 * @param clipType  clip type
	 * @param sourceMediaId  application id for source media containing this clip
	 * @param mediaPath  path to media
	 * @param fileSize  size of media file
	 * @param md5  file MD5 hash value
	 * @param userId  application id for user creating this job
	 */
	public ClipBackupJob(String jobType,
							   ArchiveServiceConfig archiveServiceConfig,
		                       ArchiveParameters archiveParameters,
							   int clipId,
                               String clipName,
                               String clipType,
			  				   int sourceMediaId,
			  				   String mediaPath,
			  				   long fileSize,
			  				   String md5, 
			  				   int userId) {
		super(jobType, archiveServiceConfig, archiveParameters, clipId, clipName, clipType, sourceMediaId, mediaPath, fileSize, md5, userId);

		// update ArchiveParameters data in a generic way 
		clip.getParams().setStatus(
			Job.JobHelper.getDefaultStatusDescription(jobType, STATUS_CODE_QUEUED));

		((ArchiveParameters)clip.getParams()).setNumArchives(archiveParameters.getNumArchives());
		// New jobs always start at status 1, whatever state the parameters carried.
		setStatus(STATUS_CODE_QUEUED);
	}

	/**
	 * Instantiate a ClipBackupJob using just a application-generated normalized ServiceClip object 
	 * @param jobType job type, used to instruct queue dispatcher on how to run job
	 * @param statusCode  starting status of job
	 * @param statusDescription  starting status description for job
	 * @param archiveServiceConfig  archive credentials and configuration helper 
	 * @param clip  extended instance of a clip object, with job context info merged in
	 * @param userId  application id for user creating job
	 */
	public ClipBackupJob(String jobType, 
			   int statusCode, 
			   String statusDescription,
			   ArchiveServiceConfig archiveServiceConfig,
			   ServiceClip clip,
			   int userId) {
		super(jobType, statusCode, statusDescription, archiveServiceConfig, clip, userId);
	}

	/**
	 * Errors are reported to the service as job errors, not thrown. A failure while reporting is
	 * only printed, so run never throws.
	 */
	public void run(JobContext jobContext, Service service, ServiceState serviceState) {
		try {
			archiveClip((ArchiveJobContext)jobContext,
					(ArchiveService)service, 
					(ArchiveServiceState)serviceState);
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				service.jobProgressChanged(jobContext, this, new JobEvent(new JobError(ex)));
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
		}
	}
	
	private void archiveClip(ArchiveJobContext jobContext,
							 ArchiveService archiveService, 
							 ArchiveServiceState archiveServiceState) throws Exception {
		// Status 4 is completed, so running the job again does nothing.
		if (getStatusCode() == STATUS_CODE_COMPLETE) {
			// complete job - do not do anything. this shouldn't happen.
			return; 
		}
		
		// The name "Clip not found" marks a clip the context could not load; this fails the job
		// fatally instead of uploading.
		if (clip.getClipName().equals("Clip not found")) {
			JobError jobError = new JobError("Clip not found");
			jobError.isFatal(true);
			archiveService.jobProgressChanged(jobContext, this, new JobEvent(jobError));
		} else {
			// handle folder clips, which can't be uploaded
			if (clip.isFolder()) {
				// Folders have no content to upload, so they are reported as 100% progress and
				// then complete right away. As for a file, a Move removes the folder first and any
				// purge error travels with the complete event.
				archiveService.jobProgressChanged(jobContext, this, new JobEvent(100));
				JobError purgeError = null;
				if (jobType.equals(TYPE_ARCHIVE)) { // remove locally only if this is a move job
					purgeError = purgeClip(clip, jobContext, archiveServiceState);
				}
				archiveService.jobProgressChanged(jobContext, this, new JobEvent(JobEvent.JOB_COMPLETE, purgeError));
			} else {
				// Upload runs through the service; the listener relays progress and key updates
				// back to this job.
				archiveService.putObject(this, clip, new BackupListener(jobContext, archiveService, archiveServiceState));
			}
		}
	}
	
	private class BackupListener implements ServiceJobListener {
		private ArchiveJobContext jobContext;
		private ArchiveService archiveService;
		private ArchiveServiceState archiveServiceState;
		
		public BackupListener(ArchiveJobContext jobContext,
							  ArchiveService archiveService,
							  ArchiveServiceState archiveServiceState) {
			this.jobContext = jobContext;
			this.archiveService = archiveService;
			this.archiveServiceState = archiveServiceState;
		}
		
		/**
		 * Stores the archive key the service assigned, so the clip can later be found for restore.
		 * A failure is rethrown unchecked because the listener interface has no checked
		 * exceptions.
		 */
		public void keyUpdated(ServiceMediaFile serviceMediaFile, String key) {
			try {
				jobContext.updateClipArchiveKey((ServiceClip)serviceMediaFile, serviceMediaFile.getParams().getServiceType(), key);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException("Failed to update archive key for clip: " + ex.getMessage());
			}
		}
		
		public void progressChanged(ServiceMediaFile serviceMediaFile, JobEvent jobEvent) {
			try {
				// For a Move, the purge happens before completion is reported, and any purge error
				// travels with the complete event.
				if (jobEvent.getEventType().equals(JobEvent.JOB_COMPLETE) && jobType.equals(TYPE_ARCHIVE)) {
					JobError purgeError = purgeClip(clip, jobContext, archiveServiceState);
					archiveService.jobProgressChanged(jobContext, ClipBackupJob.this, new JobEvent(JobEvent.JOB_COMPLETE, purgeError));
				} else {
					archiveService.jobProgressChanged(jobContext, ClipBackupJob.this, jobEvent);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException("Failed to update archive backup progress for clip: " + ex.getMessage());
			}
		}
	
		public void bulkProgressChanged(Iterable<ServiceMediaFile> serviceMediaFiles, JobEvent jobEvent) {}
	}
}
