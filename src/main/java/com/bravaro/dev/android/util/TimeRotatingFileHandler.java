/*
 * Adds a time limit to RotatingFileHandler. A rotation is due when the current output reaches the
 * byte limit or has been open for rotationTimeInMillis on the uptime clock. Rotating renames the
 * current file to a new name in the log directory and then deletes the oldest files beyond
 * logFileCount. init runs only after the config field is set.
 */
package com.bravaro.dev.android.util;

import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Formatter;
import java.util.regex.Pattern;

public class TimeRotatingFileHandler extends RotatingFileHandler {

    private final TimeConfig config;

    public TimeRotatingFileHandler(TimeConfig config) throws IOException {
        super(config);
        this.config = config;
        init();
    }

    @Override
    boolean needRotate(){
        // Nothing rotates while byteLimit or the output length is zero. For example, with a 60,000
        // ms period and output started at uptime 10,000, rotation is due at uptime 70,000 even
        // below the byte limit. Uptime does not advance in deep sleep.
        return config.byteLimit > 0 && output.length > 0 && (output.length >= config.byteLimit || (output.started+config.rotationTimeInMillis) <= SystemClock.uptimeMillis());
    }

    public void triggerRotateIfNeeded(){
        if (needRotate()) {
            findNextGeneration();
        }
    }

    public File[] getOldFiles(){
        File[] files = getFilesMatchesPattern(config.logPath, Pattern.compile(filePattern));
        if(files == null) files = new File[0];
        // Deletion removes files from the front of this array, so it relies on this comparator
        // putting the oldest files first.
        Arrays.sort(files, ZMIOUtil.LAST_MODIFIED_COMP);
        return files;
    }

    private void deleteFilesIfExceedsCount(){
        File[] files = getOldFiles();
        // For example, with logFileCount 5 and 8 matching files, the first 3 are deleted.
        if(files.length > config.logFileCount) {
            for(int i=0; i < files.length -  config.logFileCount;i++){
                files[i].delete();
            }
        }
    }

    /**
     * rotate current open log and delete older files
     */
    @Override
    void rotateFiles() {
        File target = getNewEmptyFile(config.logPath, config.logFilePrefix, ".txt");

        File cur = new File(fileName);
        // The rename result is ignored, and old files are pruned either way.
        cur.renameTo(target);

        deleteFilesIfExceedsCount();
    }

    public static class TimeConfig extends Config {
        final long rotationTimeInMillis;

        TimeConfig(TimeConfigBuilder builder) {
            super(builder);
            rotationTimeInMillis = builder.rotationTimeInMillis;
        }


        public static class TimeConfigBuilder extends ConfigBuilder<TimeConfigBuilder, TimeConfig> {

            private final long rotationTimeInMillis;

            public TimeConfigBuilder(String logPath, String logFilePrefixIncludingDir, Formatter formatter, long rotationTimeInMillis) {
                super(logPath, logFilePrefixIncludingDir, formatter);
                this.rotationTimeInMillis = rotationTimeInMillis;
            }

            @Override
            public TimeConfig build() {
                return new TimeConfig(this);
            }

            @Override
            TimeConfigBuilder getChildInstance() {
                return this;
            }

        }
    }
}
