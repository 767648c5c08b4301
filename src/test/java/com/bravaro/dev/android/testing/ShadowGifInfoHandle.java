package com.bravaro.dev.android.testing;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Plays the device's part for android-gif-drawable, whose native decoder (libpl_droidsonroids_gif) has no build
 * for the host JVM: the native calls of GifInfoHandle that GifDrawable makes for a GIF file are answered from the
 * frames javax.imageio reads from that file, each frame drawn whole for 100 ms; other native calls answer 0.
 * Registered for every run in robolectric.properties, with pl.droidsonroids.gif among its instrumented packages.
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {
    private static final Map<Long, Gif> GIFS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();

    private static final class Gif {
        final List<BufferedImage> frames = new ArrayList<>();
        int next;
    }

    /** Instead of loading the native library. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long openFile(String path) throws IOException {
        Gif gif = new Gif();
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(path))) {
            if (in == null) {
                throw new IOException("No such file " + path);
            }
            reader.setInput(in);
            for (int i = 0; i < reader.getNumImages(true); i++) {
                gif.frames.add(reader.read(i));
            }
        }
        long id = IDS.incrementAndGet();
        GIFS.put(id, gif);
        return id;
    }

    @Implementation
    protected static int getWidth(long gif) {
        return GIFS.get(gif).frames.get(0).getWidth();
    }

    @Implementation
    protected static int getHeight(long gif) {
        return GIFS.get(gif).frames.get(0).getHeight();
    }

    @Implementation
    protected static int getNumberOfFrames(long gif) {
        return GIFS.get(gif).frames.size();
    }

    @Implementation
    protected static int getDuration(long gif) {
        return 100 * getNumberOfFrames(gif);
    }

    /** Draws the next frame into the bitmap; answers the time until the one after, in ms. */
    @Implementation
    protected static long renderFrame(long gif, Bitmap bitmap) {
        Gif g = GIFS.get(gif);
        BufferedImage f = g.frames.get(g.next++ % g.frames.size());
        int w = Math.min(f.getWidth(), bitmap.getWidth());
        int h = Math.min(f.getHeight(), bitmap.getHeight());
        bitmap.setPixels(f.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
        return 100;
    }

    @Implementation
    protected static void free(long gif) {
        GIFS.remove(gif);
    }
}
