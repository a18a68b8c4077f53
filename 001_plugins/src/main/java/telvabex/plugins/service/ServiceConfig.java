package telvabex.plugins.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Encryption;

/**
 * Base for a service's configuration: identity fields, user parameters in 'params',
 * service-managed settings in 'data', and a record of which data items changed since the last
 * commit. Subclasses supply media parameters, the lock object, the account identifier field and
 * the names of parameters to encrypt.
 */
public abstract class ServiceConfig {

	// field names in JSON object representing a ServiceConfig
	static final String FIELD_ID = "ID";
	static final String FIELD_TYPE = "serviceType";
	static final String FIELD_UID = "serviceUID";
	static final String FIELD_NAME = "name";
	static final String FIELD_DESCRIPTION = "description";
	static final String FIELD_CREATED_DATE = "createdDate";
	static final String FIELD_LAST_MODIFIED_DATE = "lastModifiedDate";
	static final String FIELD_STATUS_CODE = "statusCode";
	static final String FIELD_STATUS = "status";
	static final String FIELD_STATUS_DETAILS = "statusDetails";
	static final String FIELD_STATUS_DATA = "statusData";
	static final String FIELD_PARAMS = "config";
	static final String FIELD_DATA = "data";

	// field names in JSON object representing a JobConfig
	static final String FIELD_JOB_DATA_DESC = "jobDataDesc";

	// names of service parameters that are common to all services
	private static final String PARAM_ACCOUNTS = "aws.accounts";

	// names of service data items that are common to all services
	private static final String DATA_PANEL_DEF_ID = "archivePanelDefID";
	public static final String DATA_SERVICE_MODE = "Service Mode";
	protected static final String DATA_LOOP_DELAY = "Loop delay";
	private static final String DATA_RETRY_RUNNING_JOB_DELAY = "Retry running job delay";
	private static final String DATA_MAX_TIMEOUT_RETRY_DELAY = "Maximum timeout retry delay";
	private static final String DATA_MAX_RETRY_DELAY = "Maximum retry delay";
	private static final String DATA_STALLED_JOB_DELAY = "Stalled job delay";
	private static final String DATA_NUM_DELAYED_RETRIES = "Number delayed retries";
	protected static final String DATA_CONCURRENT_JOB_LIMIT = "Concurrent job limit";
	private static final String DATA_DAYS_TO_DISPLAY = "Days to display";
	private static final String DATA_MAX_JOBS_TO_DISPLAY = "Max no jobs to display";
	protected static final String DATA_MAX_FILES_PER_JOB = "Max files per job";
	public static final String DATA_RESTRICT_COMMAND_ACCESS = "Restrict command access";

	// values for data item DATA_SERVICE_MODE
	public static final String SERVICE_MODE_IN_SERVER = "in server";
	public static final String SERVICE_MODE_STANDALONE = "standalone";

	// values for data item DATA_RESTRICT_COMMAND_ACCESS
	public static final String RESTRICT_ACCESS_NONE = "none";
	public static final String RESTRICT_ACCESS_CONFIG = "config";
	public static final String RESTRICT_ACCESS_ALL = "all";

	// flags for multi-account service
	public static final String ACCOUNT_FLAG_IS_DEFAULT = "is_default";
	public static final String ACCOUNT_FLAG_IN_USE = "in_use";

	private Integer id = null; // Unique service ID in database (ID field)
	private String type; // Service type
	private String uid; // Unique name set by user when service is set up
	private String clientCode; // Client code specific to this service

	private String name; // Another name for the service, shown in output
							// files
	private String description; // A description of the service
	private long dateCreated;
	private long dateLastUpdated;
	private ServiceStatus status;

	private JSONObject params; // Params that control service's behaviour
	private JSONObject data; // Extra data for service that is not a function of
								// users parameters
	private String jobDataTemplate; // Template for the job data needed by this
									// service

	private ServiceLog serviceLog; // Log messages written by the service when
									// processing the job

	private List<String> dataUpdates = new ArrayList<>(); // List detailing what
															// 'data' settings
															// have been
															// updated since the
															// last change was
															// committed

	/* ================= CONSTRUCTORS ================= */

