// A small working stand-in for the Backblaze B2 service, on loopback, for the calls the plugin's
// B2 client library makes: authorize the account, find a bucket by name, upload a file (and the
// large-file calls), download a file by name and get a file's info by ID. It keeps the files it
// receives in memory. It is not part of the plugin. The client library speaks HTTPS only, so the
// stand-in makes itself a certificate for 127.0.0.1 with the JDK's keytool. Start it with:
//   B2StandIn <port, 0 for a free one> <keyId:applicationKey>... <bucketName>...
// and point the plugin at it with the system properties it prints.
package telvabex.catdv.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

public class B2StandIn
{
	private static final String API = "/b2api/v2/";
	private static final String INFO_HEADER_PREFIX = "X-bz-info-";

	/** A stored file, or a large file while its parts arrive. */
	private static class StoredFile
	{
		String fileId, bucketId, fileName, contentType;
		byte[] content;
		Map<String, String> fileInfo = new TreeMap<String, String>();
		long uploadTimestamp = System.currentTimeMillis();
		Map<Integer, byte[]> parts = new TreeMap<Integer, byte[]>();
	}

	private static final String KEY_STORE_PASSWORD = "b2-stand-in";

	private final HttpsServer server;
	private final File keyStore;
	private final Map<String, String> applicationKeys;
	private final Map<String, String> bucketIds = new HashMap<String, String>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, StoredFile> filesById = new HashMap<String, StoredFile>();
	private final Map<String, StoredFile> filesByName = new HashMap<String, StoredFile>();

