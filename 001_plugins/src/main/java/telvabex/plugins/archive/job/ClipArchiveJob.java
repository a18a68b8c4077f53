package telvabex.plugins.archive.job;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.job.Job;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Abstract archive-specific class which inherits his service and context
 * from ArchiveJob, and adds archiving for a clip instance to the mix.
 * Allows ArchiveAccount and ServiceClip instance data synchronization
 * hub for Clip Backup, Move, and Restore jobs
 * 
 */
public abstract class ClipArchiveJob extends ArchiveJob {	
	protected ServiceClip clip;
	
	/**
	 * Create a ClipArchiveJob job from scratch. Instantiate helper classes,
	 * and establish routes for communication up, down, and sideways (with parents,
	 * children, and siblings respectively) in the job gateway.
	 * @param jobType  jobType used to create this job (i.e. "Backup", "Restore", etc.)
	 * @param archiveServiceConfig  service credentials and configuration helper 
	 * @param archiveParameters  archive service specific metadata used to sync
	 *                           state of clip's archive status with datastore
	 * @param clipId  application id for clip being backed up, restored,
	 *                or moved from cloud
	 * @param clipName  application name for this clip, before MediaFile. used as a backup reference
	 * @param sourceMediaId  application id for source media containing this clip
	 * @param mediaPath  path to media
	 * @param fileSize  size of media file
	 * @param md5  file MD5 hash value
	 * @param userId  application id for user creating this job
	 */
	public ClipArchiveJob(String jobType,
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
		// The second argument is always an empty string here; the clip id is passed so the base
		// job is tied to this clip.
		super(jobType, "", archiveServiceConfig, userId, clipId);
		// The clip starts with fresh parameters of the configured service type; they are replaced
		// by the caller's archiveParameters below.
		this.clip = new ServiceClip(clipId, clipName, clipType, sourceMediaId, mediaPath, md5, new ArchiveParameters(archiveServiceConfig.getType()));
		
		// File size is kept in the job data rather than on the clip, so it is shown with the job
		// without reading the clip.
		JSONObject jsonFileSize = new JSONObject();
		jsonFileSize.put(DATA_FILE_SIZE, fileSize);
		updateJobData(jsonFileSize);
		
        // link up clip's media file with this job specific context data during its creation
		archiveParameters.setUserId(userId);
        // Job id 0 marks a job not yet given an id; setId later writes the real id into these same
        // parameters.
        archiveParameters.setJobId(0);
        // The caller's archiveParameters object is stored as given, so later changes to the clip's
        // parameters are also seen by the caller.
        clip.setParams(archiveParameters);
        // The description depends on the clip's parameters, so it must be built after setParams.
        updateDescription();
	}

	/**
	 * Instantiate a ClipArchiveJob using just a application-generated normalized ServiceClip object 
	 * @param jobType job type, used to instruct queue dispatcher on how to run job
	 * @param statusCode  starting status of job
	 * @param statusDescription  starting status description for job
	 * @param archiveServiceConfig  archive credentials and configuration helper 
	 * @param clip  extended instance of a clip object, with job context info merged in
	 * @param userId  application id for user creating job
	 */
	public ClipArchiveJob(String jobType,
                               int statusCode,
                               String statusDescription,
                               ArchiveServiceConfig archiveServiceConfig,
                               ServiceClip clip,
                               int userId) {
		super(jobType, "", archiveServiceConfig, userId, clip.getClipID());
		
		// use clip containing metadata saved as ArchiveParameters so we know information
		// about the content and state of the clip
		this.clip = clip;
        // The job's user is read back from the clip parameters (getUserId), so the creating user
        // overwrites whatever was stored on the clip.
        this.clip.getParams().setUserId(userId);
		
		// A stored job may already carry its file size; it is only filled from the clip when
		// missing, so an existing value is never overwritten.
		if (!getJobData().containsKey(DATA_FILE_SIZE)) {
			JSONObject jsonFileSize = new JSONObject();
			jsonFileSize.put(DATA_FILE_SIZE, clip.getFileSize());
			updateJobData(jsonFileSize);
		}
		
		
		setStatus(statusCode, statusDescription, "");	
		updateDescription();
	}

