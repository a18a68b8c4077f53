/*
 * Queues archive backup and restore jobs for clips, keeps each clip's archive media parameters in
 * step with job status, and purges local media once it is known to be archived. Scheduling checks
 * each clip, builds a child job with fresh archive parameters and an object key, and may attach it
 * to a bulk parent job that is split into batches. Parents are added not ready before their
 * children and are released by updateBulkJobReadyToRun only after every child is queued. Status
 * changes run under the service lock object and are passed from a bulk parent to its unfinished
 * children. Media store definitions come from the REST API and are cached in jsonMediaStores until
 * resetMediaStores clears them.
 */
package telvabex.plugins.archive.job;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.archive.PurgeError;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobContextFactory;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobQueueError;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.MediaStore;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServicePath;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

/**
 * Handles queuing new jobs and updating existing jobs.
 */
public class ArchiveJobContext extends JobContext {

	/**
	 * Gives code that works through JobContextFactory an ArchiveJobContext built from the supplied
	 * REST client and service config.
	 */
	public static class ArchiveJobContextFactory implements JobContextFactory {
		@Override
	    public JobContext createJobContext (RestAPI catDVapi, ServiceConfig serviceConfig) throws Exception {
	    	return new ArchiveJobContext (catDVapi, serviceConfig);
	    }
	}

	public ArchiveJobContext (RestAPI restAPI, ServiceConfig serviceConfig) {
		super (restAPI, serviceConfig);
	}

	/**
	 * Throws ClassCastException if the context was built with a config that is not an
	 * ArchiveServiceConfig.
	 */
	public ArchiveServiceConfig getArchiveServiceConfig () {
		return (ArchiveServiceConfig)serviceConfig;
	}

	// Update the clip's media parameters once a clip job has been queued
	@Override
	public int addJob (final Job job) throws Exception {
		// A returned item ID of 0 means nothing was queued, so the clip is left untouched; bulk
		// parent jobs are also skipped because only ClipArchiveJob has a clip to revise.
		int itemId = super.addJob(job);
		if (itemId != 0 && job instanceof ClipArchiveJob) {
			// Passes true as the status-changed flag and empty error details, so a newly queued
			// job's status is written to the clip's media parameters.
			reviseAndUpdateClipMediaParameters (job, true, "");
		}

		return itemId;
	}

	public void updateClipArchiveKey (ServiceClip jobClip, String archiveType, String archiveKey)
	throws Exception {
		// Only the object ID is set on these parameters, so the metadata map sent carries the
		// archive type and key and nothing taken from the clip's current parameters.
		ArchiveParameters params = new ArchiveParameters (archiveType);
		params.setObjectId(archiveKey);
		JSONObject jsonClipSourceMedia = new JSONObject();
		jsonClipSourceMedia.put ("ID", jobClip.getSourceMediaID());
		jsonClipSourceMedia.put ("filePath", jobClip.getMediaPath());
		jsonClipSourceMedia.put ("metadata", params.toMap());
		// The REST call matches the source media by the filePath entry, with the ID sent next to
		// it.
		catDVapi.updateSourceMediaMatchingMediaPath (jsonClipSourceMedia);
	}

	@Override
	public boolean checkAndUpdateJobStatus(Job job, Integer currentStatusCode, Integer newStatusCode, String newStatusDescription, Object errorDetails) throws Exception {
		boolean result = false;

		// Holding the service lock makes the status read, the base update, the child cascade and
		// the retry check one step for every thread that locks the same object.
		synchronized (serviceConfig.getServiceLockObject()) {
			// Read before the base call changes the job's status, so it compares the new code with
			// the status before this update.
			boolean statusChanged = newStatusCode != job.getStatusCode();
			result = super.checkAndUpdateJobStatus (job, currentStatusCode, newStatusCode, newStatusDescription, errorDetails);
			if (result && job instanceof ClipArchiveJob) {
				ServiceClip clip = ((ClipArchiveJob)job).getClip();
				// Clips whose name is the literal "Clip not found" are only logged; their media
				// parameters are not written back.
				if (clip.getClipName().equals("Clip not found")) {
					debug ("checkAndUpdateJobStatus", "Not updating clip [" + clip.getClipID() + "] media parameters: Clip not found");
				} else {
					// The status text stored on the clip joins the job type, new code, description
					// and error details into one string.
					String archiveStatusDetails = Job.JobHelper.generateStatusDetails(job.getJobType(), newStatusCode, newStatusDescription, errorDetails.toString());
					((ClipArchiveJob)job).getClip().getParams().setStatus (archiveStatusDetails);
					reviseAndUpdateClipMediaParameters (job, statusChanged, errorDetails.toString());
				}
			} else if (result && job instanceof BulkArchiveJob) {
				// Child errors are matched to children by position in ascending job ID order. For
				// example, with childErrors ["", "disk full"], the first child gets the parent's
				// errorDetails (its entry is empty) and the second gets "disk full". Any child
				// beyond the list's end gets the parent's errorDetails.
				List<String> childErrors = errorDetails instanceof JobError ? ((JobError)errorDetails).getChildErrors() : new ArrayList<>();
				int errorIndex = 0;

				// Get all child jobs and update those that are not complete with the new status code/description/details
				int offset = 0;
				// Children are read in pages of 50 by offset until a page comes back empty; the
				// query filters only on parent ID, so status changes made here do not shift later
				// pages.
				int jobsPerPage = 50;
				String[][][] queries = new String[][][]
						{{{Job.FIELD_PARENT_JOB_ID, Integer.toString(job.getId())},
							{"sortBy", Job.FIELD_ID},
							{"sortDir", "ASC"}}};
				List<Job> jobs;
				do {
					jobs = findJobsByComplexCriteria(queries, offset, jobsPerPage);
					for (Job childJob : jobs) {
						// Complete and failed children keep their final status, but errorIndex
						// still advances past them so later positions stay aligned.
						if (childJob.getStatusCode() != Job.STATUS_CODE_COMPLETE && childJob.getStatusCode() != Job.STATUS_CODE_FAILED) {
							Object childError;
							if (childErrors.size() > errorIndex && !childErrors.get(errorIndex).isEmpty()) {
								childError = childErrors.get(errorIndex);
							} else {
								childError = errorDetails;
							}
							updateJobStatus(childJob, newStatusCode, newStatusDescription, childError);
						}
						// Counts every child, finished or not, so the index tracks the child's
						// position in the sorted list.
						errorIndex++;
					}

					offset += jobsPerPage;
				} while (jobs.size() > 0);
			}
			// A job moved to waiting has used up a retry; once the retry count reaches the limit
			// it is failed instead of waiting again.
			if (result && newStatusCode == Job.STATUS_CODE_WAITING) {

				Integer serviceMaxRetries = serviceConfig.getNumDelayedRetries();
				Integer jobMaxRetries = job.getJobData().getInteger (Job.DATA_MAX_RETRIES);
				// A positive per-job limit wins over the service-wide one. For example, a job
				// limit of 0 and a service limit of 3 give maxRetries 3, so a job with
				// DATA_NUM_RETRIES 3 is failed.
				int maxRetries = jobMaxRetries != null && jobMaxRetries > 0 ? jobMaxRetries : serviceMaxRetries;

				if (job.getJobData().getInteger (Job.DATA_NUM_RETRIES) >= maxRetries) {
					updateJobStatus (job, Job.STATUS_CODE_FAILED, null, new JobError("Maximum retries attempted, job is not recoverable."));
					info ("Service " + getArchiveServiceConfig().getName() + " job failed: " + job.getDescription() + " - " + "Maximum retries attempted, job is not recoverable.");
				}
			}
		}

		return result;
	}

