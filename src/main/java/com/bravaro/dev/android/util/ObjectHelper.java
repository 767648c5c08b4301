package com.bravaro.dev.android.util;

import android.content.ContentProviderClient;
import android.content.res.TypedArray;
import android.drm.DrmManagerClient;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.util.Objects;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * Common Object utility methods for implementing common object related patterns in Java.
 */
public final class ObjectHelper {
    /**
     * Call this to get a 10 slot hash code of the input values, using 31 as multiplier.
     */

    public
    static int hash (int seed, int a, int b, Object c, Object d, Object e, Object f, Object g, Object h, Object i, Object j) {
        // Each step multiplies by 31 and adds the next value. Overflow wraps silently, argument
        // order changes the result, and null objects add 0.
        seed = seed * 31 + a;
        seed = seed * 31 + b;
        seed = seed * 31 + Objects.hashCode (c);
        seed = seed * 31 + Objects.hashCode (d);
        seed = seed * 31 + Objects.hashCode (e);
        seed = seed * 31 + Objects.hashCode (f);
        seed = seed * 31 + Objects.hashCode (g);
        seed = seed * 31 + Objects.hashCode (h);
        seed = seed * 31 + Objects.hashCode (i);
        seed = seed * 31 + Objects.hashCode (j);
        return seed;
    }

    /**
     * Call this to get a 3 slot hash code of the input values
     */
    public
    static int hash (int seed, int a, int b, Object c) {
        // Example: hash(0, 1, 2, null) = ((1 * 31 + 2) * 31) + 0 = 1023.
        seed = seed * 31 + a;
        seed = seed * 31 + b;
        seed = seed * 31 + Objects.hashCode (c);
        return seed;
    }

    public static int hash(int seed, long a, long b, Object c) {
        // Long.hashCode folds the high and low 32 bits together, so a difference only above bit 31
        // still changes the hash.
        seed = seed * 31 + Long.hashCode (a);
        seed = seed * 31 + Long.hashCode (b);
        seed = seed * 31 + Objects.hashCode (c);
        return seed;
    }


    /**
     * Builds a string of the form <code>SimpleName[name1=value1, name2=value2]</code>.
     *
     * @param fieldValues value of respective fields
     * @param clazz       for which the string needs to be generated
     * @param fieldNames  values to be separated by <code>";"</code> char
     */
    public static String format(Object[] fieldValues, Class<?> clazz, String fieldNames) {
        // The empty check is needed because "".split(";") yields one empty name, not zero names.
        String[] f = fieldNames.length () == 0 ? new String[0] : fieldNames.split (";");
        StringBuilder sb = new StringBuilder ();
        sb.append (clazz.getSimpleName ());
        sb.append ("[");
        // fieldValues needs at least as many entries as there are names, and extra values are
        // ignored. Example: names "a;b" with values {1, 2} on Foo give "Foo[a=1, b=2]".
        for (int i = 0; i < f.length; i++) {
            sb.append (f[i]).append ("=").append (fieldValues[i]);
            if (i != f.length - 1) {
                sb.append (", ");
            }
        }
        return sb.append ("]").toString ();
    }

    /**
     * Closes or releases the given resource; throws {@link IllegalArgumentException} for unsupported types.
     */
    public static void release(Object seed) throws Exception {
        // AutoCloseable is tested first, so any later type that also implements it is closed
        // through close(). A null or unlisted type reaches rejectUnknown and throws.
        if (seed instanceof AutoCloseable) {
            ((AutoCloseable)seed).close ();
        } else if (seed instanceof ExecutorService) {
            shutdownAndAwait (((ExecutorService)seed));
        } else if (seed instanceof TypedArray) {
            ((TypedArray)seed).recycle ();
        } else if (seed instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever)seed).release ();
        } else if (seed instanceof MediaDrm) {
            ((MediaDrm)seed).release ();
        } else if (seed instanceof DrmManagerClient) {
            ((DrmManagerClient)seed).release ();
        } else if (seed instanceof ContentProviderClient) {
            ((ContentProviderClient)seed).release ();
        } else {
            rejectUnknown (seed);
        }
    }

    public static void shutdownAndAwait(ExecutorService executor) {
        // The common pool ignores shutdown, so above SDK 23 it is left alone.
        if (Build.VERSION.SDK_INT > 23 && executor == ForkJoinPool.commonPool ())  {
            // The common pool is never shut down
        } else if (!executor.isTerminated ()) {
            executor.shutdown ();
            boolean interrupted = false;
            // Keeps waiting in one-day slices until the executor terminates. The first interrupt
            // switches to shutdownNow; later ones are swallowed.
            for (boolean terminated = false; ! terminated;) {
                try {
                    terminated = executor.awaitTermination (1, TimeUnit.DAYS);
                } catch (InterruptedException e) {
                    if (!interrupted) {
                        executor.shutdownNow ();
                        interrupted = true;
                    }
                }
            }
            if (interrupted) {
                // Restores the interrupt flag that was cleared while waiting.
                Thread.currentThread ().interrupt ();
            }
        }
    }

    /**
     * Always throws, with no message.
     */
    public static void rejectUnknown(Object seed) {
        throw new IllegalArgumentException ();
    }
}
