// Stand-in for the host server's plugin API (package telvabex.catdv.plugin), which the host hands the plugin at run time.
// Only the members the plugin uses are here.
package telvabex.catdv.plugin;

public class ArgumentFormItem
{
	public String name;
	public String label;
	public int type;
	/** e.g. "events", "vfill", "readonly", "hierarchical", "multi-select" */
	public String options;
	public String value;
	/** buttons, choices or table headings */
	public String[] values;
	public String[][] rows;
	public ArgumentFormItem[] items;

	public ArgumentFormItem(String name, String label, int type)
	{
		this(name, label, type, "", (String) null);
	}

	public ArgumentFormItem(String name, int type, String[] buttons)
	{
		this(name, null, type, "", null, buttons);
	}

	public ArgumentFormItem(String name, int type, ArgumentFormItem[] items)
	{
		this(name, null, type, "", items);
	}

	public ArgumentFormItem(String name, int type, String label, String content)
	{
		this(name, label, type, "", content);
	}

	public ArgumentFormItem(String name, String label, int type, String options)
	{
		this(name, label, type, options, (String) null);
	}

	public ArgumentFormItem(String name, String label, int type, String options, String value)
	{
		this(name, label, type, options, value, (String[]) null);
	}

	public ArgumentFormItem(String name, String label, int type, String options, String[] buttons)
	{
		this(name, label, type, options, null, buttons);
	}

	public ArgumentFormItem(String name, String label, int type, String options, ArgumentFormItem[] items)
	{
		this(name, label, type, options, (String) null);
		this.items = items;
	}

	public ArgumentFormItem(String name, String label, int type, String options, String value, String[] choices)
	{
		this.name = name;
		this.label = label;
		this.type = type;
		this.options = options;
		this.value = value;
		this.values = choices;
	}

	public ArgumentFormItem(String name, String label, int type, String options, String[] headings, String[][] rows)
	{
		this(name, label, type, options, null, headings);
		this.rows = rows;
	}
}
