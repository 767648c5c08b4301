/*
 * Polls device state as a single lazily created instance, passing a two-minute interval to
 * ZMService. init must run first to decide whether the HDMI hot-plug file can be used. process
 * then reads that file into ScreenState and compares the hardware volume with the volume the
 * display already holds, posting any difference to the server. Both checks run on every pass, and
 * a failure in one does not stop the other.
 */
package com.bravaro.dev.android.service;

import android.content.Context;

import com.bravaro.dev.android.AgentProfile;
import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.util.HTTPException;
import com.bravaro.dev.android.util.PooledExecutors;
import com.bravaro.dev.android.util.RestURL;
import com.bravaro.dev.android.util.ScreenState;
import com.bravaro.dev.android.util.ZMIOUtil;
import com.bravaro.dev.android.vendor.CmdCtrlFactory;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMonitorService extends ZMService {
	private static final String TAG = DeviceMonitorService.class.getName();

	private static final String HDMI_STATUS_FILE = "/sys/class/amhdmitx/amhdmitx0/hpd_state";

	private boolean canMonHDMI;

	private DeviceMonitorService() {
		super("HDMIStatusMonitor", 2L, TimeUnit.MINUTES);
		canMonHDMI = false;
	}

	static DeviceMonitorService getInstance() {
		return DeviceMonitorService.InstanceHolder.INSTANCE;
	}

	private static class InstanceHolder {
		private static final DeviceMonitorService INSTANCE = new DeviceMonitorService();
	}

	/**
	 * hdmi status file demands amhdmitx0 (amlogic) to be available for file to exist
	 * and also to make sure of proper hw available
	 */
	private static boolean canMonitorHDMI() {
		// Both the profile setting and the sysfs file are required, and the profile is checked
		// first, so a disabled profile never touches the filesystem.
		if (!AgentProfile.getInstance().canMonitorHDMIStatus()) {
			return false;
		}

		return new File(HDMI_STATUS_FILE).isFile();
	}

	@Override
	void init() {
		canMonHDMI = canMonitorHDMI();
		if (!canMonHDMI) {
			LogHandler.i(TAG, "init", "Seems SOC display or disabled for this display");
		}
	}

	@Override
	void process() throws Exception {
		// Each check has its own try, so a failed HDMI read cannot skip the volume check; the
		// first exception is rethrown with any second one attached as suppressed.
		Exception err = null;

		try {
			monitorHDMIStatus();
		}
		catch (Exception e) {
			err = e;
		}

		try {
			monitorVolume();
		}
		catch (Exception e) {
			if (err != null) {
				err.addSuppressed(e);
			}
			else {
				err = e;
			}
		}

		if (err != null) {
			throw err;
		}
	}

	/**
	 * if volume changed, notify manual change to server
	 */
	private void monitorVolume() throws JSONException, HTTPException, URISyntaxException, IOException {
		final Context context = ContextHolder.getInstance().getContext();
		final int v = CmdCtrlFactory.getCmdCtrl().getVolume(context);

		// Only a mismatch with the display's recorded volume counts as a manual change, so an
		// unchanged volume sends nothing.
		if (v == Display.getDisplay().getVolume()) {
			return;
		}

		final JSONObject j = new JSONObject();
		j.put("volume", v);

		ZMIOUtil.postJson(RestURL.getDisplaySettingsChange(), j);

		LogHandler.i(TAG, "monitorVolume", "updated volume change " + v + " to server");

		// update display volume in ui thread
		PooledExecutors.runInUIThread(() -> Display.getDisplay().updateVolume(v));
	}

	private void monitorHDMIStatus() throws IOException {
		if (!canMonHDMI) {
			return;
		}

		String out = FileUtils.readFileToString(new File(HDMI_STATUS_FILE), StandardCharsets.UTF_8);
		// HDMI is marked removed only when the file content equals "0" exactly; any other content
		// marks it present.
		ScreenState.getInstance().setHDMIRemoved("0".equals(out));
	}
}
