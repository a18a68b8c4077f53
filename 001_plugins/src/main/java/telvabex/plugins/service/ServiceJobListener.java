/*
 * Callback for service jobs reporting per-file key status, per-file progress and progress across
 * many files.
 */
package telvabex.plugins.service;

import telvabex.plugins.job.JobEvent;

public interface ServiceJobListener {

	void keyUpdated(ServiceMediaFile mediaFile, String status);
	
	void progressChanged(ServiceMediaFile mediaFile, JobEvent jobEvent);

	void bulkProgressChanged(Iterable<ServiceMediaFile> mediaFile, JobEvent jobEvent);

}