	// Top-level constructor from a JSON object
	public ServiceConfig(JSONObject jsonService, String clientCode) {
		// Missing dates default to 0. Missing 'config' or 'data' objects become empty ones,
		// because the full constructor calls containsKey on both and would fail on null.
		this(jsonService.getInteger(FIELD_ID), jsonService.getString(FIELD_UID),
				clientCode, jsonService.getString(FIELD_TYPE),
				jsonService.getString(FIELD_NAME),
				jsonService.getString(FIELD_DESCRIPTION),
				jsonService.getLong(FIELD_CREATED_DATE, 0L),
				jsonService.getLong(FIELD_LAST_MODIFIED_DATE, 0L),
				new ServiceStatus(jsonService.getInteger(FIELD_STATUS_CODE),
						jsonService.getString(FIELD_STATUS),
						jsonService.getString(FIELD_STATUS_DETAILS),
						jsonService.getJSONObject(FIELD_STATUS_DATA)),

				// handle case where params or data is unassigned
				jsonService.getJSONObject(FIELD_PARAMS) != null ? jsonService
						.getJSONObject(FIELD_PARAMS) : new JSONObject(),

				jsonService.getJSONObject(FIELD_DATA) != null ? jsonService
						.getJSONObject(FIELD_DATA) : new JSONObject(),

				jsonService.getString(FIELD_JOB_DATA_DESC));
	}

	// Full-parameter constructor
	public ServiceConfig(Integer id, String uid, String clientCode,
			String type, String name, String description, long dateCreated,
			long dateLastUpdated, ServiceStatus status, JSONObject params,
			JSONObject data, String jobDataTemplate) {
		this.id = id;
		this.uid = uid;
		this.clientCode = clientCode;
		this.type = type;
		this.name = name;
		this.description = description;
		this.dateCreated = dateCreated;
		this.dateLastUpdated = dateLastUpdated;
		this.status = status;
		this.params = params;
		this.data = data;
		this.jobDataTemplate = jobDataTemplate;

		// The log is looked up by service type, so a null type reaches ServiceLog.get unchanged.
		serviceLog = ServiceLog.get(type);

		// all services will contain the 'aws.accounts' parameter, so
		// intialise to be an empty JSON object if it is not already present
		if (!params.containsKey(PARAM_ACCOUNTS)) {
			params.put(PARAM_ACCOUNTS, new JSONObject());
		}

		// set up the default data items
		initialiseDefaultData();
	}

	/* ================= UPDATE TRACKING ================= */

	public void setDataUpdated(String dataName) {
		// Duplicates are kept; isDataUpdated only tests membership, so adding the same name twice
		// has no effect on it.
		dataUpdates.add(dataName);
	}

	public boolean isDataUpdated(String dataName) {
		return dataUpdates.contains(dataName);
	}

	public List<String> getDataUpdates() {
		// Callers get a read-only view of the live list, so the view empties after
		// clearDataUpdates.
		return Collections.unmodifiableList(dataUpdates);
	}

	public void clearDataUpdates() {
		dataUpdates.clear();
	}

	/*
	 * Should be used by a service config to create a ServiceMediaParameters
	 * object for configuring the service media
	 */

	// Should return a new, uninitialised media parameters object
	public abstract ServiceMediaParameters createServiceMediaParameters();

	// Should return a new media parameters object initialised for the given
	// media path and with the given service configuration parameters
	public abstract ServiceMediaParameters createServiceMediaParameters(
			String mediaPath, Map<String, String> paramsIn);

	/*
	 * This should be implemented to return a lock object for synchronising
	 * access to the media for this service
	 */

	public abstract Object getServiceLockObject();

	// Should return a ServiceMediaParameters object that represents the same
	// configuration details as the given 'inputParameters' object, but which is
	// in whatever is the current most up-to-date version. The default
	// implementation returns the given object unchanged.
	public ServiceMediaParameters autoMigrateServiceMediaParameters(
			ServiceMediaParameters inputParameters, String mediaPath,
			Map<String, String> paramsIn) {
		return inputParameters;
	}

	// Returns the name used to look up the media handling implementations.
	// By default this is the lower-cased service type, but may be over-ridden
	// in cases where multiple services share the same media handling.
	public String getMediaStoreMappingName() {
		// Throws NullPointerException if the type is null.
		return getType().toLowerCase();
	}

	/* ================= GETTER/SETTERS: GENERIC COMMAND PARAMETERS ================= */

