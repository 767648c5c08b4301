package com.bravaro.dev.android.util;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.regex.Pattern;

/**
 * Writes log records to <tt>logPath/logFilePrefix.txt</tt>. When the subclass says so
 * (needRotate), the file is closed, handed to rotateFiles and a fresh one is opened. Rotated files
 * are named <tt>logFilePrefix&lt;epoch ms&gt;.txt</tt>, which filePattern matches.
 */
public abstract class RotatingFileHandler extends Handler {
    private final Config config;
    /**
     * Absolute path of the file being written.
     */
    final String fileName;
    /**
     * Regex for the names of rotated text files.
     */
    final String filePattern;
    MeteredStream output;
    private Writer writer;

    /**
     * Opens nothing: the subclass calls init() once its own fields are set.
     */
    protected RotatingFileHandler(Config config) {
        this.config = config;
        this.fileName = new File(config.logPath, config.logFilePrefix + ".txt").getAbsolutePath();
        this.filePattern = config.logFilePrefix + "[1-9][0-9].*\\.txt";
        setFormatter(config.formatter);
        setLevel(config.level);
    }

    /**
     * Opens the log file for appending, and rotates it at once if it is already due.
     */
    synchronized void init() throws IOException {
        open();
        if (needRotate()) {
            findNextGeneration();
        }
    }

    abstract boolean needRotate();

    /**
     * Called with the current file closed; a new one is opened afterwards.
     */
    abstract void rotateFiles();

    private void open() throws IOException {
        File file = new File(fileName);
        output = new MeteredStream(new BufferedOutputStream(new FileOutputStream(file, true)), file.length());
        writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
    }

    private void closeWriter() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            reportError(null, e, ErrorManager.CLOSE_FAILURE);
        }
        writer = null;
    }

    /**
     * Closes the current file, rotates and opens a fresh file.
     */
    synchronized void findNextGeneration() {
        closeWriter();
        rotateFiles();
        try {
            open();
        } catch (IOException e) {
            reportError("Unable to open " + fileName, e, ErrorManager.OPEN_FAILURE);
        }
    }

    @Override
    public synchronized void publish(LogRecord record) {
        if (writer == null || !isLoggable(record)) {
            return;
        }
        String msg;
        try {
            msg = getFormatter().format(record);
        } catch (Exception e) {
            reportError(null, e, ErrorManager.FORMAT_FAILURE);
            return;
        }
        try {
            writer.write(msg);
            writer.flush();
        } catch (IOException e) {
            reportError(null, e, ErrorManager.WRITE_FAILURE);
            return;
        }
        if (needRotate()) {
            findNextGeneration();
        }
    }

    @Override
    public synchronized void flush() {
        if (writer == null) {
            return;
        }
        try {
            writer.flush();
        } catch (IOException e) {
            reportError(null, e, ErrorManager.FLUSH_FAILURE);
        }
    }

    @Override
    public synchronized void close() {
        closeWriter();
    }

    /**
     * Files in dir whose name matches the pattern; null when dir cannot be listed.
     */
    @Nullable
    File[] getFilesMatchesPattern(String dir, Pattern pattern) {
        return new File(dir).listFiles((d, name) -> pattern.matcher(name).matches());
    }

    /**
     * A file in dir named prefix, the current epoch ms and ext, that does not exist yet.
     */
    @NonNull
    File getNewEmptyFile(String dir, String prefix, String ext) {
        long stamp = System.currentTimeMillis();
        File file = new File(dir, prefix + stamp + ext);
        while (file.exists()) {
            stamp++;
            file = new File(dir, prefix + stamp + ext);
        }
        return file;
    }

    /**
     * Counts the bytes of the open file (length, starting from its size when opened) and keeps
     * the uptime when it was opened (started).
     */
    static final class MeteredStream extends OutputStream {
        private final OutputStream out;
        long length;
        final long started;

        MeteredStream(OutputStream out, long length) {
            this.out = out;
            this.length = length;
            this.started = SystemClock.uptimeMillis();
        }

        long getLength() {
            return length;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            length++;
        }

        @Override
        public void write(@NonNull byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            length += len;
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        @Override
        public void close() throws IOException {
            out.close();
        }
    }

    /**
     * Where and how a handler writes: a byteLimit of 0 or less turns size rotation off, and
     * logFileCount is how many rotated files are kept (or gathered before archiving).
     */
    public static class Config {
        private static final long DEFAULT_BYTE_LIMIT = 1024 * 1024;
        private static final int DEFAULT_LOG_FILE_COUNT = 5;

        final long byteLimit;
        final String logPath;
        final String logFilePrefix;
        final int logFileCount;
        final Level level;
        final Formatter formatter;

        protected Config(ConfigBuilder<?, ?> builder) {
            this.byteLimit = builder.byteLimit;
            this.logPath = builder.logPath;
            this.logFilePrefix = builder.logFilePrefix;
            this.logFileCount = builder.logFileCount;
            this.level = builder.level;
            this.formatter = builder.formatter;
        }

        /**
         * Builder for a Config. Defaults: byteLimit 1 MB, logFileCount 5, level ALL.
         *
         * @param <B> the builder subclass, returned by the chained setters
         * @param <C> the config it builds
         */
        public abstract static class ConfigBuilder<B extends ConfigBuilder<B, C>, C extends Config> {
            private final String logPath;
            private final String logFilePrefix;
            private final Formatter formatter;
            private long byteLimit = DEFAULT_BYTE_LIMIT;
            private int logFileCount = DEFAULT_LOG_FILE_COUNT;
            private Level level = Level.ALL;

            /**
             * @param logPath       log dir, which must exist
             * @param logFilePrefix log file name prefix
             * @param formatter     log formatter
             */
            protected ConfigBuilder(String logPath, String logFilePrefix, Formatter formatter) {
                if (logPath.isEmpty() || logFilePrefix.isEmpty()) {
                    throw new IllegalArgumentException("The given arguments must not be empty");
                }
                checkDirExist(logPath);
                this.logPath = logPath.trim();
                this.logFilePrefix = logFilePrefix.trim();
                this.formatter = formatter;
            }

            void checkDirExist(String dir) {
                if (!new File(dir.trim()).isDirectory()) {
                    throw new IllegalArgumentException("Not a directory " + dir);
                }
            }

            public B byteLimit(long byteLimit) {
                this.byteLimit = byteLimit;
                return getChildInstance();
            }

            public B logFileCount(int count) {
                if (count < 1) {
                    throw new IllegalArgumentException("count < 1");
                }
                this.logFileCount = count;
                return getChildInstance();
            }

            public B level(Level level) {
                this.level = level;
                return getChildInstance();
            }

            abstract B getChildInstance();

            public abstract C build();
        }
    }
}
