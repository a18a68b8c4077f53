/*
 * Wraps a media store's JSON and answers queries over its "paths" array, where each entry holds a
 * path string and an optional pathType with mediaType and target. The constructor normalizes every
 * path in place, so all later lookups compare against trimmed paths without trailing slashes or
 * backslashes. Hires paths have mediaType "hires" and a server or unset target; other lookups
 * filter by exact target, by regex or by a service-type URL prefix. Entries are scanned in array
 * order, and single-result lookups return the first hit or "" when nothing matches.
 */
package telvabex.plugins.service;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

public class MediaStore {

	private JSONObject  jsonMediaStore;
	private ServiceLog  serviceLog;

	public MediaStore(JSONObject jsonMediaStore, ServiceLog serviceLog) {
		this.jsonMediaStore = jsonMediaStore;
		this.serviceLog = serviceLog;

		// Runs before any lookup so that matchesPath and the excluded-path comparison see
		// normalized paths; the JSON object passed in is modified.
		trimTrailingSlashesFromPaths();
	}

	public String getName() {
		return jsonMediaStore.getString("name");
	}

	public boolean hasHiresPathMatchingMediaPath(String mediaPath) {
		return !this.getHiresPathMatchingMediaPath(mediaPath).isEmpty();
	}

	/**
	 * Returns the first hires path that is a case-insensitive directory prefix of mediaPath, or ""
	 * when none matches or the store has no paths array.
	 */
	public String getHiresPathMatchingMediaPath(String mediaPath) {
		JSONArray jsonMediaStorePaths = jsonMediaStore.getJSONArray("paths");

		if (jsonMediaStorePaths != null) {
			for (int pathIndex = 0; pathIndex < jsonMediaStorePaths.size(); pathIndex++) {
				JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(pathIndex);

				if (pathIsHires(jsonMediaStorePath)) {
					if (matchesPath(mediaPath, jsonMediaStorePath.getString("path"))) {
						return jsonMediaStorePath.getString("path");
					}
				}
			}
		}

		return "";
	}

	public List<String> getHiresPaths() {
		return this.getPathsMatchingPredicate(this::pathIsHires);
	}

	public List<String> getPathsWithTarget(String target) {
		return this.getPathsMatchingPredicate(jsonMediaStorePath -> pathHasTarget(jsonMediaStorePath, target));
	}

	public List<String> getHiresPathsMatchingRegex(String regex) {
		return this.getPathsMatchingRegexAndPredicate(regex, this::pathIsHires);
	}

	public List<String> getPathsWithTargetMatchingRegex(String regex, String target) {
		return this.getPathsMatchingRegexAndPredicate(regex, jsonMediaStorePath -> pathHasTarget(jsonMediaStorePath, target));
	}

	public List<String> getPathsMatchingPredicate(Predicate<JSONObject> predicate) {
		List<String> matchingPaths = new ArrayList<>();
		JSONArray    jsonMediaStorePaths = jsonMediaStore.getJSONArray("paths");

		if (jsonMediaStorePaths != null) {
			for (int pathIndex = 0; pathIndex < jsonMediaStorePaths.size(); pathIndex++) {
				JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(pathIndex);

				if (predicate.test(jsonMediaStorePath)) {
					matchingPaths.add(jsonMediaStorePath.getString("path"));
				}
			}
		}

		return matchingPaths;
	}

	/**
	 * Uses find, so the regex may match anywhere in the path unless it is anchored. The pattern is
	 * compiled on each call, and an invalid regex throws PatternSyntaxException.
	 */
	public List<String> getPathsMatchingRegexAndPredicate(String regex, Predicate<JSONObject> predicate) {
		List<String> matchingPaths = new ArrayList<>();
		JSONArray    jsonMediaStorePaths = jsonMediaStore.getJSONArray("paths");
		Pattern      pattern = Pattern.compile(regex);

		if (jsonMediaStorePaths != null) {
			for (int pathIndex = 0; pathIndex < jsonMediaStorePaths.size(); pathIndex++) {
				JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(pathIndex);
				Matcher    matcher = pattern.matcher(jsonMediaStorePath.getString("path"));

				if (matcher.find()) {
					if (predicate.test(jsonMediaStorePath)) {
						matchingPaths.add(jsonMediaStorePath.getString("path"));
					}
				}
			}
		}

		return matchingPaths;
	}

