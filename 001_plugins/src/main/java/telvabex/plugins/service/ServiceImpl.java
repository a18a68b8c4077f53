/*
 * Runs a plugin service as a background loop that keeps its configuration and status in step with
 * the server and starts queued jobs on their own threads up to a concurrent limit. start()
 * launches a processor thread that initialises once, then repeatedly calls processJobs(), which
 * reloads config, re-queues waiting jobs whose retry time has passed and checks running jobs
 * before taking new work under the service lock. Job events arrive through jobProgressChanged,
 * which updates status, schedules retries and starts the next job. The runner and retry-timer maps
 * are shared across threads, and the held status code steers pausing, processing and stopping.
 */
package telvabex.plugins.service;

import java.net.ConnectException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telvabex.catdv.plugin.NotificationListener;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.JobResult;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.client.RestAPIAuthException;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public abstract class ServiceImpl implements ServiceState, Service, NotificationListener {
	
	/**
	 * One minute in milliseconds, the unit for retry delays and for the back-off cap in the
	 * service loop.
	 */
	protected static final long ONE_MINUTE = 60000L;
	protected static final long ONE_HOUR = 60 * ONE_MINUTE;

	/**
	 * Registered only for standalone services, so the JVM stops the service on exit; failures are
	 * logged and printed rather than thrown, since nothing could catch them from a shutdown hook.
	 */
	private class ShutdownHook extends Thread {

		@Override
		public void run() {
			try {
				ServiceImpl.this.stop();
			}
			catch (Throwable ex) {
				getConfig().debug("ServiceImpl.ShutdownHook", "run", "Error stopping " + getConfig().getName() + " plugin service");
				ex.printStackTrace();
			}
		}
		
	}

	private static final String PROPERTY_API_TIMEOUT = "catdv.service.api_timeout";
	
	/**
	 * Idle time in milliseconds after which getCatDVapi replaces the REST session while no
	 * processor thread exists.
	 */
	private static int apiTimeout = 60000;
	
	static {
		// An integer system property overrides the 60000 default; a non-numeric value such as
		// "abc" is reported and the default kept.
		if (System.getProperty(PROPERTY_API_TIMEOUT) != null) {
			try {
				apiTimeout = Integer.parseInt(System.getProperty(PROPERTY_API_TIMEOUT));
			}
			catch(NumberFormatException ex) {
				System.out.println("Property '" + PROPERTY_API_TIMEOUT + "' must be an integer. Defaulting to " + apiTimeout);
			}
		}
	}
	
	private ServiceConfig serviceConfig;
	private ServiceManager serviceManager;
	private long lastLoaded = 0;
	private boolean loaded = false;
	private boolean initialised = false;
	private RestAPI catDVapi = null;
	private long apiLastUsed = 0;
	private Thread processor = null;
	/**
	 * Maps job id to the runner thread for each job this instance started and has not yet seen
	 * complete or fail; its size is what the concurrent job limit is checked against.
	 */
	private ConcurrentHashMap<Integer, Thread> jobRunners;
	/**
	 * Maps job id to the epoch time in milliseconds at which a waiting job may be retried; stays
	 * null until the first updateWaitingJobs call fills it from the server.
	 */
	private ConcurrentHashMap<Integer, Long> waitingJobTimers;
	/**
	 * Written by notification threads and read by the processor loop, so volatile lets a
	 * queued-job notification cut the loop's idle wait short.
	 */
	private volatile boolean processJobs = false;
	/**
	 * False while the loop cannot reach the REST API, so notifications then do not request
	 * processing.
	 */
	private volatile boolean restAPIAccessible = true;
	
	@Deprecated
	public ServiceImpl(ServiceConfig config) {
		this.serviceConfig = config;
		this.serviceManager = null;
		this.jobRunners = new ConcurrentHashMap<Integer, Thread>();
	}	
	
	public ServiceImpl(ServiceConfig config, ServiceManager serviceManager) {
		this.serviceConfig = config;
		this.serviceManager = serviceManager;
		this.jobRunners = new ConcurrentHashMap<Integer, Thread>();
	}


	@Override
	public void onNotification(Map<String, Object> details) {
		// Only job status notifications count, and processing is requested only when the API is
		// reachable and a job slot is free.
		if (details.get("type").equals("archive.job.status")) {
			if (restAPIAccessible && !maxJobsAreRunning()) {
				processJobs = true;
			}
		}
	}

	/**
	 * Verify configuration of the service. This method should setup and verify the configuration in CatDV Server, including
	 * any panels/fields, user/metadata fields, filters etc. May also alter service configuration to reflect changes in CatDV Server 
	 */
	@Override
	public abstract JSONObject verifyService() throws ServiceException;
	
	/**
	 * Create a job context, for obtaining jobs and updating their progress in CatDV Server
	 */
	@Override
	public abstract JobContext createJobContext() throws Exception;
	
	@Override
	public boolean cancelJob(JobContext jobContext, Job job) throws Exception {
		// The runner entry is left in place, so the slot is freed only when the job later reports
		// completion or failure.
		debug("cancelJob", "Cancelling job in CatDV, job id = " + job.getId());
		return jobContext.cancelJob(job);
	}

	protected void setConfig(ServiceConfig serviceConfig) {
		this.serviceConfig = serviceConfig;
	}


	@Override
	public ServiceConfig getConfig() {
		return serviceConfig;
	}


	@Override
	public synchronized void load() throws Exception {
		ServiceContext serviceContext = new ServiceContext(getCatDVapi());
		serviceContext.checkRestAPILicence(serviceManager.getApiClientCode());
		// Reaching this point means a REST call just succeeded.
		restAPIAccessible = true;
		

		ServiceConfig savedConfig = serviceContext.findServiceByUID(getConfig().getUID());
		if (savedConfig != null) {
			if (!savedConfig.getType().equals(getConfig().getType())) {
				throw new ServiceException("Wrong service type configured for UID = " + getConfig().getUID() + ", expected " + getConfig().getType());
			}
			setConfig(savedConfig);
		}
		else {
			ServiceConfig existingConfig = getConfig();	
			ServiceConfigFactory factory = ServiceConfigFactoryRegistry.get(existingConfig.getType());
			// Passes a fresh empty object and a new object built from the existing data, so the
			// created config does not share the old data object.
			ServiceConfig newConfig = factory.createServiceConfig(existingConfig.getID(), existingConfig.getUID(), existingConfig.getType(), existingConfig.getName(), existingConfig.getDescription(),
					existingConfig.getDateCreated(), existingConfig.getDateLastUpdated(), existingConfig.getStatus(), new JSONObject(), new JSONObject(existingConfig.getData()), existingConfig.getJobDataTemplate());
			savedConfig = serviceContext.createService(newConfig);
			setConfig(savedConfig);
			debug("load", "Created new service config for " + getConfig().getUID());
		}		
		
		// migrate to multiple accounts
		if (savedConfig.getAccounts().size() == 0 && savedConfig.getNumParams() > 1) {
			// Runs only when there are no accounts yet and more than one parameter, for example 0
			// accounts and 3 params; the migrated config is saved so later loads skip this.
			debug("load", "Migrating to multiple accounts...");
			savedConfig.migrateToMultipleAccounts();	
			serviceContext.updateServiceParamsAndData(savedConfig);
		}

		lastLoaded = System.currentTimeMillis();
		loaded = true;		
	}



	/**
	 * One-time setup run on the processor thread. initialised is set only at the end, so any
	 * exception leaves the next loop pass to try again.
	 */
	private void init() throws Exception {

		info("Attempting to initialise " + getConfig().getName() + " service...");
		
		if (isInitialised()) {
			info("Service already initialised!");
			return;
		}

		// At this point initialised is still false, so reload does not call verifyService.
		reload();
		ServiceContext serviceContext = new ServiceContext(getCatDVapi());

		// When not standalone, the service starts from STOPPED on the server before being marked
		// RUNNING below.
		if (!serviceManager.isServiceStandalone() && serviceConfig.getStatus().getCode() != ServiceStatus.CODE_STOPPED) {
			serviceConfig = serviceContext.updateServiceStatus(serviceConfig, ServiceStatus.CODE_STOPPED);
		}

		serviceManager.initPanelAndFieldDefinitions(serviceContext, serviceConfig);

		// Subscribes only to queued, top-level job status events, so child jobs do not wake the
		// loop.
		Map<String, Object> queuedJobFilter = new HashMap<String, Object>();	
		queuedJobFilter.put("type", "archive.job.status");
		queuedJobFilter.put("statusCode", Job.STATUS_CODE_QUEUED);
		queuedJobFilter.put("isChildJob", false);
		serviceManager.setNotificationListener(Collections.singletonList(queuedJobFilter), this);

		// RUNNING becomes ONLINE on the next reload, and only then does processJobs start jobs.
		setStatus(ServiceStatus.CODE_RUNNING, null);
		initialised = true;

		info("Initialised " + getConfig().getName() + " service");

	}
	
	/**
	 * Starts service
	 */
	@Override
	public void start() {

		// Service loop: initialise if needed, wait up to the loop delay unless woken, process
		// jobs, and repeat until the held status reads STOPPING or the thread is interrupted.
		processor = new Thread() {


			@Override
			public void run() {

				info("Starting " + getConfig().getName() + " service");

				boolean stopping = false;
				// Zero delay plus processJobs set to true below means the first pass runs without
				// waiting.
				int loopDelay = 0;
				int pollDelay = 5000;
				int totalTimePolling = 0;
				processJobs = true;

				// Notifications are ignored until the first pass completes.
				restAPIAccessible = false;
				while (!stopping) {

					try {

						if (!isInitialised()) {
							init();
						}

						debug(getConfig().getName() + " service loop in operation");

						if (!processJobs) {
							// Sleeps in 5-second steps until a notification sets processJobs or
							// the loop delay is used up; a 30000 ms delay allows at most six
							// sleeps.
							while (!processJobs && (totalTimePolling < loopDelay)) {
								Thread.sleep(pollDelay);
								totalTimePolling += pollDelay;
							}
						}

						processJobs();

						// A successful pass resets the delay to the configured value, undoing any
						// back-off from earlier failures.
						loopDelay = getConfig().getLoopDelay();
						totalTimePolling = 0;
						processJobs = false;

						restAPIAccessible = true;


						// reload leaves a STOPPING status untouched, so the status stop() posted
						// to the server ends the loop here.
						stopping = isStopping();
					}
					catch (RestAPIAuthException | ConnectException ex) {
						// On a connection or authentication failure the delay doubles while under
						// 16 minutes; 60000 grows to 960000 after four failures and then stays.
						// The session is dropped, so the next getCatDVapi call creates a new one.
						restAPIAccessible = false;
						ex.printStackTrace();
						info("Failed to connect to rest API, waiting...");
						if (loopDelay < (16 * ONE_MINUTE)) {
							loopDelay = loopDelay * 2;
						}

						try {
							if (catDVapi != null) { catDVapi.logoff(); }
						} catch(RestAPIAuthException authex) {
							// ignore
						}
						catch (Throwable thr) {
							thr.printStackTrace();
						}
						catDVapi = null;
						
					}
					catch (InterruptedException iex) {
						iex.printStackTrace();
						info("Service loop interrupted");					
						// Restores the interrupt flag set by stop() and leaves the loop, so
						// STOPPED is still posted and the session closed below.
						Thread.currentThread().interrupt();
						break;
					}
					catch (Throwable ex) {
						ex.printStackTrace();
						// Other errors back off the same way and keep the current status code,
						// recording the error message in the status data.
						if (loopDelay < (16 * ONE_MINUTE)) {
							loopDelay = loopDelay * 2;
						}

						try {
							JSONObject statusData = new JSONObject();
							statusData.put(ServiceStatus.DATA_ERR_MSG, ex.getMessage() != null ? ex.getMessage() : "Error unknown");
							setStatus(getConfig().getStatus().getCode(), statusData);
						} catch (Throwable ex2) {
							ex2.printStackTrace();
						}
						
					}

				}

				try {
					// Runs however the loop ended, so the server sees STOPPED and the session is
					// logged off.
					setStatus(ServiceStatus.CODE_STOPPED, null);
					close();
				}
				catch (Throwable ex) {
					ex.printStackTrace();
				}
				
				info("Exiting service loop for " + getConfig().getName());

			}
		};

		if (serviceManager.isServiceStandalone()) {
			Runtime.getRuntime().addShutdownHook(new ShutdownHook());
		}

		processor.start();			
	}

	/**
	 * Stops service
	 */
	@Override
	public void stop() throws Exception {
		// Posts STOPPING, interrupts the loop and joins it, so the loop's final STOPPED update and
		// close finish before stop returns. An already stopping or stopped service is only closed.
		if (!isStopping() && !isStopped()) {
			ServiceContext serviceContext = new ServiceContext(getCatDVapi());
			serviceContext.updateServiceStatus(getConfig(), ServiceStatus.CODE_STOPPING);
			if (processor != null) {
				processor.interrupt();
				processor.join();
				processor = null;
			}
		}
		close();
	}

	@Override
	public void close() throws Exception {
		// A second call does nothing, because the field is cleared after logging off.
		if (this.catDVapi != null) {
			this.catDVapi.logoff();
			this.catDVapi = null;
		}
	}

	@Override
	public long getLastLoaded() {
		return lastLoaded;
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	private boolean isInitialised() {
		return initialised;
	}

	@Override
	public boolean isRunning() {
		// ONLINE counts as running, so a verified service also passes this check.
		return getConfig().getStatus().getCode() == ServiceStatus.CODE_RUNNING || getConfig().getStatus().getCode() == ServiceStatus.CODE_ONLINE;
	}

	@Override
	public boolean isOnline() {
		return getConfig().getStatus().getCode() == ServiceStatus.CODE_ONLINE;
	}

	public boolean isStopping() {
		return getConfig().getStatus().getCode() == ServiceStatus.CODE_STOPPING;
	}

	public boolean isStopped() {
		return getConfig().getStatus().getCode() == ServiceStatus.CODE_STOPPED;
	}
	
	public boolean isPausing() {
		return getConfig().getStatus().getCode() == ServiceStatus.CODE_PAUSING;
	}
	
	@Override
	public boolean isPaused() {
		return getConfig().getStatus().getCode() == ServiceStatus.CODE_PAUSED;
	}

	/**
	 * Uses one job context per pass and keeps taking jobs until none is returned, because the
	 * limit is reached or nothing is queued. Returns early when the service is paused or not
	 * online.
	 */
	private void processJobs() throws Exception {

		info("Processing jobs for " + getConfig().getName() + " service");
		JobContext jobContext = createJobContext();

		Job job = null;

		// Set to now, so the first iteration always reloads and checks waiting and running jobs.
		long nextReload = System.currentTimeMillis();

		do {

			if (System.currentTimeMillis() >= nextReload) {

				// Advances from the previous target, not from now; with a 30000 ms delay and a
				// 70000 ms gap, the next iterations reload in turn until the target catches up.
				nextReload += getConfig().getLoopDelay();

				reload();

				if (isPaused()) {
					debug("processJobs", "Service " + getConfig().getName() + " is paused");
					return;
				}

				updateWaitingJobs(jobContext);
				checkRunningJobs(jobContext);

			}

			// Checked on every iteration, so a failed verification that drops the status to
			// RUNNING stops new jobs.
			if (!isOnline()) {
				debug("processJobs", "Service " + getConfig().getName() + " is not online");
				return;
			}


			// Under the service lock, so a finishing job's runner thread cannot start a job between
			// this check of the concurrent job limit and the start.
			synchronized (serviceConfig.getServiceLockObject()) {
				job = getNextJobToProcess(jobContext);
				if (job != null) {
					runJob(jobContext, job);
				}
			}
		}
		while (job != null);

		info("Finished processing jobs for service " + getConfig().getName());
	}

	protected Job getNextJobToProcess(JobContext jobContext) throws Exception {
		Job job = null;
		// Returns null without asking the server when the limit is reached; the context may also
		// return null when nothing is queued.
		if (!maxJobsAreRunning()) {
			debug("getNextJobToProcess", "Finding next job to process...");
			job = jobContext.findNextJobToProcess(getConfig().getType());
		}
		else {
			debug("getNextJobToProcess", "Max jobs now running for service " + getConfig().getName());		
		}
		return job;
	}

	@Override
	public void runJob(JobContext jobContext, Job job) throws Exception {

		if (job != null) {
			// Compare-and-set from the job's current status to RUNNING, so when several instances
			// race for one job only the winner runs it.
			boolean jobSetToRunning = jobContext.checkAndUpdateJobStatus(job, job.getStatusCode(), Job.STATUS_CODE_RUNNING, null, "");

			if (jobSetToRunning) {
				debug("runJob", "Allocating job to service: " + job.getId());
				job.setAllocatedToService(getConfig().getUID());
				job.setDateAllocated(System.currentTimeMillis());
				jobContext.allocateJobToService(job.getId(), job.getDateAllocated(), getConfig().getUID());

				debug("runJob", "Starting job thread...");
				Thread jobRunner = new Thread(new JobRunner(jobContext, job));
				// Registered before the thread starts, so the slot counts at once and the removal
				// done when the job finishes always finds the entry.
				jobRunners.put(job.getId(), jobRunner);
				jobRunner.start();

				info("Service " + getConfig().getName() + " started job: [" + job.getId() + "] " + job.getDescription());
				serviceManager.sendNotification(job.getStatusNotificationDetails());					
			}

		}
		else {
			debug("runJob", "No job found to process");
		}		
	}
	
	
	@Override
	public void jobProgressChanged(JobContext jobContext, Job job, JobEvent jobEvent) throws Exception {

		// Dispatches by event type; other types are ignored here.
		switch (jobEvent.getEventType()) {

		case JobEvent.JOB_UPDATE_DATA : {
			processJobDataEvent(jobContext, job, jobEvent);
			break;
		}
		case JobEvent.JOB_PROGRESSED : {
			processJobProgressEvent(jobContext, job, jobEvent);
			break;
		}
		case JobEvent.JOB_COMPLETE : {
			processJobCompleteEvent(jobContext, job, jobEvent);
			break;
		}
		case JobEvent.JOB_FAILED : {
			processJobFailedEvent(jobContext, job, jobEvent);
			break;
		}

		}


		
		// Only top-level jobs that complete or fail trigger this, taking the next job under the
		// service lock at once instead of waiting for the loop.
		if (job.getParentJobId() == null && 
				(jobEvent.getEventType().equals(JobEvent.JOB_COMPLETE) || jobEvent.getEventType().equals(JobEvent.JOB_FAILED)) ) {
			// check for next job to process as soon as it has finished
			synchronized (serviceConfig.getServiceLockObject()) {
				job = getNextJobToProcess(jobContext);
				if (job != null) {
					runJob(jobContext, job);
				}
			}
		}

	}

	protected void processJobDataEvent(JobContext jobContext, Job job, JobEvent jobEvent) throws Exception {
		// Empty event data causes no server update.
		if (jobEvent.getData().size() > 0) {
			job.updateJobData(jobEvent.getData());
			jobContext.updateJobData(job.getId(), job.getJobData());
		}		
		
	}
	
	protected void processJobProgressEvent(JobContext jobContext, Job job, JobEvent jobEvent) throws Exception {
		try {
			serviceManager.sendNotification(job.getProgressNotificationDetails(jobEvent.getPercentComplete()));
			jobContext.updateJobProgress(job, jobEvent.getPercentComplete());

			// A progress report clears the "Stalled" text set by checkRunningJobs by writing
			// RUNNING with an empty status.
			if (job.getStatus().contains("Stalled")) {
				jobContext.updateJobStatus(job, Job.STATUS_CODE_RUNNING, null, "");
			}
		} catch (ConnectException ex) {
			info("Failed to update progress on job [" + job.getId() + "] " + job.getDescription() + " - " + ex.getMessage());
		}		
	}
	protected void processJobCompleteEvent(JobContext jobContext, Job job, JobEvent jobEvent) throws Exception {
		// Under the service lock the slot is freed before the status is written, so a concurrent
		// limit check sees it. An error in the event still counts as completion, with the error
		// recorded on the job.
		synchronized (serviceConfig.getServiceLockObject()) {
			jobRunners.remove(job.getId());
			if (jobEvent.getError() == null) {
				jobContext.updateJobStatus(job, Job.STATUS_CODE_COMPLETE);
			}
			else {
				jobContext.updateJobStatus(job, Job.STATUS_CODE_COMPLETE, null, jobEvent.getError());
			}
			waitingJobTimers.remove(job.getId());
			
			serviceManager.sendNotification(job.getStatusNotificationDetails());
		}
		
		info("Service " + getConfig().getName() + " job complete: [" + job.getId() + "] " + job.getDescription());

	}
	protected void processJobFailedEvent(JobContext jobContext, Job job, JobEvent jobEvent) throws Exception {
		synchronized (serviceConfig.getServiceLockObject()) {
			jobRunners.remove(job.getId());
			// A fatal error ends the job as FAILED with no retry; any other error moves it to
			// WAITING to be retried.
			boolean fatalError = jobEvent.getError().isFatal();
			if (fatalError) {
				jobContext.updateJobStatus(job, Job.STATUS_CODE_FAILED, null, jobEvent.getError());
				waitingJobTimers.remove(job.getId());
			}
			else {
				jobContext.updateJobStatus(job, Job.STATUS_CODE_WAITING, null, jobEvent.getError());

				if (job.hasTimedOut()) {
					// Timed-out jobs get one more allowed retry, starting from the config's
					// delayed-retry count when the job data has none; with none stored and a count
					// of 3, 4 is stored.
					int maxRetries = job.getJobData().getInt(Job.DATA_MAX_RETRIES, getConfig().getNumDelayedRetries());				
					job.getJobData().put(Job.DATA_MAX_RETRIES, maxRetries + 1);
					jobContext.updateJobData(job.getId(), job.getJobData());
					info("Service " + getConfig().getName() + " job [" + job.getId() + "] " + job.getDescription() + " waiting for completion - incremented maxRetries to " + (maxRetries+1));
				}

				// If the job is FAILED after the update, its timer is dropped; otherwise a retry
				// time is scheduled.
				if (job.getStatusCode() == Job.STATUS_CODE_FAILED) {
					waitingJobTimers.remove(job.getId());
				}
				else {
					updateWaitingJobTimer(job);
				}
			}
			serviceManager.sendNotification(job.getStatusNotificationDetails());
		}

		String retry = (job.getStatusCode() == Job.STATUS_CODE_FAILED) ? "no retry" : "retry";
		info("Service " + getConfig().getName() + " job [" + job.getId() + "] " + job.getDescription() + " failed (" + retry + "): - " + jobEvent.getError());
	}

	private void updateWaitingJobTimer(Job job) {
		// Retry delay is one minute after 0 retries, otherwise 2^n minutes, capped by the timeout
		// or ordinary maximum when that is positive. With 3 retries the delay is 480000 ms; a
		// 300000 cap lowers it to 300000. The retry time counts from the job's last update.
		int maxRetryDelay = (job.hasTimedOut()) ? getConfig().getMaxTimeoutRetryDelay() : getConfig().getMaxRetryDelay();
		int numRetries = job.getJobData().getInteger(Job.DATA_NUM_RETRIES);
		long retryDelay = (numRetries == 0) ? ONE_MINUTE : (int)Math.pow(2, numRetries) * ONE_MINUTE;		
		if ((maxRetryDelay > 0) && ((retryDelay > maxRetryDelay))) {
			retryDelay = maxRetryDelay;
		}			
		waitingJobTimers.put(job.getId(), job.getDateLastUpdated() + retryDelay);		
	}

	private void updateWaitingJobs(JobContext jobContext) throws Exception {

		// Loads the timers lazily on the first reload pass.
		if (waitingJobTimers == null) {
			loadWaitingJobs(jobContext);
		}

		// Iterating a ConcurrentHashMap allows entries to be removed or replaced during the loop.
		for (Map.Entry<Integer, Long> timerEntry : waitingJobTimers.entrySet()) {
			int jobID = timerEntry.getKey();
			long retryTime = timerEntry.getValue();
			if (System.currentTimeMillis() > retryTime) {
				Job job = jobContext.findJobById(jobID);
				// The job is fetched again because its status may have changed since its timer was
				// set.
				if (job.getStatusCode() == Job.STATUS_CODE_WAITING) {						
					if (job.isReadyToRun()) {
						info("Re-queued waiting job [" + job.getId() + "] " + job.getDescription());
						jobContext.updateJobStatus(job, Job.STATUS_CODE_QUEUED);
						waitingJobTimers.remove(job.getId());
						serviceManager.sendNotification(job.getStatusNotificationDetails());
					}
					else {
						String message = "Retry failed, job not ready to run - " + job.getJobData().getString(Job.DATA_NOT_READY_MESSAGE);
						debug("updateWaitingJobs", "Waiting job [" + job.getId() + "] " + message);
						// A job that is not ready gets a failed result with the reason, and a new
						// timer from its stored retry count.
						jobContext.addJobResult(job, new JobResult(false, message));

						updateWaitingJobTimer(job);
					}
				}
				else {
					// Jobs no longer WAITING lose their timer.
					waitingJobTimers.remove(job.getId());
				}
			}
		}

	}

	private void loadWaitingJobs(JobContext jobContext) throws Exception {

		List<Job> waitingJobs;
		synchronized (serviceConfig.getServiceLockObject()) {
			waitingJobs = jobContext.findWaitingJobsToProcess(getConfig().getType());
		}

		Iterator<Job> waitingJobsIterator = waitingJobs.iterator();

		// Assigned before filling, because updateWaitingJobTimer writes into this field.
		waitingJobTimers =  new ConcurrentHashMap<Integer,Long>();

		while (waitingJobsIterator.hasNext()) {
			Job job = waitingJobsIterator.next();
			updateWaitingJobTimer(job);
		}

	}

	/**
	 * Checks running jobs allocated to this UID. One with no runner thread in this instance moves
	 * to WAITING. One silent past the retry delay moves to WAITING as timed out. One silent past
	 * the stalled delay stays RUNNING, marked "Stalled". Each change is a compare-and-set from
	 * RUNNING.
	 */
	private void checkRunningJobs(JobContext jobContext) throws Exception {

		List<Job> runningJobs;

		synchronized (serviceConfig.getServiceLockObject()) {
			runningJobs = jobContext.findRunningJobsToProcess(getConfig().getType(), getConfig().getUID(), 0, getConfig().getConcurrentJobLimit() * 2);
		}

		for (Job job : runningJobs) {

			if (!isRunningJob(job)) {					
				boolean statusUpdated = jobContext.checkAndUpdateJobStatus(job, Job.STATUS_CODE_RUNNING, Job.STATUS_CODE_WAITING, null, "Unexpected transfer failure");
				if (statusUpdated) {
					serviceManager.sendNotification(job.getStatusNotificationDetails());
				}
			}
			else if (System.currentTimeMillis() > job.getDateLastUpdated() + getConfig().getRetryRunningJobDelay()) {							
				boolean statusUpdated = jobContext.checkAndUpdateJobStatus(job, Job.STATUS_CODE_RUNNING, Job.STATUS_CODE_WAITING, null, "Timed out");
				if (statusUpdated) {
					serviceManager.sendNotification(job.getStatusNotificationDetails());
				}
			}	
			else if (System.currentTimeMillis() > (job.getDateLastUpdated() + getConfig().getStalledJobDelay()) && !job.getStatus().contains("Stalled")) {
				jobContext.checkAndUpdateJobStatus(job, Job.STATUS_CODE_RUNNING, Job.STATUS_CODE_RUNNING, null, "Stalled"); 
				
			}

			// Schedules a retry for any job whose status code now reads WAITING.
			if (job.getStatusCode() == Job.STATUS_CODE_WAITING) {
				updateWaitingJobTimer(job);
			}					
		}
	}

	
	/**
	 * Reloads config and leaves a STOPPING status alone so the loop can exit. PAUSING becomes
	 * PAUSED. Otherwise, once initialised, the service is verified and reloaded to pick up saved
	 * changes, and RUNNING becomes ONLINE. A ServiceException reloads, drops ONLINE back to
	 * RUNNING and records the message, so processJobs starts no jobs until a later verification
	 * passes.
	 */
	private void reload() throws Exception {
		JSONObject statusData = new JSONObject();
		
		load();
		
		if (isStopping()) {
			return;
		}
		
		if (isPausing()) {
			// switch service from pausing to paused
			info("Pausing service " + getConfig().getName());
			setStatus(ServiceStatus.CODE_PAUSED, null);
		}
		else {
			try {
				if (this.isInitialised()) {
					debug("reload", "Verifying service...");
					verifyService();
					load();
				}


				int statusCode = isRunning() ? ServiceStatus.CODE_ONLINE : getConfig().getStatus().getCode();
				setStatus(statusCode, statusData);

			} catch (ServiceException ex) {
				ex.printStackTrace();
				load();
				int statusCode = isRunning() ? ServiceStatus.CODE_RUNNING : getConfig().getStatus().getCode();
				statusData.put(ServiceStatus.DATA_ERR_MSG, ex.getMessage() != null ? ex.getMessage() : "Error unknown");
				setStatus(statusCode, statusData);
			}
		}
	}


	protected void setStatus(int statusCode, JSONObject statusData) throws Exception {
		ServiceContext serviceContext = new ServiceContext(getCatDVapi());
		// Adopts the config the server returns, so local status checks match the server.
		ServiceConfig updatedConfig = serviceContext.updateServiceStatus(getConfig(), statusCode, statusData);
		setConfig(updatedConfig);		
	}
	
	
	public boolean isRunningJob(Job job) {
		return jobRunners.containsKey(job.getId());
	}


	public boolean maxJobsAreRunning() {
		// Counts only jobs started by this instance.
		return getNumJobsRunningInService() >= serviceConfig.getConcurrentJobLimit() ;
	}

	protected int getNumJobsRunningInService() {
		return jobRunners.size();
	}
	
	protected RestAPI getCatDVapi() throws Exception {
		// Created on first use. While no processor thread exists, a session idle for apiTimeout or
		// longer is logged off and replaced; with the default 60000, a call 90 seconds after the
		// last gets a new session. While the loop runs, the session is kept until a connection
		// error clears it.
		if (catDVapi == null) {
			catDVapi = serviceManager.createRestAPI();

		}
		else if (processor == null) {
			if ((System.currentTimeMillis() - apiLastUsed) >= apiTimeout) {
				try {
					catDVapi.logoff();
				}
				catch (RestAPIAuthException ex) {
					// do nothing
				}
				catDVapi = serviceManager.createRestAPI();
			}
		}

		apiLastUsed = System.currentTimeMillis();

		return catDVapi;
	}

	protected void debug(String message) {
		this.serviceConfig.debug(message);
	}

	protected void debug(String methodName, String message) {
		this.serviceConfig.debug(this.getClass().getSimpleName(), methodName, message);
	}
	
	protected void info(String message) {
		this.serviceConfig.info(message);
	}

	/**
	 * Runs one job on its own thread, passing this service in both of the job's service-typed
	 * positions.
	 */
	private class JobRunner implements Runnable {

		JobContext jobContext;
		Job job;

		JobRunner(JobContext jobContext, Job job) {
			this.jobContext = jobContext;
			this.job = job;
		}

		@Override
		public void run() {
			job.run(jobContext, ServiceImpl.this, ServiceImpl.this);
		}

	}

}