	// default implementation that sets defaults for all of the data items that
	// are in base class
	// (NB. default value for the accounts param has already been set in the
	// constructor)
	protected void initialiseDefaultData() {
		if (!data.containsKey(DATA_SERVICE_MODE)) {
			data.put(DATA_SERVICE_MODE, SERVICE_MODE_IN_SERVER);
		}
		if (!data.containsKey(DATA_LOOP_DELAY)) {
			// Delays here are in milliseconds, so 30000 is 30 seconds.
			data.put(DATA_LOOP_DELAY, 30000);
		}
		if (!data.containsKey(DATA_RETRY_RUNNING_JOB_DELAY)) {
			// 3600000 ms is one hour.
			data.put(DATA_RETRY_RUNNING_JOB_DELAY, 3600000); // 1000 * 60 * 60
		}
		if (!data.containsKey(DATA_STALLED_JOB_DELAY)) {
			data.put(DATA_STALLED_JOB_DELAY, 60000); // 1000 * 60
		}
		if (!data.containsKey(DATA_NUM_DELAYED_RETRIES)) {
			data.put(DATA_NUM_DELAYED_RETRIES, 10); // retry 10 times
		}
		if (!data.containsKey(DATA_MAX_TIMEOUT_RETRY_DELAY)) {
			data.put(DATA_MAX_TIMEOUT_RETRY_DELAY, 3600000); // 1000 * 60 * 60
		}
		if (!data.containsKey(DATA_MAX_RETRY_DELAY)) {
			// 0 is taken to mean the retry delay has no upper limit.
			data.put(DATA_MAX_RETRY_DELAY, 0); // no maximum delay
		}

		if (!data.containsKey(DATA_CONCURRENT_JOB_LIMIT)) {
			data.put(DATA_CONCURRENT_JOB_LIMIT, 4);
		}

		if (!data.containsKey(DATA_DAYS_TO_DISPLAY)) {
			data.put(DATA_DAYS_TO_DISPLAY, 10);
		}
		if (!data.containsKey(DATA_MAX_JOBS_TO_DISPLAY)) {
			data.put(DATA_MAX_JOBS_TO_DISPLAY, 1000);
		}

		// hasData is a containsKey test, so this behaves like the checks above.
		if (!hasData(DATA_MAX_FILES_PER_JOB)) {
			// 0 is also what getMaxFilesPerJob returns when the item is absent.
			data.put(DATA_MAX_FILES_PER_JOB, 0);
		}

		if (!data.containsKey(DATA_RESTRICT_COMMAND_ACCESS)) {
			data.put(DATA_RESTRICT_COMMAND_ACCESS, RESTRICT_ACCESS_NONE);
		}
	}

	// 'archive panel definition ID' data item
	public void setPanelDefID(int panelDefID) {
		data.put(DATA_PANEL_DEF_ID, panelDefID);
	}

	public int getPanelDefID() {
		// Returns 0 when no panel definition ID has been stored.
		return data.getInt(DATA_PANEL_DEF_ID, 0);
	}

	// 'service mode' data item
	public void setServiceMode(String serviceMode) {
		// Throws NullPointerException on a null mode. The comparison uses the effective value, so
		// setting "in server" on a fresh config is not recorded as a change.
		if (!serviceMode.equals(getServiceMode())) {
			dataUpdates.add(DATA_SERVICE_MODE);
		}
		data.put(DATA_SERVICE_MODE, serviceMode);
	}

	public String getServiceMode() {
		// Falls back to in-server mode when the item is missing or explicitly null.
		return data.containsKey(DATA_SERVICE_MODE)
				&& data.getString(DATA_SERVICE_MODE) != null ? data
				.getString(DATA_SERVICE_MODE) : SERVICE_MODE_IN_SERVER;
	}

	public String[] getChoicesForServiceMode() {
		return new String[] { SERVICE_MODE_IN_SERVER, SERVICE_MODE_STANDALONE };
	}

	// 'loop delay' data item
	public void setLoopDelay(int delay) {
		// The first assignment of a missing item is not recorded as an update. Only changes to an
		// existing value are.
		if (hasData(DATA_LOOP_DELAY) && delay != getLoopDelay()) {
			dataUpdates.add(DATA_LOOP_DELAY);
		}
		data.put(DATA_LOOP_DELAY, delay);
	}

	public int getLoopDelay() {
		// Unboxes the stored Integer, so a missing item or null value throws NullPointerException.
		// The constructor's defaults normally prevent this.
		return data.getInteger(DATA_LOOP_DELAY);
	}

	// 'retry running job delay' data item
	public void setRetryRunningJobDelay(int delay) {
		if (delay != getRetryRunningJobDelay()) {
			dataUpdates.add(DATA_RETRY_RUNNING_JOB_DELAY);
		}
		data.put(DATA_RETRY_RUNNING_JOB_DELAY, delay);
	}

	public int getRetryRunningJobDelay() {
		return data.getInteger(DATA_RETRY_RUNNING_JOB_DELAY);
	}

	// 'stalled job delay' data item
	public void setStalledJobDelay(int delay) {
		if (delay != getStalledJobDelay()) {
			dataUpdates.add(DATA_STALLED_JOB_DELAY);
		}
		data.put(DATA_STALLED_JOB_DELAY, delay);
	}

