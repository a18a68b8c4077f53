/*
 * Exercises BackBlazeArchiver directly against PluginOnHost.B2. One test uploads and downloads one
 * file while recording progress events. The other checks that checkBucket refuses a bad key or an
 * unknown bucket and accepts a good pair.
 */
package telvabex.plugins.archive.backblaze;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvabex.plugins.job.JobEvent;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceJobListener;
import telvabex.plugins.service.ServiceMediaFile;

public class BackBlazeArchiverTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startB2()
	{
		// Run once for the class, before any archiver is built, so every archiver talks to
		// PluginOnHost.B2.
		PluginOnHost.B2.pointPluginHere();
	}

	@Test
	public void aFilePutAndGotBackIsTheSameWithItsModifiedDate() throws Exception
	{
		File file = folder.newFile("clip.mov");
		byte[] content = "the media of a clip".getBytes(StandardCharsets.UTF_8);
		Files.write(file.toPath(), content);
		// A fixed modified time lets the download be checked for restoring it exactly.
		file.setLastModified(1600000000000L);
		// The parameters start empty; after putObject, getFileId() is used to look the upload up,
		// so the upload is expected to fill in the file ID.
		BackBlazeParameters params = new BackBlazeParameters("BackBlaze", new HashMap<String, String>());
		ServiceClip clip = new ServiceClip(1, "clip.mov", "clip", 101, file.getPath(), null, params);
		BackBlazeArchiver archiver = new BackBlazeArchiver(PluginOnHost.account("key", "archive"));

		List<String> events = new ArrayList<String>();
		// Only progressChanged records anything, and it records just the event type.
		ServiceJobListener listener = new ServiceJobListener()
		{
			public void keyUpdated(ServiceMediaFile mediaFile, String status) {}
			public void progressChanged(ServiceMediaFile mediaFile, JobEvent jobEvent) { events.add(jobEvent.getEventType()); }
			public void bulkProgressChanged(Iterable<ServiceMediaFile> mediaFile, JobEvent jobEvent) {}
		};
		archiver.putObject(clip, "archive", "media/clip.mov", listener);
		// Only the last upload event is checked, while the download below asserts the whole
		// sequence of events.
		assertEquals("Job complete", events.get(events.size() - 1));
		assertEquals(Long.toString(content.length), archiver.getObjectMetadata(params.getFileId()).get(1));

		File restored = new File(folder.getRoot(), "restored/clip.mov");
		// The restored folder does not exist beforehand, yet the test expects the file to be
		// written there.
		params.setRestoreLocation(restored.getPath());
		events.clear();
		archiver.getObject(clip, "archive", "media/clip.mov", listener);
		assertEquals(Arrays.asList("Job progressed", "Job complete"), events);
		assertArrayEquals(content, Files.readAllBytes(restored.toPath()));
		assertEquals(1600000000000L, restored.lastModified());
	}

	@Test
	public void aWrongKeyOrAnUnknownBucketIsRefused() throws Exception
	{
		try
		{
			BackBlazeArchiver.checkBucket(PluginOnHost.account("wrong", "archive"));
			// fail() is reached only if checkBucket does not throw; the caught message must match
			// exactly.
			fail();
		}
		catch (ServiceException ex)
		{
			assertEquals("Invalid application key id or application key", ex.getMessage());
		}
		try
		{
			BackBlazeArchiver.checkBucket(PluginOnHost.account("key", "other"));
			fail();
		}
		catch (ServiceException ex)
		{
			assertEquals("Bucket not found: other", ex.getMessage());
		}
		// The right key with a known bucket must pass without throwing.
		BackBlazeArchiver.checkBucket(PluginOnHost.account("key", "archive"));
	}
}
