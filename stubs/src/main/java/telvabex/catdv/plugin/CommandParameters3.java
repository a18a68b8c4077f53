// Stand-in for the host server's plugin API (package telvabex.catdv.plugin), which the host hands the plugin at run time.
// Only the members the plugin uses are here.
package telvabex.catdv.plugin;

import java.util.Map;

public class CommandParameters3
{
	/** form item name to value, and "buttons" to the pressed submit button */
	public Map<String, String> parameters;
	public String[] arguments;
}
