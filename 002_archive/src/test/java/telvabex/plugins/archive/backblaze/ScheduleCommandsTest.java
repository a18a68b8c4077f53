/*
 * Runs the plugin's schedule commands (copy, move and restore) against a PluginOnHost whose files
 * live in a per-test TemporaryFolder. Each test checks three things: the CommandResponse's result
 * mode and message, the job records the in-memory host ends up holding, and the archive metadata
 * written onto each clip under PREFIX. Every test calls start() first, because plugin and config
 * are only set there and each test gets a fresh folder root from the rule. Clip 1 has media a.mov
 * and clip 2 has b.mov in plugin.mediaFolder, as the assertions on paths and messages show.
 */
package telvabex.plugins.archive.backblaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.plugin.BackupCommand;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Schedule copy, move and restore, from the command the wrapper chains to once the service has
 * loaded: the service record is stored as a licensed start leaves it.
 */
public class ScheduleCommandsTest
{
	static final String PREFIX = "telvabex.catdv.archive.BackBlaze.";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PluginOnHost plugin;
	private BackBlazeArchiveServiceConfig config;

	private void start() throws Exception
	{
		plugin = new PluginOnHost(folder.getRoot());
		config = plugin.licensedService(PluginOnHost.account("key", "archive"));
	}

	@Test
	public void aCopyQueuesAJobPerClipAndWritesTheClipsArchiveMetadata() throws Exception
	{
		start();
		// The bucket-name argument's initial value comes from the licensed account's bucket, here
		// "archive".
		CommandArgument[] arguments = new BackupCommand(plugin.manager, config, 0, "Schedule copy to BackBlaze", "Copy", config.getArchiveOverrides()).getArguments();
		assertEquals("Bucket name", arguments[1].label);
		assertEquals("archive", arguments[1].initialValue);

		CommandResponse response = plugin.schedule(config, "Copy", 1, 2);

		assertEquals(0, response.resultMode);
		assertEquals("Initiated transfer of 2 file(s)", response.message);
		List<JSONObject> jobs = plugin.host.getAll("jobs");
		assertEquals(2, jobs.size());
		assertEquals("Copy", jobs.get(0).getString("jobType"));
		assertEquals(1, (int) jobs.get(0).getInteger("statusCode"));
		JSONObject metadata = plugin.clipMetadata(1);
		assertEquals("Copy queued", metadata.getString(PREFIX + "status"));
		// The archive key is the media path with its first character dropped, so a path such as
		// /t/media/a.mov gives the key t/media/a.mov.
		assertEquals(new File(plugin.mediaFolder, "a.mov").getPath().substring(1), metadata.getString(PREFIX + "archiveKey"));
		assertTrue(metadata.getString(PREFIX + "history"), metadata.getString(PREFIX + "history").contains("Administrator  Copy queued"));
		// Scheduling also saves the chosen bucket on the stored service record, under
		// archiveUserDefaultParams key "0".
		assertEquals("archive", plugin.storedService().getData().getJSONObject("archiveUserDefaultParams").getJSONObject("0").getString("backblaze.bucket_name"));
	}

	@Test
	public void aClipSelectedTwiceIsCopiedOnce() throws Exception
	{
		start();

		// Clip 2 is passed twice: one job is queued and the second copy is counted among the
		// ignored duplicates.
		CommandResponse response = plugin.schedule(config, "Copy", 2, 2);

		assertEquals("Initiated transfer of 1 file(s)\nIgnored 1 duplicate(s) or no source media", response.message);
		assertEquals(1, plugin.host.getAll("jobs").size());
		assertEquals(2, (int) plugin.host.getAll("jobs").get(0).getInteger("clipID"));
	}

	@Test
	public void clipsThatCannotBeArchivedAreReportedAndTheRestGoAhead() throws Exception
	{
		start();
		// With no clip IDs the command reports that nothing was selected, and the later job count
		// shows it queues nothing.
		assertEquals("No clips selected", plugin.schedule(config, "Move").message);

		// This first Move leaves clip 1 at "Move queued", so scheduling it again is refused.
		// Deleting b.mov afterwards makes clip 2 offline.
		plugin.schedule(config, "Move", 1);
		new File(plugin.mediaFolder, "b.mov").delete();
		CommandResponse response = plugin.schedule(config, "Move", 1, 2);

		// Result mode 1 goes with a message that reports skipped clips. The single job left is the
		// Move from the first call.
		assertEquals(1, response.resultMode);
		assertTrue(response.message, response.message.startsWith("Initiated transfer of 0 file(s)"));
		assertTrue(response.message, response.message.contains("a.mov is not ready for archive: Move queued"));
		assertTrue(response.message, response.message.contains("b.mov is offline"));
		assertEquals(1, plugin.host.getAll("jobs").size());
		assertEquals("Move", plugin.host.getAll("jobs").get(0).getString("jobType"));
	}

	@Test
	public void aRestoreQueuesJobsOnlyForArchivedClips() throws Exception
	{
		start();
		plugin.schedule(config, "Copy", 1);
		JobContext jobContext = plugin.manager.getServiceState().createJobContext();
		Job copy = jobContext.findJobById(1);
		// Completing the copy job through a job context is what marks clip 1 as archived, with
		// numArchives "1".
		jobContext.updateJobStatus(copy, Job.STATUS_CODE_COMPLETE);
		assertEquals("1", plugin.clipMetadata(1).getString(PREFIX + "numArchives"));

		// Only clip 1 has an archive, so one Restore job is queued, as the second job after the
		// copy, and clip 2 is reported.
		CommandResponse response = plugin.scheduleRestore(config, 1, 2);

		assertEquals(1, response.resultMode);
		assertTrue(response.message, response.message.startsWith("Initiated transfer of 1 file(s)"));
		assertTrue(response.message, response.message.contains("b.mov has not been archived"));
		JSONObject restore = plugin.host.getAll("jobs").get(1);
		assertEquals("Restore", restore.getString("jobType"));
		assertEquals(1, (int) restore.getInteger("clipID"));
		// The restore location is the clip's original media path, without the first character that
		// the archive key dropped.
		assertEquals(new File(plugin.mediaFolder, "a.mov").getPath(), plugin.clipMetadata(1).getString(PREFIX + "restoreLocation"));
		assertEquals("Restore queued", plugin.clipMetadata(1).getString(PREFIX + "status"));
	}
}
