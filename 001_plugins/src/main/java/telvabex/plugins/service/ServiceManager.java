/*
 * Abstract base that ties a plugin's Service and ServiceState to the host context it is started
 * in. Subclasses call initService first; either init overload then loads the state and starts the
 * service only when the configured mode fits the context: non-standalone under a server context,
 * standalone under a service context. Notifications and REST clients go through whichever context
 * was stored, the server context checked first. shutdown stops the service under the same matching
 * rule that decided whether it was started.
 */
package telvabex.plugins.service;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.NotificationListener;
import telvabex.catdv.plugin.ServerContext4;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

public abstract class ServiceManager {

	/**
	 * Set by the server-context init; when it is set, it wins over the service context in every
	 * routing method.
	 */
	private ServerContext4 pluginServerContext = null;
	private telvabex.catdv.plugin.ServiceContext pluginServiceContext = null;
	private String pluginVersion;
	private String pluginName;
	private String panelName;
	private String panelDescription;
	/**
	 * Stays null until initService runs; init, shutdown, info and debug dereference these without
	 * checks.
	 */
	private Service service;
	private ServiceState serviceState;
	
	public ServiceManager() {
		
	}
	
	/*
		The parameters are not used.
	 */
	@Deprecated
	public ServiceManager(String serviceMode, String apiClientCode) {
		
	}
	
	/**
	 * Must run before either init, because load and start use the service and state stored here.
	 */
	protected void initService(
			String pluginVersion,
			String pluginName,
			String panelName,
			String panelDescription,
			Service service,
			ServiceState serviceState)
	{
		this.service = service;
		this.serviceState = serviceState;
		this.panelName = panelName;
		this.panelDescription = panelDescription;
		this.pluginVersion = pluginVersion;
		this.pluginName = pluginName;
	}
	
	public abstract String getApiClientCode();
	public abstract String getPluginDefaultDir();
	public abstract String getServiceUUID();
	
	public boolean isServiceStandalone() {
		if (serviceState.isLoaded()) {
			// Throws unless the state has been loaded, since the mode is read from the loaded
			// config.
			return serviceState.getConfig().getServiceMode().equals(ServiceConfig.SERVICE_MODE_STANDALONE);
		} else {
			throw new IllegalStateException("Service state must be loaded before calling isServiceInPlugin()");
		}
	}
	
	/**
	 * If loading fails, isLoaded stays false and nothing starts; the failure is only logged by
	 * load.
	 */
	public void init(ServerContext4 context) {
		this.pluginServerContext = context;
		load();
		if (serviceState.isLoaded()) {
			if (this.isServiceStandalone()) {
				info("Service configured standalone, NOT starting in-server service");
			} else {
				start();
			}
		} 
	}
	
	/**
	 * Loads the service state and starts the service, as long as the service is configured standalone.
	 * @param context
	 */
	public void init(telvabex.catdv.plugin.ServiceContext context) {
		this.pluginServiceContext = context;
		load();
		if (serviceState.isLoaded()) {
			if (this.isServiceStandalone()) {
				start();
			} else {
				info("Service configured in-server, NOT starting standalone service");
			}
		} 
	}
	
	private void load() {
		// Failures, including a load that returns without marking the state loaded, are logged and
		// swallowed, so callers must test isLoaded afterwards; in that second case the log line
		// ends with an empty reason.
		try {
			serviceState.load();
			if (!serviceState.isLoaded()) {
				throw new Exception("");
			}
		} catch (Throwable ex) {
			 serviceState.getConfig().info("FAILED to load " + serviceState.getConfig().getName() + " plugin service: " + ex.getMessage());
			 ex.printStackTrace();			
		}	
	}
	
	public void start() {
		service.start();
	}

	/**
	 * Starts the service only when the service mode matches whether the context is standalone.
	 */
	private void init() {
		if (serviceState.isLoaded()) {
			boolean isContextStandalone = pluginServiceContext != null && pluginServiceContext.isStandalone();
			if (!this.isServiceStandalone() && isContextStandalone) {
				info("Service configured in-plugin, NOT starting standalone service");
			} else if (this.isServiceStandalone() && !isContextStandalone) {
				info("Service configured standalone, NOT starting in-plugin service");
			} else {
				service.start();
			}
		}
	}
	
	public void shutdown() {
		info("Shutting down service manager for '" + serviceState.getConfig().getName() + "'...");
		if (serviceState.isLoaded()) {
			try {
				// The service context's init starts a standalone service whatever its flag, so that
				// context counts as standalone here.
				boolean isContextStandalone = pluginServiceContext != null;
				// Stops only when mode and context agree, as init would have started it: a
				// standalone config under a server context was never started, so it is not
				// stopped.
				if ((this.isServiceStandalone() && isContextStandalone) || (!this.isServiceStandalone() && !isContextStandalone)) {
					service.stop();
				}
			} catch (Throwable ex) {
				serviceState.getConfig().debug(ServiceManager.class.getSimpleName(), "stop", "Error stopping " + serviceState.getConfig().getName() + " plugin service");
				ex.printStackTrace();
			}	
		}		
	}
	
