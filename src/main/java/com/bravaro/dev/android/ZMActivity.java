/*
 * Base activity for the app's screens: the final onCreate does shared setup (application context,
 * English locale, fullscreen and show-over-lock window flags, storage paths, one-time logging, a
 * global crash handler) and then hands off to the subclass's onCreateSafe. A static map keyed by
 * class name holds one live instance per concrete subclass, and a newer instance finishes the
 * older one. Lifecycle callbacks record a State so the resumed activity can be found, and
 * clearResource runs at most once per start cycle. The back button opens an auto-closing menu
 * whose Home and Setting entries can be gated by a passcode and leave lock task (kiosk) mode
 * first.
 */
package com.bravaro.dev.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.util.DialogUtil;
import com.bravaro.dev.android.util.StorageUtil;
import com.bravaro.dev.android.util.ZMUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ZMActivity extends AppCompatActivity {

	private static final String TAG = ZMActivity.class.getName();

	/**
	 * Keyed by concrete class name, so at most one instance per subclass is registered; an empty
	 * map means no activity has been created and left undestroyed.
	 */
	private static final ConcurrentHashMap<String, ZMActivity> activityMap = new ConcurrentHashMap<>();
	private State state;
	private boolean clearResourceCalled;
	/**
	 * Process-wide, so LogHandler.init runs once across all activities; it is set only after init
	 * succeeds.
	 */
	private static boolean LOG_INITIALIZED = false;

	public static boolean noLiveActivity() {
		return activityMap.isEmpty();
	}

	public static Activity getForegroundActivity() {
		for (ZMActivity activity : activityMap.values()) {
			// Returns the first resumed entry found; map iteration order is unspecified, so if
			// several are resumed any one may come back, and null means none is resumed.
			if (activity.state == State.RESUME) {
				return activity;
			}
		}

		return null;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		ContextHolder.getInstance().setContext(getApplicationContext());
		Log.i(TAG, "Application started Context " + getApplicationContext() + " PID " + android.os.Process.myPid()
				+ " version " + BuildConfig.VERSION_NAME);

		// Sets the default locale for the whole process, not just this screen.
		Locale.setDefault(Locale.ENGLISH);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.addWakeScreenFlags();

		// Storage paths are set up once per process; later activities skip this.
		if (!StoragePaths.getInitialized()) {
			try {
				StoragePaths.init(StorageUtil.getExternalBase(this),
					StorageUtil.getInternalBase(this));
			} catch (ExceptionSuit.NoStorageException e) {
				Log.e("createExternalDirectory", "!!! Critical !!! Unable to find any storage",
						new Exception());
				// super.onCreate must still run before returning, or the platform rejects the
				// activity; the dialog's OK button finishes it, and it is never added to the map
				// and its state stays null.
				super.onCreate(savedInstanceState);
				showNoStorageDialog();
				return;
			}
		}
		this.state = State.CREATE;

		this.initLogHandler();

		// Replaces any previous default handler each time an activity is created; uncaught
		// exceptions on any thread are logged and passed to ZMUtil.sendCriticalError.
		Thread.setDefaultUncaughtExceptionHandler(ZMActivity::handleUncaughtException);
		// put returns the instance previously stored under this class name, which is then finished
		// so only the newest stays registered.
		ZMActivity existing = activityMap.put(this.getClass().getName(), this);
		LogHandler.i(TAG, "onCreate", "added activity " + this);
		if (existing != null) {
			callClearRes();
			existing.finish();
			LogHandler.i(TAG, "onCreate", "evicted activity " + existing);
		}

		this.setupBackPressedHandler();
		super.onCreate(savedInstanceState);
		EdgeToEdge.enable(this);
		this.onCreateSafe(savedInstanceState);
	}

	private void showNoStorageDialog(){
		DialogUtil.showDialog(this, R.string.OK, this::finish, null, false,
			R.string.no_storage_available);
	}

	private void initLogHandler() {
		if (LOG_INITIALIZED) {
			return;
		}

		try {
			LogHandler.init(LogHandler.LogType.APP, null);
			LogHandler.i(TAG, "initLogHandler", "LogInit");
			LOG_INITIALIZED = true;
		} catch (Throwable t) {
			Log.e(TAG, "Exception while init logHandler", t);
			// Without logging the process is ended with exit status 1 rather than continuing.
			System.exit(1);
		}
	}

	private void addWakeScreenFlags() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private static void handleUncaughtException(Thread thread, Throwable ex) {
		LogHandler.e(TAG, "handleUncaughtException",
				"!!! Critical !!! \r\n Thread " + thread + "\r\n", ex);
		ZMUtil.sendCriticalError(ex);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Resets the guard so clearResource can run again after the next stop.
		this.clearResourceCalled = false;
	}

	private void setupBackPressedHandler() {
		this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				onBackPressedAction();
			}
		});
	}

	protected void onBackPressedAction() {
		try {
			Display d = Display.getDisplay();
			// When the display has back disabled, the press is swallowed and no menu appears.
			if (d.isBackDisabled()) {
				return;
			}

			View view = getWindow().getDecorView().getRootView();
			new SettingsManager((ViewGroup) view).promptSettings();
		} catch (Exception e) {
			LogHandler.e(TAG, "onBackPressed", "Exception while handling back", e);
		}
	}

	protected boolean isScreenOn() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		return pm.isInteractive();
	}

	protected boolean hasScreenLockConfig() {
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		return km.isKeyguardSecure();
	}

	protected boolean isInScreenLock() {
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		return km.isKeyguardLocked();
	}

	@Override
	protected void onResume() {
		super.onResume();
		state = State.RESUME;
	}

	@Override
	protected void onPause() {
		super.onPause();
		state = State.PAUSE;
	}

	@Override
	protected void onStop() {
		super.onStop();
		state = State.STOP;
		// onStop and onDestroy both call callClearRes; the flag keeps clearResource from running
		// twice when a stop is followed by destroy.
		this.callClearRes();
	}

	private void callClearRes() {
		if (this.clearResourceCalled) {
			return;
		}

		this.clearResource();
		this.clearResourceCalled = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		state = State.DESTROY;
		String key = this.getClass().getName();
		// The two-argument remove deletes the entry only if it still maps to this instance, so a
		// finished, evicted activity does not unregister its replacement.
		boolean removed = activityMap.remove(key, this);
		LogHandler.i(TAG, "onDestroy", "removed activity " + removed + " " + this);
		this.callClearRes();
	}

	protected State getState() {
		return state;
	}

	protected enum State {
		CREATE, RESUME, PAUSE, STOP, DESTROY
	}

	void startKiosk() {
		if (Build.VERSION.SDK_INT >= 23) {
			try {
				DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(
						Context.DEVICE_POLICY_SERVICE);
				// Lock task starts only if this package is allowed and no lock task mode is
				// already active.
				if (dpm != null && dpm.isLockTaskPermitted(this.getPackageName())) {
					ActivityManager am = (ActivityManager) getSystemService(
							Context.ACTIVITY_SERVICE);
					if (am != null && am.getLockTaskModeState()
							== ActivityManager.LOCK_TASK_MODE_NONE) {
						startLockTask();
					}
				}
			} catch (Throwable e) {
				// Failures are logged and reported but not rethrown, so the activity keeps running
				// outside kiosk mode.
				LogHandler.e(TAG, "startKiosk", "Exception while going into kiosk mode", e);
				ZMUtil.sendCriticalError(e);
			}
		}
	}

	private void stopKiosk() {
		// isKioskApp also covers the SDK check, so stopLockTask is called only while locked or
		// pinned.
		if (Build.VERSION.SDK_INT >= 23 && isKioskApp()) {
			try {
				this.stopLockTask();
				Toast.makeText(getApplicationContext(), R.string.kiosk_exited,
						Toast.LENGTH_SHORT).show();
			} catch (Throwable e) {
				LogHandler.e(TAG, "stopKiosk", "Exception while exiting kiosk mode", e);
				ZMUtil.sendCriticalError(e);
			}
		}
	}

	private boolean isKioskApp() {
		if (Build.VERSION.SDK_INT < 23) {
			return false;
		}

		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(
				Context.DEVICE_POLICY_SERVICE);
		// True only when this package may use lock task and the device is currently LOCKED or
		// PINNED; NONE returns false.
		if (dpm != null && dpm.isLockTaskPermitted(this.getPackageName())) {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			if (am != null && (am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED
					|| am.getLockTaskModeState()
					== ActivityManager.LOCK_TASK_MODE_PINNED)) {
				return true;
			}
		}

		return false;
	}

	protected abstract void clearResource();

	protected abstract void onCreateSafe(Bundle savedInstanceState);

	protected void startNextActivity(Class<? extends Activity> nextActivity) {
		Intent intent = new Intent(getBaseContext(), nextActivity);
		LogHandler.i(TAG, "startNextActivity","Going to start " + intent +" this - "+ this);
		// NO_HISTORY keeps the next activity off the back stack once the user leaves it, and
		// finish removes this one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
		finish();
	}

	/**
	 * Wraps a dialog with a timer that starts on construction, not on show: 90 seconds total,
	 * ticking every 10 seconds with nothing to do.
	 */
	private record ZMAutoCloseAlertDialogHolder(AlertDialog dialog) {

		private ZMAutoCloseAlertDialogHolder(AlertDialog dialog) {
			this.dialog = dialog;
			CountDownTimer timer = new CountDownTimer(90 * 1000, 10 * 1000) {
				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish(){
					//automatically close if it's still open after a minute and a half
					if(dialog.isShowing()){
						try {
							dialog.dismiss();
						} catch (Exception e) {
							LogHandler.e(TAG, "onFinish", "Exception while dismissing dialog", e);
						}
					}
				}
			}.start();
			// Any dismissal, by button or by the timer, cancels the timer so it does not fire for
			// a closed dialog.
			dialog.setOnDismissListener(dialogInterface -> timer.cancel());
		}

		public AlertDialog dialog() {
			return dialog;
		}
	}

	private class SettingsManager {
		private final ViewGroup parent;

		SettingsManager(ViewGroup parent) {
			this.parent = parent;
		}

		void promptSettings() {
			ZMAutoCloseAlertDialogHolder holder = createSettingsDialog();
			holder.dialog().show();
		}

		private ZMAutoCloseAlertDialogHolder createSettingsDialog() {
			// options and actions are filled in step, so the clicked index picks the same entry
			// from both; order follows MenuAction declaration order.
			List<String> options = new ArrayList<>();
			List<MenuAction> actions = new ArrayList<>();

			for (MenuAction action : MenuAction.values()) {
				if (action == MenuAction.UPGRADE && ZMUtil.isAmazonStick()) {
					continue;
				}

				// Example: with a token set on a device that is not the Amazon stick, the items
				// are Home, Setting, Upgrade, Back, so index 2 runs UPGRADE.
				if(action == MenuAction.DISPLAY_NAME
					&& !Preference.getInstance().getToken().isEmpty()){
					//offer display name only when there is no token
					continue;
				}

				options.add(action.getLabel());
				actions.add(action);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(ZMActivity.this);
			builder.setTitle("Choose your option");
			builder.setItems(options.toArray(new String[0]),
					(dialog, which) -> {
						MenuAction action = actions.get(which);
						switch (action) {
							case BACK:
								goBack();
								break;
							case UPGRADE:
								triggerManualUpgrade();
								break;
							case DISPLAY_NAME:
								showDisplayName();
								break;
							case HOME:
								handleProtectedAction(ProtectedActions.HOME);
								break;
							case SETTINGS:
								handleProtectedAction(ProtectedActions.SETTINGS);
								break;
							default:
								break;
						}
					});

			return new ZMAutoCloseAlertDialogHolder(builder.create());
		}

		private void goBack() {
			if (isKioskApp()) {
				stopKiosk();
			}
			finish();
		}

		private void triggerManualUpgrade() {
			startAppUpgradeActivity();
		}

		private void showDisplayName(){
			String displayName = Display.getDisplay().getName();
			Toast.makeText(ContextHolder.getInstance().getContext(), displayName, Toast.LENGTH_LONG).show();
		}

		private void goHome() {
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
		}

		private void handleProtectedAction(ProtectedActions action) {
			// A passcode is asked only when a token exists and the agent profile requires one;
			// otherwise the action runs at once.
			if (!Preference.getInstance().getToken().isEmpty()
					&& AgentProfile.getInstance().needPasscode()) {
				ZMAutoCloseAlertDialogHolder holder = createPasswordDialog(action);
				holder.dialog().show();
				return;
			}

			runProtectedAction(action);
		}

		private void runProtectedAction(ProtectedActions action) {
			// Lock task is left first so Home and system Settings can open outside this task.
			if (isKioskApp()) {
				stopKiosk();
			}

			ZMUtil.setSkipAutoRestartTime();
			if (action == ProtectedActions.HOME) {
				goHome();
			} else if (action == ProtectedActions.SETTINGS) {
				startActivity(new Intent(Settings.ACTION_SETTINGS));
			}
		}

		private ZMAutoCloseAlertDialogHolder createPasswordDialog(ProtectedActions action) {
			View view = LayoutInflater.from(ZMActivity.this)
					.inflate(R.layout.tasklock_dialog_layout, parent, false);

			AlertDialog.Builder builder = new AlertDialog.Builder(ZMActivity.this);
			builder.setView(view);
			final EditText passwordField = view.findViewById(R.id.passwordText);
			// Not cancelable, so back or an outside tap do not close it; only the buttons or the
			// auto-close timer do.
			builder.setCancelable(false)
					.setPositiveButton("OK", (dialog, id) -> {
						boolean allowed = this.unlockLockTaskMode(
								passwordField.getText().toString());
						if (!allowed) {
							Toast.makeText(getApplicationContext(), R.string.wrong_password,
									Toast.LENGTH_SHORT).show();
							// A wrong code closes the dialog after the toast; the user must reopen
							// the menu to try again.
							dialog.cancel();
							return;
						}

						dialog.dismiss();
						runProtectedAction(action);
					})
					.setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());
			return new ZMAutoCloseAlertDialogHolder(builder.create());
		}

		/**
		 * Returns the last six characters of the decimal hashCode, or all of it if shorter; e.g. a
		 * hashCode of -1234567890 gives "567890" and 42 gives "42". Null or empty material gives
		 * "0".
		 */
		private String genCode(String material) {
			String hashCode = "";
			if (material != null && !material.isEmpty()) {
				hashCode += material.hashCode();
			}
			if (hashCode.isEmpty()) {
				return "0";
			}
			return hashCode.substring(Math.max(0, hashCode.length() - 6));
		}

		private boolean unlockLockTaskMode(String code) {
			// The entered code is accepted if it matches the code from either the USN or the
			// CUnique value.
			String clientCode = genCode(Preference.getInstance().getUSN());
			String deviceCode = genCode(Preference.getInstance().getCUnique());
			return clientCode.equals(code) || deviceCode.equals(code);
		}
	}

	enum ProtectedActions {
		HOME, SETTINGS;
	}

	private enum MenuAction {
		/**
		 * Labels are the menu text, and declaration order sets the menu order.
		 */
		HOME("Home"), SETTINGS("Setting"), DISPLAY_NAME("Display Name"),
		UPGRADE("Upgrade"), BACK("Back");

		final String label;

		MenuAction(String label) {
			this.label = label;
		}

		String getLabel() {
			return this.label;
		}
	}

	public void startAppUpgradeActivity(){
		LogHandler.i(TAG, "startAppUpgradeActivity"," is called");
		Intent intent = new Intent(this, AppUpgradeActivity.class);
		// NEW_TASK starts the upgrade screen in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
