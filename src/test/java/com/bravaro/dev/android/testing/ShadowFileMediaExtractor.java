package com.bravaro.dev.android.testing;

import android.media.MediaExtractor;

import androidx.media3.exoplayer.MediaExtractorCompat;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Plays the device's part for MediaExtractor.setDataSource(path): the tracks are those that the file (a path or a
 * URI) really holds, as media3's own extractors read them (MediaExtractorCompat: mime, size, sample rate, channels,
 * and the H.264 profile and level, as Android reports them), read once per path unless told first by addTrack. A
 * file that no extractor reads fails, as on Android (unchecked here: Robolectric's method declares no IOException).
 * Registered for every run in robolectric.properties.
 */
@Implements(MediaExtractor.class)
public class ShadowFileMediaExtractor extends ShadowMediaExtractor {
    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        if (getTrackCount() > 0) {
            return;
        }
        MediaExtractorCompat file = new MediaExtractorCompat(RuntimeEnvironment.getApplication());
        try {
            file.setDataSource(path);
            for (int i = 0; i < file.getTrackCount(); i++) {
                addTrack(DataSource.toDataSource(path), file.getTrackFormat(i), new byte[0]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            file.release();
        }
        super.setDataSource(path);
    }
}
