package telvabex.plugins.archive.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telvabex.catdv.plugin.AbstractCommand3;
import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.ServiceState;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

/**
 * Provides a panel to allow viewing and editing of archive service data.
 */
public abstract class ManageServiceCommand extends AbstractCommand3 {

	static final String MSG_DEFAULT_ACCOUNT_UPDATED = "Default account updated. There may be a delay before changes take effect.";
	static final String MSG_SERVICE_UPDATED = "Service details updated. There may be a delay before changes take effect.";
	static final String MSG_SHUTDOWN_FAILED = "Service mode now standalone - FAILED to shutdown in-server service";
	static final String MSG_STARTUP_FAILED = "Service mode now in-server - FAILED to start in-server service";
	static final String MSG_CHANGE_RESTRICT_COMMAND = "Change to restrict command access will take effect on server restart.";
	static final String MSG_CHANGE_SERVICE_NAME = "Change to service name in plugin menu will take effect on server restart.\n"
			+ "WARNING: Service name will not be updated in panel and field names.\n" + "         These need to be updated manually.";
	
	static final String ALERT_UNLOCK_ACCOUNT = "<html><head></head><body>This account has been used for archive - 'Unlock' for Update / Delete. <br/><br/>"
			+ "(This is to prevent accidental update or delete of accounts which are in use)</body></html>"; 

	public static final String ERR_NO_ACCOUNT_SELECTED = "No account selected";
	public static final String ERR_ACCOUNT_IDENTIFIER_EXISTS = "Account identifier already exists";
	public static final String ERR_ACCOUNT_IDENTIFIER_FIXED = "Account identifier on account in use cannot be changed";
	public static final String ERR_ACCOUNT_IDENTIFIER_INVALID = "Account identifier may contain only alphanumerics and hyphens";
	public static final String ERR_MULTIPLE_ACCOUNTS_DISABLED = "This plugin is not licensed for multiple accounts.";

	// Common UI Elements on accounts tab
	private static final String FORM_ACCOUNT_TABLE = "accountTable";
	private static final String FORM_ACCOUNT_BUTTONS = "accountButtons";
	private static final String FORM_BUTTON_CLEAR = "Clear";
	private static final String FORM_BUTTON_ADD = "Add";
	private static final String FORM_BUTTON_UNLOCK = "Unlock";
	private static final String FORM_BUTTON_UPDATE = "Update";
	private static final String FORM_BUTTON_DELETE= "Delete";
	private static final String FORM_BUTTON_SET_DEFAULT = "Set Default";
	private static final String FORM_ACCOUNT_UPDATE_CONFIRMATION = "updateConfirmation";
	private static final String FORM_ACCOUNT_UPDATE_CONFIRM = "Update Account";
	private static final String FORM_ACCOUNT_UPDATE_CANCEL = "Cancel";
	private static final String FORM_ACCOUNT_DELETE_CONFIRMATION = "deleteConfirmation";
	private static final String FORM_ACCOUNT_DELETE_CONFIRM = "Delete Account";
	private static final String FORM_ACCOUNT_DELETE_CANCEL = "Cancel";
	protected static final String FORM_ACCOUNT_MESSAGE_1 = "accountMessage1";
	protected static final String FORM_ACCOUNT_MESSAGE_2 = "accountMessage2";

	private static final String ACTION_ADD = "add";
	private static final String ACTION_UPDATE = "update";

	// The archive service manager - used to start / shut down the service
	protected ServiceManager archiveServiceManager;

	// The UID of this service
	protected String serviceUID;

	// The account being displayed / edited if any
	private Integer selectedAccountRow;

	// If the account is 'locked' (can't be deleted / updated)
	private boolean selectedAccountLocked = false;

	// Each user's selected account row and lock, kept between that user's events
	private final Map<Integer, Integer> selectedAccountRows = new HashMap<Integer, Integer>();
	private final Map<Integer, Boolean> selectedAccountLocks = new HashMap<Integer, Boolean>();

	private boolean isWebClient = false;

	/***************************************************
	 * 
	 * Abstract methods to be implemented per plugin
	 * 
	 **************************************************/

	protected abstract String[] getAccountsTableHeadings(); 
	protected abstract String[][] generateAccountTableData(ArchiveServiceConfig archiveServiceConfig);
	protected abstract ArgumentFormItem createAccountsPanel(ArchiveServiceConfig config);
	protected abstract List<ArgumentFormItemUpdate> selectAccount(ArchiveServiceConfig uiConfig);
	protected abstract String verifyAndConfigureAccount(ArchiveAccount account);
	protected abstract boolean isMultipleAccountsEnabled();

	/**
	 * Whether the Accounts tab is shown. Sub classes may override this
	 * to determine it dynamically.
	 */
	protected boolean hasAccountsTab() {
		return true;
	}

