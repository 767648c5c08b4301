/*
 * Holds one cache block's name, minimum storage, file-count limit and expiry time.
 */
package com.bravaro.dev.android.cache;

public record CacheConfig(String cacheName, long minimumStorage, int maxCacheFiles, long expiryTime) {

}
