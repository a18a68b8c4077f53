// Stand-in for the host server's plugin API (package telvabex.catdv.plugin), which the host hands the plugin at run time.
// Only the members the plugin uses are here.
package telvabex.catdv.plugin;

public interface Plugin3
{
	String getPluginName();

	String getPluginDetails();

	String getPluginVersion();

	String getVendorName();

	String getVendorDetails();

	int getAPIVersion();

	String getActivationCode();

	void init(ServerContext serverContext);

	void shutdown();

	Command[] getCommands();

	Command[] getCommands(ClientContext clientContext);
}
