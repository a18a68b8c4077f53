package telvabex.plugins.service;

import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * A per-type factory for building ServiceConfig objects, registered by service type in
 * ServiceConfigFactoryRegistry.
 */
public interface ServiceConfigFactory {

    // Creates a new service config for the given service type
    public ServiceConfig createServiceConfig(String serviceType);

    // Creates a service config from its JSON representation
    public ServiceConfig createServiceConfig(JSONObject jsonService);

    // Creates a service config from the individual field values
    public ServiceConfig createServiceConfig(Integer ID, String UID, String clientCode,
                                    String type, String name, long dateAdded, long dateLastUpdated,
                                    ServiceStatus status, JSONObject params, JSONObject data, String jobDataDesc);
}
