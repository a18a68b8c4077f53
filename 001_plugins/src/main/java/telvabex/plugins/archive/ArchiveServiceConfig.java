/*
 * Holds the configuration shared by archive services: which per-job overrides users may set, how
 * media paths map to archive object keys, whether directories are purged, and each user's stored
 * default override values. Settings live in the inherited data object under the string keys
 * declared here; subclasses supply account creation, parameter creation and override application.
 * createArchivedServiceMediaFile links an object already in the archive to fresh ArchiveParameters
 * and wraps it in a BasicServiceMediaFile. getOverrideFields builds client prompt fields, taking
 * initial values from the default account and then the user's stored defaults via
 * getDefaultParams.
 */
package telvabex.plugins.archive;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.text.WordUtils;

import telvabex.catdv.plugin.CommandArgument;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServicePath;
import telvabex.plugins.service.ServiceStatus;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Archive Service Configuration
 * 
 */
public abstract class ArchiveServiceConfig extends ServiceConfig {

    /**
     * Message shown to users about the effect of editing connection details on transfers that are
     * waiting, queued or being restored.
     */
    public static final String CONNECTION_WARNING = "WARNING: Changing the connection details may cause some pending transfers to fail. Any waiting transfers will be auto-failed. " +
            "Queued transfers will proceed using the new location. However, restores will fail unless the files were previously archived to the new location.";

    /**
     * Data key for a map from user id (as a string) to that user's default override values.
     */
    private static final String USER_DEFAULT_PARAMS = "archiveUserDefaultParams";
    protected static final String DATA_ARCHIVE_OVERRIDES = "Archive overrides";
    protected static final String DATA_RESTORE_OVERRIDES = "Restore overrides";
    protected static final String DATA_LOCATION_MAPPING = "Location mapping";
    private static final String DATA_PURGE_DIRECTORIES = "Purge directories";

    // paths
    public static final String LOCATION_MAPPING_BATCH_MIRROR = "batchMirror";
    /**
     * Location mapping values returned by getLocationMapping; only batchMirror gets separate
     * handling in the static generateArchiveKey, which strips drive and leading slash for the
     * others.
     */
    public static final String LOCATION_MAPPING_MIRROR = "mirror";
    /**
     * Still accepted when stored, but getLocationMapping reads it back as mediaStoreRelative.
     */
    public static final String LOCATION_MAPPING_MEDIA_STORE = "mediaStore";                         // deprecated 
    public static final String LOCATION_MAPPING_MEDIA_STORE_RELATIVE = "mediaStoreRelative";
    public static final String LOCATION_MAPPING_MEDIA_STORE_ABSOLUTE = "mediaStoreAbsolute";

    // override params
    public static final String OVERRIDE_PARAM_ARCHIVE_LOCATION = "archiveLocation";
    public static final String OVERRIDE_PARAM_RESTORE_LOCATION = "restoreLocation";

    /**
     * Extra command-restriction level offered only by archive services, listed between config and
     * all.
     */
    public static final String RESTRICT_ACCESS_ARCHIVE = "config / archive";

    // data structures: 
    // archiveOverrides are those allowed to be specified on each archive. this may override a value for the archive.
    // restoreOverrides are those allowed to be specified on each restore. this may override a value for archive and/or restore.


    public ArchiveServiceConfig(JSONObject jsonService, String clientCode) {
        super(jsonService, clientCode);
    }

    public ArchiveServiceConfig(Integer id, String uid, String clientCode, String type, String name, String description, long dateCreated, long dateLastUpdated, 
            ServiceStatus status, JSONObject params, JSONObject data, String jobDataTemplate) {
        super(id, uid, clientCode, type, name, description, dateCreated, dateLastUpdated, status, params, data, jobDataTemplate);
    }


    /**
     * Sets purging to "yes" only when no value is stored, so an existing choice survives
     * re-initialisation.
     */
    @Override
    protected void initialiseDefaultData() {

        super.initialiseDefaultData();

        if (!hasData(DATA_PURGE_DIRECTORIES))
            setPurgeDirectories("yes");
    }


