/*
 * Holds a service's per-media state as a flat string map whose keys are the prefix, a dot and a
 * parameter name, so several services' fields can sit in one media record without clashing. Typed
 * setters and getters convert values to and from those strings. The constructors stamp the service
 * type and the current time. History is kept twice, as a newline-joined text log and as a JSON
 * object with an 'entries' array, and addHistoryEntry updates both newest-first. The remaining
 * methods describe each stored key as a field definition and a field group, so the prefixed keys
 * that toMap exposes can be declared and displayed.
 */
package telvabex.plugins.service;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class ServiceMediaParameters {
    public static final String GROUPING_NONE = "NONE";

    protected static final String PARAM_SERVICE_TYPE = "serviceType";
    protected static final String PARAM_SERVICE_NAME = "serviceName";
    protected static final String PARAM_OBJECT_ID = "archiveKey" ;// this is the standard field name used to uniquely identify media
    protected static final String PARAM_BATCH_ID = "batchID";
    protected static final String PARAM_JOB_ID = "jobID";
    protected static final String PARAM_PARENT_JOB_ID = "parentJobID";
    protected static final String PARAM_STATUS = "status";
    protected static final String PARAM_USER_ID = "userId";
    protected static final String PARAM_DATE = "date";
    protected static final String PARAM_HISTORY = "history";
    protected static final String PARAM_HISTORY_JSON = "historyJson";
    protected static final String PARAM_MEDIA_FILE_PATH = "mediaFilePath";

    protected static final String HISTORY_DATE = "Date";
    protected static final String HISTORY_USERNAME = "Username";
    protected static final String HISTORY_UPDATE = "Update";
    protected static final String HISTORY_ERROR = "Error";

    /**
     * Namespace for every key this object writes, and the filter for which incoming keys are
     * accepted.
     */
    protected String prefix;
    protected String serviceType;

    /**
     * Backing store for all values, keyed as prefix.name; every value is a string, so numbers are
     * converted on each get and set.
     */
    protected Map<String, String> params = new HashMap<>();

    /**
     * Seeds the map with the service type and a date in yyyy-MM-dd HH:mm:ss local time, the same
     * format convertISODateToMillis parses back.
     */
    public ServiceMediaParameters(String prefix, String serviceType) {
        this.prefix = prefix;

        setServiceType(serviceType);

        long nowInMillis = Calendar.getInstance().getTimeInMillis();
        setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(nowInMillis));
    }

    public ServiceMediaParameters(String prefix, String serviceType, Map<String, String> params) {
        // Runs the plain constructor first so the type and a fresh date exist, then lets copied
        // entries overwrite them.
        this(prefix, serviceType);

        for (Map.Entry<String, String> param : params.entrySet()) {
            // The test is a plain text prefix without the dot, so with prefix "svc" a key
            // "svcX.status" is copied as well as "svc.status". A copied serviceType entry replaces
            // only the map value, while the serviceType field keeps the constructor argument.
            if (param.getKey().startsWith(prefix)) this.params.put(param.getKey(), param.getValue());
        }

        long nowInMillis = Calendar.getInstance().getTimeInMillis();
        // Restores a current date when the copied map carried an empty date value.
        if (getDate().isEmpty()) setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(nowInMillis));
    }

    /**
     * Merges another object's entries, taking only keys under this prefix and overwriting existing
     * values; the other object's serviceType field is not read.
     */
    public void update(ServiceMediaParameters params) {
        for (Map.Entry<String, String> param : params.toMap().entrySet()) {
            if (param.getKey().startsWith(prefix)) this.params.put(param.getKey(), param.getValue());
        }
    }

    protected static String getParamName(String prefix, String paramName) {
        // Example: prefix "svc" and name "status" give "svc.status".
        return prefix + '.' + paramName;
    }

    protected String getParamName(String paramName) {
        return getParamName(prefix, paramName);
    }

    public void setServiceType(String serviceType) {
        // Both the field and the map entry are set here, but getServiceType reads only the field.
        this.serviceType = serviceType;
        params.put(getParamName(prefix, PARAM_SERVICE_TYPE), serviceType);
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceName(String value) {
        params.put(getParamName(PARAM_SERVICE_NAME), value);
    }

    public String getServiceName() {
        return getString(getParamName(PARAM_SERVICE_NAME), "");
    }

    public String getGrouping() {
        return GROUPING_NONE;
    }

    public void setObjectId(String objectId) {
        params.put(getParamName(PARAM_OBJECT_ID), objectId);
    }

    public String getObjectId() {
        return getString(getParamName(PARAM_OBJECT_ID), "");
    }

    public void setBatchId(String batchId) {
        params.put(getParamName(PARAM_BATCH_ID), batchId);
    }

    public String getBatchId() {
        return getString(getParamName(PARAM_BATCH_ID), "");
    }

    public void setJobId(int jobId) {
        params.put(getParamName(PARAM_JOB_ID), Integer.toString(jobId));
    }

    /**
     * Returns 0 when no job id is stored.
     */
    public int getJobId() {
        return Integer.valueOf(getString(getParamName(PARAM_JOB_ID), "0"));
    }

    public void setParentJobId(int jobId) {
        params.put(getParamName(PARAM_PARENT_JOB_ID), Integer.toString(jobId));
    }

    public Integer getParentJobId() {
        // Unlike getJobId, a missing key gives null rather than 0, so callers can tell an unset
        // parent job from job 0.
        return params.containsKey(getParamName(PARAM_PARENT_JOB_ID)) ?
            Integer.parseInt(getString(getParamName(PARAM_PARENT_JOB_ID), "0")) : null;
    }

    public void setStatus(String value) {
        params.put(getParamName(PARAM_STATUS), value);
    }

    public String getStatus() {
        return getString(getParamName(PARAM_STATUS), "");
    }

    public void setUserId(int value) {
        params.put(getParamName(PARAM_USER_ID), Integer.toString(value));
    }

    public int getUserId() {
        return Integer.parseInt(getString(getParamName(PARAM_USER_ID), "0"));
    }

    public void setDate(String value) {
        params.put(getParamName(PARAM_DATE), value);
    }

    public String getDate() {
        return getString(getParamName(PARAM_DATE), "");
    }

    public long getDateInMillis() {
        // Gives 0 when the stored date is missing or does not match the yyyy-MM-dd HH:mm:ss
        // format.
        return convertISODateToMillis(getDate());
    }

    public void setHistory(String value) {
        params.put(getParamName(PARAM_HISTORY), value);
    }

    public String getHistory() {
        return getString(getParamName(PARAM_HISTORY), "");
    }

    public void setHistoryJSON(JSONObject historyJSON) {
        params.put(getParamName(PARAM_HISTORY_JSON), JSON.stringify(historyJSON));
    }

    /**
     * A missing or empty value gives a new empty object. A stored value that is not valid JSON
     * makes parse throw, and one that parses to something other than an object fails the cast.
     */
    public JSONObject getHistoryJSON() throws Exception {
        String history = getString(getParamName(PARAM_HISTORY_JSON), "");
        if (!history.isEmpty()) {
            return (JSONObject)JSON.parse(history);
        }
        return new JSONObject();
    }

    public String getRawHistoryJSON() {
        return getString(getParamName(PARAM_HISTORY_JSON), "");
    }

    protected JSONObject generateHistoryEntry(String date, String userName, String update, String errorMsg) {
        JSONObject historyEntryJson = new JSONObject();
        historyEntryJson.put(HISTORY_DATE, date);
        historyEntryJson.put(HISTORY_USERNAME, userName);
        historyEntryJson.put(HISTORY_UPDATE, update);
        historyEntryJson.put(HISTORY_ERROR, errorMsg);
        return historyEntryJson;
    }

    @Deprecated
    public void updateHistory(String date, String userName, String update, String errorMsg) throws Exception {
        addHistoryEntry(date, userName, update, errorMsg);
    }

    public void addHistoryEntry(String date, String userName, String update, String errorMsg) throws Exception {
        // A null or empty date is replaced by the current time, so both logs get the same
        // timestamp.
        if (date == null || date.isEmpty()) {
            long nowInMillis = Calendar.getInstance().getTimeInMillis();
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(nowInMillis);
        }
        // The text log is written before the JSON log, so if reading the JSON history throws, the
        // text entry has already been stored.
        addOldHistoryEntry(date, userName, update, errorMsg);

        JSONObject historyJson = getHistoryJSON();

        // json
        JSONArray entries = historyJson.getJSONArray("entries");

        // A history object without an 'entries' key starts a new array.
        if (entries == null) {
            entries = new JSONArray();
        }

        // Inserting at index 0 keeps entries newest-first, matching the order of the text log.
        entries.add(0, generateHistoryEntry(date, userName, update, errorMsg));

        historyJson.put("entries", entries);

        // The object is stored back as a serialized string, so the whole history is re-stringified
        // for every entry.
        setHistoryJSON(historyJson);
    }

    private void addOldHistoryEntry(String date, String userName, String update, String errorMsg) {
        // old
        String logEntry = date + "  " + userName;
        logEntry += "  " + update;
        logEntry += (errorMsg != null && !errorMsg.isEmpty()) ? " : " + errorMsg : "";

        String archiveHistory = getHistory();
        // The new line goes first and is joined to any existing log by a newline.
        archiveHistory = logEntry + ((archiveHistory != null && !archiveHistory.isEmpty()) ? "\n" + archiveHistory : "");
        setHistory(archiveHistory);
    }

    public void setMediaFilePath(String mediaFilePath) {
        params.put(getParamName(PARAM_MEDIA_FILE_PATH), mediaFilePath);
    }

    public void setMediaFilePath(String mediaPath, String[] altPaths) {
        // A null main path stores nothing and leaves any earlier value in place.
        if (mediaPath == null) {
            return;
        }

        String mediaFilePath = null;
        if (Files.exists(Paths.get(mediaPath))) {
            mediaFilePath = mediaPath;
        }
        else {
            // Alternatives are checked only when the main path does not exist. The loop does not
            // stop at a match, so when several exist the last one in the array wins.
            for (String altPath : altPaths) {
                if (Files.exists(Paths.get(altPath))) {
                    mediaFilePath = altPath;
                }
            }
        }

        // When no candidate exists on disk, the main path is stored anyway.
        setMediaFilePath((mediaFilePath != null) ? mediaFilePath : mediaPath);
    }

    public String getMediaFilePath() {
        return getString(getParamName(PARAM_MEDIA_FILE_PATH), "");
    }

    /**
     * Builds twelve definitions, one per stored parameter, each labelled with the service name or,
     * if that is empty, the service type. For example, type "ftp" with no name gives labels like
     * "ftp Status".
     */
    public List<JSONObject> getFieldDefinitionValues() {
        List<JSONObject> jsonFieldDefinitions = new ArrayList<>();

        String namePrefix = getFieldDefinitionNamePrefix();
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_SERVICE_TYPE), namePrefix + " Type", "Service type code", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_SERVICE_NAME), namePrefix + " Name", "User readable service name", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_STATUS), namePrefix + " Status", "Current status", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_DATE), namePrefix + " Date Updated", "Date the details were last updated", "date"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_OBJECT_ID), namePrefix + " Object ID", "Identifies this media to the service", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_BATCH_ID), namePrefix + " Batch ID",
            "Identifies the batch of files with which the clip was archived", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_JOB_ID), namePrefix + " Job ID",
            "ID of current / most recent job associted with the clip", "number"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_USER_ID), namePrefix + " User ID", "ID of user who carried out last update", "number"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_MEDIA_FILE_PATH), namePrefix + " Media File Path",
            "Media file path of clip for last update", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_PARENT_JOB_ID), namePrefix + " Bulk Job ID", "ID of bulk job responsible for transfer", "number"));
        // Only this definition carries a data value: the HTML template used to display the JSON
        // history.
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_HISTORY_JSON), namePrefix + " History (json)",
            "Log of activity in json format", "json", getHistoryJsonFieldFormat()));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_HISTORY), namePrefix + " History", "Log of activity", "multiline"));

        return jsonFieldDefinitions;
    }

    public String[] getFieldNamesExcludedFromServicePanel() {
        // Returns these five of the twelve defined keys.
        String[] excluded = {
            getParamName(PARAM_BATCH_ID),
            getParamName(PARAM_USER_ID),
            getParamName(PARAM_MEDIA_FILE_PATH),
            getParamName(PARAM_PARENT_JOB_ID),
            getParamName(PARAM_HISTORY)
        };
        return excluded;
    }

    protected String getHistoryJsonFieldFormat() {
        // Builds a table with one header cell per history field, then one repeated row whose cells
        // hold ${entry.Name} placeholders. The names match the keys generateHistoryEntry writes,
        // and 'entries' matches the array addHistoryEntry maintains, so changing
        // getHistoryJsonFieldNames changes both rows together.
        String fieldFormat = "<table style=\"border-spacing: 5px 0;border-collapse: separate;\">\n  <tr>\n";
        for (String fieldName : getHistoryJsonFieldNames()) {
            fieldFormat += "    <th>" + fieldName + "</th>\n";
        }
        fieldFormat += "  </tr>\n  <%for(entry:entries)%>\n  <tr>\n";
        for (String fieldName : getHistoryJsonFieldNames()) {
            fieldFormat += "    <td>${entry." + fieldName + "}</td>\n";
        }
        fieldFormat += "  </tr>\n<%endfor%>\n</table>";
        return fieldFormat;
    }

    protected String[] getHistoryJsonFieldNames() {
        return new String[]{HISTORY_DATE, HISTORY_USERNAME, HISTORY_UPDATE, HISTORY_ERROR};
    }

    protected String getFieldDefinitionNamePrefix() {
        return getServiceName().isEmpty() ? getServiceType() : getServiceName();
    }

    protected JSONObject getFieldDefinitionValues(String identifier, String name, String description, String fieldType) {
        return getFieldDefinitionValues(identifier, name, description, fieldType, null);
    }

    protected JSONObject getFieldDefinitionValues(String identifier, String name, String description, String fieldType, String data) {
        JSONObject jsonFieldDefinition = new JSONObject();
        // Every definition is attached to the media object class.
        jsonFieldDefinition.put("memberOf", "media");
        jsonFieldDefinition.put("identifier", identifier);
        jsonFieldDefinition.put("name", name);
        jsonFieldDefinition.put("description", description);
        jsonFieldDefinition.put("fieldType", fieldType);
        // The data key is left out entirely when no template is given.
        if (data != null) {
            jsonFieldDefinition.put("data", data);
        }

        return jsonFieldDefinition;
    }

    public JSONObject getFieldGroupValues(String origin) {
        JSONObject jsonFieldGroup = new JSONObject();
        jsonFieldGroup.put("name", getServiceName() + " Fields");
        jsonFieldGroup.put("description", "Fields defining the " + getServiceName() + " state");
        jsonFieldGroup.put("objectClass", "media");
        // The prefix links the group to every field whose identifier starts with it.
        jsonFieldGroup.put("identifierPrefix", this.prefix);
        jsonFieldGroup.put("originInfo", origin);
        jsonFieldGroup.put("originType", "plugin");

        return jsonFieldGroup;
    }

    public Map<String, String> toMap() {
        // Returns a read-only view: later changes to this object show through, but callers cannot
        // write to it.
        return Collections.unmodifiableMap(this.params);
    }

    protected String getString(String paramName, String defaultValue) {
        // Uses containsKey rather than a null check, so a key stored with a null value returns
        // null, not the default.
        return params.containsKey(paramName) ? params.get(paramName) : defaultValue;
    }

    protected long convertISODateToMillis(String isoDate) {
        long dateInMillis = 0;
        if (isoDate != null) {
            try {
                // A new formatter is made on each call; parse failures are swallowed and leave the
                // result at 0.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(isoDate);
                dateInMillis = date.getTime();
            }
            catch (ParseException e) {
            }
        }
        return dateInMillis;
    }
}
