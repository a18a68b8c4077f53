/*
 * Keeps jobs, job results and clip archive parameters on the server by building JSON records and
 * passing them to the RestAPI held in catDVapi. addJob sends a whole record and copies the
 * returned ID onto the Job. The status, progress, allocation and single-field updates send only
 * the ID and the changed fields. Every job read goes through findJobsByComplexCriteria and
 * createJob, which rebuilds each record with the JobFactory registered for its type. The paging
 * finders repeat that read until a page comes back empty. Clip reads turn the server's clip JSON
 * into ServiceClip objects whose media parameters come from serviceConfig.
 */
package telvabex.plugins.job;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * The job store: jobs, their results and the clips they work on, kept by the server and reached
 * through its REST API. Stored job records are turned back into Jobs by the factory registered for
 * their job type.
 */
public abstract class JobContext
{
	/**
	 * Page size for findNextJobToProcess and findWaitingJobsToProcess, which keep asking until a
	 * page is empty. For example, 120 waiting jobs take requests at offsets 0, 50, 100 and 150,
	 * and the fourth comes back empty.
	 */
	private static final int JOBS_PER_PAGE = 50;

	/**
	 * Every server call in this class goes through this client; it is protected so subclasses can
	 * use it too.
	 */
	protected RestAPI catDVapi;
	/**
	 * Builds the media parameters for each ServiceClip and receives the debug messages.
	 */
	protected ServiceConfig serviceConfig;

	public JobContext(RestAPI catDVapi, ServiceConfig serviceConfig)
	{
		this.catDVapi = catDVapi;
		this.serviceConfig = serviceConfig;
	}

	/**
	 * Stores a new job and gives it the ID the server assigned.
	 * @return the new job ID, or 0 if nothing was stored
	 */
	public int addJob(Job job) throws Exception
	{
		// The retry count is seeded to 0 only when absent, so a job added with a count keeps it;
		// checkAndUpdateJobStatus later increments this value.
		if (!job.getJobData().containsKey(Job.DATA_NUM_RETRIES))
			job.getJobData().put(Job.DATA_NUM_RETRIES, 0);

		// No ID is sent because the server assigns one; the Job's own data map goes out as the
		// data field.
		JSONObject jsonJob = new JSONObject();
		jsonJob.put(Job.FIELD_JOB_TYPE, job.getJobType());
		jsonJob.put(Job.FIELD_USER_ID, job.getUserId());
		jsonJob.put(Job.FIELD_CLIP_ID, job.getClipId());
		jsonJob.put(Job.FIELD_PARENT_JOB_ID, job.getParentJobId());
		jsonJob.put(Job.FIELD_CREATED_DATE, job.getDateCreated());
		jsonJob.put(Job.FIELD_LAST_MODIFIED_DATE, job.getDateLastUpdated());
		jsonJob.put(Job.FIELD_DESCRIPTION, job.getDescription());
		jsonJob.put(Job.FIELD_PRIORITY, job.getPriority());
		jsonJob.put(Job.FIELD_STATUS_CODE, job.getStatusCode());
		jsonJob.put(Job.FIELD_STATUS, job.getStatus());
		jsonJob.put(Job.FIELD_PERCENT_COMPLETE, job.getPercentComplete());
		jsonJob.put(Job.FIELD_SERVICE_TYPE, job.getServiceType());
		jsonJob.put(Job.FIELD_ALLOCATED_TO_SERVICE, job.getAllocatedToService());
		jsonJob.put(Job.FIELD_ALLOCATED_DATE, job.getDateAllocated());
		jsonJob.put(Job.FIELD_DATA, job.getJobData());

		JSONObject storedJob = catDVapi.insertJob(jsonJob);
		// A null reply, or a reply without an ID, gives 0. The Job's ID is then left as it was, so
		// callers must check the return value.
		int jobId = storedJob != null ? storedJob.getInt(Job.FIELD_ID, 0) : 0;
		if (jobId != 0)
			job.setId(jobId);
		return jobId;
	}