	/**
	 * Purges each clip in turn. Success is true if at least one clip was purged, numFiles counts
	 * the purged clips, and all errors are merged. An empty list gives success false and 0 files.
	 */
	public OperationResult purgeClips(List<ServiceClip> clips, ArchiveServiceState archiveServiceState) throws Exception {
		boolean	success = false;
		int		numFiles = 0;
		List<JobError> jobErrors = new ArrayList<>();

		for (ServiceClip clip : clips) {
			OperationResult purgeResult = purgeClip (clip, archiveServiceState);
			success = success || purgeResult.getSuccess();
			numFiles += purgeResult.getSuccess() ? 1 : 0;
			jobErrors.addAll(purgeResult.getErrors());
		}

		return new OperationResult(success, new ArrayList<>(), new ArrayList<>(), numFiles, jobErrors);
	}

	public OperationResult purgeClip(ServiceClip clip, ArchiveServiceState archiveServiceState) throws Exception {
		// The job is null when the clip has no job or when its newest job is not the one recorded
		// in the clip's parameters.
		ArchiveJob job = (ArchiveJob)findLatestJobForClip (clip);
		return purgeClip(clip, archiveServiceState, job);
	}

	/**
	 * Checks run in a fixed order and stop at the first failure: the media file exists, the clip
	 * has an archive object ID, the latest job is neither still copying nor unfinished, and then
	 * either the folder is deleted or the service confirms the purge. Every failure is recorded on
	 * the clip and saved.
	 */
	OperationResult purgeClip(ServiceClip clip, ArchiveServiceState archiveServiceState, ArchiveJob job) throws Exception {

		debug ("purgeClip", "Purging with checks [" + clip.getClipID() + "] " + clip.getClipName());
		ArchiveServiceConfig archiveServiceConfig = (ArchiveServiceConfig)archiveServiceState.getConfig();
		File clipFile = clip.getMediaFile();
		boolean	success = false;
		ArrayList<JobError> errors = new ArrayList<>();

		if (!Files.exists(clip.getMediaFilePath())) {
			errors.add(new PurgeError (PurgeError.ERROR_NOT_FOUND, "Cannot purge '" + clip.getClipName() + "' - media file does not exist.", clip.getClipID(), clip.getMetaclipID()));
		} else if (clip.getParams().getObjectId() == null || clip.getParams().getObjectId().isEmpty()) {
			errors.add(new PurgeError (PurgeError.ERROR_NOT_ARCHIVED, "Cannot purge '" + clip.getClipName() + "' - not yet archived.", clip.getClipID(), clip.getMetaclipID()));
		} else if (job != null && job.getStatusCode() == Job.STATUS_CODE_RUNNING && job.getPercentComplete() != 100) {
			errors.add(new PurgeError(PurgeError.ERROR_JOB_RUNNING, "Cannot purge '" + clip.getClipName() + "' - Archive status is " + clip.getParams().getStatus() + ".", clip.getClipID(), clip.getMetaclipID()));
		} else if (job != null && job.getStatusCode() != Job.STATUS_CODE_RUNNING && job.getStatusCode() != Job.STATUS_CODE_COMPLETE) {
			errors.add(new PurgeError(PurgeError.ERROR_INVALID_STATUS, "Cannot purge '" + clip.getClipName() + "' - Clip has incomplete archive job: " + clip.getParams().getStatus() + ".", clip.getClipID(), clip.getMetaclipID()));
		} else if (clip.isFolder() && clipFile.isDirectory()) {
			try {
				Files.delete(clipFile.toPath());
				success = true;
				if (archiveServiceConfig.getPurgeDirectories().equals("yes")) {
					removeAncestorsIfEmpty(clipFile.toPath());
				}
			} catch (NoSuchFileException x) {
				errors.add(new PurgeError (PurgeError.ERROR_DIRECTORY_NOT_FOUND, "Cannot purge '" + clip.getClipName() + "' - directory not found.", clip.getClipID(), clip.getMetaclipID()));
			} catch (DirectoryNotEmptyException x) {
				errors.add(new PurgeError (PurgeError.ERROR_DIRECTORY_NOT_EMPTY, "Cannot purge '" + clip.getClipName() + "' - directory not empty.", clip.getClipID(), clip.getMetaclipID()));
			} catch (IOException ex) {
				errors.add(new PurgeError (PurgeError.ERROR_DIRECTORY_DELETE_FAILED, "Cannot purge '" + clip.getClipName() + "' - delete directory failed: " + ex.getMessage(), clip.getClipID(), clip.getMetaclipID()));
			}
		} else {
			// A non-empty string from the service is a reason the object is not ready to purge;
			// null or empty means it is.
			String serviceError = archiveServiceState.verifyPurge (clip);
			Map<Integer,String> objectMetadata = archiveServiceState.getObjectMetadata (clip);

			if (serviceError != null && !serviceError.isEmpty()) {
				errors.add(new PurgeError (PurgeError.ERROR_NOT_READY, "Cannot purge '" + clip.getClipName() + "' - " + serviceError + ".", clip.getClipID(), clip.getMetaclipID()));
			} else if (objectMetadata == null) {
				errors.add(new PurgeError (PurgeError.ERROR_GET_FILE_SIZE_FAILED, "Cannot purge '" + clip.getClipName() + "' - failed to get archived file size.", clip.getClipID(), clip.getMetaclipID()));
			} else {
				// Verify the file we are purging has not changed since it was last archived (size or date changed)
				long	archivedFileSize = clipFile.length();
				try {
					archivedFileSize = Long.parseLong(objectMetadata.get(ArchiveServiceState.METADATA_FILE_SIZE));
				} catch (NumberFormatException ex) {
				}
				long dateLastArchived = ((ArchiveParameters)clip.getParams()).getDateLastArchivedInMillis();
				// A running archive (move) job reaches this point only at 100 percent, and the
				// mismatch check is skipped for it.
				boolean moveRunning = job != null && job.getJobType().equals (ArchiveJob.TYPE_ARCHIVE) && job.getStatusCode() == Job.STATUS_CODE_RUNNING;
				// For example, a file last modified at 1000 ms against a dateLastArchived of 900
				// ms, or an archived size of 5000 against a local 5200, is rejected as changed
				// since archiving.
				if (!moveRunning && (clipFile.lastModified() > dateLastArchived ||
						archivedFileSize != clipFile.length())) {
					String errorMessage = "Cannot purge '" + clip.getClipName() + "'. It has been updated since it was last archived (date or size mismatch).";
					errors.add(new PurgeError (PurgeError.ERROR_FILE_MISMATCH, errorMessage, clip.getClipID(), clip.getMetaclipID()));
				} else {
					OperationResult tempResult = purgeClipNoChecks (clip, archiveServiceState);
					success = tempResult.getSuccess();
					errors.addAll(tempResult.getErrors());
				}
			}
		}

		// Only the first error is written to the clip's history and purge-error field; the rest
		// are logged at debug level.
		if (!success && errors.size() > 0) {
			for (JobError error : errors) {
				debug ("purgeClip", "Purge failed: " + error);
			}
			String userName = catDVapi.getUser(clip.getParams().getUserId()).getString("name");
			// Every error this method and purgeClipNoChecks add is a PurgeError, so this cast
			// holds for the first entry.
			PurgeError error = (PurgeError)errors.get(0);
			try {
				clip.getParams().addHistoryEntry (null, userName, "Purge failed", error.getMessage());
			} catch (Exception ex) {
				ex.printStackTrace();
				debug ("purgeClip", "Error adding entry to json history: " + clip.getParams().getRawHistoryJSON());
				// The raw history JSON is logged before the exception is rethrown, and the clip's
				// media parameters are not saved in that case.
				throw ex;
			}
			((ArchiveParameters)clip.getParams()).setPurgeError(errors.get(0).getMessage());
			// A missing media file also clears the last-restored date, since no restored copy
			// exists locally.
			if (error.getCode() == PurgeError.ERROR_NOT_FOUND) {
				((ArchiveParameters)clip.getParams()).setDateLastRestored("");
			}
			updateClipMediaParameters (clip);
		}

		if (!success) {
			debug ("purgeClip", "Purge failed with file path: " + clipFile.getPath());
			for (JobError error : errors) {
				debug ("purgeClip", "Purge error: " + error.toString());
			}
		}

		return new OperationResult (success, errors);
	}

