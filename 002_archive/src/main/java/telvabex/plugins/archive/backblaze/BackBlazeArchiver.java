package telvabex.plugins.archive.backblaze;

import com.backblaze.b2.client.B2ClientConfig;
import com.backblaze.b2.client.B2StorageClient;
import com.backblaze.b2.client.B2StorageClientFactory;
import com.backblaze.b2.client.contentHandlers.B2ContentFileWriter;
import com.backblaze.b2.client.contentHandlers.B2ContentMemoryWriter;
import com.backblaze.b2.client.contentSources.B2ContentSource;
import com.backblaze.b2.client.contentSources.B2FileContentSource;
import com.backblaze.b2.client.contentSources.B2Headers;
import com.backblaze.b2.client.exceptions.B2ConnectFailedException;
import com.backblaze.b2.client.exceptions.B2Exception;
import com.backblaze.b2.client.exceptions.B2NotFoundException;
import com.backblaze.b2.client.exceptions.B2UnauthorizedException;
import com.backblaze.b2.client.structures.B2AccountAuthorization;
import com.backblaze.b2.client.structures.B2Bucket;
import com.backblaze.b2.client.structures.B2DownloadByNameRequest;
import com.backblaze.b2.client.structures.B2FileVersion;
import com.backblaze.b2.client.structures.B2UploadFileRequest;
import com.backblaze.b2.client.structures.B2UploadListener;
import com.backblaze.b2.client.structures.B2UploadProgress;
import com.backblaze.b2.client.structures.B2UploadState;
import com.backblaze.b2.util.B2ExecutorUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceFile;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceJobListener;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Services of this class are used to upload/download objects to/from BackBlaze cloud archive. It has
 * been designed to work with cataloged digital files.
 *
 * Each instance of the class is initialized with the credentials used to access the archive.
 *
 * The upload and restore/download methods are passed data that tell the class which files to upload or download
 * and where to restore these file to.
 *
 */

public class BackBlazeArchiver
{
	/**
	 * Appended to the restore path to name the file a download is written to, so a partial
	 * download never takes the final name; the same suffix is rebuilt in DownloadProgressListener,
	 * so both must agree.
	 */
	static final String			TEMP_SUFFIX				= ".$$$";
	/**
	 * Keys of the event parameters sent to the job listener after a successful upload, carrying
	 * the account API URL and the new file id.
	 */
	static final String			DATA_API_URL			= "BackBlaze API URL";
	static final String			DATA_FILE_ID			= "BackBlaze File ID";

	/**
	 * File info key read back as epoch milliseconds to set the last modified date on metadata
	 * lookups and after a restore; putObject never sets it, so it is only present if the client
	 * library or another writer adds it.
	 */
	private static final String	METADATA_FILE_DATE		= "src_last_modified_millis";
	/**
	 * Custom file info field written on upload with the local path the file was archived from.
	 */
	private static final String	METADATA_FILE_ORIG_PATH	= "file-orig-path";

	private static final String	USER_AGENT				= "CatDVBackBlazePlugin";
	private static ServiceLog	serviceLog				= null;
	/**
	 * Static, so turning it on makes every instance and the static checks fail as if BackBlaze
	 * were unreachable.
	 */
	private static boolean		simulateOffline			= false;
	private final BackBlazeAccount account;
	private B2StorageClient		backBlazeClient			= null;

	static
	{
		// Runs once when the class loads, before any client is built, so the commons logging used
		// by the libraries picks the simple logger.
		System.setProperty("org.apache.commons.logging.Log",
		        "org.apache.commons.logging.impl.SimpleLog");		// Use simple commons logging
	}


	/**
	 * Constructor that is passed data used to access BackBlaze archive.
	 *
	 * @param account a BackBlazeAccount object with the authentication details used to access BackbBlaze
	 */
	BackBlazeArchiver(BackBlazeAccount account)
	{
		this.account = account;
	}

	/**
	 * Static method used to set the log used for this service.
	 * If this method is not called no logging will be done.
	 *
	 * @param serviceLogIn ServiceLog object
	 */
	public static void setLog(ServiceLog serviceLogIn)
	{
		serviceLog = serviceLogIn;
	}

	/**
	 * Allow offline flag to be set for testing
	 * @param flag	True if offline handling should be simulated
	 */
	public static void setSimulateOffline(boolean flag)
	{
		simulateOffline = flag;
	}

