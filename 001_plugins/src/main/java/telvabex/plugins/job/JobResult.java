/*
 * Records a job outcome: success flag, output text, timestamp and id. The short constructor stamps
 * the current time and leaves the id at 0; the full one restores all four values as given.
 */
package telvabex.plugins.job;

public class JobResult
{
    private int id;
    private boolean succeeded;
    private long timestamp;
    private String output;

	public JobResult(boolean succeededIn, String outputIn)
	{
        succeeded = succeededIn;
        timestamp = System.currentTimeMillis();
        output = outputIn;
	}
	
	public JobResult(int idIn, boolean succeededIn, String outputIn, long timestampIn)
	{
        id = idIn;
        succeeded = succeededIn;
        timestamp = timestampIn;
        output = outputIn;
	}
	
	public int getId() { return(id); }
	public boolean getSucceeded() { return(succeeded); }
	public long getTimestamp() { return(timestamp); }
	public String getOutput() { return(output); }
}
