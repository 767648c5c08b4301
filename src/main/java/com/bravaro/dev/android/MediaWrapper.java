package com.bravaro.dev.android;

import com.bravaro.dev.android.media.Structure;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaWrapper {
	private final Structure.Media media;
	private final int duration;
	private long plId;
	private final String plName;
	private final String vdName;
	private final String channelName;
	private final boolean stretch;
	private final boolean mute;
	
	private boolean started;
	private boolean ended;
	private long start;
	private long end;

	private static final OnMediaPlayed DUMMY_ON_MEDIA_PLAYED = () -> {};

	private final OnMediaPlayed onMediaPlayed;

	private MediaWrapper(String vdName, String channelName, Structure.MediaType type,
						 String url, String name) throws JSONException {
		final JSONObject jsonObject = new JSONObject();
		jsonObject.put("name", name);
		jsonObject.put("id", 1);
		jsonObject.put("type", type.toString());
		final JSONObject resource = new JSONObject();
		resource.put("url", url);
		jsonObject.put("resource", resource);
		this.media = new Structure.Media(jsonObject);
		this.plId = 0;
		this.plName = "zm_init_pl";
		this.duration = (int) TimeUnit.MINUTES.toSeconds(1);
		this.vdName = vdName;
		this.channelName = channelName;
		this.stretch = false;
		this.mute = false;
		this.onMediaPlayed = DUMMY_ON_MEDIA_PLAYED;
	}

	static MediaWrapper getWelcomeMediaWrapper (String vdName, String channelName)
			throws JSONException {
		return new MediaWrapper(vdName, channelName, Structure.MediaType.EURL,
				"http://localhost:8989/welcome.html", "welcome.html");
	}

	MediaWrapper(Structure.Media iMedia, int iDuration, long iPlId, String iPlName,
				 String iVdName, String iChannelName, boolean iStretch, boolean iMute) {
		this(iMedia, iDuration, iPlId, iPlName, iVdName,
				iChannelName, DUMMY_ON_MEDIA_PLAYED, iStretch, iMute);
	}

	MediaWrapper(Structure.Media iMedia, int iDuration, long iPlId, String iPlName, String iVdName,
				 String iChannelName, OnMediaPlayed iOnMediaPlayed, boolean iStretch, boolean iMute) {
		this.media = iMedia;
		this.plId = iPlId;
		this.plName = iPlName;
		this.duration = iDuration;
		this.vdName = iVdName;
		this.stretch = iStretch;
		this.mute = iMute;
		this.channelName = iChannelName;
		this.onMediaPlayed = iOnMediaPlayed;
	}

	public Structure.Media getMedia() {
		return media;
	}

	public int getDuration() {
		return duration;
	}

	public long getPlId() {
		return plId;
	}

	public String getPlName() {
		return plName;
	}

	public String getUri() {
		return media.getUri();
	}

	public boolean isStretch() {
		return stretch;
	}

	public boolean isMute() {
		return mute;
	}

	@Override
	public String toString() {
		return media.toString();
	}

	public void start() {
		if (!started) {
			start = System.currentTimeMillis();
			started = true;
		}
	}

	public void end() {
		if (!ended) {
			start();
			end = System.currentTimeMillis();
			ended = true;
			onMediaPlayed.updateEpoch();
		}
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public String getVdName() {
		return vdName;
	}

	public String getChannelName() {
		return channelName;

	}
}
