/*
 * Describes one notification from a running job: an event type plus a percent, a JSON data payload
 * or an error, depending on which constructor built it. Unset parts keep their defaults: empty
 * data, zero percent, no error.
 */
package telvabex.plugins.job;

import telvabex.plugins.shared.rest.serialization.JSONObject;

public class JobEvent
{
	public final static String
			JOB_PROGRESSED = "Job progressed",
			JOB_UPDATE_DATA = "Job update data",
			JOB_UPDATE_CLIP_PARAMS = "Job update clip params",
			JOB_COMPLETE = "Job complete",
			JOB_FAILED = "Job failed";

	private String eventType;
	private JSONObject data = new JSONObject();
	private int percentComplete = 0;
	private JobError error = null;

	public String toString()
	{
		return(eventType + ", " + data.toString() + ", " + percentComplete + (error != null ? ", " + error.getMessage() : ""));
	}
	
	// constructors
	public JobEvent(String eventType)
	{
		this.eventType = eventType;
	}

	public JobEvent(String eventType, JobError error)
	{
		this.eventType = eventType;
		this.error = error;
	}
	
	/**
	 * Progress events carry only the percent; data stays an empty object and error stays null.
	 */
	public JobEvent(int percentComplete)
	{
		this.eventType = JOB_PROGRESSED;
		this.percentComplete = percentComplete;
	}

	public JobEvent(JSONObject data)
	{
		this.eventType = JOB_UPDATE_DATA;
		// The object passed in is held as is, not copied, so later changes to it show in the
		// event.
		this.data = data;
	}

	public JobEvent(String eventType, JSONObject data)
	{
		this.eventType = eventType;
		this.data = data;
	}

	public JobEvent(JobError error)
	{
		this.eventType = JOB_FAILED;
		this.error = error;
	}
	
	// setters and getters
	
	public String getEventType()
	{
		return(eventType);
	}

	@Deprecated
    public void setData(String key, Object value)
	{
		data.put(key, value);
	}
	public JSONObject getData()
	{
		return(data);
	}
	
	public int getPercentComplete()
	{
		return(percentComplete);
	}
	
	public JobError getError()
	{
		return(error);
	}
}
