// Stand-in for the host server's plugin API (package telvabex.catdv.plugin), which the host hands the plugin at run time.
// Only the members the plugin uses are here.
package telvabex.catdv.plugin;

import java.util.List;
import java.util.Map;

public interface ServiceContext
{
	boolean isStandalone();

	void sendNotification(Map<String, Object> details);

	void setNotificationListener(List<Map<String, Object>> filters, NotificationListener listener);
}
