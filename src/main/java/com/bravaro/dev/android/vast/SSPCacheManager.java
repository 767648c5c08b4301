package com.bravaro.dev.android.vast;

import com.bravaro.dev.android.AgentProfile;
import com.bravaro.dev.android.cache.CacheConfig;
import com.bravaro.dev.android.util.BaseCacheManager;

/**
 * Cache of the SSP (VAST) ad media. Limits come from AgentProfile SSP_* once, when this singleton
 * is created. Later profile changes are not picked up.
 */
public class SSPCacheManager extends BaseCacheManager {
    private static final SSPCacheManager INSTANCE = new SSPCacheManager();

    private long minimumStorage;
    private long expiryTime;
    private int maxCacheFiles;

    private SSPCacheManager() {
        init();
    }

    private void init() {
        AgentProfile profile = AgentProfile.getInstance();
        minimumStorage = profile.getSSPCacheMinStorage();
        expiryTime = profile.getSSPExpiryTime();
        maxCacheFiles = profile.getSSPMaxCacheFiles();
    }

    public static SSPCacheManager getInstance() {
        return INSTANCE;
    }

    @Override
    public CacheConfig getConfig() {
        // A new CacheConfig is built on every call.
        return new CacheConfig("sspCache", minimumStorage, maxCacheFiles, expiryTime);
    }
}
