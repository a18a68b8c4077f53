/*
 * Purges clip media one clip per run: each instance handles clips[clipIndex], then chains a new
 * instance for the next index, carrying forward the failure text, the purge count and the 'Yes to
 * all' choice. When a checked purge fails with a file mismatch, the same index is chained again
 * with a confirmation message. getArguments then shows a Yes to all / Yes / No prompt, and the
 * next execute purges without checks if the user confirms. The instance for the last index ends
 * the chain with the total count.
 */
package telvabex.plugins.archive.plugin;

import org.apache.commons.lang3.text.WordUtils;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.archive.PurgeError;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceManager;

public class PurgeClipCommand implements Command
{
	private ServiceManager serviceManager;
	private Clip[] clips;
	/**
	 * Must lie in 0..clips.length-1, since execute reads clips[clipIndex] without a bounds check.
	 */
	private int clipIndex;
	private String resultMessage;
	private int numPurged;
	/**
	 * Non-empty only on the instance chained after a mismatch; it switches both getArguments and
	 * execute into confirmation mode.
	 */
	private String confirmMessage;
	/**
	 * Once set by 'Yes to all', it is passed to every later instance, so later mismatched clips
	 * are purged without another prompt.
	 */
	private boolean confirmAll;
	
	public PurgeClipCommand(ServiceManager serviceManager, Clip[] clips, int clipIndex, String resultMessage, int numPurged, String confirmMessage, boolean confirmAll)
	{
		this.serviceManager = serviceManager;
		this.clips = clips;
		this.clipIndex = clipIndex;
		this.resultMessage = resultMessage;
		this.numPurged = numPurged;
		this.confirmMessage = confirmMessage;
		this.confirmAll = confirmAll;
	}
	
	public String getName()
	{
		return "Purge clip media";
	}

	public int getMenu()
	{
		return 0;
	}

	public int getClipMode()
	{
		return 0;
	}

	public String getShortcut()
	{
		return null;
	}

	public CommandArgument[] getArguments()
	{
		CommandArgument[] args = null;
		
		// When confirmAll is already set, no form is shown and execute relies on the short-circuit
		// in its checks instead of a button value.
		if (!confirmAll && confirmMessage != null && !confirmMessage.isEmpty()) 
		{
			args = new CommandArgument[2];
			args[0] = new CommandArgument(confirmMessage, "label");
			args[1] = new CommandArgument("Confirm Purge", "submit", new String[]{"Yes to all", "Yes", "No"});
		}
		
		return args;
	}
	
	public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception
	{
		ArchiveServiceState serviceState = (ArchiveServiceState)serviceManager.getServiceState();	
		serviceState.getConfig().debug("PurgeClipCommand","execute","purge clip(s)");
		
		CommandResponse response = new CommandResponse();

		Clip clip = clips[clipIndex];
		ArchiveJobContext archiveJobContext = (ArchiveJobContext)serviceState.createJobContext();
		ServiceClip serviceClip = archiveJobContext.getClip(clip.getClipID());
		
		if (confirmMessage != null && !confirmMessage.isEmpty())
		{
			if (!confirmAll)
			{
				confirmAll = params.arguments[params.arguments.length-1].equals("Yes to all");
			}
			
			// Anything but 'No' counts as yes; on 'No' the clip is skipped without a message and
			// the chain moves on.
			boolean confirmed = confirmAll || !params.arguments[params.arguments.length-1].equals("No");
			
			if (confirmed)
			{
				OperationResult purgeResult = archiveJobContext.purgeClipNoChecks(serviceClip, serviceState);

				if (purgeResult.getSuccess())
				{
					numPurged++;
				}
				else
				{
					JobError error = purgeResult.getErrors().get(0);
					
					if (!resultMessage.isEmpty())
						resultMessage += "\n ";
					
					resultMessage += WordUtils.wrap(error.getMessage(), 120);
				}
			}
		}
		else
		{
			OperationResult purgeResult = archiveJobContext.purgeClip(serviceClip, serviceState);
	
			if (purgeResult.getSuccess())
			{
				numPurged++;
			}
			else
			{
				JobError error = purgeResult.getErrors().get(0);
				
				// code 10: clip changed since it was archived, ask for confirmation
				if (error.getCode() == PurgeError.ERROR_FILE_MISMATCH)
				{
					String confirmationMessage = 
							"Clip '" + clip.getName() + "' has been updated since it was last archived (date or size mismatch). " +
							"Are you sure you want to delete it?";
					
					// Chains the same index rather than the next, so with three clips and a
					// mismatch on index 1 the order is 0, 1, 1 (confirm), 2.
					response.chainedAction = new PurgeClipCommand(serviceManager, clips, clipIndex,
							resultMessage, numPurged, confirmationMessage, confirmAll);
					
					response.resultMode = 4;
						
					return response;
				}
				else
				{
					if (!resultMessage.isEmpty())
						resultMessage += "\n ";
					
					resultMessage += WordUtils.wrap(error.getMessage(), 120);
				}
			}
		}

		// Instances chained here get a null confirmMessage, so each new clip is first tried with
		// the checked purge.
		if (clipIndex < clips.length-1)
		{
			// schedule purge of next clip
			response.chainedAction = new PurgeClipCommand(serviceManager, clips, clipIndex+1,
							resultMessage, numPurged, null, confirmAll);
			
			response.resultMode = 4;
		}
		else
		{
			// all done
			resultMessage += "\n Purged " + numPurged + " clips.";
			
			response.resultMode = 0;		
			response.message = resultMessage;
		}
		
		return response;
	}
}