	/**
	 * Return the B2StorageClient object used to access BackBlaze. It is initialized on demand.
	 *
	 * @return B2StorageClient object used to access BackBlaze
	 * @throws ServiceException if unable to connect to BackBlaze
	 */

	private B2StorageClient getBackBlazeClient() throws ServiceException
	{
		// Checked on every call, even when a client is already cached, so simulated offline takes
		// effect at once.
		if (simulateOffline)
			throw new ServiceException("Failed to connect to BackBlaze cloud archive");

		// Built lazily and cached; a failed creation leaves the field null, so the next call tries
		// again.
		if (this.backBlazeClient == null)
		{
			this.backBlazeClient = createBackBlazeClient(this.account);
		}
		return this.backBlazeClient;
	}

	/**
	 * Prepare the BackBlazeClient object used to access BackBlaze via its API. It is
	 * initialized with the API credentials used to authenticate access.
	 *
	 * @throws ServiceException if unable to connect to BackBlaze
	 */

	private static B2StorageClient createBackBlazeClient(BackBlazeAccount account) throws ServiceException
	{
		if (simulateOffline)
			throw new ServiceException("Failed to connect to BackBlaze cloud archive");
		// A master URL set in the plugin's properties points the client at another B2 address.
		String masterUrl = System.getProperty("catdv.backblaze_archive.master_url");
		B2StorageClient backBlazeClient = masterUrl == null ? B2StorageClientFactory.createDefaultFactory().create(
		        account.accountId,
		        account.applicationKey,
		        USER_AGENT) : B2StorageClientFactory.createDefaultFactory().create(B2ClientConfig.builder(account.accountId, account.applicationKey, USER_AGENT).setMasterUrl(masterUrl).build());

		// A client is only returned after the credential probe, so a bad key or unreachable
		// service shows up here rather than on the first transfer; a refused client is closed.
		try
		{
			checkCredentials(backBlazeClient);
		}
		catch (ServiceException ex)
		{
			backBlazeClient.close();
			throw ex;
		}
		return backBlazeClient;
	}

	/**
	 * Run a simple operation to test the credentials access BackBlaze. If the connection
	 * fails we throw a ServiceException.
	 *
	 * The API does not return a version so instead we try to get a file we don't expect to find. If we get
	 * a 'not found' error, then we've talked to the back end and everything is working.
	 *
	 * @throws ServiceException if unable to access BackBlaze objects.
	 */
	private static void checkCredentials(B2StorageClient backBlazeClient) throws ServiceException
	{
		if (simulateOffline)
			throw new ServiceException("Failed to connect to BackBlaze cloud archive");
		try
		{
			// Probes with a bucket and file that should not exist: a not found reply proves the
			// service was reached and the key accepted.
			backBlazeClient.downloadByName("NotFound", "NotFound", B2ContentMemoryWriter.build());
		}
		catch (B2UnauthorizedException ex)
		{
			throw new ServiceException("Invalid application key id or application key");
		}
		catch (B2ConnectFailedException ex)
		{
			throw new ServiceException("Failed to connect to BackBlaze cloud archive: " + ex.getMessage());
		}
		catch (B2NotFoundException ex)
		{
			// Doesn't matter, we talked to b2 successfully.
		}
		catch (Exception ex)
		{
			// Any other failure is only logged and the client is still treated as usable, so
			// errors other than authorisation and connection do not stop creation.
			ex.printStackTrace();
			debug("getBackBlazeClient", "Error during authorisation: " + ex.getMessage());
		}
	}

	/**
	 * Run a simple operation to test the credentials access BackBlaze. If the connection
	 * fails we throw a ServiceException.
	 *
	 * The API does not return a version so instead we try to get a file we don't expect to find. If we get
	 * a 'not found' error, then we've talked to the back end and everything is working.
	 *
	 * @throws ServiceException if unable to access BackBlaze objects.
	 */
	void checkCredentials() throws ServiceException
	{
		B2StorageClient backBlazeClient = getBackBlazeClient();

		checkCredentials(backBlazeClient);
	}

	/**
	 * Static version of checkCredentials() for use in the GUI
	 */
	public static void checkCredentials(BackBlazeAccount account) throws ServiceException
	{
		// Builds a throwaway client only to run its credential probe, then closes it.
		createBackBlazeClient(account).close();
	}

