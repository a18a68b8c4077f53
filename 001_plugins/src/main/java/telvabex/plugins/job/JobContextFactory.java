/*
 * Builds a job context from a REST API client and a service configuration.
 */
package telvabex.plugins.job;

import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.shared.rest.client.RestAPI;

public interface JobContextFactory
{
	JobContext createJobContext(RestAPI restAPI, ServiceConfig serviceConfig) throws Exception;
}
