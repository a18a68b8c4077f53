/*
 * Wraps an archive object's path, size, checksum and ArchiveParameters as a ServiceMediaFile. The
 * constructor also sets the parameters' restore location to the media path, so a restore goes back
 * to where the file is described as living.
 */
package telvabex.plugins.archive;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServiceMediaParameters;

// converts service file object info into ServiceMediaFile
public class BasicServiceMediaFile implements ServiceMediaFile 
{
    private int sourceMediaId;
    private String mediaPath;
    private String md5;
    private long fileSize;
    private ArchiveParameters params;
    
    public BasicServiceMediaFile(int sourceMediaId, String mediaPath, long fileSize, String md5, ArchiveParameters params)
    {
        this.sourceMediaId = sourceMediaId;
        this.mediaPath = mediaPath;
        this.md5 = md5;
        this.fileSize = fileSize;
        this.params = params;
        // Mutates the caller's parameters, so params must be non-null and is shared with this
        // object.
        params.setRestoreLocation(mediaPath);
    }

    /**
     * The identifier is the archive object id held in the parameters, not the media path.
     */
    @Override
    public String getIdentifier() {
        return params.getObjectId();
    }
    
    @Override
    public int getSourceMediaID() {
        return sourceMediaId;
    }
    
    @Override
    public String getMediaPath() {
        return mediaPath;
    }

    @Override
    public File getMediaFile() {
        return new File(mediaPath);
    }

    @Override
    public String getMD5() {
        return md5;
    }
    
    @Override
    public long getFileSize() {
        return fileSize;
    }

    /**
     * Strips the last extension: "/v/clip.v1.mov" gives "clip.v1", while "clip" and ".hidden" are
     * returned whole because no dot follows the first character.
     */
    @Override
    public String getClipName() 
    {
        Path path = Paths.get(getMediaPath());
        String clipName = path.getFileName().toString();
        return clipName.indexOf(".") > 0 ? clipName.substring(0, clipName.lastIndexOf(".")) : clipName;
    }
    
    @Override
    public ServiceMediaParameters getParams() {
        return params;
    }
}
