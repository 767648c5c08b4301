package com.bravaro.dev.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Routes the start of the app: with the extra upgrade=needUpgrade to AppUpgradeActivity, otherwise
 * on to GenTokenActivity, which goes straight to MediaActivity when the device is paired.
 */
public class MainActivity extends ZMActivity {
    private static final String TAG = MainActivity.class.getName();

    @Override
    protected void onCreateSafe(Bundle savedInstanceState) {
        // The extra is set by the update dialog of GenTokenActivity and by
        // InstallPackagePerCheckerService.
        if ("needUpgrade".equals(getIntent().getStringExtra("upgrade"))) {
            startNextActivity(AppUpgradeActivity.class);
            return;
        }

        // Without the permission to draw over other apps, OverlayPermissionCheckerService waits
        // for it and then opens this activity again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            requestOverlayPermission();
            return;
        }

        startNextActivity(GenTokenActivity.class);
    }

    @Override
    protected void clearResource() {
        //nothing to clear
    }

    /**
     * Opens the setting for the permission and leaves OverlayPermissionCheckerService waiting for
     * it. A device without that setting goes on without the permission.
     */
    private void requestOverlayPermission() {
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            LogHandler.e(TAG, "requestOverlayPermission", "No overlay permission setting on this device", e);
            startNextActivity(GenTokenActivity.class);
            return;
        }

        LogHandler.i(TAG, "requestOverlayPermission", "Overlay permission missing, waiting for it");
        Intent service = new Intent(this, OverlayPermissionCheckerService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }
        finish();
    }
}
