package com.bravaro.dev.android;

import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.media.Structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TickerAgent {
	private final long containerId;
	private final String containerName;
	private final List<Structure.Media> tickerList;
	private final boolean isOnTop;
	private final Display.VirtualDisplay vd;
	private int nextIndex;
	
	TickerAgent (Structure.Playlist iPlaylist, Set<Structure.Media> iTickerList, Display.VirtualDisplay iVd) {
		this (iPlaylist, new ArrayList<Structure.Media> (iTickerList), iVd);
	}
	
	TickerAgent (Structure.Playlist iPlaylist, List<Structure.Media> iTickerList, Display.VirtualDisplay iVd) {
		this.containerId = iPlaylist.getPlId();
		this.containerName = iPlaylist.getName();
		this.tickerList = iTickerList;
		this.isOnTop = iPlaylist.isTickerOnTop();
		this.vd = iVd;
	}
	
	List<Structure.Media> getAll() {
		return tickerList;
	}
	
	public MediaWrapper getNext () {
		final Structure.Media med = tickerList.get(nextIndex++ % tickerList.size());
		return new MediaWrapper(med, 10, containerId, containerName, vd.getName(), vd.getChannelName(), false, false);
	}
	
	public boolean isOnTop () {
		return isOnTop;
	}

	public boolean hasMedia (final Structure.Media iMedia) {
		if (iMedia == null) {
			return false;
		}
		for (int i=0; i<tickerList.size(); i++) {
			if (tickerList.get(i).getId().equals(iMedia.getId())) {
				return true;
			}
		}
		return false;
	}
}
