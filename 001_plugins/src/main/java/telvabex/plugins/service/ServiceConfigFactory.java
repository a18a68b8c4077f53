package telvabex.plugins.service;

import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * A per-type factory for building ServiceConfig objects, registered by service type in
 * ServiceConfigFactoryRegistry.
 */
public interface ServiceConfigFactory {

    // Creates a new service config for the given service UID
    public ServiceConfig createServiceConfig(String uid);

    // Creates a service config from its JSON representation
    public ServiceConfig createServiceConfig(JSONObject jsonService);

    // Creates a service config from the individual field values
    public ServiceConfig createServiceConfig(Integer id, String uid, String type,
                                    String name, String description, long dateCreated, long dateLastUpdated,
                                    ServiceStatus status, JSONObject params, JSONObject data, String jobDataTemplate);
}
