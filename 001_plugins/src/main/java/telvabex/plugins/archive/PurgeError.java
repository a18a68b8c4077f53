/*
 * Purge failure with a numeric reason code and the clip, plus metaclip when given, recorded in the
 * error's details.
 */
package telvabex.plugins.archive;

import telvabex.plugins.job.JobError;

public class PurgeError extends JobError 
{
    /**
     * Reason codes passed as code to the constructor.
     */
    public static final int ERROR_NOT_FOUND = 1;
    public static final int ERROR_NOT_ARCHIVED = 2;
    public static final int ERROR_NOT_ARCHIVED_TO_SERVICE = 3;
    public static final int ERROR_JOB_RUNNING = 4;
    public static final int ERROR_INVALID_STATUS = 5;
    public static final int ERROR_DIRECTORY_NOT_FOUND = 6;
    public static final int ERROR_DIRECTORY_NOT_EMPTY = 7;
    public static final int ERROR_DIRECTORY_DELETE_FAILED = 8;
    public static final int ERROR_GET_FILE_SIZE_FAILED = 9;
    public static final int ERROR_FILE_MISMATCH = 10;
    public static final int ERROR_DELETE_FAILED = 11;
    public static final int ERROR_NOT_READY = 12;
    
    private static final String DETAILS_CLIP_ID = "clipID";
    private static final String DETAILS_METACLIP_ID = "metaclipID";
    
    public PurgeError(Integer code, String message, Integer clipID, Integer metaclipID)
    {
        super(code, message);
        // The clip id is always stored as text, so a null id is recorded as "null".
        details.put(DETAILS_CLIP_ID, "" + clipID);
        // Only a positive metaclip id is recorded.
        if (metaclipID != null && metaclipID > 0)
            details.put(DETAILS_METACLIP_ID, "" + metaclipID);
    }
}
