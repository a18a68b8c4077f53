/*
 * Drives the job queue form through its events: the status and age filters, selecting a row to
 * show its details, expanding a parent job, refreshing, and Cancel Job. Each event goes through
 * PluginOnHost.event, which returns the updates keyed by item name. Row indexes in a selection
 * refer to the rows as the queue last listed them, so each test keeps that state across its
 * events. Extra jobs are put straight into the host's jobs table with a current lastModifiedDate,
 * so they list above the scheduled copies.
 */
package telvabex.plugins.archive.backblaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobResult;
import telvabex.plugins.service.command.ServiceJobQueueCommand;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * The job queue view's events, behind the licence check: its form, which loads the service, is
 * past, leaving the job context it opens.
 */
public class JobQueueCommandTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ServiceJobQueueCommand queue;
	private PluginOnHost plugin;

	private Map<String, ArgumentFormItemUpdate> event(String eventName, Map<String, String> fields) throws Exception
	{
		// Answers keyed by item name, so a test reads only the items it checks.
		return plugin.event(queue, eventName, fields);
	}

	private int rows(String filter) throws Exception
	{
		// A jobFilter event lists the table again; the row count of the jobTable update is the
		// number of rows shown.
		return event("jobFilter", Collections.singletonMap("jobFilter", filter)).get("jobTable").rows.length;
	}

	/**
	 * Opens the queue on a copy of clips 1 and 2, as jobs 1 and 2, and returns its job context.
	 */
	private JobContext open() throws Exception
	{
		plugin = new PluginOnHost(folder.getRoot());
		BackBlazeArchiveServiceConfig config = plugin.licensedService(PluginOnHost.account("key", "archive"));
		plugin.schedule(config, "Copy", 1, 2);
		JobContext jobContext = plugin.manager.getServiceState().createJobContext();
		queue = (ServiceJobQueueCommand) plugin.command("View BackBlaze Archive Service Job Queue");
		// The form normally sets this field when it loads the service; setting it here lets events
		// run without that form step.
		Field jobContextField = ServiceJobQueueCommand.class.getDeclaredField("jobContext");
		jobContextField.setAccessible(true);
		jobContextField.set(queue, jobContext);
		return jobContext;
	}

	private void queueNewerJob(int jobID) throws Exception
	{
		// statusCode 1 is the queued code, as the check on job 3 below reads it back as
		// STATUS_CODE_QUEUED; the current time lists the job above older ones.
		plugin.host.put("jobs", (JSONObject) JSON.parse("{'ID': " + jobID + ", 'jobType': 'Copy', 'serviceType': 'BackBlaze', 'statusCode': 1, 'status': 'Copy queued',"
				+ " 'parentJobID': null, 'lastModifiedDate': " + System.currentTimeMillis() + ", 'description': 'Copy', 'data': {}}"));
	}

	@Test
	public void filtersSelectionExpansionAndCancel() throws Exception
	{
		JobContext jobContext = open();
		jobContext.updateJobStatus(jobContext.findJobById(2), Job.STATUS_CODE_COMPLETE);
		jobContext.addJobResult(jobContext.findJobById(2), new JobResult(true, "Uploaded"));
		// Job 3 is a failed bulk parent (statusCode 5), and job 4 is its failed child through
		// parentJobID 3.
		plugin.host.put("jobs", (JSONObject) JSON.parse("{'ID': 3, 'jobType': 'Bulk copy', 'serviceType': 'BackBlaze', 'statusCode': 5, 'status': 'Bulk copy failed',"
				+ " 'parentJobID': null, 'lastModifiedDate': " + System.currentTimeMillis() + ", 'description': 'Bulk copy to BackBlaze', 'data': {}}"));
		plugin.host.put("jobs", (JSONObject) JSON.parse("{'ID': 4, 'jobType': 'Copy', 'serviceType': 'BackBlaze', 'statusCode': 5, 'status': 'Copy failed',"
				+ " 'parentJobID': 3, 'lastModifiedDate': " + System.currentTimeMillis() + ", 'description': 'Copy \"c.mov\"', 'data': {}}"));

		// The child job 4 is not counted as a row, so Recent and All show jobs 3, 2 and 1; Pending
		// is job 1, Complete is job 2, and Failed is job 3 alone.
		assertEquals(3, rows("Recent (1 hour)"));
		assertEquals(1, rows("Pending"));
		assertEquals(1, rows("Complete"));
		assertEquals(1, rows("Failed"));
		assertEquals(3, rows("All"));

		// newest first: the bulk parent, then the complete copy with its result
		Map<String, ArgumentFormItemUpdate> selected = event("jobTable", Collections.singletonMap("jobTable", "1"));
		assertEquals("Copy complete", selected.get("jobStatus").value);
		assertEquals("Uploaded", selected.get("jobResultOutput").value);
		// File size 11 is the byte length of b.mov's content "second clip", which belongs to clip
		// 2 and so to job 2.
		assertEquals("[[File size, 11], [Number of retries, 0]]", Arrays.deepToString(selected.get("jobDataTable").rows));

		// Expanding row 0 (job 3) inserts its child as row 1, giving four rows; the child's first
		// column starts with "|".
		String[][] expanded = event("jobTable.discloser.0", new HashMap<String, String>()).get("jobTable").rows;
		assertEquals(4, expanded.length);
		assertTrue(expanded[1][0], expanded[1][0].startsWith("|"));
		assertEquals("Copy \"c.mov\"", expanded[1][1]);

		// After expansion the rows are job 3, job 4, job 2 and job 1, so "3,2" selects jobs 1 and
		// 2; only queued job 1 is cancelled, and complete job 2 is left, hence 1.
		event("jobTable", Collections.singletonMap("jobTable", "3,2"));
		assertEquals("Cancel Result: Cancelled 1 jobs. ", event("jobButtons.Cancel Job", new HashMap<String, String>()).get("jobCancelResultLabel").value);
		assertEquals(Job.STATUS_CODE_CANCELLED, jobContext.findJobById(1).getStatusCode());
		assertEquals(Job.STATUS_CODE_COMPLETE, jobContext.findJobById(2).getStatusCode());
	}

	@Test
	public void refreshAndFilterChangesKeepTheSelectionOnItsJobs() throws Exception
	{
		JobContext jobContext = open();
		assertEquals(2, rows("All"));

		// a single selection follows its job down when a newer job is listed above it
		event("jobTable", Collections.singletonMap("jobTable", "1"));
		// Job 3 lists above jobs 2 and 1, so job 1 moves from row 1 to row 2 and the refresh
		// reports "2".
		queueNewerJob(3);
		jobContext.updateJobStatus(jobContext.findJobById(1), Job.STATUS_CODE_COMPLETE);
		assertEquals("2", event("REFRESH", new HashMap<String, String>()).get("jobTable").value);

		// a multi-selection follows its jobs down, and Cancel Job acts on them
		event("jobTable", Collections.singletonMap("jobTable", "1,2"));
		// Rows 1 and 2 were jobs 2 and 1; job 4 pushes them to rows 2 and 3. Cancel then cancels
		// queued job 2 and leaves complete job 1 and job 3 alone.
		queueNewerJob(4);
		assertEquals("2,3", event("REFRESH", new HashMap<String, String>()).get("jobTable").value);
		assertEquals("Cancel Result: Cancelled 1 jobs. ", event("jobButtons.Cancel Job", new HashMap<String, String>()).get("jobCancelResultLabel").value);
		assertEquals(Job.STATUS_CODE_CANCELLED, jobContext.findJobById(2).getStatusCode());
		assertEquals(Job.STATUS_CODE_QUEUED, (int) plugin.host.get("jobs", 3).getInteger("statusCode"));

		// a filter change drops the selection
		assertEquals(1, rows("Complete"));
		event("jobTable", Collections.singletonMap("jobTable", "0"));
		assertEquals(4, rows("All"));
		// With the selection dropped by the filter change, the result label carries no count and
		// queued job 4 is untouched.
		assertEquals("Cancel Result: ", event("jobButtons.Cancel Job", new HashMap<String, String>()).get("jobCancelResultLabel").value);
		assertEquals(Job.STATUS_CODE_QUEUED, (int) plugin.host.get("jobs", 4).getInteger("statusCode"));
	}
}
