/*
 * Drives the Manage BackBlaze command on a service record stored as a licensed start leaves it.
 * Adding an account is checked against B2 for the key, the bucket and the identifier's form. The
 * tests also cover the single-account licence limit, then update and delete. An in-use account is
 * deleted only after unlock and confirmation, and two administrators keep separate selections.
 * Save is checked for how it parses and stores the settings. B2 is set up by PluginOnHost to
 * accept only key id "keyId" with key "key" and the bucket "archive", which the failing add cases
 * rely on. Form events return an item's value, or null when the event did not update that item.
 */
package telvabex.plugins.archive.backblaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvabex.catdv.host.HostClientContext;
import telvabex.catdv.plugin.AbstractCommand3;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.service.ServiceContext;

/**
 * The manage command's form events and submit, behind the licence check: the service record is
 * stored as a licensed start leaves it.
 */
public class ManageServiceCommandTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PluginOnHost plugin;
	private AbstractCommand3 manage;

	private String event(String eventName, Map<String, String> fields, String item) throws Exception
	{
		// null when the event sent no update for that item, which lets tests check for alert and
		// question items.
		ArgumentFormItemUpdate update = plugin.event(manage, eventName, fields).get(item);
		return update != null ? update.value : null;
	}

	private static Map<String, String> accountFields(String identifier, String applicationKey, String bucketName)
	{
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("backblaze.account_identifier", identifier);
		// The key id is always "keyId", the only one B2 accepts here; the key and bucket vary per
		// case.
		fields.put("backblaze.account_id", "keyId");
		fields.put("backblaze.application_key", applicationKey);
		fields.put("backblaze.bucket_name", bucketName);
		// The count of 2 is read back from the stored account after Update.
		fields.put("backblaze.concurrent_request_count", "2");
		return fields;
	}

	private void start(BackBlazeAccount account) throws Exception
	{
		plugin = new PluginOnHost(folder.getRoot());
		// With a null account the stored record starts with no accounts.
		plugin.licensedService(account);
		manage = (AbstractCommand3) plugin.command("Manage BackBlaze Archive Service");
	}

	@Test
	public void accountsAreAddedOnlyWhenB2AcceptsThemThenUpdatedAndDeleted() throws Exception
	{
		start(null);

		// A wrong key, an unknown bucket and an identifier with a space are each refused, and the
		// reason is given in accountMessage1.
		assertEquals("Failed to add account - Invalid application key id or application key",
				event("accountButtons.Add", accountFields("main", "wrong", "archive"), "accountMessage1"));
		assertEquals("Failed to add account - Bucket not found: other", event("accountButtons.Add", accountFields("main", "key", "other"), "accountMessage1"));
		assertEquals("Failed to add account - Account identifier may contain only alphanumerics and hyphens",
				event("accountButtons.Add", accountFields("main account", "key", "archive"), "accountMessage1"));
		// Only the fully valid add is stored, and as the sole account it becomes the default.
		assertEquals("Account added", event("accountButtons.Add", accountFields("main", "key", "archive"), "accountMessage1"));
		BackBlazeAccount stored = new BackBlazeAccount(plugin.storedService().getAccount("main"));
		assertEquals("key", stored.applicationKey);
		assertTrue(stored.isDefault());

		// A second identifier is refused by the licence, so the stored count stays at 1.
		assertEquals("Failed to add account - This plugin is not licensed for multiple accounts.",
				event("accountButtons.Add", accountFields("second", "key", "archive"), "accountMessage1"));
		assertEquals(1, plugin.storedService().getAccounts().size());

		// Selecting row 0 loads that account's fields into the form; Update and Delete then act on
		// the selected account.
		assertEquals("main", event("accountTable", Collections.singletonMap("accountTable", "0"), "backblaze.account_identifier"));
		assertEquals("Account updated", event("accountButtons.Update", accountFields("main", "key", "archive"), "accountMessage1"));
		assertEquals("2", plugin.storedService().getAccount("main").getString("backblaze.concurrent_request_count"));
		assertEquals("Account 'main' deleted", event("accountButtons.Delete", accountFields("main", "key", "archive"), "accountMessage1"));
		assertEquals(0, plugin.storedService().getAccounts().size());
	}

	@Test
	public void anAccountInUseIsDeletedOnlyWhenUnlockedAndConfirmed() throws Exception
	{
		BackBlazeAccount account = PluginOnHost.account("key", "archive");
		// Marks the account in use, which locks it against a plain delete.
		account.inUse = true;
		start(account);

		event("accountTable", Collections.singletonMap("accountTable", "0"), "backblaze.account_identifier");
		// A delete on the locked account answers with an alert item instead of deleting.
		assertTrue(event("accountButtons.Delete", new HashMap<String, String>(), "!ALERT!") != null);
		assertEquals("Account unlocked", event("accountButtons.Unlock", new HashMap<String, String>(), "accountMessage1"));
		// After unlock, Delete asks the deleteConfirmation question, and the account stays stored
		// until that is answered.
		assertTrue(event("accountButtons.Delete", new HashMap<String, String>(), "!QUESTION:deleteConfirmation!") != null);
		assertEquals(1, plugin.storedService().getAccounts().size());
		assertEquals("Account 'main' deleted", event("deleteConfirmation.Delete Account", new HashMap<String, String>(), "accountMessage1"));
		assertEquals(0, plugin.storedService().getAccounts().size());
	}

	@Test
	public void eachAdministratorDeletesTheAccountThatAdministratorSelected() throws Exception
	{
		BackBlazeAccount account = PluginOnHost.account("key", "archive");
		account.inUse = true;
		start(account);
		BackBlazeArchiveServiceConfig stored = plugin.storedService();
		BackBlazeAccount spare = PluginOnHost.account("key", "archive");
		spare.identifier = "spare";
		stored.addAccount(spare.identifier, spare.getAsJSONObject());
		// The spare account is written to the stored record so that the form lists two rows: main
		// at 0 and spare at 1.
		new ServiceContext(plugin.restAPI()).updateServiceConfigParams(stored);

		event("accountTable", Collections.singletonMap("accountTable", "1"), "backblaze.account_identifier");
		// A second context selects row 0 (main); user 0's Delete still removes spare, its own row
		// 1 selection.
		manage.processEvent(new HostClientContext(plugin.host, 1, 0), "accountTable", Collections.singletonMap("accountTable", "0"));

		assertEquals("Account 'spare' deleted", event("accountButtons.Delete", new HashMap<String, String>(), "accountMessage1"));
		assertEquals("[main]", Arrays.toString(plugin.storedService().getAccounts().getMemberNames()));
	}

	@Test
	public void saveStoresTheArchivingProcessingAndUISettings() throws Exception
	{
		start(PluginOnHost.account("key", "archive"));
		CommandParameters3 params = new CommandParameters3();
		params.parameters = new HashMap<String, String>();
		params.parameters.put("buttons", "Save");
		params.parameters.put("serviceName", "B2 archive");
		params.parameters.put("serviceDescription", "Archive to B2");
		params.parameters.put("locationMapping", "batchMirror");
		params.parameters.put("purgeDirectories", "no");
		params.parameters.put("serviceMode", "in server");
		params.parameters.put("concurrentJobLimit", "3");
		// An unparseable value leaves the default, compared below with a fresh config's value.
		params.parameters.put("numberDelayedRetries", "not a number");
		// Durations are stored in milliseconds: "1h 30m" is 5400000, "45s" is 45000 and "1m 30s"
		// is 90000.
		params.parameters.put("maxRetryDelay", "1h 30m");
		params.parameters.put("loopDelay", "45s");
		params.parameters.put("retryRunningJobDelay", "2m");
		params.parameters.put("stalledJobDelay", "1m 30s");
		params.parameters.put("restrictCommandAccess", "none");
		params.parameters.put("daysToDisplay", "7");
		params.parameters.put("maxJobsToDisplay", "50");
		// Newline-separated labels map to member names: "Bucket name" to backblaze.bucket_name and
		// "Location" to archiveLocation, or to restoreLocation for restores.
		params.parameters.put("allowOverridesArchive", "Bucket name\nLocation");
		params.parameters.put("allowOverridesRestore", "Location");

		CommandResponse response = manage.execute(plugin.user, params);

		assertTrue(response.message, response.message.startsWith("Service details updated."));
		assertTrue(response.message, response.message.contains("Change to service name in plugin menu will take effect on server restart."));
		BackBlazeArchiveServiceConfig stored = plugin.storedService();
		assertEquals("B2 archive", stored.getName());
		assertEquals("batchMirror", stored.getLocationMapping());
		assertEquals("no", stored.getPurgeDirectories());
		assertEquals(3, stored.getConcurrentJobLimit());
		assertEquals(new BackBlazeArchiveServiceConfig("uid").getNumDelayedRetries(), stored.getNumDelayedRetries());
		assertEquals(5400000, stored.getMaxRetryDelay());
		assertEquals(45000, stored.getLoopDelay());
		assertEquals(90000, stored.getStalledJobDelay());
		assertEquals(7, stored.getDaysToDisplay());
		assertEquals("[backblaze.bucket_name, archiveLocation]", Arrays.toString(stored.getArchiveOverrides().getMemberNames()));
		assertEquals("[restoreLocation]", Arrays.toString(stored.getRestoreOverrides().getMemberNames()));
		// Save leaves the accounts as they were: the one account from start is still stored.
		assertEquals(1, stored.getAccounts().size());
	}
}
