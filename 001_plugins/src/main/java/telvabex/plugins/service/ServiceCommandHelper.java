/*
 * Prepares the clips of a plugin command for a job. getJobClips fetches ServiceClips for the
 * command's clips through the job context and deduplicates them by media file path, optionally
 * copying each kept file path into the clip's parameters. getAllUniqueClips flattens metaclips
 * into their members and keeps one clip per media path, in the order they are first seen.
 */
package telvabex.plugins.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.plugins.job.JobContext;

public class ServiceCommandHelper {

	public static Map<Integer, ServiceClip> getJobClips(CommandParameters params, JobContext jobContext) throws Exception {
		// Defaults to copying the command's media file paths into the clips' parameters.
		return getJobClips(params, jobContext, true);
	}

	/**
	 * Looks up ServiceClips for the command's clips and their metaclip members. Each media file
	 * path is kept once: a later clip or member whose file path was already seen under another
	 * clip ID is removed from the map, so the first in order wins. Clips with no media file are
	 * kept untouched.
	 */
	public static Map<Integer, ServiceClip> getJobClips(CommandParameters params, JobContext jobContext, boolean populateMediaFilePath) throws Exception {
		int[]                        clipIDs    = new int[params.clips.length];

		for (int i = 0; i < params.clips.length; i++) {
			clipIDs[i] = params.clips[i].getClipID();
		}

		// Only top-level clip IDs are requested; a metaclip member is handled below only if the
		// returned map already has an entry for its ID.
		Map<Integer, ServiceClip> jobClips = jobContext.getClips(clipIDs);
		Map<String, Integer>      filePaths = new HashMap<String, Integer>();

		for (Clip clip: params.clips) {
			ServiceClip jobClip = jobClips.get(clip.getClipID());

			if (jobClip == null) {
				jobContext.debug("ServiceCommandHelper", "getJobClips", "Skipping clip " + clip.getClipID() + ", no ServiceClip found");
			} else {
				if (clip.getMediaFile() != null) {
					String filePath = clip.getMediaFile().getPath();

					if (!filePaths.containsKey(filePath)) {
						if (populateMediaFilePath) {
							jobClip.getParams().setMediaFilePath(filePath);
						}

						filePaths.put(filePath, clip.getClipID());
					} else if (filePaths.get(filePath) != clip.getClipID()) {
						jobClips.remove(clip.getClipID());
					}
				}
			}

			// Members are walked even when the parent clip had no ServiceClip, and they share one
			// path map with the top-level clips.
			if (clip.getMetaclipMembers() != null) {
				for (Clip clipMember: clip.getMetaclipMembers()) {
					ServiceClip jobClipMember = jobClips.get(clipMember.getClipID());

					if (jobClipMember == null) {
						jobContext.debug("ServiceCommandHelper", "getJobClips", "Skipping clip member " + clipMember.getClipID() + ", no ServiceClip found");
					} else {
						if (clipMember.getMediaFile() != null) {
							String filePath = clipMember.getMediaFile().getPath();

							if (!filePaths.containsKey(filePath)) {
								if (populateMediaFilePath) {
									jobClipMember.getParams().setMediaFilePath(filePath);
								}

								filePaths.put(filePath, clipMember.getClipID());
							} else if (filePaths.get(filePath) != clipMember.getClipID()) {
								jobClips.remove(clipMember.getClipID());
							}
						}
					}
				}
			}
		}

		return jobClips;
	}

	public static ArrayList<Clip> getAllUniqueClips(Clip[] clips) {
		ArrayList<Clip> allClips = new ArrayList<Clip>();
		Set<String>     mediaPaths = new HashSet<String>();

		for (Clip clip: clips) {
			// A metaclip contributes only its members, never itself, so a metaclip with an empty
			// member array adds nothing. A null media path counts as one key too.
			Clip[] metaclipMembers = clip.getMetaclipMembers();

			if (metaclipMembers != null) {
				for (Clip metaclipMember: metaclipMembers) {
					if (!mediaPaths.contains(metaclipMember.getMediaPath())) {
						allClips.add(metaclipMember);
						mediaPaths.add(metaclipMember.getMediaPath());
					}
				}
			} else {
				if (!mediaPaths.contains(clip.getMediaPath())) {
					allClips.add(clip);
					mediaPaths.add(clip.getMediaPath());
				}
			}
		}

		return allClips;
	}

}
