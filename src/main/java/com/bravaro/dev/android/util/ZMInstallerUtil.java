package com.bravaro.dev.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.LogHandler;

import java.io.File;

/**
 * Utility class to find whether a particular binary is present. This is generally used for checking for things
 * like busybox, sqlite binaries etc.
 *
 */
public class ZMInstallerUtil {
  private static final String TAG = ZMInstallerUtil.class.getName();
  private static final String WEB_VEW_PACKAGE_NAME = "com.google.android.webview";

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
    return getPackageVersion(manager, WEB_VEW_PACKAGE_NAME);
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
}