    @Override
    public ArchiveParameters createServiceMediaParameters() {
        return createArchiveParameters(null);
    }

    public abstract ArchiveParameters createArchiveParameters(ServicePath servicePath);

    public abstract void applyOverrides(ArchiveParameters params, JSONObject overrides);



    /**
     * Any value a subclass's createArchiveParameters sets as its location is written back through
     * setLocation before saveLastArchived stores the state.
     */
    public ServiceMediaFile createArchivedServiceMediaFile(String accountIdentifier, String containerName, ArchiveServiceFile archiveServiceFile) throws Exception 
    {
        // When the archive reports no modification time the string stays empty and the
        // last-archived date is left unset below.
        String dateLastModified = archiveServiceFile.lastModified != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(archiveServiceFile.lastModified) : "";

        ServicePath servicePath = new ServicePath();
        servicePath.accountIdentifier = accountIdentifier;
        servicePath.containerName = containerName;

        ArchiveParameters archiveParams = createArchiveParameters(servicePath);
        archiveParams.setObjectId(archiveServiceFile.key);    
        archiveParams.setBatchId(""); // do not set as not a batchId we can use
        // Zero job, parent job and user ids mark the entry as not coming from any job run by a
        // user.
        archiveParams.setJobId(0);  
        archiveParams.setParentJobId(0);  
        archiveParams.setUserId(0); 
        archiveParams.setStatus(String.format(ArchiveParameters.STATUS_LINKED_TO_ARCHIVE, archiveParams.getServiceName()));
        archiveParams.setMediaFilePath(archiveServiceFile.fileParams.getOrDefault(ArchiveServiceFile.PARAM_MEDIA_FILE_PATH, ""));
        archiveParams.setNumArchives(1); 
        if (!dateLastModified.isEmpty())
            archiveParams.setDateLastArchived(dateLastModified);

        // The link is recorded in history under "Administrator" with the status text just set.
        archiveParams.addHistoryEntry(archiveParams.getDate(), "Administrator", archiveParams.getStatus(), "");

        archiveParams.setLocation(archiveParams.getLocation());

        archiveParams.saveLastArchived();

        // Without a stored media path one is built from the service type, container and key, e.g.
        // type "s3", container "media", key "a/b.mov" gives "/S3/media/a/b.mov".
        String mediaFilePath = archiveServiceFile.fileParams.getOrDefault(ArchiveServiceFile.PARAM_MEDIA_FILE_PATH, '/' + getType().toUpperCase() + '/' + containerName + '/' + archiveServiceFile.key);

        // fileSize is unboxed to long here, so the archive file must carry a size.
        return new BasicServiceMediaFile(0, mediaFilePath, archiveServiceFile.fileSize, null, archiveParams);
    }


    @Override
    public String[] getChoicesForRestrictCommandAccess() {
        return new String[] { RESTRICT_ACCESS_NONE, RESTRICT_ACCESS_CONFIG, RESTRICT_ACCESS_ARCHIVE, RESTRICT_ACCESS_ALL };
    }

    public void setArchiveOverrides(JSONObject value) {
        setDataValue(DATA_ARCHIVE_OVERRIDES, value);
    }

    public void addArchiveOverride(String name, String label) {
        getArchiveOverrides().put(name, label);
    }

    public JSONObject getArchiveOverrides() {
        return getData().getJSONObject(DATA_ARCHIVE_OVERRIDES);
    }

    public void setRestoreOverrides(JSONObject value) {
        setDataValue(DATA_RESTORE_OVERRIDES, value);
    }

    public void addRestoreOverride(String name, String label) {
        getRestoreOverrides().put(name, label);
    }

    public JSONObject getRestoreOverrides() {
        return getData().getJSONObject(DATA_RESTORE_OVERRIDES);
    }


    /**
     * value must be non-null; the key is flagged as updated only when it differs from the
     * normalised current value, but the value is stored either way.
     */
    public void setLocationMapping(String value) {
        if (!value.equals(getLocationMapping()))
            setDataUpdated(DATA_LOCATION_MAPPING);
        setDataValue(DATA_LOCATION_MAPPING, value);
    }

