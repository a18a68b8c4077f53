// Stand-in for the host server's plugin API (package telvabex.catdv.plugin), which the host hands the plugin at run time.
// Only the members the plugin uses are here.
package telvabex.catdv.plugin;

public class CommandParameters
{
	/** the values of the command's arguments in order, the pressed submit button last */
	public String[] arguments;
	public Clip[] clips;
}
