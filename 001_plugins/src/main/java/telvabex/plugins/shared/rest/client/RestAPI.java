package telvabex.plugins.shared.rest.client;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.ServerContext3;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Encryption;

/**
 * Client for the CatDV REST API for use by CatDV plugins.
 */
public class RestAPI {
    private static final String PROPERTY_HOST = "catdv.rest_api.host";
    private static final String PROPERTY_PORT = "catdv.rest_api.port";
    private static final String PROPERTY_USER = "catdv.rest_api.user";
    private static final String PROPERTY_PASSWORD = "catdv.rest_api.password";

    private static final String REQUEST_PROPERTY_CLIENT_CODE = "CatDV-Client";
    private static final String REQUEST_PROPERTY_CLIENT_KEY = "CatDV-Client-Key";

    /**
     * API version used when connecting from system properties or in test mode; the explicit
     * createAndLogin overloads take their own version.
     */
    private static final int VERSION = 7;

    /**
     * Static, so it applies to every RestAPI built afterwards. It is read only in the context
     * constructors, not in the host and port ones.
     */
    private static boolean testMode = false;

    // In test mode the plugin contexts are ignored and a direct connection is made using system properties
    public static void setTestMode(boolean value) {
        testMode = value;
    }
    /**
     * Static and shared by every RestAPI instance in the class loader. A plain HashMap without
     * synchronisation, so keys should be registered before connections are made from several
     * threads. Adding the same client code again replaces its key.
     */
    private static Map<String, String> clientKeys = new HashMap<>();

    public static void addClientKey(final String clientCode, final String clientKey) {
        clientKeys.put(clientCode, clientKey);
    }

    public static boolean hasClientKey(final String clientCode) {
        return clientKeys.containsKey(clientCode);
    }

    public static String getClientKey(final String clientCode) {
        return clientKeys.get(clientCode);
    }

    private static JSONObject getAPIParamsFromSystemFor(final String clientCode) throws Exception {
        final String host = System.getProperty(PROPERTY_HOST);
        final String user = System.getProperty(PROPERTY_USER);
        // The password may be absent or empty; it is not checked, and login then sends it as "0".
        final String password = System.getProperty(PROPERTY_PASSWORD);
        final String clientKey = clientKeys.get(clientCode);

        final String portString = System.getProperty(PROPERTY_PORT);

        // Stays 0 only when an error is also recorded, and in that case the method throws before
        // the value is used.
        int port = 0;

        // All problems are collected into one comma-separated message instead of failing on the
        // first one. For example, a missing host and a port of "abc" give "RestAPI
        // catdv.rest_api.host not set, catdv.rest_api.port - 'abc' is not an integer".
        String error = "";
        if(host==null || host.isEmpty()) {
            error += PROPERTY_HOST + " not set";
        }
        if(user==null || user.isEmpty()) {
            error += (error.isEmpty() ? "" : ", ") + PROPERTY_USER + " not set";
        }

        // A client key is required here because test-mode logins always send the client code and
        // key headers.
        if(clientKey == null || clientKey.isEmpty()) {
            error += (error.isEmpty() ? "" : ", ") + "No plugin licence code found for '" +
                    clientCode +
                    "'";
        }

        // The port has no default: a missing or empty property is an error as well as one that is
        // not an integer.
        if(portString!=null && !portString.isEmpty()) {
            try {
                port = Integer.parseInt(portString);
            } catch (NumberFormatException ex) {
                error += (error.isEmpty() ? "" : ", ") + PROPERTY_PORT + " - '" + portString + "' is not an integer";
            }
        } else {
            error += (error.isEmpty() ? "" : ", ") + PROPERTY_PORT + " not set";
        }

        // Throws IllegalStateException rather than returning partial parameters, so callers never
        // connect with missing settings.
        if(!error.isEmpty()) {
            throw new IllegalStateException("RestAPI " + error);
        }

        final JSONObject apiParams = new JSONObject();
        apiParams.put("host", host);
        apiParams.put("user", user);
        apiParams.put("password", password);
        apiParams.put("port", port);

        return apiParams;
    }

    public static RestAPI createAndLogin(final String clientCode) throws Exception {
        JSONObject apiParams = getAPIParamsFromSystemFor(clientCode);

        // The client key is read from the registry; getAPIParamsFromSystemFor has already made
        // sure it is present and non-empty.
        return createAndLogin(apiParams.getString("host"), apiParams.getInteger("port"), VERSION,
                apiParams.getString("user"), apiParams.getString("password"), clientCode, clientKeys.get(clientCode));
    }

    public static RestAPI createAndLogin(String host, int port, int version, String user, String password) throws Exception {
        // No client code or key headers are sent, as the null values are skipped in the
        // six-argument constructor.
        return createAndLogin(host, port, version, user, password, null, null);
    }

    public static RestAPI createAndLogin(String host, int port, int version, String user, String password, String clientCode, String clientKey) throws Exception {
        RestAPI restAPI = new RestAPI(host, port, version);

        // The session key must be fetched before login, since its public key encrypts the password
        // and its jsessionid ties the login to that key.
        JSONObject sessionKey = restAPI.getSessionKey();

        String jSessionID = sessionKey.getString("jsessionid");
        String packedKey = sessionKey.getString("key");

        final Encryption.RSAPublicKey publicKey = new Encryption.RSAPublicKey(packedKey);
        String encryptedPassword = Encryption.rsaEncrypt(password, publicKey);

        // A second connection is built because the first one has no session ID; the jsessionid
        // returned with the key must go with the login so the server can match it to the key used
        // to encrypt the password.
        restAPI = new RestAPI(host, port, version, clientCode, clientKey, jSessionID);
        restAPI.login(user, encryptedPassword);

        return restAPI;
    }

