/*
 * Detects a frozen player by tracking, for each registered view process, the uptime by which its
 * next media should start. Callers report through active and destroyed, which update the shared
 * map and clear an ongoing freeze once the frozen process reports again. Each process pass logs
 * memory, then either retries a pending debug-log upload or scans the map. On a freeze it inspects
 * the main thread's stack and restarts the app for a recognised cause, or otherwise collects and
 * uploads debug logs.
 */
package com.bravaro.dev.android.service;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.bravaro.dev.android.AgentPref;
import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.DomainEvent;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.ViewProcess;
import com.bravaro.dev.android.util.HTTPException;
import com.bravaro.dev.android.util.ScreenState;
import com.bravaro.dev.android.util.ViewMonitor;
import com.bravaro.dev.android.util.ZMUtil;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * main watcher to get information about freeze app and logging and triggering app restart
 */
public class FreezeWatcher extends ZMService {
	private final static String TAG = FreezeWatcher.class.getName();

	/**
	 * Maps each view process to the uptimeMillis value by which its next media should have
	 * started; a value already in the past means it may be frozen.
	 */
	private final ConcurrentHashMap<ViewProcess, Long> map;

	/**
	 * debug log file collected for known or unknown freeze. cleared when uploaded
	 */
	private File zmDebFile;

	private final AtomicBoolean foundFreeze;

	private ViewMonitor vm;

	// view process found frozen, cleared when it comes back
	private ViewProcess frozeVP;

	private int memSkipInd;

	private static class OnOffListener implements ScreenState.OnOffListener {
		private static final OnOffListener INSTANCE = new OnOffListener();
		private final AtomicBoolean displayOff;

		private OnOffListener() {
			displayOff = new AtomicBoolean(false);
		}

		@Override
		public void onScreenOff(final boolean off) {
			displayOff.lazySet(off);
		}
	}

	private FreezeWatcher(final String name, final long period, final TimeUnit unit) {
		super(name, period, unit);
		map = new ConcurrentHashMap<>();
		foundFreeze = new AtomicBoolean(false);
		memSkipInd = 0;
	}

	public static FreezeWatcher getInstance() {
		return InstanceHolder.INSTANCE;
	}

	void setViewMonitor(final ViewMonitor vm) {
		this.vm = vm;
	}

	private static class InstanceHolder {
		private static final FreezeWatcher INSTANCE = new FreezeWatcher("FreezeWatcher",
				1L, TimeUnit.MINUTES);
	}

	@Override
	void init() {
		ScreenState.getInstance().addListener(OnOffListener.INSTANCE);
	}

	private boolean possibleFreeze(final ViewProcess vp, final int mapCount) {
		final Long ts = map.get(vp);
		// Example: with uptime 100000 and a stored 40000, the process is 60000 ms overdue, and
		// nextTime is the wall-clock time 60 s ago, found by subtracting that lag from
		// System.currentTimeMillis.
		final boolean possibleFreeze = ts != null && SystemClock.uptimeMillis() > ts;
		if (possibleFreeze) {
			final String nextTime = ZMUtil.timeAgo(System.currentTimeMillis() - (SystemClock.uptimeMillis() - ts));
			vp.logCurrentState();

			frozeVP = vp;
			LogHandler.logDE(DomainEvent.D_APP_FREEZE, ZMUtil.getJson("next_time", nextTime));
			LogHandler.e(TAG, "possibleFreeze", "!!! Critical !!!\n" +
					"ViewProcess " + vp + " possible freeze. Next media should have started " +
					nextTime + " vpCount " + mapCount, new Exception());
		}

		return possibleFreeze;
	}

	private void notifyFreeze() throws IOException, HTTPException, JSONException {
		if (zmDebFile.exists()) {
			ZMUtil.uploadZMDebugLogs(zmDebFile, true, ZMUtil.getUptime());
		}
		else {
			LogHandler.e(TAG, "notifyFreeze", "!!! Critical !!!\n zmDebug logs deleted");
		}

		// The file is cleared only after the upload returns, so an upload that throws leaves it
		// set, and the next pass retries through the early branch in process.
		zmDebFile = null;
	}

