/*
 * Runs the archive service end to end on a PluginOnHost built fresh in a temporary folder for each
 * test. Each test schedules jobs on clips, runs the queue, then reads the stored job records and
 * clip metadata back from the host. The tests cover copy, move followed by restore, retries ending
 * in failure, and cancellation. The asserts expect the host to give jobs IDs 1, 2 and so on, in
 * scheduling order.
 */
package telvabex.plugins.archive.backblaze;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * The service runs queued jobs against the B2 stand-in, behind the licence check: the service
 * record is stored as a licensed start leaves it, and the service holds the state of its loop's
 * first pass.
 */
public class ArchiveServiceTest
{
	/**
	 * Shared with ScheduleCommandsTest so that both read the same clip metadata keys.
	 */
	static final String PREFIX = ScheduleCommandsTest.PREFIX;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PluginOnHost plugin;
	private BackBlazeArchiveServiceConfig config;

	/**
	 * The application key decides whether the account is accepted; "wrong" drives the retry test.
	 */
	private void start(String applicationKey) throws Exception
	{
		plugin = new PluginOnHost(folder.getRoot());
		config = plugin.licensedService(PluginOnHost.account(applicationKey, "archive"));
	}

	/**
	 * Reads the raw stored record, bypassing JobContext and the job factories.
	 */
	private JSONObject job(int jobID)
	{
		return plugin.host.get("jobs", jobID);
	}

	@Test
	public void aCopyUploadsTheFileAndRecordsTheArchiveOnTheClip() throws Exception
	{
		start("key");
		plugin.schedule(config, "Copy", 1);
		plugin.runQueuedJobs();

		assertEquals(Job.STATUS_CODE_COMPLETE, (int) job(1).getInteger("statusCode"));
		assertEquals(100, (int) job(1).getInteger("percentComplete"));
		JSONObject metadata = plugin.clipMetadata(1);
		assertEquals("1", metadata.getString(PREFIX + "numArchives"));
		assertFalse(metadata.getString(PREFIX + "dateLastArchived").isEmpty());
		assertEquals(PluginOnHost.B2.getUrl(), metadata.getString(PREFIX + "apiUrl"));
		assertTrue(metadata.getString(PREFIX + "history"), metadata.getString(PREFIX + "history").contains("Copy complete"));
		// Index 1 of the object metadata is compared with the local file length as text, so it is
		// expected to hold the stored size in bytes.
		assertEquals(Long.toString(new File(plugin.mediaFolder, "a.mov").length()),
				plugin.service().getObjectMetadata(plugin.service().createJobContext().getClip(1)).get(1));
		assertTrue(new File(plugin.mediaFolder, "a.mov").exists());
	}

	@Test
	public void aMovePurgesTheLocalFileAndARestoreBringsItBack() throws Exception
	{
		start("key");
		File file = new File(plugin.mediaFolder, "b.mov");
		byte[] content = Files.readAllBytes(file.toPath());
		// Content and modified time are captured before the move so the restore can be checked
		// byte for byte and for its timestamp.
		long lastModified = file.lastModified();
		plugin.schedule(config, "Move", 2);
		plugin.runQueuedJobs();

		assertEquals(Job.STATUS_CODE_COMPLETE, (int) job(1).getInteger("statusCode"));
		assertFalse(file.exists());
		assertTrue(plugin.clipMetadata(2).getString(PREFIX + "history").contains("File purged"));

		plugin.scheduleRestore(config, 2);
		plugin.runQueuedJobs();

		assertEquals(Job.STATUS_CODE_COMPLETE, (int) job(2).getInteger("statusCode"));
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));
		assertEquals(lastModified, file.lastModified());
		assertFalse(plugin.clipMetadata(2).getString(PREFIX + "dateLastRestored").isEmpty());
	}

	@Test
	public void aFailedJobWaitsToRetryUntilTheRetryLimitFailsIt() throws Exception
	{
		start("wrong");
		plugin.schedule(config, "Copy", 1);
		plugin.runQueuedJobs();

		assertEquals(Job.STATUS_CODE_WAITING, (int) job(1).getInteger("statusCode"));
		assertTrue(job(1).getString("status"), job(1).getString("status").contains("Invalid application key id or application key"));
		// The first failure moves the job from queued to waiting, which checkAndUpdateJobStatus
		// counts as retry 1.
		assertEquals(1, (int) job(1).getJSONObject("data").getInteger(Job.DATA_NUM_RETRIES));

		JobContext jobContext = plugin.service().createJobContext();
		// Each pass re-queues the job and runs it again. With a limit of 3, the loop runs for
		// retries 2 and 3, and the test expects the last run to fail the job instead of leaving it
		// waiting.
		for (int retry = 2; retry <= config.getNumDelayedRetries(); retry++)
		{
			// updateJobStatus writes whatever the stored status is, so the waiting job can be put
			// back to queued.
			jobContext.updateJobStatus(jobContext.findJobById(1), Job.STATUS_CODE_QUEUED);
			plugin.runQueuedJobs();
		}
		assertEquals(Job.STATUS_CODE_FAILED, (int) job(1).getInteger("statusCode"));
		assertTrue(plugin.clipMetadata(1).getString(PREFIX + "status"), plugin.clipMetadata(1).getString(PREFIX + "status").contains("Maximum retries attempted"));
	}

	@Test
	public void aJobCancelledBeforeItRunsIsNotPickedUp() throws Exception
	{
		start("key");
		plugin.schedule(config, "Copy", 1);
		JobContext jobContext = plugin.service().createJobContext();
		// The job is still queued, so cancelJob's compare against the stored status succeeds.
		assertTrue(plugin.service().cancelJob(jobContext, jobContext.findJobById(1)));

		// findNextJobToProcess selects only queued jobs, so the cancelled job is not returned.
		assertEquals(null, jobContext.findNextJobToProcess(BackBlazeArchiveServiceConfig.SERVICE_TYPE));
		assertEquals(Job.STATUS_CODE_CANCELLED, (int) job(1).getInteger("statusCode"));
		assertEquals("Copy cancelled", plugin.clipMetadata(1).getString(PREFIX + "status"));
	}
}
