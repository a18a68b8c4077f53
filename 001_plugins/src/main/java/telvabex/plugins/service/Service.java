/*
 * Contract for a pluggable service: verifying its setup, starting and stopping it, running a job
 * and receiving progress events for a job.
 */
package telvabex.plugins.service;

import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public interface Service
{

	JSONObject verifyService() throws ServiceException;

	void start();

	void stop() throws Exception;

	void runJob(JobContext jobContext, Job job) throws Exception;

	void jobProgressChanged(JobContext jobContext, Job job, JobEvent event) throws Exception;

}
