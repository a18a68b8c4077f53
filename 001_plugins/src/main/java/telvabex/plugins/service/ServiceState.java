/*
 * Lifecycle contract for a service: loading and closing it, creating job contexts, cancelling
 * jobs, and reporting load time and running, paused or online state.
 */
package telvabex.plugins.service;

import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;

public interface ServiceState {
    ServiceConfig getConfig();

    void load() throws Exception;

    JobContext createJobContext() throws Exception;

    void close() throws Exception;

    boolean cancelJob(JobContext jobContext, Job job) throws Exception;

    boolean isLoaded();

    long getLastLoaded();

    boolean isRunning();

    boolean isPaused();

    boolean isOnline();
}
