/*
 * Shared base for jobs that transfer many clips in one service call as a parent over per-clip
 * child jobs. updateDescription summarises the first clip and the remaining count. Subclasses
 * collect child clips, map each clip's source media ID to its child job ID, and hand both to the
 * service together with a BulkTransferListener. The listener routes per-file events back to the
 * matching child job, purges the source after a finished single-clip Move, and sends bulk-level
 * events to the parent.
 */
package telvabex.plugins.archive.job;

import java.util.Map;

import telvabex.plugins.archive.ArchiveService;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.service.Service;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceJobListener;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServiceState;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public abstract class BulkArchiveJob extends ArchiveJob {

    /**
     * Stays 0 until setId is called; the subclasses pass it to findChildJobs to page through
     * children.
     */
    protected int id = 0;
    /**
     * The accessors below read and write this field, leaving ArchiveJob's field of the same name
     * untouched.
     */
    protected int percentComplete = 0;

    public BulkArchiveJob(String jobType, String description, ArchiveServiceConfig serviceConfig, int userId) {
        super(jobType, description, serviceConfig, userId, null);
    }

    public boolean hasChildJobs() {
        return true;
    }

    public void setPercentComplete(int percentComplete) { this.percentComplete = percentComplete; }
    public int getPercentComplete() { return this.percentComplete; }

    public void setId(int id) { this.id = id; }
    public int getId() { return this.id; }

    public abstract void run(JobContext jobContext, Service service, ServiceState serviceState);

    /**
     * Example: clip "Intro", 3 records remaining, service "Vault", grouping "shows", type Bulk
     * move gives: Bulk move "Intro" + 2 more to Vault/shows. With 1 or fewer remaining only the
     * name appears, an empty grouping drops the slash, and non-archive types use " from ".
     */
    public void updateDescription(ServiceClip clip, int recordsRemaining) {

        String jobContentDesc = '"' + clip.getClipName() + '"' + ((recordsRemaining > 1) ? " + " +(recordsRemaining - 1)+ " more" : "");
        String jobDestination = clip.getParams().getServiceName() + ((!clip.getParams().getGrouping().isEmpty()) ? "/" +clip.getParams().getGrouping() : "");
        String direction = isArchiveJob() ? " to " : " from ";

        setDescription(this.jobType+ " " +jobContentDesc+ direction +jobDestination);
    }

    /**
     * Returns a new empty object on every call.
     */
    public JSONObject getClipSourceMediaJson() {
        return new JSONObject();
    }

    public void reviseClipMediaParameters(String userName, boolean statusChanged, String errorMsg)  { }

    /**
     * Non-static inner class so bulkProgressChanged can report against the enclosing bulk job via
     * BulkArchiveJob.this.
     */
    protected class BulkTransferListener implements ServiceJobListener {

        private ArchiveJobContext jobContext;
        private ArchiveService archiveService;
        private ArchiveServiceState archiveServiceState;
        /**
         * Source media ID of each transferred file to the child job ID; the subclass fills it
         * before starting the transfer.
         */
        private Map<Integer, Integer> sourceMediaIDsToJobIDs;

        public BulkTransferListener(ArchiveJobContext jobContext, ArchiveService archiveService, ArchiveServiceState archiveServiceState, Map<Integer, Integer> sourceMediaIDsToJobIDs) {
            this.jobContext       = jobContext;
            this.archiveService   = archiveService;
            this.archiveServiceState = archiveServiceState;
            this.sourceMediaIDsToJobIDs = sourceMediaIDsToJobIDs;
        }

        /**
         * Every file passed must be a ServiceClip because of the cast; any failure is printed and
         * rethrown as a RuntimeException carrying the message.
         */
        public void keyUpdated(ServiceMediaFile serviceMediaFile, String objectKey) {

            try {
                jobContext.updateClipArchiveKey((ServiceClip) serviceMediaFile, serviceMediaFile.getParams().getServiceType(), objectKey);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException("Failed to update archive key for clip: " +ex.getMessage());
            }
        }

        public void progressChanged(ServiceMediaFile serviceMediaFile, JobEvent jobEvent) {

            try {
                // A source media ID missing from the map unboxes null and throws, which the catch
                // below turns into a RuntimeException.
                int jobID = sourceMediaIDsToJobIDs.get(serviceMediaFile.getSourceMediaID());
                ClipArchiveJob archiveJob = (ClipArchiveJob) jobContext.findJobById(jobID);

                // Compares against "Move", not "Bulk move": the child goes back to running, its
                // source clip is purged, and the completion event carries the purge error, which
                // is null on success. Every other event is forwarded unchanged.
                if (jobEvent.getEventType().equals(JobEvent.JOB_COMPLETE) && archiveJob.getJobType().equals(TYPE_ARCHIVE)) {
                    archiveJob.setStatus(STATUS_CODE_RUNNING);
                    JobError purgeError = archiveJob.purgeClip(archiveJob.getClip(), jobContext, archiveServiceState);
                    archiveService.jobProgressChanged(jobContext, archiveJob, new JobEvent(JobEvent.JOB_COMPLETE, purgeError));
                }
                else {
                    archiveService.jobProgressChanged(jobContext, archiveJob, jobEvent);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException("Failed to bulk update archive component progress: " +ex.getMessage());
            }
        }

        public void bulkProgressChanged(Iterable<ServiceMediaFile> serviceMediaFile, JobEvent jobEvent) {

            try {
                // The parent's progress is set to 100 before the completion event is forwarded.
                if (jobEvent.getEventType().equals(JobEvent.JOB_COMPLETE))
                    jobContext.updateJobProgress(BulkArchiveJob.this, 100);

                archiveService.jobProgressChanged(jobContext, BulkArchiveJob.this, jobEvent);

            }
            catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException("Failed to update bulk archive progress: " +ex.getMessage());
            }
        }
    }
}