    public String getLocationMapping() {
        String locationMapping = getData().getString(DATA_LOCATION_MAPPING, "");
        if (locationMapping.equals(LOCATION_MAPPING_MEDIA_STORE))
            locationMapping = LOCATION_MAPPING_MEDIA_STORE_RELATIVE;
        return locationMapping;
    }

    public String[] getChoicesForLocationMapping() {
        return new String[] { LOCATION_MAPPING_BATCH_MIRROR, LOCATION_MAPPING_MIRROR, LOCATION_MAPPING_MEDIA_STORE_RELATIVE, LOCATION_MAPPING_MEDIA_STORE_ABSOLUTE };
    }



    public void setPurgeDirectories(String value) {
        if (!value.equals(getPurgeDirectories()))
            setDataUpdated(DATA_PURGE_DIRECTORIES);
        setDataValue(DATA_PURGE_DIRECTORIES, value);
    }

    public String getPurgeDirectories() {
        return getData().getString(DATA_PURGE_DIRECTORIES);
    }


    /**
     * Creates the per-user map and the user's entry on first use, so callers get an object to
     * write into. An existing entry is cut back to keys still listed in the archive or restore
     * overrides.
     */
    public JSONObject getDefaultParams(int userID) {
        if (!hasData(USER_DEFAULT_PARAMS))
            setDataValue(USER_DEFAULT_PARAMS, new JSONObject());

        // get default params for user and remove any that have since been removed from overridable params
        JSONObject defaultParams = new JSONObject();
        if (!getData().getJSONObject(USER_DEFAULT_PARAMS).containsKey(userID + ""))
        {
            getData().getJSONObject(USER_DEFAULT_PARAMS).put(userID + "", defaultParams);
        }
        else
        {
            defaultParams = getData().getJSONObject(USER_DEFAULT_PARAMS).getJSONObject(userID + "");
            Set<String> allowedOverrides = new HashSet<String>();
            allowedOverrides.addAll(getArchiveOverrides().keySet());
            allowedOverrides.addAll(getRestoreOverrides().keySet());
            defaultParams.keySet().retainAll(allowedOverrides);
        }

        return defaultParams;
    }


    /**
     * Every override this base class can offer, each labelled "Location"; a new object is built on
     * each call.
     */
    public JSONObject getAllArchiveOverrides() {
        JSONObject overridableConfigParams = new JSONObject();
        overridableConfigParams.put(ArchiveServiceConfig.OVERRIDE_PARAM_ARCHIVE_LOCATION, "Location");
        return overridableConfigParams;
    }

    public JSONObject getAllRestoreOverrides() {
        JSONObject overridableConfigParams = new JSONObject();
        overridableConfigParams.put(ArchiveServiceConfig.OVERRIDE_PARAM_RESTORE_LOCATION, "Location");
        return overridableConfigParams;
    }


    /**
     * Writes into the object getDefaultParams returns: a null value, or one whose text is empty,
     * removes the key, so {"archiveLocation": ""} clears that default.
     */
    public void updateUserDefaults(int userID, JSONObject userDefaults)
    {
        JSONObject userDefaultParams = getDefaultParams(userID);
        for (Map.Entry<String, Object> userDefault : userDefaults.entrySet())
        {
            if (userDefault.getValue() != null && !userDefault.getValue().toString().isEmpty())
                userDefaultParams.put(userDefault.getKey(), userDefault.getValue());
            else
                userDefaultParams.remove(userDefault.getKey());
        }
    }


    public abstract ArchiveAccount createAccount();
    public abstract ArchiveAccount createAccount(JSONObject jsonAccount);

    /**
     * The order of getMemberNames decides which account counts as first.
     */
    public Optional<String> getFirstAccountIdentifier() {
        if (getAccounts().size() == 0)
            return Optional.empty();
        else
            return Optional.of(getAccounts().getMemberNames()[0]);
    }

