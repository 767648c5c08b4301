/*
 * Singleton that supplies media cache limits to BaseCacheManager. The minimum storage, expiry time
 * and maximum file count are read from AgentProfile once, when the instance is created at class
 * load, so later profile changes are not picked up.
 */
package com.bravaro.dev.android.util;

import com.bravaro.dev.android.AgentProfile;
import com.bravaro.dev.android.cache.CacheConfig;

public class MediaCacheManager extends BaseCacheManager {
  private static final MediaCacheManager INSTANCE = new MediaCacheManager();

  private long minimumStorage;
  private long expiryTime;
  private int maxCacheFiles;

  private MediaCacheManager() {
    init();
  }

  private void init() {
    AgentProfile profile = AgentProfile.getInstance();
    minimumStorage = profile.getMediaCacheMinStorage();
    expiryTime = profile.getMediaExpiryTime();
    maxCacheFiles = profile.getMediaMaxCacheFiles();
  }

  public static MediaCacheManager getInstance() {
    return INSTANCE;
  }

  @Override
  public CacheConfig getConfig() {
    // Builds a new CacheConfig on each call, but always from the values cached at construction.
    return new CacheConfig("mediaCache", minimumStorage, maxCacheFiles, expiryTime);
  }
}