	/**
	 * Deletes the clip's media file with no checks, then records a "File purged" history entry,
	 * clears the restored date and purge error, and saves the clip's parameters. Success is set
	 * right after the delete, so an IOException from the later directory cleanup leaves success
	 * true with a delete error in the list. Errors outside IOException, such as from the REST
	 * calls, propagate.
	 */
	public OperationResult purgeClipNoChecks(ServiceClip clip, ArchiveServiceState archiveServiceState) throws Exception {

		debug ("purgeClip", "Purging no checks [" + clip.getClipID() + "] " + clip.getClipName());
		ArchiveServiceConfig archiveServiceConfig = (ArchiveServiceConfig)archiveServiceState.getConfig();
		File clipFile = clip.getMediaFile();
		boolean	success = false;
		ArrayList<JobError> errors = new ArrayList<>();

		try {
			// It's possible the file is not present in which case we can still
			// succeed. So use deleteIfExists.
			Files.deleteIfExists(clipFile.toPath());
			success = true;
			String userName = catDVapi.getUser(clip.getParams().getUserId()).getString("name");
			clip.getParams().addHistoryEntry(null, userName, "File purged", "");
			((ArchiveParameters) clip.getParams()).setDateLastRestored("");
			((ArchiveParameters) clip.getParams()).setPurgeError("");
			updateClipMediaParameters (clip);
			// Parent directories are removed only when the config value is exactly "yes".
			if (archiveServiceConfig.getPurgeDirectories().equals("yes")) {
				removeAncestorsIfEmpty(clipFile.toPath());
			}
		} catch (IOException ex) {
			errors.add(new PurgeError (PurgeError.ERROR_DELETE_FAILED, "Cannot purge '" + clip.getClipName() + "' - delete file or ancestor failed: " + ex.getMessage(), clip.getClipID(), clip.getMetaclipID()));
		}

		return new OperationResult (success, errors);
	}

	/**
	 * Walks up from the file's parent, deleting each directory until one is not empty or is too
	 * close to the root. Other IOExceptions propagate to the caller.
	 */
	private static void removeAncestorsIfEmpty (Path path) throws IOException {
		if (path == null) {
			return;
		}
		path = path.getParent();
		// A directory is deleted only if it has at least three ancestors, counting the root. For
		// example, /a/b/c can go (its ancestors are /a/b, /a and /), but /a/b cannot, so the walk
		// stops there.
		if (path != null && pathHasAncestors(path, 3)) {
			try {
				Files.delete(path);
			} catch (DirectoryNotEmptyException e) {
				return;
			}
			removeAncestorsIfEmpty(path);
		}
	}

	/**
	 * Recurses up getParent, needing a non-null parent at each of the first minAncestors levels.
	 * For example, /a with minAncestors 1 is true because / is its parent, and / with 1 is false.
	 */
	private static boolean pathHasAncestors (Path path, int minAncestors) {
		return path.getParent() != null && (minAncestors == 1 || pathHasAncestors (path.getParent(), minAncestors - 1));
	}

