/*
 * File cache operations: lookup by name or hash, storing, moving out, locking and releasing files,
 * and checking whether a length fits.
 */
package com.bravaro.dev.android.cache;

import java.io.File;
import java.io.IOException;

public interface Storage {
    boolean hasFile(String filename);
    boolean hasFile(String filename, String hash);
    void moveFileFromCache(String filename, String toDirPath);

    boolean put(File file,  boolean shouldDeleteFile) throws IOException;

    File getAndLock(String filename);
    void releaseFile(String filename);
    boolean willCacheOverflow(long fileLen);
}
