// Stand-in for the host server's part in running the plugin: it loads the plugin class, starts it
// on the in-memory host, and carries out one host action per line of standard input, printing what
// the host would show. It is not the host and not part of the plugin.
package telvabex.catdv.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.AbstractCommand3;
import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.catdv.plugin.Plugin3;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Usage: HostRunner host-data.json < actions, one action a line, its fields separated by '|':
 * <pre>
 * commands                                  list the commands with their arguments
 * run | n | clip IDs | value | value ...    run command n on the clips (comma separated) with argument values
 * chain | value | value ...                 run the command the last response chained to, on the same clips
 * form | n                                  open command n's form
 * event | n | event | item=value ...        send the form an event with its field values
 * submit | n | item=value ...               submit the form
 * jobs                                      print the jobs
 * clip | id                                 print a clip with its metadata
 * </pre>
 * The plugin is shut down at the end of the input.
 */
public class HostRunner
{
	public static final String PLUGIN_CLASS = "telvabex.plugins.archive.plugin.backblaze.BackBlazePlugin";

	private final HostRestAPI restAPI;
	private final HostClientContext clientContext;
	private final PrintStream out;
	private Plugin3 plugin;
	private Command[] commands;
	private Command chainedCommand;
	private Clip[] chainedClips;

	public HostRunner(HostRestAPI restAPI, PrintStream out)
	{
		this.restAPI = restAPI;
		this.clientContext = new HostClientContext(restAPI, 0, 0);
		this.out = out;
	}

