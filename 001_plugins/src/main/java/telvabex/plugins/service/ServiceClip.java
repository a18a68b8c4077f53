/*
 * Describes one clip as a service sees it: identifiers, clip name and type, media path, size, MD5
 * and the per-clip media parameters. It is built either from a clip's JSON or from explicit
 * values. The media path it exposes for file access comes from its parameters when those hold one,
 * and falls back to the clip's own media path otherwise.
 */
package telvabex.plugins.service;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import telvabex.plugins.shared.rest.serialization.JSONObject;

public class ServiceClip implements ServiceMediaFile {

	public static final String TYPE_FOLDER          = "Folder";
	public static final String TYPE_METACLIP        = "metaclip";
	public static final String TYPE_IMAGE_SEQUENCE  = "imgseq";

	protected String               objectId;
	protected int                  sourceMediaID;
	protected String               mediaPath;
	protected String               md5;
	protected long                 fileSize;
	protected ServiceMediaParameters params;
	protected int                  clipID;
	protected Integer              metaclipID = null;
	protected String               clipName;
	protected String               clipType;
	protected Integer              numMetaclipMembers;

	/**
	 * A missing fileSize becomes 0, missing members leave the member count null, and missing
	 * metadata leaves the MD5 null. An underlyingType of "Folder" overrides the type field, so
	 * isFolder reflects the underlying type.
	 */
	public ServiceClip(JSONObject jsonClip, ServiceMediaParameters params) {
		this.params     = params;
		this.objectId   = params.getObjectId();
		sourceMediaID   = jsonClip.getInteger("sourceMediaID");
		mediaPath       = jsonClip.getJSONObject("media").getString("filePath");
		fileSize        = jsonClip.getJSONObject("media").getLong("fileSize", 0L);
		clipID          = jsonClip.getInteger("ID");
		clipName        = jsonClip.getString("name");
		clipType        = jsonClip.getString("type");
		numMetaclipMembers = (
			jsonClip.containsKey("members")
			? jsonClip.getJSONArray("members").size()
			: null
		);
		md5             = (
			jsonClip.getJSONObject("media").containsKey("metadata")
			? jsonClip.getJSONObject("media").getJSONObject("metadata").getString("MD5")
			: null
		);

		if (jsonClip.getString("underlyingType").equals(TYPE_FOLDER)) {
			clipType = TYPE_FOLDER;
		}
	}

	public ServiceClip(int clipId, String clipName, String clipType, int sourceMediaId, String mediaPath, String md5, ServiceMediaParameters params) {
		this.objectId      = "";
		this.sourceMediaID = sourceMediaId;
		this.mediaPath     = mediaPath;
		this.md5           = md5;
		// The size is read from disk when the file exists, else 0. The member count stays null
		// here, so isMetaclip depends only on the type.
		this.fileSize      = (Files.exists(Paths.get(mediaPath)) ? new File(mediaPath).length() : 0);
		this.params        = params;
		this.clipID        = clipId;
		this.clipName      = clipName;
		this.clipType      = clipType;
	}

	public String getIdentifier() {
		return this.objectId;
	}

	public int getSourceMediaID() {
		return this.sourceMediaID;
	}

	public String getMediaPath() {
		return this.mediaPath;
	}

	public Path getMediaFilePath() {
		// A non-empty media file path in the parameters, such as the one ServiceCommandHelper
		// sets, takes priority over the clip's stored media path.
		if (!this.getParams().getMediaFilePath().isEmpty()) {
			return Paths.get(this.getParams().getMediaFilePath());
		} else {
			return Paths.get(this.mediaPath);
		}
	}

	public File getMediaFile()
	{
		if (!this.getParams().getMediaFilePath().isEmpty())
		{
			return new File(this.getParams().getMediaFilePath());
		}
		else
		{
			return new File(this.mediaPath);
		}
	}

	public String getMD5() {
		return this.md5;
	}

	public long getFileSize() {
		return this.fileSize;
	}

	public ServiceMediaParameters getParams() {
		return(this.params);
	}

	public void setParams(ServiceMediaParameters params) {
		this.params = params;
	}

	public int getClipID() {
		return this.clipID;
	}

	public String getClipName() {
		return this.clipName;
	}

	public String getClipType() {
		return this.clipType;
	}

	public boolean isFolder() {
		return clipType.equals(TYPE_FOLDER);
	}

	public boolean isMetaclip() {
		// True for the metaclip or image-sequence types, or for any clip whose JSON listed at
		// least one member; clipType must be non-null.
		return clipType.equals(TYPE_METACLIP) || clipType.equals(TYPE_IMAGE_SEQUENCE) || (numMetaclipMembers != null && numMetaclipMembers > 0);
	}

	public void setMetaclipID(Integer metaclipID) {
		this.metaclipID = metaclipID;
	}

	public Integer getMetaclipID() {
		return this.metaclipID;
	}

}