	/**
	 * Constructor passes in the service manager so we can restart / update
	 * the service when plugin configuration data is saved.
	 * 
	 * @param archiveServiceManager	the service manager.
	 * @param commandName	the name of the command (plugin).
	 */
	public ManageServiceCommand(ServiceManager archiveServiceManager, String commandName) {
		// The numeric arguments are passed unchanged to AbstractCommand3.
		super(commandName, 774, 0);
		this.archiveServiceManager = archiveServiceManager;
		// The UID is captured once here; getUpdatedConfig uses this copy to find the service when
		// saving.
		this.serviceUID = archiveServiceManager.getServiceState().getConfig().getUID();
	}

	/**
	 * Access the archive service manager.
	 * 
	 * @return the archive service manager.
	 */
	public ServiceManager getArchiveServiceManager() {
		return archiveServiceManager;
	}

	/*****************************************
	 * 
	 * BUILDING THE "MANAGE SERVICE" PANEL
	 * 
	 ***************************************************/

	public ArgumentForm getArgumentForm(ClientContext3 clientContext)  {

		// The client type is stored on each entry point because the same command instance serves
		// every request.
		this.isWebClient = clientContext.isWebClient();
		ServiceState serviceState = archiveServiceManager.getServiceState();
		try {
			// The state is reloaded on every panel open so the form shows the stored
			// configuration; a load failure shows an error form instead.
			serviceState.load();
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return new ArgumentForm("Error", "refresh:0", 
					new ArgumentFormItem[] { 
							new ArgumentFormItem("error", "Failed to load service - "+ex.getMessage(), ArgumentForm.TYPE_LABEL),
							new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String[] { "Close" })
					});
		}
		try {

			// Create the config
			ArchiveServiceConfig config = (ArchiveServiceConfig)serviceState.getConfig();

			// Panel params
			String commandTitle = "Manage " + serviceState.getConfig().getName() + " Archive Services " + archiveServiceManager.getVersion();

			// Tabs
			List<ArgumentFormItem> formItems = new ArrayList<ArgumentFormItem>();
			formItems.add(createOverviewTab(config));
			if (hasAccountsTab()) {
				formItems.add(createAccountsTab(config));
			}
			formItems.add(createArchivingTab(config));
			formItems.add(createProcessingTab(config));
			formItems.add(createUITab(config));

			// buttons
			formItems.add(new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String[] { "Save", "Close" }));

