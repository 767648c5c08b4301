package com.bravaro.dev.android;

import android.os.StatFs;

/**
 * Older names for some StoragePaths folders. The values are read when this class is first used,
 * so StoragePaths.init must have run before.
 */
public final class Constants {
    public static final String CACHE_FOLDER = StoragePaths.cacheFolder();
    public static final String EXTERNAL_TEMP = StoragePaths.externalTemp();

    private Constants() {
    }

    public static StatFs getExternalStats() {
        return StoragePaths.getExternalStats();
    }
}
