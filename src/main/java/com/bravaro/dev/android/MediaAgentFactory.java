package com.bravaro.dev.android;

import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.media.Structure;

import java.io.IOException;

import org.json.JSONException;

public class MediaAgentFactory {
	static MediaAgent createMediaAgent(Display.VirtualDisplay iVd,
			PlayerInterrupter iPlayerInterrupter) throws IOException, JSONException {
		return new MainMediaAgent(iVd, iPlayerInterrupter);
	}

	public static MediaAgent createMediaAgent (Structure.LMedia[] iLmedia, String iLname, String iType, String ilVDname,
			boolean iIsLoop, boolean iIsCustomendtime, boolean iIsEndByDuration, OnComplete iOnComplete) {
		return new LayoutMediaAgent(iLmedia, iLname, iType, ilVDname, iIsLoop, 
				iIsCustomendtime, iIsEndByDuration, iOnComplete);
	}

	public interface OnComplete {
		public void completed();
	}
}