	/**
	 * Returns the first hires path in array order that is absent from paths, by exact string
	 * match, and that Util reports as writable; otherwise "".
	 */
	public String getWritableHiresPathExcluding(String[] paths) {
		JSONArray  jsonMediaStorePaths = jsonMediaStore.getJSONArray("paths");
		List<String> excludedPaths = Arrays.asList(paths);

		if (jsonMediaStorePaths != null) {
			for (int pathIndex = 0; pathIndex < jsonMediaStorePaths.size(); pathIndex++) {
				JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(pathIndex);
				String path = jsonMediaStorePath.getString("path");

				if (pathIsHires(jsonMediaStorePath) && !excludedPaths.contains(path)) {
					if (Util.pathIsWritable(Paths.get(path))) {
						return path;
					}
				}
			}
		}

		return "";
	}

	public boolean hasServicePath(String serviceType) {
		// Relies on getServicePath returning a ServicePath with a null serviceType when nothing
		// matches.
		return this.getServicePath(serviceType).serviceType != null;
	}

	public ServicePath getServicePath(String serviceType) {
		ServicePath servicePath = new ServicePath();

		if (serviceType != null) {
			JSONArray jsonMediaStorePaths = jsonMediaStore.getJSONArray("paths");

			if (jsonMediaStorePaths != null) {
				for (int pathIndex = 0; pathIndex < jsonMediaStorePaths.size(); pathIndex++) {
					JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(pathIndex);

					if (jsonMediaStorePath.getString("path").startsWith(serviceType + "://")) {
						servicePath = new ServicePath(serviceType, jsonMediaStorePath.getString("path"));
						break;
					}
				}
			}
		}

		return servicePath;
	}

	private boolean pathIsHires(JSONObject jsonMediaStorePath) {
		if (!jsonMediaStorePath.containsKey("pathType")) {
			return false;
		}

		JSONObject jsonPathType = jsonMediaStorePath.getJSONObject("pathType");

		// A target that is absent, null, empty or "server" counts as server-side, so { mediaType:
		// "hires" } alone qualifies while target "cloud" does not.
		return jsonPathType.containsKey("mediaType")
			&& jsonPathType.getString("mediaType").equals("hires")
			&& (
				!jsonPathType.containsKey("target")
				|| jsonPathType.getString("target") == null
				|| jsonPathType.getString("target").isEmpty()
				|| jsonPathType.getString("target").equals("server")
			);
	}

	private boolean pathHasTarget(JSONObject jsonMediaStorePath, String requiredTarget) {
		if (!jsonMediaStorePath.containsKey("pathType")) {
			return false;
		}

		JSONObject jsonPathType = jsonMediaStorePath.getJSONObject("pathType");

		// The target must equal requiredTarget exactly; a path without pathType or target never
		// matches.
		return jsonPathType.containsKey("target")
			&& jsonPathType.getString("target") != null
			&& jsonPathType.getString("target").equals(requiredTarget);
	}

	private static boolean matchesPath(String mediaPath, String mediaStorePath) {
		// Case-insensitive prefix test that also requires a path boundary. Store "/media" matches
		// "/Media/a.mov" because the next character is a separator, and matches "/media" itself by
		// equal length, but not "/mediax/a.mov". An empty store path matches any media path.
		return	mediaPath.toLowerCase().startsWith(mediaStorePath.toLowerCase())
			&&
			(
				mediaPath.length() == mediaStorePath.length()
				|| mediaStorePath.length() == 0
				|| Util.isPathSeparator(mediaStorePath.charAt(mediaStorePath.length() - 1))
				|| Util.isPathSeparator(mediaPath.charAt(mediaStorePath.length()))
			);
	}

	private void trimTrailingSlashesFromPaths() {
		JSONArray jsonMediaStorePaths = this.jsonMediaStore.getJSONArray("paths");

		if (jsonMediaStorePaths != null) {
			for (int pathIndex = 0; pathIndex < jsonMediaStorePaths.size(); pathIndex++) {
				JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(pathIndex);
				String path = jsonMediaStorePath.getString("path").trim();

				// Strips every trailing slash or backslash after trimming whitespace, so
				// "/vol/media//" becomes "/vol/media" and "/" becomes the empty string.
				while (!path.isEmpty() && (path.charAt(path.length() - 1) == '/' || path.charAt(path.length() - 1) == '\\')) {
					path = path.substring(0, path.length() - 1);
				}

				jsonMediaStorePath.put("path", path);
			}
		}
	}

	private void debug(String methodName, String message) {
		serviceLog.debug("MediaStore", methodName, message);
	}

}
