/*
 * Same lookup as the parent, plus a fourth 'accountIdentifier' text argument, so
 * getAccountIdentifier receives four arguments and uses the given account when it is non-empty.
 */
package telvabex.plugins.archive.plugin;

import java.util.ArrayList;

import telvabex.catdv.plugin.CommandArgument;
import telvabex.plugins.service.ServiceManager;

public class WorkerArchivedFileAsClipCommand2 extends WorkerArchivedFileAsClipCommand{

	public WorkerArchivedFileAsClipCommand2(ServiceManager archiveServiceManager, String name) {
		super(archiveServiceManager, name);
	}

	@Override
	protected ArrayList<CommandArgument> getArgumentsAsList() {
		ArrayList<CommandArgument> arguments = super.getArgumentsAsList();
		arguments.add(new CommandArgument("accountIdentifier", "text"));
		return arguments;
	}

}