    /**
     * Builds text such as Backup "clip1" to service/account/group; empty account or grouping
     * segments are left out with their slash. Restore jobs use "from" instead of "to".
     */
    public void updateDescription() {
        ArchiveParameters clipArchiveParams = (ArchiveParameters)clip.getParams();
        String jobDestination = clipArchiveParams.getServiceName()
                + (!clipArchiveParams.getAccountIdentifier().isEmpty() ? ('/' + clipArchiveParams.getAccountIdentifier()) : "")
                + (!clipArchiveParams.getGrouping().isEmpty() ? ('/' + clipArchiveParams.getGrouping()) : "");
        String direction = (isArchiveJob() ? " to " : " from ");
        setDescription(jobType + " \"" + clip.getClipName() + '"' + direction + jobDestination);
    }

	public ServiceClip getClip() {
		return clip;
	}
    
    public int getUserId() {
    	return clip.getParams().getUserId();
    }

    public JSONObject getJobData() {
        return jobData;
    }
	
	/**
	 * The job id lives in the clip parameters, not in a field of the job, so the id and the clip's
	 * saved state cannot disagree.
	 */
	public void setId(int id) {
		clip.getParams().setJobId(id);
	}

    public int getId() {
        return clip.getParams().getJobId();
    }

	/**
	 * A null parent is ignored and leaves any earlier parent id in place.
	 */
	public void setParent(Job parent) {
		if (parent != null) {
			setParentJobId(parent.getId());
			clip.getParams().setParentJobId(parent.getId());
		}		
	}
	
	/**
	 * Stamps the clip parameters with the current local time and records the outcome in the clip's
	 * history. Status 4 counts as completed and status 1 as restarted.
	 */
	public void reviseClipMediaParameters(String userName, boolean statusChanged, String errorMsg) throws Exception {
        ArchiveParameters p = (ArchiveParameters)clip.getParams();
        long nowInMillis = Calendar.getInstance().getTimeInMillis();
        p.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(nowInMillis));

        // Archive counters and dates only move when the status has just changed to 4, so repeated
        // updates of a finished job do not count it twice.
        if (statusChanged && getStatusCode() == STATUS_CODE_COMPLETE) {
            if (isArchiveJob()) {
                p.setDateLastArchived(p.getDate());
                p.setNumArchives(p.getNumArchives() + 1);
            } else if (isRestoreJob()) {
                p.setDateLastRestored(p.getDate());
            }
        } else if (statusChanged && getStatusCode() == STATUS_CODE_QUEUED) {
            // if being restarted after an error condition, remove the old one
            p.setPurgeError("");
        }

        // update clip backup history
        String location = p.getLocation();
        // Archive jobs record their destination location and restore jobs the local restore
        // location.
        String update = (getDefaultStatusDescription() + " to " + (isArchiveJob() ? p.getLocation() : p.getRestoreLocation()));
        p.addHistoryEntry(p.getDate(), userName, update, errorMsg);
        // The location is restored after the history entry, so adding history never changes the
        // stored location.
        p.setLocation(location);

        // This runs last so the saved snapshot includes the new date and archive count set above.
        if (statusChanged && isArchiveJob() && getStatusCode() == STATUS_CODE_COMPLETE) {
            p.saveLastArchived();
        }
	}

    /**
     * Status codes 1 to 3 count as an archive in progress and 5 as a failed archive; restore jobs
     * set neither flag.
     */
    public JSONObject getClipSourceMediaJson() {
        boolean archiveInProgress = (isArchiveJob() &&
                (getStatusCode() == STATUS_CODE_QUEUED || getStatusCode() == STATUS_CODE_RUNNING || getStatusCode() == STATUS_CODE_WAITING));
        boolean archiveFailed = (isArchiveJob() && getStatusCode() == STATUS_CODE_FAILED);
        String clipArchiveStatus = ((ArchiveParameters)clip.getParams()).generateClipArchiveStatus(getDefaultStatusDescription(), archiveInProgress, archiveFailed);

        JSONObject jsonClipMedia = new JSONObject();
        jsonClipMedia.put("ID", clip.getSourceMediaID());
        jsonClipMedia.put("filePath", clip.getMediaPath());
        jsonClipMedia.put("archiveStatus", clipArchiveStatus);
        jsonClipMedia.put("metadata", clip.getParams().toMap());
        return jsonClipMedia;
    }
}
