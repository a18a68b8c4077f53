/*
 * Base type for archive jobs (single-clip and bulk copy, move and restore). It holds job metadata,
 * a mutable JSON map of job data, and a status code whose display text is rebuilt through
 * JobHelper each time it is set. Readiness, timeout and purge failures are all recorded as keys in
 * that JSON map rather than as separate fields. The notification builders read these fields to
 * produce progress and status JSON, and the static restoreDirectory helper reports a folder
 * restore straight to the service as progress and completion events.
 */
package telvabex.plugins.archive.job;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import telvabex.plugins.archive.ArchiveService;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public abstract class ArchiveJob implements Job {
    /**
     * These type strings also serve as display text: getProgressMessage, isArchiveJob and
     * isRestoreJob compare jobType against them, and BulkArchiveJob.updateDescription starts the
     * description with jobType.
     */
    public static final String TYPE_BACKUP       = "Copy";
    public static final String TYPE_ARCHIVE      = "Move";
    public static final String TYPE_RESTORE      = "Restore";
    public static final String TYPE_BULK_BACKUP  = "Bulk copy";
    public static final String TYPE_BULK_ARCHIVE = "Bulk move";
    public static final String TYPE_BULK_RESTORE = "Bulk restore";

    /**
     * Keys into jobData; the purge info entry holds the "Purge failed: ..." text that purgeClip
     * writes.
     */
    protected static final String JOB_DATA_PURGE_INFO = "Purge Info";
    protected static final String JOB_DATA_ACCOUNT_ID = "Account Identifier";

    protected ArchiveServiceConfig archiveServiceConfig;
    protected String jobType;
    protected long dateCreated;
    protected long dateLastUpdated;
    protected String description;
    /**
     * Starts at 0; BulkRestoreJob raises it to 1 in its constructor.
     */
    protected int priority = 0;
    protected int statusCode;
    protected String status;
    protected int percentComplete = 0;
    protected int userId;
    /**
     * Null when the job is not tied to one clip, as for bulk jobs; the notification builders then
     * leave out clipID.
     */
    protected Integer clipId = null;
    protected Integer parentJobId = null;
    protected String allocatedToService = null;
    protected Long dateAllocated = null;
    protected JSONObject jobData;

    /**
     * Both dates start at the same current time, and every new job begins queued with empty long
     * description and error text.
     */
    public ArchiveJob(String jobType, String description, ArchiveServiceConfig serviceConfig, int userId, Integer clipId) {
        this.jobType = jobType;
        this.archiveServiceConfig = serviceConfig;
        this.dateCreated = System.currentTimeMillis();
        this.dateLastUpdated = this.dateCreated;
        this.description = description;
        this.userId = userId;
        this.clipId = clipId;
        this.jobData = new JSONObject();
        // setStatus reads getJobType to build the status text, so jobType must be assigned before
        // this call.
        this.setStatus(STATUS_CODE_QUEUED);
    }

    public String getJobType() { return this.jobType; }
    public boolean hasChildJobs() { return false; }
    public String getServiceType() { return this.archiveServiceConfig.getType(); }
    public int getUserId() { return this.userId; }
    public Integer getClipId() { return this.clipId; }

    public void setParentJobId(Integer id) { this.parentJobId = id; }
    public Integer getParentJobId() { return this.parentJobId; }

    /**
     * Replaces the whole map, dropping keys such as the account identifier or the not-ready flag;
     * use updateJobData to keep them.
     */
    public void setJobData(JSONObject jobData) {
        this.jobData = jobData;
    }

    public void setDataAccountIdentifier(String identifier) {
        this.jobData.put(ArchiveJob.JOB_DATA_ACCOUNT_ID, identifier);
    }

    public String getDataAccountIdentifier() {
        return this.jobData.getString(ArchiveJob.JOB_DATA_ACCOUNT_ID);
    }

    /**
     * Merges entry by entry: keys in the argument overwrite, other keys stay. For example {A:1,
     * B:2} merged with {B:3} becomes {A:1, B:3}.
     */
    public void updateJobData(JSONObject jobData) {
        for (Map.Entry<String, Object> jobDataEntry : jobData.entrySet()) {
            this.jobData.put(jobDataEntry.getKey(), jobDataEntry.getValue());
        }
    }

    public JSONObject getJobData() { return this.jobData; }

    public void setDateCreated(long dateCreated) { this.dateCreated = dateCreated; }
    public long getDateCreated() { return this.dateCreated; }

    public void setDateLastUpdated(long dateLastUpdated) { this.dateLastUpdated = dateLastUpdated; }
    public long getDateLastUpdated() { return this.dateLastUpdated; }

    public void setDescription(String description) { this.description = description; }
    public String getDescription() { return this.description; }

    public void setPriority(int priority) { this.priority = priority; }
    public int getPriority() { return this.priority; }

    public int getStatusCode() { return this.statusCode; }
    public void setStatus(int statusCode) { this.setStatus(statusCode, "", ""); }
    /**
     * The status text is regenerated on every change; the short description in status
     * notifications comes separately from getDefaultStatusDescription.
     */
    public void setStatus(int statusCode, String statusLongDesc, String errMsg) {
        this.statusCode = statusCode;
        this.status = JobHelper.generateStatusDetails(this.getJobType(), statusCode, statusLongDesc, errMsg);
    }
    public String getStatus() { return this.status; }

    public void setPercentComplete(int percentComplete) { this.percentComplete = percentComplete; }
    public int getPercentComplete() { return this.percentComplete; }

    public void setAllocatedToService(String serviceHostUid) { this.allocatedToService = serviceHostUid; }
    public String getAllocatedToService() { return this.allocatedToService; }

    public void setDateAllocated(Long dateAllocated) { this.dateAllocated = dateAllocated; }
    public Long getDateAllocated() { return this.dateAllocated; }

    /**
     * Readiness is stored as the presence of the DATA_NOT_READY_MESSAGE key in jobData. Not ready
     * sets waiting status with the message as error text; ready removes the key and resets the
     * status to queued whatever it was before.
     */
    public void isReadyToRun(boolean ready, String message) {

        if (!ready) {
            setStatus(STATUS_CODE_WAITING, "", message);
            getJobData().put(DATA_NOT_READY_MESSAGE, message); // set flag
        }
        else {
            getJobData().remove(DATA_NOT_READY_MESSAGE); // remove not ready flag
            setStatus(STATUS_CODE_QUEUED);
        }
    }

    public boolean isReadyToRun() {
        // Any value under the key counts as not ready, even an empty string.
        return !getJobData().containsKey(DATA_NOT_READY_MESSAGE);
    }

    /**
     * True only when the waiting-for-completion entry is exactly "yes"; a missing key defaults to
     * "" and gives false.
     */
    public boolean hasTimedOut() { return getJobData().getString(DATA_WAITING_FOR_COMPLETION, "").equals("yes"); }

    /**
     * Below 100 yields a present-tense verb with the percent, e.g. Copy at 42 gives "Copying
     * (42%)"; 100 or above yields the past tense, e.g. "Copied". A type not listed falls through
     * to "".
     */
    public String getProgressMessage(int progress) {

        if (progress < 100) {
            switch (this.getJobType()) {
                case TYPE_BACKUP:
                case TYPE_BULK_BACKUP:
                    return "Copying (" + progress + "%)";
                case TYPE_ARCHIVE:
                case TYPE_BULK_ARCHIVE:
                    return "Moving (" + progress + "%)";
                case TYPE_RESTORE:
                case TYPE_BULK_RESTORE:
                    return "Restoring (" + progress + "%)";
            }
        }
        else {
            switch (this.getJobType()) {
                case TYPE_BACKUP:
                case TYPE_BULK_BACKUP:
                    return "Copied";
                case TYPE_ARCHIVE:
                case TYPE_BULK_ARCHIVE:
                    return "Moved";
                case TYPE_RESTORE:
                case TYPE_BULK_RESTORE:
                    return "Restored";
            }
        }

        return "";
    }

    /**
     * Bulk copy and bulk move count as archive jobs; a jobType matching none of the constants is
     * neither archive nor restore.
     */
    public boolean isArchiveJob() {
        return this.jobType.equals(ArchiveJob.TYPE_BACKUP) || this.jobType.equals(ArchiveJob.TYPE_ARCHIVE) ||
               this.jobType.equals(ArchiveJob.TYPE_BULK_BACKUP) || this.jobType.equals(ArchiveJob.TYPE_BULK_ARCHIVE);
    }

    public boolean isRestoreJob() {
        return this.jobType.equals(ArchiveJob.TYPE_RESTORE) || this.jobType.equals(ArchiveJob.TYPE_BULK_RESTORE);
    }

    public String getDefaultStatusDescription() {
        return JobHelper.getDefaultStatusDescription(this.getJobType(), this.getStatusCode());
    }

    /**
     * Creates the directory and any missing parents. If creation fails, only the error event is
     * sent and the job is not marked complete; if the path already exists nothing is created and
     * completion is reported.
     */
    protected static void restoreDirectory(String path, ArchiveJobContext jobContext, ArchiveService service, ArchiveJob job) throws Exception {

        if (!Files.exists(Paths.get(path))) {

            try {
                Files.createDirectories(Paths.get(path));
            }
            catch (Exception ex) {
                ex.printStackTrace();
                service.jobProgressChanged(jobContext, job, new JobEvent(new JobError("Failed to create directory '" +
                        path+ "': " + ex.getMessage())));
                return;
            }
        }

        // Progress 100 is reported before the completion event.
        service.jobProgressChanged(jobContext, job, new JobEvent(100));
        service.jobProgressChanged(jobContext, job, new JobEvent(JobEvent.JOB_COMPLETE));
    }

    /**
     * Returns null on success. A failed result contributes only its first error, and any Throwable
     * thrown by the context's purge is wrapped as a JobError; either way the failure is logged and
     * stored in jobData under the purge info key.
     */
    public JobError purgeClip(ServiceClip clip, ArchiveJobContext jobContext, ArchiveServiceState archiveServiceState) throws Exception {

        JobError purgeError = null;

        try {
            OperationResult purgeResult = jobContext.purgeClip(clip, archiveServiceState, this);

            if (!purgeResult.getSuccess()) {
                purgeError = purgeResult.getErrors().get(0);
            }
        }
        catch (Throwable thr) {
            purgeError = new JobError(thr);
        }

        if (purgeError != null) {
            archiveServiceState.getConfig().debug("ArchiveJob", "purgeClip", "Purge failed, error: " + purgeError.getMessage());
            jobData.put(JOB_DATA_PURGE_INFO, "Purge failed: " +purgeError.getMessage());
        }

        return purgeError;
    }

    /**
     * The percentage field is added only when the message contains "%", which happens for progress
     * below 100 with a known type; e.g. progress 100 on a Move job gives message "Moved" and no
     * percentage.
     */
    public JSONObject getProgressNotificationDetails(int progress) {

        JSONObject details = new JSONObject();
        String progressMsg = getProgressMessage(progress);

        details.put("type", "archive.job.progress");
        details.put("jobID", this.getId());

        if (this.getClipId() != null)
            details.put("clipID", this.getClipId());

        details.put("action", this.getDescription());
        details.put("message", progressMsg);

        if (progressMsg.contains("%"))
            details.put("percentage", progress);

        return details;
    }

    /**
     * isChildJob is true whenever a parent job ID has been set.
     */
    public JSONObject getStatusNotificationDetails() {

        JSONObject details = new JSONObject();

        details.put("type", "archive.job.status");
        details.put("jobID", this.getId());

        if (this.getClipId() != null)
            details.put("clipID", this.getClipId());

        details.put("jobType", this.getJobType());
        details.put("jobDesc", this.getDescription());
        details.put("isChildJob", this.getParentJobId() != null);
        details.put("statusCode", this.getStatusCode());
        details.put("statusShortDesc", this.getDefaultStatusDescription());

        return details;
    }
}
