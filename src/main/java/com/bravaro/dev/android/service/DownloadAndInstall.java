package com.bravaro.dev.android.service;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;

import com.bravaro.dev.android.Constants;
import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.util.HTTPException;
import com.bravaro.dev.android.util.ZMIOUtil;
import com.bravaro.dev.android.util.ZMInstallerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;

public class DownloadAndInstall {
	private long total;
	private long fileLength;
	private final Uri uri;
	private final String pkg;
	private final String activity;
	private final ProgressListener listener;
	private long lastUpdate;
	private final boolean start;
	private volatile boolean cancel = false;
	
	DownloadAndInstall(Uri iUri, String iPkg,
			String iActivity, boolean iStart, ProgressListener iListener) {
		this.uri = iUri;
		this.pkg = iPkg;
		this.activity = iActivity;
		this.start = iStart;
		this.listener = iListener;
	}
	
	private File getDummyFile () {
		final String enc = Base64.encodeToString(UUID.randomUUID().toString().getBytes(), Base64.DEFAULT).trim();
		return new File (Constants.EXTERNAL_TEMP, enc + ".apk");
	}
	
	void install() throws URISyntaxException, HTTPException,
			JSONException, IOException {
		
		if (!ZMInstallerUtil.canInstallNewApps()) {
			throw new ExceptionSuit.ZMRuntimeException ("missing installation or lower version app");
		}
		
		final File file = getDummyFile();
		HttpURLConnection con = null;
		FileOutputStream out = new FileOutputStream(file);
		try {
			con = ZMIOUtil.getURLConnection(uri);
			final InputStream is = con.getInputStream();
			
			this.fileLength = con.getContentLength();
			
			final byte buf[] = new byte[1024 * 40];
			
			for (int len=is.read(buf); len != -1; len=is.read(buf)) {
				if (cancel) {
					//	Cancelled downloads are not installed
					return;
				}
				
				out.write(buf, 0, len);
				total += len;
				updateProgress();
			}
			
			ZMInstallerUtil.installAPK(file, pkg, activity, start);
		}
		finally {
			FileUtils.deleteQuietly(file);
			ZMIOUtil.disconnect(con);
		}
	}
	
	public void cancel() {
		this.cancel = true;
	}
	
	private void updateProgress() {
		if (listener == null) {
			return;
		}
		final long current = SystemClock.uptimeMillis();
		if ((current - lastUpdate) > 500) {
			this.lastUpdate = current;
			listener.onProgress(total, fileLength);
		}
	}
	
	public interface ProgressListener {
		public void onProgress (long iDownloaded, long iTotal);
	}
}