	/**
	 * Static method used to verify access to the default BackBlaze bucket of the account
	 * passed in.
	 *
	 * @param account account whose credentials and default bucket are verified
	 * @throws ServiceException if the bucket can't be accessed
	 */
	public static void checkBucket(BackBlazeAccount account) 
	throws ServiceException
	{
		B2StorageClient backBlazeClient = createBackBlazeClient(account);
		try
		{
			// Asks for a missing file in the account's default bucket; whether the bucket itself
			// exists is told apart from the not found message text.
			backBlazeClient.downloadByName(account.defaultBucketName, "NotFound", B2ContentMemoryWriter.build());
		}
		catch (B2UnauthorizedException ex)
		{
			throw new ServiceException("Application key does not have access to bucket: " + account.defaultBucketName);
		}
		catch (B2NotFoundException ex)
		{
			// Relies on the wording of the service message: a missing file in an existing bucket
			// counts as success, while any other not found, such as a missing bucket, becomes an
			// error.
			if (ex.getMessage().contains("does not have file"))	// The bucket exists but the file is missing
				return;	// All good!
			
			throw new ServiceException(StringUtils.capitalize(ex.getMessage()));			
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			throw new ServiceException(ex.getMessage());			
		}
		finally
		{
			backBlazeClient.close();
		}
		
	}

	/**
	 * Get information about an object that has been archived to BackBlaze. Returns file size in item 1, 
	 * file last modified date in item 2 and original local path in item 3.
	 *
	 * @param fileId BackBlaze id of the file
	 * @return Map containing info about object
	 */
	public Map<Integer, String> getObjectMetadata(final String fileId)
	{
		// Keys are 1 for size, 2 for the last modified millis and 3 for the original path; values
		// 2 and 3 are null when the field is absent, and on any failure the map is returned empty
		// rather than throwing.
		Map<Integer, String> objectMetadata = new HashMap<>();

		try
		{
			B2FileVersion b2FileVersion = this.getBackBlazeClient().getFileInfo(fileId);
			objectMetadata.put(ArchiveServiceState.METADATA_FILE_SIZE, Long.toString(b2FileVersion.getContentLength()));
			objectMetadata.put(ArchiveServiceState.METADATA_FILE_DATE, b2FileVersion.getFileInfo().get(METADATA_FILE_DATE));
			objectMetadata.put(ArchiveServiceState.METADATA_FILE_ORIG_PATH, b2FileVersion.getFileInfo().get(METADATA_FILE_ORIG_PATH));

		}
		catch (Exception ex)
		{
			debug("getObjectMetadata", "failed: " + ex.getMessage());
			ex.printStackTrace();
		}
		return objectMetadata;
	}

	/**
	 * Create an ArchiveServiceFile object for the BackBlaze file id passed in.
	 * <p>
	 * The key of the file is set to the file id and the size and last modified date
	 * are collected from the file's info. The metadata values are normally
	 * set when the object is put to BackBlaze.
	 *
	 * @param bucketName bucket the file is expected to be in
	 * @param fileId BackBlaze id of the file
	 * @return new ArchiveServiceFile object
	 * @throws ServiceException if unable to get object
	 */
	public ArchiveServiceFile getArchiveServiceFile(String bucketName, String fileId) throws ServiceException
	{
		ArchiveServiceFile archiveServiceFile = new ArchiveServiceFile();
		try
		{
			B2FileVersion b2FileVersion = this.getBackBlazeClient().getFileInfo(fileId);
			archiveServiceFile.key = fileId;
			archiveServiceFile.fileSize = b2FileVersion.getContentLength();
			// Throws NumberFormatException, not ServiceException, when the date field is absent or
			// not numeric, since only B2Exception is caught here.
			archiveServiceFile.lastModified = new Date(Long.parseLong(b2FileVersion.getFileInfo().get(METADATA_FILE_DATE)));
		}
		catch (B2Exception ex)
		{
			debug("getArchiveServiceFile", "Failed: " + ex.getMessage());
			ex.printStackTrace();
			throw new ServiceException(ex.getMessage());
		}

		return archiveServiceFile;
	}

