/*
 * Exercises purge and the worker commands on a service with one account, either after copying
 * clips to the bucket "archive" and running those jobs to the end, or with nothing archived. Purge
 * is driven through its chain of confirmation forms as the host does. It deletes a local file
 * whose archived copy still matches and asks before deleting a changed one. The worker purge
 * reports in JSON, the worker copy's arguments are checked for order, and the get-file-as-clip
 * workers build a clip description from the B2 file id that the copy stored in the clip's
 * metadata.
 */
package telvabex.plugins.archive.backblaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.plugin.ArchiveCommandHelper;
import telvabex.plugins.archive.plugin.ArchivePluginCommandBuilder;
import telvabex.plugins.archive.plugin.PurgeClipCommand;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Purge and the worker commands, behind the licence check where they load the service: the
 * service record is stored as a licensed start leaves it.
 */
public class PurgeAndWorkerCommandsTest
{
	/**
	 * Clip metadata keys are read under the same prefix the schedule tests use.
	 */
	static final String PREFIX = ScheduleCommandsTest.PREFIX;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PluginOnHost plugin;
	private BackBlazeArchiveServiceConfig config;

	private void startWithArchivedClips(int... clipIDs) throws Exception
	{
		plugin = new PluginOnHost(folder.getRoot());
		config = plugin.licensedService(PluginOnHost.account("key", "archive"));
		// With no clip IDs nothing is archived, which the not-yet-archived cases need.
		if (clipIDs.length > 0)
		{
			plugin.schedule(config, "Copy", clipIDs);
			// Waits until no job is queued or running and every job thread has ended, so files and
			// metadata are final before the test reads them.
			plugin.runQueuedJobs();
		}
	}

	/**
	 * Runs the command and the commands it chains to as the host does, answering each
	 * confirmation form with the given button.
	 */
	private CommandResponse runChain(Command command, CommandParameters params, String answer) throws Exception
	{
		CommandResponse response = command.execute(plugin.user, params);
		// resultMode 4 carries a chained action; the loop follows the chain until a final
		// response.
		while (response.resultMode == 4)
		{
			CommandArgument[] arguments = response.chainedAction.getArguments();
			// A chained action with arguments is a confirmation form: the answer goes second after
			// an empty first value; other steps get no arguments.
			params.arguments = arguments != null ? new String[] { "", answer } : new String[0];
			response = response.chainedAction.execute(plugin.user, params);
		}
		return response;
	}

	private Command workerCommand(String name)
	{
		// Worker commands are built directly from the manager with a null first argument instead
		// of being looked up in the runner.
		for (Command command : new ArchivePluginCommandBuilder(null, plugin.manager).getWorkerCommands())
			if (command.getName().equals(name))
				return command;
		throw new IllegalArgumentException(name);
	}

	@Test
	public void purgeDeletesArchivedUnchangedFilesAndAsksBeforeDeletingChangedOnes() throws Exception
	{
		startWithArchivedClips(1, 2);
		File a = new File(plugin.mediaFolder, "a.mov"), b = new File(plugin.mediaFolder, "b.mov");
		// Appending after the archive makes b.mov differ from its archived copy.
		Files.write(b.toPath(), " changed".getBytes(), StandardOpenOption.APPEND);

		// Answering "No" keeps the changed b.mov, so only a.mov is purged and the count is 1.
		CommandResponse response = runChain(new PurgeClipCommand(plugin.manager, plugin.clips(1, 2).clips, 0, "", 0, null, false), plugin.clips(1, 2), "No");

		assertEquals(0, response.resultMode);
		assertEquals("\n Purged 1 clips.", response.message);
		assertFalse(a.exists());
		assertTrue(b.exists());
		assertTrue(plugin.clipMetadata(1).getString(PREFIX + "history").contains("File purged"));

		// Answering "Yes" for clip 2 alone deletes the changed file.
		response = runChain(new PurgeClipCommand(plugin.manager, plugin.clips(2).clips, 0, "", 0, null, false), plugin.clips(2), "Yes");
		assertEquals("\n Purged 1 clips.", response.message);
		assertFalse(b.exists());
	}

	@Test
	public void purgeRefusesWithTheFailedCheck() throws Exception
	{
		startWithArchivedClips();

		// Nothing was archived, so a.mov is refused; the reason is also kept in the clip's
		// purgeError metadata.
		CommandResponse response = runChain(new PurgeClipCommand(plugin.manager, plugin.clips(1).clips, 0, "", 0, null, false), plugin.clips(1), "Yes");

		assertEquals("Cannot purge 'a.mov' - not yet archived.\n Purged 0 clips.", response.message);
		assertTrue(new File(plugin.mediaFolder, "a.mov").exists());
		assertEquals("Cannot purge 'a.mov' - not yet archived.", plugin.clipMetadata(1).getString(PREFIX + "purgeError"));
	}

