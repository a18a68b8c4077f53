/*
 * Helpers shared by the archive commands. getOverrides turns the raw values a user typed into form
 * fields into a JSON object keyed by override name. updateServiceData saves the archive service's
 * data through a ServiceContext built on the caller's REST session, and a failure is only logged.
 */
package telvabex.plugins.archive.plugin;

import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.service.ServiceCommandHelper;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class ArchiveCommandHelper extends ServiceCommandHelper {

	/**
	 * Values are paired with names by position: the i-th name from getMemberNames takes
	 * overrideValues[i]. The array must be in that same order and at least as long as the member
	 * list, or the read below throws ArrayIndexOutOfBoundsException. For example, " /mnt/store\/ "
	 * becomes "/mnt/store", and a null value becomes "".
	 */
	public static JSONObject getOverrides(JSONObject overrides, String[] overrideValues) {
						
		JSONObject jsonOverrideValues = new JSONObject();		
		String pathSeparators = "\\/"; // trailing path separators are stripped from each value
		int overrideIndex = 0;
		for (String overrideName : overrides.getMemberNames()) {
			String overrideValue = overrideValues[overrideIndex++];
			if (overrideValue != null) {
				overrideValue = overrideValue.trim();
				while (!overrideValue.isEmpty() && 
						pathSeparators.indexOf(overrideValue.charAt(overrideValue.length()-1)) != -1) {
					overrideValue = overrideValue.substring(0, overrideValue.length()-1);
				}
			} 
			else {
				overrideValue = "";
			}
			jsonOverrideValues.put(overrideName, overrideValue);
		}
		return jsonOverrideValues;
	}
	
	public static void updateServiceData(RestAPI catDVapi, ArchiveServiceConfig archiveServiceConfig) {
		// Catches every Throwable, so a failure to save the user's defaults does not stop the job
		// the caller is about to schedule.
		try {
			ServiceContext serviceContext = new ServiceContext(catDVapi);			
			serviceContext.updateServiceData(archiveServiceConfig);
		}
		catch (Throwable thr) {
			archiveServiceConfig.debug("Error saving user default params: " + thr.getMessage());
			thr.printStackTrace();
		}
	}
	
}
