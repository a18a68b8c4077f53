// Stand-in for the host server's plugin API (package telvabex.catdv.plugin), which the host hands the plugin at run time.
// Only the members the plugin uses are here.
package telvabex.catdv.plugin;

public class CommandArgument
{
	public String label;
	/** "label", "text", "list" or "submit" */
	public String type;
	/** the choices of a list, the buttons of a submit */
	public String[] values;
	public String initialValue;

	public CommandArgument(String label, String type)
	{
		this(label, type, null);
	}

	public CommandArgument(String label, String type, String[] values)
	{
		this.label = label;
		this.type = type;
		this.values = values;
	}
}
