package com.bravaro.dev.android.cache;

import android.os.SystemClock;

import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.util.HashUtil;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

/**
 * Cache can be viewed as a collection of cache blocks.
 * This implementation of storage maintains a LRU cache using a TreeMap of files ordered by their lastModified time.
 * <p>
 * It achieves LRU behavior by maintaining following properties.
 * <ol>
 *     <li>all files moved to cache will have lastModified set to now or to the max lastModified in dir plus one.</li>
 *     <li>retrieved files will get lastModified updated the same way</li>
 * </ol>
 */
public class StorageManager implements Storage {

    private final String TAG = getClass().getName();

    private final String cacheFolder;
    /**
     * The values are lock counts. Keys are ordered and matched by their lastModified on disk, not
     * by name. Two files with the same time count as one key, which is why timestamps must stay
     * unique and increasing.
     */
    private final TreeMap<File, Integer> fileMap;
    private long currentSize = 0;
    private long maxAllocatedCacheSize;

    // set to current max modified in file.
    private long maxLastModified;

    // config stuff
    private final String cacheName;
    private final long minimumStorage;
    private final int maxCacheFiles;
    private final long expireTime;
    /**
     * For example, an expiry of 60000 ms runs the scan at most once per 6000 ms of uptime.
     */
    private final long checkDur;
    private long lastExpiryChecked;


