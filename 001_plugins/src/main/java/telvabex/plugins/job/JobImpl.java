/*
 * Holds the shared state and bookkeeping for concrete jobs, leaving the service type and the run
 * step to subclasses. A new job starts queued, with its created and last-updated times equal to
 * the current time and an empty job data map. Every status change goes through setStatus, which
 * rebuilds the readable status from the job type and code. Readiness is tracked by the not-ready
 * key in the job data, and changing it switches the status between waiting and queued.
 */
package telvabex.plugins.job;

import java.util.Map;

import telvabex.plugins.service.Service;
import telvabex.plugins.service.ServiceState;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public abstract class JobImpl implements Job
{
	// job properties
	protected int id;
	protected String jobType;
	protected long dateCreated;
	protected long dateLastUpdated;
	protected String description;
	protected int priority = 0;
	protected int statusCode;
	protected String status;
	protected int percentComplete;
	protected int userId;
	protected Integer clipId = null;
	protected Integer parentJobId = null;
	protected String allocatedToService = null;
	protected Long dateAllocated = null;
	protected JSONObject jobData;

	/**
	 * The id stays 0 until setId is called, and priority defaults to 0; the status text starts as
	 * "Queued" rather than the generated form.
	 */
	public JobImpl(String jobType, String description, int aUserId, Integer aClipId)
	{
		this.jobType = jobType;
		this.description = description;
		this.statusCode = STATUS_CODE_QUEUED;
		this.status = STATUS_QUEUED;
		this.dateCreated = System.currentTimeMillis();
		this.dateLastUpdated = dateCreated;
		this.userId = aUserId;
		this.clipId = aClipId;
		this.jobData = new JSONObject();
	}
	
	public abstract String getServiceType();
	
	public void setId(int id)
	{
		this.id = id;
	}	
	public int getId()
	{
		return(id);
	}

	public String getJobType()
	{
		return jobType;
	}
	
	public boolean hasChildJobs()
	{
		return(false);
	}

	public int getUserId()
	{
		return(userId);
	}

	public Integer getClipId()
	{
		return(clipId);
	}

	public void setParentJobId(Integer parentJobId)
	{
		this.parentJobId = parentJobId;
	}
	
	public Integer getParentJobId()
	{
		return(parentJobId);
	}
	
	public void setDateCreated(long timestamp)
	{
		dateCreated = timestamp;
	}

	public long getDateCreated()
	{
		return(dateCreated);
	}

	public void setDateLastUpdated(long timestamp)
	{
		dateLastUpdated = timestamp;
	}
	
	public long getDateLastUpdated()
	{
		return(dateLastUpdated);
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return(description);
	}
	
	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public int getPriority()
	{
		return(priority);
	}
	
	public void setStatus(int statusCode)
	{
		// An empty description and error give the default text, so type "Archive" with code 2
		// reads "Archive running".
		setStatus(statusCode, "", "");
	}
	
	public void setStatus(int statusCode, String statusDescription, String errorMessage)
	{
		this.statusCode = statusCode;
		// Calls getJobType instead of reading the field, so a subclass override of the type also
		// changes the status text.
		this.status = JobHelper.generateStatusDetails(getJobType(), statusCode, statusDescription, errorMessage);
	}

	public String getStatus()
	{
		return(status);
	}
	
	public int getStatusCode()
	{
		return(statusCode);
	}

	public void setPercentComplete(int percentComplete)
	{
		this.percentComplete = percentComplete;
	}

	public int getPercentComplete()
	{
		return(percentComplete);
	}
	
	public void setAllocatedToService(String allocatedToService)
	{
		this.allocatedToService = allocatedToService;
	}

	public String getAllocatedToService()
	{
		return(allocatedToService);
	}
	
	public void setDateAllocated(Long dateAllocated)
	{
		this.dateAllocated = dateAllocated;
	}
	
	public Long getDateAllocated()
	{
		return(dateAllocated);
	}

	public void setJobData(JSONObject jobData)
	{
		this.jobData = jobData;
	}

	/**
	 * Merges entry by entry: keys in the argument overwrite existing ones and all other keys are
	 * kept, unlike setJobData, which replaces the whole map.
	 */
	public void updateJobData(JSONObject jobData)
	{
		for (Map.Entry<String, Object> jobDataEntry : jobData.entrySet())
		{
			this.jobData.put(jobDataEntry.getKey(), jobDataEntry.getValue());
		}
	}

	public JSONObject getJobData()
	{
		return(jobData);
	}

	@Override
	public void reviseClipMediaParameters(String userName, boolean statusChanged, String errorMsg)
	{
	}

    @Override
    public JSONObject getClipSourceMediaJson()
    {
        return new JSONObject();
    }

	// jobs may wait before running
    @Override
    public void isReadyToRun(boolean readyToRun, String message)
    {
        // When not ready, the status becomes waiting and the reason is recorded. When ready, the
        // reason is removed and the job is requeued, so the data key and the status change
        // together.
        if (!readyToRun)
        {
            setStatus(STATUS_CODE_WAITING);
            getJobData().put(DATA_NOT_READY_MESSAGE, message);
        }
        else
        {
            getJobData().remove(DATA_NOT_READY_MESSAGE);
            setStatus(STATUS_CODE_QUEUED);
        }
    }
    @Override
    public boolean isReadyToRun()
    {
        // Readiness depends only on whether the key is present, not on the status code, so setting
        // the status elsewhere does not change it.
        return(!getJobData().containsKey(DATA_NOT_READY_MESSAGE));
    }
	
	@Override
	public boolean hasTimedOut()
	{
		// Reports timed out only when the job data holds exactly "yes" under the
		// waiting-for-completion key; a missing key defaults to an empty string and reads as not
		// timed out.
		return(getJobData().getString(DATA_WAITING_FOR_COMPLETION, "").equals("yes"));
	}
	
	@Override
	public abstract void run(JobContext jobContext, Service service, ServiceState serviceState);
}
