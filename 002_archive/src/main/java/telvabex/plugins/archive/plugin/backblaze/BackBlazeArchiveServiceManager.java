/*
 * Builds the BackBlaze archive service state when the manager is constructed, in a fixed order: a
 * service-type debug log, the plugin directory property, the config factory, and then the config
 * and service that go to the base manager through initService. The service UUID, plugin directory
 * and API client code come from the overrides below, and a set system property takes precedence
 * over the built-in default.
 */
package telvabex.plugins.archive.plugin.backblaze;

import telvabex.plugins.archive.backblaze.BackBlazeArchiveService;
import telvabex.plugins.archive.backblaze.BackBlazeArchiveServiceConfig;
import telvabex.plugins.service.ServiceConfigFactoryRegistry;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceManager;

/**
 * BackBlaze cloud archive service state manager class.
 * 
 * Defines a service UUID and constructs manager, specific service config, service, service log and panel data.
 * Initiation of service state together with service manager is performed by the constructor {@link BackBlazeArchiveServiceManager#BackBlazeArchiveServiceManager()}.
 * 
 */
public class BackBlazeArchiveServiceManager extends ServiceManager {
    static final String DEFAULT_UUID = "telvabex.catdv.plugin.backBlaze_archive.1";

    private static final String PANEL_NAME = "BackBlaze storage";

    private static final String PANEL_DESCRIPTION = "BackBlaze storage state";

    @Override
    public String getPluginDefaultDir() {
	return BackBlazePlugin.PLUGIN_DEFAULT_DIR;
    }

    @Override
    public String getApiClientCode() {
	return "ARCBB";
    }
    
    @Override
    public String getServiceUUID() {
	// A non-null property wins even when it is empty; only an unset property falls back to
	// DEFAULT_UUID.
	return System.getProperty(BackBlazeArchiveService.PROPERTY_SERVICE_UUID) != null ? System.getProperty(BackBlazeArchiveService.PROPERTY_SERVICE_UUID) : DEFAULT_UUID;
    }

    public BackBlazeArchiveServiceManager() {
	super();
	// Create service-specific debug log
	boolean debugLogEnabled = System.getProperty(BackBlazeArchiveService.PROPERTY_DEBUG) != null && System.getProperty(BackBlazeArchiveService.PROPERTY_DEBUG).equals("true");
	ServiceLog serviceLog = new ServiceLog(BackBlazeArchiveServiceConfig.SERVICE_TYPE, debugLogEnabled);
	ServiceLog.register(BackBlazeArchiveServiceConfig.SERVICE_TYPE, serviceLog);
	// A plugin directory that is already set is kept, and only an unset property is filled from
	// getDefaultPluginPath.
	if (System.getProperty(BackBlazeArchiveService.PROPERTY_PLUGIN_DIR) == null) {
	    System.setProperty(BackBlazeArchiveService.PROPERTY_PLUGIN_DIR, getDefaultPluginPath());
	}
	// The factory is registered under the service type before the config for this UUID is built.
	ServiceConfigFactoryRegistry.register(BackBlazeArchiveServiceConfig.SERVICE_TYPE, new BackBlazeArchiveServiceConfig.BackBlazeArchiveServiceConfigFactory());
	BackBlazeArchiveServiceConfig serviceConfig = new BackBlazeArchiveServiceConfig(getServiceUUID());
	BackBlazeArchiveService service = new BackBlazeArchiveService(serviceConfig, this);
	// The same service object is passed for both service arguments.
	initService(BackBlazePlugin.PLUGIN_VERSION, BackBlazePlugin.PLUGIN_NAME, PANEL_NAME, PANEL_DESCRIPTION, service, service);
    }
}
