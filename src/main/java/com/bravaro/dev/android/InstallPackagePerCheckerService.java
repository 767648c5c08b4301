/*
 * Checks the package-install permission: it counts as granted only on Android 8.0 or later when
 * the system lets this app request installs. It supplies its notification key and adds the upgrade
 * extra to the intent.
 */
package com.bravaro.dev.android;

import android.content.Intent;
import android.os.Build;

public class InstallPackagePerCheckerService extends PermissionCheckerService {
    @Override
    protected boolean hasPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().canRequestPackageInstalls();
    }

    @Override
    protected String getNotificationText() {
        return "install_package_permission";
    }

    @Override
    protected void setExtra(Intent intent) {
        intent.putExtra("upgrade", "needUpgrade");
    }
}
