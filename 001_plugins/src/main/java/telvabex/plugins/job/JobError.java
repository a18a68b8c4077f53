/*
 * Carries one job failure: a message, optional numeric code, optional cause, optional output text,
 * a fatal flag, child error strings and a map of string details. It renders these as JSON or as
 * output text.
 */
package telvabex.plugins.job;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.plugins.shared.rest.serialization.JSONObject;

public class JobError
{
	private static final String DETAILS_MESSAGE = "message";

	private String message = "";
	private Integer code = null;
	private Throwable thr = null;
	private String output = null;
	private boolean fatal = false;
	private List<String> childErrors = new ArrayList<String>();

	protected Map<String, String> details;

	public JobError(String message)
	{
		this.message = message;
		this.details = new HashMap<String, String>();
	}

	public JobError(Integer code, String message)
	{
		this.code = code;
		this.message = message;
		this.details = new HashMap<String, String>();
	}

	public JobError(Throwable thr)
	{
		this.thr = thr;
		this.message = thr.getMessage();
		this.details = new HashMap<String, String>();
	}

	/**
	 * The message comes from the map's "message" entry, so it is null when that key is absent. The
	 * given map itself becomes the details, and later changes to it show here.
	 */
	public JobError(Map<String, String> details)
	{
		this.message = details.get(DETAILS_MESSAGE);
		this.details = details;
	}

	/**
	 * When a cause is set, its message wins over the stored one, although toString still returns
	 * the stored message.
	 */
	public String getMessage()
	{
		return(thr != null ? thr.getMessage() : message);
	}
	
	public Integer getCode()
	{
		return(code);
	}
	
	public Throwable getThrowable()
	{
		return(thr);
	}

	public void isFatal(boolean fatal)
	{
		this.fatal = fatal;
	}

	public boolean isFatal()
	{
		return fatal;
	}

	public void setChildErrors(List<String> childErrors)
	{
		this.childErrors = childErrors;
	}
	
	public List<String> getChildErrors()
	{
		return(this.childErrors);
	}
	
	public Map<String, String> getDetails()
	{
		return(this.details);
	}

	public String get(String name)
	{
		return(this.details.get(name));
	}

	public String toString()
	{
		return(message);
	}

	/**
	 * Output set through setOutput takes precedence. Otherwise a cause yields its message, a
	 * separator and the full stack trace, and without a cause the plain message is returned.
	 */
	public String getOutput()
	{
		if (output != null) return(output);

		String result = message;
		if (thr != null)
		{
	        StringWriter stackTraceWriter = new StringWriter();
			PrintWriter pw = new PrintWriter(stackTraceWriter);
			thr.printStackTrace(pw);
			String stacktrace = stackTraceWriter.toString();
			result = thr.getMessage() + " : \n" + stacktrace;
		}

		return result;
	}

	public void setOutput(String output)
	{
		this.output = output;
	}

	public JSONObject getAsJSONObject()
	{
		JSONObject jsonJobError = new JSONObject();
		JSONObject jsonDetails = new JSONObject();

		// The code may be null. The details are copied entry by entry into a nested "details"
		// object, so the JSON does not share the map.
		jsonJobError.put("code", getCode());
		jsonJobError.put("message", getMessage());
		for (Map.Entry<String, String> entry : getDetails().entrySet())
		{
			jsonDetails.put(entry.getKey(), entry.getValue());
		}
		jsonJobError.put("details", jsonDetails);

		return(jsonJobError);
	}
}
