package com.bravaro.dev.android.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Utility class to find whether a particular binary is present. This is generally used for checking for things
 * like busybox, sqlite binaries etc.
 *
 */
public class ZMInstallerUtil {
  private static final String TAG = ZMInstallerUtil.class.getName();
  private static final String WEBVIEW_PACKAGE_NAME = "com.google.android.webview";

  @NonNull
  /* package */ static String getRawPackageVersion(@NonNull final PackageManager manager, @NonNull final String pName) {
    try {
      final PackageInfo info;
      info = manager.getPackageInfo(pName, 0);
      return info.versionName;
    } catch (final PackageManager.NameNotFoundException ex) {
      LogHandler.e(TAG, "getRawPackageVersion", pName + " Not installed ");
    } catch (final Exception ex) {
      LogHandler.e(TAG, "getRawPackageVersion", "Exception while getting package version for " + pName, ex);
    }
    return "-1";
  }

  /**
   * Get the package versionName
   *
   * @param pName package name
   * @return version number on success, 0 on error
   */
  private static int getPackageVersion( @NonNull final PackageManager manager, @NonNull final String pName) {
    try {
      final String versionName = getRawPackageVersion(manager, pName);
      // A null or empty versionName throws here and ends at 0. "-1" does not start with a digit,
      // so it also gives 0.
      final char ch = versionName.charAt(0);
      if ((ch >= '0') && (ch <= '9')) {
        final String[] versionSplit;
        // The major number is the text before the first dot, else before the first space. Example:
        // "120.0.6099.230" gives 120 and "95 beta" gives 95.
        if (versionName.indexOf('.') > 0) {
          versionSplit = versionName.split("\\.");
        } else {
          versionSplit = versionName.split(" ");
        }

        // A leading part such as "12a" throws NumberFormatException, which is caught below, giving
        // 0.
        return Integer.parseInt(versionSplit[0]);
      }
    } catch (final Exception ex) {
      LogHandler.e(TAG, "getPackageVersion", "Exception while getting package version for " + pName, ex);
    }

    return 0;
  }

  /**
   * Used to get the device's web view version
   *
   * @return version of webview
   */
  static int getWebViewVersion(@NonNull final PackageManager manager) {
    return getPackageVersion(manager, WEBVIEW_PACKAGE_NAME);
  }

  /**
   * Return whether a particular binary is present in any of the path or not.
   *
   * @param binaryName name of the binary file
   * @return {@code true} If present, false otherwise
   */
  public static boolean findBinary(@NonNull final String binaryName) {
    final String[] paths = {
            "/sbin/",
            "/system/bin/",
            "/system/xbin/",
            "/data/local/xbin/",
            "/data/local/bin/",
            "/system/sd/xbin/",
            "/system/bin/failsafe/",
            "/data/local/"
    };

    for (final String pathEntry : paths) {
      // binaryName is appended directly to each directory; the first existing match returns true.
      final File file = new File(pathEntry + binaryName);
      if (file.exists()) return true;
    }

    return false;
  }

  /**
   * @return true if the app was installed from playstore
   */
  /* package */
  static boolean hasPlayStore() {
    final Context context = ContextHolder.getInstance().getContext();
    final PackageManager manager = context.getPackageManager();
    // The installer name may be null. The equals calls on the literals handle that, and it is
    // logged as unknown.
    final String installer = manager.getInstallerPackageName(context.getPackageName());

    final boolean isFromPlayStore;
    if ("com.android.vending".equals(installer) || "com.google.android.feedback".equals(installer)) {
      isFromPlayStore = true;
    } else {
      isFromPlayStore = false;
      LogHandler.e(TAG, "hasPlayStore", "Unknown installer " + installer);
    }

    return isFromPlayStore;
  }

  /**
   * Execute a LS command as root user on the device to verify
   * whether the current device is ROOTED.
   *
   * @return True if rooted. False otherwise.
   */
  public static boolean isRooted() {
    try {
      // Any exception from the command counts as not rooted; only a normal return means rooted.
      ZMUtil.runCmdAsRoot("ls");
      return true;
    } catch (Exception ex) {
      Log.i(TAG, "seems not rooted", ex);
    }

    return false;
  }