	/**
	 * Upload the file associated with the serviceMediaFile passed in.
	 * <p>
	 * The ServiceMediaFile parameter is used to specify which file is the upload processed and
	 * to return the status of the upload job. On return the ServiceMediaFile will have been updated
	 * the update information needed to 'checkin' the file replica to CatDV.
	 * <p>
	 * The lifetime of the File object that is being processed should never be modified or deleted.
	 *
	 * @param serviceMediaFile ServiceMediaFile object used to specify the file to upload
	 * @param bucketName the bucket where the file will be uploaded to
	 * @param key the name of the object as stored in BackBlaze
	 * @param listener JobProgressListener used
	 */
	public void putObject(ServiceMediaFile serviceMediaFile, String bucketName, String key, ServiceJobListener listener)
	{

		debug("putObject", "Archiving object '" + key + "' to bucket " + bucketName);
		// Each empty value is logged separately before one exception is thrown, so the log tells
		// which one was empty.
		if (bucketName.trim().isEmpty())
		{
			debug("putObject", "Bucket name is empty");
		}

		if (key.trim().isEmpty())
		{
			debug("putObject", "Object key is empty");
		}
		// Thrown before the try, so an empty bucket or key reaches the caller as an exception
		// instead of a job error event.
		if (bucketName.trim().isEmpty() || key.trim().isEmpty())
			throw new IllegalArgumentException("Attempt to put object with empty bucket name or object key");


		ExecutorService executor = null;

		try
		{
			// Source file to upload
			File fileToUpload = serviceMediaFile.getMediaFile();
			debug("putObject", "File path is " + fileToUpload.getPath());

			// The bucket name is resolved to an id because the upload request takes an id.
			String bucketId = getBucketId(getBackBlazeClient(), bucketName);
			debug("putObject", "Bucket id is " + bucketId);

			B2ContentSource source = B2FileContentSource.build(fileToUpload);

			B2UploadFileRequest request =
			        B2UploadFileRequest
			                .builder(bucketId, key, "b2/x-auto", source)
			                .setListener(new UploadProgressListener(serviceMediaFile, listener))
			                .setCustomField(METADATA_FILE_ORIG_PATH, fileToUpload.getPath()).build();

			final B2FileVersion fileInfo;
			// Files under 100,000,000 bytes go up in one request; larger ones use the multi-part
			// upload, which needs a thread pool.
			if (fileToUpload.length() < 100000000L)
			{
				fileInfo = this.getBackBlazeClient().uploadSmallFile(request);
			}
			else
			{
				// creating the executor can be pretty slow, creating new threads, etc. I only create it if I need it.
				executor = createExecutor();
				fileInfo = this.getBackBlazeClient().uploadLargeFile(request, executor);
			}

			// Update serviceMediaFile with parameters that will be used if check in clip for synchronization
			((BackBlazeParameters) serviceMediaFile.getParams()).setApiUrl(this.getBackBlazeClient().getAccountAuthorization().getApiUrl());
			((BackBlazeParameters) serviceMediaFile.getParams()).setFileId(fileInfo.getFileId());
			// Add additional params that will be used for checkin clip for synchronization
			JSONObject eventParams = new JSONObject();
			eventParams.put(DATA_API_URL, this.getBackBlazeClient().getAccountAuthorization().getApiUrl());
			eventParams.put(DATA_FILE_ID, fileInfo.getFileId());	
			listener.progressChanged(serviceMediaFile, new JobEvent(JobEvent.JOB_UPDATE_CLIP_PARAMS, eventParams));

			// Completion is sent as 100% and then as a finished event; the progress listener never
			// sends 100 itself, so this is the only place it appears.
			listener.progressChanged(serviceMediaFile, new JobEvent(100));
			listener.progressChanged(serviceMediaFile, new JobEvent(JobEvent.JOB_COMPLETE));
		}
		catch (Throwable thr)
		{
			thr.printStackTrace();
			// Every failure, including a null listener result or a bad cast, is reported to the
			// listener as a job error rather than thrown.
			listener.progressChanged(serviceMediaFile, new JobEvent(new JobError(thr)));
		}
		finally
		{

			if (executor != null)
			{
				// Only the large file path creates a pool, and it is shut down on success and
				// failure alike so its threads do not outlive the call.
				B2ExecutorUtils.shutdownAndAwaitTermination(executor, 10, 10);
			}

		}
	}

