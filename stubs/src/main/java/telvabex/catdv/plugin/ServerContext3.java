// Stand-in for the host server's plugin API (package telvabex.catdv.plugin), which the host hands the plugin at run time.
// Only the members the plugin uses are here.
package telvabex.catdv.plugin;

public interface ServerContext3 extends ServerContext
{
	/** answers {"status":"OK","data":...}, or another status with "errorMessage" */
	String callRESTAPI(String method, String queryString, String jsonPostData);
}
