/*
 * Bulk job that restores every child clip from the archive service. Its constructor fixes the type
 * to bulk restore and bumps priority from 0 to 1. restoreClips pages through child jobs 50 at a
 * time and first rewrites each clip's restore location to a writable path. Folder children are
 * created locally through restoreDirectory, and the rest are collected by job ID and passed to a
 * fresh or resumed get with a BulkTransferListener. run turns any exception into an error event on
 * this job.
 */
package telvabex.plugins.archive.job;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServiceState;

public class BulkRestoreJob extends BulkArchiveJob {

    public static class BulkRestoreJobFactory implements JobFactory {

        public BulkRestoreJobFactory() { }

        public Job createJob(JobContext jobContext, String jobType, int statusCode, String statusLongDesc,
                             int userId, Integer clipId) throws Exception {

            // The context must be an ArchiveJobContext, otherwise this cast throws.
            ArchiveJobContext archiveJobContext = (ArchiveJobContext) jobContext;
            ArchiveServiceConfig serviceConfig = archiveJobContext.getArchiveServiceConfig();

            return new BulkRestoreJob(serviceConfig, userId);
        }
    }

    public BulkRestoreJob(ArchiveServiceConfig archiveServiceConfig, int userId) {
        // Description is always "Bulk restore from " plus the service name.
        super(ArchiveJob.TYPE_BULK_RESTORE, ArchiveJob.TYPE_BULK_RESTORE + " from " +archiveServiceConfig.getName(), archiveServiceConfig, userId);
        this.priority++;
    }

    public void run(JobContext jobContext, Service service, ServiceState serviceState) {

        try {
            // Exceptions never leave run; if reporting the error fails too, it is only printed.
            restoreClips((ArchiveJobContext) jobContext, (ArchiveService) service, (ArchiveServiceState) serviceState);
        }
        catch (Exception ex) {
            ex.printStackTrace();

            try {
                service.jobProgressChanged(jobContext, this, new JobEvent(new JobError(ex)));
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }

    private void restoreClips(ArchiveJobContext jobContext, ArchiveService archiveService, ArchiveServiceState archiveServiceState) throws Exception {

        jobContext.getArchiveServiceConfig().debug("BulkRestoreJob", "restoreClips", "Parent job ID = " + this.getId());

        // A parent already complete is skipped, so running it again restores nothing.
        if (this.getStatusCode() == STATUS_CODE_COMPLETE)
            return;

        Map<Integer, ServiceMediaFile> jobIdToArchivables = new TreeMap<>();
        Map<Integer, Integer> sourceMediaIDsToJobIDs = new HashMap<>();
        // Loop ends on the first empty page, one query after the last non-empty one.
        int offset = 0, limit = 50;
        List<Job> jobs;

        do {
            jobs = jobContext.findChildJobs(this.getId(), offset, limit);

            for (Job job: jobs) {
                ClipRestoreJob clipRestoreJob = (ClipRestoreJob) job;
                ServiceClip clip = clipRestoreJob.getClip();

                // Updates restore path to be writable.
                jobContext.updateRestoreLocationToWritablePath(clip);
                // Read after the rewrite above so the path reflects the writable location.
                String restorePath = ((ArchiveParameters) clip.getParams()).getRestoreLocation();

                if (clipRestoreJob.getClip().isFolder()) {
                    // A directory creation failure is reported as an error on that child only; the
                    // loop continues with the remaining children.
                    restoreDirectory(restorePath, jobContext, archiveService, clipRestoreJob);
                }
                else {
                    // Non-folder clips are keyed by job ID in ascending order; a repeated source
                    // media ID routes events to the later child.
                    jobIdToArchivables.put(job.getId(), clipRestoreJob.getClip());
                    sourceMediaIDsToJobIDs.put(clipRestoreJob.getClip().getSourceMediaID(), clipRestoreJob.getId());
                }
            }

            offset += limit;

        } while (jobs.size() > 0);

        jobContext.getArchiveServiceConfig().debug("BulkRestoreJob", "restoreClips", "num archivables = " +jobIdToArchivables.size());

        // Fresh and resumed gets receive the same clip collection and an equivalent listener.
        if (!archiveService.canResume(this)) {
            archiveService.getObjects(this, jobIdToArchivables.values(), new BulkTransferListener(jobContext, archiveService, archiveServiceState, sourceMediaIDsToJobIDs));
        }
        else {
            archiveService.resumeGetObjects(this, jobIdToArchivables.values(), new BulkTransferListener(jobContext, archiveService, archiveServiceState, sourceMediaIDsToJobIDs));
        }
    }
}