	private String getBucketId(B2StorageClient b2StorageClient, String bucketName) throws Exception
	{
		B2AccountAuthorization b2AccountAuthorization = b2StorageClient.getAccountAuthorization();
		// A key limited to one bucket can only use that bucket: any other name fails here without
		// asking the service, and the allowed id is used without a lookup.
		if (b2AccountAuthorization.getAllowed().bucketName != null)
		{
			if (bucketName.equals(b2AccountAuthorization.getAllowed().bucketName))
				return b2AccountAuthorization.getAllowed().bucketId;
			else
				throw new ServiceException("Application key does not have access to bucket: " + bucketName);
		}
		else
		{
			// An unrestricted key looks the bucket up by name; a missing bucket becomes a
			// ServiceException.
			B2Bucket bucket = b2StorageClient.getBucketOrNullByName(bucketName);
			if (bucket == null)
				throw new ServiceException("Bucket " +  bucketName +  " not found.");
			return bucket.getBucketId();
		}
	}

	// creating the executor can be pretty slow, creating new threads, etc. I only create it if I need it.
	private ExecutorService createExecutor()
	{
		// Pool size comes from the account's concurrent request count, which decides how many
		// parts upload at once.
		return Executors.newFixedThreadPool(this.account.concurrentRequestCount, B2ExecutorUtils.createThreadFactory("BackBlazeArchiver-executor-%02d"));
	}


	/**
	 * Turns library upload callbacks into job percent events for one media file.
	 */
	private class UploadProgressListener implements B2UploadListener
	{
		private ServiceMediaFile	serviceMediaFile;
		private ServiceJobListener	listener;
		private int					percentComplete	= 0;


		UploadProgressListener(ServiceMediaFile serviceMediaFileIn, ServiceJobListener listenerIn)
		{
			this.serviceMediaFile = serviceMediaFileIn;
			this.listener = listenerIn;
		}

		@Override
		public void progress(B2UploadProgress progress)
		{
			// Percent of bytes sent, truncated: 49,999,999 of 100,000,000 bytes gives 49.
			int reportedPercentComplete = (int)(100.0 * (double)progress.getBytesSoFar()/(double)progress.getLength());
			// Only rising values below 100 are passed on, so repeated or out of order callbacks
			// from parallel parts do not make progress go backwards.
			if (reportedPercentComplete > this.percentComplete && reportedPercentComplete < 100)
			{
				// Ignore progress callbacks that report 100%; the completed event is written when the upload call returns
				this.percentComplete = reportedPercentComplete;
				listener.progressChanged(serviceMediaFile, new JobEvent(this.percentComplete));
			}
			if (progress.getState() == B2UploadState.FAILED)
			{
				BackBlazeArchiver.debug("BackBlazeArchiver::UploadProgressListener.progress()", "Reported FAILED state");
			}
		}
	}


	/**
	 * Get an object from BackBlaze
	 * <p>
	 * The ServiceMediaFile parameter is used to specify how the object should be retrieved. On return
	 * the ServiceMediaFile object will have been updated with status information.
	 * <p>
	 * If the object can't be retrieved an error event is sent to the listener.
	 * <p>
	 * The lifetime of the File object that is being processed should never be modified or deleted.
	 * <p>
	 * This is a read only operation so the service does not need to know about the CatDV context.
	 *
	 * @param serviceMediaFile ServiceMediaFile object that specifies how to the object will be retrieved
	 * @param bucketName bucket that contains the object to be retrieved
	 * @param key key name of object to be retrieved
	 * @param listener JobProgressListener used
	 */
	public void getObject(ServiceMediaFile serviceMediaFile, String bucketName, String key, ServiceJobListener listener)
	{
		debug("getObject", "Getting object '" + key + "' from bucket " + bucketName);
		if (bucketName.trim().isEmpty())
		{
			debug("getObject", "Bucket name is empty");
		}

		if (key.trim().isEmpty())
		{
			debug("getObject", "Object key is empty");
		}
		// As in putObject, an empty bucket or key is thrown to the caller rather than reported as
		// a job error.
		if (bucketName.trim().isEmpty() || key.trim().isEmpty())
			throw new IllegalArgumentException("Attempt to get object with empty bucket name or object key");

		// Get the local file from serviceMediaFile
		File	 tempRestoredFile = null;
		try
		{
			String restorePath = ((ArchiveParameters) serviceMediaFile.getParams()).getRestoreLocation();
			debug("getObject", "Restore location is " + restorePath);
			// The restore location is a file path; its parent must exist or be created before
			// writing, and a bare file name with no parent is rejected.
			final File restoreDir = new File(restorePath).getParentFile();
			if (restoreDir == null)
				throw new Exception("Failed to get parent directory from restore location: " + restorePath);

			// Create the restore directory if it doesn't exist
			if (!restoreDir.exists())
			{
				boolean ok = restoreDir.mkdirs();
				if (!ok)
					throw new Exception("Failed to create directory to restore file to: " + restoreDir.getPath());
			}

			// A temporary file to store the file as it is downloaded. It is renamed to the restore path once the download completes
			tempRestoredFile = new File(restorePath + TEMP_SUFFIX);

			//  A listener to listen for the end of the transfer
			DownloadProgressListener downloadProgressListener = new DownloadProgressListener(serviceMediaFile, listener, restorePath);

			// Create the transfer request
			B2DownloadByNameRequest request = B2DownloadByNameRequest.builder(bucketName, key).build();

			// Create a File content writer to handle the download
			B2ContentFileWriter handler = B2ContentFileWriter.builder(
			        tempRestoredFile)
			        // check the sha1 after write.  This will reread the file from disk, so it costs a little extra time.  This is optional.
			        .setVerifySha1ByRereadingFromDestination(true).build();

			// Do the actual download
			this.getBackBlazeClient().downloadByName(request, handler);

			// Taken from the handler after a download that did not throw; a null result here would
			// fail and be reported as a job error.
			B2Headers downloadInfo = handler.getHeadersOrNull();

			downloadProgressListener.transferComplete(downloadInfo.getB2FileInfo());
		}
		catch (Throwable thr)
		{
			thr.printStackTrace();
			listener.progressChanged(serviceMediaFile, new JobEvent(new JobError(thr)));
		}

		finally
		{
			// Cleanup temporary file if a copy error
			try
			{
				// After a successful move the temporary file no longer exists, so this only
				// removes what a failed or interrupted download left; delete failures are ignored.
				if ((tempRestoredFile != null) && tempRestoredFile.exists())
					tempRestoredFile.delete();
			}
			catch (Exception ex)
			{
			}
		}
	}