	/**
	 * @param applicationKeys	application key ID to application key
	 * @param bucketNames		the buckets every account can use
	 */
	public B2StandIn(int port, Map<String, String> applicationKeys, List<String> bucketNames) throws Exception
	{
		this.applicationKeys = applicationKeys;
		for (String bucketName : bucketNames)
			bucketIds.put(bucketName, "bucket-" + bucketName);
		keyStore = File.createTempFile("b2-stand-in", ".p12");
		keyStore.delete();
		keyStore.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "b2", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
				"-storepass", KEY_STORE_PASSWORD, "-keypass", KEY_STORE_PASSWORD).inheritIO().start();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed to make the B2 stand-in's certificate");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore))
		{
			keys.load(in, KEY_STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, KEY_STORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			try
			{
				handle(exchange);
			}
			catch (Exception ex)
			{
				reply(exchange, error(500, "internal_error", ex.toString()));
			}
			finally
			{
				exchange.close();
			}
		});
		server.start();
	}

	public static void main(String[] args) throws Exception
	{
		Map<String, String> applicationKeys = new HashMap<String, String>();
		List<String> bucketNames = new ArrayList<String>();
		for (int i = 1; i < args.length; i++)
		{
			if (args[i].contains(":"))
				applicationKeys.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
			else
				bucketNames.add(args[i]);
		}
		B2StandIn b2StandIn = new B2StandIn(Integer.parseInt(args[0]), applicationKeys, bucketNames);
		System.out.println("B2 stand-in at " + b2StandIn.getUrl() + "; start the plugin's JVM with:");
		System.out.println("-Dcatdv.backblaze_archive.master_url=" + b2StandIn.getUrl() + " -Djavax.net.ssl.trustStore=" + b2StandIn.keyStore
				+ " -Djavax.net.ssl.trustStoreType=PKCS12 -Djavax.net.ssl.trustStorePassword=" + KEY_STORE_PASSWORD);
	}

	/**
	 * Points the plugin in this JVM at the stand-in: its master URL, and its certificate as the
	 * one trusted.
	 */
	public void pointPluginHere()
	{
		System.setProperty("catdv.backblaze_archive.master_url", getUrl());
		System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		System.setProperty("javax.net.ssl.trustStorePassword", KEY_STORE_PASSWORD);
	}

	/**
	 * @return the master URL to give the B2 client, ending in '/'
	 */
	public String getUrl()
	{
		return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop()
	{
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws Exception
	{
		String path = exchange.getRequestURI().getRawPath();
		byte[] body = readAll(exchange.getRequestBody());
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");

		if (path.equals(API + "b2_authorize_account"))
		{
			reply(exchange, authorizeAccount(authorization));
			return;
		}
		// Tokens here never expire, unlike B2, where an account authorization token is valid for
		// at most 24 hours and then calls fail with an expired-token error.
		if (authorization == null || !tokens.containsKey(authorization))
		{
			reply(exchange, error(401, "bad_auth_token", "Invalid authorization token"));
			return;
		}

		JSONObject request = path.startsWith(API) && body.length > 0 ? (JSONObject) JSON.parse(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
		Object[] response;
		// The request's accountId is not read, and every bucket is listed to every authorized key,
		// whereas B2 requires accountId in b2_list_buckets and limits the list to the key's
		// buckets.
		if (path.equals(API + "b2_list_buckets"))
			response = listBuckets(request.getString("bucketName"));
		else if (path.equals(API + "b2_get_upload_url"))
			response = uploadUrl("bucketId", request.getString("bucketId"), "upload/", authorization);
		else if (path.equals(API + "b2_get_upload_part_url"))
			response = uploadUrl("fileId", request.getString("fileId"), "upload_part/", authorization);
		else if (path.startsWith("/upload/"))
			response = upload(exchange, path.substring("/upload/".length()), body);
		else if (path.equals(API + "b2_start_large_file"))
			response = startLargeFile(request);
		else if (path.startsWith("/upload_part/"))
			response = uploadPart(exchange, path.substring("/upload_part/".length()), body);
		else if (path.equals(API + "b2_finish_large_file"))
			response = finishLargeFile(request.getString("fileId"));
		else if (path.equals(API + "b2_get_file_info"))
			response = getFileInfo(request.getString("fileId"));
		else if (path.startsWith("/file/"))
		{
			downloadByName(exchange, path.substring("/file/".length()));
			return;
		}
		else
			response = error(400, "bad_request", "Not supported by the B2 stand-in: " + path);
		reply(exchange, response);
	}

	private Object[] authorizeAccount(String authorization)
	{
		String credentials = authorization != null && authorization.startsWith("Basic ")
				? new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8) : ":";
		String keyId = credentials.substring(0, credentials.indexOf(':'));
		if (!applicationKeys.containsKey(keyId) || !applicationKeys.get(keyId).equals(credentials.substring(credentials.indexOf(':') + 1)))
			return error(401, "unauthorized", "Invalid application key id or application key");

		String token = "token-" + UUID.randomUUID();
		tokens.put(token, keyId);
		JSONObject allowed = new JSONObject();
		// Only capabilities are returned. B2 also returns bucketId, bucketName and namePrefix in
		// "allowed" (null when the key is not restricted).
		allowed.put("capabilities", new JSONArray(new String[] { "listBuckets", "readFiles", "writeFiles" }));
		JSONObject authorizationResponse = new JSONObject();
		// The key ID is returned as the account ID. B2 returns the account's own ID, which differs
		// from the key ID for any key but the master key.
		authorizationResponse.put("accountId", keyId);
		authorizationResponse.put("authorizationToken", token);
		authorizationResponse.put("apiUrl", getUrl());
		authorizationResponse.put("downloadUrl", getUrl());
		authorizationResponse.put("recommendedPartSize", 100000000L);
		authorizationResponse.put("absoluteMinimumPartSize", 5000000L);
		authorizationResponse.put("allowed", allowed);
		return ok(authorizationResponse);
	}

	private Object[] listBuckets(String bucketName)
	{
		JSONArray buckets = new JSONArray();
		for (Map.Entry<String, String> bucket : bucketIds.entrySet())
		{
			if (bucketName != null && !bucketName.equals(bucket.getKey()))
				continue;
			JSONObject notReadable = new JSONObject();
			notReadable.put("isClientAuthorizedToRead", false);
			JSONObject jsonBucket = new JSONObject();
			jsonBucket.put("accountId", "account");
			jsonBucket.put("bucketId", bucket.getValue());
			jsonBucket.put("bucketName", bucket.getKey());
			jsonBucket.put("bucketType", "allPrivate");
			jsonBucket.put("fileLockConfiguration", notReadable);
			jsonBucket.put("defaultServerSideEncryption", notReadable);
			jsonBucket.put("revision", 1);
			buckets.add(jsonBucket);
		}
		JSONObject response = new JSONObject();
		response.put("buckets", buckets);
		return ok(response);
	}

	private Object[] uploadUrl(String idName, String id, String uploadPath, String authorization)
	{
		JSONObject response = new JSONObject();
		response.put(idName, id);
		response.put("uploadUrl", getUrl() + uploadPath + id);
		// The upload URL carries the account's own token, whereas B2 issues a separate
		// authorization token for each upload URL.
		response.put("authorizationToken", authorization);
		return ok(response);
	}

	private Object[] upload(HttpExchange exchange, String bucketId, byte[] body) throws Exception
	{
		byte[] content = verifiedContent(exchange, body);
		if (!bucketIds.containsValue(bucketId))
			return error(400, "bad_request", "Invalid bucketId: " + bucketId);
		if (content == null)
			return error(400, "bad_request", "Checksum did not match data received");

		StoredFile file = new StoredFile();
		file.bucketId = bucketId;
		file.fileName = URLDecoder.decode(exchange.getRequestHeaders().getFirst("X-Bz-File-Name"), "UTF-8");
		file.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
			if (header.getKey().toLowerCase().startsWith(INFO_HEADER_PREFIX.toLowerCase()))
				file.fileInfo.put(header.getKey().substring(INFO_HEADER_PREFIX.length()).toLowerCase(), URLDecoder.decode(header.getValue().get(0), "UTF-8"));
		return ok(store(file, content));
	}

	private Object[] startLargeFile(JSONObject request)
	{
		if (!bucketIds.containsValue(request.getString("bucketId")))
			return error(400, "bad_request", "Invalid bucketId: " + request.getString("bucketId"));
		StoredFile file = new StoredFile();
		file.fileId = "large-" + UUID.randomUUID();
		file.bucketId = request.getString("bucketId");
		file.fileName = request.getString("fileName");
		file.contentType = request.getString("contentType");
		if (request.getJSONObject("fileInfo") != null)
			for (Map.Entry<String, Object> info : request.getJSONObject("fileInfo").entrySet())
				file.fileInfo.put(info.getKey(), String.valueOf(info.getValue()));
		filesById.put(file.fileId, file);
		JSONObject fileVersion = fileVersion(file);
		fileVersion.put("action", "start");
		return ok(fileVersion);
	}

	private Object[] uploadPart(HttpExchange exchange, String fileId, byte[] body) throws Exception
	{
		byte[] content = verifiedContent(exchange, body);
		StoredFile file = filesById.get(fileId);
		if (file == null || file.content != null)
			return error(400, "bad_request", "No large file being uploaded with ID " + fileId);
		if (content == null)
			return error(400, "bad_request", "Checksum did not match data received");
		// No check on the part number or part size here, unlike B2, which takes part numbers 1 to
		// 10000 and rejects any part but the last that is smaller than the minimum part size.
		int partNumber = Integer.parseInt(exchange.getRequestHeaders().getFirst("X-Bz-Part-Number"));
		file.parts.put(partNumber, content);
		JSONObject part = new JSONObject();
		part.put("fileId", fileId);
		part.put("partNumber", partNumber);
		part.put("contentLength", (long) content.length);
		part.put("contentSha1", sha1(content));
		return ok(part);
	}

	private Object[] finishLargeFile(String fileId) throws Exception
	{
		StoredFile file = filesById.get(fileId);
		if (file == null || file.content != null)
			return error(400, "bad_request", "No large file being uploaded with ID " + fileId);
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// The request's partSha1Array is ignored and the parts are joined in part-number order,
		// whereas B2 requires partSha1Array to list the SHA-1 of each uploaded part in order.
		for (byte[] part : file.parts.values())
			content.write(part);
		file.parts.clear();
		return ok(store(file, content.toByteArray()));
	}

	private Object[] getFileInfo(String fileId)
	{
		StoredFile file = filesById.get(fileId);
		if (file == null || file.content == null)
			return error(404, "not_found", "file_state_none: " + fileId);
		return ok(fileVersion(file));
	}

	private void downloadByName(HttpExchange exchange, String bucketAndFileName) throws Exception
	{
		String bucketName = bucketAndFileName.substring(0, Math.max(bucketAndFileName.indexOf('/'), 0));
		String fileName = URLDecoder.decode(bucketAndFileName.substring(bucketName.length() + 1), "UTF-8");
		StoredFile file = filesByName.get(bucketIds.get(bucketName) + "/" + fileName);
		if (!bucketIds.containsKey(bucketName))
			reply(exchange, error(404, "not_found", "Bucket not found: " + bucketName));
		else if (file == null)
			reply(exchange, error(404, "not_found", "bucket " + bucketName + " does not have file: " + fileName));
		else
		{
			exchange.getResponseHeaders().set("Content-Type", file.contentType);
			exchange.getResponseHeaders().set("X-Bz-File-Id", file.fileId);
			exchange.getResponseHeaders().set("X-Bz-File-Name", URLEncoder.encode(file.fileName, "UTF-8"));
			exchange.getResponseHeaders().set("X-Bz-Content-Sha1", sha1(file.content));
			exchange.getResponseHeaders().set("X-Bz-Upload-Timestamp", Long.toString(file.uploadTimestamp));
			for (Map.Entry<String, String> info : file.fileInfo.entrySet())
				exchange.getResponseHeaders().set(INFO_HEADER_PREFIX + info.getKey(), URLEncoder.encode(info.getValue(), "UTF-8"));
			exchange.sendResponseHeaders(200, file.content.length == 0 ? -1 : file.content.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(file.content);
			}
		}
	}

	private JSONObject store(StoredFile file, byte[] content) throws Exception
	{
		if (file.fileId == null)
			file.fileId = "file-" + UUID.randomUUID();
		file.content = content;
		filesById.put(file.fileId, file);
		// An upload under a name already stored replaces the earlier file in filesByName. B2 keeps
		// each upload as a separate version, though download by name likewise gives the newest.
		filesByName.put(file.bucketId + "/" + file.fileName, file);
		JSONObject fileVersion = fileVersion(file);
		fileVersion.put("action", "upload");
		return fileVersion;
	}

	private static JSONObject fileVersion(StoredFile file)
	{
		JSONObject fileVersion = new JSONObject();
		fileVersion.put("fileId", file.fileId);
		fileVersion.put("fileName", file.fileName);
		fileVersion.put("contentLength", file.content != null ? (long) file.content.length : 0L);
		fileVersion.put("contentType", file.contentType);
		if (file.content != null)
			fileVersion.put("contentSha1", sha1(file.content));
		fileVersion.put("fileInfo", new JSONObject(file.fileInfo));
		fileVersion.put("uploadTimestamp", file.uploadTimestamp);
		return fileVersion;
	}

	/**
	 * @return the content sent, without a SHA-1 appended at its end, or null if it doesn't match
	 * its SHA-1
	 */
	private static byte[] verifiedContent(HttpExchange exchange, byte[] body)
	{
		String sha1 = exchange.getRequestHeaders().getFirst("X-Bz-Content-Sha1");
		byte[] content = body;
		if ("hex_digits_at_end".equals(sha1) && body.length >= 40)
		{
			content = Arrays.copyOf(body, body.length - 40);
			sha1 = new String(body, body.length - 40, 40, StandardCharsets.US_ASCII);
		}
		return sha1 == null || sha1.equals("do_not_verify") || sha1.equalsIgnoreCase(sha1(content)) ? content : null;
	}

	private static String sha1(byte[] content)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(content))
				hex.append(Util.toHexString(b & 0xff, 2));
			return hex.toString();
		}
		catch (Exception ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	private static Object[] ok(JSONObject response)
	{
		return new Object[] { 200, response };
	}

	private static Object[] error(int status, String code, String message)
	{
		JSONObject response = new JSONObject();
		response.put("status", status);
		response.put("code", code);
		response.put("message", message);
		return new Object[] { status, response };
	}

	private static void reply(HttpExchange exchange, Object[] response) throws IOException
	{
		byte[] json = JSON.stringify(response[1]).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders((Integer) response[0], json.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(json);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}
}
