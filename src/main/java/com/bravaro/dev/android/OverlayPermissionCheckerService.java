/*
 * Polls for the draw-over-other-apps permission through the base checker; below API 23 it never
 * reports granted, and it adds no launch extras.
 */
package com.bravaro.dev.android;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public class OverlayPermissionCheckerService extends PermissionCheckerService {

    @Override
    protected boolean hasPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this);
    }

    @Override
    protected String getNotificationText() {
        return "overlay_permission";
    }

    @Override
    protected void setExtra(final Intent intent) {

    }
}