	/**
	 * Finishes a restore: moves the temporary file into place, reports completion and puts back
	 * the original modified date.
	 */
	private class DownloadProgressListener
	{
		private ServiceMediaFile	serviceMediaFile;
		private ServiceJobListener	listener;
		private String				restorePath;

		DownloadProgressListener(ServiceMediaFile serviceMediaFileIn, ServiceJobListener listenerIn, String restorePathIn)
		{
			this.serviceMediaFile = serviceMediaFileIn;
			this.listener = listenerIn;
			this.restorePath = restorePathIn;
		}


		void transferComplete(Map<String, String> fileInfo)
		{
			try
			{
				// Rename the temporary file to its final name
				Path tempRestoredFilePath = Paths.get(this.restorePath + BackBlazeArchiver.TEMP_SUFFIX);
				Path restoredFilePath = Paths.get(this.restorePath);
				// Replaces any file already at the restore path.
				Files.move(tempRestoredFilePath, restoredFilePath, StandardCopyOption.REPLACE_EXISTING);

				// Completion is reported before the date is restored, so a failure to set the date
				// only reaches the log.
				listener.progressChanged(serviceMediaFile, new JobEvent(100));
				listener.progressChanged(serviceMediaFile, new JobEvent(JobEvent.JOB_COMPLETE));

				// Restore last modified date
				if (fileInfo.containsKey(METADATA_FILE_DATE))
				{
					File restoredFile = new File(this.restorePath);
					// Only the move's IOException is caught; a non-numeric date here escapes to
					// getObject, which reports it as a job error after completion was already
					// sent.
					Long lastModifiedDate = Long.parseLong(fileInfo.get(METADATA_FILE_DATE));
					boolean result = restoredFile.setLastModified(lastModifiedDate);
					if (!result)
					{
						BackBlazeArchiver.debug("DownloadProgressListener.jobProgressChanged", "Failed to restore original file date for " + restoredFile.getPath());
					}
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				listener.progressChanged(serviceMediaFile, new JobEvent(new JobError("Failed to rename restored temporary file " + this.restorePath + TEMP_SUFFIX)));
			}
		}
	}


	/**
	 * Shutdown the current client connecting to BackBlaze
	 */
	public void shutdown()
	{
		// The client field is not cleared, so a later call on this instance would get the closed
		// client.
		if (backBlazeClient != null)
			backBlazeClient.close();

	}


	protected static void debug(String methodName, String message)
	{
		// Without a log set through setLog, debug messages are dropped.
		if (serviceLog != null)
			serviceLog.debug("BackBlazeArchiver", methodName, message);
	}
}
