/*
 * Stand-in for android.app.smdt.WifiUtils (not served): the SMDT ROM's Wi-Fi helper. Only the
 * constructor android.app.smdt.SmdtManager calls; it keeps the context it is given.
 */
package android.app.smdt;

import android.content.Context;

public class WifiUtils {
    private final Context mContext;

    public WifiUtils(Context context) {
        mContext = context;
    }
}