    /**
     * Returns the first account whose default flag is true; a missing flag counts as false.
     */
    public Optional<String> getDefaultAccountIdentifier() {

    	JSONObject accounts = getAccounts();
    	for (String identifier : accounts.keySet())
    	{
    		JSONObject jsonAccount = accounts.getJSONObject(identifier);
        	if (jsonAccount.getBoolean(ACCOUNT_FLAG_IS_DEFAULT, false))
        		return Optional.of(identifier);
    	}

        return Optional.empty();
    }

    /**
     * Same search as getDefaultAccountIdentifier, but builds the account through createAccount;
     * each account entry must be a JSONObject for the cast.
     */
    public Optional<ArchiveAccount> getDefaultAccount() {
        for (Map.Entry<String, Object> accountEntry : getAccounts().entrySet()) 
        {
            JSONObject jsonAccount = (JSONObject)accountEntry.getValue();
        	if (jsonAccount.getBoolean(ACCOUNT_FLAG_IS_DEFAULT, false))
        		return Optional.of(createAccount(jsonAccount));
        }

        return Optional.empty();
    }



    /**
     * Counts accounts whose in-use flag is true; a missing flag counts as not in use.
     */
    public int getAccountsInUseCount() 
    {
        int accountsInUseCount = 0;

        for (Map.Entry<String, Object> accountEntry : getAccounts().entrySet()) 
        {
            JSONObject jsonAccount = (JSONObject)accountEntry.getValue();
            if (jsonAccount.getBoolean(ACCOUNT_FLAG_IN_USE, false))
                accountsInUseCount++;
        }

        return accountsInUseCount;
    }




    @Override
    public void migrateToMultipleAccounts() 
    {
        // After the base migration the single "Allow override" setting is dropped.
        super.migrateToMultipleAccounts();

        removeDataValue("Allow override");
    }



    @Override
    public String getHTML() {
        StringBuilder html = new StringBuilder();

        html.append("<table>");

        html.append("<tr>").append("<td>Name: </td><td>").append(getName()).append("</td></tr>");
        html.append("<tr>").append("<td>Description: </td><td>").append(getDescription()).append("</td></tr>");
        html.append("<tr>").append("<td>Mode: </td><td>").append(getServiceMode()).append("</td></tr>");
        html.append("<tr>").append("<td>UID: </td><td>").append(getUID()).append("</td></tr>");

        html.append("<tr>").append("<td>Default account: </td><td>&nbsp;</td></tr>");
        html.append("<tr>").append("<td>Name: </td><td>").append(getDefaultAccountIdentifier().orElse("")).append("</td></tr>");

        html.append("<tr>").append("<td>Status: </td><td>").append(getStatus().getName()).append("</td></tr>");
        html.append("<tr>").append("<td>Status Details: </td><td>").append(getStatus().getDetails()).append("</td></tr>");
        // Each status data value is wrapped at 120 characters with HTML line breaks, splitting
        // long words.
        for (Map.Entry statusDataEntry : getStatus().getData().entrySet())
            html.append("<tr>").append("<td>").append("Status ").append(statusDataEntry.getKey()).append(": </td><td>").append(WordUtils.wrap(statusDataEntry.getValue().toString(), 120, "<br/>", true)).append("</td></tr>");

        html.append("</table>");

        return html.toString();
    }



    // returns the archive object key for a media file
    // override to provide keys for specific services
    // with external archives the location mapping, service config and job information must all be considered to generate the file path
    public String generateArchiveKey(ServiceMediaFile serviceMediaFile, String objectKeyPrefix, int userID) 
    {
        return generateArchiveKey(serviceMediaFile.getMediaFile().getPath(), objectKeyPrefix, getLocationMapping(), serviceMediaFile.getParams().getBatchId());
    }

