package com.bravaro.dev.android.testing;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/** The root commands the su stand-in (stubs/bin/su) recorded in $SU_LOG since this was made, one a line. */
public final class SuLog {
    private final File log = new File(System.getenv("SU_LOG"));
    private final long mark = log.length();

    public String since() {
        try (RandomAccessFile f = new RandomAccessFile(log, "r")) {
            byte[] b = new byte[(int) Math.max(0, f.length() - mark)];
            f.seek(mark);
            f.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        } catch (java.io.FileNotFoundException e) {
            return "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