	/**
	 * Compare and set: the status is written only while the stored job still has currentStatusCode
	 * (null accepts any). The Job object is updated too. Each change to waiting (3) counts as a retry.
	 * @return true if the status was written
	 */
	public boolean checkAndUpdateJobStatus(Job job, Integer currentStatusCode, Integer newStatusCode, String newStatusDescription, Object errorDetails) throws Exception
	{
		// The stored status is read from the server rather than from the Job object, so a change
		// made elsewhere, such as a cancellation, is seen before writing.
		int storedStatusCode = catDVapi.getJobById(job.getId()).getInt(Job.FIELD_STATUS_CODE, 0);
		// The Integer is unboxed, so the codes compare numerically. For example, cancelJob expects
		// QUEUED; if the stored job is already RUNNING, the method returns false without writing
		// anything.
		if (currentStatusCode != null && storedStatusCode != currentStatusCode)
			return false;

		// A null errorDetails becomes an empty string; otherwise its toString() is passed on to
		// the Job.
		job.setStatus(newStatusCode, newStatusDescription, errorDetails != null ? errorDetails.toString() : "");
		job.setDateLastUpdated(System.currentTimeMillis());

		// Only the ID, the two status fields and the modified date are sent; data is added below
		// only when the retry count changes.
		JSONObject jsonJob = new JSONObject();
		jsonJob.put(Job.FIELD_ID, job.getId());
		jsonJob.put(Job.FIELD_STATUS_CODE, job.getStatusCode());
		jsonJob.put(Job.FIELD_STATUS, job.getStatus());
		jsonJob.put(Job.FIELD_LAST_MODIFIED_DATE, job.getDateLastUpdated());
		// The retry count rises only on a transition into waiting, judged by the stored status.
		// With a count of 0, moving a queued job to waiting sends a count of 1. A second call
		// while the job is still waiting sends no data, and the count stays at 1.
		if (newStatusCode == Job.STATUS_CODE_WAITING && storedStatusCode != Job.STATUS_CODE_WAITING)
		{
			job.getJobData().put(Job.DATA_NUM_RETRIES, job.getJobData().getInt(Job.DATA_NUM_RETRIES, 0) + 1);
			jsonJob.put(Job.FIELD_DATA, job.getJobData());
		}
		catDVapi.updateJob(jsonJob);
		return true;
	}

	public void updateJobStatus(Job job, int newStatusCode) throws Exception
	{
		updateJobStatus(job, newStatusCode, null, "");
	}

	/**
	 * Passes null as the expected status, so the write happens whatever the stored status is.
	 */
	public void updateJobStatus(Job job, Integer newStatusCode, String newStatusDescription, Object errorDetails) throws Exception
	{
		checkAndUpdateJobStatus(job, null, newStatusCode, newStatusDescription, errorDetails != null ? errorDetails : "");
	}

	/**
	 * Updates the Job object and sends only the progress and a new modified date; the status is
	 * left alone.
	 */
	public void updateJobProgress(Job job, int percentComplete) throws Exception
	{
		job.setPercentComplete(percentComplete);
		job.setDateLastUpdated(System.currentTimeMillis());

		JSONObject jsonJob = new JSONObject();
		jsonJob.put(Job.FIELD_ID, job.getId());
		jsonJob.put(Job.FIELD_PERCENT_COMPLETE, percentComplete);
		jsonJob.put(Job.FIELD_LAST_MODIFIED_DATE, job.getDateLastUpdated());
		catDVapi.updateJob(jsonJob);
	}

	/**
	 * Sends the given object as the job's whole data field; no Job object is touched.
	 */
	public void updateJobData(int jobId, JSONObject data) throws Exception
	{
		updateJobField(jobId, Job.FIELD_DATA, data);
	}

	protected void updateJobDesc(int jobId, String description) throws Exception
	{
		updateJobField(jobId, Job.FIELD_DESCRIPTION, description);
	}

	/**
	 * Records which service instance took the job and when. It works from an ID only, so no Job
	 * object is updated and the status is not changed.
	 */
	public void allocateJobToService(int jobId, Long dateAllocated, String serviceUID) throws Exception
	{
		JSONObject jsonJob = new JSONObject();
		jsonJob.put(Job.FIELD_ID, jobId);
		jsonJob.put(Job.FIELD_ALLOCATED_TO_SERVICE, serviceUID);
		jsonJob.put(Job.FIELD_ALLOCATED_DATE, dateAllocated);
		catDVapi.updateJob(jsonJob);
	}

	/**
	 * Shared by the single-field updates: the record carries only the ID and that one field.
	 */
	private void updateJobField(int jobId, String fieldName, Object value) throws Exception
	{
		JSONObject jsonJob = new JSONObject();
		jsonJob.put(Job.FIELD_ID, jobId);
		jsonJob.put(fieldName, value);
		catDVapi.updateJob(jsonJob);
	}