	@Test
	public void workerPurgeAnswersInJson() throws Exception
	{
		startWithArchivedClips(1);
		Command workerPurge = workerCommand("Worker purge file copied to BackBlaze");

		// while a later copy of the clip is still queued, its file stays
		plugin.schedule(config, "Copy", 1);
		// The worker answers with JSON in the message: success false and an errors array naming
		// the queued job.
		JSONObject result = (JSONObject) JSON.parse(workerPurge.execute(plugin.user, plugin.clips(1)).message);
		assertEquals(false, result.get("success"));
		assertEquals("Cannot purge 'a.mov' - Clip has incomplete archive job: Copy queued.", result.getJSONArray("errors").getJsonObject(0).getString("message"));
		assertTrue(new File(plugin.mediaFolder, "a.mov").exists());
		plugin.runQueuedJobs();

		// Clip 1 is purged while clip 2 was never archived: success stays true with numFiles 1,
		// and b.mov's refusal is listed in errors.
		result = (JSONObject) JSON.parse(workerPurge.execute(plugin.user, plugin.clips(1, 2)).message);

		assertEquals(true, result.get("success"));
		assertEquals(1, (int) result.getInteger("numFiles"));
		assertEquals("Cannot purge 'b.mov' - not yet archived.", result.getJSONArray("errors").getJsonObject(0).getString("message"));
		assertFalse(new File(plugin.mediaFolder, "a.mov").exists());
	}

	@Test
	public void workerCopyFieldsFollowTheOrderTheirValuesAreReadIn() throws Exception
	{
		startWithArchivedClips();
		Command workerCopy = plugin.command("Worker copy to BackBlaze");
		List<String> labels = new ArrayList<String>();
		for (CommandArgument argument : workerCopy.getArguments())
			labels.add(argument.label);
		// getOverrides reads the positional arguments in the same order as the labels: account,
		// then bucket, then location.
		JSONObject overrides = ArchiveCommandHelper.getOverrides(config.getAllArchiveOverrides(), new String[] { "main", "archive", "folder" });

		assertEquals(Arrays.asList("Account ID", "Bucket name", "Location"), labels);
		assertEquals("main", overrides.getString("backblaze.account_identifier"));
		assertEquals("archive", overrides.getString("backblaze.bucket_name"));
	}

	@Test
	public void workerGetFileAsClipDescribesAFileStoredInB2() throws Exception
	{
		startWithArchivedClips(1);
		// The copy job stored the B2 file id in the clip's metadata.
		String fileId = plugin.clipMetadata(1).getString(PREFIX + "fileId");
		CommandParameters params = new CommandParameters();

		// An empty file id is refused before any lookup.
		params.arguments = new String[] { "archive", "", "json" };
		assertEquals("All values must be provided", workerCommand("Worker get BackBlaze file as clip").execute(plugin.user, params).message);

		params.arguments = new String[] { "archive", fileId, "json" };
		CommandResponse response = workerCommand("Worker get BackBlaze file as clip").execute(plugin.user, params);
		assertEquals(response.message, 0, response.resultMode);
		JSONObject clip = (JSONObject) JSON.parse(response.message);
		// The size comes from B2 and matches the local a.mov, whose content "first clip" is 10
		// bytes.
		assertEquals(new File(plugin.mediaFolder, "a.mov").length(), (long) clip.getJSONObject("media").getLong("fileSize"));
		assertEquals("Linked to existing BackBlaze archive", clip.getJSONObject("media").getJSONObject("metadata").getString(PREFIX + "status"));

		// The second variant takes an account identifier as its fourth argument; "xml" gives
		// output containing "<catdv", and an unknown account is named in the error.
		params.arguments = new String[] { "archive", fileId, "xml", "main" };
		response = workerCommand("Worker get BackBlaze file as clip 2").execute(plugin.user, params);
		assertTrue(response.message, response.message.contains("<catdv"));
		params.arguments = new String[] { "archive", fileId, "json", "other" };
		assertEquals("No 'BackBlaze' service account found for 'other'", workerCommand("Worker get BackBlaze file as clip 2").execute(plugin.user, params).message);
	}
}