	/**
	 * Pages through jobs matching the criteria, merges params into each clip job's parameters,
	 * rewrites job descriptions, and sends all clip metadata updates in one updateMultipleClips
	 * call after paging ends.
	 */
	void updateClipMetadata (String[][][] criteria, ArchiveParameters params) throws Exception {
		int offset = 0;
		int jobsPerPage = 50;

		JSONArray jsonClipUpdates = new JSONArray();
		// This local class hides the member class BulkJobData, but only inside this method; it
		// counts the children seen for each parent job ID.
		class BulkJobData {
			ClipArchiveJob firstChildJob = null;
			int numJobs = 0;
		}
		Map<Integer, BulkJobData> bulkJobData = new HashMap<>();

		while(true) {

			List<Job> matchingJobs = findJobsByComplexCriteria(criteria, offset, jobsPerPage);

			for (Job job : matchingJobs) {
				if (job instanceof ClipArchiveJob) {
					((ClipArchiveJob)job).getClip().getParams().update(params);
					// The shared params object is reused for every clip, so the clip's own
					// location is copied into it before serializing, and each update carries that
					// clip's location.
					params.setLocation(((ArchiveParameters)((ClipArchiveJob) job).getClip().getParams()).getLocation());

					JSONObject media = new JSONObject();
					media.put("metadata", params.toMap());
					JSONObject jsonClipUpdate = new JSONObject();
					jsonClipUpdate.put("media", media);
					jsonClipUpdate.put("ID", job.getClipId());
					jsonClipUpdates.add(jsonClipUpdate);

					// Store the first child job for each bulk job found
					if (job.getParentJobId() != null) {
						// The first child seen for a parent supplies the clip that the parent's
						// description is built from.
						if (!bulkJobData.containsKey(job.getParentJobId())) {
							bulkJobData.put(job.getParentJobId(), new BulkJobData());
							bulkJobData.get(job.getParentJobId()).firstChildJob = (ClipArchiveJob) job;
						}
						bulkJobData.get(job.getParentJobId()).numJobs++;
					}

					((ClipArchiveJob) job).updateDescription();
					updateJobDesc(job.getId(), job.getDescription());

				} else if (job instanceof BulkArchiveJob) {
					// A bulk job's description is refreshed only if some of its children came
					// earlier in the paged results, because the map is filled while scanning
					// children.
					BulkJobData bulkJobDataItem = bulkJobData.get(job.getId());
					if (bulkJobDataItem != null && bulkJobDataItem.numJobs > 0) {
						((BulkArchiveJob) job).updateDescription(bulkJobDataItem.firstChildJob.getClip(), bulkJobDataItem.numJobs);
						updateJobDesc(job.getId(), job.getDescription());
					}
				}
			}

			offset += jobsPerPage;
			// Stops after the first empty page; incrementing the offset first does no harm because
			// nothing reads it afterwards.
			if (matchingJobs.size() <= 0) {
				break;
			}
		}
		catDVapi.updateMultipleClips (jsonClipUpdates);
	}

	/**
	 * Holds one batch while bulk jobs are scheduled: its parent job, the first child (used for the
	 * description), the child count and the summed file size.
	 */
	private class BulkJobData {
		BulkArchiveJob job;
		ClipArchiveJob firstChild;
		BulkJobData (BulkArchiveJob job, ClipArchiveJob firstChild){
			this.job = job;
			this.firstChild = firstChild;
		}
		int numFiles = 0;
		long fileSize = 0;
	}

	/**
	 * Queue one or more backup jobs.
	 * Before adding a job it is verified that the file can be archived.
	 * If this fails a JobError is added.
	 * Otherwise a ClipBackupJob is added.
	 * Before adding a bulk job a BulkBackupJob is added.
	 * The parent ID for each bulk job is set to match the BulkBackupJob ID.
	 * Bulk jobs use ArchiveParameters.getIdentifierForBulkJob to determine if a
	 * new BulkBackupJob should be created for a ClipBackupJob.
	 * If a bulk job has MaxFilesPerJob subjobs the  getIdentifierForBulkJob value is extended with a batch number.
	 * This is used to create a new BulkBackupJob, allowing bulk jobs to be split into multiple jobs.
	 *
	 * @return An OperationResult containing the IDs of the jobs that were added.
	 */
	public OperationResult scheduleBackup(String jobType, int userId, Map<Integer, ServiceClip> jobClips, JSONObject overrides) throws Exception {
		Map<String, Integer> batchNos = new HashMap<>();
		Map<String, BulkJobData> parentJobs = new HashMap<>();
		ArrayList<Integer> jobIDs = new ArrayList<>();
		ArrayList<Job> jobs = new ArrayList<>();
		int numFiles = 0;
		// One batch ID, built from the current time, is shared by every job queued in this call.
		String batchId = Util.generateBatchId(Calendar.getInstance().getTime());
		ArrayList<JobError> errors = new ArrayList<>();

		for (ServiceClip jobClip : jobClips.values()) {
			// Skip metaclips
			if(!jobClip.isMetaclip()) {
				try {
					JobError error = verifyMediaPathCanBeArchived(jobClip);
					if (error == null) {
						debug("scheduleBackup", "Adding job for clip " + jobClip.getClipID() + " : " + jobClip.getClipName());
						ClipBackupJob job = createBackupJob(jobType, jobClip, overrides, userId, batchId);

						if (jobType.equals(ArchiveJob.TYPE_BULK_BACKUP) || jobType.equals(ArchiveJob.TYPE_BULK_ARCHIVE)) {
							ArchiveParameters archiveParameters = (ArchiveParameters)job.getClip().getParams();
							String bulkJobIdentifier = archiveParameters.getIdentifierForBulkJob();
							// Batch numbers for each identifier start at 1 and are only ever
							// incremented.
							if (!batchNos.containsKey(bulkJobIdentifier)) {
								batchNos.put(bulkJobIdentifier, 1);
							}

							int bulkJobBatchNo = batchNos.get(bulkJobIdentifier);
							String bulkJobBatchIdentifier = bulkJobIdentifier + '-' + bulkJobBatchNo;
							// A parent is created on the first child of a batch, so its ID lands
							// in jobIDs ahead of its children's IDs.
							if (!parentJobs.containsKey(bulkJobBatchIdentifier)) {
								BulkBackupJob parentJob = createBulkBackupJob(jobType, userId);
								parentJob.setDataAccountIdentifier(archiveParameters.getAccountIdentifier());
								BulkJobData bulkJobData = new BulkJobData(parentJob, job);
								parentJobs.put(bulkJobBatchIdentifier, bulkJobData);
								jobIDs.add(parentJob.getId());
								jobs.add(parentJob);
							}
							job.setParent(parentJobs.get(bulkJobBatchIdentifier).job);
							parentJobs.get(bulkJobBatchIdentifier).numFiles++;
							// A child job with no file size adds 0 to the parent's total.
							parentJobs.get(bulkJobBatchIdentifier).fileSize += job.getJobData().getLong(Job.DATA_FILE_SIZE, 0);

							// With a limit of 2, the first two clips for identifier X go to batch
							// "X-1"; when the second is counted the batch number becomes 2, so the
							// third clip opens "X-2". A limit of 0 or less leaves batches
							// unbounded.
							if (serviceConfig.getMaxFilesPerJob() > 0 && parentJobs.get(bulkJobBatchIdentifier).numFiles == serviceConfig.getMaxFilesPerJob()) {
								// Create a new bulkjob for this type
								bulkJobBatchNo++;
								batchNos.put(bulkJobIdentifier, bulkJobBatchNo);
							}
						}

						// Added after setParent so that the stored child already carries its
						// parent's ID.
						addJob(job);
						jobIDs.add(job.getId());
						jobs.add(job);
						numFiles++;
						info("Queued " + (job.getParentJobId() != null ? "child ": "") + "job [" + job.getId() + "] " + job.getDescription());
					} else {
						errors.add(error);
						debug("scheduleBackup", "Cannot add job for clip" + jobClip.getClipID() + " : " + jobClip.getClipName()  + " - " + error.getMessage());
					}
				} catch (Throwable thr){
					errors.add(new JobQueueError(JobQueueError.ERROR_UNKNOWN, "Unexpected error: " + thr.getMessage(), jobClip.getClipID(), jobClip.getMetaclipID()));
					debug("scheduleBackup", "Cannot add job for clip" + jobClip.getClipID() + " : " + jobClip.getClipName() + " - Unexpected error: " + thr.getMessage());
					thr.printStackTrace();
				}
			}
		}

		// Runs only after every child exists, so each parent's description, total size and ready
		// state reflect its full batch.
		for (BulkJobData bulkJobData : parentJobs.values()) {
			BulkArchiveJob parentJob = bulkJobData.job;
			parentJob.updateDescription(bulkJobData.firstChild.getClip(), bulkJobData.numFiles);

			parentJob.getJobData().put(Job.DATA_FILE_SIZE, bulkJobData.fileSize);
			updateBulkJobReadyToRun (parentJob);
			debug("scheduleBackup", "Parent job complete, status = " + parentJob.getStatusCode() + " : " + parentJob.getStatus());
			info ("Queued bulk job [" + parentJob.getId() + "] " + parentJob.getDescription());
		}

		// Success means at least one job ID was recorded, counting parent jobs.
		return new OperationResult(jobIDs.size() > 0, jobIDs, jobs, numFiles, errors);
	}

