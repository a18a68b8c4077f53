/*
 * Adds numeric error codes 1 to 6 and clip detail entries to JobError.
 */
package telvabex.plugins.job;

public class JobQueueError extends JobError
{
  public static final int
  ERROR_UNKNOWN = 1
  , ERROR_NO_MEDIA_PATH = 2
  , ERROR_MEDIA_FILE_OFFLINE = 3
  , ERROR_MEDIA_FILE_HAS_OUTSTANDING_JOB = 4
  , ERROR_MEDIA_FILE_NOT_ARCHIVED = 5
  , ERROR_MEDIA_FILE_UPDATED_SINCE_ARCHIVE = 6
  ;

  private static final String DETAILS_CLIP_ID = "clipID";
  private static final String DETAILS_METACLIP_ID = "metaclipID";

  public JobQueueError(Integer code, String message, Integer clipID, Integer metaclipID)
  {
    super(code, message);
    // The clip ID is stored as text even when it is null, which gives "null". The metaclip ID is
    // added only when it is present and positive.
    this.details.put(DETAILS_CLIP_ID, "" + clipID);
    if (metaclipID != null && metaclipID > 0)
    {
      this.details.put(DETAILS_METACLIP_ID, "" + metaclipID);
    }
  }
}
