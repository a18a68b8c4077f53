/*
 * Checks that migrating a config with flat account keys gives a "default" account holding the
 * bucket name and the concurrent request count read from a system property.
 */
package telvabex.plugins.archive.backblaze;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * The stored service config, as the service loads it behind the licence check.
 */
public class BackBlazeArchiveServiceConfigTest
{
	@Test
	public void aLegacyConfigMovesToADefaultAccountWithTheConcurrentRequestCountProperty() throws Exception
	{
		// The property is set before the config is built and cleared in finally, so other tests in
		// the same JVM do not see it.
		System.setProperty("catdv.backblaze_archive.concurrent_request_count", "4");
		try
		{
			BackBlazeArchiveServiceConfig config = new BackBlazeArchiveServiceConfig("uid",
					(JSONObject) JSON.parse("{'backblaze.account_id': 'keyId', 'backblaze.application_key': 'key', 'backblaze.bucket_name': 'archive'}"));

			config.migrateToMultipleAccounts();

			BackBlazeAccount account = new BackBlazeAccount(config.getAccount("default"));
			assertEquals("archive", account.defaultBucketName);
			assertEquals(4, account.concurrentRequestCount);
		}
		finally
		{
			System.clearProperty("catdv.backblaze_archive.concurrent_request_count");
		}
	}
}
