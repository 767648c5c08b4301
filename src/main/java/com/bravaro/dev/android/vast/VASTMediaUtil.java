/*
 * Resolves a media URL to a local file path through SSPCacheManager. A cached copy, found by a
 * file name derived from the URL, is returned when present. Otherwise the media is downloaded to a
 * temp file and handed to the cache. The original URL comes back when the length is unknown or the
 * cache would overflow, and null when downloading or caching fails.
 */
package com.bravaro.dev.android.vast;

import android.net.Uri;

import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.StoragePaths;
import com.bravaro.dev.android.util.ZMIOUtil;

import java.io.File;
import java.util.UUID;

public class VASTMediaUtil {
    private static final String TAG = VASTMediaUtil.class.getName();

    private static final SSPCacheManager sspCacheManager = SSPCacheManager.getInstance();

    public static String addToCache(String mediaUri) {
        String targetFileName = sanitizeFilename(mediaUri);
        // A hit returns the cached path with no download.
        File cachedFile = sspCacheManager.getAndLock(targetFileName);
        if (cachedFile != null)
            return cachedFile.getAbsolutePath();
        File tempFile = new File(StoragePaths.externalTemp(), targetFileName);
        return downloadMedia(mediaUri, tempFile, targetFileName);
    }

    private static String downloadMedia(String mediaUri, File tempFile, String targetFileName) {
        try {
            long contentLength = ZMIOUtil.getContentLength(Uri.parse(mediaUri));
            // A length of -1 means unknown; that, or a size that would overflow the cache, returns
            // the original URL so the media is used from the network.
            if (contentLength != -1 && !sspCacheManager.willCacheOverflow(contentLength)) {
                ZMIOUtil.writeToFile(Uri.parse(mediaUri), tempFile, null, contentLength);
                // A false result from camToCache falls through to the final return of null.
                if (sspCacheManager.camToCache(tempFile, true))
                    return sspCacheManager.getAndLock(targetFileName).getAbsolutePath();
            } else {
                return mediaUri;
            }
        } catch (Exception e) {
            LogHandler.e(TAG, "downloadMedia", "Error while caching the ssp cache" + mediaUri, e);
            return null;
        }
        return null;
    }

    /**
     * Builds host + "_" + name-based UUID of the full URL + "_" + last path segment, then
     * replaces every character outside letters,
     * digits, dot and dash. A missing host appears as "null".
     */
    private static String sanitizeFilename(String url) {
        try {
            Uri uri = Uri.parse(url);
            String fileName = uri.getHost() + "_" + UUID.nameUUIDFromBytes(url.getBytes()) + "_"
                    + uri.getLastPathSegment();
            return fileName.replaceAll("[^a-zA-Z0-9.-]", "_");
        } catch (Exception e) {
            // If parsing or building the name fails, the raw URL is stripped with the same
            // character rule instead.
            LogHandler.e(TAG, "sanitizeFilename", "Failed to sanitize filename for URL: " + url, e);
            return url.replaceAll("[^a-zA-Z0-9.-]", "_");
        }
    }
}
