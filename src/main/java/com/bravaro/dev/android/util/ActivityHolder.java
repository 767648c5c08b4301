/*
 * Lets code outside activities ask for the current MediaActivity.
 */
package com.bravaro.dev.android.util;

import com.bravaro.dev.android.MediaActivity;

public interface ActivityHolder {
    MediaActivity getCurrentActivity();
}
