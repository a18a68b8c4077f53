package telvabex.plugins.archive.backblaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvabex.catdv.plugin.Command;

public class BackBlazePluginTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void startsInTheHostAndOffersItsCommandsWhileTheLicenceIsRefused() throws Exception
	{
		PluginOnHost plugin = new PluginOnHost(folder.getRoot());

		List<String> names = new ArrayList<String>();
		for (Command command : plugin.runner.getCommands())
			names.add(command.getName());
		assertEquals(Arrays.asList("Manage BackBlaze Archive Service", "View BackBlaze Archive Service Job Queue", "Schedule copy to BackBlaze",
				"Schedule move to BackBlaze", "Schedule restore from BackBlaze", "Purge local files copied to BackBlaze", "Worker copy to BackBlaze",
				"Worker move to BackBlaze", "Worker restore from BackBlaze", "Worker purge file copied to BackBlaze", "Worker get BackBlaze file as clip",
				"Worker get BackBlaze file as clip 2"), names);
		assertTrue(plugin.log, plugin.log.contains("FAILED to load BackBlaze plugin service: No plugin licence found for ARCBB"));
	}
}