	public static void main(String[] args) throws Exception
	{
		JSONObject hostData = (JSONObject) JSON.parse(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
		// With "b2": {"applicationKeys": {keyId: key}, "buckets": [names]} the B2 stand-in is started
		// on a free loopback port and the plugin pointed at it.
		JSONObject b2 = hostData.getJSONObject("b2");
		B2StandIn b2StandIn = null;
		if (b2 != null)
		{
			Map<String, String> applicationKeys = new LinkedHashMap<String, String>();
			for (Map.Entry<String, Object> applicationKey : b2.getJSONObject("applicationKeys").entrySet())
				applicationKeys.put(applicationKey.getKey(), applicationKey.getValue().toString());
			b2StandIn = new B2StandIn(0, applicationKeys, b2.getStringArrayList("buckets"));
			b2StandIn.pointPluginHere();
			System.out.println("B2 stand-in at " + b2StandIn.getUrl());
		}

		HostRunner runner = new HostRunner(new HostRestAPI(hostData), System.out);
		runner.start();
		runner.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
		if (b2StandIn != null)
			b2StandIn.stop();
		System.exit(0);
	}

	/**
	 * Loads the plugin and starts it as the host does.
	 */
	public void start() throws Exception
	{
		plugin = (Plugin3) Class.forName(PLUGIN_CLASS).getDeclaredConstructor().newInstance();
		plugin.init(new HostServerContext(restAPI));
		commands = plugin.getCommands(clientContext);
		out.println("Started " + plugin.getPluginName() + " " + plugin.getPluginVersion() + " with " + commands.length + " commands");
	}

	public Command[] getCommands()
	{
		return commands;
	}

	public void run(BufferedReader in) throws Exception
	{
		for (String line; (line = in.readLine()) != null;)
		{
			if (line.trim().isEmpty() || line.trim().startsWith("#"))
				continue;
			out.println("> " + line.trim());
			try
			{
				perform(line.split("\\|", -1));
			}
			catch (Exception ex)
			{
				out.println("ERROR " + ex);
			}
		}
		plugin.shutdown();
	}

	private void perform(String[] fields) throws Exception
	{
		for (int i = 0; i < fields.length; i++)
			fields[i] = fields[i].trim();
		int valuesFrom = fields[0].equals("chain") ? 1 : fields[0].equals("run") || fields[0].equals("event") ? 3 : 2;
		List<String> values = Arrays.asList(fields).subList(Math.min(fields.length, valuesFrom), fields.length);

		switch (fields[0])
		{
		case "commands":
			for (int n = 1; n <= commands.length; n++)
				printCommand(n + ". ", commands[n - 1]);
			break;
		case "run":
			execute(command(fields[1]), clips(fields[2]), values);
			break;
		case "chain":
			execute(chainedCommand, chainedClips, values);
			break;
		case "form":
			printForm(((AbstractCommand3) command(fields[1])).getArgumentForm(clientContext));
			break;
		case "event":
			for (ArgumentFormItemUpdate update : ((AbstractCommand3) command(fields[1])).processEvent(clientContext, fields[2], itemValues(values)))
				out.println("update " + update.name + " = " + update.value + (update.buttons != null ? " " + Arrays.toString(update.buttons) : "")
						+ (update.rows != null ? " rows " + Arrays.deepToString(update.rows) : ""));
			break;
		case "submit":
			CommandParameters3 params3 = new CommandParameters3();
			params3.parameters = itemValues(values);
			params3.arguments = params3.parameters.values().toArray(new String[0]);
			printResponse(((AbstractCommand3) command(fields[1])).execute(clientContext, params3));
			break;
		case "jobs":
			for (JSONObject job : restAPI.getAll("jobs"))
				out.println("job " + job.get("ID") + " " + job.get("jobType") + " status " + job.get("statusCode") + " '" + job.get("status") + "' " + job.get("percentComplete")
						+ "% clip " + job.get("clipID") + " parent " + job.get("parentJobID") + " - " + job.get("description"));
			break;
		case "clip":
			out.println(restAPI.get("clips", Integer.parseInt(fields[1])));
			break;
		default:
			out.println("Unknown action: " + fields[0]);
		}
	}

	/**
	 * Runs a command, then each command it chains to that takes no arguments; one that takes
	 * arguments waits for a "chain" line.
	 */
	private void execute(Command command, Clip[] clips, List<String> values) throws Exception
	{
		CommandParameters params = new CommandParameters();
		params.clips = clips;
		params.arguments = values.toArray(new String[0]);
		CommandResponse response = command.execute(clientContext, params);
		printResponse(response);

		chainedCommand = response.resultMode == 4 ? response.chainedAction : null;
		chainedClips = clips;
		if (chainedCommand != null)
		{
			printCommand("chained to ", chainedCommand);
			if (chainedCommand.getArguments() == null)
				execute(chainedCommand, clips, new ArrayList<String>());
		}
	}

	private Command command(String number)
	{
		return commands[Integer.parseInt(number) - 1];
	}

	private Clip[] clips(String clipIDs)
	{
		List<Clip> clips = new ArrayList<Clip>();
		for (String clipID : clipIDs.split(","))
			if (!clipID.trim().isEmpty())
				clips.add(new HostClip(restAPI, Integer.parseInt(clipID.trim())));
		return clips.toArray(new Clip[0]);
	}

	private static Map<String, String> itemValues(List<String> values)
	{
		Map<String, String> itemValues = new LinkedHashMap<String, String>();
		for (String value : values)
			itemValues.put(value.substring(0, value.indexOf('=')).trim(), value.substring(value.indexOf('=') + 1).replace("\\n", "\n"));
		return itemValues;
	}

	private void printCommand(String prefix, Command command)
	{
		out.println(prefix + command.getName());
		CommandArgument[] arguments = command.getArguments();
		for (int i = 0; arguments != null && i < arguments.length; i++)
			out.println("    argument " + (i + 1) + ": " + arguments[i].type + " '" + arguments[i].label + "'" + (arguments[i].initialValue != null ? " = " + arguments[i].initialValue : "")
					+ (arguments[i].values != null ? " " + Arrays.toString(arguments[i].values) : ""));
	}

	private void printResponse(CommandResponse response)
	{
		out.println("resultMode " + response.resultMode + ", message: " + response.message);
	}

	private void printForm(ArgumentForm form)
	{
		out.println("form '" + form.title + "' (" + form.options + ")");
		printItems(form.items, "    ");
	}

	private void printItems(ArgumentFormItem[] items, String indent)
	{
		for (int i = 0; items != null && i < items.length; i++)
		{
			ArgumentFormItem item = items[i];
			out.println(indent + item.name + " [" + typeName(item.type) + "] " + (item.label != null ? "'" + item.label + "'" : "") + (item.value != null ? " = " + item.value : "")
					+ (item.values != null ? " " + Arrays.toString(item.values) : "") + (item.rows != null ? " rows " + Arrays.deepToString(item.rows) : ""));
			printItems(item.items, indent + "    ");
		}
	}

	private static String typeName(int type)
	{
		for (Field field : ArgumentForm.class.getFields())
		{
			try
			{
				if (field.getName().startsWith("TYPE_") && field.getInt(null) == type)
					return field.getName().substring(5).toLowerCase();
			}
			catch (IllegalAccessException ex)
			{
			}
		}
		return Integer.toString(type);
	}
}
