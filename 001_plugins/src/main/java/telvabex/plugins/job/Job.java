/*
 * Defines the contract for a queued unit of work. A job holds an id, owning user, optional clip,
 * parent link, timestamps, priority, a numeric status code with readable status text, percent
 * complete, service allocation and a free-form JSON data map. The string constants name the stored
 * job and result fields and the keys used inside the job data. JobHelper maps status codes to
 * default status words and builds the readable status text that implementations keep alongside the
 * code.
 */
package telvabex.plugins.job;

import telvabex.plugins.service.Service;
import telvabex.plugins.service.ServiceState;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public interface Job
{
    /**
     * JobImpl stores the not-ready reason under this job data key and treats the key's presence as
     * meaning the job is not ready.
     */
    String DATA_NOT_READY_MESSAGE = "notReadyMessage";
    String DATA_FILE_SIZE = "File size";
	String DATA_NUM_RETRIES = "Number of retries";
	String DATA_MAX_RETRIES = "Max retries";
	String DATA_TIMED_OUT = "Job timed out";
	String DATA_WAITING_FOR_COMPLETION = "Waiting for completion";

	/**
	 * Codes run from 0 to 6. Code 0 has no status word, so getDefaultStatusDescription gives an
	 * empty word for it and for any code outside this range.
	 */
	int	 	STATUS_CODE_UNKNOWN = 0,
			STATUS_CODE_QUEUED = 1,
			STATUS_CODE_RUNNING = 2,
			STATUS_CODE_WAITING = 3,
			STATUS_CODE_COMPLETE = 4,
			STATUS_CODE_FAILED = 5,
			STATUS_CODE_CANCELLED = 6;

	String STATUS_QUEUED = "Queued", 
			STATUS_RUNNING = "Running", 
            STATUS_WAITING = "Waiting", // task is waiting before it can run
			STATUS_COMPLETE = "Complete", 
			STATUS_FAILED = "Failed",
			STATUS_CANCELLED = "Cancelled";
	
	// job fields
	String	FIELD_ID = "ID", 
			FIELD_JOB_TYPE = "jobType",
			FIELD_USER_ID = "userID",
			FIELD_CLIP_ID = "clipID",
			FIELD_PARENT_JOB_ID = "parentJobID",
			FIELD_CREATED_DATE = "createdDate",
			FIELD_LAST_MODIFIED_DATE = "lastModifiedDate",
			FIELD_DESCRIPTION = "description",
			FIELD_PRIORITY = "priority",
			FIELD_STATUS_CODE = "statusCode",
			FIELD_STATUS = "status",
			FIELD_PERCENT_COMPLETE = "percentComplete",
			FIELD_SERVICE_TYPE = "serviceType",
			FIELD_ALLOCATED_TO_SERVICE = "allocatedToService",
			FIELD_ALLOCATED_DATE = "allocatedDate",
			FIELD_DATA = "data";
	
	// job result fields
	String	RESULT_FIELD_ID = "ID",
			RESULT_FIELD_JOB_ID = "jobID",
			RESULT_FIELD_SUCCEEDED = "succeeded",
			RESULT_FIELD_CREATED_DATE = "createdDate",
			RESULT_FIELD_OUTPUT = "output";
	
	// setters and getters

	public void setId(int id);
	public int getId();
	public String getJobType();
	public boolean hasChildJobs();
	public int getUserId();
	public Integer getClipId();
	public void setParentJobId(Integer parentJobId);
	public Integer getParentJobId();
	public void setDateCreated(long timestamp);
	public long getDateCreated();
	public void setDateLastUpdated(long timestamp);
	public long getDateLastUpdated();
	public void setDescription(String description);
	public String getDescription();
	public void setPriority(int priority);
	public int getPriority();
	public void setStatus(int statusCode);
	public void setStatus(int statusCode, String statusDescription, String errorMessage);
	public int getStatusCode();
	public String getStatus();
	public void setPercentComplete(int percentComplete);
	public int getPercentComplete();
	public String getServiceType();
	public void setAllocatedToService(String allocatedToService);
	public String getAllocatedToService();
	public void setDateAllocated(Long dateAllocated);
	public Long getDateAllocated();
	public void setJobData(JSONObject jobData);
    public void updateJobData(JSONObject jobData);
	public JSONObject getJobData();

	public void reviseClipMediaParameters(String userName, boolean statusChanged, String errorMsg) throws Exception;
    public JSONObject getClipSourceMediaJson();
    /**
     * This overload records readiness from its boolean argument; the no-argument overload below
     * only queries it.
     */
    public void isReadyToRun(boolean readyToRun, String message);
    public boolean isReadyToRun();
	public boolean hasTimedOut();

	// methods
	
	public void run(JobContext jobContext, Service service, ServiceState serviceState);

	public String getProgressMessage(int progress);
	public JSONObject getProgressNotificationDetails(int progress);
	public JSONObject getStatusNotificationDetails();


	class JobHelper
	{
		/**
		 * Falls back to the default description when none or an empty one is given, then appends a
		 * non-empty error in parentheses. For example, type "Restore", code 5, no description and
		 * error "timeout" give "Restore failed (timeout)".
		 */
		public static String generateStatusDetails(String jobType, int statusCode, String statusDescription, String errorMessage)
		{
			if (statusDescription == null || statusDescription.isEmpty())
			{
				statusDescription = getDefaultStatusDescription(jobType, statusCode); 			
			}

			// if there's an error append it to the status message
			String statusDetails = statusDescription;
			if (errorMessage != null && !errorMessage.isEmpty())
			{
				statusDetails += " (" + errorMessage + ')';  
			}
			
			return(statusDetails);
		}
		
		public static String getDefaultStatusDescription(String jobType, int statusCode)
		{
			String statusForCode = "";
			
			// Codes with no case, including STATUS_CODE_UNKNOWN, leave the word empty, so the
			// result is the job type followed by a trailing space.
			switch (statusCode)
			{
				case STATUS_CODE_QUEUED:
					statusForCode = STATUS_QUEUED;
					break;
				case STATUS_CODE_RUNNING:
					statusForCode = STATUS_RUNNING;
					break;
				case STATUS_CODE_WAITING:
					statusForCode = STATUS_WAITING;
				    break;
				case STATUS_CODE_COMPLETE:
					statusForCode = STATUS_COMPLETE;
					break;
				case STATUS_CODE_FAILED:
					statusForCode = STATUS_FAILED;
					break;
				case STATUS_CODE_CANCELLED:
					statusForCode = STATUS_CANCELLED;
					break;
			}
			
			// Lower-casing turns "Queued" into "queued", so type "Archive" with code 1 gives
			// "Archive queued".
			return(jobType + ' ' +  statusForCode.toLowerCase());
		}

	}
}
