package telvabex.plugins.archive.backblaze;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceConfigFactory;
import telvabex.plugins.service.ServicePath;
import telvabex.plugins.service.ServiceStatus;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/*
 * Class for configuring the BackBlaze Archive cloud service.
 */
public class BackBlazeArchiveServiceConfig extends ArchiveServiceConfig {

    private static final String PROPERTY_MIGRATION_ACCOUNT_IDENTIFIER = "catdv.backblaze_archive.migration_account_identifier";

    // Our standard service type and name.
    public static final String SERVICE_TYPE = "BackBlaze";  // used by factories and any other internal use e.g. display name
    /**
     * Same text as SERVICE_TYPE; the two are separate constants.
     */
    public static final String NAME = "BackBlaze";                // display name

    public static final String DESCRIPTION = "Archive to and restore from BackBlaze B2 cloud storage";

    // The client code to use for Jobs.
    public static final String CLIENT_CODE = "ARCBB";

    /**
     * Placeholder expanded into job data; the braces syntax must match the template expander.
     */
    public static final String JOB_DATA_DESC = "${purgeInfo}";


    /*
     * Lock object for serialising operations.
     */
    private static final Object LOCK = new Object();


    /*
     * Service Config factory - supports factory patterns and allows common service stuff can be done generally
     */
    public static class BackBlazeArchiveServiceConfigFactory implements ServiceConfigFactory {
        @Override
        public ServiceConfig createServiceConfig (String uid) {
            // Registered under SERVICE_TYPE in the service's static initialiser.
            return new BackBlazeArchiveServiceConfig(uid);
        }

        @Override
        public ServiceConfig createServiceConfig (JSONObject jsonService) {
            return new BackBlazeArchiveServiceConfig(jsonService);
        }

        @Override
        public ServiceConfig createServiceConfig (
                Integer id,
                String uid,
                String type,
                String name,
                String description,
                long dateCreated,
                long dateLastUpdated,
                ServiceStatus status,
                JSONObject params,
                JSONObject data,
                String jobDataTemplate)
        {
            return new BackBlazeArchiveServiceConfig(id, uid, type, name, description, dateCreated, dateLastUpdated, status, params, data, jobDataTemplate);
        }

    }

    /*
     * Create a new config object for the specified uid.
     */
    public BackBlazeArchiveServiceConfig(String uid) {
        super(
                null,   // ID
                uid,    // UID of service
                CLIENT_CODE,
                SERVICE_TYPE,
                NAME,
                DESCRIPTION,
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                new ServiceStatus(ServiceStatus.CODE_CONFIGURED, ServiceStatus.NAME_CONFIGURED),
                new JSONObject(),   // params
                new JSONObject(),   // data
                JOB_DATA_DESC);
    }

    /*
     * Create a config object with the supplied params - used when loading config from disk.
     */
    public BackBlazeArchiveServiceConfig(
            Integer id,
            String uid,
            String type,
            String name,
            String description,
            long dateCreated,
            long dateLastUpdated,
            ServiceStatus status,
            JSONObject params,
            JSONObject data,
            String jobDataDesc)
    {
        super(id, uid, CLIENT_CODE, type, name, description, dateCreated, dateLastUpdated, status, params, data, jobDataDesc);
    }


    /*
     * Create a config object for the specified uid containing the provided config as params - used
     * when received new config from client.
     */
    public BackBlazeArchiveServiceConfig(String uid, JSONObject params) {
        super(
                null,   // ID
                uid,    // UID of service
                CLIENT_CODE,
                SERVICE_TYPE,
                NAME,
                DESCRIPTION,
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                new ServiceStatus(ServiceStatus.CODE_CONFIGURED, ServiceStatus.NAME_CONFIGURED),
                params, // params - set in super class
                new JSONObject(),   // data
                JOB_DATA_DESC);
    }


    /**
     * Create our config object using the supplied JSONObject.
     * @param jsonService
     * the JSONObject for the object to initialise this field with
     */
    public BackBlazeArchiveServiceConfig(JSONObject jsonService) {
        super(jsonService, CLIENT_CODE);
    }

