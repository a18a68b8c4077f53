/*
 * Starts the plugin through the host runner on an in-memory host that holds no licence, and checks
 * how each command behaves when the service cannot load. The first test shows that the full
 * command list is still offered, in a fixed order, and that the load failure is printed while the
 * runner starts. The second test drives every command that loads the service. It checks that the
 * licence error comes back as a form label, as an error response, or as a thrown ServiceException,
 * and that no job is stored.
 */
package telvabex.plugins.archive.backblaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvabex.catdv.plugin.AbstractCommand3;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.service.ServiceException;

public class BackBlazePluginTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void startsInTheHostAndOffersItsCommandsWhileTheLicenceIsRefused() throws Exception
	{
		PluginOnHost plugin = new PluginOnHost(folder.getRoot());

		// Names are collected in getCommands order, so the list assertion fixes the order as well
		// as the set.
		List<String> names = new ArrayList<String>();
		for (Command command : plugin.runner.getCommands())
			names.add(command.getName());
		assertEquals(Arrays.asList("Manage BackBlaze Archive Service", "View BackBlaze Archive Service Job Queue", "Schedule copy to BackBlaze",
				"Schedule move to BackBlaze", "Schedule restore from BackBlaze", "Purge local files copied to BackBlaze", "Worker copy to BackBlaze",
				"Worker move to BackBlaze", "Worker restore from BackBlaze", "Worker purge file copied to BackBlaze", "Worker get BackBlaze file as clip",
				"Worker get BackBlaze file as clip 2"), names);
		// plugin.log holds what went to System.out while the runner started; passing it as the
		// message shows the whole log on failure.
		assertTrue(plugin.log, plugin.log.contains("FAILED to load BackBlaze plugin service: No plugin licence found for ARCBB"));
	}

	@Test
	public void theCommandsThatLoadTheServiceStopAtTheRefusedLicence() throws Exception
	{
		PluginOnHost plugin = new PluginOnHost(folder.getRoot());
		// The non-worker commands put "Failed to load service - " before the exception's message.
		String refused = "Failed to load service - No plugin licence found for ARCBB";

		for (String form : new String[] { "Manage BackBlaze Archive Service", "View BackBlaze Archive Service Job Queue" })
			assertEquals(refused, ((AbstractCommand3) plugin.command(form)).getArgumentForm(plugin.user).items[0].label);
		for (String command : new String[] { "Schedule copy to BackBlaze", "Schedule move to BackBlaze", "Schedule restore from BackBlaze", "Purge local files copied to BackBlaze" })
		{
			CommandResponse response = plugin.command(command).execute(plugin.user, plugin.clips(1));
			// The schedule and purge commands answer with resultMode 2 and the prefixed message.
			assertEquals(2, response.resultMode);
			assertEquals(refused, response.message);
		}
		for (String worker : new String[] { "Worker copy to BackBlaze", "Worker move to BackBlaze", "Worker restore from BackBlaze" })
		{
			try
			{
				CommandParameters params = plugin.clips(1);
				// Three arguments are given so that the call reaches the service load rather than
				// failing on a short argument list.
				params.arguments = new String[] { "main", "archive", "folder" };
				plugin.command(worker).execute(plugin.user, params);
				// Reached only if execute returns normally, which counts as a failure here.
				fail(worker);
			}
			catch (ServiceException ex)
			{
				// The worker commands let the ServiceException through with its bare message, with
				// no prefix.
				assertEquals("No plugin licence found for ARCBB", ex.getMessage());
			}
		}
		// An empty jobs table shows that every command stopped before anything was scheduled.
		assertTrue(plugin.host.getAll("jobs").isEmpty());
	}
}
