/*
 * Looks up one archived file by container and key in a service account and returns its clip data
 * in the response message: JSON for format 'json', CatDV XML otherwise. The list from
 * getArgumentsAsList fixes the positions execute reads: container, key, format, then an optional
 * account identifier that a subclass adds. When no account is given, the config's default account
 * is used. Lookup failures come back as the exception text with resultMode 2.
 */
package telvabex.plugins.archive.plugin;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceFile;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Retrieve data for the archived file key and return it either as CatDV-XML or as JSON clip data.
 */
public class WorkerArchivedFileAsClipCommand implements Command
{
	private static final String FORMAT_JSON = "json";
	private static final String FORMAT_XML = "xml";
	private ServiceManager archiveServiceManager;
	private String name;

	public WorkerArchivedFileAsClipCommand(ServiceManager archiveServiceManager, String name)
	{
		this.archiveServiceManager = archiveServiceManager;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public int getMenu()
	{
		return 0;
	}

	public int getClipMode()
	{
		return 0;
	}

	public String getShortcut()
	{
		return null;
	}

	public CommandArgument[] getArguments()
	{
		return getArgumentsAsList().toArray(new CommandArgument[0]);
	}

	/**
	 * Subclasses append to this list, so its order must match the indexes that execute and
	 * getAccountIdentifier read.
	 */
	protected ArrayList<CommandArgument> getArgumentsAsList() {
		ArrayList<CommandArgument> arguments = new ArrayList<>();
		arguments.add(new CommandArgument("container", "text"));
		arguments.add(new CommandArgument("key", "text"));
		arguments.add(new CommandArgument("format", "list", new String[] { FORMAT_JSON, FORMAT_XML }));
		return arguments;
	}

	public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception
	{
		CommandResponse response = new CommandResponse();

		// At least three arguments are required; fewer would throw an array index exception before
		// the validation below.
		String containerName = params.arguments[0];
		String archiveKey = params.arguments[1];
		String format = params.arguments[2];
		
		// An empty value in any of the three stops here with resultMode 2, before the service is
		// touched.
		if (containerName.isEmpty() || archiveKey.isEmpty() || format.isEmpty()) {
			response.message = "All values must be provided";
			response.resultMode = 2;
			return response;
		}

		ArchiveServiceState serviceState = (ArchiveServiceState) archiveServiceManager.getServiceState();
		ArchiveServiceConfig serviceConfig = (ArchiveServiceConfig) serviceState.getConfig();
		try
		{
			String accountIdentifier = getAccountIdentifier(params.arguments, serviceConfig);
			ArchiveServiceFile archiveServiceFile = serviceState.getArchiveServiceFile(accountIdentifier, containerName, archiveKey);
			ServiceMediaFile serviceMediaFile = serviceConfig.createArchivedServiceMediaFile(accountIdentifier, containerName, archiveServiceFile);

			// Only the exact string 'json' selects JSON; 'xml' or any other value falls through to
			// the XML branch.
			if (format.equals(FORMAT_JSON))
			{
				JSONObject jsonClip = ServiceMediaFile.getAsJsonClip(serviceMediaFile);

				response.resultMode = 0;
				response.message = JSON.stringify(jsonClip);
			}
			else
			{
				// generateCatDVXML takes a list, so the single file is put into a one-element
				// list.
				List<ServiceMediaFile> serviceMediaFiles = new ArrayList<ServiceMediaFile>();
				serviceMediaFiles.add(serviceMediaFile);
				StringWriter stringWriter = new StringWriter();

				ServiceMediaFile.generateCatDVXML(serviceMediaFiles, stringWriter, false);

				response.resultMode = 0;
				response.message = stringWriter.toString();
			}

		}
		catch (ServiceException ex)
		{
			response.message = ex.getMessage();
			response.resultMode = 2;
		}

		return response;
	}

	private String getAccountIdentifier(String[] arguments, ArchiveServiceConfig serviceConfig) throws ServiceException
	{
		String accountIdentifier = "";
		
		// Only a four-element argument list carries an account; with the base three arguments, or
		// an empty fourth one, the default account is used.
		if (arguments.length == 4)
		{
			accountIdentifier = arguments[3];
		}
		
		if (accountIdentifier.isEmpty())
		{
			Optional<String> defaultAccountIdentifier = serviceConfig.getDefaultAccountIdentifier();
			if (defaultAccountIdentifier.isPresent())
			{
				accountIdentifier = defaultAccountIdentifier.get();
			}
			else 
			{
				// Caught in execute and returned as the message with resultMode 2.
				throw new ServiceException("No service accounts have been added");
			}
		}
		
		return accountIdentifier;
	}
}
