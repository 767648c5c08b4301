package com.bravaro.dev.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import com.bravaro.dev.android.util.BuildDownloadHandler;
import com.bravaro.dev.android.util.PooledExecutors;
import com.bravaro.dev.android.util.ZMInstallerUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Downloads the newer build of the app and installs it. When the app may not install packages, it
 * asks for the permission instead; InstallPackagePerCheckerService waits for it and then starts
 * the upgrade again through MainActivity.
 */
public class AppUpgradeActivity extends ZMActivity {
    private static final String TAG = AppUpgradeActivity.class.getName();

    private TextView progressView;

    @Override
    protected void onCreateSafe(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cross_walk_download);
        progressView = findViewById(R.id.progress);
        // The root check, the download and the install stay off the UI thread.
        PooledExecutors.schedule(new PooledExecutors.ZMFutureTask("appUpgrade", 0, TimeUnit.SECONDS,
                this::upgrade));
    }

    @Override
    protected void clearResource() {
        //nothing to clear
    }

    private void upgrade() {
        try {
            if (!ZMInstallerUtil.canInstallNewApps()) {
                runOnUiThread(this::requestInstallPermission);
                return;
            }

            // null means this is already the latest build.
            File build = new BuildDownloadHandler(this::showProgress).downloadBuild();
            if (build == null) {
                LogHandler.i(TAG, "upgrade", "Already on the latest build");
            } else {
                LogHandler.i(TAG, "upgrade", "Installing " + build);
                ZMInstallerUtil.installAPK(build, getPackageName(), MainActivity.class.getName(), true);
            }
        } catch (Exception e) {
            LogHandler.e(TAG, "upgrade", "Exception while upgrading the app", e);
        }
        runOnUiThread(this::finish);
    }

    private void showProgress(int progress) {
        runOnUiThread(() -> progressView.setText(progress + "%"));
    }

    /**
     * Reached only from API 26 on: below it canInstallNewApps() is always true. A device without
     * the setting gives up the upgrade.
     */
    private void requestInstallPermission() {
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            LogHandler.e(TAG, "requestInstallPermission", "No install permission setting on this device", e);
            finish();
            return;
        }

        LogHandler.i(TAG, "requestInstallPermission", "Install permission missing, waiting for it");
        ApiHelper.startForegroundService(this, new Intent(this, InstallPackagePerCheckerService.class));
        finish();
    }
}
