/*
 * Supplies the BackBlaze-specific parts of the generic manage-service command: the accounts table
 * headings and rows, the account details form, form updates for the chosen account, the account
 * check and the multiple-accounts switch. The form in createAccountsPanel and the updates in
 * selectAccount use the same parameter keys. A field added to one must also be added to the other,
 * or it will not be filled when an account is selected. Accounts are handled as BackBlazeAccount,
 * either by cast or by wrapping the stored account.
 */
package telvabex.plugins.archive.plugin.backblaze;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.backblaze.BackBlazeAccount;
import telvabex.plugins.archive.backblaze.BackBlazeArchiver;
import telvabex.plugins.archive.plugin.ManageServiceCommand;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceManager;

/**
 * Command to manage the BackBlaze archive service.
 * 
 * Required for the different accounts panel and data in archiving events. 
 *
 */
public class BackBlazeManageServiceCommand extends ManageServiceCommand {

    BackBlazeManageServiceCommand(ServiceManager archiveServiceManager, String commandName) {
	super(archiveServiceManager, commandName);
    }

    @Override
    protected String[] getAccountsTableHeadings() {
	return new String[] { "Identifier", "Application Key ID", "Default" };
    }

    @Override
    protected ArgumentFormItem createAccountsPanel(ArchiveServiceConfig serviceConfig) {
	// A fresh account from the config supplies the initial field values, so the blank form shows
	// its defaults, including the concurrent request count turned into text.
	BackBlazeAccount defaultAccount = (BackBlazeAccount) serviceConfig.createAccount();

	// Account details Tab

	List<ArgumentFormItem> accountDetailTab = new ArrayList<ArgumentFormItem>();

	final String spaces = "                                                                                                                                                                                                        ";
	// The first message label starts as a run of spaces, and selectAccount later sets it to an
	// empty string.
	accountDetailTab.add(new ArgumentFormItem(FORM_ACCOUNT_MESSAGE_1, spaces, ArgumentForm.TYPE_LABEL, "", ""));
	// account identifier
	accountDetailTab.add(new ArgumentFormItem(BackBlazeAccount.PARAM_ACCOUNT_IDENTIFIER, "Account Identifier *", ArgumentForm.TYPE_TEXT, "", defaultAccount.identifier));
	// account id
	accountDetailTab.add(new ArgumentFormItem(BackBlazeAccount.PARAM_ACCOUNT_ID, "Application Key ID *", ArgumentForm.TYPE_TEXT, "", defaultAccount.accountId));
	// application key
	accountDetailTab.add(new ArgumentFormItem(BackBlazeAccount.PARAM_APPLICATION_KEY, "Application Key *", ArgumentForm.TYPE_PASSWORD, "", defaultAccount.applicationKey));
	// default bucket
	accountDetailTab.add(new ArgumentFormItem(BackBlazeAccount.PARAM_BUCKET_NAME, "Default Bucket Name *", ArgumentForm.TYPE_TEXT, "", defaultAccount.defaultBucketName));
	// request count
	accountDetailTab.add(new ArgumentFormItem(BackBlazeAccount.DATA_CONCURRENT_REQUEST_COUNT, "Concurrent request count", ArgumentForm.TYPE_TEXT, "", "" + defaultAccount.concurrentRequestCount));

	// Account panel
	ArgumentFormItem accountPanelTabs[] = new ArgumentFormItem[1];
	// All fields sit in one "Details" tab, which is the only tab of the account panel.
	accountPanelTabs[0] = new ArgumentFormItem("accountDetailsTab", "Details", ArgumentForm.TYPE_TAB, "", accountDetailTab.toArray(new ArgumentFormItem[] {}));

	return new ArgumentFormItem("accountPanel", ArgumentForm.TYPE_PANEL, accountPanelTabs);
    }

    @Override
    protected String[][] generateAccountTableData(ArchiveServiceConfig archiveServiceConfig) {

	ArrayList<String[]> accountTableData = new ArrayList<String[]>();
	// Produces one row per member name, in the order getMemberNames returns them; a config with no
	// accounts yields a zero-row array.
	for (String accountIdentifier : archiveServiceConfig.getAccounts().getMemberNames()) {
	    BackBlazeAccount account = new BackBlazeAccount(archiveServiceConfig.getAccount(accountIdentifier));
	    String defaultAccount = "";
	    // The default column holds "*" only for the default account, e.g. rows {"main", keyId,
	    // "*"} and {"backup", keyId, ""}.
	    if (account.isDefault()) {
		defaultAccount = "*";
	    }
	    accountTableData.add(new String[] { accountIdentifier, account.accountId, defaultAccount });

	}
	return accountTableData.toArray(new String[accountTableData.size()][3]);
    }

    @Override
    protected List<ArgumentFormItemUpdate> selectAccount(ArchiveServiceConfig serviceConfig) {
	List<ArgumentFormItemUpdate> formUpdates = new ArrayList<ArgumentFormItemUpdate>();
	Optional<ArchiveAccount> selectedAccount = getSelectedAccount(serviceConfig);
	// With nothing selected, a new BackBlazeAccount supplies the values, so the fields reset to
	// its defaults; both message labels are blanked in either case.
	BackBlazeAccount account = (BackBlazeAccount) selectedAccount.orElse(new BackBlazeAccount());
	formUpdates.add(new ArgumentFormItemUpdate(BackBlazeAccount.PARAM_ACCOUNT_IDENTIFIER, account.identifier));
	formUpdates.add(new ArgumentFormItemUpdate(BackBlazeAccount.PARAM_ACCOUNT_ID, account.accountId));
	formUpdates.add(new ArgumentFormItemUpdate(BackBlazeAccount.PARAM_APPLICATION_KEY, account.applicationKey));
	formUpdates.add(new ArgumentFormItemUpdate(BackBlazeAccount.PARAM_BUCKET_NAME, account.defaultBucketName));
	formUpdates.add(new ArgumentFormItemUpdate(BackBlazeAccount.DATA_CONCURRENT_REQUEST_COUNT, account.concurrentRequestCount + ""));
	formUpdates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_MESSAGE_1, ""));
	formUpdates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_MESSAGE_2, ""));
	return formUpdates;
    }

    @Override
    protected String verifyAndConfigureAccount(ArchiveAccount account) {
	BackBlazeAccount backBlazeAccount = (BackBlazeAccount) account;
	try {
	    // An empty return value reports success; otherwise the message of the ServiceException
	    // raised by the bucket check is returned.
	    BackBlazeArchiver.checkBucket(backBlazeAccount);
	} catch (ServiceException ex) {
	    return ex.getMessage();
	}
	return "";
    }

    @Override
    protected boolean isMultipleAccountsEnabled() {
	// Enabled only when the property equals "yes" exactly; unset, or any other value such as
	// "true", keeps single-account mode.
	return System.getProperty("catdv.backblaze_archive.enable_multiple_accounts_macgd") != null
		&& System.getProperty("catdv.backblaze_archive.enable_multiple_accounts_macgd").equals("yes");
    }
}
