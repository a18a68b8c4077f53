// Stand-in for the host server's plugin API (package telvabex.catdv.plugin), which the host hands the plugin at run time.
// Only the members the plugin uses are here.
package telvabex.catdv.plugin;

public interface Command
{
	String getName();

	int getMenu();

	int getClipMode();

	String getShortcut();

	/** null means the command takes no arguments and shows no form */
	CommandArgument[] getArguments();

	CommandResponse execute(ClientContext clientContext, CommandParameters params) throws Exception;
}
