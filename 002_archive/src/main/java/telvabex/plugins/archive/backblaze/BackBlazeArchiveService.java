package telvabex.plugins.archive.backblaze;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveService;
import telvabex.plugins.archive.ArchiveServiceFile;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.archive.job.ArchiveJob;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.archive.job.ClipArchiveJob;
import telvabex.plugins.archive.job.ClipBackupJob;
import telvabex.plugins.archive.job.ClipRestoreJob;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.JobFactoryRegistry;
import telvabex.plugins.service.ServiceConfigFactoryRegistry;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceImpl;
import telvabex.plugins.service.ServiceJobListener;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * BackBlaze archive service
 */
public class BackBlazeArchiveService extends ServiceImpl implements ArchiveService, ArchiveServiceState {

    /*
     * System property names.
     */
    public static final String PROPERTY_DEBUG = "catdv.backblaze_archive.debug";
    public static final String PROPERTY_SERVICE_UUID = "catdv.backblaze_archive.service_uuid";
    public static final String PROPERTY_LICENCE_CODE = "catdv.backblaze_archive.licence_code";

    /*
     * Property to enable multiple account support for MAC/GD clients.
     */
    public static final String PROPERTY_ENABLE_MULTIPLE_ACCOUNTS = "catdv.backblaze_archive.enable_multiple_accounts_macgd";

    /*
     * The path to the backblaze plugin dir.
     */
    public static final String PROPERTY_PLUGIN_DIR = "catdv.backblaze_archive.plugin_dir";

    /*
     * A hash table of the archivers for the various accounts.
     */
    private Map<String, BackBlazeArchiver> archivers = new HashMap<>();

    static {
        // STATIC INITIALIZER

        /*
         * Register our ServiceConfigFactory i.e. the class that creates our service config
         * objects so that the base class can create them agnostically.
         */
        ServiceConfigFactoryRegistry.register(
                BackBlazeArchiveServiceConfig.SERVICE_TYPE,
                new BackBlazeArchiveServiceConfig.BackBlazeArchiveServiceConfigFactory());

        /*
         * Register our JobContextFactory i.e. the class that creates our archive
         * job context so that the base class can create them agnostically.
         */
        JobContextFactoryRegistry.register(
                BackBlazeArchiveServiceConfig.SERVICE_TYPE,
                new ArchiveJobContext.ArchiveJobContextFactory());

        /*
         * Register our JobFactories i.e. the class that creates our service jobs
         * so that ArchiveJobContext can create them agnostically.
         */
        JobFactoryRegistry.register(
                ArchiveJob.TYPE_BACKUP,
                new ClipBackupJob.BackupJobFactory());

        // Copy and Move share the backup job factory; any difference between them must be handled
        // after the job is created.
        JobFactoryRegistry.register(
                ArchiveJob.TYPE_ARCHIVE,
                new ClipBackupJob.BackupJobFactory());

        JobFactoryRegistry.register(
                ArchiveJob.TYPE_RESTORE,
                new ClipRestoreJob.RestoreJobFactory());
    }


    /*
     * Construct our service with the supplied config.
     */
    public BackBlazeArchiveService(BackBlazeArchiveServiceConfig serviceConfig, ServiceManager archiveServiceManager) {
        // The archiver log is static, so the last service constructed sets it for every archiver.
        super(serviceConfig, archiveServiceManager);

        //If our config gives us a log, pass it on to the Archivers so they can log their stuff too
        BackBlazeArchiver.setLog(serviceConfig.getServiceLog());
    }

    /*
     * Fetch the archiver for the specified account identifier. This will create the archiver if necessary.
     */
    private Optional<BackBlazeArchiver> getBackBlazeArchiver(String accountIdentifier) {
        BackBlazeArchiveServiceConfig bbConfig = (BackBlazeArchiveServiceConfig) getConfig();
        if(bbConfig.hasAccount(accountIdentifier)) {
            // A fresh account object is built on each call, but the cached archiver keeps the
            // account it was first created with, so later edits to the account are not picked up
            // until close().
            BackBlazeAccount bbAccount = new BackBlazeAccount(bbConfig.getAccount(accountIdentifier));
            return Optional.of(getBackBlazeArchiver(bbAccount));
        }

        return Optional.empty();
    }

    /*
     * Fetch the archiver for the specified account. This will create the archiver if necessary.
     */
    private BackBlazeArchiver getBackBlazeArchiver(BackBlazeAccount bbAccount) {
        // One archiver per account identifier; the map is a plain HashMap, so concurrent callers
        // are not synchronised here.
        if (!archivers.containsKey(bbAccount.identifier)) {
            BackBlazeArchiver bbArchiver = new BackBlazeArchiver(bbAccount);
            archivers.put(bbAccount.identifier, bbArchiver);
        }

        return archivers.get(bbAccount.identifier);
    }

    /*
     * Create a job context for the service.
     */
    @Override
    public JobContext createJobContext() throws Exception {
        return new ArchiveJobContext(getCatDVapi(), getConfig());
    }

    /*
     * Check the credentials of the default account.
     */
    @Override
    public JSONObject verifyService() throws ServiceException {
        BackBlazeArchiveServiceConfig bbConfig = (BackBlazeArchiveServiceConfig) getConfig();

        // Only the default account is checked; other accounts are not verified here.
        Optional<ArchiveAccount> defaultAccount = bbConfig.getDefaultAccount();
        if (defaultAccount.isPresent()) {
            BackBlazeAccount defaultBackBlazeAccount = (BackBlazeAccount) defaultAccount.get();
            BackBlazeArchiver archiver = getBackBlazeArchiver(defaultBackBlazeAccount);
            // Any credential failure surfaces from checkCredentials; the empty JSON object means
            // success.
            archiver.checkCredentials();
            return new JSONObject();
        }

        throw new ServiceException("No '" + getConfig().getName() + "' service accounts have been added");
    }

