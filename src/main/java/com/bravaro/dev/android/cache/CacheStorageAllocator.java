/*
 * Splits a fixed storage budget among cache blocks. register builds a StorageManager for each
 * config under the parent folder, keeps it, and hands it back as a Storage; init then gives each
 * registered block its size through updateCacheSize, so blocks registered after init get no space
 * until init runs again.
 */
package com.bravaro.dev.android.cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CacheStorageAllocator {

    private final String parentCacheFolder;
    private long availableStorage;
    private final List<StorageManager> cacheBlocks;

    public CacheStorageAllocator(String parentCacheFolder, long availableStorage) {
        this.parentCacheFolder = parentCacheFolder;
        this.availableStorage = availableStorage;
        this.cacheBlocks = new ArrayList<>();
    }

    public Storage register(CacheConfig cacheConfig) {
        final StorageManager storageManager = new StorageManager(cacheConfig, parentCacheFolder);
        cacheBlocks.add(storageManager);
        return storageManager;
    }

    public void init() throws IOException {
        calculateEqualShare(cacheBlocks);
    }

    private void calculateEqualShare(final List<StorageManager> cacheBlocks) throws IOException {
        long minStorageReq = 0;
        for (final StorageManager s: cacheBlocks) {
            minStorageReq += s.getMinimumStorage();
        }
        // Largest minimum first, so when minimums cannot all fit, the biggest blocks are the ones
        // set to zero.
        Collections.sort(cacheBlocks, new Comparator<StorageManager>() {
            @Override
            public int compare(StorageManager o1, StorageManager o2) {
                return Long.compare(o2.getMinimumStorage(), o1.getMinimumStorage());
            }
        });
        int length = cacheBlocks.size();
        long remainingStorage = availableStorage;
        for (int i = 0; i < length; ++i) {
            long share = remainingStorage;
            // Example: 60 available, minimums 50, 30, 10 gives 0, 30 and 30, since 90 exceeds 60.
            if (minStorageReq > share) {
                cacheBlocks.get(i).updateCacheSize(0);
                minStorageReq -= cacheBlocks.get(i).getMinimumStorage();
            } else {
                // Example: 100 available, minimums 50, 30, 10 gives 50, 30 and 20.
                share = share/(length - i);
                // give more than required if possible
                share = Math.max(share, cacheBlocks.get(i).getMinimumStorage());
                cacheBlocks.get(i).updateCacheSize(share);
                // The remaining storage is used up here, so the next block only shares out what is
                // left.
                remainingStorage -= share;
                minStorageReq -= cacheBlocks.get(i).getMinimumStorage();
            }
        }
    }
}