    public JSONObject getAllArchiveOverrides () {
        JSONObject overridableConfigParams = new JSONObject();
        // Keys are parameter names; values are display labels for the override choices.
        overridableConfigParams.put(BackBlazeAccount.PARAM_ACCOUNT_IDENTIFIER, "Account ID");
        overridableConfigParams.put(BackBlazeAccount.PARAM_BUCKET_NAME, "Bucket name");
        overridableConfigParams.put(OVERRIDE_PARAM_ARCHIVE_LOCATION, "Location");

        return overridableConfigParams;
    }

    public JSONObject getAllRestoreOverrides () {
        JSONObject overridableConfigParams = new JSONObject();
        overridableConfigParams.put(BackBlazeAccount.PARAM_ACCOUNT_IDENTIFIER, "Account ID");
        overridableConfigParams.put(OVERRIDE_PARAM_RESTORE_LOCATION, "Location");

        return overridableConfigParams;
    }

    @Override
    protected void initialiseDefaultData () {
        super.initialiseDefaultData();

        // The following config values may or may not be present/valid in the config (depending
        // on the migration case); we add them as defaults here

        if (!hasData(DATA_LOCATION_MAPPING))
            setLocationMapping(LOCATION_MAPPING_MIRROR);

        // Only the bucket name is overridable on archive by default; the account identifier is
        // offered through getAllArchiveOverrides but not added here.
        if (!hasData(DATA_ARCHIVE_OVERRIDES)) {
            setArchiveOverrides(new JSONObject());
            addArchiveOverride(BackBlazeAccount.PARAM_BUCKET_NAME, "Bucket name");
        }

        if (!hasData(DATA_RESTORE_OVERRIDES))
            setRestoreOverrides(new JSONObject());
    }

    public String getType() {
        return SERVICE_TYPE;
    }


    @Override
    public ArchiveParameters createServiceMediaParameters(String mediaPath, Map<String, String> paramsIn) {
        BackBlazeParameters parameters = new BackBlazeParameters(SERVICE_TYPE, paramsIn);

        // Migrate to default account identifier and service name if necessary
        final Optional<String> migrationAccountIdentifier = getDefaultAccountIdentifier();
        if (parameters.getAccountIdentifier().isEmpty() && migrationAccountIdentifier.isPresent())
            parameters.setAccountIdentifier(migrationAccountIdentifier.get());
        // Older parameters with no service name are given the type name.
        if (parameters.getServiceName().isEmpty())
            parameters.setServiceName(SERVICE_TYPE);

        return parameters;
    }


    @Override
    public ArchiveParameters createArchiveParameters(ServicePath servicePath) {
        BackBlazeParameters parameters = new BackBlazeParameters(SERVICE_TYPE);
        parameters.setServiceName(getName());

        // Get an account - attempt to find one referenced in path, if one is provided
        // if we can't find it get the default
        Optional<ArchiveAccount> account = Optional.empty();
        // An account named in the path wins; an unknown name falls back to the default account,
        // not to an error.
        if (servicePath != null && servicePath.accountIdentifier != null) {
            JSONObject jsonAccount = getAccount(servicePath.accountIdentifier);
            account = (jsonAccount != null) ? Optional.of(createAccount(jsonAccount)) : Optional.empty();
        }
        if (!account.isPresent()) {
            account = getDefaultAccount();
        }

        if (account.isPresent()) {
            BackBlazeAccount backBlazeAccount = (BackBlazeAccount) account.get();
            backBlazeAccount.updateArchiveParameters(parameters);

            /* Mark the account as used if it hasn't been already */
            if (!backBlazeAccount.inUse) {
                backBlazeAccount.inUse = true;
                updateAccount(backBlazeAccount.identifier, backBlazeAccount.getAsJSONObject());
            }
        }

        // set the bucket they provided if they did
        if (servicePath != null && servicePath.containerName != null)
            parameters.setBucketName(servicePath.containerName);

        return parameters;
    }


