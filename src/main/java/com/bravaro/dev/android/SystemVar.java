/*
 * Names system values that can be substituted as text and resolves each one on demand. Sources are
 * screen metrics, the vendor command controller, the location service, the display record or the
 * clock. getVal wraps the lookup so that any exception is logged and becomes null.
 */
package com.bravaro.dev.android;

import android.content.Context;
import android.content.res.Resources;

import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.service.LocationService;
import com.bravaro.dev.android.vendor.CmdCtrlFactory;

public enum SystemVar {
    SY_WIDTH, SY_HEIGHT, SY_ORI, SY_SNO, SY_VOL, SY_D_NAME, SY_LAT, SY_LON, SY_MDUR, SY_NMDUR;

    private static final String TAG = SystemVar.class.getCanonicalName();

    /**
     * toffset is read only for SY_NMDUR and mdur only for SY_MDUR; the other constants ignore
     * both.
     */
    public static String getVal(Context c, SystemVar sv, Display d, long toffset, long mdur) {
        try {
            return SystemVar._getVal(c, sv, d, toffset, mdur);
        } catch (Exception e) {
            LogHandler.e(TAG, "getVal", "Exception while trying to get value for " + sv, e);
        }
        return null;
    }

    private static String _getVal(Context c, SystemVar sv, Display d, long toffset, long mdur) {
        switch (sv) {
            case SY_WIDTH:
                return Integer.toString(Resources.getSystem().getDisplayMetrics().widthPixels);
            case SY_HEIGHT:
                return Integer.toString(Resources.getSystem().getDisplayMetrics().heightPixels);
            case SY_ORI:
                // Gives "0" only when width is strictly greater than height, so a square screen
                // yields "1".
                return Resources.getSystem().getDisplayMetrics().widthPixels > Resources.getSystem().getDisplayMetrics().heightPixels
                        ? "0" : "1";
            case SY_SNO:
                return CmdCtrlFactory.getCmdCtrl().getSerialNumber();
            case SY_VOL:
                return Integer.toString(CmdCtrlFactory.getCmdCtrl().getVolume(c));
            case SY_D_NAME:
                return d.getName();
            case SY_LAT:
                // A live location fix wins; when the location service has none, the display's
                // stored coordinate is used.
                Double lat = LocationService.getInstance().getLatitude();
                return lat == null ? String.valueOf(d.getLatitude()) : lat.toString();
            case SY_LON:
                Double lon = LocationService.getInstance().getLongitude();
                return lon == null ? String.valueOf(d.getLongitude()) : lon.toString();
            case SY_MDUR:
                return String.valueOf(mdur);
            case SY_NMDUR:
                // The current wall-clock time shifted by toffset milliseconds.
                return String.valueOf(System.currentTimeMillis() + toffset);
            default:
                LogHandler.e(TAG, "_getVal", "Unknown SysVar " + sv);
                break;
        }
        return null;
    }
}
