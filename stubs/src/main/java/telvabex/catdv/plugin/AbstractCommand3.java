// Stand-in for the host server's plugin API (package telvabex.catdv.plugin), which the host hands the plugin at run time.
// Only the members the plugin uses are here.
package telvabex.catdv.plugin;

import java.util.Map;

/** A command with a form of its own: the host opens getArgumentForm, sends processEvent for each event and submits with execute. */
public abstract class AbstractCommand3 implements Command
{
	private final String name;
	private final int menu;
	private final int clipMode;

	protected AbstractCommand3(String name, int menu, int clipMode)
	{
		this.name = name;
		this.menu = menu;
		this.clipMode = clipMode;
	}

	public String getName()
	{
		return name;
	}

	public int getMenu()
	{
		return menu;
	}

	public int getClipMode()
	{
		return clipMode;
	}

	public String getShortcut()
	{
		return null;
	}

	public CommandArgument[] getArguments()
	{
		return null;
	}

	public CommandResponse execute(ClientContext clientContext, CommandParameters params) throws Exception
	{
		CommandParameters3 params3 = new CommandParameters3();
		params3.arguments = params.arguments;
		return execute((ClientContext3) clientContext, params3);
	}

	public abstract ArgumentForm getArgumentForm(ClientContext3 clientContext);

	public ArgumentFormItemUpdate[] processEvent(ClientContext3 clientContext, String eventName, Map<String, String> parameters) throws Exception
	{
		return new ArgumentFormItemUpdate[0];
	}

	public abstract CommandResponse execute(ClientContext3 clientContext, CommandParameters3 params) throws Exception;
}
