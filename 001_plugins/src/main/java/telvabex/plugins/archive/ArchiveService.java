package telvabex.plugins.archive;

import telvabex.plugins.archive.job.ArchiveJob;
import telvabex.plugins.service.Service;
import telvabex.plugins.service.ServiceJobListener;
import telvabex.plugins.service.ServiceMediaFile;

/**
 * TelvaBex archive service interface
 */
public interface ArchiveService extends Service {

    /**
     * Upload a file asynchronously
     * 
     * @param job the Job being run to upload the file
     * @param item the file to be uploaded
     * @param jobListener the JobListener for the upload
     */
    void putObject(ArchiveJob job, ServiceMediaFile item, ServiceJobListener jobListener);

    /**
     * Download an object asynchronously
     *
     * @param job the Job being run to download the file
     * @param item the file holding the archive location information
     * @param jobListener the JobListener for the download
     */
    void getObject(ArchiveJob job, ServiceMediaFile item, ServiceJobListener jobListener);

    /**
     * Upload a set of files to the archive
     * 
     * @param job the Job to be run to upload the files to the archive
     * @param items a list of files to upload
     * @param jobListener the JobListener for the upload
     */
    void putObjects(ArchiveJob job, Iterable<ServiceMediaFile> items, ServiceJobListener jobListener);

    /**
     * Downloads a set of files from the archive
     *
     * @param job the Job to be run to download the files from the archive
     * @param items a list of files to download
     * @param jobListener the JobListener for the download
     */
    void getObjects(ArchiveJob job, Iterable<ServiceMediaFile> items, ServiceJobListener jobListener);

    /**
     * Indicates whether the archive service implementation supports resuming
     * upload or download jobs after suspension.
     *
     * @return true if archive provider supports the resumeXXXXXX methods, else false.
     */
    boolean canResume(ArchiveJob job);

    /**
     * Resume suspended putObjects jobs and reconcile incomplete upload success.
     *
     * @param job the Job to be run to upload the file
     * @param items a list of files to upload
     * @param jobListener the JobListener for the upload
     */
    void resumePutObjects(ArchiveJob job, Iterable<ServiceMediaFile> items, ServiceJobListener jobListener);

    /**
     * Resume suspended getObjects jobs and reconcile incomplete download success.
     *
     * @param job the Job to be run to download the file from the archive
     * @param items a list of files to download
     * @param jobListener the JobListener for the download
     */
    void resumeGetObjects(ArchiveJob job, Iterable<ServiceMediaFile> items, ServiceJobListener jobListener);
}