			// The form asks the client to refresh every 6000, keeping the overview current while
			// the non-modal panel is open.
			return new ArgumentForm(commandTitle, "resizable,refresh:6000,modal:false", formItems.toArray(new ArgumentFormItem[0]));
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return new ArgumentForm("Error", "refresh:0", 
					new ArgumentFormItem[] { 
							new ArgumentFormItem("error", ex.getMessage(), ArgumentForm.TYPE_LABEL),
							new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String[] { "Close" })
					});
		}
	}

	public synchronized ArgumentFormItemUpdate[] processEvent(ClientContext3 clientContext, String eventName, Map<String, String> parameters) throws Exception {

		this.isWebClient = clientContext.isWebClient();
		int userID = clientContext.getUserID();
		selectedAccountRow = selectedAccountRows.get(userID);
		selectedAccountLocked = Boolean.TRUE.equals(selectedAccountLocks.get(userID));
		List<ArgumentFormItemUpdate> updates =  new ArrayList<ArgumentFormItemUpdate>();

		RestAPI catDVapi = null;
		try {
			
			catDVapi = archiveServiceManager.createRestAPI();
			ServiceContext serviceContext = new ServiceContext(catDVapi);
			// The configuration is read again through the REST API on every event rather than
			// taken from the cached service state, so account edits work on the stored copy.
			String serviceUID = archiveServiceManager.getServiceState().getConfig().getUID();
			ArchiveServiceConfig config = (ArchiveServiceConfig)serviceContext.findServiceByUID(serviceUID);
			
			// result mode 2 denotes an error response
			switch(eventName) {
				case FORM_ACCOUNT_BUTTONS + "." + FORM_BUTTON_CLEAR:
					selectedAccountRow = null;
					selectedAccountLocked = false;
					updates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_TABLE, "", generateAccountTableData(config)));
					updates.addAll(selectAccount(config));
					break;
					
				case FORM_ACCOUNT_BUTTONS + "." + FORM_BUTTON_ADD:
					CommandResponse response = createOrUpdateAccount(serviceContext, config, parameters, ACTION_ADD);
					if (response.resultMode != 2) {
						// A new account is assumed to be appended last, so the new selection is
						// the final row; this holds only if addAccount keeps insertion order in
						// the member names.
						selectedAccountRow = config.getAccounts().size() - 1;
						selectedAccountLocked = false;
						updates.addAll(selectAccount(config));
					}
					// When the add fails the row index is left unchanged and may be null, giving
					// the string "null" as the selected row; that value is only used when the
					// result mode is not 2.
					updates.addAll(generateTableOrErrorUpdate(config, response, "" + selectedAccountRow));
					break;
				
				case FORM_ACCOUNT_BUTTONS + "." + FORM_BUTTON_UNLOCK:
					if (selectedAccountLocked) {
						selectedAccountLocked = false;
						updates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_MESSAGE_1, "Account unlocked"));
						updates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_MESSAGE_2, "Account unlocked"));
					}
					break;
				
				case FORM_ACCOUNT_BUTTONS + "." + FORM_BUTTON_UPDATE:
				// The confirmation dialog raises this event name because its question id is the
				// confirmation form name and its button is FORM_ACCOUNT_UPDATE_CONFIRM.
				case FORM_ACCOUNT_UPDATE_CONFIRMATION + "." + FORM_ACCOUNT_UPDATE_CONFIRM:
					Optional<ArchiveAccount> account = getSelectedAccount(config);  						
					// A locked account blocks both the first Update press and the confirmed
					// update; the user must press Unlock first, which only clears the flag held for
					// this user.
					if (account.isPresent() && selectedAccountLocked) {
						
						updates.add(generateUnlockAlertUpdate());						

					}
					else if (eventName.equals(FORM_ACCOUNT_BUTTONS + "." + FORM_BUTTON_UPDATE) && account.isPresent() && account.get().isInUse()) {
						
						updates.add(generateUpdateConfirmationUpdate(account.get()));
						
					} else {
						
						response = createOrUpdateAccount(serviceContext, config, parameters, ACTION_UPDATE);
						updates.addAll(generateTableOrErrorUpdate(config, response, "" + selectedAccountRow));
						
					}
					break;
		
				case FORM_ACCOUNT_BUTTONS + "." + FORM_BUTTON_SET_DEFAULT:
					response = updateDefaultAccount(serviceContext, config);
					updates.addAll(generateTableOrErrorUpdate(config, response, "" + selectedAccountRow));
					break;
					
				case FORM_ACCOUNT_BUTTONS + "." + FORM_BUTTON_DELETE:
				case FORM_ACCOUNT_DELETE_CONFIRMATION + "." + FORM_ACCOUNT_DELETE_CONFIRM:
					account = getSelectedAccount(config);
					if (account.isPresent() && selectedAccountLocked) {
						
						updates.add(generateUnlockAlertUpdate());						

					}
					else if (eventName.equals(FORM_ACCOUNT_BUTTONS + "." + FORM_BUTTON_DELETE) && account.isPresent() && account.get().isInUse()) {
						
						updates.add(generateDeleteConfirmationUpdate(account.get()));
						
					} else {
						
						response = deleteAccount(serviceContext, config);
						// After a delete the row indices shift, so the selection is cleared rather
						// than kept pointing at what is now a different account.
						if (response.resultMode != 2) {
							selectedAccountRow = null;
							selectedAccountLocked = false;
							updates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_TABLE, "", generateAccountTableData(config)));
							updates.addAll(selectAccount(config));
						}
						if (response.message != null) {
							updates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_MESSAGE_1, response.message));
							updates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_MESSAGE_2, response.message));
						}

					}
					break;

				case FORM_ACCOUNT_DELETE_CONFIRMATION + "." + FORM_ACCOUNT_DELETE_CANCEL:
					updates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_MESSAGE_1, "Delete account cancelled"));
					updates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_MESSAGE_2, "Delete account cancelled"));
					break;
				
				case FORM_ACCOUNT_TABLE:
					if (parameters.get(FORM_ACCOUNT_TABLE) != null) {
						// The table sends the selected row as a decimal string; a non-numeric
						// value throws NumberFormatException out of this method.
						selectedAccountRow = Integer.parseInt(parameters.get(FORM_ACCOUNT_TABLE));
						account = getSelectedAccount(config);
						// Selecting an account in use locks it at once, so the Unlock button must
						// be pressed before any Update or Delete.
						if (account.isPresent() && account.get().isInUse()) {
							selectedAccountLocked = true;
						} else {
							selectedAccountLocked = false;
						}
						updates.addAll(selectAccount(config));
					}
					break;
				
			}
			
		}
		finally {
			selectedAccountRows.put(userID, selectedAccountRow);
			selectedAccountLocks.put(userID, selectedAccountLocked);
			if (catDVapi != null)
				catDVapi.logoff();
		}

		return updates.toArray(new ArgumentFormItemUpdate[0]);
	}

	/**
	 * Generate an alert update.
	 * 
	 * @return the update for the alert prompt.
	 */
	private ArgumentFormItemUpdate generateUnlockAlertUpdate() {
		return new ArgumentFormItemUpdate("!ALERT!", ALERT_UNLOCK_ACCOUNT);
		
	}

	/**
	 * Generate a question update for the update confirmation.
	 * 
	 * @param account - the account being updated
	 * @return the argument form item..
	 */
	private ArgumentFormItemUpdate generateUpdateConfirmationUpdate(ArchiveAccount account) {
		String question = 
				"<html><head></head><body>" +
				"<p>IMPORTANT: This account has been used for archive. Modifying the account <br/>" + 
				"parameters could prevent the restore of archived content. Please ensure that the <br/>" + 
				"connection details provide access to the relevant content and avoid changing the <br/>" + 
				"encryption settings. <br/>" + 
				"</p>" +  
				"<p>ARE YOU SURE YOU WANT TO UPDATE THIS ACCOUNT (" + account.getIdentifier() + ")?</p>" +
				"</body></html>";
		return new ArgumentFormItemUpdate("!QUESTION:" + FORM_ACCOUNT_UPDATE_CONFIRMATION + "!", question, new String[] { FORM_ACCOUNT_UPDATE_CONFIRM, FORM_ACCOUNT_UPDATE_CANCEL } );
	}
	
	/**
	 * Generate a question update for the delete confirmation.
	 * 
	 * @param account - the account being deleted
	 * @return the argument form item..
	 */
	private ArgumentFormItemUpdate generateDeleteConfirmationUpdate(ArchiveAccount account) {
		String question = 
				"<html><head></head><body>" +
				"<p>IMPORTANT: This account has been used for archive. Deleting the account will prevent <br/>" + 
				"the restore of archived content. Please ensure that a new account is created with the <br/>" + 
				"same identifier and access to content, or that an equivalent account is selected as an <br/>" + 
				"override on restore. <br/>" + 
				"</p>" +  
				"<p>ARE YOU SURE YOU WANT TO DELETE THIS ACCOUNT (" + account.getIdentifier() + ")?</p>" +
				"</body></html>";
		return new ArgumentFormItemUpdate("!QUESTION:" + FORM_ACCOUNT_DELETE_CONFIRMATION + "!", question, new String[] { FORM_ACCOUNT_DELETE_CONFIRM, FORM_ACCOUNT_DELETE_CANCEL } );
	}

	/**
	 * Generate the update for the account table or the error from the command
	 * response if there was one.
	 * 
	 * @param config - the service configuration.
	 * @param response - the command response
	 * @param selectedRow - the row to have highlighted
	 * @return the list of updates for the account table and the account message if required.
	 */
	private List<ArgumentFormItemUpdate> generateTableOrErrorUpdate(ArchiveServiceConfig config, CommandResponse response, String selectedRow) {
		List<ArgumentFormItemUpdate> updates = new ArrayList<ArgumentFormItemUpdate>();
		if (response.resultMode != 2) {
			updates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_TABLE, selectedRow, generateAccountTableData(config)));
		}
		if (response.message != null) {
			updates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_MESSAGE_1, response.message));
			updates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_MESSAGE_2, response.message));
		}
		return updates;
	}

	public CommandResponse execute(ClientContext3 clientContext, CommandParameters3 cmdParams) throws Exception {

		this.isWebClient = clientContext.isWebClient();
		CommandResponse response = new CommandResponse();

		RestAPI catDVapi = null;
		try {
			catDVapi = archiveServiceManager.createRestAPI();
		
			// A missing "buttons" parameter makes this switch throw NullPointerException; any
			// other button value returns the default response.
			switch ((String)cmdParams.parameters.get("buttons")) {
				case "Save":
					response = saveConfigData(catDVapi, cmdParams.parameters); 
					break;
				case "Close":
					response.resultMode = 0;
					response.message = null;
					break;
			}

		}
		finally {
			if (catDVapi != null)
				catDVapi.logoff();
		}

		return response;
	}

	/**
	 * Create or update an account depending on the action being passed in.
	 * 
	 * @param serviceContext	the service context
	 * @param config the service configuration
	 * @param formParams	the current parameters
	 * @param action	the account action - add or update
	 * @return the command response with the result message
	 */
	private CommandResponse createOrUpdateAccount(ServiceContext serviceContext, ArchiveServiceConfig config, Map<String, String> formParams, String action) throws Exception {

		CommandResponse response = new CommandResponse();
	
		ArchiveAccount account = config.createAccount();
		if (action.equals(ACTION_UPDATE)) {
			Optional<ArchiveAccount> selectedAccount = getSelectedAccount(config);  
			if (!selectedAccount.isPresent()) {
				response.message = "Failed to " + action + " account - " + ERR_NO_ACCOUNT_SELECTED;
				response.resultMode = 2;
				return response;
			}
			account = selectedAccount.get();
		}
	
		// Check we can add in multiple accounts
		if (action.equals(ACTION_ADD) && !isMultipleAccountsEnabled() && config.getAccounts().size() > 0) {
			response.message = "Failed to " + action + " account - " + ERR_MULTIPLE_ACCOUNTS_DISABLED;
			response.resultMode = 2;
			return response;
		}
		
		// Check the new identifier isn't already in use, if we are adding
		// or if updating and using an existing identifier, but not the one
		// for this account
		if ((action.equals(ACTION_ADD) || !account.getIdentifier().equals(formParams.get(config.getAccountIdentifierParamName()))) && config.hasAccount(formParams.get(config.getAccountIdentifierParamName()))) {
			response.message = "Failed to " + action + " account - " + ERR_ACCOUNT_IDENTIFIER_EXISTS;
			response.resultMode = 2;
			return response;
		}
		
		// Don't allow identifier for account in use to be changed
		if (action.equals(ACTION_UPDATE) && account.isInUse() && !account.getIdentifier().equals(formParams.get(config.getAccountIdentifierParamName()))) {
			response.message = "Failed to " + action + " account - " + ERR_ACCOUNT_IDENTIFIER_FIXED;
			response.resultMode = 2;
			return response;
		}
		
		// Update from the form parameters
		account.updateFromCommandParams(formParams);
	
		// Make sure mandatory values are present
		if (!account.isMissingMandatoryValue()) {
			
			// Check the identifier is valid
			String error = "";
			// The identifier must be one or more ASCII letters, digits or hyphens, for example
			// "archive-01"; an empty identifier fails.
			if (!account.getIdentifier().matches("^[a-zA-Z0-9-]+$")) {
				error = ERR_ACCOUNT_IDENTIFIER_INVALID;
			}
			
			// Hook for the plugins to configure and verify the account
			error = error.isEmpty() ? verifyAndConfigureAccount(account) : error;
			
			if (!error.isEmpty()) {
				response.message = "Failed to " + action + " account - " + error;
				response.resultMode = 2;
			}

			
			// Update the configuration
			if (response.resultMode != 2) {
				if (action.equals(ACTION_ADD)) {
					config.addAccount(account.getIdentifier(), account.getAsJSONObject());				
					response.message = "Account added";
				}
				else {
					// Update writes back by row index, so selectedAccountRow must still be the row
					// that getSelectedAccount resolved earlier in this call.
					config.updateAccount(selectedAccountRow.intValue(), account.getAsJSONObject());
					response.message = "Account updated";
				}
				
				serviceContext.updateServiceConfigParams(config);
			}
		}
		else {
			response.message = "Failed to " + action + " account - Missing mandatory (starred) details";
			response.resultMode = 2;
		}
		return response;
	}

	/**
	 * Update the default account flag.
	 * 
	 * @param serviceContext	the service context
	 * @param config the service configuration
	 * @return the command response with the result message
	 */
	private CommandResponse updateDefaultAccount(ServiceContext serviceContext, ArchiveServiceConfig config) throws Exception {

		CommandResponse response = new CommandResponse();
		Optional<ArchiveAccount> account = getSelectedAccount(config);  
		if (!account.isPresent()) {
			response.message = "Failed to set default account - " + ERR_NO_ACCOUNT_SELECTED;
			response.resultMode = 2;
			return response;
		}
		
		// Choosing the account that is already the default saves nothing and returns no message.
		if (!account.get().isDefault()) {
			config.updateDefaultAccount(selectedAccountRow);
			serviceContext.updateServiceConfigParams(config);
			response.message = MSG_DEFAULT_ACCOUNT_UPDATED;
		}
		return response;
	}

	/**
	 * Delete the account.
	 * 
	 * @param serviceContext	the service context
	 * @param config the service configuration
	 * @return the command response
	 */
	private CommandResponse deleteAccount(ServiceContext serviceContext, ArchiveServiceConfig config) throws Exception {
		CommandResponse response = new CommandResponse();
		Optional<ArchiveAccount> account = getSelectedAccount(config);  
		if (!account.isPresent()) {
			response.message = "Failed to delete account - " + ERR_NO_ACCOUNT_SELECTED;
			response.resultMode = 2;
		}
		else {
			// The config is saved and success reported even if the identifier was not found in it.
			if (config.hasAccount(account.get().getIdentifier())) {
				config.removeAccount(account.get().getIdentifier());
			}
			serviceContext.updateServiceConfigParams(config);
			response.message = "Account '" + account.get().getIdentifier() + "' deleted";
		}
		return response;	
	}

	/**
	 * Get the account for the selected table row
	 * 
	 * @param config	the service configuration holding the accounts
	 * @return the account, or empty if no valid row is selected
	 */
	protected Optional<ArchiveAccount> getSelectedAccount(ArchiveServiceConfig config) {

		Optional<ArchiveAccount> selectedAccount;
		// A row index counts only when it is below the account count; null or a stale index past
		// the end yields empty rather than an exception.
		if (selectedAccountRow != null && selectedAccountRow < config.getAccounts().size()) {
			JSONObject accounts = config.getAccounts();

			// The row number is mapped to an account by the position of its identifier in the
			// member names, so this relies on the member-name order matching the row order
			// produced by generateAccountTableData.
			String accountIdentifier = accounts.getMemberNames()[selectedAccountRow];
			selectedAccount = Optional.of(config.createAccount(accounts.getJSONObject(accountIdentifier))); 
		}
		else {
			selectedAccount = Optional.empty();
		}

		return selectedAccount;
	}

	/**
	 * Saves the updated configuration data.
	 * 
	 * @param catDVapi	the catdv api
	 * @param params	the dialog parameters
	 * @return the response for the command used to update the dialog
	 */
	protected CommandResponse saveConfigData(RestAPI catDVapi, Map<String, String> params) throws Exception {

		CommandResponse response = new CommandResponse();

		// Get the config data for update
		ArchiveServiceConfig config = getUpdatedConfig(catDVapi, params);

		// Save update to CatDV
		ServiceContext serviceContext = new ServiceContext(catDVapi);
		// Service data is saved before the mode switch, so the new mode is stored even if starting
		// or stopping the in-server service fails.
		serviceContext.updateServiceData(config);

		// Check if we need to switch the service
		StringBuilder message = new StringBuilder();
		message.append(MSG_SERVICE_UPDATED).append("\n");
		// Only the mode switch acts at once; the access and name changes merely add notices that
		// they wait for a server restart.
		if (config.isDataUpdated(ServiceConfig.DATA_SERVICE_MODE)) {
			message.append(switchServiceMode(config));
		}

		if (config.isDataUpdated(ServiceConfig.DATA_RESTRICT_COMMAND_ACCESS)) {
			message.append("\n").append(MSG_CHANGE_RESTRICT_COMMAND);
		}

		if (config.isDataUpdated("name")) {
			message.append("\n").append(MSG_CHANGE_SERVICE_NAME);
		}

		response.message = message.toString();
		return response;
	}

	/**
	 * Get the updated config data
	 * 
	 * @param catDVapi	the catdv api
	 * @param params	the updated parameters
	 * @return the updated config
	 */
	protected ArchiveServiceConfig getUpdatedConfig(RestAPI catDVapi, Map<String, String> params) throws Exception {
		ServiceContext serviceContext = new ServiceContext(catDVapi);
		ArchiveServiceConfig config = (ArchiveServiceConfig)serviceContext.findServiceByUID(serviceUID);

		
		// Change flags are cleared before the setters run, so isDataUpdated in saveConfigData
		// reflects only this save's edits.
		config.clearDataUpdates();

		// capture the updated values
		config.setName(params.get("serviceName"));
		config.setDescription(params.get("serviceDescription"));
		// Location mapping is only changed when the form sent it, since subclasses may build an
		// archiving tab without that field.
		if (params.containsKey("locationMapping")) {
			config.setLocationMapping(params.get("locationMapping"));
		}
		config.setPurgeDirectories(params.get("purgeDirectories"));

		config.setServiceMode(params.get("serviceMode"));
		// Blank or non-numeric entries keep the current value, passed as the fallback.
		config.setConcurrentJobLimit(Util.getValueAsInt(params.get("concurrentJobLimit"), config.getConcurrentJobLimit()));
		config.setNumDelayedRetries(Util.getValueAsInt(params.get("numberDelayedRetries"), config.getNumDelayedRetries()));
		// Durations are entered in the text form produced by Util.formatDuration on the processing
		// tab and parsed back here.
		config.setMaxRetryDelay(Util.parseDuration(params.get("maxRetryDelay")));
		config.setLoopDelay(Util.parseDuration(params.get("loopDelay")));
		config.setRetryRunningJobDelay(Util.parseDuration(params.get("retryRunningJobDelay")));
		config.setStalledJobDelay(Util.parseDuration(params.get("stalledJobDelay")));

		config.setRestrictCommandAccess(params.get("restrictCommandAccess"));
		config.setDaysToDisplay(Util.getValueAsInt(params.get("daysToDisplay"), config.getDaysToDisplay()));
		config.setMaxJobsToDisplay(Util.getValueAsInt(params.get("maxJobsToDisplay"), config.getMaxJobsToDisplay()));
		
		// The checkbox reply is a newline-separated list of option values; see
		// getSelectedOptionsFromMultiCheckbox.
		config.setArchiveOverrides(getSelectedOptionsFromMultiCheckbox(config.getAllArchiveOverrides(), params.get("allowOverridesArchive")));
		config.setRestoreOverrides(getSelectedOptionsFromMultiCheckbox(config.getAllRestoreOverrides(), params.get("allowOverridesRestore")));

		return config;
	}

	/**
	 * Switch the service between standalone and in-server mode.
	 * @param updatedConfig - the updated service configuration holding the new mode
	 * @return a failure notice, or an empty string on success
	 */
	private String switchServiceMode(ArchiveServiceConfig updatedConfig) {

		boolean switchToStandalone = updatedConfig.getServiceMode().equals(ServiceConfig.SERVICE_MODE_STANDALONE);
		String failMessage = switchToStandalone ?  MSG_SHUTDOWN_FAILED :  MSG_STARTUP_FAILED;

		String message = "";
		try {
			if (switchToStandalone) {
				archiveServiceManager.shutdown();
			}
			else {
				// Check whether a service is still running before starting,
				// don't want to start two
				if (archiveServiceManager.getServiceState().isRunning()) {
					throw new Exception("Standalone service still running");
				}
				archiveServiceManager.start();
			}
		}
		catch(Throwable thr) {
			message = "\n" + failMessage + ": " + thr.getMessage();
		}
		return message;
	}

	/*****************************************
	 * 
	 * CREATING THE TABS
	 * 
	 ***************************************************/

	/**
	 * Create the Service Configuration panel
	 * 
	 * @param config The service configuration.
	 * @return the form item
	 */
	private ArgumentFormItem createOverviewTab(ArchiveServiceConfig config) {

		List<ArgumentFormItem> tabItems = new ArrayList<ArgumentFormItem>();

		String serviceConfigHTML = config.getHTML();
		tabItems.add(new ArgumentFormItem("configDetails", ArgumentForm.TYPE_HTML, "", serviceConfigHTML));
		return new ArgumentFormItem("overviewTab", "Overview", ArgumentForm.TYPE_TAB, "vfill", tabItems.toArray(new ArgumentFormItem[0]));
		
	}

	/**
	 * Create the Accounts panel
	 * 
	 * @param config The current service configuration.
	 * @return the form item
	 */
	private ArgumentFormItem createAccountsTab(ArchiveServiceConfig config) {

		String[][] accountTableData = generateAccountTableData(config);

		List<ArgumentFormItem> tabItems = new ArrayList<ArgumentFormItem>();
		tabItems.add(new ArgumentFormItem(FORM_ACCOUNT_TABLE, null, ArgumentForm.TYPE_DATATABLE, "vfill,events", getAccountsTableHeadings(), accountTableData));
		tabItems.add(createAccountsPanel(config));
		tabItems.add(new ArgumentFormItem(FORM_ACCOUNT_BUTTONS, "", ArgumentForm.TYPE_BUTTONS, "events", new String[] {FORM_BUTTON_CLEAR, FORM_BUTTON_SET_DEFAULT, FORM_BUTTON_ADD, FORM_BUTTON_UNLOCK, FORM_BUTTON_UPDATE, FORM_BUTTON_DELETE }));
		// The long run of spaces gives the message label a wide initial width so later messages
		// are not cut short.
		tabItems.add(new ArgumentFormItem(FORM_ACCOUNT_MESSAGE_2, "                                                                                                                                                                                                        ", ArgumentForm.TYPE_LABEL, "", ""));

		return new ArgumentFormItem("accountsTab", "Accounts", ArgumentForm.TYPE_TAB, "", tabItems.toArray(new ArgumentFormItem[0]));
		
	}

	/**
	 * Create the Archive Configuration panel
	 * 
	 * @param config the service configuration
	 * @return the form item
	 */
	protected ArgumentFormItem createArchivingTab(ArchiveServiceConfig config) {
		List<ArgumentFormItem> tabItems = new ArrayList<ArgumentFormItem>();
		tabItems.add(new ArgumentFormItem("locationMapping", "Location mapping", ArgumentForm.TYPE_LIST, "", config.getLocationMapping(), config.getChoicesForLocationMapping()));
		tabItems.add(new ArgumentFormItem("purgeDirectories", "Purge directories", ArgumentForm.TYPE_RADIO, "events", config.getPurgeDirectories(), new String[] { "yes", "no" } ));
		return new ArgumentFormItem("archivingTab", "Archiving", ArgumentForm.TYPE_TAB, "vfill", tabItems.toArray(new ArgumentFormItem[0]));
		
	}
	
	/**
	 * Create the Processing panel
	 * 
	 * @param config	The service configuration.
	 * @return the form item
	 */
	protected ArgumentFormItem createProcessingTab(ArchiveServiceConfig config) {
		List<ArgumentFormItem> tabItems = new ArrayList<ArgumentFormItem>();
		tabItems.add(new ArgumentFormItem("serviceMode", "Service Mode", ArgumentForm.TYPE_LIST, "", config.getServiceMode(), config.getChoicesForServiceMode()));
		tabItems.add(new ArgumentFormItem("concurrentJobLimit", "Concurrent job limit", ArgumentForm.TYPE_TEXT, "", "" + config.getConcurrentJobLimit()));
		tabItems.add(new ArgumentFormItem("numberDelayedRetries", "Number delayed retries", ArgumentForm.TYPE_TEXT, "", "" + config.getNumDelayedRetries()));
		tabItems.add(new ArgumentFormItem("maxRetryDelay", "Maximum retry delay", ArgumentForm.TYPE_TEXT, "", ""+Util.formatDuration(config.getMaxRetryDelay())));
		tabItems.add(new ArgumentFormItem("loopDelay", "Loop Delay", ArgumentForm.TYPE_TEXT, "", "" +Util.formatDuration(config.getLoopDelay())));
		tabItems.add(new ArgumentFormItem("retryRunningJobDelay", "Retry running job delay", ArgumentForm.TYPE_TEXT, "", "" + Util.formatDuration(config.getRetryRunningJobDelay())));
		tabItems.add(new ArgumentFormItem("stalledJobDelay", "Stalled job delay", ArgumentForm.TYPE_TEXT, "", ""+Util.formatDuration(config.getStalledJobDelay())));
		return new ArgumentFormItem("processingTab", "Processing", ArgumentForm.TYPE_TAB, "vfill", tabItems.toArray(new ArgumentFormItem[0]));
		
	}

	/**
	 * Create the UI panel.
	 * 
	 * @param config	The service configuration.
	 * @return the form item
	 */
	private ArgumentFormItem createUITab(ArchiveServiceConfig config) {
		List<ArgumentFormItem> tabItems = new ArrayList<ArgumentFormItem>();
		tabItems.add(new ArgumentFormItem("serviceName", "Service Name", ArgumentForm.TYPE_TEXT, "", config.getName()));
		tabItems.add(new ArgumentFormItem("serviceDescription", "Service Description", ArgumentForm.TYPE_TEXT, "", config.getDescription()));

		// The ui elements we need
		tabItems.add(new ArgumentFormItem("restrictCommandAccess", "Restrict command access", ArgumentForm.TYPE_LIST, "", config.getRestrictCommandAccess(), config.getChoicesForRestrictCommandAccess()));
		tabItems.add(new ArgumentFormItem("daysToDisplay", "Days to display", ArgumentForm.TYPE_TEXT, "", "" + config.getDaysToDisplay()));
		tabItems.add(new ArgumentFormItem("maxJobsToDisplay", "Max no jobs to display", ArgumentForm.TYPE_TEXT, "", "" + config.getMaxJobsToDisplay()));
		
		// Initialize overrides - flags
		Collection<Object> allArchiveOverrideOptions = config.getAllArchiveOverrides().orderedValues();
		Collection<Object> selectedArchiveOverrideOptions = config.getArchiveOverrides().orderedValues();
		String archiveOverridesInitial = getInitialValueForMultiCheckbox(allArchiveOverrideOptions, selectedArchiveOverrideOptions);

		Collection<Object> allRestoreOverrideOptions = config.getAllRestoreOverrides().orderedValues();
		Collection<Object> selectedRestoreOverrideOptions = config.getRestoreOverrides().orderedValues();
		String restoreOverridesInitial = getInitialValueForMultiCheckbox(allRestoreOverrideOptions, selectedRestoreOverrideOptions);
				
		// The overrides flags
		tabItems.add(new ArgumentFormItem("overridesLabel", "Allow overrides:", ArgumentForm.TYPE_LABEL));
		tabItems.add(new ArgumentFormItem("allowOverridesArchive", "Archive", ArgumentForm.TYPE_CHECKBOX, "events", archiveOverridesInitial, Arrays.stream(allArchiveOverrideOptions.toArray(new Object[0])).toArray(String[]::new)));	
		tabItems.add(new ArgumentFormItem("allowOverridesRestore", "Restore", ArgumentForm.TYPE_CHECKBOX, "events", restoreOverridesInitial, Arrays.stream(allRestoreOverrideOptions.toArray(new Object[0])).toArray(String[]::new)));	
		
		return new ArgumentFormItem("uiTab", "UI", ArgumentForm.TYPE_TAB, "vfill", tabItems.toArray(new ArgumentFormItem[0]));
	
	}

	/**
	 * Get a multi-line string representing the flags, using the guidelines for a JSON
	 * multi checkbox.
	 *  
	 * @param allOptions	all options that could be selected
	 * @param selectedOptions the selected options
	 * @return the string
	 */
	private String getInitialValueForMultiCheckbox(Collection<Object> allOptions, Collection<Object> selectedOptions) {
		StringBuilder initialValue = new StringBuilder();
		// Selected values are listed in the order of all options, separated by newlines, for
		// example "a\nc" when a and c of a, b, c are selected.
		for (Object option : allOptions) {
			if (selectedOptions.contains(option)) {
				if (initialValue.length() != 0) {
					initialValue.append("\n");
				}
				initialValue.append(option);
			}
		}
		return initialValue.toString();
	}

	/**
	 * Returns the flags indicated from the result response of a multi - checkbox
	 * 
	 * @param allOptions the superset of all potentially useable options returned in the json.
	 * @param selected	the response (based on the LF delimited use)
	 * @return the superset that is selected as JSON
	 */
	private JSONObject getSelectedOptionsFromMultiCheckbox(JSONObject allOptions, String selected) {
		// A null reply throws NullPointerException here; an empty reply selects nothing because ""
		// matches no option value.
		List<String> selectedValues = Arrays.asList(selected.split("\n"));
		JSONObject selectedOptions = new JSONObject();
		for (String optionName : allOptions.getMemberNames()) {
			// Options are matched on their value's string form, not their member name, mirroring
			// the values listed in getInitialValueForMultiCheckbox.
			if (selectedValues.contains(allOptions.get(optionName).toString())) {
				selectedOptions.put(optionName, allOptions.get(optionName));
			}
		}
		return selectedOptions;
	}

}