	public void sendNotification (Map<String,Object> details) {
		// With neither context set, the notification is dropped.
		if (pluginServerContext != null) {
			pluginServerContext.sendNotification(details);
		} else if (pluginServiceContext != null) {
			pluginServiceContext.sendNotification(details);
		}
	}
	
	public void setNotificationListener(List<Map<String,Object>> filters, NotificationListener notificationListener) {
		if (pluginServerContext != null) {
			pluginServerContext.setNotificationListener(filters, notificationListener);
		} else if (pluginServiceContext != null) {
			pluginServiceContext.setNotificationListener(filters, notificationListener);
		}
	}
	
	public ServiceState getServiceState() {
		return serviceState;
	}
	
	/**
	 * Opens a new REST session, looks up the stored config by this state's UID and always logs off
	 * in finally; returns null if any step throws.
	 */
	@Deprecated
	public ServiceConfig getSavedServiceConfig() {
		RestAPI catDVapi = null;
		ServiceConfig serviceConfig = null;
		try {
		   catDVapi = this.createRestAPI();
		   ServiceContext serviceContext = new ServiceContext(catDVapi);
		   serviceConfig = serviceContext.findServiceByUID(this.getServiceState().getConfig().getUID());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
			   if (catDVapi != null) {
				   catDVapi.logoff();
			   }
			} catch (Exception ignore) {
			}
		}
		return serviceConfig;							
	}

	public RestAPI createRestAPI() throws Exception {
		// A server context yields a client bound to it; otherwise a fresh login uses the
		// subclass's client code.
		if (pluginServerContext != null) {
			return new RestAPI(pluginServerContext);
		} else if (pluginServiceContext != null) {
			return RestAPI.createAndLogin(this.getApiClientCode());						
		} else {
			return RestAPI.createAndLogin(this.getApiClientCode());			
		}	
	}
	
	public String getVersion() {
		return this.pluginVersion;
	}
	
	/**
	 * Creates or updates the panel and its field definitions from the config's saved panel ID,
	 * then writes the returned ID back into the config and persists it; any failure is logged at
	 * debug level and swallowed.
	 */
	void initPanelAndFieldDefinitions(ServiceContext serviceContext, ServiceConfig serviceConfig) {
		serviceConfig.debug("ServiceManager", "initPanelAndFieldDefinitions", "Adding or updating panel / field definitions");
		try {
			ServiceMediaParameters params = serviceConfig.createServiceMediaParameters();
			JSONObject jsonPanelFieldOptions = new JSONObject();
			// Options applied to the panel's fields: read-only and spanning two columns.
			jsonPanelFieldOptions.put("readOnly", true);
			jsonPanelFieldOptions.put("spanTwoColumns", true);			
			Integer panelDefID = serviceContext.setUpFieldDefinitions(
					Integer.valueOf(serviceConfig.getPanelDefID()),
					this.panelName,
					this.panelDescription, 
					jsonPanelFieldOptions,
					params.getFieldGroupValues(this.pluginName),
					params.getFieldDefinitionValues(),
					Arrays.asList(params.getFieldNamesExcludedFromServicePanel())
			);
			serviceConfig.setPanelDefID(panelDefID);
			serviceContext.updateServiceData(serviceConfig);
		} catch (Throwable thr) {
			serviceConfig.debug("ServiceManager", "initPanelAndFieldDefinitions", "Error setting up panel / field definitions");
			thr.printStackTrace();
		}
	}
	
	protected String getDefaultPluginPath() {
		// With user.dir "/opt/app", separator "/" and default dir "x", returns
		// "/opt/app/plugins/x" if it exists, else "/opt/app/plugins"; an empty default dir always
		// gives the plugins folder.
		String defaultPluginPath = getPluginsPath() + Util.getPathSeparator() + getPluginDefaultDir();
		return (!getPluginDefaultDir().isEmpty() && Files.exists(Paths.get(defaultPluginPath))) ? defaultPluginPath : getPluginsPath();
	}
	
	private String getPluginsPath() {
		return System.getProperty("user.dir") + Util.getPathSeparator() + "plugins"; 
	}
	
	protected void info(String message) {
		serviceState.getConfig().info(message);
	}
	
	
	protected void debug(String method, String message) {
		// Tags messages with the runtime subclass's full class name, not ServiceManager.
		serviceState.getConfig().debug(this.getClass().getName(), method, message);
	}
}
