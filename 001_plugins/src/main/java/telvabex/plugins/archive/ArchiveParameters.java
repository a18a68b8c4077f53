/*
 * Holds the archive-specific metadata of one media item as string pairs in the inherited params
 * map, each key built by getParamName under the prefix "telvabex.catdv.archive.<archiveType>".
 * Typed setters and getters convert values to and from strings. saveLastArchived snapshots the
 * params as a single string, which restoreLastArchived and generateClipArchiveStatus later parse
 * back. The field definition, excluded field and field group methods describe the same keys as
 * metadata fields.
 */
package telvabex.plugins.archive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.plugins.service.ServiceMediaParameters;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class ArchiveParameters extends ServiceMediaParameters {
    /**
     * Combined with the archive type in both constructors, so parameters of different archive
     * types use separate key namespaces.
     */
    static final String METADATA_PREFIX = "telvabex.catdv.archive";

    /**
     * The name of the archive account to use
     */
    protected static final String PARAM_ACCOUNT_IDENTIFIER = "accountIdentifier";

    /**
     * The d/time that the clip is last archived - UTC ISO format
     */
    protected static final String PARAM_DATE_LAST_ARCHIVED = "dateLastArchived";

    /**
     * The d/time that the clip is last restored - UTC ISO format
     */
    protected static final String PARAM_DATE_LAST_RESTORED = "dateLastRestored";

    /**
     * The number of times that the clip has been archived
     */
    protected static final String PARAM_NUM_ARCHIVES = "numArchives";

    /**
     * The clip's location within the archive
     */
    protected static final String PARAM_LOCATION = "location";
    
    /**
     * The restore location for this asset
     */
    protected static final String PARAM_RESTORE_LOCATION = "restoreLocation";
    
    /**
     * A copy of the params used in the last archive
     */
    protected static final String PARAM_LAST_ARCHIVED_PARAMS = "lastArchivedParams";

    /**
     * Purge error
     */
    protected static final String PARAM_PURGE_ERROR = "purgeError";

    /**
     * The status for this archive link
     */
    public static final String STATUS_LINKED_TO_ARCHIVE = "Linked to existing %s archive";
    
    /**
     * Creates new ArchiveParameters that are initially empty
     *
     * @param archiveType the type of the archive service
     */
    public ArchiveParameters(String archiveType) {
        // Starts with no values; getters then return their defaults, such as "" or 0.
        super(METADATA_PREFIX + "." + archiveType, archiveType);
    }

    /**
     * Creates new ArchiveParameters from the specified values
     *
     * @param archiveType the type of the archive service
     * @param paramsIn a map of params and values for initialization
     */
    public ArchiveParameters(String archiveType, Map<String, String> paramsIn) {
        super(METADATA_PREFIX + "." + archiveType, archiveType, paramsIn);
    }
    
    public void setAccountIdentifier(String accountIdentifier) {
        params.put(getParamName(PARAM_ACCOUNT_IDENTIFIER), accountIdentifier);
    }

    public String getAccountIdentifier() {
        return getString(getParamName(PARAM_ACCOUNT_IDENTIFIER), "");
    }
    
    public void setDateLastArchived(String value) {
        params.put(getParamName(PARAM_DATE_LAST_ARCHIVED),value);
    }

    /**
     * Returns null rather than "" when the key was never set, which lets callers tell a clip never
     * archived from one with an empty stored value.
     */
    public String getDateLastArchived() {
        return params.containsKey(getParamName(PARAM_DATE_LAST_ARCHIVED))
                ? getString(getParamName(PARAM_DATE_LAST_ARCHIVED), "") : null;
    }

    /**
     * Passes the possibly-null result of getDateLastArchived straight to the inherited converter,
     * so the result for a never-archived clip depends on that converter.
     */
    public long getDateLastArchivedInMillis() {
        return convertISODateToMillis(getDateLastArchived());
    }

    public void setDateLastRestored(String value) {
        params.put(getParamName(PARAM_DATE_LAST_RESTORED),value);
    }

    /**
     * Same null-when-absent rule as getDateLastArchived.
     */
    public String getDateLastRestored() {
        return params.containsKey(getParamName(PARAM_DATE_LAST_RESTORED))
                ? getString(getParamName(PARAM_DATE_LAST_RESTORED), "") : null;
    }

    public long getDateLastRestoredInMillis() {
        return convertISODateToMillis(getDateLastRestored());
    }

    public void setPurgeError(String errorMsg) { params.put(getParamName(PARAM_PURGE_ERROR), errorMsg); }

    public String getPurgeError() { return getString(getParamName(PARAM_PURGE_ERROR), ""); }

    public void setNumArchives(int value) {
        params.put(getParamName(PARAM_NUM_ARCHIVES),Integer.toString(value));
    }

    /**
     * Stored as decimal text by setNumArchives, so the value round-trips; a missing key parses the
     * default "0" and gives 0, while a non-numeric stored value makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int getNumArchives() {
        return Integer.parseInt(getString(getParamName(PARAM_NUM_ARCHIVES), "0"));
    }
    
    public void setLocation(String location) {
        params.put(getParamName(PARAM_LOCATION), location);
    }
    
    public String getLocation() {
        return getString(getParamName(PARAM_LOCATION), "");
    }

    public void setRestoreLocation(String restoreLocation) {
        params.put(getParamName(PARAM_RESTORE_LOCATION), restoreLocation);
    }
    
    public String getRestoreLocation() {
        return getString(getParamName(PARAM_RESTORE_LOCATION), "");
    }

    /**
     * Builds a new single-entry map keyed by the full prefixed param name, with "" as the value
     * when no restore location is set.
     */
    public Map<String, String> getRestoreLocationAsMap() {
        Map<String, String> restoreLocationAsMap = new HashMap<>();
        restoreLocationAsMap.put(getParamName(PARAM_RESTORE_LOCATION),
                getString(getParamName(PARAM_RESTORE_LOCATION), ""));
        return restoreLocationAsMap;
    }

    /**
     * Sets up these ArchiveParameters with the specified paramsIn for restoring the
     * media file to disk.
     *
     * @param paramsIn the archive parameters previously used to archive the media file
     */
    public void setParamsForRestore(ArchiveParameters paramsIn) {
        // Copies only what a restore needs from the parameters used for the archive; other values
        // already held here are left unchanged.
        setAccountIdentifier(paramsIn.getAccountIdentifier());
        setHistory(paramsIn.getHistory());
        try {
            // A failure copying the JSON history is printed and swallowed, so the remaining fields
            // are still copied.
            setHistoryJSON(paramsIn.getHistoryJSON());
        } catch (Exception ex) { ex.printStackTrace(); }
        setNumArchives(paramsIn.getNumArchives());
        setObjectId(paramsIn.getObjectId());
        // An empty media file path in the source does not overwrite the path already held here.
        if (!paramsIn.getMediaFilePath().isEmpty()) {
            setMediaFilePath(paramsIn.getMediaFilePath());
        }
    }
    
    /**
     * Saves the subset of params required for the restore and generateClipArchiveStatus
     * methods to function.
     */
    public void saveLastArchived() {
        // The copy is taken before the removals, so the live params keep the object id and
        // history.
        Map<String,String> lastArchivedParams = new HashMap<>();
        lastArchivedParams.putAll(params);
        // The object id and both history forms are left out of the snapshot, so restoring it
        // cannot overwrite them with older values.
        lastArchivedParams.remove(getParamName(PARAM_OBJECT_ID));
        lastArchivedParams.remove(getParamName(PARAM_HISTORY));
        lastArchivedParams.remove(getParamName(PARAM_HISTORY_JSON));
        // The previous snapshot is removed so that each snapshot does not nest every earlier one.
        lastArchivedParams.remove(getParamName(PARAM_LAST_ARCHIVED_PARAMS));
        // Stored in HashMap.toString form, for example "{k1=v1, k2=v2}"; the parsers in
        // restoreLastArchived and generateClipArchiveStatus depend on exactly this layout.
        params.put(getParamName(PARAM_LAST_ARCHIVED_PARAMS),lastArchivedParams.toString());
    }

    /**
     * Restores the subset of params required for the restore and generateClipArchiveStatus
     * methods to function to the current params.
     **/
    public void restoreLastArchived(String migrationAccountIdentifier) {
        String lastArchivedParamsParam = getParamName(PARAM_LAST_ARCHIVED_PARAMS);
        // Saved before the snapshot is applied, because the snapshot may carry an older media file
        // path that would otherwise replace the current one.
        String currentMediaFilePath = getMediaFilePath();

        // Without a snapshot nothing changes, including the migration account identifier.
        if (params.containsKey(lastArchivedParamsParam)) {
            String lastArchivedParamsStr = params.get(lastArchivedParamsParam);
            // Drops the outer braces, then splitting on ", " or "=" turns "{a=1, b=2}" into the
            // tokens a, 1, b, 2.
            lastArchivedParamsStr = lastArchivedParamsStr.substring(1,
                    lastArchivedParamsStr.length() - 1);
            String[] tokens = lastArchivedParamsStr.split(", |=");
            boolean paramsHaveAccountIdentifier = false;
            // Consumes tokens two at a time, key then value; stopping at length - 1 ensures both
            // exist, so an odd trailing token is ignored.
            for (int i = 0; i < tokens.length - 1; ) {
                if (tokens[i].equals(getParamName(PARAM_ACCOUNT_IDENTIFIER))) {
                    paramsHaveAccountIdentifier = true;
                }
                // Java evaluates arguments left to right, so the first i++ yields the key and the
                // second the value, moving i on by two.
                params.put(tokens[i++], tokens[i++]);
            }

            // The migration identifier fills in only when the snapshot had no account identifier
            // and a non-empty migration value was given.
            if (!paramsHaveAccountIdentifier && !migrationAccountIdentifier.isEmpty()) {
                setAccountIdentifier(migrationAccountIdentifier);
            }
            setMediaFilePath(currentMediaFilePath);
        }
    }

    /**
     * Generates a clip archive status message based on the passed states and
     * archive params currently held.
     *
     * @param archiveInProgress      true if archive is in progress else false
     * @param archiveFailed          true if last archive attempt failed else false
     * @param defaultStatusDescription description part for the clip status.
     * @return the archive status message
     */
    public String generateClipArchiveStatus(String defaultStatusDescription,
                                               boolean archiveInProgress, boolean archiveFailed) {

        String lastArchivedParamsParam = getParamName(PARAM_LAST_ARCHIVED_PARAMS);

        // Determine if the last used params are available - reload if present
        // then build the archive status description.
        ArchiveParameters latestParams = null;
        // Stays empty when the clip was never archived and neither flag is set; the method then
        // returns only " [description]".
        String clipArchiveStatus = "";
        // A positive archive count takes precedence over the in-progress and failed flags.
        if (getNumArchives() > 0) {
            clipArchiveStatus = "Archived";
            // Without a snapshot, latestParams stays null and the result is just "Archived
            // [description]".
            if (params.containsKey(lastArchivedParamsParam)) {
                // The snapshot is parsed into a separate instance, in the same way as
                // restoreLastArchived, so this object's params are not altered.
                latestParams = new ArchiveParameters(serviceType);
                String lastArchivedParamsStr = params.get(lastArchivedParamsParam);
                lastArchivedParamsStr = lastArchivedParamsStr.substring(1,
                        lastArchivedParamsStr.length() - 1);
                String[] tokens = lastArchivedParamsStr.split(", |=");
                for (int i = 0; i < tokens.length-1; ){
                    latestParams.params.put(tokens[i++],tokens[i++]);
                }
                // A snapshot with no media file path marks a link to existing archived content
                // rather than an upload.
                if (latestParams.getMediaFilePath().isEmpty()) {
                    // If no MediaFilePath this is a linked not upload archive
                    clipArchiveStatus = "Linked";
                }
            }
        } else if (archiveInProgress) {
            latestParams = this;
            clipArchiveStatus = "Archiving";
        } else if (archiveFailed) {
            latestParams = this;
            clipArchiveStatus = "Archive failed";
        }

        // Build status using the latest params if applicable
        if (!clipArchiveStatus.equals("Linked")) {
            // Only "Linked" omits the bracketed description.
            clipArchiveStatus += " [" + defaultStatusDescription + "]";
        }
        if (latestParams != null) {
            // For example, service name S, grouping G, location L and date D give "Archived [desc]
            // to 'S / G' (L) at D"; with an empty grouping the " / G" part is left out.
            clipArchiveStatus += " to '" + latestParams.getServiceName()
                    + (!latestParams.getGrouping().isEmpty()
                        ? " / " + latestParams.getGrouping() : "")
                    + "' (" + latestParams.getLocation() + ")"
                + " at " + latestParams.getDate();
        }

        return clipArchiveStatus;
    }

    @Override
    public List<JSONObject> getFieldDefinitionValues() {
        List<JSONObject> jsonFieldDefinitions = new ArrayList<>();

        String namePrefix = getFieldDefinitionNamePrefix();
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_SERVICE_TYPE),
                namePrefix + " Archive Type", "Archive type code", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_SERVICE_NAME),
                namePrefix + " Archive Name", "User readable archive name", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_STATUS),
                namePrefix + " Archive Status", "Current archive status", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_ACCOUNT_IDENTIFIER),
                namePrefix + " Account Identifier", getServiceName() + " archive account identifier", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_LOCATION),
                namePrefix + " Archive Location", "Full location of this media in the archive", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_RESTORE_LOCATION),
                namePrefix + " Restore Location", "Location this media is being / was last restored to", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_DATE),
                namePrefix + " Date Updated", "Date the archive details were last updated", "date"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_DATE_LAST_ARCHIVED),
                namePrefix + " Date Last Archived", "Date this media was last archived", "date"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_DATE_LAST_RESTORED),
                namePrefix + " Date Last Restored", "Date this media was last restored", "date"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_PURGE_ERROR),
                namePrefix + " Purge Error", "Error from purge failure", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_NUM_ARCHIVES),
                namePrefix + " Archive Count", "Number of times this media has been archived", "number"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_OBJECT_ID),
                namePrefix + " Archive Key", "Identifies this media in the archive", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_BATCH_ID),
                namePrefix + " Archive Batch ID","Identifies the batch of files with which the clip was archived","text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_JOB_ID),
                namePrefix + " Job ID","ID of archive job for current / most recent transfer","number"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_PARENT_JOB_ID),
                namePrefix + " Bulk Job ID","ID of bulk job responsible for transfer","number"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_USER_ID),
                namePrefix + " User ID","ID of user who initiated current / most recent transfer","number"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_MEDIA_FILE_PATH),
                namePrefix + " Media File Path","Media file path of clip when last archived","number"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_LAST_ARCHIVED_PARAMS),
                namePrefix + " Last Archived Params","Copy of params when last archived (for restore)","number"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_HISTORY_JSON),
                namePrefix + " History (json)","Log of activity in json format","json",getHistoryJsonFieldFormat()));

        return jsonFieldDefinitions;
    }

    @Override
    public String[] getFieldNamesExcludedFromServicePanel() {
        String[] excluded = {
                getParamName(PARAM_BATCH_ID),
                getParamName(PARAM_USER_ID),
                getParamName(PARAM_MEDIA_FILE_PATH),
                getParamName(PARAM_PARENT_JOB_ID),
                getParamName(PARAM_HISTORY),
                getParamName(PARAM_LAST_ARCHIVED_PARAMS)
        };
        return excluded;
    }


    @Override
    public JSONObject getFieldGroupValues(String origin) {
        JSONObject jsonFieldGroup = new JSONObject();
        jsonFieldGroup.put("name", getServiceName() + " Archive Fields");
        jsonFieldGroup.put("description",
                "Fields defining the " + getServiceName() + " archive state");
        jsonFieldGroup.put("objectClass", "media");
        jsonFieldGroup.put("identifierPrefix", prefix);
        jsonFieldGroup.put("originInfo", origin);
        jsonFieldGroup.put("originType", "plugin");

        return jsonFieldGroup;
    }

    /**
     * Returns the same label for every bulk job, whatever the parameters hold.
     */
    public String getIdentifierForBulkJob() { return "All clips"; }
}
