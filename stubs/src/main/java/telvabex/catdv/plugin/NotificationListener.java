// Stand-in for the host server's plugin API (package telvabex.catdv.plugin), which the host hands the plugin at run time.
// Only the members the plugin uses are here.
package telvabex.catdv.plugin;

import java.util.Map;

public interface NotificationListener
{
	void onNotification(Map<String, Object> details);
}
