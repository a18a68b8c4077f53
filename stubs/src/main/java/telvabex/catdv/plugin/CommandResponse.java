// Stand-in for the host server's plugin API (package telvabex.catdv.plugin), which the host hands the plugin at run time.
// Only the members the plugin uses are here.
package telvabex.catdv.plugin;

public class CommandResponse
{
	/** 0 done, 1 done with errors, 2 error, 4 run chainedAction next */
	public int resultMode;
	public String message;
	public Command chainedAction;
}
