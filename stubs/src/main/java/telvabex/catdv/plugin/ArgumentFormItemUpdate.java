// Stand-in for the host server's plugin API (package telvabex.catdv.plugin), which the host hands the plugin at run time.
// Only the members the plugin uses are here.
package telvabex.catdv.plugin;

/** A change to one form item; the names "!ALERT!" and "!QUESTION:<id>!" show a message or ask a question. */
public class ArgumentFormItemUpdate
{
	public String name;
	public String value;
	public String[] buttons;
	public String[][] rows;

	public ArgumentFormItemUpdate(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public ArgumentFormItemUpdate(String name, String value, String[] buttons)
	{
		this(name, value);
		this.buttons = buttons;
	}

	public ArgumentFormItemUpdate(String name, String selectedRow, String[][] rows)
	{
		this(name, selectedRow);
		this.rows = rows;
	}
}
