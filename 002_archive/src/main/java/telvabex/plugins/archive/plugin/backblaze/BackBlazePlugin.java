/*
 * Exposes the BackBlaze archive plugin to the host through fixed identity strings, a licence key
 * registered once at class load, and a service manager created in one of the two init methods.
 * getCommands, createManageServiceCommand and shutdown use that manager, so an init that creates
 * it must run first. Commands come from ArchivePluginCommandBuilder, and the BackBlaze manage
 * command is placed in front of them unless the builder hides it.
 */
package telvabex.plugins.archive.plugin.backblaze;

import java.util.ArrayList;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.Plugin3;
import telvabex.catdv.plugin.ServerContext;
import telvabex.catdv.plugin.ServerContext4;
import telvabex.catdv.plugin.ServiceContext;
import telvabex.catdv.plugin.ServicePlugin;
import telvabex.plugins.archive.backblaze.BackBlazeArchiveServiceConfig;
import telvabex.plugins.archive.plugin.ArchivePluginCommandBuilder;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.client.RestAPI;

/**
 * BackBlaze cloud storage archive plugin class.
 * 
 * Directly instantiates archive plugin classes for handling commands.
 *
 */
public class BackBlazePlugin implements Plugin3, ServicePlugin {
    static final String PLUGIN_NAME = "BackBlaze Cloud Storage Plugin";
    static final String PLUGIN_DETAILS = "Plugin for archiving to / restoring from BackBlaze Cloud storage";
    static final String VENDOR_DETAILS = "Developed by Example Vendor Co. http://www.vendor.example";
    static final String PLUGIN_VERSION = "2.2.6";
    /**
     * With the version above this evaluates to "catdvbackblazeplugin2.2.6", so the default
     * directory changes with each version.
     */
    static final String PLUGIN_DEFAULT_DIR = "catdvbackblazeplugin" + PLUGIN_VERSION;
    private ServiceManager archiveServiceManager;
    static {
	// Runs once when the class loads; a missing or empty property only logs a message, and no
	// client key is added.
	final String licenceCode = System.getProperty("catdv.backblaze_archive.licence_code");
	if (licenceCode == null || licenceCode.isEmpty()) {
	    System.out.println("BACKBLAZE_LOG_INFO No plugin licence code found in the properties: catdv.backblaze_archive.licence_code");
	} else {
	    // The key is registered under "ARCBB", the same code the manager returns from
	    // getApiClientCode.
	    RestAPI.addClientKey("ARCBB", System.getProperty("catdv.backblaze_archive.licence_code"));
	}
    }

    @Override
    public String getPluginName() {
	return BackBlazePlugin.PLUGIN_NAME;
    }

    @Override
    public String getPluginDetails() {
	return BackBlazePlugin.PLUGIN_DETAILS;
    }

    @Override
    public String getPluginVersion() {
	return BackBlazePlugin.PLUGIN_VERSION;
    }

    @Override
    public String getVendorName() {
	return "Example Vendor Co.";
    }

    @Override
    public String getVendorDetails() {
	return BackBlazePlugin.PLUGIN_DETAILS + ". " + BackBlazePlugin.VENDOR_DETAILS;
    }

    @Override
    public int getAPIVersion() {
	return 3;
    }

    @Override
    public String getActivationCode() {
	return "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX";
    }

    @Override
    public void init(ServerContext context) {
	System.out.println("BACKBLAZE_LOG_INFO Initialising server plugin '" + this.getPluginName() + "' version " + this.getPluginVersion() + "...");
	archiveServiceManager = new BackBlazeArchiveServiceManager();
	// The server context is cast to ServerContext4 for the manager's init.
	archiveServiceManager.init((ServerContext4) context);

    }

    @Override
    public void init(ServiceContext context) {
	// Only a standalone service context creates a manager here; any other context leaves this
	// method without effect.
	if (context.isStandalone()) {
	    System.out.println("BACKBLAZE_LOG_INFO Initialising service plugin '" + this.getPluginName() + "' version " + this.getPluginVersion() + "...");
	    archiveServiceManager = new BackBlazeArchiveServiceManager();
	    archiveServiceManager.init(context);
	}
    }

    @Override
    public void shutdown() {
	System.out.println("BACKBLAZE_LOG_INFO Shutting down plugin '" + this.getPluginName() + "'...");
	archiveServiceManager.shutdown();

    }

    @Override
    public Command[] getCommands() {
	return this.getCommands(null);
    }

    @Override
    public Command[] getCommands(ClientContext clientContext) {
	ArchivePluginCommandBuilder commandBuilder = new ArchivePluginCommandBuilder(clientContext, this.archiveServiceManager);
	ArrayList<Command> allCommands = new ArrayList<Command>();
	// Order is the manage command first, then archiving commands, then worker commands.
	if (!commandBuilder.isManageCommandHidden()) {
	    allCommands.add(createManageServiceCommand());
	}
	allCommands.addAll(commandBuilder.getArchivingCommands());
	allCommands.addAll(commandBuilder.getWorkerCommands());
	return allCommands.toArray(new Command[0]);
    }

    private Command createManageServiceCommand() {
	// Create command
	BackBlazeArchiveServiceConfig serviceConfig = (BackBlazeArchiveServiceConfig) this.archiveServiceManager.getServiceState().getConfig();
	// The title is built from the config name, e.g. a config named "BackBlaze" gives "Manage
	// BackBlaze Archive Service".
	Command manageServiceCommand = new BackBlazeManageServiceCommand(this.archiveServiceManager, "Manage " + serviceConfig.getName() + " Archive Service");
	return manageServiceCommand;
    }
}