	/**
	 * Releases a parent job that was queued not ready to run, once its child jobs exist.
	 */
	protected void updateBulkJobReadyToRun(Job job) throws Exception
	{
		// Called first so that the status, description and data sent below are the values the Job
		// holds after this call.
		job.isReadyToRun(true, null);

		JSONObject jsonJob = new JSONObject();
		jsonJob.put(Job.FIELD_ID, job.getId());
		jsonJob.put(Job.FIELD_STATUS_CODE, job.getStatusCode());
		jsonJob.put(Job.FIELD_STATUS, job.getStatus());
		jsonJob.put(Job.FIELD_DESCRIPTION, job.getDescription());
		jsonJob.put(Job.FIELD_DATA, job.getJobData());
		catDVapi.updateJob(jsonJob);
	}

	/**
	 * Cancels (6) a job that is queued or waiting.
	 */
	public boolean cancelJob(Job job) throws Exception
	{
		// The Job object's status serves as the expected stored status. If the object says queued
		// but the stored job is already running, the compare fails and false is returned.
		int statusCode = job.getStatusCode();
		if (statusCode != Job.STATUS_CODE_QUEUED && statusCode != Job.STATUS_CODE_WAITING)
			return false;
		return checkAndUpdateJobStatus(job, statusCode, Job.STATUS_CODE_CANCELLED, null, "");
	}

	public void addJobResult(Job job, JobResult jobResult) throws Exception
	{
		// One result row per call; the server's ID for the row is not read back.
		JSONObject jsonJobResult = new JSONObject();
		jsonJobResult.put(Job.RESULT_FIELD_JOB_ID, job.getId());
		jsonJobResult.put(Job.RESULT_FIELD_SUCCEEDED, jobResult.getSucceeded());
		jsonJobResult.put(Job.RESULT_FIELD_CREATED_DATE, jobResult.getTimestamp());
		jsonJobResult.put(Job.RESULT_FIELD_OUTPUT, jobResult.getOutput());
		catDVapi.insertJobResult(jsonJobResult);
	}

	public ArrayList<JobResult> findJobResults(int jobId) throws Exception
	{
		ArrayList<JobResult> jobResults = new ArrayList<JobResult>();
		JSONArray jsonJobResults = catDVapi.getJobResults(jobId);
		// A null array from the server gives an empty list.
		for (int i = 0; jsonJobResults != null && i < jsonJobResults.size(); i++)
		{
			JSONObject jsonJobResult = jsonJobResults.getJsonObject(i);
			// Missing fields default to ID 0, succeeded false and a created date of 0; output may
			// be null.
			jobResults.add(new JobResult(jsonJobResult.getInt(Job.RESULT_FIELD_ID, 0), jsonJobResult.getBoolean(Job.RESULT_FIELD_SUCCEEDED, false),
					jsonJobResult.getString(Job.RESULT_FIELD_OUTPUT), jsonJobResult.getLong(Job.RESULT_FIELD_CREATED_DATE, 0L)));
		}
		return jobResults;
	}

	public Job findJobById(int jobId) throws Exception
	{
		JSONObject jsonJob = catDVapi.getJobById(jobId);
		// A missing job throws JobNotFoundException, whereas findNextJobToProcess returns null
		// when nothing matches.
		if (jsonJob == null)
			throw new JobNotFoundException("Job not found [" + jobId + "]");
		return createJob(jsonJob);
	}

	public List<Job> findChildJobs(int parentJobId, int offset, int limit) throws Exception
	{
		// A single criterion: children of this parent in ascending ID order, one page given by
		// offset and limit.
		return findJobsByComplexCriteria(new String[][][] {{{Job.FIELD_PARENT_JOB_ID, Integer.toString(parentJobId)}, {"sortBy", Job.FIELD_ID}, {"sortDir", "ASC"}}}, offset, limit);
	}

	/**
	 * Each criterion is a list of {job field, value} pairs, all of which a job must match; a job
	 * matching any criterion is returned.
	 */
	protected List<Job> findJobsByComplexCriteria(String[][][] criteria, int offset, int limit) throws Exception
	{
		// The sortBy and sortDir pairs travel as ordinary pairs inside each criterion. Period is
		// passed as null, so no time window applies, and a missing items array gives an empty
		// list.
		List<Job> jobs = new ArrayList<Job>();
		JSONArray jsonJobs = catDVapi.getJobsByComplexCriteria(criteria, null, offset, limit).getJSONArray("items");
		for (int i = 0; jsonJobs != null && i < jsonJobs.size(); i++)
			jobs.add(createJob(jsonJobs.getJsonObject(i)));
		return jobs;
	}