	private ClipBackupJob createBackupJob(String jobType, ServiceClip jobClip, JSONObject overrides, int userId, String batchId) throws Exception {
        // Bulk types become the plain backup or archive type for the child job; other types pass
        // through unchanged.
        String clipJobType = jobType;
        // Child jobs of a bulk job use the plain copy or move type
        if (jobType.equals(ArchiveJob.TYPE_BULK_BACKUP)) {
            clipJobType = ArchiveJob.TYPE_BACKUP;
        } else if (jobType.equals(ArchiveJob.TYPE_BULK_ARCHIVE)) {
            clipJobType = ArchiveJob.TYPE_ARCHIVE;
        }

        MediaStore mediaStoreWithServicePath = findMediaStoreWithServicePathMatchingMediaPath (serviceConfig.getMediaStoreMappingName(), jobClip.getMediaPath());
        // With no matching media store, a default ServicePath is used and the account check below
        // is skipped.
        ServicePath servicePath = mediaStoreWithServicePath != null ? mediaStoreWithServicePath.getServicePath(serviceConfig.getMediaStoreMappingName()) : new ServicePath();
        debug("createBackupJob", "Service path = " + servicePath.toString());
        // An account named by the media store's service path must exist in the config; the
        // exception thrown here is turned into a queue error by the scheduling loop.
        if (mediaStoreWithServicePath != null && getArchiveServiceConfig().getAccount(servicePath.accountIdentifier) == null) {
            throw new Exception ("Account '" + servicePath.accountIdentifier + "' not found, from Media Store service path '" + servicePath.path + "'");
        }
        ArchiveParameters newParams = getArchiveServiceConfig().createArchiveParameters (servicePath);
        ArchiveParameters existingArchiveParams = (ArchiveParameters) jobClip.getParams();
        // Keeps the clip's media file path, history and archive count; everything else comes fresh
        // from the config, the batch ID and the overrides.
        if (existingArchiveParams != null) {
            newParams.setMediaFilePath(existingArchiveParams.getMediaFilePath());
            newParams.setHistory(existingArchiveParams.getHistory());
            try {
                // A failure to copy the history JSON is printed and ignored, so the job is still
                // created.
                newParams.setHistoryJSON(existingArchiveParams.getHistoryJSON());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            newParams.setNumArchives(existingArchiveParams.getNumArchives());
        }
        newParams.setBatchId(batchId);
        getArchiveServiceConfig().applyOverrides (newParams, overrides);

        ClipBackupJob backupJob = new ClipBackupJob (clipJobType, getArchiveServiceConfig(), newParams, jobClip.getClipID(), jobClip.getClipName(), jobClip.getClipType(), jobClip.getSourceMediaID(), jobClip.getMediaPath(), jobClip.getFileSize(), jobClip.getMD5(), userId);

		// The key is built from the job's own clip, whose parameters already hold the overrides
		// applied above.
		String archiveKey = generateArchiveKey (backupJob.getClip(), mediaStoreWithServicePath, overrides, userId);
		backupJob.getClip().getParams().setObjectId (archiveKey);

		// Job data is looked up with the requested type, which may still be a bulk type, not the
		// plain type the child job carries.
		backupJob.getJobData().putAll (getArchiveServiceConfig().getJobData (jobType, newParams.getAccountIdentifier(), overrides));
		return backupJob;
	}

	String generateArchiveKey (ServiceClip jobClip, MediaStore mediaStoreWithServicePath, JSONObject overrides, int userId) throws Exception {
		ArchiveServiceConfig archiveServiceConfig = (ArchiveServiceConfig)serviceConfig;
		// The "archiveLocation" override, when present, becomes the key prefix; otherwise the
		// prefix is empty.
		String objectKeyPrefix = overrides.containsKey("archiveLocation") ? overrides.getString("archiveLocation") : "";
		String archiveKey = generateArchiveKeyUsingMediaStores (jobClip.getMediaPath(), mediaStoreWithServicePath, objectKeyPrefix, archiveServiceConfig.getLocationMapping());
		// A null key means no media store mapping applied, so the service config builds the key
		// instead.
		if (archiveKey == null) {
			archiveKey = archiveServiceConfig.generateArchiveKey (jobClip, objectKeyPrefix, userId);
		}
		return archiveKey;
	}

	/**
	 * Derives the key as the media path relative to the matching store root. For example,
	 * "/Volumes/M/proj/a.mov" under root "/Volumes/M" gives "proj/a.mov", and a prefix "arch"
	 * makes "arch/proj/a.mov". Without a prefix, the service path's folder is used. Returns null
	 * when no store applies.
	 */
	public String generateArchiveKeyUsingMediaStores (String mediaPath, MediaStore mediaStoreWithServicePath, String objectKeyPrefix, String locationMapping) throws Exception {
		String archiveKey = null;
		if (mediaStoreWithServicePath != null) {
			// Replace media path root folder with the container path
			String mediaStorePath = mediaStoreWithServicePath.getHiresPathMatchingMediaPath(mediaPath);
			// Assumes the media path begins with the store root followed by one separator, which
			// the +1 skips.
			archiveKey = mediaPath.substring(mediaStorePath.length()+1);
			archiveKey = archiveKey.replace("\\", "/");
			// replace works on non-overlapping pairs, so "a///b" becomes "a//b", not "a/b".
			archiveKey = archiveKey.replace("//", "/");
			ServicePath servicePath = mediaStoreWithServicePath.getServicePath(serviceConfig.getMediaStoreMappingName());
			if (!objectKeyPrefix.isEmpty()) {
				archiveKey = objectKeyPrefix + '/' + archiveKey;
			} else if (servicePath.folderPath != null) {
				archiveKey = servicePath.folderPath + '/' + archiveKey;
			}
		} else if (locationMapping.startsWith("mediaStore") && objectKeyPrefix.isEmpty()) {
			MediaStore mediaStore = findMediaStoreMatchingMediaPath(mediaPath);
			if (mediaStore != null) {
				// Replace media path root folder with the container path
				String mediaStorePath = mediaStore.getHiresPathMatchingMediaPath(mediaPath);
				archiveKey = mediaPath.substring(mediaStorePath.length()+1);
				archiveKey = archiveKey.replace("\\", "/");
				archiveKey = archiveKey.replace("//", "/");
				// "mediaStoreAbsolute" adds the store name as the first key segment, for example
				// "Store1/proj/a.mov".
				if (locationMapping.equals("mediaStoreAbsolute")) {
					archiveKey = mediaStore.getName() + '/' + archiveKey;
				}
			}
		}
		return archiveKey;
	}
	
	private BulkBackupJob createBulkBackupJob (String jobType, int userId) throws Exception {
		// Add a parent job for this group of jobs
		debug ("scheduleBackup", "Adding parent job");
		BulkBackupJob parentJob = new BulkBackupJob (jobType, getArchiveServiceConfig(), userId);
		// Marked not ready before being added, so the parent is stored in that state while its
		// children are queued; addJob also gives it the ID the children point to.
		parentJob.isReadyToRun (false, "Bulk job incomplete, adding child jobs");
		addJob (parentJob);
		debug ("scheduleBackup", "Added parent job ID = " + parentJob.getId());
		return parentJob;
	}

	/**
	 * Queue one or more restore jobs.
	 * The general procedure is the same as for scheduleBackup.
	 * See documentation there for details.
	 */
	public OperationResult scheduleRestore(String jobType, int userId, Map<Integer, ServiceClip> jobClips, JSONObject overrides) throws Exception {
		Map<String, Integer> batchNos = new HashMap<>();
		Map<String, BulkJobData> parentJobs = new HashMap<>();
		ArrayList<Integer> jobIDs = new ArrayList<>();
		ArrayList<Job> jobs = new ArrayList<>();
		int numFiles = 0;
		ArrayList<JobError> errors = new ArrayList<>();

		for (ServiceClip jobClip : jobClips.values()) {
			// Skip metaclips
			if(!jobClip.isMetaclip()) {
				try {
					JobError error = verifyMediaPathCanBeRestored(jobClip);
					if (error == null) {
						debug("scheduleRestore", "Adding job for clip " + jobClip.getClipID() + " : " + jobClip.getClipName());
						// Restore jobs are built the same way for bulk and single requests; only
						// TYPE_BULK_RESTORE groups them under parents.
						ClipRestoreJob job = createRestoreJob(jobClip, userId, overrides);

						if (jobType.equals(ArchiveJob.TYPE_BULK_RESTORE)) {
							ArchiveParameters archiveParameters = (ArchiveParameters)job.getClip().getParams();
							String bulkJobIdentifier = archiveParameters.getIdentifierForBulkJob();
							if (!batchNos.containsKey(bulkJobIdentifier)) {
								batchNos.put(bulkJobIdentifier, 1);
							}

							int bulkJobBatchNo = batchNos.get(bulkJobIdentifier);
							String bulkJobBatchIdentifier = bulkJobIdentifier + '-' + bulkJobBatchNo;
							if (!parentJobs.containsKey(bulkJobBatchIdentifier)) {
								BulkRestoreJob parentJob = createBulkRestoreJob(userId);
								parentJob.setDataAccountIdentifier(archiveParameters.getAccountIdentifier());
								BulkJobData bulkJobData = new BulkJobData(parentJob, job);
								parentJobs.put(bulkJobBatchIdentifier, bulkJobData);
								jobIDs.add(parentJob.getId());
								jobs.add(parentJob);
							}
							job.setParent(parentJobs.get(bulkJobBatchIdentifier).job);
							parentJobs.get(bulkJobBatchIdentifier).numFiles++;
							parentJobs.get(bulkJobBatchIdentifier).fileSize += job.getJobData().getLong(Job.DATA_FILE_SIZE, 0);

							if (serviceConfig.getMaxFilesPerJob() > 0 && parentJobs.get(bulkJobBatchIdentifier).numFiles == serviceConfig.getMaxFilesPerJob()) {
								// Create a new bulkjob for this type
								bulkJobBatchNo++;
								batchNos.put(bulkJobIdentifier, bulkJobBatchNo);
							}
						}

						addJob(job);

						jobIDs.add(job.getId());
						jobs.add(job);
						numFiles++;
						info("Queued " + (job.getParentJobId() != null ? "child ": "") + "job [" + job.getId() + "] " + job.getDescription());
					} else {
						errors.add(error);
						debug("scheduleRestore", "Cannot add job for clip" + jobClip.getClipID() + " : " + jobClip.getClipName() + " - " + error.getMessage());
					}
				} catch (Throwable thr){
					errors.add(new JobQueueError(JobQueueError.ERROR_UNKNOWN, "Unexpected error: " + thr.getMessage(), jobClip.getClipID(), jobClip.getMetaclipID()));
					debug("scheduleRestore", "Cannot add job for clip" + jobClip.getClipID() + " : " + jobClip.getClipName() + " - Unexpected error: " + thr.getMessage());
					thr.printStackTrace();
				}
			}
		}

		for (BulkJobData bulkJobData : parentJobs.values()) {
			BulkArchiveJob parentJob = bulkJobData.job;
			parentJob.updateDescription(bulkJobData.firstChild.getClip(), bulkJobData.numFiles);

			parentJob.getJobData().put(Job.DATA_FILE_SIZE, bulkJobData.fileSize);
			updateBulkJobReadyToRun (parentJob);
			debug("scheduleRestore", "Parent job complete, status = " + parentJob.getStatusCode() + " : " + parentJob.getStatus());
			info ("Queued bulk job [" + parentJob.getId() + "] " + parentJob.getDescription());
		}

		return new OperationResult(jobIDs.size() > 0, jobIDs, jobs, numFiles, errors);
	}

	public void updateRestoreLocationToWritablePath (ServiceClip clip) throws Exception {
		// If the restore location is not writable update it to a writable location
		ArchiveParameters archiveParams = (ArchiveParameters) clip.getParams();
		// Only an unwritable restore location is changed; a writable one is left as is.
		if (!Util.pathIsWritable(Paths.get(archiveParams.getRestoreLocation()))) {
			debug("updateRestoreLocationToWritablePath", "Restore location is not writable: " + archiveParams.getRestoreLocation());
			// Check if the restore location can be mapped to a writable restore location
			String writableRestoreLocation = getWritablePath(archiveParams.getRestoreLocation());
			if (writableRestoreLocation.isEmpty()) {
				// Throws when no writable path can be mapped, so callers get an exception rather
				// than a restore to an unwritable place.
				throw new IllegalArgumentException("Restore location is not (mappable to) a writable path: " + archiveParams.getRestoreLocation());
			}
			debug("updateRestoreLocationToWritablePath",
					"Updating restore location for '" + clip.getClipName() +
							"' to writable path: " + writableRestoreLocation);
			archiveParams.setRestoreLocation(writableRestoreLocation);
			// Saves only the restore location map to the clip's source media.
			updateSourceMediaParameters(clip.getSourceMediaID(), clip.getMediaPath(), archiveParams.getRestoreLocationAsMap());
		}
	}

	private ClipRestoreJob createRestoreJob (ServiceClip jobClip, int userId, JSONObject overrides) throws Exception {

		ArchiveParameters existingParams = (ArchiveParameters) jobClip.getParams();
		// Clips restored using migration will be empty so populate the account ID
		Optional<String> migrationAccountIdentifier = getArchiveServiceConfig().getFirstAccountIdentifier();
		// Changes the clip's own parameters in place, passing the first configured account
		// identifier, or an empty string if none is configured.
		existingParams.restoreLastArchived(migrationAccountIdentifier.orElse(""));

		ArchiveParameters newParams = (ArchiveParameters) serviceConfig.createServiceMediaParameters();
		newParams.setParamsForRestore (existingParams);
		getArchiveServiceConfig().applyOverrides (newParams, overrides);

		ClipRestoreJob restoreJob = new ClipRestoreJob (getArchiveServiceConfig(), newParams, jobClip.getClipID(), jobClip.getClipName(), jobClip.getClipType(), jobClip.getSourceMediaID(), jobClip.getMediaPath(), jobClip.getFileSize(), jobClip.getMD5(), userId);

		//Handle override of restore location
		String locationOverride = overrides.containsKey("restoreLocation") ? overrides.getString("restoreLocation") : "";
		// With no "restoreLocation" override, the restore goes back to the clip's own media path.
		String restoreLocation = getOverriddenPath(jobClip.getMediaFile(), locationOverride);
		((ArchiveParameters)restoreJob.getClip().getParams()).setRestoreLocation(restoreLocation);

		// Job data always uses the plain restore type, whatever bulk type was requested.
		restoreJob.getJobData().putAll (getArchiveServiceConfig().getJobData (ArchiveJob.TYPE_RESTORE, newParams.getAccountIdentifier(), overrides));
		return restoreJob;
	}

	private BulkRestoreJob createBulkRestoreJob (int userId) throws Exception {
		// Add a parent job for this group of jobs
		debug ("scheduleRestore", "Adding parent job");
		BulkRestoreJob parentJob = new BulkRestoreJob (getArchiveServiceConfig(), userId);
		// Stored not ready for the same reason as bulk backup parents, and released by
		// updateBulkJobReadyToRun once its children are added.
		parentJob.isReadyToRun(false, "Bulk job incomplete, adding child jobs");
		addJob (parentJob);
		debug ("scheduleRestore", "Added parent job ID = " + parentJob.getId());
		return parentJob;
	}

	/**
	 * Returns the first reason the clip cannot be archived, or null if it can: no media path,
	 * mapped physical file missing or empty, or a latest job that is neither complete nor failed.
	 */
	private JobError verifyMediaPathCanBeArchived (ServiceClip clip) throws Exception {
		String mediaFilePath = clip.getParams().getMediaFilePath();
		Job currentClipArchiveJob = findLatestJobForClip(clip);
		JobError error = null;

		if (clip.getMediaPath() == null) {
			// Media path not set at all
			error = new JobQueueError(JobQueueError.ERROR_NO_MEDIA_PATH, "No file available for '" + clip.getClipName() + "'", clip.getClipID(), clip.getMetaclipID());
		} else if (mediaFilePath.isEmpty() || !Files.exists(Paths.get(mediaFilePath))) {
			info (clip.getClipName() + " is offline - mapped physical media not found: " + mediaFilePath);
			error = new JobQueueError(JobQueueError.ERROR_MEDIA_FILE_OFFLINE, clip.getClipName() + " is offline - mapped physical media not found:\n     " + mediaFilePath, clip.getClipID(), clip.getMetaclipID());
		} else if (currentClipArchiveJob != null && currentClipArchiveJob.getStatusCode() != Job.STATUS_CODE_COMPLETE && currentClipArchiveJob.getStatusCode() != Job.STATUS_CODE_FAILED) {
			error = new JobQueueError(JobQueueError.ERROR_MEDIA_FILE_HAS_OUTSTANDING_JOB, clip.getClipName() + " is not ready for archive: " + clip.getParams().getStatus(), clip.getClipID(), clip.getMetaclipID());
		}

		return error;
	}

	/**
	 * Returns the first reason the clip cannot be restored, or null: no media path, never
	 * archived, an unfinished latest job, or a local file newer than the last archive.
	 */
	private JobError verifyMediaPathCanBeRestored (ServiceClip clip) throws Exception {
		Job currentClipArchiveJob = findLatestJobForClip(clip);
		JobError error = null;

		if (clip.getMediaPath() == null) {
			// Media path not set at all
			error = new JobQueueError (JobQueueError.ERROR_NO_MEDIA_PATH, "No file available for '" + clip.getClipName() + "'", clip.getClipID(), clip.getMetaclipID());
		} else if (((ArchiveParameters)clip.getParams()).getNumArchives() == 0) {
			error = new JobQueueError (JobQueueError.ERROR_MEDIA_FILE_NOT_ARCHIVED, clip.getClipName() + " has not been archived", clip.getClipID(), clip.getMetaclipID());
		} else if (currentClipArchiveJob != null && currentClipArchiveJob.getStatusCode() != Job.STATUS_CODE_COMPLETE && currentClipArchiveJob.getStatusCode() != Job.STATUS_CODE_FAILED) {
			error = new JobQueueError(JobQueueError.ERROR_MEDIA_FILE_HAS_OUTSTANDING_JOB, clip.getClipName() + " is not ready for restore: " + clip.getParams().getStatus(), clip.getClipID(), clip.getMetaclipID());
		} else {
			// Verify restored file has not been altered
			long dateLastArchived = ((ArchiveParameters) clip.getParams()).getDateLastArchivedInMillis();
			// A date of 0 or less skips the check. For example, a dateLastArchived of 900 ms and a
			// local file modified at 1000 ms block the restore, while a missing local file never
			// does.
			if (dateLastArchived > 0) {
				if (Files.exists(clip.getMediaFilePath()) && clip.getMediaFile().lastModified() > dateLastArchived) {
					error = new JobQueueError(JobQueueError.ERROR_MEDIA_FILE_UPDATED_SINCE_ARCHIVE, clip.getClipName() + " has been updated since last archive. Move or delete to force restore.", clip.getClipID(), clip.getMetaclipID());
				}
			}
		}

		return error;
	}

	/**
	 * Media store JSON is cached after the first successful fetch; a null result is fetched again
	 * on the next lookup.
	 */
	private JSONArray jsonMediaStores = null;

	public void resetMediaStores () {
		jsonMediaStores = null;
	}

	/**
	 * With an override and a matching store root, the root is swapped for the override using
	 * Util.replacePathRoot. With no matching root, only the file name is kept: override "/restore"
	 * gives "/restore/a.mov" and "D:\\restore" gives "D:\\restore\\a.mov". With no override, the
	 * media path is returned unchanged.
	 */
	public String getOverriddenPath (File mediaFile, String pathOverride) throws Exception {
		String mediaPath = mediaFile.getPath();
		String restoreLocation = "";

		if (!pathOverride.isEmpty()) {
			MediaStore mediaStore = findMediaStoreMatchingMediaPath(mediaPath);
			String pathMatchingMediaPath = mediaStore != null ? mediaStore.getHiresPathMatchingMediaPath(mediaPath) : "";
			if (!pathMatchingMediaPath.isEmpty()) {
				restoreLocation = Util.replacePathRoot(mediaPath, pathMatchingMediaPath, pathOverride);
			} else {
				String separator = pathOverride.startsWith("/") ? "/" : "\\";
				restoreLocation = pathOverride + separator + mediaFile.getName();
			}
		} else {
			restoreLocation = mediaPath;
		}

		return restoreLocation;
	}

	/**
	 * Returns the path itself if writable. Otherwise it returns the path rebased onto a writable
	 * hires root of the same store, excluding the root it matched. It returns "" when neither
	 * exists.
	 */
	public String getWritablePath (String mediaPath) throws Exception {
		String writablePath = "";
		if (Util.pathIsWritable(mediaPath)) {
			writablePath = mediaPath;
		} else {
			// Check if a writable media store can be found
			MediaStore mediaStore = findMediaStoreMatchingMediaPath(mediaPath);
			String pathRootMatchingMediaPath = mediaStore != null ? mediaStore.getHiresPathMatchingMediaPath(mediaPath) : "";
			if (mediaStore != null && !pathRootMatchingMediaPath.isEmpty()) {
				String[] excludedPaths = {pathRootMatchingMediaPath};
				String writablePathRoot = mediaStore.getWritableHiresPathExcluding(excludedPaths);
				if (!writablePathRoot.isEmpty()) {
					writablePath = Util.replacePathRoot(mediaPath, pathRootMatchingMediaPath, writablePathRoot);
				}
			}
		}
		return writablePath;
	}
	
	/**
	 * Returns the first store, in API order, with a hires path matching the media path; a new
	 * MediaStore is built for each store checked on every call.
	 */
	public MediaStore findMediaStoreMatchingMediaPath (String mediaPath) throws Exception {
		if (jsonMediaStores == null) {
			jsonMediaStores = catDVapi.getMediaStores();
		}
		if (jsonMediaStores != null) {
			for (int storeIndex = 0; storeIndex < jsonMediaStores.size(); storeIndex++) {
				MediaStore mediaStore = new MediaStore (jsonMediaStores.getJsonObject(storeIndex), serviceConfig.getServiceLog());
				if (mediaStore.hasHiresPathMatchingMediaPath(mediaPath)) {
					return mediaStore;
				}
			}
		}
		return null;
	}

	/**
	 * Like findMediaStoreMatchingMediaPath, but the store must also define a service path under
	 * the given name.
	 */
	public MediaStore findMediaStoreWithServicePathMatchingMediaPath (String serviceName, String mediaPath) throws Exception {
		if (jsonMediaStores == null) {
			jsonMediaStores = catDVapi.getMediaStores();
		}
		if (jsonMediaStores != null) {
			for (int storeIndex = 0; storeIndex < jsonMediaStores.size(); storeIndex++) {
				MediaStore mediaStore = new MediaStore (jsonMediaStores.getJsonObject(storeIndex), serviceConfig.getServiceLog());
				if (mediaStore.hasHiresPathMatchingMediaPath(mediaPath) && mediaStore.hasServicePath(serviceName)) {
					return mediaStore;
				}
			}
		}
		return null;
	}

	private Job findLatestJobForClip (ServiceClip clip) throws Exception {

		// Get the most recent job for this clip which was previously queued
		List<Job> clipJobs = findJobsForClip (serviceConfig.getType(), clip.getClipID(), 0, 1);
		Job job = clipJobs.size() > 0 ? clipJobs.get(0) : null;
		// Ignore the latest job if it is not the one recorded in the clip's parameters
		if (job != null && job.getId() != clip.getParams().getJobId()) {
			job = null;
		}

		return job;
	}

	private void debug (String methodName, String message) {
		// Prefixes every debug message with this class name and the calling method's name.
		debug ("ArchiveJobContext", methodName, message);
	}

	private void info (String message) {
		serviceConfig.info (message);
	}
}