    @Override
    public void applyOverrides(ArchiveParameters parameters, JSONObject overrides) {
        // Override account information if newly specified, then the bucket name
        if (overrides.containsKey(BackBlazeAccount.PARAM_ACCOUNT_IDENTIFIER)) {
            // Blank or whitespace-only overrides are ignored and keep the current account.
            if (!overrides.getString(BackBlazeAccount.PARAM_ACCOUNT_IDENTIFIER).trim().isEmpty()) {
                //
                // account identifier being overridden (and specified) so fetch it
                // and set the account params accordingly
                //
                final String accountIdentifier = overrides.getString(BackBlazeAccount.PARAM_ACCOUNT_IDENTIFIER).trim();
                JSONObject jsonAccount = getAccount(accountIdentifier);
                // An unknown account, or the one already set, changes nothing; this also avoids
                // rewriting the stored account.
                if (jsonAccount != null && !accountIdentifier.equals(parameters.getAccountIdentifier())) {
                    BackBlazeAccount backBlazeAccount = new BackBlazeAccount(jsonAccount);
                    backBlazeAccount.updateArchiveParameters(parameters);

                    /* Mark the account as used if it hasn't been already */
                    if (!backBlazeAccount.inUse) {
                        backBlazeAccount.inUse = true;
                        updateAccount(backBlazeAccount.identifier, backBlazeAccount.getAsJSONObject());
                    }
                }
            }
        }

        if (overrides.containsKey(BackBlazeAccount.PARAM_BUCKET_NAME)) {
            // A blank bucket name changes nothing; any other is stored trimmed.
            if (!overrides.getString(BackBlazeAccount.PARAM_BUCKET_NAME).trim().isEmpty()) {
                ((BackBlazeParameters)parameters).setBucketName(overrides.getString(BackBlazeAccount.PARAM_BUCKET_NAME).trim());
            }
        }
    }


    public Object getServiceLockObject() {
        // Static, so every instance of this service shares one lock.
        return LOCK;
    }


    public String[] getChoicesForOverride(String paramName) {
        if (paramName.equals(BackBlazeAccount.PARAM_ACCOUNT_IDENTIFIER))
            return getAccounts().getMemberNames();

        // all others return null, indicating no select list
        return null;
    }

    public List<String> getEncryptedParamNames () {
        // Only the application key is stored encrypted.
        return Collections.singletonList(BackBlazeAccount.PARAM_APPLICATION_KEY);
    }

    public String getAccountIdentifierParamName () {
        return BackBlazeAccount.PARAM_ACCOUNT_IDENTIFIER;
    }


    public String getMigrationAccountIdentifier() {
        // Uses "default" when the property is unset.
        return System.getProperty(PROPERTY_MIGRATION_ACCOUNT_IDENTIFIER) != null ? System.getProperty(PROPERTY_MIGRATION_ACCOUNT_IDENTIFIER) : "default";
    }

    @Override
    public void migrateToMultipleAccounts() {
        super.migrateToMultipleAccounts();

        Optional<String> migrationAccountIdentifier = getFirstAccountIdentifier();
        if (migrationAccountIdentifier.isPresent()) {
            //
            // override the defaults with the values from system properties
            //
            JSONObject migrationAccount = getAccount(migrationAccountIdentifier.get());
            // Only accounts with no stored count take it from system properties, and it is
            // stored in the migrated account.
            if (!migrationAccount.containsKey(BackBlazeAccount.DATA_CONCURRENT_REQUEST_COUNT)) {
                BackBlazeAccount defaultAccount = new BackBlazeAccount(migrationAccount);
                defaultAccount.migrateDataFromSystemProperties();
                migrationAccount.put(BackBlazeAccount.DATA_CONCURRENT_REQUEST_COUNT, defaultAccount.concurrentRequestCount);
            }
        }

        // Also migrate the service mode
        final String PROPERTY_SERVICE_MODE = "catdv.backblaze_archive.service_mode";
        // Any value other than "Standalone" selects in-server mode.
        if (System.getProperty(PROPERTY_SERVICE_MODE) != null)
            setServiceMode(System.getProperty(PROPERTY_SERVICE_MODE).equals("Standalone") ? SERVICE_MODE_STANDALONE : SERVICE_MODE_IN_SERVER);
    }

    @Override
    public ArchiveAccount createAccount() {
        return new BackBlazeAccount();
    }

    @Override
    public ArchiveAccount createAccount(JSONObject jsonAccount) {
        return new BackBlazeAccount(jsonAccount);
    }
}
