/*
 * Holds the outcome of a job operation: a success flag, the job errors, the created job IDs and
 * jobs, and file and duplicate counts. The constructors fill every field except the duplicate
 * count, which stays 0 until setNumDuplicates is called. getErrorsAsString and getAsJSONObject
 * both walk the error list, so that list must be non-null for them.
 */
package telvabex.plugins.job;

import java.util.ArrayList;
import java.util.List;

import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class OperationResult {

	private   boolean           success;
	private   List<JobError>    errors;
	private   List<Integer>     jobIDs;
	private   List<Job>         jobs;
	private   int               numFiles = 0;
	private   int               numDuplicates = 0;

	public OperationResult(boolean success, List<JobError> errors) {
		// An error-only result carries empty ID and job lists and a file count of 0.
		this(success, new ArrayList<>(), new ArrayList<>(), 0, errors);
	}

	@Deprecated
	public OperationResult(boolean success, List<Integer> jobIDs, int numFiles, List<JobError> errors) {
		this(success, jobIDs, new ArrayList<>(), numFiles, errors);
	}

	public OperationResult(boolean success, List<Integer> jobIDs, List<Job> jobs, int numFiles, List<JobError> errors) {
		this.success = success;
		this.jobIDs = jobIDs;
		this.jobs = jobs;
		this.numFiles = numFiles;
		this.errors  = errors;
	}

	public boolean getSuccess() {
		return(this.success);
	}

	public List<Integer> getJobIDs() {
		return jobIDs;
	}

	public List<Job> getJobs() {
		return jobs;
	}

	public void setNumDuplicates(int numDuplicates) {
		this.numDuplicates = numDuplicates;
	}

	public int getNumDuplicates() {
		return this.numDuplicates;
	}

	public int getNumFiles() {
		return(this.numFiles);
	}

	public List<JobError> getErrors() {
		return(this.errors);
	}

	public String getErrorsAsString() {
		String result = "";

		for (JobError error : errors) {
			// A newline goes before every message except the first, so messages "a" and "b" give
			// "a\nb". While result is still empty, an empty message adds no separator.
			result += (result.equals("") ? error.getMessage() : "\n" + error.getMessage());
		}

		return result;
	}

	/**
	 * Job IDs and jobs are left out; only the flag, both counts and the serialized errors are
	 * written.
	 */
	public JSONObject getAsJSONObject() {
		JSONObject jsonArchiveResult = new JSONObject();
		JSONArray  jsonErrors        = new JSONArray();

		jsonArchiveResult.put("success", this.getSuccess());
		jsonArchiveResult.put("numFiles", this.getNumFiles());
		jsonArchiveResult.put("numDuplicates", this.getNumDuplicates());

		for (JobError jobError : this.getErrors()) {
			jsonErrors.add(jobError.getAsJSONObject());
		}

		jsonArchiveResult.put("errors", jsonErrors);

		return jsonArchiveResult;
	}

}