	/**
	 * The clip's jobs, newest first.
	 */
	protected List<Job> findJobsForClip(String serviceType, int clipId, int offset, int limit) throws Exception
	{
		// Sorted by descending ID, so the highest IDs come first.
		return findJobsByComplexCriteria(new String[][][] {{{Job.FIELD_SERVICE_TYPE, serviceType}, {Job.FIELD_CLIP_ID, Integer.toString(clipId)}, {"sortBy", Job.FIELD_ID}, {"sortDir", "DESC"}}}, offset, limit);
	}

	/**
	 * The queued top-level job that is ready to run, highest priority first, then oldest.
	 */
	public Job findNextJobToProcess(String serviceType) throws Exception
	{
		// The value "null" for the parent field selects top-level jobs only, sorted by priority in
		// descending order.
		String[][][] criteria = {{{Job.FIELD_SERVICE_TYPE, serviceType}, {Job.FIELD_STATUS_CODE, Integer.toString(Job.STATUS_CODE_QUEUED)},
				{Job.FIELD_PARENT_JOB_ID, "null"}, {"sortBy", Job.FIELD_PRIORITY}, {"sortDir", "DESC"}}};
		List<Job> jobs;
		// Jobs that are not ready to run are skipped and paging goes on. If the first 50 are all
		// unready, a second request is made at offset 50. When the pages run out with no ready
		// job, the method returns null.
		for (int offset = 0; !(jobs = findJobsByComplexCriteria(criteria, offset, JOBS_PER_PAGE)).isEmpty(); offset += JOBS_PER_PAGE)
		{
			for (Job job : jobs)
				if (job.isReadyToRun())
					return job;
		}
		return null;
	}

	public List<Job> findWaitingJobsToProcess(String serviceType) throws Exception
	{
		String[][][] criteria = {{{Job.FIELD_SERVICE_TYPE, serviceType}, {Job.FIELD_STATUS_CODE, Integer.toString(Job.STATUS_CODE_WAITING)}, {"sortBy", Job.FIELD_ID}, {"sortDir", "ASC"}}};
		List<Job> waitingJobs = new ArrayList<Job>();
		List<Job> jobs;
		// Collects every page, so the whole waiting backlog is held in one list in ascending ID
		// order.
		for (int offset = 0; !(jobs = findJobsByComplexCriteria(criteria, offset, JOBS_PER_PAGE)).isEmpty(); offset += JOBS_PER_PAGE)
			waitingJobs.addAll(jobs);
		return waitingJobs;
	}

	public List<Job> findRunningJobsToProcess(String serviceType, String serviceUID, int offset, int limit) throws Exception
	{
		// Only running jobs allocated to this service UID, and only the one page asked for; the
		// caller does any paging.
		return findJobsByComplexCriteria(new String[][][] {{{Job.FIELD_SERVICE_TYPE, serviceType}, {Job.FIELD_STATUS_CODE, Integer.toString(Job.STATUS_CODE_RUNNING)},
				{Job.FIELD_ALLOCATED_TO_SERVICE, serviceUID}, {"sortBy", Job.FIELD_ID}, {"sortDir", "ASC"}}}, offset, limit);
	}

	public JSONArray findAllJobsForDisplay(String serviceType, String parentJobID, String period, Integer max) throws Exception
	{
		// Passes no status codes, so a single criterion without a status pair matches every
		// status.
		return findJobsForDisplay(serviceType, parentJobID, period, max);
	}

	public JSONArray findPendingJobsForDisplay(String serviceType, String parentJobID, String period, Integer max) throws Exception
	{
		// Three status codes make three criteria, and a job matching any one of them is returned.
		return findJobsForDisplay(serviceType, parentJobID, period, max, Job.STATUS_CODE_QUEUED, Job.STATUS_CODE_RUNNING, Job.STATUS_CODE_WAITING);
	}

	public JSONArray findCompleteJobsForDisplay(String serviceType, String parentJobID, String period, Integer max) throws Exception
	{
		return findJobsForDisplay(serviceType, parentJobID, period, max, Job.STATUS_CODE_COMPLETE);
	}

