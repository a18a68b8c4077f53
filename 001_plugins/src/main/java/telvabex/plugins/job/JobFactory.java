package telvabex.plugins.job;

public interface JobFactory
{
	/**
	 * Creates a job of the given type; clipId may be null for jobs not tied to a clip.
	 */
	Job createJob(JobContext jobContext, String jobType, int userId, String description, int priority, Integer clipId) throws Exception;
}