	public int getStalledJobDelay() {
		return data.getInteger(DATA_STALLED_JOB_DELAY);
	}

	// 'number delayed retries' data item
	public void setNumDelayedRetries(int num) {
		if (num != getNumDelayedRetries()) {
			dataUpdates.add(DATA_NUM_DELAYED_RETRIES);
		}
		data.put(DATA_NUM_DELAYED_RETRIES, num);
	}

	public int getNumDelayedRetries() {
		return data.getInteger(DATA_NUM_DELAYED_RETRIES);
	}

	// 'maximum timeout retry delay' data item
	public void setMaxTimeoutRetryDelay(int delay) {
		if (delay != getMaxTimeoutRetryDelay()) {
			dataUpdates.add(DATA_MAX_TIMEOUT_RETRY_DELAY);
		}
		data.put(DATA_MAX_TIMEOUT_RETRY_DELAY, delay);
	}

	public int getMaxTimeoutRetryDelay() {
		return data.getInteger(DATA_MAX_TIMEOUT_RETRY_DELAY);
	}

	// 'maximum retry delay' data item
	public void setMaxRetryDelay(int delay) {
		if (delay != getMaxRetryDelay()) {
			dataUpdates.add(DATA_MAX_RETRY_DELAY);
		}
		data.put(DATA_MAX_RETRY_DELAY, delay);
	}

	public int getMaxRetryDelay() {
		return data.getInteger(DATA_MAX_RETRY_DELAY);
	}

	// 'concurrent job limit' data item
	public void setConcurrentJobLimit(int num) {
		// As with the loop delay, only a change to an existing value is recorded.
		if (hasData(DATA_CONCURRENT_JOB_LIMIT)
				&& num != getConcurrentJobLimit()) {
			dataUpdates.add(DATA_CONCURRENT_JOB_LIMIT);
		}
		data.put(DATA_CONCURRENT_JOB_LIMIT, num);
	}

	public int getConcurrentJobLimit() {
		return data.getInteger(DATA_CONCURRENT_JOB_LIMIT);
	}

	// 'days to display' data item
	public void setDaysToDisplay(int daysToDisplay) {
		if (daysToDisplay != getDaysToDisplay()) {
			dataUpdates.add(DATA_DAYS_TO_DISPLAY);
		}
		data.put(DATA_DAYS_TO_DISPLAY, daysToDisplay);
	}

	public int getDaysToDisplay() {
		return data.getInteger(DATA_DAYS_TO_DISPLAY);
	}

	// 'max jobs to display' data item
	public void setMaxJobsToDisplay(int maxJobsToDisplay) {
		if (maxJobsToDisplay != getMaxJobsToDisplay()) {
			dataUpdates.add(DATA_MAX_JOBS_TO_DISPLAY);
		}
		data.put(DATA_MAX_JOBS_TO_DISPLAY, maxJobsToDisplay);
	}

	public int getMaxJobsToDisplay() {
		return data.getInteger(DATA_MAX_JOBS_TO_DISPLAY);
	}

	// 'max files per job' data item
	public void setMaxFilesPerJob(int value) {
		// if the value has changed then flag it as updated
		if (value != getMaxFilesPerJob()) {
			setDataUpdated(DATA_MAX_FILES_PER_JOB);
		}
		setDataValue(DATA_MAX_FILES_PER_JOB, value);
	}

	public int getMaxFilesPerJob() {
		// Reads through the read-only view and returns 0 when the item is absent.
		return getData().getInt(DATA_MAX_FILES_PER_JOB, 0);
	}

	// 'restrict command access' data item
	public void setRestrictCommandAccess(String restrictCommandAccess) {
		// Throws NullPointerException on a null value.
		if (!restrictCommandAccess.equals(getRestrictCommandAccess())) {
			dataUpdates.add(DATA_RESTRICT_COMMAND_ACCESS);
		}
		data.put(DATA_RESTRICT_COMMAND_ACCESS, restrictCommandAccess);
	}

	public String getRestrictCommandAccess() {
		// A missing or null value means no restriction.
		return data.containsKey(DATA_RESTRICT_COMMAND_ACCESS)
				&& data.getString(DATA_RESTRICT_COMMAND_ACCESS) != null ? data
				.getString(DATA_RESTRICT_COMMAND_ACCESS)
				: RESTRICT_ACCESS_NONE;
	}

	public String[] getChoicesForRestrictCommandAccess() {
		return new String[] { RESTRICT_ACCESS_NONE, RESTRICT_ACCESS_CONFIG,
				RESTRICT_ACCESS_ALL };
	}

	/* ================= GETTER/SETTERS: GENERIC ================= */