	public JSONArray findFailedJobsForDisplay(String serviceType, String parentJobID, String period, Integer max) throws Exception
	{
		return findJobsForDisplay(serviceType, parentJobID, period, max, Job.STATUS_CODE_FAILED);
	}

	/**
	 * The job records, newest first, with any of the status codes given (any status if none).
	 * @param parentJobID	"null" for top-level jobs
	 * @param period		e.g. "1h" or "7d"
	 * @param max			null for no limit
	 */
	private JSONArray findJobsForDisplay(String serviceType, String parentJobID, String period, Integer max, int... statusCodes) throws Exception
	{
		String[][] query = {{Job.FIELD_SERVICE_TYPE, serviceType}, {Job.FIELD_PARENT_JOB_ID, parentJobID}, {"sortBy", Job.FIELD_ID}, {"sortDir", "DESC"}};
		// At least one criterion is built. Three codes give three criteria of five pairs each; no
		// codes give one criterion of the four base pairs.
		String[][][] criteria = new String[Math.max(statusCodes.length, 1)][][];
		for (int i = 0; i < criteria.length; i++)
		{
			// Arrays.copyOf copies only the outer array, so the base pair arrays are shared
			// between criteria; the extra last slot, null after the copy, is filled below with the
			// status pair.
			criteria[i] = Arrays.copyOf(query, query.length + (statusCodes.length > 0 ? 1 : 0));
			if (statusCodes.length > 0)
				criteria[i][query.length] = new String[] {Job.FIELD_STATUS_CODE, Integer.toString(statusCodes[i])};
		}
		// The offset is 0 only when max is given; with no max, both offset and limit are null. A
		// missing items array becomes an empty JSONArray.
		JSONArray jsonJobs = catDVapi.getJobsByComplexCriteria(criteria, period, max != null ? 0 : null, max).getJSONArray("items");
		return jsonJobs != null ? jsonJobs : new JSONArray();
	}

	/**
	 * Turns a stored job record into a Job through the factory registered for its job type.
	 */
	protected Job createJob(JSONObject jsonJob) throws Exception
	{
		String jobType = jsonJob.getString(Job.FIELD_JOB_TYPE);
		// An unregistered job type throws the same JobNotFoundException type that findJobById
		// throws for a missing job.
		JobFactory jobFactory = JobFactoryRegistry.get(jobType);
		if (jobFactory == null)
			throw new JobNotFoundException("No job factory registered for job type '" + jobType + "'");

		// The factory receives this context and the core fields. The clip ID is read as a nullable
		// Integer, and the user ID and status code default to 0.
		Job job = jobFactory.createJob(this, jobType, jsonJob.getInt(Job.FIELD_STATUS_CODE, 0), jsonJob.getString(Job.FIELD_STATUS),
				jsonJob.getInt(Job.FIELD_USER_ID, 0), jsonJob.getInteger(Job.FIELD_CLIP_ID));
		job.setId(jsonJob.getInt(Job.FIELD_ID, 0));
		job.setParentJobId(jsonJob.getInteger(Job.FIELD_PARENT_JOB_ID));
		job.setDateCreated(jsonJob.getLong(Job.FIELD_CREATED_DATE, 0L));
		job.setDateLastUpdated(jsonJob.getLong(Job.FIELD_LAST_MODIFIED_DATE, 0L));
		// The description the factory set is the fallback, so a record without one keeps it.
		job.setDescription(jsonJob.getString(Job.FIELD_DESCRIPTION, job.getDescription()));
		job.setPriority(jsonJob.getInt(Job.FIELD_PRIORITY, 0));
		job.setPercentComplete(jsonJob.getInt(Job.FIELD_PERCENT_COMPLETE, 0));
		job.setAllocatedToService(jsonJob.getString(Job.FIELD_ALLOCATED_TO_SERVICE));
		job.setDateAllocated(jsonJob.getLong(Job.FIELD_ALLOCATED_DATE));
		// Data replaces the factory's only when the record has a data object.
		if (jsonJob.getJSONObject(Job.FIELD_DATA) != null)
			job.setJobData(jsonJob.getJSONObject(Job.FIELD_DATA));
		return job;
	}

