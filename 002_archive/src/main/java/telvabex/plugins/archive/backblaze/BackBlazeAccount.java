/*
 * Holds one BackBlaze account's settings and moves them between a JSON record, submitted command
 * parameters, system properties and HTML table rows. The JSON constructor and getAsJSONObject use
 * the same keys, so a stored account reads back with the same values. updateFromCommandParams
 * overwrites the fields from a form, after which isMissingMandatoryValue tells whether any
 * required string is still blank. updateArchiveParameters passes the identifier and default bucket
 * on to a BackBlazeParameters instance.
 */
package telvabex.plugins.archive.backblaze;

import java.util.Map;

import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

/*
 * Class to store BackBlaze account details
 */
public class BackBlazeAccount implements ArchiveAccount {
    public static final String PARAM_ACCOUNT_IDENTIFIER = "backblaze.account_identifier";
    public static final String PARAM_ACCOUNT_ID = "backblaze.account_id";
    public static final String PARAM_BUCKET_NAME = "backblaze.bucket_name";
    public static final String PARAM_APPLICATION_KEY = "backblaze.application_key";

    public static final String DATA_CONCURRENT_REQUEST_COUNT = "backblaze.concurrent_request_count";

    public String identifier = "";       // account identifier to use in service paths
    public String accountId = "";        // BackBlaze application key ID
    public String defaultBucketName = "";   // default bucket name
    public String applicationKey = "";   // BackBlaze application key
    /**
     * Stays 10 only for accounts built by the no-argument constructor; the JSON constructor and
     * updateFromCommandParams fall back to 1 when no count is given.
     */
    public int concurrentRequestCount = 10; // number of concurrent requests
    boolean isDefault = false;           // whether this is the default account
    public boolean inUse = false;        // whether this account is in use

    public BackBlazeAccount() {
    }

    public BackBlazeAccount(JSONObject jsonAccount) {
        identifier = jsonAccount.getString(PARAM_ACCOUNT_IDENTIFIER, "");

        accountId = jsonAccount.getString(PARAM_ACCOUNT_ID, "");
        defaultBucketName = jsonAccount.getString(PARAM_BUCKET_NAME, "");
        applicationKey = jsonAccount.getString(PARAM_APPLICATION_KEY, "");
        concurrentRequestCount = jsonAccount.getInt(DATA_CONCURRENT_REQUEST_COUNT, 1);

        // The flag keys are not declared here; they come from the ArchiveAccount supertype.
        isDefault = jsonAccount.getBoolean(DATA_FLAG_IS_DEFAULT, false);
        inUse = jsonAccount.getBoolean(DATA_FLAG_IN_USE, false);
    }

    public void updateFromCommandParams(Map<String, String> params) {
        // Once an account is in use, its identifier is kept, so parameters that already name it
        // still find it; while unused, a missing key blanks the identifier.
        if (!inUse)
            identifier = params.getOrDefault(PARAM_ACCOUNT_IDENTIFIER, "");

        // A missing key gives an empty value, which isMissingMandatoryValue reports.
        accountId = params.getOrDefault(PARAM_ACCOUNT_ID, "");
        applicationKey = params.getOrDefault(PARAM_APPLICATION_KEY, "");
        defaultBucketName = params.getOrDefault(PARAM_BUCKET_NAME, "");
        // The count is parsed by the utility with 1 passed as the fallback, unlike the string
        // fields, which fall back to empty.
        concurrentRequestCount = Util.getValueAsInt(params.get(DATA_CONCURRENT_REQUEST_COUNT), 1);
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isInUse() {
        return inUse;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isMissingMandatoryValue() {
        // The concurrent request count and the two flags are not checked here, only the four
        // strings.
        return identifier.isEmpty() || accountId.isEmpty() || applicationKey.isEmpty() || defaultBucketName.isEmpty();
    }

    public JSONObject getAsJSONObject() {
        JSONObject jsonAccount = new JSONObject();

        jsonAccount.put(PARAM_ACCOUNT_IDENTIFIER, identifier);

        jsonAccount.put(PARAM_ACCOUNT_ID, accountId);
        jsonAccount.put(PARAM_BUCKET_NAME, defaultBucketName);
        jsonAccount.put(PARAM_APPLICATION_KEY, applicationKey);
        jsonAccount.put(DATA_CONCURRENT_REQUEST_COUNT, concurrentRequestCount);

        jsonAccount.put(DATA_FLAG_IS_DEFAULT, isDefault);
        jsonAccount.put(DATA_FLAG_IN_USE, inUse);

        return jsonAccount;
    }

    /**
     * Returns bare table rows with no enclosing table element, so the caller must supply it; the
     * application key and request count are not shown.
     */
    public String getHTML() {
        StringBuilder html = new StringBuilder();

        html.append("<tr>");
        html.append("<td>Account Details: </td>");
        html.append("</tr>");

        html.append("<tr>")
            .append("<td>Account Identifier: </td><td>").append(identifier).append("</td>")
            .append("</tr>");

        html.append("<tr>")
            .append("<td>Application Key ID: </td><td>").append(accountId).append("</td>")
            .append("</tr>");

        html.append("<tr>")
            .append("<td>Default Bucket Name: </td><td>").append(defaultBucketName).append("</td>")
            .append("</tr>");

        return html.toString();
    }

    /*
     * Migrate options from system properties
     */
    void migrateDataFromSystemProperties() {
        final String PROPERTY_CONCURRENT_REQUEST_COUNT = "catdv.backblaze_archive.concurrent_request_count";

        // An unset property leaves the current count untouched, while a set but non-numeric value
        // such as "abc" resets it to 10.
        if (System.getProperty(PROPERTY_CONCURRENT_REQUEST_COUNT) != null) {
            try {
                concurrentRequestCount = Integer.parseInt(System.getProperty(PROPERTY_CONCURRENT_REQUEST_COUNT));
            }
            catch (NumberFormatException ex) {
                concurrentRequestCount = 10;
            }
        }
    }

    /*
     * Update the supplied ArchiveParameters with account details
     */
    public void updateArchiveParameters(ArchiveParameters params) {
        // Throws ClassCastException if given any other ArchiveParameters type.
        BackBlazeParameters parameters = (BackBlazeParameters)params;

        parameters.setAccountIdentifier(identifier);
        // An empty default bucket leaves whatever bucket the parameters already hold.
        if (!defaultBucketName.isEmpty())
            parameters.setBucketName(defaultBucketName);
    }

    public static BackBlazeAccount createFromSystemProperties(String accountIdentifier) {
        BackBlazeAccount account = new BackBlazeAccount();
        account.identifier = accountIdentifier;

        // An unset property leaves its value empty.
        account.accountId = System.getProperty("backblaze.account_id." + accountIdentifier, "");
        account.applicationKey = System.getProperty("backblaze.application_key." + accountIdentifier, "");

        final String containerProperty = "backblaze.bucket_name." + accountIdentifier;
        // When the property is unset, the bucket stays at its empty initial value, and the request
        // count keeps its default of 10 because no property is read for it.
        if (System.getProperty(containerProperty) != null)
            account.defaultBucketName = System.getProperty(containerProperty);

        return account;
    }
}
