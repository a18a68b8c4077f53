/*
 * Keeps one job factory per job type in a static map. Registering a different factory class for a
 * taken type throws, the same class replaces the entry, and get returns null when nothing is
 * registered.
 */
package telvabex.plugins.job;

import java.util.HashMap;

public class JobFactoryRegistry
{
	private static HashMap<String, JobFactory> jobFactories = new HashMap<String, JobFactory>();

	public static void register(String jobType, JobFactory jobFactory)
	{
		if (jobFactories.containsKey(jobType) && jobFactory.getClass() != jobFactories.get(jobType).getClass())
		{
			throw new RuntimeException("Job factory for job type " + jobType + " is already registered with class " + jobFactories.get(jobType).getClass().getName());
		}
		
		jobFactories.put(jobType, jobFactory);
	}	
	
	public static JobFactory get(String jobType)
	{
		return(jobFactories.get(jobType));
	}
}
