/*
 * Archive-specific service state: reading an object's metadata, checking a file before purging,
 * and fetching a stored object by account, container and key.
 */
package telvabex.plugins.archive;

import java.util.Map;

import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServiceState;

public interface ArchiveServiceState extends ServiceState
{
    // object metadata constants - these are the keys of the object metadata map
    public static final int METADATA_FILE_SIZE = 1;
    /**
     * Keys of the map getObjectMetadata returns.
     */
    public static final int METADATA_FILE_DATE = 2;
    public static final int METADATA_FILE_ORIG_PATH = 3;

    public Map<Integer, String> getObjectMetadata(ServiceMediaFile serviceMediaFile);
    public String verifyPurge(ServiceMediaFile serviceMediaFile);

    /**
     * Fails with ServiceException rather than returning a value when the lookup cannot be made.
     */
    public ArchiveServiceFile getArchiveServiceFile(String accountIdentifier, String containerName, String key) throws ServiceException;
}