    /**
     * Turns a media path into an object key. Examples: prefix "/arch" with "/media/a.mov" gives
     * "arch/a.mov"; batchMirror with batch "B1" and "media/a.mov" gives "B1/media/a.mov";
     * otherwise "C:\\media\\a.mov" becomes "C/media/a.mov". The path must be non-empty in the last
     * two branches, as its first character is read.
     */
    public static String generateArchiveKey(String archivablePath, String objectKeyPrefix, String locationMapping, String batchID)
    {
        archivablePath = archivablePath.replace("\\", "/");
        // Collapses doubled slashes left after backslash conversion, so "\\\\srv\\x" becomes
        // "/srv/x".
        archivablePath = archivablePath.replace("//", "/");

        // a key prefix replaces the directory part of the path
        if (!objectKeyPrefix.isEmpty())
        {
            Path path = Paths.get(archivablePath);
            String filename = path.getFileName().toString();

            // The prefix must be non-empty here, which the enclosing check ensures; a leading
            // slash is dropped so keys never start with one.
            if (objectKeyPrefix.charAt(0) == '/')
                objectKeyPrefix = objectKeyPrefix.substring(1);
                
            return objectKeyPrefix + "/" + filename;
        }
        else if (locationMapping.equals(LOCATION_MAPPING_BATCH_MIRROR))
        {
            return batchID  + (archivablePath.charAt(0) != '/' ? "/" : "") + archivablePath;
        } 
        else
        {
            // remove file drive, e.g. Z:
            archivablePath = archivablePath.replaceFirst("([a-zA-Z]):", "$1");

            // remove directory slash, or double slash if UNC
            archivablePath = archivablePath.startsWith("//") ? archivablePath.substring(2) : archivablePath.charAt(0) == '/' ? archivablePath.substring(1) : archivablePath;
        
            return archivablePath;
        }
    }
    

    public String getMetadataPrefix() {
        return ArchiveParameters.METADATA_PREFIX;
    }

    
    /**
     * The base service contributes no job data, whatever the job type or overrides.
     */
    public JSONObject getJobData(String jobType, String accountIdentifier, JSONObject overrideValues)
    {
        return new JSONObject();
    }



    // creates prompt fields for service specific overrides to be used by client to allow user to change storage location for archive on each job creation - 
    // display value for each override is specified when the overrides are added in the config. overrides with choices are shown as a list, others as text.
    // the initial value comes from the default account, replaced by the user's default if there is one.
    public ArrayList<CommandArgument> getOverrideFields(JSONObject selectedOverrides, int userID)
    {
        // Without a default account an empty object is used, so only user defaults can supply
        // initial values.
        Optional<String> defaultAccountIdentifier = getDefaultAccountIdentifier();
        JSONObject defaultAccount = defaultAccountIdentifier.isPresent() ? getAccount(defaultAccountIdentifier.get()) : new JSONObject();
        // May create an empty defaults entry for this user as a side effect.
        JSONObject userDefaults = getDefaultParams(userID);

        ArrayList<CommandArgument> fields = new ArrayList<CommandArgument>();

        for (String paramName : selectedOverrides.getMemberNames()) 
        {
            String label = selectedOverrides.getString(paramName);

            String[] choices = getChoicesForOverride(paramName);

            CommandArgument field;
            if (choices != null)
            {
                field = new CommandArgument(label, "list", choices);
            }
            else
                field = new CommandArgument(label, "text");

            field.initialValue = getOverrideFieldInitialValue(paramName, defaultAccount, userDefaults);
            if (field.initialValue == null)
                field.initialValue = choices != null ? choices[0] : "";

            fields.add(field);
        }

        return fields;
    }


    // if the archive override can have multiple values (e.g. directory list) then this method returns an array of choices.
    // if the archive override can only have a single value then this method returns null. this will produce an edit field in the client.
    public String[] getChoicesForOverride(String paramName) {
        // Null for every parameter here, so each override field is plain text.
        return null;
    }


    private static String getOverrideFieldInitialValue(String paramName, JSONObject serviceAccount, JSONObject userDefaults)
    {
        // A user's default always takes precedence over the account value, even when the default
        // is empty text. With neither, the value is null, so the caller can choose a default.
        String initialValue = serviceAccount.containsKey(paramName) ? serviceAccount.getString(paramName) : null;
        if (userDefaults != null && userDefaults.containsKey(paramName))
            initialValue = userDefaults.getString(paramName);

        return initialValue;
    }
}
