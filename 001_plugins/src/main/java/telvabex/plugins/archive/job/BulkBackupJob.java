/*
 * Bulk job that sends every child clip to the archive service. run catches any exception from
 * archiveClips and reports it to the service as an error event. archiveClips pages through the
 * child jobs 50 at a time, completes folder children at once, and collects the rest by job ID
 * along with a source-media-to-job map. It then starts a fresh or resumed put through a
 * BulkTransferListener.
 */
package telvabex.plugins.archive.job;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import telvabex.plugins.archive.ArchiveService;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.JobFactory;
import telvabex.plugins.service.Service;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServiceState;

public class BulkBackupJob extends BulkArchiveJob {

    public static class BulkBackupJobFactory implements JobFactory {

        public BulkBackupJobFactory() { }

        public Job createJob(JobContext jobContext, String jobType, int statusCode, String statusLongDesc,
                             int userId, Integer clipId) throws Exception {

            // The context must be an ArchiveJobContext, otherwise this cast throws.
            ArchiveJobContext archiveJobContext = (ArchiveJobContext) jobContext;
            ArchiveServiceConfig serviceConfig = archiveJobContext.getArchiveServiceConfig();

            return new BulkBackupJob(jobType, serviceConfig, userId);
        }
    }

    /**
     * Description is the type plus the service name, e.g. "Bulk copy to Vault".
     */
    public BulkBackupJob(String jobType, ArchiveServiceConfig archiveServiceConfig, int userId) {
        super(jobType, jobType + " to " +archiveServiceConfig.getName(), archiveServiceConfig, userId);
    }

    /**
     * Exceptions never leave run; if reporting the error also fails, it is only printed.
     */
    public void run(JobContext jobContext, Service service, ServiceState serviceState) {

        try {
            archiveClips((ArchiveJobContext) jobContext, (ArchiveService) service, (ArchiveServiceState) serviceState);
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

    private void archiveClips(ArchiveJobContext jobContext, ArchiveService archiveService, ArchiveServiceState archiveServiceState) throws Exception {

        jobContext.getArchiveServiceConfig().debug("BulkBackupJob", "archiveClips", "Parent job ID = " +this.getId());

        // A parent already complete is skipped, so running it again transfers nothing.
        if (this.getStatusCode() == STATUS_CODE_COMPLETE)
            return;

        // TreeMap keeps values ordered by ascending child job ID when passed to the service.
        Map<Integer, ServiceMediaFile> jobIdToArchivables = new TreeMap<>();
        Map<Integer, Integer> sourceMediaIDsToJobIDs = new HashMap<>();
        // Paging stops only on an empty page, so one extra query follows the last. With 120
        // children the queries at offsets 0, 50 and 100 return 50, 50 and 20, and the one at 150
        // returns none.
        int offset = 0, limit = 50;
        List<Job> jobs;

        do {

            jobs = jobContext.findChildJobs(this.getId(), offset, limit);

            for (Job job : jobs) {
                ClipBackupJob clipBackupJob = (ClipBackupJob) job;

                // Folders are left out of both maps, so the listener never receives events for
                // them.
                if (clipBackupJob.getClip().isFolder()) {

                    // folders are marked complete without being transferred
                    clipBackupJob.setPercentComplete(100);
                    archiveService.jobProgressChanged(jobContext, clipBackupJob, new JobEvent(JobEvent.JOB_COMPLETE));
                }
                else {
                    jobIdToArchivables.put(job.getId(), clipBackupJob.getClip());
                    // If two children share a source media ID the later one overwrites the entry
                    // and all events for that ID route to it.
                    sourceMediaIDsToJobIDs.put(clipBackupJob.getClip().getSourceMediaID(), clipBackupJob.getId());
                }
            }

            offset += limit;

        } while (jobs.size() > 0);

        jobContext.getArchiveServiceConfig().debug("BulkBackupJob", "archiveClips", "num archivables = " +jobIdToArchivables.size());

        // Fresh and resumed puts get the same clip collection and an equivalent listener.
        if (!archiveService.canResume(this)) {
            archiveService.putObjects(this, jobIdToArchivables.values(), new BulkTransferListener(jobContext, archiveService,
                    archiveServiceState, sourceMediaIDsToJobIDs));
        }
        else {
            archiveService.resumePutObjects(this, jobIdToArchivables.values(), new BulkTransferListener(jobContext, archiveService,
                    archiveServiceState, sourceMediaIDsToJobIDs));
        }
    }
}
