// Stand-in for the clip the host hands a command, read from a clip record of the in-memory
// HostRestAPI. It is not the host and not part of the plugin.
package telvabex.catdv.host;

import java.io.File;

import telvabex.catdv.plugin.Clip;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class HostClip implements Clip
{
	private final HostRestAPI restAPI;
	private final JSONObject clip;

	public HostClip(HostRestAPI restAPI, int clipID)
	{
		this.restAPI = restAPI;
		this.clip = restAPI.get("clips", clipID);
		if (clip == null)
			throw new IllegalArgumentException("No clip with ID " + clipID);
	}

	@Override
	public int getClipID()
	{
		return clip.getInteger("ID");
	}

	@Override
	public String getName()
	{
		return clip.getString("name");
	}

	@Override
	public String getMediaPath()
	{
		return clip.getJSONObject("media") != null ? clip.getJSONObject("media").getString("filePath") : null;
	}

	@Override
	public File getMediaFile()
	{
		return getMediaPath() != null ? new File(getMediaPath()) : null;
	}

	@Override
	public Clip[] getMetaclipMembers()
	{
		JSONArray members = clip.getJSONArray("members");
		if (members == null)
			return null;
		Clip[] memberClips = new Clip[members.size()];
		for (int i = 0; i < memberClips.length; i++)
			memberClips[i] = new HostClip(restAPI, members.getJsonObject(i).getInteger("ID"));
		return memberClips;
	}
}
