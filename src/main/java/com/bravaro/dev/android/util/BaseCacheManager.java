/*
 * Base for cache managers that hands every file operation to a swappable Storage. Cached files are
 * identified by checksum. Subclasses supply only getConfig, which this class itself never reads.
 */
package com.bravaro.dev.android.util;

import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.cache.CacheConfig;
import com.bravaro.dev.android.cache.Storage;
import com.bravaro.dev.android.cache.VoidStorage;

import java.io.File;
import java.io.IOException;

public abstract class BaseCacheManager {

    private final String TAG = getClass().getName();
    /**
     * Starts as a VoidStorage, so calls made before setStorage never dereference null.
     */
    private Storage storage = new VoidStorage();

    protected BaseCacheManager() {
    }

    public void setStorage(Storage storage) {
        this.storage = storage;
    }

    protected abstract CacheConfig getConfig();

    public boolean hasFile(String fileName, String checkSum) {
        return storage.hasFile(fileName, checkSum);
    }

    public boolean hasFile(String checkSum) {
        return storage.hasFile(checkSum);
    }

    public void moveFileFromCache(String checkSum, String fileName) {
        storage.moveFileFromCache(checkSum, fileName);
    }

    /**
     * Whether the original file is moved or copied is left entirely to the storage's put.
     */
    public boolean camToCache(File file, boolean moveOriginalFile) throws IOException {
        return storage.put(file, moveOriginalFile);
    }

    public boolean willCacheOverflow(long size) {
        return storage.willCacheOverflow(size);
    }

    public void releaseFile(String sum) {
        storage.releaseFile(sum);
    }

    /**
     * Logs the checksum, then leaves the lookup and the locking to the storage.
     */
    public File getAndLock(String checkSum) {
        LogHandler.i(TAG, "getAndLock", "get the path and lock the file" + checkSum);
        return storage.getAndLock(checkSum);
    }
}
