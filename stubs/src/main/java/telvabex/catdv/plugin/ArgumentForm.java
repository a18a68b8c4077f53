// Stand-in for the host server's plugin API (package telvabex.catdv.plugin), which the host hands the plugin at run time.
// Only the members the plugin uses are here.
package telvabex.catdv.plugin;

public class ArgumentForm
{
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_PASSWORD = 2;
	public static final int TYPE_MULTILINE = 3;
	public static final int TYPE_LABEL = 4;
	public static final int TYPE_HTML = 5;
	public static final int TYPE_LIST = 6;
	public static final int TYPE_RADIO = 7;
	public static final int TYPE_CHECKBOX = 8;
	public static final int TYPE_BUTTONS = 9;
	public static final int TYPE_SUBMIT = 10;
	public static final int TYPE_DATATABLE = 11;
	public static final int TYPE_PANEL = 12;
	public static final int TYPE_TAB = 13;

	public String title;
	/** e.g. "resizable,refresh:6000,modal:false" */
	public String options;
	public ArgumentFormItem[] items;

	public ArgumentForm(String title, String options, ArgumentFormItem[] items)
	{
		this.title = title;
		this.options = options;
		this.items = items;
	}
}
