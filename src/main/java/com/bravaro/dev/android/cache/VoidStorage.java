/*
 * Storage that holds nothing: lookups always miss, moves and releases do nothing, and no file is
 * ever handed out.
 */
package com.bravaro.dev.android.cache;

import java.io.File;
import java.io.IOException;

public class VoidStorage implements Storage{
    @Override
    public boolean hasFile(String filename) {
        return false;
    }

    @Override
    public boolean hasFile(String filename, String hash) {
        return false;
    }

    @Override
    public void moveFileFromCache(String filename, String toDirPath) {}

    @Override
    public boolean put(File file, boolean shouldDeleteFile) throws IOException {
        // Returns false without touching the file, even when shouldDeleteFile is true.
        return false;
    }

    @Override
    public File getAndLock(String filename) { return null; }

    @Override
    public void releaseFile(String filename) { }

    @Override
    public boolean willCacheOverflow(long fileLen) {
        // Every length, even zero, counts as overflowing.
        return true;
    }
}
