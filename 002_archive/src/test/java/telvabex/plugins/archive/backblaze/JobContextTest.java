/*
 * Schedules a copy of clips 1 and 2 through the BackBlaze job context, on a service record stored
 * as a licensed start leaves it. It checks the stored jobs and the status written into the clip
 * metadata. It then shows that a status change conditioned on a current status the job does not
 * have is refused.
 */
package telvabex.plugins.archive.backblaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.archive.job.ClipBackupJob;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ServiceCommandHelper;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class JobContextTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void schedulingACopyStoresQueuedBackupJobsThatAStaleStatusChangeLeavesAlone() throws Exception
	{
		PluginOnHost plugin = new PluginOnHost(folder.getRoot());
		BackBlazeArchiveServiceConfig config = plugin.licensedService(PluginOnHost.account("key", "bucket"));
		ArchiveJobContext jobContext = (ArchiveJobContext) JobContextFactoryRegistry.get("BackBlaze").createJobContext(plugin.restAPI(), config);

		// getJobClips turns the command clips into job clips; 0 and the empty JSONObject are
		// passed as the remaining arguments.
		OperationResult result = jobContext.scheduleBackup("Copy", 0, ServiceCommandHelper.getJobClips(plugin.clips(1, 2), jobContext), new JSONObject());

		assertEquals(2, result.getNumFiles());
		// One job is stored per clip, so two clips give two jobs.
		assertEquals(2, plugin.host.getAll("jobs").size());
		// The status is written under a metadata key that contains the service type.
		assertEquals("Copy queued", plugin.host.get("clips", 1).getJSONObject("media").getJSONObject("metadata").getString("telvabex.catdv.archive.BackBlaze.status"));
		for (int jobId : result.getJobIDs())
		{
			Job job = jobContext.findJobById(jobId);
			assertTrue(job instanceof ClipBackupJob);
			assertEquals(Job.STATUS_CODE_QUEUED, job.getStatusCode());
			assertEquals(0, (int) job.getJobData().getInteger(Job.DATA_NUM_RETRIES));
		}

		Job job = jobContext.findJobById(result.getJobIDs().get(0));
		// The job is queued, not running, so the update that expects RUNNING returns false and the
		// stored status stays queued.
		assertFalse(jobContext.checkAndUpdateJobStatus(job, Job.STATUS_CODE_RUNNING, Job.STATUS_CODE_COMPLETE, null, ""));
		assertEquals(Job.STATUS_CODE_QUEUED, jobContext.findJobById(job.getId()).getStatusCode());
	}
}
