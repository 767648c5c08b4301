/*
 * Rotates log files by byte size, then compresses the rotated files into zip archives. On rotation
 * the current log is renamed to a new .txt file. Once the rotated files matching filePattern reach
 * logFileCount, or forceArchive is running, they are zipped into archivePath and deleted. Archives
 * beyond archiveCount are then pruned. Settings come from ZipConfigBuilder.
 */
package com.bravaro.dev.android.util;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Formatter;
import java.util.regex.Pattern;

public class ZipRotatingFileHandler extends RotatingFileHandler {
    private static final String TAG = ZipRotatingFileHandler.class.getName();
    private final ZipRotatingConfig config;
    private final String archivePattern;
    private boolean forceArchive = false;

    /**
     * Constructor
     * @see RotatingFileHandler#RotatingFileHandler(Config)
     */
    public ZipRotatingFileHandler(final ZipRotatingConfig config) throws IOException {
        super(config);
        this.config = config;
        // The prefix is compiled as a regex, so any regex metacharacters in it take effect. The
        // name must then have at least two digits, the first from 1 to 9, before the ending
        // ".zip".
        this.archivePattern = config.logFilePrefix + "[1-9][0-9].*\\.zip";
        setLevel(config.level);
        init();
    }

    @Override
    /* package */ boolean needRotate() {
        // A byteLimit of 0 or less disables size rotation. With byteLimit 1048576, rotation is due
        // once the output reaches 1048576 bytes.
        return (config.byteLimit > 0 && output.getLength() >= config.byteLimit);
    }

    public void forceArchive() {
        // rotateFiles reads this flag to archive regardless of file count. The finally block
        // clears it even if findNextGeneration throws.
        this.forceArchive = true;
        try {
            findNextGeneration();
        } finally {
            this.forceArchive = false;
        }
    }

    @Nullable
    private File[] getArchivableFiles() {
        return getFilesMatchesPattern(config.logPath, Pattern.compile(filePattern));
    }

    @Nullable
    private File[] getArchiveFiles() {
        return getFilesMatchesPattern(config.archivePath, Pattern.compile(archivePattern));
    }

    private void deleteArchiveFilesIfExceedsCount() {
        final File[] allZipFiles = getArchiveFiles();

        // Example: with 12 archives and archiveCount 10, the first 2 entries after sorting by
        // ZMIOUtil.LAST_MODIFIED_COMP are deleted.
        if (allZipFiles != null && allZipFiles.length > config.archiveCount) {
            Arrays.sort(allZipFiles, ZMIOUtil.LAST_MODIFIED_COMP);
            for (int i = 0; i < allZipFiles.length - config.archiveCount; i++) {
                allZipFiles[i].delete();
            }
        }
    }

    private void archiveFiles(File[] files) {
        File archive = getNewEmptyFile(config.archivePath, config.logFilePrefix, ".zip");
        zip(files, archive);
        // Pruning runs after zipping, so the new archive counts toward archiveCount.
        deleteArchiveFilesIfExceedsCount();
    }

    /* package */
    @Override
    void rotateFiles() {
        File newFile = getNewEmptyFile(config.logPath, config.logFilePrefix, ".txt");
        File old = new File(fileName);
        old.renameTo(newFile);
        final File[] archivableFiles = getArchivableFiles();
        // A null listing skips archiving. With logFileCount 5, the rotation that leaves 5 matching
        // files triggers the zip.
        if (archivableFiles != null && (forceArchive || archivableFiles.length >= config.logFileCount)) {
            archiveFiles(archivableFiles);

            // Only the files listed before zipping are deleted, so they match exactly what went
            // into the archive.
            for (File zippedFile : archivableFiles) {
                zippedFile.delete();
            }
        }
    }

    /* package */
    void zip(@Nullable File[] files, @NonNull File archive) {
        ZMIOUtil.zip(files, archive, e -> Log.e(TAG, "Exception while trying to zip files", e));
    }

    public static class ZipRotatingConfig extends Config {
        private static final int DEFAULT_ARCHIVE_COUNT = 10;
        private final int archiveCount;
        private final String archivePath;

        private ZipRotatingConfig(ZipConfigBuilder builder) {
            super(builder);
            this.archiveCount = builder.archiveCount;
            this.archivePath = builder.archivePath;
        }

        /**
         * Builder for ZipRotatingConfig
         * @see RotatingFileHandler.Config.ConfigBuilder
         * @see ZipRotatingFileHandler#ZipRotatingFileHandler(ZipRotatingConfig)
         */
        public static class ZipConfigBuilder extends ConfigBuilder<ZipConfigBuilder, ZipRotatingConfig> {
            private int archiveCount;
            private final String archivePath;

            /**
             * Constructor
             * @param logPath log root dir
             * @param archivePath archive dir
             * @param logFilePrefix log file prefix
             * @param formatter log formatter
             */
            public ZipConfigBuilder(String logPath, String archivePath, String logFilePrefix, Formatter formatter) {
                super(logPath, logFilePrefix, formatter);
                this.archiveCount = DEFAULT_ARCHIVE_COUNT;
                // The check runs before trimming, so only a zero-length path is rejected. The
                // directory check uses the untrimmed path, while the stored value is trimmed.
                if (archivePath.isEmpty()) {
                    throw new IllegalArgumentException("The given arguments must not be empty");
                }
                checkDirExist(archivePath);
                this.archivePath = archivePath.trim();
            }

            public ZipConfigBuilder archiveFileCount(int count) {
                // Counts below 1 are rejected; without this call the builder keeps
                // DEFAULT_ARCHIVE_COUNT of 10.
                if (count < 1) {
                    throw new IllegalArgumentException("count < 1");
                }
                this.archiveCount = count;
                return this;
            }

            @Override
            ZipConfigBuilder getChildInstance() {
                return this;
            }

            @Override
            public ZipRotatingConfig build() {
                return new ZipRotatingConfig(this);
            }
        }
    }
}
