package telvabex.plugins.job;

public interface JobFactory
{
	/**
	 * Creates a job of the given type from its stored status; clipId may be null for jobs not tied
	 * to a clip.
	 */
	Job createJob(JobContext jobContext, String jobType, int statusCode, String statusDescription, int userId, Integer clipId) throws Exception;
}
