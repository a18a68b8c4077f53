/*
 * Sends REST requests either over HTTP to a host and port, or in-process through a plugin server
 * or client context; which route is used depends on the constructor. The public request methods
 * pick the route with isInprocess. Both routes serialise any post data to JSON. Unless raw text is
 * asked for, both parse the reply and return its "data" member when the status is "OK", throw
 * RestAPIAuthException when it is "AUTH", and throw a generic Exception otherwise. The session id
 * and request headers are mutable state that only the HTTP route reads.
 */
package telvabex.plugins.shared.rest.client;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.ServerContext3;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.rest.serialization.JSONSerializer;

/**
 * deals with a server connection using a low level protocol
 *
 */
class ServerConnection
{
	private String hostname;
	private int port;
	private int apiVersion;
	private String jSessionID;
	/**
	 * Set by setRequestHeader and sent on every later HTTP request; setting a name again replaces
	 * its earlier value.
	 */
	private Map<String, String> requestHeaders = new HashMap<String, String>();
	
	private ServerContext3 pluginApiServerContext = null;	// a plugin services server API instance
	private ClientContext3 pluginApiClientContext = null;	// a plugin services client API instance


    /**
     * HTTP mode. A null jSessionID means getURL adds no session suffix.
     */
    public ServerConnection(String hostname, int port, int apiVersion, String jSessionID)
	{
		this.hostname = hostname;
		this.port = port;
		this.apiVersion = apiVersion;
		this.jSessionID = jSessionID;
	}
	
    public ServerConnection(ServerContext3 pluginApiServerContext)
	{
		this.pluginApiServerContext = pluginApiServerContext;
	}	

    public ServerConnection(ClientContext3 pluginApiClientContext)
	{
		this.pluginApiClientContext = pluginApiClientContext;
	}	

	
	public void setSessionID(String jSessionID)
	{
		this.jSessionID = jSessionID;
	}

	public void setRequestHeader(String name, String value)
	{
		requestHeaders.put(name, value);
	}

	/**
	 * True when either plugin context was supplied; the hostname, port, session and header fields
	 * are then unused.
	 */
	public boolean isInprocess() 
	{
		return pluginApiServerContext != null || pluginApiClientContext != null;
	}

	public Object doGetInfoRequest() throws Exception 
	{
		if (pluginApiServerContext == null && pluginApiClientContext == null)
		{
			// make a http connection request
			URL url = new URL("http://" + hostname + ":"+ port + "/catdv/api/info");
			return doHttpRequest("GET", url, null, true);
		}
		else
		{
			return doInProcessRequest("GET", "info", null, true);
		}
	}
	
	public Object doGetRequest(String path) throws Exception 
	{
		return isInprocess() ?
				doInProcessRequest("GET", path, null, true)
			:
				doHttpRequest("GET", getURL(path), null, true);
	}
	
	public Object doRequest(String method, String path, Object postData) throws Exception
	{
		return isInprocess() ?
				doInProcessRequest(method, path, postData, true)
			:
				doHttpRequest(method, getURL(path), postData, true);
	}
	
	/**
	 * Returns the reply body unparsed. The casts hold because with decodeResults false both routes
	 * return a String.
	 */
	public String doRawGetRequest(String path) throws Exception 
	{
		return isInprocess() ?
				(String) doInProcessRequest("GET", path, null, false)
			:
				(String) doHttpRequest("GET", getURL(path), null, false);
	}

	private Object doInProcessRequest(String method, String queryString, Object objPostData, boolean decodeResults) throws Exception
	{
		String jsonPostData = objPostData != null ? JSONSerializer.serialise(objPostData) : null;
		
		String reply;
		// The client context wins if both are set, though each constructor sets only one of them.
		if (pluginApiClientContext != null)
			reply = pluginApiClientContext.callRESTAPI(method, queryString, jsonPostData);
		else
			reply = pluginApiServerContext.callRESTAPI(method, queryString, jsonPostData);
		
		if (decodeResults)
		{
			JSONObject jsonReply = (JSONObject) JSON.parse(reply);
			
			String status = jsonReply.getString("status", null);
			if (status != null && status.equals("OK"))
				return jsonReply.get("data");
			else
			{
				// A reply without a status still reaches this branch and produces "Rest API error
				// [null] - 'No message'" when errorMessage is absent too.
				String errMsg = jsonReply.containsKey("errorMessage") ? jsonReply.getString("errorMessage") : "No message";
				if (status != null && status.equals("AUTH"))
					throw new RestAPIAuthException(errMsg);
				else
					throw new Exception("Rest API error [" + status + "] - '" + errMsg + "'");
    		}
		}
		else
			return reply;
	}
	
	private Object doHttpRequest(String method, URL url, Object objPostData, boolean decodeResults) throws Exception
	{
		// make a http connection request
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(method);
			connection.setDoOutput(true);
			// 300000 ms, that is five minutes, for each blocking read of the reply.
			connection.setReadTimeout(300000);
			
			// add any request headers
			for (Map.Entry<String, String> requestHeader : requestHeaders.entrySet())
			{
				connection.setRequestProperty(requestHeader.getKey(), requestHeader.getValue());
			}
			
			if (objPostData != null)
			{
				// The content type must be set before getOutputStream, because that call starts
				// the request. Closing the writer flushes the UTF-8 body.
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				String postData = JSONSerializer.serialise(objPostData);
				
				OutputStream os = connection.getOutputStream();
				OutputStreamWriter sw = new OutputStreamWriter(os, "UTF-8");
				sw.write(postData);
				sw.close();
			}
			
			connection.connect();
			// An HTTP error status makes getInputStream throw IOException, so such replies never
			// reach the JSON status check below.
			InputStream is = connection.getInputStream();
	
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder buffer = new StringBuilder();
			String line;
			// readLine strips line terminators and each line gets '\n' back, so a raw reply always
			// ends with a newline and CRLF becomes LF.
			while ((line = reader.readLine()) != null)
			{
				buffer.append(line).append('\n');
			}
			reader.close();
	
			if (decodeResults)
			{
				JSONObject jsonReply = (JSONObject) JSON.parse(buffer.toString());
				
				String status = jsonReply.getString("status", null);
				if (status != null && status.equals("OK"))
					return jsonReply.get("data");
				else
				{
    	            	        	String errMsg = jsonReply.containsKey("errorMessage") ? jsonReply.getString("errorMessage") : "No message";
    					if (status != null && status.equals("AUTH"))
    						throw new RestAPIAuthException(errMsg);
    					else
    						throw new Exception("Rest API error [" + status + "] - '" + errMsg + "'");
					
				}
			}
			else
				return buffer.toString();
		}
		finally
		{
			// Running in finally releases the connection on every exit, including I/O failures,
			// parse errors and the thrown status exceptions.
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private URL getURL(String path) throws MalformedURLException
	{
		if (jSessionID != null)
		{
			// The session suffix goes before any query string. For example, path "/clips?x=1" with
			// session "abc" and apiVersion 2 gives ".../catdv/api/2/clips;jsessionid=abc?x=1".
			int paramsIndex = path.indexOf('?'); 
			if (paramsIndex == -1)
				path = path + ";jsessionid=" + jSessionID;
			else
				path = path.substring(0, paramsIndex) + ";jsessionid=" + jSessionID + path.substring(paramsIndex);				
		}
		
		return new URL("http://" + hostname + ":" + port + "/catdv/api/" + apiVersion + path);
	}
}
