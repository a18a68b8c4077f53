/*
 * Command that asks the user to confirm removing the accounts marked for deletion, then removes
 * them. getArgumentForm shows an HTML warning listing the identifiers, with a delete button and a
 * cancel button. execute reads which button was pressed. On delete it loads the service config
 * fresh from the server by UID, removes each listed account that still exists and saves the
 * config. Cancel and other values leave everything unchanged.
 */
package telvabex.plugins.archive.plugin;

import java.util.List;

import telvabex.catdv.plugin.AbstractCommand3;
import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.client.RestAPI;

public class ConfirmAccountDeletionCommand extends AbstractCommand3 {

    protected ServiceManager archiveServiceManager;
    /**
     * Account identifiers shown in the warning and removed on confirmation. Order only affects how
     * they are listed.
     */
    protected List<String> markedForDeletion;

    public ConfirmAccountDeletionCommand(ServiceManager archiveServiceManager,
                                         List<String> markedForDeletion) {

        super("Confirm account deletion", 774, 0);

        this.archiveServiceManager = archiveServiceManager;
        this.markedForDeletion = markedForDeletion;
    }


    public ArgumentForm getArgumentForm(ClientContext3 context) {
        try {            
            String commandTitle = "Confirm account deletion";
            // The question is worded for one account when the list has exactly one entry, and for
            // several otherwise.
            String html = "<p>The following accounts are marked for deletion:</p><p>" +
            			   String.join(", ", markedForDeletion.toArray(new String[]{})) + "</p>" +
            		      "<p>IMPORTANT: Clips archived using a deleted account cannot be restored unless a new<br/>" +
                          " account with the same identifier and bucket access is created and selected as an override<br/>" +
            		      " on restore.</p>" +
                          "<p>ARE YOU SURE YOU WANT TO DELETE " + 
                          (markedForDeletion.size() == 1 ? "THIS ACCOUNT?" : "THESE ACCOUNTS?") + "</p>";            		                        
          
            return new ArgumentForm(commandTitle,
                    "",
                    new ArgumentFormItem[]{
                            new ArgumentFormItem("text", html, ArgumentForm.TYPE_HTML),
                            new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String[]{"Delete account(s)", "Cancel"})
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return new ArgumentForm("Error", "refresh:0",
                    new ArgumentFormItem[]{
                            new ArgumentFormItem("error", ex.getMessage(), ArgumentForm.TYPE_LABEL),
                            new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String[]{"Close"})
            });
        }
    }

    public CommandResponse execute(ClientContext3 context, CommandParameters3 params) throws Exception {

        CommandResponse response = new CommandResponse();
        RestAPI catDVapi = null;

        try {
            catDVapi = archiveServiceManager.createRestAPI();

            // The value is the label of the button pressed, so these case strings must match the
            // button labels in getArgumentForm exactly.
            switch ((String) params.parameters.get("buttons")) {

                case "Delete account(s)":
                    deleteMarkedAccounts(catDVapi);
                    response.resultMode = 0;
                    response.message = null;
                    break;

                case "Cancel":
                    response.resultMode = 0;
                    response.message = null;
                    break;

                // Any other button value gives an empty response, and no accounts are removed.
                default:
                    break;
            }
        }
        finally {
            // catDVapi stays null if createRestAPI threw, so logoff runs only for a session that
            // was opened.
            if (catDVapi != null) {
                catDVapi.logoff();
            }
        }
        return response;
    }

    private void deleteMarkedAccounts(RestAPI catDVapi) throws Exception {

        ServiceContext serviceContext = new ServiceContext(catDVapi);
        String serviceUID = archiveServiceManager.getServiceState().getConfig().getUID();

        // Works on the stored config from the server rather than the cached service state, so
        // other config changes on the server are kept when it is saved again.
        ArchiveServiceConfig config = (ArchiveServiceConfig) serviceContext.findServiceByUID(serviceUID);

        for (String accountIdentifier : markedForDeletion) {
            // Identifiers that are missing, already removed or listed twice are skipped, not
            // treated as errors.
            if (config.hasAccount(accountIdentifier)) {
                config.removeAccount(accountIdentifier);
            }
        }

        // A single save after all removals, so the config is written once whatever the number of
        // accounts.
        serviceContext.updateServiceConfigParams(config);
    }
}
