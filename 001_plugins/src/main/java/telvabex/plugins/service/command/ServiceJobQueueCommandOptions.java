/*
 * Mutable options for a job queue listing: how many days to show, a cap on the number of jobs, and
 * the filter to apply, chosen from filterOptions and starting as the recent one-hour filter.
 */
package telvabex.plugins.service.command;

public class ServiceJobQueueCommandOptions
{
	public int daysToDisplay = 10;			// default to 10 days
	public Integer maxJobsToDisplay = 1000;
	
	public static final String FILTER_RECENT = "Recent (1 hour)";
	public static final String FILTER_PENDING = "Pending";
	public static final String FILTER_COMPLETE = "Complete";
	public static final String FILTER_FAILED = "Failed";
	public static final String FILTER_ALL = "All";
	
	public static final String[] filterOptions = { FILTER_RECENT, FILTER_PENDING, FILTER_COMPLETE, FILTER_FAILED, FILTER_ALL };
	
	public String filterField = FILTER_RECENT; 
	
}