    private ServerConnection serverConnection;

    /**
     * Outside test mode the connection comes from the plugin context; in test mode the context is
     * ignored and testInit logs in from system properties.
     */
    public RestAPI(ClientContext3 context) {
        if(!testMode) {
            serverConnection = new ServerConnection(context);
        } else {
            testInit();
        }
    }

    public RestAPI(ServerContext3 context) {
        if(!testMode) {
            serverConnection = new ServerConnection(context);
        } else {
            testInit();
        }
    }

    // Connects and logs in using the system properties and the first registered client key
    private void testInit() {
        try {
            // HashMap gives no defined order, so with several registered client keys the one
            // picked here is arbitrary. With none registered, next() throws
            // NoSuchElementException, which the catch below prints, and the constructor still
            // returns.
            String clientCode = clientKeys.keySet().iterator().next();

            JSONObject apiParams = getAPIParamsFromSystemFor(clientCode);

            // This connection has no session ID and is used only to fetch the session key; the
            // field is replaced once the jsessionid is known.
            ServerConnection serverConnection = new ServerConnection(apiParams.getString("host"), apiParams.getInteger("port"), VERSION, null);

            JSONObject sessionKey = (JSONObject) serverConnection.doGetRequest("/session/key");

            String jSessionID = sessionKey.getString("jsessionid");
            String packedKey = sessionKey.getString("key");

            final Encryption.RSAPublicKey publicKey = new Encryption.RSAPublicKey(packedKey);
            String encryptedPassword = Encryption.rsaEncrypt(apiParams.getString("password"), publicKey);

            this.serverConnection = new ServerConnection(apiParams.getString("host"), apiParams.getInteger("port"), VERSION, jSessionID);
            // Client code and key headers are set before login so that the login request itself
            // carries the plugin licence.
            this.serverConnection.setRequestHeader(REQUEST_PROPERTY_CLIENT_CODE, clientCode);
            this.serverConnection.setRequestHeader(REQUEST_PROPERTY_CLIENT_KEY, clientKeys.get(clientCode));

            login(apiParams.getString("user"), encryptedPassword);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public RestAPI(String hostname, int port, int apiVersion) {
        this.serverConnection = new ServerConnection(hostname, port, apiVersion, null);
    }

    public RestAPI(String hostname, int port, int apiVersion, String clientCode, String clientKey, String jSessionID) {
        this.serverConnection = new ServerConnection(hostname, port, apiVersion, jSessionID);

        // Null code or key means the header is left off; each header is decided on its own.
        if(clientCode != null) {
            this.serverConnection.setRequestHeader(REQUEST_PROPERTY_CLIENT_CODE, clientCode);
        }

        if(clientKey != null) {
            this.serverConnection.setRequestHeader(REQUEST_PROPERTY_CLIENT_KEY, clientKey);
        }
    }

    /**
     * @param licenceKey
     * @return string containing licence error(empty string if no error)
     * @throws Exception
     */
    public String checkInProcessRestAPILicence(final String licenceKey) throws Exception {
        return checkRestAPILicence(licenceKey);
    }

    /**
     * Returns an empty string when the licence is valid. A missing "valid" flag counts as invalid,
     * and the result is then whatever the server put in "error".
     */
    public String checkRestAPILicence(final String licenceKey) throws Exception {
        JSONObject restAPILicenceInfo = getRestAPILicenseInfo(licenceKey);

        String error = "";

        if(!restAPILicenceInfo.getBoolean("valid", false)) {
            error = restAPILicenceInfo.getString("error");
        };

        return error;
    }

    /**
     * Gets basic information about the server.
     * @return
     * @throws Exception
     */
    public JSONObject getServerInfo() throws Exception {
        return (JSONObject) serverConnection.doGetInfoRequest();
    }

    /**
     * @param licenceKey
     * @return details of the installed Rest API licence, empty string as licence code returns trial details
     * @throws Exception
     */
    public JSONObject getRestAPILicenseInfo(final String licenceKey) throws Exception {
        // The licence key goes into the path without URL encoding, so it must not contain
        // characters that are reserved in a URL path. An empty key gives the trial details.
        return (JSONObject) serverConnection.doGetRequest("/info/restApiLicence/" + licenceKey);
    }

    /**
     * Requests the session ID and the public key used to encrypt the user's password during login.
     */
    public JSONObject getSessionKey() throws Exception {
        return (JSONObject) serverConnection.doGetRequest("/session/key");
    }

    /**
     * Starts a new CatDV session with the specified login credentials - the session details are returned.
     * @param username
     * @param encryptedPassword
     * @return the returned JSON Object includes the session details and current permissions.
     * @throws Exception
     */
    public JSONObject login(String username, String encryptedPassword) throws Exception {
        // An empty encrypted password is sent as "0" so that the epwd parameter is never blank;
        // both values are URL-encoded because the RSA output and user names may contain reserved
        // characters.
        return (JSONObject) serverConnection.doGetRequest("/session?usr=" + urlParam(username) + "&epwd=" + urlParam(encryptedPassword.length() > 0 ? encryptedPassword : "0"));
    }

    /**
     * Logs out the current user deleting their session.
     */
    public void logoff() throws Exception {
        // Don't log off in process
        if (!serverConnection.isInprocess()) {
            serverConnection.doRequest("DELETE", "/session", null);
        }
    }

    /**
     * Fetches information about a group.
     * @param groupId
     * @return JSONObject containing the group information
     * @throws Exception
     */
    public JSONObject getGroup(int groupId) throws Exception {
        return (JSONObject) serverConnection.doGetRequest("/groups/" + groupId);
    }

    /**
     * Creates a new user group.
     *
     * @param jsonGroup
     * @return ID of the created user group
     * @throws Exception
     */
    public int insertGroup(final JSONObject jsonGroup)  throws Exception {
        // The server answers with the new ID as a Long; it is narrowed to int and an ID above
        // Integer.MAX_VALUE would wrap.
        return ((Long) serverConnection.doRequest("POST", "/groups", jsonGroup)).intValue();
    }

    /**
     * Updates an existing user group.
     * @param jsonGroup
     * @return ID of the updated user group.
     * @throws Exception
     */
    public int updateGroup(final JSONObject jsonGroup) throws Exception {
        // getMandatoryInteger makes the ID field a precondition for every update method here; it
        // is read before any request is sent.
        return ((Long) serverConnection.doRequest("PUT", "/groups/" + jsonGroup.getMandatoryInteger("ID"), jsonGroup)).intValue();
    }

    public int updateGroupRolePermissions(final int groupID, final JSONArray jsonRolePermissionsArray) throws Exception{
        return ((Long) serverConnection.doRequest("PUT", "/groups/" + groupID + "/roles", jsonRolePermissionsArray)).intValue();
    }

    public JSONArray getRoleGroupPermissions(int roleID, int groupID) throws Exception {
        return (JSONArray)serverConnection.doGetRequest("/roles/" + roleID + "/permissions?groupID=" + groupID);
    }

    /**
     * Fetches information about a role, and all the groups and users assigned to the role.
     * @param roleId
     * @return JSONObject containing the role information
     * @throws Exception
     */
    public JSONObject getRole(int roleId) throws Exception {
        return (JSONObject) serverConnection.doGetRequest("/roles/" + roleId);
    }

    /**
     * Creates a new role.
     * @param jsonRole
     * @return ID of the created role
     * @throws Exception
     */
    public int insertRole(final JSONObject jsonRole)  throws Exception {
        return ((Long) serverConnection.doRequest("POST", "/roles", jsonRole)).intValue();
    }

    /**
     * Updates an existing role.
     * @param jsonRole
     * @return ID of the updated role.
     * @throws Exception
     */
    public int updateRole(final JSONObject jsonRole) throws Exception{
         return ((Long) serverConnection.doRequest("PUT", "/roles/" + jsonRole.getMandatoryInteger("ID"), jsonRole)).intValue();
    }

    /**
     * Fetches information about a user.
     * @param userID
     * @return JSONObject containing the user information
     * @throws Exception
     */
    public JSONObject getUser(int userID) throws Exception {
        return (JSONObject) serverConnection.doGetRequest("/users/" + userID);
    }

    /**
     * Creates a new user.
     * @param jsonUser
     * @return ID of the created uesr
     * @throws Exception
     */
    public int insertUser(final JSONObject jsonUser) throws Exception{
        return ((Long) serverConnection.doRequest("POST", "/users", jsonUser)).intValue();
    }

    /**
     * Updates an user.
     * @param jsonUser
     * @return ID of the updated user
     * @throws Exception
     */
    public int updateUser(final JSONObject jsonUser) throws Exception{
        return ((Long) serverConnection.doRequest("PUT", "/users/" + jsonUser.getMandatoryInteger("ID"), jsonUser)).intValue();
    }

    /**
     * Gets the list of field definitions.
     * @return
     * @throws Exception
     */
    public JSONArray getFieldDefinitions() throws Exception {
        final JSONObject resultSet = (JSONObject) serverConnection.doGetRequest("/fields");
        return resultSet.getJSONArray("items");
    }

    public JSONArray getMetadataFieldDefinitions(final String prefix) throws Exception {
        // The prefix goes into the query without URL encoding, so it should contain only URL-safe
        // characters.
        final JSONObject resultSet = (JSONObject) serverConnection.doGetRequest("/fields?include=media&filter=" + prefix);
        return resultSet.getJSONArray("items");
    }


    /**
     * Get an individual field definition
     * @param fieldDefID
     * @return
     */
    public JSONObject getFieldDefinition(int fieldDefID) throws Exception {
        return (JSONObject)serverConnection.doGetRequest("/fields/" + fieldDefID);
    }

    /**
     * Inserts a new field definition
     * @param jsonFieldDef
     * @return
     */
    public int insertFieldDefinition(final JSONObject jsonFieldDef) throws Exception {
        return ((Long) serverConnection.doRequest("POST", "/fields", jsonFieldDef)).intValue();
    }

    /**
     * Updates an existing field definition.
     * @param jsonFieldDef
     * @return
     * @throws Exception
     */
    public int updateFieldDefinition(final JSONObject jsonFieldDef) throws Exception {
        return ((Long) serverConnection.doRequest("PUT", "/fields/" + jsonFieldDef.getMandatoryInteger("ID"), jsonFieldDef)).intValue();
    }

    /**
     * Deletes a field definition.
     * @param fieldDefID
     * @param force
     * @return
     * @throws Exception
     */
    public int deleteFieldDefinition(final int fieldDefID, final boolean force) throws Exception {
        // The force flag is sent only when true; without it the query string is left off entirely.
        return ((Long) serverConnection.doRequest("DELETE", "/fields/" + fieldDefID + (force ? "?force=true" : ""), null)).intValue();
    }

    /**
     * Gets all the field group definitions (lookup lists)
     * @return
     * @throws Exception
     */
    public JSONArray getFieldGroups() throws Exception {
        return (JSONArray)serverConnection.doGetRequest("/fieldgroups");
    }


    /**
     * Get an individual field group definition
     * @param fieldGroupID
     * @return
     */
    public JSONObject getFieldGroup(int fieldGroupID) throws Exception {
        return (JSONObject)serverConnection.doGetRequest("/fieldgroups/" + fieldGroupID);
    }

    /**
     * Inserts a new field group definition
     * @param jsonFieldGroup
     * @return
     */
    public int insertFieldGroup(final JSONObject jsonFieldGroup) throws Exception {
        // Unlike the other inserts, the result type is checked so that a non-numeric reply gives a
        // clear exception instead of a ClassCastException.
        final Object result = serverConnection.doRequest("POST", "/fieldgroups", jsonFieldGroup);
        if (result instanceof Long) {
            return ((Long) result).intValue();
        } else {
            throw new Exception("Bad Server API Version");
        }
    }

    /**
     * Updates an existing field group definition.
     * @param jsonFieldGroup
     * @return
     * @throws Exception
     */
    public int updateFieldGroup(final JSONObject jsonFieldGroup) throws Exception {
        return ((Long) serverConnection.doRequest("PUT", "/fieldgroups/" + jsonFieldGroup.getMandatoryInteger("ID"), jsonFieldGroup)).intValue();
    }

    /**
     * Deletes a field group definition.
     * @param fieldGroupID
     * @return
     * @throws Exception
     */
    public int deleteFieldGroup(final int fieldGroupID, final boolean force) throws Exception {
        return ((Long) serverConnection.doRequest("DELETE", "/fieldgroups/" + fieldGroupID + (force ? "?force=true" : ""), null)).intValue();
    }

    public JSONObject getPickist(final int fieldDefID) throws Exception {
        return (JSONObject) serverConnection.doGetRequest("/fields/" + fieldDefID + "/list?include=values");
    }

    public JSONObject getPickist(final String attributeID, final int groupID) throws Exception {
        // The attribute ID goes into the path as is, without encoding.
        return (JSONObject) serverConnection.doGetRequest("/fields/" + attributeID + "/list?groupID=" + groupID + "&include=values");
    }

    public JSONArray getPickistValues(final int fieldDefID) throws Exception {
        return (JSONArray) serverConnection.doGetRequest("/fields/" + fieldDefID + "/list/values");
    }

    public int updatePickist(final int fieldDefID, final JSONObject jsonPicklist) throws Exception {
        return ((Long) serverConnection.doRequest("PUT", "/fields/" + fieldDefID + "/list", jsonPicklist)).intValue();
    }

    public int updatePickist(final String attributeID, final int groupID, final JSONObject jsonPicklist) throws Exception {
        return ((Long) serverConnection.doRequest("PUT", "/fields/" + attributeID + "/list?groupID=" + groupID, jsonPicklist)).intValue();
    }

    /**
     * Gets all catalog IDs and names which can be used with the /clips resources.
     * @return an array of catalogs
     * @throws Exception
     */
    public JSONArray getCatalogs() throws Exception {
        return (JSONArray) serverConnection.doGetRequest("/catalogs");
    }

    /**
     * Fetches information about a clip.
     * @param clipId
     * @return JSONObject containing the clip information
     * @throws Exception
     */
    public JSONObject getClip(int clipId) throws Exception {
        return (JSONObject) serverConnection.doGetRequest("/clips/" + clipId);
    }

    /**
     * Fetches information about clips matching a given query.
     * @param query
     * @return JSONObject containing the clips and paging information
     * @throws Exception
     */
    public JSONObject getClips(ClipQuery query) throws Exception {
        return (JSONObject) serverConnection.doGetRequest("/clips?filter=" + urlParam(query.toString()) + "&include=userFields");
    }

    /**
     * Fetches information about clips matching a given query, including basic metadata information for all the source media.
     * @param query
     * @return JSONObject containing the clips and paging information
     * @throws Exception
     */
    public JSONObject getClipsWithMediaMetadata(ClipQuery query) throws Exception {
        return (JSONObject) serverConnection.doGetRequest("/clips?filter=" + urlParam(query.toString()) + "&include=metaclipMembers,sourceMedia,metadata");
    }

    /**
     * Fetches information about clips matching a given query.
     * @param query
     * @param groupID provide context for user fields in permissions
     * @return JSONObject containing the clips and paging information
     * @throws Exception
     */
    public JSONObject getClips(ClipQuery query, int groupID) throws Exception {
        return (JSONObject) serverConnection.doGetRequest("/clips?groupID="+groupID+"&filter=" + urlParam(query.toString()) + "&include=userFields");
    }

    /**
     * Fetches information about all clips in a given catalog, without paging information.
     * Note: Use getClips(ClipQuery) to fetch information about a large number of clips using paging.
     * @param catalogID the catalog whose clips are fetched
     * @return JSONObject containing the clips
     * @throws Exception
     */
    public JSONObject getClips(int catalogID) throws Exception {
        return (JSONObject) serverConnection.doGetRequest("/clips?catalogID=" + catalogID);
    }

    /**
     * Fetches information about all clips in a given catalog, without paging information, and including the list of alternative paths for each clip.
     * Note: Use getClips(ClipQuery) to fetch information about a large number of clips using paging.
     * @param catalogID the catalog whose clips are fetched
     * @return JSONObject containing the clips
     * @throws Exception
     */
    public JSONObject getClipsWithAltPaths(int catalogID) throws Exception {
        return (JSONObject) serverConnection.doGetRequest("/clips?catalogID=" + catalogID+ "&include=altPaths");
    }

    /**
     * Inserts a new clip in the specified catalog.
     * @param jsonClip the clip to insert
     * @return JSONObject containing the newly inserted clip
     * @throws Exception
     */
    public JSONObject insertClip(final JSONObject jsonClip) throws Exception {
        return (JSONObject) serverConnection.doRequest("POST", "/clips", jsonClip);
    }

    /**
     * Updates an existing clip.
     * @param jsonUpdate the clip to be updated
     * @return JSONObject containing the updated clip after all user modifiers have been applied.
     * @throws Exception
     */
    public JSONObject updateClip(final JSONObject jsonUpdate) throws Exception {
        return (JSONObject) serverConnection.doRequest("PUT", "/clips/" + jsonUpdate.getMandatoryInteger("ID"), jsonUpdate);
    }

    /**
     * Updates multiple existing clips.
     * @param jsonUpdates the array of clips to be updated
     * @return int containing the number of clips actually updated
     * @throws Exception
     */
    public int updateMultipleClips(final JSONArray jsonUpdates) throws Exception {
        // Both update methods PUT to /clips; an array body updates each clip and an object body
        // applies one change to many. The server answers with a count as a Long.
        return ((Long) serverConnection.doRequest("PUT", "/clips", jsonUpdates)).intValue();
    }

    /**
     * Picks a set of clips from the catalog by ID (or all in the catalog ID if none specified), and applies
     * a single update to those clips.
     * @param jsonUpdate the array of attributes to be set
     * @return int containing the number of clips actually updated
     * @throws Exception
     */
    public int applyUpdateToMultipleClips(final JSONObject jsonUpdate) throws Exception {
        return ((Long) serverConnection.doRequest("PUT", "/clips", jsonUpdate)).intValue();
    }

    /**
     * Fetches information about a source media.
     *
     * @param sourceMediaId
     * @return JSONObject containing the source media information
     * @throws Exception
     */
    public JSONObject getSourceMedia(int sourceMediaId) throws Exception {
        return (JSONObject) serverConnection.doGetRequest("/sourcemedia/" + sourceMediaId);
    }

    /**
     * Updates an existing source media - this modifies the source media itself
     *
     * @param jsonUpdate the updated source media
     * @return JSONObject containing the updated source media
     * @throws Exception
     */
    public JSONObject updateSourceMedia(final JSONObject jsonUpdate) throws Exception {
        return (JSONObject) serverConnection.doRequest("PUT", "/sourcemedia/" + jsonUpdate.getMandatoryInteger("ID"), jsonUpdate);
    }

    /**
     * The Source Media with a particular mediapath has had some metadata changed.
     * Find any clips that are using that mediapath and apply the changes to the clip.
     *
     * @param jsonUpdate the desired changes (all userfields by default)
     * @return the number of clips updated
     * @throws Exception
     */
    public int updateSourceMediaMatchingMediaPath(final JSONObject jsonUpdate) throws Exception{
        // The trailing slash is part of the resource path sent to the server.
        return ((Long)serverConnection.doRequest("PUT", "/sourcemedia/matching-mediapaths/" , jsonUpdate)).intValue();
    }

    /**
     * Creates a new MediaStore
     *
     * @param jsonMediaStore
     * @return
     */
    public JSONObject insertMediaStore(final JSONObject jsonMediaStore) throws Exception {
        return (JSONObject)serverConnection.doRequest("POST", "/mediastores", jsonMediaStore);
    }

    /**
     * Inserts a new path into an existing MediaStore
     *
     * @param mediaStoreId
     * @param jsonMediaStorePath
     * @return
     * @throws Exception
     */
    public JSONObject insertMediaStorePath(final int mediaStoreId, final JSONObject jsonMediaStorePath) throws Exception {
        return (JSONObject)serverConnection.doRequest("POST", "/mediastores/" + mediaStoreId + "/paths", jsonMediaStorePath);
    }

    public JSONArray getMediaStores() throws Exception {
        return (JSONArray)serverConnection.doGetRequest("/mediastores");
    }

    /**
     * Creates a new smart folder.
     * @param jsonSmartFolder
     * @return
     * @throws Exception
     */
    public JSONObject insertSmartFolder(final JSONObject jsonSmartFolder) throws Exception {
        return (JSONObject)serverConnection.doRequest("POST", "/smartfolders", jsonSmartFolder);
    }

    /**
     * Gets a smart folder.
     * @param smartfolderID
     * @return
     * @throws Exception
     */
    public JSONObject getSmartFolder(final int smartfolderID) throws Exception {
        return (JSONObject)serverConnection.doGetRequest("/smartfolders/" + smartfolderID);
    }

    /**
     * Updates a smart folder.
     * @param jsonSmartfolder
     * @return
     * @throws Exception
     */
    public JSONObject updateSmartFolder(final JSONObject jsonSmartfolder) throws Exception {
        return (JSONObject)serverConnection.doRequest("PUT", "/smartfolders/" + jsonSmartfolder.getMandatoryInteger("ID"), jsonSmartfolder);
    }

    /**
     * Deletes a smart folder.
     * @param smartfolderID
     * @return
     * @throws Exception
     */
    public Boolean deleteSmartFolder(final int smartfolderID) throws Exception {
        // The server's reply is cast to Boolean, so a non-Boolean reply causes a
        // ClassCastException.
        return (Boolean)serverConnection.doRequest("DELETE", "/smartfolders/" + smartfolderID, null);
    }

    /**
     * Fetches information about clips in a smartFolder.
     * @param smartfolderId
     * @return JSONObject containing the clips and paging information
     * @throws Exception
     */
    public JSONObject getSmartFolderClips(int smartfolderId) throws Exception {
        return (JSONObject) serverConnection.doGetRequest("/clips?smartfolderID=" + smartfolderId);
    }

    /**
     * Fetches a list of commands that can run server-side.
     * @return JSONArray containing a list of the commands that can be run server-side.
     * @throws Exception
     */
    public JSONArray getServerCommands() throws Exception {
        return (JSONArray) serverConnection.doGetRequest("/commands");
    }

    /**
     * Fetches a list of commands that can run server-side, including any requested to run client-side.
     * @return JSONArray containing a list of all the commands that can be run.
     * @throws Exception
     */
    public JSONArray getAllServerCommands() throws Exception {
        return (JSONArray) serverConnection.doGetRequest("/commands?include=all");
    }

    /**
     * Execute/invoke the specified server command for the specified clip.
     * @param serverCommandId The unique ID of the server command to execute
     * @param commandName The name of the server command to execute
     * @param clipID The ID of the clip to apply the server command to. Depending on the server command this may be the clip ID or the catalog ID
     * @param args Any string arguments to be passed to the server command
     * @return JSONObject containing any returned value, not typically used
     * @throws Exception
     */
    public JSONObject executeServerCommand(final int serverCommandId, final String commandName, final int clipID, final String[] args) throws Exception {
        // Arguments are numbered from 0 as arg0, arg1 and so on, and "args" carries their count.
        // For example, two arguments give "&args=2&arg0=a&arg1=b".
        StringBuffer urlArgs = new StringBuffer();
        for (int i = 0; i < args.length; i++) urlArgs.append("&arg").append(i).append("=").append(urlParam(args[i]));
        // A null args array throws before any request is sent; an empty array sends "args=0".
        return (JSONObject) serverConnection.doGetRequest("/commands/" + serverCommandId + "?name=" + urlParam(commandName) + "&clipID=" + clipID + "&args=" + args.length + urlArgs.toString());
    }

    /**
     * Execute/invoke the specified server command allowing full control over the information passed to the server command, without having to know the command ID.
     * @param jsonParams JSONObject containing all the parameters as defined in ServerCommandRequest
     * @return JSONObject containing any returned value, not typically used
     * @throws Exception
     */
    public JSONObject executeServerCommand(final String commandName, final JSONObject jsonParams) throws Exception {
        return (JSONObject) serverConnection.doRequest("POST", "/commands/" + commandName, jsonParams);
    }

    /**
     * Returns the contents of the session basket.
     * @throws Exception
     */
    public JSONArray getBasketItems() throws Exception {
        return (JSONArray) serverConnection.doGetRequest("/basket");
    }

    /**
     * Adds the specified clips to the session basket.
     * @throws Exception
     */
    public JSONObject addBasketItems(JSONArray jsonClipIds) throws Exception {
        final JSONObject jsonParam = new JSONObject();
        jsonParam.put("clipIds", jsonClipIds);
        return (JSONObject)serverConnection.doRequest("POST", "/basket", jsonParam);
    }

    /**
     * Removes the specified clips from the session basket.
     * @throws Exception
     */
    public JSONObject removeBasketItems(JSONArray clipIds) throws Exception {
        // The IDs are joined with commas inside square brackets in the path, so IDs 3 and 7 give
        // "/basket/[3,7]". They are not URL-encoded.
        return (JSONObject) serverConnection.doRequest("DELETE", "/basket/[" + urlParam(clipIds) + "]", null);
    }

    /**
     * Exports the results of the specified query to an FCPXML string
     * @param query - the query (the results of which will be exported)
     * @return the FCPXML result
     * @throws Exception
     */
    public String exportToFCPXML(ClipQuery query) throws Exception {
        // Uses the raw request because the reply is FCPXML text, not JSON.
        return serverConnection.doRawGetRequest("/clips?filter=" + urlParam(query.toString()) +"&fmt=fcpxml");
    }

    /**
     * Gets a list of panel sets, including only their basic details (ID and name) but not their members.
     * @throws Exception
     */
    public JSONArray getPanelSets() throws Exception {
        return (JSONArray) serverConnection.doGetRequest("/panelsets");
    }

    /**
     * Gets a panel set including all its members.
     * @throws Exception
     */
    public JSONObject getPanelSet(int panelSetID) throws Exception {
        return (JSONObject) serverConnection.doGetRequest("/panelsets/" + panelSetID);
    }

    /**
     * Creates a new panel set.
     * @param jsonPanelSet
     * @return ID of the created panel set
     * @throws Exception
     */
    public int insertPanelSet(final JSONObject jsonPanelSet) throws Exception {
        return ((Long) serverConnection.doRequest("POST", "/panelsets", jsonPanelSet)).intValue();
    }

    /**
     * Deletes a panel set.
     * @param panelSetID
     * @return
     * @throws Exception
     */
    public int deletePanelSet(final int panelSetID) throws Exception {
        return ((Long) serverConnection.doRequest("DELETE", "/panelsets/" + panelSetID, null)).intValue();
    }

    /**
     * Gets the set of panel definitions (separate from the panel sets which define group specific configuration for panels).
     * @param includeFields set true to include the fields in the panel in the returned information.
     * @throws Exception
     */
    public JSONArray getPanelDefinitions(final boolean includeFields) throws Exception {
        return (JSONArray) serverConnection.doGetRequest("/panels" + (includeFields ? "?include=fields" : ""));
    }

    /**
     * Gets a panel definition including its its member fields.
     * @throws Exception
     */
    public JSONObject getPanelDefinition(final int panelDefID) throws Exception {
        return (JSONObject) serverConnection.doGetRequest("/panels/" + panelDefID + "?include=fields");
    }

    /**
     * Creates a new panel definition.
     * @param jsonPanelDef
     * @return ID of the created panel definition
     * @throws Exception
     */
    public int insertPanelDefinition(final JSONObject jsonPanelDef) throws Exception {
        return ((Long) serverConnection.doRequest("POST", "/panels", jsonPanelDef)).intValue();
    }

    /**
     * Updates an existing panel definition.
     * @param jsonPanelDef
     * @return ID of the updated panel definition.
     * @throws Exception
     */
    public int updatePanelDefinition(final JSONObject jsonPanelDef) throws Exception {
        return ((Long) serverConnection.doRequest("PUT", "/panels/" + jsonPanelDef.getMandatoryInteger("ID"), jsonPanelDef)).intValue();
    }

    /**
     * Gets the set of field definitions contained in a panel definition (separate from the panel sets which define group specific configuration for panels).
     * @param panelID
     * @throws Exception
     */
    public JSONArray getPanelFields(final int panelID) throws Exception {
        return (JSONArray) serverConnection.doGetRequest("/panels/" + panelID + "/fields");
    }

    /**
     * Updates the fields in a panel which is an array containing an element for each field.
     * A new panel fields array is created inserting any newly created fields in their required position.
     * Fields which have been deleted from the server are excluded from the new panel.
     * An error is returned for a field which has been updated since it was fetched from the server.
     * Note that field definitions not associated with a panel cannot be updated using this API call - use updateFieldDefinition instead.
     *
     * @param panelID the panel to update
     * @param jsonPanelFields array of field definitions, including only the fields which are part of this panel
     * @return ID of the updated panel definition.
     * @throws Exception
     */
    public int updatePanelFields(final int panelID, final JSONArray jsonPanelFields) throws Exception {
        return ((Long) serverConnection.doRequest("PUT", "/panels/" + panelID + "/fields", jsonPanelFields)).intValue();
    }

    /**
     * Gets a viewset including all its members.
     * @throws Exception
     */
    public JSONObject getViewSet(int viewSetID) throws Exception {
        return (JSONObject) serverConnection.doGetRequest("/viewsets/" + viewSetID);
    }

    /**
     * Creates a new view set.
     * @param jsonViewSet
     * @return ID of the created view set
     * @throws Exception
     */
    public int insertViewSet(final JSONObject jsonViewSet) throws Exception {
        return ((Long) serverConnection.doRequest("POST", "/viewsets", jsonViewSet)).intValue();
    }

    /**
     * Deletes a view set.
     * @param viewSetID
     * @return
     * @throws Exception
     */
    public int deleteViewSet(final int viewSetID) throws Exception {
        return ((Long) serverConnection.doRequest("DELETE", "/viewsets/" + viewSetID, null)).intValue();
    }

    /**
     * Gets a view definition including its its member fields.
     * @throws Exception
     */
    public JSONObject getViewDefinition(final int viewDefID) throws Exception {
        return (JSONObject) serverConnection.doGetRequest("/views/" + viewDefID + "?include=fields");
    }

    /**
     * Creates a new view definition.
     * @param jsonViewDef
     * @return ID of the created view definition
     * @throws Exception
     */
    public int insertViewDefinition(final JSONObject jsonViewDef) throws Exception {
        return ((Long) serverConnection.doRequest("POST", "/views", jsonViewDef)).intValue();
    }

    /**
     * Creates a new job.
     * @param jsonJob
     * @return the server's response for the created job
     * @throws Exception
     */
    public JSONObject insertJob(final JSONObject jsonJob) throws Exception {
        return (JSONObject)serverConnection.doRequest("POST", "/jobs", jsonJob);
    }

    /**
     * Gets a job by its ID
     * @param jobID ID of the job
     * @return Job
     * @throws Exception
     */
    public JSONObject getJobById(final int jobID) throws Exception {
        return (JSONObject) serverConnection.doGetRequest("/jobs/" + jobID);
    }

    /**
     * Gets all jobs - results will be paged
     * @param offset
     * @param numItems
     * @return
     * @throws Exception
     */
    public JSONObject getJobs(final int offset, final int numItems) throws Exception {
        return (JSONObject) serverConnection.doGetRequest("/jobs?skip=" + offset + "&take=" + numItems);
    }

    /**
     * Gets all jobs - results will be paged
     * @param offset
     * @param numItems
     * @return
     * @throws Exception
     */
    public JSONObject getJobs(final int offset, final int numItems, final String sortBy, final String sortDir) throws Exception {
        // The sort field and direction are sent without encoding.
        return (JSONObject) serverConnection.doGetRequest("/jobs?skip=" + offset + "&take=" + numItems + "&sortBy=" + sortBy + "&sortDir=" + sortDir);
    }

    /**
     * Gets all jobs matching the queries.
     * Each query is an array of entries, where each entry is a pair of parameter name and value;
     * the query number is appended to each parameter name.
     *
     * @param queries array of queries
     * @param period if not null, sent as the "newer" parameter with every entry
     * @param offset paging offset, only used together with numItems
     * @param numItems
     * @return
     * @throws Exception
     */
    public JSONObject getJobsByComplexCriteria(final String[][][] queries, final String period, final Integer offset, final Integer numItems) throws Exception {
        // Queries are numbered from 1. For example, two queries give "queries=2", then entries
        // such as "&status1=...&status2=...".
        String requestUrl = "/jobs?queries=" + queries.length;
        int queryNum = 1;

        for (String[][] query : queries) {
            for (String[] queryEntry: query) {
                // Each entry must have at least two elements: the name, then the value. Only the
                // value is URL-encoded.
                requestUrl += "&" + queryEntry[0] + queryNum + "=" + urlParam(queryEntry[1]);
                // "newer" is added once per entry, so a query with two entries sends the same
                // newerN parameter twice.
                if (period != null) {
                    requestUrl += "&newer" + queryNum + "=" + period;
                }
            }
            queryNum++;
        }

        // Paging is applied only when both values are given; if only one is given, neither is
        // sent.
        if(offset != null && numItems != null) {
            requestUrl += "&skip=" + offset + "&take=" + numItems;
        }

        return (JSONObject)serverConnection.doGetRequest(requestUrl);
    }

    /**
     * Updates an existing job.
     * @param jsonJob
     * @return the server's response for the updated job.
     * @throws Exception
     */
    public JSONObject updateJob(final JSONObject jsonJob) throws Exception {
        return (JSONObject)serverConnection.doRequest("PUT", "/jobs/" + jsonJob.getMandatoryInteger("ID"), jsonJob);
    }

    /**
     * Deletes a job
     * @param jobID ID of the Job to delete
     * @return always true
     * @throws Exception
     */
    public boolean deleteJob(final int jobID) throws Exception {
        // The reply is ignored; a failure surfaces only as an exception, so true is the only value
        // ever returned.
        serverConnection.doRequest("DELETE", "/jobs/" + jobID, null);
        return true;
    }

    /**
     * Appends a job result to the array of results associated with a given job.
     *
     * @param jsonJobResult JobResult to add
     * @return the JobResult that was passed in
     * @throws Exception
     */
    public JSONObject insertJobResult(final JSONObject jsonJobResult) throws Exception {
        // The job ID in the path comes from the result's "jobID" field, not "ID".
        return (JSONObject)serverConnection.doRequest("POST", "/jobs/" + jsonJobResult.getMandatoryInteger("jobID") + "/results", jsonJobResult);
    }

    /**
     * Gets all the job results for a job
     * @param jobID ID of the job to fetch results
     * @return list of all the job results for this job, if any
     * @throws Exception
     */
    public JSONArray getJobResults(final int jobID) throws Exception {
        return (JSONArray)serverConnection.doGetRequest("/jobs/" + jobID + "/results");
    }

    /**
     * Creates a new service
     * @param jsonService
     * @return the server's response for the created service
     * @throws Exception
     */
    public JSONObject insertService(final JSONObject jsonService) throws Exception {
        return (JSONObject)serverConnection.doRequest("POST", "/services", jsonService);
    }

    /**
     * Gets a service by its ID
     * @param serviceID ID of the service
     * @return Service
     * @throws Exception
     */
    public JSONObject getServiceById(final int serviceID) throws Exception {
        return (JSONObject) serverConnection.doGetRequest("/services/" + serviceID);
    }

    /**
     * Gets the first service with the given UID
     *
     * @param uid the UID of the services
     * @return the service, or null if not found
     */
    public JSONObject getServiceByUID(final String uid) throws Exception {
        // The UID goes into the query without encoding.
        final JSONArray services = (JSONArray) serverConnection.doGetRequest("/services?serviceUID=" + uid);
        // Services with the same UID may all be returned; only the first is used, and an empty
        // array gives null.
        return services.size() > 0 ? services.getJsonObject(0) : null;
    }

    /**
     * Gets all services
     * @return Array of all Services
     * @throws Exception
     */
    public JSONArray getServices() throws Exception {
        return (JSONArray) serverConnection.doGetRequest("/services");
    }

    /**
     * Get all services with a service type
     * @param serviceType the type of services to return
     * @return Array of services
     * @throws Exception
     */
    public JSONArray getServicesByType(final String serviceType) throws Exception {
        return (JSONArray) serverConnection.doGetRequest("/services?serviceType=" + urlParam(serviceType));
    }

    /**
     * Updates an existing service.
     * @param jsonService
     * @return the server's response for the updated service.
     * @throws Exception
     */
    public JSONObject updateService(final JSONObject jsonService) throws Exception {
        return (JSONObject)serverConnection.doRequest("PUT", "/services/" + jsonService.getMandatoryInteger("ID"), jsonService);
    }

    /**
     * Deletes a service
     * @param serviceID ID of the Service to delete
     * @return always true
     * @throws Exception
     */
    public boolean deleteService(final int serviceID) throws Exception {
        serverConnection.doRequest("DELETE", "/services/" + serviceID, null);
        return true;
    }

    private String urlParam(String text) throws Exception {
        // The UTF-8 overload throws the checked UnsupportedEncodingException, hence the throws
        // clause. A null text throws NullPointerException.
        return URLEncoder.encode(text, "UTF-8");
    }

    private String urlParam(JSONArray jsonArray) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < jsonArray.size(); i++) {
            if (i > 0) sb.append(',');
            // Each element's toString() is used as is, so only numeric IDs give a well-formed
            // path. An empty array gives an empty string.
            sb.append(jsonArray.get(i).toString());
        }
        return sb.toString();
    }
}
