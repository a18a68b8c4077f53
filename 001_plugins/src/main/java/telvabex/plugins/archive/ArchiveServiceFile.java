/*
 * Carries what an archive store reports about one stored object: key, modification time, owner
 * name, size and extra string parameters.
 */
package telvabex.plugins.archive;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ArchiveServiceFile 
{
    /**
     * Key in fileParams for the media path the object came from; createArchivedServiceMediaFile
     * reads it.
     */
    public static final String PARAM_MEDIA_FILE_PATH = "mediaFilePath";

    public String key;
    public Date lastModified;
    public String ownerDisplayName;
    
    public Long fileSize; 

    public Map<String, String> fileParams = new HashMap<String, String>();
}