	private void logMemory() {
		// The counter cycles through 1, 2, 3, 4, 0, so memory is logged only on every fifth call,
		// the first time on the fifth.
		memSkipInd = (++memSkipInd) % 5;
		if (memSkipInd != 0) {
			return;
		}

		// no need to log memory while display is off
		if (OnOffListener.INSTANCE.displayOff.get()) {
			return;
		}

		LogHandler.i(TAG, "logMemory", vm.getMemInfo());
	}

	@Override
	void process() throws Exception {

		logMemory();

		// A reported freeze stays latched until cacFrozeVP clears it, so the same freeze is not
		// reported on every pass.
		if (foundFreeze.get() && zmDebFile == null) {
			return;
		}

		if (zmDebFile != null) {
			notifyFreeze();
			return;
		}

		// get map count as safety, so concurrency won't crash as array may be added or removed
		final Set<ViewProcess> keys = map.keySet();
		final int mapCount = keys.size();

		// With several processes, those without a parent are skipped and the scan stops at the
		// first frozen one; the flag keeps the last checked result.
		if (mapCount > 1) {
			for (ViewProcess vp : keys) {

				if (!vp.hasParent()) {
					// not yet ready, so no point checking
					continue;
				}

				final boolean possibleFreeze = possibleFreeze(vp, mapCount);
				foundFreeze.set(possibleFreeze);
				if (possibleFreeze) {
					break;
				}

			}
		}
		else if (mapCount == 1) {
			// A single process is checked even if it has no parent.
			for (ViewProcess vp : keys) {
				// set result, even if false to update flag
				foundFreeze.set(possibleFreeze(vp, mapCount));
			}
		}

		if (!foundFreeze.get()) {
			return;
		}

		final boolean knownFreeze = knownFreeze();
		// A recognised cause restarts the app only when the preference allows; otherwise, known or
		// not, debug logs are collected and uploaded.
		if (knownFreeze && AgentPref.getInstance().canRestartOnFreeze()) {
			rectifyFreeze();
			return;
		}

		if (!knownFreeze) {
			LogHandler.e(TAG, "process", "unknown freeze");
		}

		zmDebFile = ZMUtil.collectDebugLogs(vm, knownFreeze);

		notifyFreeze();
	}

	private void rectifyFreeze() {
		AgentPref.getInstance().setFreezeRestart();

		final Context context = ContextHolder.getInstance().getContext();
		ZMUtil.reboot(context, DomainEvent.D_APP_RESTART_FREEZE);
	}

	private boolean knownFreeze() {
		// The main looper thread's stack is searched for any of three player or HDMI-input calls;
		// a match marks the freeze as known.
		final StackTraceElement[] calls = Looper.getMainLooper().getThread().getStackTrace();
		boolean found = false;
		for (StackTraceElement ste : calls) {
			final String str = ste.toString();
			found = str.contains("com.bravaro.dev.android.player.VLCVideoPlayer._destroy") ||
					str.contains("androidx.media3.exoplayer.ExoPlayer.release") ||
					str.contains("com.bravaro.dev.android.widget.RtkHDMIInSurfaceView.play");

			if (found) {
				break;
			}
		}

		return found;
	}

	private void cacFrozeVP(final ViewProcess vp) {
		// This is an identity match: only the process recorded as frozen clears the latched flag,
		// which lets process scan again.
		if (frozeVP == vp) {
			frozeVP = null;
			foundFreeze.set(false);
			LogHandler.e(TAG, "cacFrozeVP", "!!! Came back from freeze " + vp);
		}
	}

	public void active(final ViewProcess vp, final long ts) {
		cacFrozeVP(vp);
		map.put(vp, ts);
	}

	public void destroyed(final ViewProcess vp) {
		cacFrozeVP(vp);
		map.remove(vp);
	}
}
