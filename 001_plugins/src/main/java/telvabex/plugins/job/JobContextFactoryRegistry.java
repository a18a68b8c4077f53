/*
 * Keeps one job context factory per service type in a static map. Registering an instance of the
 * same class replaces the stored entry, a different class for a taken type throws, and get returns
 * null for unknown types.
 */
package telvabex.plugins.job;

import java.util.HashMap;

public class JobContextFactoryRegistry
{
	private static HashMap<String, JobContextFactory> factories = new HashMap<String, JobContextFactory>();

	public static void register(String serviceType, JobContextFactory jobContextFactory)
	{
		if (factories.containsKey(serviceType) && jobContextFactory.getClass() != factories.get(serviceType).getClass())
		{
			throw new RuntimeException("Job context factory for service type " + serviceType + " is already registered with class " + factories.get(serviceType).getClass().getName());
		}
		
		factories.put(serviceType, jobContextFactory);
	}	
	
	public static JobContextFactory get(String serviceType)
	{
		return(factories.get(serviceType));
	}
}