	/**
	 * @return the clip, or one named "Clip not found" if the server cannot return it
	 */
	public ServiceClip getClip(int clipId) throws Exception
	{
		// Any exception, whether from the server or from building the clip, yields a placeholder.
		// It keeps the requested ID and has an empty media path and parameters, and the error is
		// only logged through debug.
		try
		{
			return createServiceClip(catDVapi.getClip(clipId));
		}
		catch (Exception ex)
		{
			debug("JobContext", "getClip", "Clip [" + clipId + "] not found - " + ex.getMessage());
			return new ServiceClip(clipId, "Clip not found", "", 0, "", null, serviceConfig.createServiceMediaParameters("", new HashMap<String, String>()));
		}
	}

	/**
	 * The clips and the members of the metaclips among them, by clip ID; clips the server cannot
	 * return are left out.
	 */
	public Map<Integer, ServiceClip> getClips(int[] clipIds) throws Exception
	{
		// Insertion order keeps the requested order, with each metaclip's members listed right
		// after it.
		Map<Integer, ServiceClip> clips = new LinkedHashMap<Integer, ServiceClip>();
		for (int clipId : clipIds)
		{
			try
			{
				JSONObject jsonClip = catDVapi.getClip(clipId);
				// The clip is stored before its members are fetched. If a member fetch throws, the
				// metaclip and the members already added stay, and the remaining members are
				// skipped.
				clips.put(clipId, createServiceClip(jsonClip));
				JSONArray members = jsonClip.getJSONArray("members");
				for (int i = 0; members != null && i < members.size(); i++)
				{
					// Each member entry is used only for its ID; the full member is fetched in a
					// separate request, with ID 0 if the entry has none.
					ServiceClip member = createServiceClip(catDVapi.getClip(members.getJsonObject(i).getInt(Job.FIELD_ID, 0)));
					member.setMetaclipID(clipId);
					// Keyed by the member's own clip ID, so a clip that is also requested
					// directly, or that sits in two metaclips, is overwritten by the later entry.
					clips.put(member.getClipID(), member);
				}
			}
			catch (Exception ex)
			{
				debug("JobContext", "getClips", "Clip [" + clipId + "] not found - " + ex.getMessage());
			}
		}
		return clips;
	}

	private ServiceClip createServiceClip(JSONObject jsonClip)
	{
		// Without a media object there are no parameters and the media path is null.
		JSONObject jsonMedia = jsonClip.getJSONObject("media");
		JSONObject metadata = jsonMedia != null ? jsonMedia.getJSONObject("metadata") : null;
		Map<String, String> params = new HashMap<String, String>();
		if (metadata != null)
		{
			for (Map.Entry<String, Object> entry : metadata.entrySet())
				if (entry.getValue() != null)
					params.put(entry.getKey(), entry.getValue().toString());
		}
		String mediaPath = jsonMedia != null ? jsonMedia.getString("filePath") : null;
		return new ServiceClip(jsonClip, serviceConfig.createServiceMediaParameters(mediaPath, params));
	}

	/**
	 * Lets the job revise its clip's archive parameters, then writes them to the clip's source media.
	 */
	protected void reviseAndUpdateClipMediaParameters(Job job, boolean statusChanged, String errorMsg) throws Exception
	{
		// The user name is fetched first because the job's revision takes it. The revision must
		// come before the write so that the source media receives the revised parameters.
		String userName = catDVapi.getUser(job.getUserId()).getString("name");
		job.reviseClipMediaParameters(userName, statusChanged, errorMsg);
		catDVapi.updateSourceMediaMatchingMediaPath(job.getClipSourceMediaJson());
	}

	public void updateClipMediaParameters(ServiceClip clip) throws Exception
	{
		// The clip's parameters are turned into a plain map before sending.
		updateSourceMediaParameters(clip.getSourceMediaID(), clip.getMediaPath(), clip.getParams().toMap());
	}

	protected void updateSourceMediaParameters(int sourceMediaId, String mediaPath, Map<String, String> params) throws Exception
	{
		// The ID, filePath and metadata are the only members sent.
		JSONObject jsonSourceMedia = new JSONObject();
		jsonSourceMedia.put("ID", sourceMediaId);
		jsonSourceMedia.put("filePath", mediaPath);
		jsonSourceMedia.put("metadata", params);
		catDVapi.updateSourceMediaMatchingMediaPath(jsonSourceMedia);
	}

	public void debug(String className, String methodName, String message)
	{
		// All debug output is delegated to the service config.
		serviceConfig.debug(className, methodName, message);
	}
}