    public Map<Integer, String> getObjectMetadata(ServiceMediaFile serviceMediaFile) {
        BackBlazeParameters params = (BackBlazeParameters) serviceMediaFile.getParams();
        Optional<BackBlazeArchiver> archiver = getBackBlazeArchiver(params.getAccountIdentifier());

        // An unknown account gives an empty map rather than an error.
        Map<Integer, String> objectMetadata = new HashMap<>();
        if (archiver.isPresent()) {
            objectMetadata = archiver.get().getObjectMetadata(params.getFileId());
        }

        return objectMetadata;
    }

    public String verifyPurge(ServiceMediaFile serviceMediaFile) {
        // Null is returned for every file.
        return null;
    }

    public ArchiveServiceFile getArchiveServiceFile(String accountIdentifier, String containerName, String key) throws ServiceException {
        Optional<BackBlazeArchiver> archiver = getBackBlazeArchiver(accountIdentifier);
        if (archiver.isPresent()) {
            return archiver.get().getArchiveServiceFile(containerName, key);
        }

        throw new ServiceException("No '" + getConfig().getName() + "' service account found for '" + accountIdentifier + "'");
    }

    public void putObject(ArchiveJob archiveJob, ServiceMediaFile serviceMediaFile, ServiceJobListener listener) {
        BackBlazeParameters params = (BackBlazeParameters) serviceMediaFile.getParams();
        Optional<BackBlazeArchiver> archiver = getBackBlazeArchiver(params.getAccountIdentifier());
        if (archiver.isPresent()) {
            String bucketName = params.getBucketName();
            String key = params.getObjectId();

            archiver.get().putObject(serviceMediaFile, bucketName, key, listener);
        } else {
            // An unknown account is reported as a job error event through the listener, not
            // thrown, so the job sees it as a failed file.
            listener.progressChanged(serviceMediaFile, new JobEvent(new JobError("No '" + getConfig().getName() + "' service account found for '" + params.getAccountIdentifier() + "'")));
        }
    }

    public void getObject(ArchiveJob archiveJob, ServiceMediaFile serviceMediaFile, ServiceJobListener listener) {
        BackBlazeParameters params = (BackBlazeParameters) serviceMediaFile.getParams();
        Optional<BackBlazeArchiver> archiver = getBackBlazeArchiver(params.getAccountIdentifier());
        if (archiver.isPresent()) {
            String bucketName = params.getBucketName();
            String key = params.getObjectId();

            archiver.get().getObject(serviceMediaFile, bucketName, key, listener);
        } else {
            listener.progressChanged(serviceMediaFile, new JobEvent(new JobError("No '" + getConfig().getName() + "' service account found for '" + params.getAccountIdentifier() + "'")));
        }
    }

    public void putObjects(ArchiveJob archiveJob, Iterable<ServiceMediaFile> mediaFiles, ServiceJobListener listener) {
        throw new UnsupportedOperationException();
    }

    public void getObjects(ArchiveJob archiveJob, Iterable<ServiceMediaFile> mediaFiles, ServiceJobListener listener) {
        throw new UnsupportedOperationException();
    }

    public boolean canResume(ArchiveJob archiveJob) {
        // pause/resume is not supported
        return false;
    }

    public void resumePutObjects(ArchiveJob archiveJob, Iterable<ServiceMediaFile> mediaFiles, ServiceJobListener listener) {
        throw new UnsupportedOperationException();
    }

    public void resumeGetObjects(ArchiveJob archiveJob, Iterable<ServiceMediaFile> mediaFiles, ServiceJobListener listener) {
        throw new UnsupportedOperationException();
    }

    /*
     * Handle progress updates from our job. Updates the params with the API URL and File ID sent by the client.
     */
    @Override
    public void jobProgressChanged(JobContext jobContext, Job job, JobEvent jobEvent) throws Exception {
        if (jobEvent.getEventType().equals(JobEvent.JOB_UPDATE_CLIP_PARAMS)) {

            // Update the api url and file id
            if (jobEvent.getData().containsKey(BackBlazeArchiver.DATA_API_URL)) {
                // The job must be a ClipArchiveJob whose clip carries BackBlazeParameters, or
                // these casts throw.
                String apiURL = jobEvent.getData().getString(BackBlazeArchiver.DATA_API_URL);
                ((BackBlazeParameters)((ClipArchiveJob) job).getClip().getParams()).setApiUrl(apiURL);
            }

            if (jobEvent.getData().containsKey(BackBlazeArchiver.DATA_FILE_ID)) {
                String fileID = jobEvent.getData().getString(BackBlazeArchiver.DATA_FILE_ID);
                ((BackBlazeParameters) ((ClipArchiveJob) job).getClip().getParams()).setFileId(fileID);
            }

            /*
             * Copy the updated parameters into the clip media parameters
             */
            jobContext.updateClipMediaParameters(((ClipArchiveJob) job).getClip());
        }

        // Now pass to parent service
        super.jobProgressChanged(jobContext, job, jobEvent);
    }

    /*
     * Override ServiceImpl.close() method to shutdown any archivers that are open.
     */
    @Override
    public void close() throws Exception {
        // Every archiver is shut down before the map is cleared, so a later request builds a new
        // archiver from the current account config.
        for (Map.Entry<String, BackBlazeArchiver> archiverEntry : archivers.entrySet()) {
            archiverEntry.getValue().shutdown();
        }

        archivers.clear();
        super.close();      // call base class to do it's thing
    }
}