  /**
   * @return true if this app may install packages: as root, or with the install permission (before
   * API 26 no such permission exists and the system asks the user at each install)
   */
  public static boolean canInstallNewApps() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return true;
    }
    final Context context = ContextHolder.getInstance().getContext();
    return context.getPackageManager().canRequestPackageInstalls() || isRooted();
  }

  /**
   * Installs the apk, then starts the given activity of the package when start is set. As root this
   * is {@code pm install}; otherwise the apk is copied into a PackageInstaller session, so the file
   * may be deleted once this returns, and the system asks the user to confirm.
   *
   * @param apk      apk file
   * @param pkg      package name inside the apk
   * @param activity class name of the activity to start after the install
   * @param start    whether to start the activity after the install
   */
  public static void installAPK(@NonNull final File apk, @NonNull final String pkg, final String activity,
                                final boolean start) throws IOException {
    if (isRooted()) {
      installAsRoot(apk, pkg, activity, start);
      return;
    }

    final Context context = ContextHolder.getInstance().getContext();
    final PackageInstaller installer = context.getPackageManager().getPackageInstaller();
    final PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(pkg);
    final int sessionId = installer.createSession(params);
    try (PackageInstaller.Session session = installer.openSession(sessionId)) {
      try (InputStream in = new FileInputStream(apk);
           OutputStream out = session.openWrite(apk.getName(), 0, apk.length())) {
        IOUtils.copy(in, out);
        session.fsync(out);
      }
      session.commit(InstallStatusReceiver.register(context, sessionId, pkg, start ? activity : null));
    }
    LogHandler.i(TAG, "installAPK", "Committed install session " + sessionId + " for " + pkg);
  }

  private static void installAsRoot(final File apk, final String pkg, final String activity, final boolean start)
          throws IOException {
    try {
      // The start is part of the same command: updating this app ends its process during the install.
      final String resp = ZMUtil.runCmdAsRoot("pm install -r \"" + apk.getAbsolutePath() + "\""
              + (start && activity != null ? " && am start -n " + pkg + "/" + activity : ""));
      LogHandler.i(TAG, "installAsRoot", "Installed " + pkg + " got response " + resp);
    } catch (InterruptedException e) {
      throw new ExceptionSuit.ZMRuntimeException("Interrupted while installing " + pkg, e);
    }
  }

  /**
   * Receives the result of one install session: opens the system's confirmation when the user must
   * confirm, starts the activity after a success.
   */
  private static class InstallStatusReceiver extends BroadcastReceiver {
    private final String pkg;
    private final String activity;

    private InstallStatusReceiver(final String pkg, final String activity) {
      this.pkg = pkg;
      this.activity = activity;
    }

    static IntentSender register(final Context context, final int sessionId, final String pkg,
                                                 final String activity) {
      final String action = context.getPackageName() + ".INSTALL_STATUS_" + sessionId;
      final InstallStatusReceiver receiver = new InstallStatusReceiver(pkg, activity);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
      } else {
        context.registerReceiver(receiver, new IntentFilter(action));
      }
      // Mutable, so the installer can add the status extras; the package keeps the intent explicit.
      final Intent intent = new Intent(action).setPackage(context.getPackageName());
      final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
              ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
      return PendingIntent.getBroadcast(context, sessionId, intent, flags).getIntentSender();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
      if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        final Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (confirm != null) {
          confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(confirm);
        }
        return;
      }

      context.unregisterReceiver(this);
      if (status != PackageInstaller.STATUS_SUCCESS) {
        LogHandler.e(TAG, "onReceive", "Install of " + pkg + " failed with status " + status + " "
                + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        return;
      }

      LogHandler.i(TAG, "onReceive", "Installed " + pkg);
      if (activity != null) {
        context.startActivity(new Intent().setClassName(pkg, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      }
    }
  }
}
