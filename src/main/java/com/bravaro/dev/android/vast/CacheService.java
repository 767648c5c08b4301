/*
 * Sets up the on-disk cache once per process. A single allocator over the cache folder and the
 * free cache space gives one storage area to the SSP cache manager and one to the media cache
 * manager. Each manager receives its area only after the allocator has been initialised.
 */
package com.bravaro.dev.android.vast;

import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.StoragePaths;
import com.bravaro.dev.android.cache.CacheStorageAllocator;
import com.bravaro.dev.android.cache.Storage;
import com.bravaro.dev.android.util.MediaCacheManager;
import com.bravaro.dev.android.util.ZMUtil;

public class CacheService {
    private static final String TAG = CacheService.class.getName();
    private static final CacheService INSTANCE = new CacheService();
    private static boolean initialized;

    public static CacheService getInstance() {
        return INSTANCE;
    }

    /**
     * If any step throws, the error is logged and initialized stays false, so a later call runs
     * the whole setup again.
     */
    public synchronized void init() {
        if (initialized) return;
        try {
            CacheStorageAllocator allocator = new CacheStorageAllocator(StoragePaths.cacheFolder(), ZMUtil.getAvailableCacheStorage());
            Storage sspStorage = allocator.register(SSPCacheManager.getInstance().getConfig());
            Storage mediaStorage = allocator.register(MediaCacheManager.getInstance().getConfig());
            allocator.init();

            SSPCacheManager.getInstance().setStorage(sspStorage);
            MediaCacheManager.getInstance().setStorage(mediaStorage);
            initialized = true;
        } catch (Exception e) {
            LogHandler.e(TAG,"init","error while creating cache", e);
        }
    }
}