    /**
     * Creates or use existing cache block to control data.
     * It builds all LRU run time data structure at object creation.
     * @param cacheConfig cache config
     * @param parentCacheFolderPath parent cache folder
     */
    StorageManager(CacheConfig cacheConfig, String parentCacheFolderPath) {
        this.cacheName = cacheConfig.cacheName();
        this.minimumStorage = cacheConfig.minimumStorage();
        this.cacheFolder = new File(parentCacheFolderPath, cacheName).getAbsolutePath();
        this.maxCacheFiles = cacheConfig.maxCacheFiles();
        this.expireTime = cacheConfig.expiryTime();
        this.maxAllocatedCacheSize = 0;

        // compute the expiry check duration
        this.checkDur = this.expireTime / 10;
        // Uptime only throttles the scan. File age uses wall-clock time because file timestamps
        // are wall-clock.
        this.lastExpiryChecked = SystemClock.uptimeMillis();

        this.fileMap = new TreeMap<>(new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.compare(o1.lastModified(), o2.lastModified());
            }
        });

        buildMetaData();
    }

    /**
     * Subdirectories and expired files are deleted. The rest start unlocked and are counted in
     * currentSize.
     */
    private void buildMetaData() {
        File root = new File(cacheFolder);
        File[] files = root.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.isFile()) {
                deleteFolder(file);
            } else if (shouldDeleteFile(file)) {
                FileUtils.deleteQuietly(file);
            } else {
                fileMap.put(file, 0);
                currentSize += file.length();
            }
        }

        // This leaves at most maxCacheFiles - 1 files. For example, a limit of 5 with 7 files
        // deletes the 3 oldest.
        deleteExtraFiles(this.maxCacheFiles);

        // Seeds the counter from the newest file so that later timestamps stay above every
        // existing one.
        maxLastModified = fileMap.isEmpty() ? 0 :fileMap.lastKey().lastModified();
    }

    /**
     * Iterates over the file map from the oldest file, deleting unlocked files that have expired.
     * It stops at the first unlocked file that has not expired, as all newer files have not expired either.
     */
    private void cleanupExpiredFiles() {

        final Iterator<Map.Entry<File,Integer>> fileIterator = fileMap.entrySet().iterator();
        while (fileIterator.hasNext()) {
            Map.Entry<File,Integer> e = fileIterator.next();
            File file = e.getKey();
            // Locked entries are skipped but do not end the scan. Only an unlocked, unexpired file
            // stops it.
            if (e.getValue() == 0 && shouldDeleteFile(file)) {
                if (tryDeleteFile(e.getKey())) {
                    fileIterator.remove();
                }
            } else if (e.getValue() == 0) {
                break;
            }
        }
    }

    protected void deleteExpiredFiles() {
        final long millis = SystemClock.uptimeMillis();
        // An expiry of zero disables cleanup entirely.
        if (expireTime != 0 && (millis - lastExpiryChecked) >= this.checkDur) {
            cleanupExpiredFiles();
            lastExpiryChecked = millis;
        }
    }

    protected boolean shouldDeleteFile(File file) {
        if (expireTime == 0 ) {
            return false;
        }
        long fileLastModified = file.lastModified();
        return (System.currentTimeMillis() - fileLastModified) > expireTime;
    }

    private void deleteFolder(File dFile) {
        try {
            FileUtils.deleteDirectory(dFile);
            LogHandler.e(TAG, "deleteFolder", "Deleting non-file: " + dFile.getAbsolutePath());
        } catch (IOException e) {
            LogHandler.e(TAG, "deleteFolder", "Failed to delete folder: " + dFile.getAbsolutePath(), e);
        }
    }

    /**
     * Returns false for a locked file or a failed delete. currentSize changes only on success.
     */
    private boolean tryDeleteFile(final File file) {
        Integer lockCount = fileMap.get(file);
        if (lockCount != null && lockCount > 0) {
            LogHandler.i(TAG, "tryDeleteFile", "Skipping deletion of locked file: " + file + " lockCount: " + lockCount);
            return false;
        }

        // read the size before the file is gone
        long sizeChange = file.length();
        if (FileUtils.deleteQuietly(file)) {
            fileMap.remove(file);
            currentSize -= sizeChange;
            LogHandler.i(TAG, "tryDeleteFile", "Deleted file: " + file);
            return true;
        } else {
            LogHandler.e(TAG, "tryDeleteFile", "Failed to delete file: " + file);
            return false;
        }

    }


    @Override
    public synchronized boolean hasFile(final String fileName) {
        return fileMap.containsKey(new File(cacheFolder, fileName));
    }

    /**
     * Checks if a file exist in cache and match to the passed md5 checksum
     *
     * @param requestedHash request for file hash
     * @param fileName filename
     * @return true if a file with matching md5 exist
     */
    @Override
    public synchronized boolean hasFile(String fileName, String requestedHash) {
        final File file = new File(cacheFolder, fileName);
        if (!fileMap.containsKey(file)) {
            return false;
        }
        // The file is read from disk to compute its checksum.
        return HashUtil.checkMD5(requestedHash, file);
    }

    /**
     * The caller must hold the lock on this object. Space is freed before the lock check on the
     * target, so a refused move may still have evicted files.
     */
    private boolean moveToCache(File srcFile) {
        try {
            if (!checkAndShrinkToAccommodate(srcFile.length())) {
                return false;
            }
            final File destFile = new File(cacheFolder, srcFile.getName());
            // handles the case where we are trying to move a file to cache which already exist
            final long prevDestFileLen = destFile.length();

            Integer lockCount = fileMap.get(destFile);
            if (lockCount != null && lockCount > 0) {
                LogHandler.i(TAG, "moveToCache", "Already file exist and locked " + srcFile + " lockCount " + lockCount);
                return false;
            }
            if (lockCount != null) {
                // drop the old entry while its timestamp still matches its key
                fileMap.remove(destFile);
                currentSize -= prevDestFileLen;
            }
            FileUtils.deleteQuietly(destFile);
            FileUtils.moveFile(srcFile, destFile);
            updateLastModifiedAndMap(destFile, 0);
            // add the new file size
            currentSize += destFile.length();
            return true;
        } catch (Exception ex) {
            LogHandler.e(TAG,"moveToCache", "Exception while moving file: " + srcFile.getName(), ex);
            return false;
        }
    }

    /**
     * Moves a cached file to another directory and removes it from the cache.
     *
     * @param fileName filename
     * @param toDirPath move to dir path
     */
    @Override
    public synchronized void moveFileFromCache(String fileName, String toDirPath) {
        // The size is read from the destination after the move, because the source path no longer
        // exists.
        deleteExpiredFiles();
        final File srcFile = new File(cacheFolder, fileName);
        final File destFile = new File(toDirPath, fileName);
        // removed while the file is still at its cached path, so its timestamp matches its key
        final Integer lockCount = fileMap.remove(srcFile);
        try {
            FileUtils.moveFile(srcFile, destFile);
            // subtract the size of the moved file from the currentSize
            currentSize -= destFile.length();
            LogHandler.i(TAG, "moveFileFromCache", "Moved file " + fileName + " to " + toDirPath);
        } catch (Exception e) {
            if (lockCount != null && srcFile.isFile()) {
                fileMap.put(srcFile, lockCount);
            }
            LogHandler.e(TAG, "moveFileFromCache", "Failed to move file " + fileName, e);
        }
    }

    /**
     * The caller must hold the lock on this object.
     *
     * @param file file to update
     * @param lockCount lock count to store for the file
     */
    private void updateLastModifiedAndMap(final File file, final int lockCount) {
        // Keeps times strictly increasing even if the clock lags. With a max of 1000 and a clock
        // at 990, the file gets 1001.
        long newLastModified = Math.max(maxLastModified + 1, System.currentTimeMillis());
        if (!file.setLastModified(newLastModified)) {
            LogHandler.i(TAG, "updateLastModifiedMap", "unable to update the last modified time " + newLastModified);
        }
        fileMap.put(file, lockCount);
        this.maxLastModified = file.lastModified(); // use the actual last modified time to maintain the correctness of this
    }

    private void deleteExtraFiles(final int maxCacheFiles) {
        final Iterator<Map.Entry<File, Integer>> fileKVs = fileMap.entrySet().iterator();
        // Runs while the count is at or above the limit, so it stops one below it.
        while (fileMap.size() >= maxCacheFiles && fileKVs.hasNext()) {
            if (tryDeleteFile(fileKVs.next().getKey())) {
                fileKVs.remove();
            }
        }
    }

    private boolean checkAndShrinkToAccommodate(long requiredSize) {
        // Passing maxCacheFiles - 1 leaves room for the incoming file. With a limit of 10, at most
        // 8 remain, then 9 after the insert.
        deleteExtraFiles(this.maxCacheFiles - 1);
        if (currentSize + requiredSize <= maxAllocatedCacheSize) {
            return true;
        }

        final Iterator<Map.Entry<File, Integer>> fileKVs = fileMap.entrySet().iterator();

        // Evicts the oldest first and skips locked files. It can run out of files before enough
        // space is freed.
        while (currentSize + requiredSize > maxAllocatedCacheSize && fileKVs.hasNext()) {
            if (tryDeleteFile(fileKVs.next().getKey())) {
                fileKVs.remove();
            }
        }
        if (currentSize + requiredSize > maxAllocatedCacheSize) {
            LogHandler.e(TAG, "checkAndShrinkToAccommodate", "unable to make space "
                    + requiredSize + " maxSize: " + maxAllocatedCacheSize + " currentSize: " + currentSize);
            return false;
        }
        return true;
    }

    @Override
    public synchronized boolean put(File file, boolean shouldDeleteFile) {
        deleteExpiredFiles();
        // The file must be strictly smaller than the allocated size. A size of 0 before init
        // rejects everything.
        final boolean canCache = file.isFile() && (file.length() < maxAllocatedCacheSize);
        boolean result = canCache && moveToCache(file);
        // The source is deleted whether or not caching succeeded. After a successful move, the
        // path is already gone.
        if (shouldDeleteFile) {
            FileUtils.deleteQuietly(file);
        }
        LogHandler.i(TAG, "put", "filename " + file.getAbsolutePath() + " canCache: "
                + canCache + " result: " + result + " shouldDeleteFile: " + shouldDeleteFile);
        return result;
    }

    @Override
    public boolean willCacheOverflow(long fileLen) {
        return fileLen > maxAllocatedCacheSize;
    }

    /**
     * release the file by removing the lock
     *
     * @param filename filename to release
     */
    @Override
    public synchronized void releaseFile(String filename) {
        File file = new File(cacheFolder, filename);
        final Integer lockCount = fileMap.get(file);
        if (lockCount == null) {
            return;
        }
        // The count never goes below zero.
        if (lockCount <= 0) {
            // something is not right
            fileMap.put(file, 0);
        } else {
            fileMap.put(file, lockCount - 1);
        }
    }

    /**
     * gets a lock on a cached file:
     * the caller must release it with {@link #releaseFile(String)}
     *
     * @param filename filename to lock
     * @return the locked file handle, or null if the file is not cached
     */
    @Override
    public synchronized File getAndLock(String filename) {
        File file = new File(cacheFolder, filename);

        Integer lockCount = fileMap.get(file);
        if (lockCount == null) {
            return null;
        } else {
            // Locking also marks the file as most recently used.
            fileMap.remove(file);
            updateLastModifiedAndMap(file, lockCount + 1);
            return file;
        }
    }

    /**
     * sets the {@link #maxAllocatedCacheSize} of this cache
     *  and clears files if {@link #currentSize} exceeds it
     * @param newMaxAllocatedCacheSize new cache size
     */
    public synchronized void updateCacheSize(long newMaxAllocatedCacheSize) {
        this.maxAllocatedCacheSize = newMaxAllocatedCacheSize;
        if (currentSize > maxAllocatedCacheSize) {
            LogHandler.i(TAG, "updateCacheSize", "shrinking to accommodate " + "maxAllocatedCacheSize: "
                    + newMaxAllocatedCacheSize + " currentSize: " + currentSize);
            // Locked files cannot be evicted, so currentSize may stay above the new limit.
            checkAndShrinkToAccommodate(0);
        }
    }

    public long getMinimumStorage() {
        return minimumStorage;
    }


}