	public Integer getID() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getUID() {
		return uid;
	}

	public String getClientCode() {
		return clientCode;
	}

	public void setName(String name) {
		// Name and description changes are recorded in the same update list as data items, under
		// their JSON field names. A null argument throws.
		if (!name.equals(this.name)) {
			setDataUpdated(FIELD_NAME);
		}

		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDescription(String description) {
		if (!description.equals(this.description)) {
			setDataUpdated(FIELD_DESCRIPTION);
		}

		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public long getDateCreated() {
		return dateCreated;
	}

	public long getDateLastUpdated() {
		return dateLastUpdated;
	}

	public ServiceStatus getStatus() {
		return status;
	}

	// Setter for a single parameter
	@Deprecated
	protected void setParamValue(String name, Object value) {
		params.put(name, value);
	}

	@Deprecated
	public boolean hasParam(String paramName) {
		return params.containsKey(paramName);
	}

	// Returns parameter as string value (even if is Boolean or Integer, etc) -
	// returns "" if not set
	@Deprecated
	public String getParamString(String paramName) {
		return params.getString(paramName, "");
	}

	// Returns entire (read-only) JSON object of the params
	@Deprecated
	public JSONObject getParams() {
		// The view is read-only to callers, but nested objects such as accounts may still be
		// reachable for change.
		return JSONObject.unmodifiable(params);
	}

	// Returns the number of service parameters
	public int getNumParams() {
		// The count includes the accounts parameter, so a config with no other parameters reports
		// 1.
		return params.size();
	}

	// Returns list of supported choices for a parameter
	@Deprecated
	public String[] getChoicesForParam(String paramName) {
		return new String[0]; // by default empty array (will only be implemented
								// if have multiple choice parameter)
	}

	/* ================= GETTER/SETTERS: MULTI-ACCOUNT SUPPORT ================= */

	/*
	 * Getter/setters for managing account parameters (if this is not a
	 * multi-account service then the accounts parameter will just return an
	 * empty JSON object)
	 */

	// Get a read-only version of all the accounts
	public JSONObject getAccounts() {
		return JSONObject.unmodifiable(params
				.getJSONObject(PARAM_ACCOUNTS));
	}

	// Returns true if the service currently has an account with the given
	// identifier
	public boolean hasAccount(String accountIdentifier) {
		// Lookups go to the live accounts object, not a copy.
		return params.getJSONObject(PARAM_ACCOUNTS).containsKey(
				accountIdentifier);
	}

	// Returns a specific account
	public JSONObject getAccount(String accountIdentifier) {
		return params.getJSONObject(PARAM_ACCOUNTS).getJSONObject(
				accountIdentifier);
	}

	// Adds a new account
	public void addAccount(String accountIdentifier, JSONObject account) {
		// Use this as the default account if it is the first account being
		// added
		if (getAccounts().size() == 0) {
			account.put(ACCOUNT_FLAG_IS_DEFAULT, true);
		}
		params.getJSONObject(PARAM_ACCOUNTS).put(accountIdentifier, account);
	}

	// Update an existing account (accessed via a numeric index rather than via
	// the account identifier)
	// The existing account identifiers are taken once, in order, and the
	// accounts are rebuilt in that same order, so the ordering of the
	// accounts is retained.
	// The jsonUpdatedAccount must contain a parameter with name
	// getAccountIdentifierParamName() - this will be used to update the account
	// identifier (which may have been updated as well as the account
	// parameter). To change the ACCOUNT_FLAG_IS_DEFAULT flag use
	// updateDefaultAccount instead.
	public void updateAccount(int index, JSONObject jsonUpdatedAccount) {
		// get the ordered account identifiers
		JSONObject accounts = getAccounts();
		// Account order follows getMemberNames. An out-of-range index throws
		// IndexOutOfBoundsException.
		List<String> accountIdentifiers = Arrays.asList(accounts
				.getMemberNames());

		// need to get the account identifier that was used prior to any update
		String identifierToUpdate = accountIdentifiers.get(index);
		// If the updated identifier equals another existing one, the later put overwrites it and
		// the account count drops.
		String updatedIdentifier = jsonUpdatedAccount
				.getString(getAccountIdentifierParamName());

		// create the new set of ordered account objects
		JSONObject updatedAccounts = new JSONObject();
		for (String accountIdentifier : accountIdentifiers) {
			if (accountIdentifier.equals(identifierToUpdate)) {
				// The account is rebuilt at the same position under its possibly new identifier.
				// Its default flag is whatever the caller passed in.
				updatedAccounts.put(updatedIdentifier, jsonUpdatedAccount);
			} else {
				updatedAccounts.put(accountIdentifier,
						accounts.get(accountIdentifier));
			}
		}

		// save the updated accounts
		params.put(PARAM_ACCOUNTS, updatedAccounts);
	}

	// As above but identifying the account to update by the account identifier
	// rather than the index
	public void updateAccount(String identifierToUpdate,
			JSONObject jsonUpdatedAccount) {
		// get the ordered account identifiers
		JSONObject accounts = getAccounts();
		String[] accountIdentifiers = accounts.getMemberNames();

		// create the new set of ordered account objects
		JSONObject updatedAccounts = new JSONObject();
		for (String identifier : accountIdentifiers) {
			// If no identifier matches, nothing is added and the accounts are copied unchanged.
			if (identifier.equals(identifierToUpdate)) {
				updatedAccounts.put(identifierToUpdate, jsonUpdatedAccount);
			} else {
				updatedAccounts.put(identifier, accounts.get(identifier));
			}
		}

		// save the updated accounts
		params.put(PARAM_ACCOUNTS, updatedAccounts);
	}

	// This is like a special case of updateAccount but it is updating the
	// default account. The account specified by indexOfDefault should be the
	// new default.
	public void updateDefaultAccount(int indexOfDefault) {
		// get the ordered account identifiers
		JSONObject accounts = getAccounts();
		List<String> accountIdentifiers = Arrays.asList(accounts
				.getMemberNames());

		// An index outside the account list throws IndexOutOfBoundsException.
		String identifierOfDefault = accountIdentifiers.get(indexOfDefault);

		// go through creating the new account objects
		JSONObject updatedAccounts = new JSONObject();
		for (String identifier : accountIdentifiers) {
			JSONObject updatedAccount = accounts.getJSONObject(identifier);
			// Exactly one account ends up flagged as default and all others are set to false. For
			// example, with accounts a, b, c and index 1, only b is true.
			updatedAccount.put(ACCOUNT_FLAG_IS_DEFAULT,
					identifier.equals(identifierOfDefault));
			updatedAccounts.put(identifier, updatedAccount);
		}

		// save updated accounts
		params.put(PARAM_ACCOUNTS, updatedAccounts);
	}

	// Removes an account
	public void removeAccount(String accountIdentifier) {
		params.getJSONObject(PARAM_ACCOUNTS).remove(accountIdentifier);
	}

	// Gets the name of the parameter that will be used in the account JSON
	// object to store the account identifier. When the account object is
	// being updated in updateAccount, it is this field that is used to
	// determine whether the identifier has changed.
	public abstract String getAccountIdentifierParamName();

	// This can be over-ridden to return a different account identifier to
	// "default" for a service that will be allowed to migrate to support
	// multiple accounts.
	public String getMigrationAccountIdentifier() {
		return "default";
	}

	// Call this method to extract existing account information from the params
	// and put it into the input parameter under a new account.
	public void migrateToMultipleAccounts() {
		String migrationAccountIdentifier = getMigrationAccountIdentifier();

		// Checked before any change, so an invalid identifier leaves params untouched.
		if (!migrationAccountIdentifier.matches("^[a-zA-Z0-9-]+$")) {
			throw new IllegalArgumentException(
					"The migration account identifier '"
							+ migrationAccountIdentifier
							+ "' is not valid - service account identifiers "
							+ "may only contain alphanumerics and hyphens");
		}

		// Only migrate the configuration if there are currently no accounts
		// (i.e., this is an existing single account service) - if this service
		// already supports multiple accounts then there is nothing more that
		// can be done and nothing to migrate
		if ((getAccounts().size() == 0) && (getNumParams() > 1)) {
			// put all the current params into the new account
			JSONObject migrationAccount = params;
			migrationAccount.remove(PARAM_ACCOUNTS);
			migrationAccount.put(getAccountIdentifierParamName(),
					migrationAccountIdentifier);
			migrationAccount.put(ACCOUNT_FLAG_IS_DEFAULT, true);
			migrationAccount.put(ACCOUNT_FLAG_IN_USE, true);

			// now create empty service configuration and add the migration
			// account
			params = new JSONObject();
			params.put(PARAM_ACCOUNTS, new JSONObject());
			// Because the accounts object is empty here, addAccount marks this account as default
			// again.
			addAccount(migrationAccountIdentifier, migrationAccount);
		}
	}

	/* ================= GETTERS/SETTERS: DATA ================= */

	// Setters for service's config data (these are results that are determined
	// by external factors and user has no control over)
	protected void setDataValue(String name, Object value) {
		data.put(name, value);
	}

	protected void removeDataValue(String name) {
		data.remove(name);
	}

	public boolean hasData(String dataName) {
		return data.containsKey(dataName);
	}

	// Returns read-only data JSON object
	public JSONObject getData() {
		return JSONObject.unmodifiable(data);
	}

	/* ================= GETTERS: MISC ================= */

	public String getJobDataTemplate() {
		return jobDataTemplate;
	}

	public ServiceLog getServiceLog() {
		return serviceLog;
	}

	// This should return true if the service supports submission of job batches
	// of more than one job at a time
	public boolean supportsBulkJobs() {
		return false;
	}

	// Puts all of the clips into a single batch
	@Deprecated
	public Map<String, Map<Integer, ServiceClip>> splitClipsForBulkJobs(
			Map<Integer, ServiceClip> jobClips) {
		Map<String, Map<Integer, ServiceClip>> jobBatches = new HashMap<String, Map<Integer, ServiceClip>>();
		jobBatches.put("all clips", jobClips);
		return jobBatches;
	}

	/* ================= INPUT/OUTPUT ================= */

	// Service parameters as JSON
	public JSONObject getJSON() {
		JSONObject jsonService = new JSONObject();
		if (id != null) {
			jsonService.put(FIELD_ID, id);
		}
		jsonService.put(FIELD_UID, uid);
		jsonService.put(FIELD_TYPE, type);
		jsonService.put(FIELD_NAME, name);
		jsonService.put(FIELD_DESCRIPTION, description);
		// Puts the live params and data objects, not copies, so changes to the returned JSON reach
		// this config.
		jsonService.put(FIELD_PARAMS, params);

		jsonService.put(FIELD_STATUS_CODE, status.getCode());
		jsonService.put(FIELD_STATUS, status.getName());
		jsonService.put(FIELD_STATUS_DETAILS, status.getDetails());
		jsonService.put(FIELD_STATUS_DATA, status.getData());

		jsonService.put(FIELD_DATA, data);
		jsonService.put(FIELD_JOB_DATA_DESC, jobDataTemplate);

		return jsonService;
	}

	// Service parameters as JSON, but with the parameters encrypted (these need
	// to be decrypted before the ServiceConfig object can be used in the other
	// retieval methods)
	public JSONObject getJSONWithEncryptedParams() {
		JSONObject jsonService = getJSON();
		// Only the returned JSON is encrypted. This config keeps its plain params.
		jsonService.put(FIELD_PARAMS, getEncryptedParams(params));
		return jsonService;
	}

	// Get service parameters in HTML format
	@Deprecated
	public String getHTML(boolean serviceIsConfigured) {
		return getHTML();
	}

	// Get service parameters in HTML format
	public String getHTML() {
		StringBuilder html = new StringBuilder();
		html.append("<table>");
		html.append("<tr>").append("<td>UID: </td>").append("<td>")
				.append(StringEscapeUtils.escapeHtml4(getUID())).append("</td></tr>");
		html.append("<tr>").append("<td>Name: </td>").append("<td>")
				.append(StringEscapeUtils.escapeHtml4(getName())).append("</td></tr>");
		html.append("<tr>").append("<td>Description: </td>").append("<td>")
				.append(StringEscapeUtils.escapeHtml4(getDescription())).append("</td></tr>");
		html.append("</table>");

		return html.toString();
	}

	// Get summary of the service and its status in HTML format
	public String getSummaryHTML() {

		// limit length of summary
		String statusSummary = getStatus().getSummary();
		// Anything over 120 characters is cut to 120 including the trailing ellipsis from
		// abbreviate. A null summary throws here.
		if (statusSummary.length() > 120)
			statusSummary = StringUtils.abbreviate(getStatus().getSummary(),
					120);

		String html = "<table>" + "<tr>" + "<td>Service: </td>" + "<td>"
				+ StringEscapeUtils.escapeHtml4(getName()) + " - "
				+ StringEscapeUtils.escapeHtml4(getUID()) + "</td>" + "</tr>" + "<tr>"
				+ "<td>Status: </td>" + "<td>"
				+ StringEscapeUtils.escapeHtml4(statusSummary) + "</td>"
				+ "</tr>" + "</table>";
		return html;
	}

	/* ================= SERVICE LOG ================= */

	public boolean getDebug() {
		return serviceLog.getDebug();
	}

	public void debug(String message) {
		serviceLog.debug(message);
	}

	public void debug(String className, String methodName, String message) {
		serviceLog.debug(className, methodName, message);
	}

	public void info(String message) {
		serviceLog.info(message);
	}

	/* ================= JOB DATA ================= */

	// getJobData() should not be called - instead need to get job data from the
	// JobConfig
	@Deprecated
	public JSONObject getJobData(String jobType) {
		return new JSONObject();
	}

	/* ================= OTHER ================= */

	// Encrypts all of the parameters that the service has listed as requiring
	// encryption
	public void encryptParams() {
		// Calling this twice encrypts already-encrypted values again.
		params = getEncryptedParams(params);
	}

	public JSONObject getEncryptedParams() {
		return getEncryptedParams(params);
	}

	public JSONObject getEncryptedParams(JSONObject paramsToEncrypt) {
		// get the names of the parameters to encrypt
		List<String> paramNamesToEncrypt = getEncryptedParamNames();

		// If no parameters to encrypt then just return the same object
		if (paramNamesToEncrypt.size() == 0) {
			// With nothing to encrypt, the same object comes back, not a copy.
			return paramsToEncrypt;
		}

		// Create new JSON object for the encrypted parameters
		JSONObject encryptedParams = new JSONObject();

		// go through all of the parameters, and add encrypted/unencrypted
		// versions depending on whether not it has an encrypted name
		for (String paramName : paramsToEncrypt.getMemberNames()) {
			if (paramNamesToEncrypt.contains(paramName)) {
				// Each value is read as a string and encrypted with its own parameter name passed
				// as the second argument.
				Object encryptedParam = Encryption.simpleEncrypt(
						paramsToEncrypt.getString(paramName), paramName);
				encryptedParams.put(paramName, encryptedParam);
			} else {
				encryptedParams.put(paramName, paramsToEncrypt.get(paramName));
			}
		}

		// If it is a multi-account service then need to go through the accounts
		// and encrypt the parameters of each one
		if (paramsToEncrypt.containsKey(PARAM_ACCOUNTS)) {
			JSONObject accounts = paramsToEncrypt.getJSONObject(PARAM_ACCOUNTS);
			JSONObject encryptedAccounts = new JSONObject();
			for (String accountIdentifier : accounts.getMemberNames()) {
				encryptedAccounts.put(accountIdentifier,
						getEncryptedParams(accounts
								.getJSONObject(accountIdentifier)));
			}
			encryptedParams.put(PARAM_ACCOUNTS, encryptedAccounts);
		}

		return encryptedParams;
	}

	public void decryptParams() {
		params = getDecryptedParams(params);
	}

	// Takes an input parameter object containing a mixture of encrypted and
	// unencrypted parameters (depending on whether the value tried for each is
	// encrypted or not), and returns a new parameter object in which all of the
	// parameters are decrypted
	public JSONObject getDecryptedParams(JSONObject paramsToDecrypt) {
		// get the names of the parameters to decrypt
		List<String> paramNamesToDecrypt = getEncryptedParamNames();

		// If no parameters to decrypt then just return the same object
		if (paramNamesToDecrypt.size() == 0) {
			return paramsToDecrypt;
		}

		// Create new JSON object for the decrypted parameters
		JSONObject decryptedParams = new JSONObject();

		// go through all of the parameters, and add decrypted/unencrypted
		// values depending on whether each one has an encrypted name
		for (String paramName : paramsToDecrypt.getMemberNames()) {
			Object decryptedParam = paramsToDecrypt.get(paramName);
			if (paramNamesToDecrypt.contains(paramName)) {
				try {
					// An IllegalArgumentException from decryption is taken as a value stored
					// unencrypted, and it is kept as is.
					decryptedParam = Encryption.simpleDecrypt(paramsToDecrypt
							.getString(paramName));
				} catch (IllegalArgumentException ex) {
					info("Found '"
							+ paramName
							+ "' unencrypted. It will be encrypted the next time the service details are reloaded.");
				}
			}

			decryptedParams.put(paramName, decryptedParam);
		}

		// If it is a multi-account service then need to go through the accounts
		// and decrypt the parameters of each one
		if (paramsToDecrypt.containsKey(PARAM_ACCOUNTS)) {
			JSONObject accounts = paramsToDecrypt.getJSONObject(PARAM_ACCOUNTS);
			JSONObject decryptedAccounts = new JSONObject();
			for (String accountIdentifier : accounts.getMemberNames()) {
				decryptedAccounts.put(accountIdentifier,
						getDecryptedParams(accounts
								.getJSONObject(accountIdentifier)));
			}
			decryptedParams.put(PARAM_ACCOUNTS, decryptedAccounts);
		}

		return decryptedParams;
	}

	/*
	 * Should be implemented by the derived class to return the names of
	 * parameters that need encrypting
	 */
	protected List<String> getEncryptedParamNames() {
		// By default no parameters are encrypted, so the encrypt and decrypt methods return their
		// input unchanged.
		return Arrays.asList(new String[] {});
	}
}
