// Stand-in for the host server's REST API: an in-memory store that answers the calls the plugin
// makes, in the envelope the plugin's ServerConnection reads. It is not the host and not part of
// the plugin.
package telvabex.catdv.host;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class HostRestAPI
{
	private static final Pattern NUMBERED_PARAM = Pattern.compile("^(.*?)(\\d+)$");

	/** collection name ("clips", "users", "services", "jobs", "results", "fields", ...) to records by ID */
	private final Map<String, TreeMap<Integer, JSONObject>> collections = new HashMap<String, TreeMap<Integer, JSONObject>>();
	private JSONArray mediaStores = new JSONArray();

	/**
	 * @param hostData	{"clips": [...], "users": [...], "mediaStores": [...], "services": [...]}, each
	 * 					record but the media stores with its "ID"
	 */
	public HostRestAPI(JSONObject hostData)
	{
		for (String name : new String[] { "clips", "users", "services" })
		{
			JSONArray records = hostData.getJSONArray(name);
			for (int i = 0; records != null && i < records.size(); i++)
				collection(name).put(records.getJsonObject(i).getInteger("ID"), records.getJsonObject(i));
		}
		if (hostData.getJSONArray("mediaStores") != null)
			mediaStores = hostData.getJSONArray("mediaStores");
	}

	/**
	 * @return {"status":"OK","data":...}, or {"status":"ERROR","errorMessage":...}
	 */
	public synchronized String call(String method, String path, String jsonBody)
	{
		JSONObject reply = new JSONObject();
		try
		{
			Object data = route(method, path, jsonBody != null ? JSON.parse(jsonBody) : null);
			reply.put("status", "OK");
			reply.put("data", data);
		}
		catch (Exception ex)
		{
			reply.put("status", "ERROR");
			reply.put("errorMessage", ex.getMessage());
		}
		return JSON.stringify(reply);
	}

	public synchronized JSONObject get(String collectionName, int id)
	{
		return collection(collectionName).get(id);
	}

	public synchronized List<JSONObject> getAll(String collectionName)
	{
		return new ArrayList<JSONObject>(collection(collectionName).values());
	}

	public synchronized void put(String collectionName, JSONObject record)
	{
		collection(collectionName).put(record.getInteger("ID"), record);
	}

	private Object route(String method, String path, Object body) throws Exception
	{
		int queryIndex = path.indexOf('?');
		Map<String, String> query = parseQuery(queryIndex >= 0 ? path.substring(queryIndex + 1) : "");
		String[] segments = (queryIndex >= 0 ? path.substring(0, queryIndex) : path).replaceAll("^/+|/+$", "").split("/");
		String resource = segments[0];
		Integer id = segments.length > 1 && segments[1].matches("\\d+") ? Integer.valueOf(segments[1]) : null;
		String request = method + " " + String.join("/", segments).replaceAll("/\\d+(?=/|$)", "/id");

		if (resource.equals("info"))
		{
			// The licence check: this host never holds a valid licence for the plugin.
			JSONObject licence = new JSONObject();
			licence.put("valid", false);
			licence.put("error", "Licence key is not valid on this server");
			return licence;
		}

		switch (request)
		{
		case "GET services":
			return filter(getAll("services"), "serviceUID", query.get("serviceUID"));
		case "POST services":
		case "POST jobs":
			return insert(resource, (JSONObject) body);
		case "GET services/id":
		case "GET jobs/id":
		case "GET clips/id":
		case "GET users/id":
		case "GET panels/id":
			return find(resource, id);
		case "PUT services/id":
		case "PUT jobs/id":
			JSONObject record = find(resource, id);
			record.putAll((JSONObject) body);
			return record;
		case "GET jobs":
			return findJobs(query);
		case "POST jobs/id/results":
			return insert("results", (JSONObject) body);
		case "GET jobs/id/results":
			return filter(getAll("results"), "jobID", id.toString());
		case "PUT sourcemedia/matching-mediapaths":
			return updateSourceMediaMatchingMediaPath((JSONObject) body);
		case "GET mediastores":
			return mediaStores;
		case "GET fieldgroups":
		case "GET panels":
		case "GET panelsets":
			return new JSONArray(getAll(resource).toArray());
		case "GET fields":
			JSONObject fields = new JSONObject();
			fields.put("items", filterByPrefix(getAll("fields"), "identifier", query.get("filter")));
			return fields;
		case "POST fieldgroups":
		case "POST fields":
		case "POST panels":
		case "POST panelsets":
			return insert(resource, (JSONObject) body).getLong("ID");
		case "GET panels/id/fields":
			return find("panels", id).getJSONArray("fields");
		case "PUT panels/id/fields":
			find("panels", id).put("fields", body);
			return Long.valueOf(id);
		default:
			throw new Exception("Not supported by the host stand-in: " + method + " " + path);
		}
	}

	private TreeMap<Integer, JSONObject> collection(String name)
	{
		TreeMap<Integer, JSONObject> collection = collections.get(name);
		if (collection == null)
			collections.put(name, collection = new TreeMap<Integer, JSONObject>());
		return collection;
	}

	private JSONObject find(String collectionName, int id) throws Exception
	{
		JSONObject record = collection(collectionName).get(id);
		if (record == null)
			throw new Exception("No " + collectionName + " record with ID " + id);
		return record;
	}

	private JSONObject insert(String collectionName, JSONObject record)
	{
		TreeMap<Integer, JSONObject> collection = collection(collectionName);
		record.put("ID", collection.isEmpty() ? 1 : collection.lastKey() + 1);
		collection.put(record.getInteger("ID"), record);
		return record;
	}

	private static JSONArray filter(List<JSONObject> records, String fieldName, String value)
	{
		JSONArray matches = new JSONArray();
		for (JSONObject record : records)
			if (value == null || value.equals(String.valueOf(record.get(fieldName))))
				matches.add(record);
		return matches;
	}

	private static JSONArray filterByPrefix(List<JSONObject> records, String fieldName, String prefix)
	{
		JSONArray matches = new JSONArray();
		for (JSONObject record : records)
			if (prefix == null || String.valueOf(record.get(fieldName)).startsWith(prefix))
				matches.add(record);
		return matches;
	}

	/**
	 * Jobs matching any of the numbered queries: query N matches a job when every "<field>N" equals
	 * the job's field ("null" for none) and, with "newerN" ("1h", "7d"), the job changed within that
	 * period. "sortByN"/"sortDirN" order the result, ties by ID; "skip" and "take" page it.
	 */
	private JSONObject findJobs(Map<String, String> query)
	{
		Map<Integer, Map<String, String>> queries = new TreeMap<Integer, Map<String, String>>();
		for (Map.Entry<String, String> param : query.entrySet())
		{
			Matcher matcher = NUMBERED_PARAM.matcher(param.getKey());
			if (matcher.matches())
			{
				Integer queryNum = Integer.valueOf(matcher.group(2));
				if (!queries.containsKey(queryNum))
					queries.put(queryNum, new LinkedHashMap<String, String>());
				queries.get(queryNum).put(matcher.group(1), param.getValue());
			}
		}

		String sortBy = null, sortDir = null;
		for (Map<String, String> conditions : queries.values())
		{
			String by = conditions.remove("sortBy"), dir = conditions.remove("sortDir");
			if (sortBy == null)
			{
				sortBy = by;
				sortDir = dir;
			}
		}

		List<JSONObject> matches = new ArrayList<JSONObject>();
		for (JSONObject job : getAll("jobs"))
		{
			for (Map<String, String> conditions : queries.values())
			{
				boolean match = true;
				for (Map.Entry<String, String> condition : conditions.entrySet())
				{
					if (condition.getKey().equals("newer"))
						match &= job.getLong("lastModifiedDate", 0L) >= System.currentTimeMillis() - periodInMillis(condition.getValue());
					else
						match &= condition.getValue().equals(String.valueOf(job.get(condition.getKey())));
				}
				if (match)
				{
					matches.add(job);
					break;
				}
			}
		}

		if (sortBy != null)
		{
			final String sortField = sortBy;
			Comparator<JSONObject> order = new Comparator<JSONObject>()
			{
				public int compare(JSONObject a, JSONObject b)
				{
					Object x = a.get(sortField), y = b.get(sortField);
					if (x instanceof Number && y instanceof Number)
						return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
					return String.valueOf(x).compareTo(String.valueOf(y));
				}
			};
			matches.sort("DESC".equalsIgnoreCase(sortDir) ? order.reversed() : order);
		}

		int skip = query.containsKey("skip") ? Integer.parseInt(query.get("skip")) : 0;
		int take = query.containsKey("take") ? Integer.parseInt(query.get("take")) : matches.size();
		JSONObject resultSet = new JSONObject();
		resultSet.put("totalItems", matches.size());
		resultSet.put("offset", skip);
		resultSet.put("items", new JSONArray(matches.subList(Math.min(skip, matches.size()), Math.min(skip + take, matches.size())).toArray()));
		return resultSet;
	}

	private static long periodInMillis(String period)
	{
		long amount = Long.parseLong(period.substring(0, period.length() - 1));
		return amount * (period.endsWith("d") ? 86400000L : 3600000L);
	}

	/**
	 * Writes the metadata (and archive status) onto every clip whose media is this source media.
	 * @return the number of clips updated
	 */
	private Long updateSourceMediaMatchingMediaPath(JSONObject sourceMedia)
	{
		long numUpdated = 0;
		for (JSONObject clip : getAll("clips"))
		{
			JSONObject media = clip.getJSONObject("media");
			if (media == null)
				continue;
			if (String.valueOf(clip.get("sourceMediaID")).equals(String.valueOf(sourceMedia.get("ID")))
					|| (sourceMedia.getString("filePath") != null && sourceMedia.getString("filePath").equals(media.getString("filePath"))))
			{
				if (media.getJSONObject("metadata") == null)
					media.put("metadata", new JSONObject());
				if (sourceMedia.getJSONObject("metadata") != null)
					media.getJSONObject("metadata").putAll(sourceMedia.getJSONObject("metadata"));
				if (sourceMedia.containsKey("archiveStatus"))
					media.put("archiveStatus", sourceMedia.get("archiveStatus"));
				numUpdated++;
			}
		}
		return numUpdated;
	}

	private static Map<String, String> parseQuery(String queryString) throws Exception
	{
		Map<String, String> query = new LinkedHashMap<String, String>();
		for (String param : queryString.split("&"))
		{
			int equalsIndex = param.indexOf('=');
			if (equalsIndex > 0)
				query.put(param.substring(0, equalsIndex), URLDecoder.decode(param.substring(equalsIndex + 1), "UTF-8"));
		}
		return query;
	}
}
