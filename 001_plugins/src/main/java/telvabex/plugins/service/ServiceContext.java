/*
 * Wraps one RestAPI client and routes every plugin request to the server through it: a licence
 * check, reading and writing service entries, and building metadata field definitions and panels.
 * Service entries come back as JSON and are turned into ServiceConfig objects by
 * createServiceConfig, which picks a factory by the entry's type and decrypts its params. Outgoing
 * updates send encrypted params and only the fields each update names, keyed by the entry's ID.
 * setUpFieldDefinitions runs a fixed sequence: find or create the panel, the field group and each
 * field definition, then create the panel or append the new fields to it.
 */
package telvabex.plugins.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * <strong>A context that passes access to an authenticated RestAPI client through to a service implementation</strong>
 * <p>
 * For example to check if it's licensed to run on the current server.
 * </p>
 */
public class ServiceContext {

    /**
     * The single client that every method in this class calls; it is set only by the constructor
     * and is visible to subclasses.
     */
    protected RestAPI catDVapi;

    /**
     * The client is stored as given with no check, so a null client only fails on the first call
     * that uses it.
     */
    public ServiceContext(RestAPI catDVapi) {
        this.catDVapi = catDVapi;
    }

    /**
     * Verify that the current cluster has a valid Rest API client key being used by the plugin host.
     *
     * @param serviceConfig The configuration of the given plugin instance
     *
     * @param clientCode The client code the plugin's Rest API client key is registered under
     *
     * @return Whether or not a Rest API client key is valid for this plugin
     */
    public boolean checkInProcessRestAPILicence(ServiceConfig serviceConfig, String clientCode) throws Exception {
        // Any Exception thrown by the check, whether a missing key, a rejected key or a failed
        // call, is printed and turned into false, so callers only need to test the boolean.
        try {
            checkRestAPILicence(clientCode);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Checks in two stages: first that a client key is registered locally for clientCode, then
     * that the server accepts it. The server signals a valid key with an empty message; any other
     * text is put into the exception message.
     */
    void checkRestAPILicence(String clientCode) throws Exception {
        // check api licence is available for this plugin
        if (!RestAPI.hasClientKey(clientCode)) {
            throw new ServiceException("No plugin licence found for " + clientCode);
        }

        // check the licence is valid
        String licenceValidityMessage = this.catDVapi.checkRestAPILicence(RestAPI.getClientKey(clientCode));
        if (!licenceValidityMessage.isEmpty()) {
            throw new ServiceException("Plugin licence invalid for " + clientCode + " - " + licenceValidityMessage);
        }
    }

    /**
     * Because it delegates to findServiceByUID, a missing service yields null rather than an
     * exception.
     */
    @Deprecated
    public ServiceConfig getService(String UID) throws Exception {
        return findServiceByUID(UID);
    }

    @Deprecated
    public boolean serviceExists(String uid) throws Exception {
        // Fetches the whole entry only to test it against null, so it costs the same as a full
        // lookup.
        JSONObject jsonService = this.catDVapi.getServiceByUID(uid);
        return (jsonService != null);
    }

    public ServiceConfig createService(ServiceConfig serviceConfig) throws Exception {
        // create a service entry
        JSONObject jsonService = serviceConfig.getJSONWithEncryptedParams();
        jsonService = this.catDVapi.insertService(jsonService);
        if (jsonService == null) {
            throw new ServiceException("Create service failed");
        }

        return createServiceConfig(jsonService);
    }

    public ServiceStatus getServiceStatus(String uid) throws Exception {
        // get a service entry
        JSONObject jsonService = this.catDVapi.getServiceByUID(uid);
        if (jsonService == null) {
            throw new ServiceException("Service not found: " + uid);
        }
        // Unlike findServiceByUID, a missing entry throws here, because a status cannot be built
        // from nothing.
        ServiceStatus serviceStatus = new ServiceStatus(jsonService.getInteger(ServiceConfig.FIELD_STATUS_CODE), jsonService.getString(ServiceConfig.FIELD_STATUS), jsonService.getString(ServiceConfig.FIELD_STATUS_DETAILS), jsonService.getJSONObject(ServiceConfig.FIELD_STATUS_DATA));
        return serviceStatus;
    }

    public ServiceConfig updateServiceStatus(ServiceConfig serviceConfig, int statusCode) throws Exception {
        return updateServiceStatus(serviceConfig, statusCode, null);
    }

    public ServiceConfig updateServiceStatus(ServiceConfig serviceConfig, int statusCode, JSONObject statusData) throws Exception {
        // Replacing null with an empty object means ServiceStatus.getStatus always receives a data
        // object.
        if (statusData == null) {
            statusData = new JSONObject();
        }
        ServiceStatus newStatus = ServiceStatus.getStatus(statusCode, statusData, serviceConfig.getName());
        ServiceConfig updatedServiceConfig = null;
        // getStatus can return null; in that case nothing is sent and the method returns null, so
        // callers must handle a null result.
        if (newStatus != null) {
            // Only the ID and the four status fields go into the payload, so this update carries
            // nothing else from serviceConfig.
            JSONObject jsonServiceStatus = new JSONObject();
            jsonServiceStatus.put(ServiceConfig.FIELD_ID, serviceConfig.getID());
            jsonServiceStatus.put(ServiceConfig.FIELD_STATUS_CODE, newStatus.getCode());
            jsonServiceStatus.put(ServiceConfig.FIELD_STATUS, newStatus.getName());
            jsonServiceStatus.put(ServiceConfig.FIELD_STATUS_DETAILS, newStatus.getDetails());
            jsonServiceStatus.put(ServiceConfig.FIELD_STATUS_DATA, newStatus.getData());
            // update service entry with new status and status data
            JSONObject jsonService = catDVapi.updateService(jsonServiceStatus);
            if (jsonService == null) {
                throw new ServiceException("Failed to update service status for " + serviceConfig.getUID());
            }

            updatedServiceConfig = createServiceConfig(jsonService);
        }
        return updatedServiceConfig;
    }

    @Deprecated
    public ServiceConfig updateServiceConfigParams(ServiceConfig serviceConfig, JSONObject params) throws Exception {
        // The params argument is not read; the params already held by serviceConfig are sent.
        return updateServiceConfigParams(serviceConfig);
    }

    public ServiceConfig updateServiceConfigParams(ServiceConfig serviceConfig) throws Exception {
        // build the service update
        JSONObject jsonServiceConfigParams = new JSONObject();
        // Updates are matched by ID; the UID appears only in the error message.
        jsonServiceConfigParams.put(ServiceConfig.FIELD_ID, serviceConfig.getID());
        jsonServiceConfigParams.put(ServiceConfig.FIELD_PARAMS, serviceConfig.getEncryptedParams());
        // update service entry with new config params
        JSONObject jsonService = catDVapi.updateService(jsonServiceConfigParams);
        if (jsonService == null) {
            throw new ServiceException("Failed to update config params for " + serviceConfig.getUID());
        }
        return createServiceConfig(jsonService);
    }

    public ServiceConfig updateServiceData(ServiceConfig serviceConfig) throws Exception {
        // build the service update
        JSONObject jsonServiceData = new JSONObject();
        // Name, description and data are sent without params, so the params are left out of this
        // payload.
        jsonServiceData.put(ServiceConfig.FIELD_ID, serviceConfig.getID());
        jsonServiceData.put(ServiceConfig.FIELD_NAME, serviceConfig.getName());
        jsonServiceData.put(ServiceConfig.FIELD_DESCRIPTION, serviceConfig.getDescription());
        jsonServiceData.put(ServiceConfig.FIELD_DATA, serviceConfig.getData());
        // update service entry with new name, description and data
        JSONObject jsonService = catDVapi.updateService(jsonServiceData);
        if (jsonService == null) {
            throw new ServiceException("Failed to update data field for " + serviceConfig.getUID());
        }
        return createServiceConfig(jsonService);
    }

    public ServiceConfig updateServiceParamsAndData(ServiceConfig serviceConfig) throws Exception {
        // build the service update
        JSONObject jsonServiceData = new JSONObject();
        // Combines the params update and the data update into one server call.
        jsonServiceData.put(ServiceConfig.FIELD_ID, serviceConfig.getID());
        jsonServiceData.put(ServiceConfig.FIELD_NAME, serviceConfig.getName());
        jsonServiceData.put(ServiceConfig.FIELD_DESCRIPTION, serviceConfig.getDescription());
        jsonServiceData.put(ServiceConfig.FIELD_PARAMS, serviceConfig.getEncryptedParams());
        jsonServiceData.put(ServiceConfig.FIELD_DATA, serviceConfig.getData());
        // update service entry with new params and data
        JSONObject jsonService = catDVapi.updateService(jsonServiceData);
        if (jsonService == null) {
            throw new ServiceException("Failed to update params and data for " + serviceConfig.getUID());
        }
        return createServiceConfig(jsonService);
    }

    public ArrayList<ServiceConfig> findServicesByType(String serviceType) throws Exception {
        // Returns an empty list when the server has no entries of the type; the order follows the
        // server's array.
        ArrayList<ServiceConfig> services = new ArrayList<ServiceConfig>();
        // get all service entries of the given type
        JSONArray jsonServices = this.catDVapi.getServicesByType(serviceType);
        for (int i = 0; i < jsonServices.size(); i++) {
            JSONObject jsonService = jsonServices.getJsonObject(i);
            // Each entry passes through createServiceConfig, so every returned config has
            // decrypted params.
            services.add(createServiceConfig(jsonService));
        }
        return services;
    }

    public ServiceConfig findServiceByUID(String UID) throws Exception {
        // get a service entry
        JSONObject jsonService = this.catDVapi.getServiceByUID(UID);
        // Returns null for an unknown UID instead of throwing.
        return (jsonService != null) ? createServiceConfig(jsonService) : null;
    }

    private ServiceConfig createServiceConfig(JSONObject jsonService) throws Exception {
        String serviceType = jsonService.getString(ServiceConfig.FIELD_TYPE);

        // The entry's type field selects the factory, so each service type can map to its own
        // ServiceConfig subclass.
        ServiceConfigFactory factory =
                ServiceConfigFactoryRegistry.get(serviceType);
        ServiceConfig serviceConfig = factory.createServiceConfig(jsonService);
        // Params are decrypted after construction. Configs handed out by this class therefore hold
        // plain params, while every outgoing payload uses getEncryptedParams.
        serviceConfig.decryptParams();

        return serviceConfig;
    }

    @Deprecated
    public Integer setUpFieldDefinitions(Integer panelDefID, String panelName, String panelDescription, JSONObject jsonPanelFieldDefaultOptions,
                                         JSONObject jsonFieldGroup, List<JSONObject> jsonFieldDefs) throws Exception
    {
        // Passes an empty exclusion list, so every field definition is eligible for the panel.
        return setUpFieldDefinitions(panelDefID, panelName, panelDescription, jsonPanelFieldDefaultOptions, jsonFieldGroup, jsonFieldDefs, new ArrayList<String>());
    }

    public Integer setUpFieldDefinitions(Integer panelDefID, String panelName, String panelDescription, JSONObject jsonPanelFieldDefaultOptions,
                                         JSONObject jsonFieldGroup, List<JSONObject> jsonFieldDefs, List<String> fieldNamesExcludedFromPanel) throws Exception {
        // if the client doesn't store its panelDefID in its serviceConfig.data then check if it already exists by searching for panel by name
        JSONObject existingPanelDef = (panelDefID != null && panelDefID != 0) ? findPanelDefByID(panelDefID) : null;
        if (existingPanelDef == null) {
            existingPanelDef = findPanelDefByName(panelName);
            if (existingPanelDef != null)
                panelDefID = existingPanelDef.getInteger("ID");
        }

        // check if the required field group already exists
        String identifierPrefix = jsonFieldGroup.getString("identifierPrefix");
        JSONObject existingFieldGroup = findFieldGroupByIdentifierPrefix(identifierPrefix);

        // An existing group with the same identifierPrefix is reused; otherwise the group is
        // inserted and its new ID used.
        Integer fieldGroupID = (existingFieldGroup != null) ? existingFieldGroup.getInteger("ID") : catDVapi.insertFieldGroup(jsonFieldGroup);

        List<String> fieldDefIdentifiers = new ArrayList<String>();
        for (JSONObject jsonFieldDef: jsonFieldDefs) {
            fieldDefIdentifiers.add(jsonFieldDef.getString("identifier"));
        }

        // One server call fetches the definitions under the prefix, and the result is then reduced
        // to the requested identifiers.
        Map<String, JSONObject> existingFieldDefs = findFieldDefsByIdentifiers(identifierPrefix, fieldDefIdentifiers);
        JSONArray jsonPanelFields = new JSONArray();
        for (JSONObject jsonFieldDef: jsonFieldDefs) {
            Integer fieldDefID;
            boolean newFieldDefinition;

            // if there's an existing field definition then use it's ID for the new panel field
            if (existingFieldDefs.containsKey(jsonFieldDef.getString("identifier"))) {
                fieldDefID = existingFieldDefs.get(jsonFieldDef.getString("identifier")).getInteger("ID");
                newFieldDefinition = false;
            } else {
                // else define a new field definition using the ID of new field group
                jsonFieldDef.put("fieldGroupID", fieldGroupID);
                jsonFieldDef.put("origin", jsonFieldGroup.get("originInfo"));

                fieldDefID = catDVapi.insertFieldDefinition(jsonFieldDef);
                newFieldDefinition = true;
            }

            // add field def to panel fields if we are creating a new panel or the field isn't already on it
            if (!fieldNamesExcludedFromPanel.contains(jsonFieldDef.getString("identifier")) && (existingPanelDef == null || newFieldDefinition)) {
                // add field to panel with the given default options
                JSONObject jsonPanelFieldOptions = new JSONObject();
                // Order matters: hideIfBlank false is only a fallback that the defaults can
                // override, while multiline is set last so it always wins. It is true exactly when
                // the identifier contains history.
                jsonPanelFieldOptions.put("hideIfBlank", false);
                jsonPanelFieldOptions.putAll(jsonPanelFieldDefaultOptions);
                jsonPanelFieldOptions.put("multiline", jsonFieldDef.getString("identifier").contains("history"));

                JSONObject jsonPanelField = new JSONObject();
                jsonPanelField.put("fieldDefID", fieldDefID);
                jsonPanelField.put("options", jsonPanelFieldOptions);

                jsonPanelFields.add(jsonPanelField);
            }
        }

        // create the panel if it doesn't already exist
        if (existingPanelDef == null) {
            JSONObject jsonPanelSet = findAnyPanelSet();
            Integer panelSetID = jsonPanelSet.getInteger("ID");

            // use all the required fields to make a new panel
            JSONObject jsonPanelDefinition = new JSONObject();
            jsonPanelDefinition.put("name", panelName);
            jsonPanelDefinition.put("description", panelDescription);
            jsonPanelDefinition.put("type", "normal");
            jsonPanelDefinition.put("panelSetID", panelSetID);
            jsonPanelDefinition.put("fields", jsonPanelFields);

            panelDefID = catDVapi.insertPanelDefinition(jsonPanelDefinition);
        } else if (!jsonPanelFields.isEmpty()) {
            // For an existing panel, its current field list is fetched, the new fields are
            // appended, and the whole list is written back. When no fields were collected, no call
            // is made.
            JSONArray updatedPanelFields = catDVapi.getPanelFields(existingPanelDef.getInteger("ID"));
            updatedPanelFields.addAll(jsonPanelFields);
            catDVapi.updatePanelFields(existingPanelDef.getInteger("ID"), updatedPanelFields);
        }

        // The ID is the one passed in, the one found by name, or the one just inserted.
        return panelDefID;
    }

    private JSONObject findFieldGroupByIdentifierPrefix(String identifierPrefix) throws Exception {
        JSONArray existingFieldGroups = catDVapi.getFieldGroups();
        // Linear scan of all field groups; the first group whose prefix equals identifierPrefix
        // wins. Groups without a prefix are skipped rather than compared.
        for (int i = 0; i < existingFieldGroups.size(); i++) {
            final JSONObject jsonFieldGroup = (JSONObject) existingFieldGroups.get(i);

            // if the given field group has an identifierPrefix, check it's the same as the given prefix
            if (jsonFieldGroup.containsKey("identifierPrefix") && jsonFieldGroup.getString("identifierPrefix") != null
                    && jsonFieldGroup.getString("identifierPrefix").equals(identifierPrefix)) {
                return jsonFieldGroup;
            }
        }

        return null;
    }

    private Map<String, JSONObject> findFieldDefsByIdentifiers(String prefix, List identifiers) throws Exception {
        Map<String, JSONObject> matches = new HashMap<String, JSONObject>();
        JSONArray fieldDefs = catDVapi.getMetadataFieldDefinitions(prefix);

        for (int i = 0; i < fieldDefs.size(); i++) {
            final JSONObject fieldDef = (JSONObject) fieldDefs.get(i);
            // If the server returns two definitions with the same identifier, the later one
            // replaces the earlier in the map.
            if (identifiers.contains(fieldDef.getString("identifier"))) {
                matches.put(fieldDef.getString("identifier"), fieldDef);
            }
        }

        return matches;
    }

    private JSONObject findPanelDefByID(Integer panelDefID) throws Exception {
        return (panelDefID != null) ? catDVapi.getPanelDefinition(panelDefID) : null;
    }

    /**
     * Returns the first panel whose name equals the given name exactly (case-sensitive), or null
     * if none matches.
     */
    public JSONObject findPanelDefByName(String name) throws Exception {
        JSONArray existingPanelDefs = catDVapi.getPanelDefinitions(true);
        for (int i = 0; i < existingPanelDefs.size(); i++) {
            final JSONObject jsonPanelDef = (JSONObject) existingPanelDefs.get(i);
            if (jsonPanelDef.getString("name").equals(name)) {
                return jsonPanelDef;
            }
        }

        return null;
    }

    private JSONObject findAnyPanelSet() throws Exception {
        JSONArray existingPanelSets = catDVapi.getPanelSets();
        JSONObject jsonPanelSet = null;
        // With no panel sets, a Default set is inserted and its new ID is put into the object.
        // Either way, the caller can read ID from the result.
        if (existingPanelSets.isEmpty()) {
            jsonPanelSet = new JSONObject();
            jsonPanelSet.put("name", "Default");
            jsonPanelSet.put("description", "Default generated for plugins");
            Integer panelSetID = catDVapi.insertPanelSet(jsonPanelSet);
            jsonPanelSet.put("ID", panelSetID);
        } else {
            // The first listed set is used; no other set is considered.
            jsonPanelSet = (JSONObject) existingPanelSets.get(0);
        }
        return jsonPanelSet;
    }
}
