package telvabex.plugins.archive.job;

import java.io.File;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveService;
import telvabex.plugins.archive.ArchiveServiceConfig;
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
 * Restores an archived clip to a local path; the job type is always "Restore".
 */
public class ClipRestoreJob extends ClipArchiveJob {
    /**
     * Factory for instantiating ClipRestore jobs, called from generic
     * job gateway.
     */
    public static class RestoreJobFactory implements JobFactory {
		public Job createJob(JobContext jobContext, String jobType,
				int statusCode, String statusDescription, int userId, Integer clipId)
				throws Exception {
			ArchiveJobContext archiveJobContext = (ArchiveJobContext)jobContext;
			ArchiveServiceConfig archiveServiceConfig = archiveJobContext.getArchiveServiceConfig();
			ServiceClip clip = archiveJobContext.getClip(clipId);
			// The job type from the gateway is not passed on, because this class always uses
			// "Restore".
			return new ClipRestoreJob(statusCode, statusDescription, archiveServiceConfig, clip, userId);
		}
    }

	/**
	 * Create a ClipRestore job from scratch. Instantiate helper classes,
	 * and establish routes for communication up, down, and sideways (with parents,
	 * children, and siblings respectively) in the job gateway.
	 * @param archiveServiceConfig  service credentials and configuration helper 
	 * @param archiveParameters  archive service specific metadata used to sync
	 *                           state of clip's archive status with datastore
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
	public ClipRestoreJob(ArchiveServiceConfig archiveServiceConfig,
							   ArchiveParameters archiveParameters,
							   int clipId,
                               String clipName,
                               String clipType,
			  				   int sourceMediaId,
			  				   String mediaPath,
			  				   long fileSize,
			  				   String md5, 
			  				   int userId) {		
		super(TYPE_RESTORE, archiveServiceConfig, archiveParameters, clipId, clipName, clipType, sourceMediaId, mediaPath, fileSize, md5, userId);
		
		// update restore-specific ArchiveParameters data
        ((ArchiveParameters)clip.getParams()).setRestoreLocation(clip.getMediaFile().getPath());
		clip.getParams().setStatus(Job.JobHelper.getDefaultStatusDescription(TYPE_RESTORE, STATUS_CODE_QUEUED));		
		// Called again because the restore location was set after the base constructor built the
		// description.
		updateDescription();
		setStatus(STATUS_CODE_QUEUED);
		// Restore jobs get priority 1, unlike backup jobs, which leave the priority unset.
		setPriority(1);
	}
	
	/**
	 * Instantiate a ClipRestoreJob using just a application-generated normalized ServiceClip object
	 * @param statusCode  starting status of job
	 * @param statusDescription  starting status description for job
	 * @param archiveServiceConfig  archive credentials and configuration helper 
	 * @param clip  extended instance of a clip object, with job context info merged in
	 * @param userId  application id for user creating job
	 */
	public ClipRestoreJob(int statusCode, 
							   String statusDescription,
							   ArchiveServiceConfig archiveServiceConfig,
							   ServiceClip clip,
							   int userId) {
		super(TYPE_RESTORE, statusCode, statusDescription, archiveServiceConfig, clip, userId);
	}

	public void run(JobContext jobContext, Service service, ServiceState serviceState) {
		try {
			restoreClip((ArchiveJobContext)jobContext, (ArchiveService)service);
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				service.jobProgressChanged(jobContext, this, new JobEvent(new JobError(ex)));
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
		}
	}

	private void restoreClip(ArchiveJobContext jobContext, ArchiveService archiveService) throws Exception {
		if (getStatusCode() == STATUS_CODE_COMPLETE) {
			// complete job - do not do anything.
			return; 
		}

		// verify that the local path where this clip will be restored is writable
		// if not, change it to a writable directory on this computer
		jobContext.updateRestoreLocationToWritablePath(clip);
		
		if (clip.getClipName().equals("Clip not found")) {
			JobError jobError = new JobError("Clip not found");
			jobError.isFatal(true);
			archiveService.jobProgressChanged(jobContext, this, new JobEvent(jobError));
		} else if (clip.getClipType().equals(ServiceClip.TYPE_FOLDER)) {
			String restoreLocation = ((ArchiveParameters)clip.getParams()).getRestoreLocation();
			restoreDirectory(restoreLocation, jobContext, archiveService, this);
		} else {
			archiveService.getObject(this, clip, new RestoreListener(jobContext, archiveService));
		}
	}
	
	private class RestoreListener implements ServiceJobListener {
		private ArchiveJobContext jobContext;
		private ArchiveService archiveService;
		
		public RestoreListener(ArchiveJobContext jobContext, ArchiveService archiveService) {
			this.jobContext = jobContext;
			this.archiveService = archiveService;
		}
		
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
				// Progress is reported first, so completion is recorded even if the timestamp
				// update below fails.
				archiveService.jobProgressChanged(jobContext, ClipRestoreJob.this, jobEvent);
				if (jobEvent.getEventType().equals(JobEvent.JOB_COMPLETE)) {
					File restoredFile = clip.getMediaFile();
					// set the restored file's last modified timestamp to the date it was last archived
					restoredFile.setLastModified(((ArchiveParameters)clip.getParams()).getDateLastArchivedInMillis());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException("Failed to update archive restore progress: " + ex.getMessage());
			}
		}
	
		public void bulkProgressChanged(Iterable<ServiceMediaFile> serviceMediaFiles, JobEvent jobEvent) {}
	}
}
