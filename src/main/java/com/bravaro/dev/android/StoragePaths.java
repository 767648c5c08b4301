package com.bravaro.dev.android;

import android.os.StatFs;
import android.util.Log;

import com.bravaro.dev.android.util.ZMUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Class to keep track of all the paths.
 */
public class StoragePaths {
    /**
     * Static registry of app directories. All getters return null until init has run.
     */
    private static final String TAG = StoragePaths.class.getSimpleName();

    /**
     * Path with prefix and postfix. Depends upon the device
     */
    private static String EXTERNAL_BASE_PATH;
    private static String INTERNAL_BASE_PATH;

    private static String MEDIA_INFO_PATH;

    /**
     * Folder to download logo assets and put them in
     */
    private static String LOGO_FOLDER;

    private static boolean initialized = false;


    private static String DNS_CACHE_FOLDER;

    /**
     * In some operations we don't want files to go to public media folder. This is the path
     * If the operation is too highly dependent on the Disk Read (eg compression etc) then we use
     * external disk location.
     */
    private static String EXTERNAL_TEMP;
    private static String LOG_PATH;
    private static String ARCHIVE_PATH;
    private static String RSS_LOGO_FOLDER;
    private static String CACHE_FOLDER;
    private static String VIDEO_IMAGE_CACHE;
    private static String MIG_FOLDER;
    private static String MEDIA_FOLDER;
    private static String RW_FEEDS_PATH;
    private static String TWITTER_PATH;
    private static String INSTAGRAM_PATH;
    private static String FB_PATH;
    private static String RSS_PATH;
    /*
     * Sets all paths from the given base dirs and creates the folders. Runs only once;
     * after the paths are set the flag initialized is set so that the code can check that
     * the client has initialised.
     */
    public static synchronized void init(final String externalDirPath, final String internalDirPath) {
        // Only the first call takes effect. Later calls with other paths are ignored.
        if (initialized) {
            return;
        }
        EXTERNAL_BASE_PATH = externalDirPath;
        INTERNAL_BASE_PATH = internalDirPath;
        // The first three paths are under internal storage. The rest are under external storage.
        MEDIA_INFO_PATH = concatAndCreate(internalDirPath, "media_info");
        LOGO_FOLDER = concatAndCreate(INTERNAL_BASE_PATH, "logo");
        DNS_CACHE_FOLDER = concatAndCreate(INTERNAL_BASE_PATH, "dns_cache");
        // The temp folder is emptied on every successful init, so its files never outlive the
        // process.
        EXTERNAL_TEMP = clearDir(concatAndCreate(EXTERNAL_BASE_PATH, "temp"));
        LOG_PATH = concatAndCreate(EXTERNAL_BASE_PATH, "logs");
        ARCHIVE_PATH = concatAndCreate(EXTERNAL_BASE_PATH, "archive");
        RSS_LOGO_FOLDER = concatAndCreate(EXTERNAL_BASE_PATH, "rss_logo");
        CACHE_FOLDER = concatAndCreate(EXTERNAL_BASE_PATH, "cache");
        VIDEO_IMAGE_CACHE = concatAndCreate(EXTERNAL_BASE_PATH, "video_img_cache");
        MIG_FOLDER = concatAndCreate(EXTERNAL_BASE_PATH, "media", "temp");
        MEDIA_FOLDER = concatAndCreate(EXTERNAL_BASE_PATH, "media", "present");
        // RW_FEEDS_PATH must be set before the four feed folders below, which are created inside
        // it.
        RW_FEEDS_PATH = concatAndCreate(EXTERNAL_BASE_PATH, "rw_feeds");
        TWITTER_PATH = concatAndCreate(RW_FEEDS_PATH, "twitter");
        INSTAGRAM_PATH = concatAndCreate(RW_FEEDS_PATH, "instagram");
        FB_PATH = concatAndCreate(RW_FEEDS_PATH, "facebook");
        RSS_PATH = concatAndCreate(RW_FEEDS_PATH, "rss");
        //Separate call to create DP dirs under these dir
        concatAndCreate(FB_PATH, "handle_img");
        concatAndCreate(TWITTER_PATH, "handle_img");
        concatAndCreate(INSTAGRAM_PATH, "handle_img");
        concatAndCreate(RSS_PATH, "handle_img");
        // The flag is set last, so a failed run leaves init able to run again.
        initialized = true;
    }

    /**
     * @return true if the init method of the class has been called before
     */
    public static boolean getInitialized() {
        return initialized;
    }

    public static String mediaInfoPath() {
        return MEDIA_INFO_PATH;
    }

    public static String logoFolder() {
        return LOGO_FOLDER;
    }

    /**
     * @return Folder where we can dump files during media processing operations.
     */
    public static String externalTemp() {
        return EXTERNAL_TEMP;
    }

    public static String logPath() {
        return LOG_PATH;
    }

    public static String archivePath() {
        return ARCHIVE_PATH;
    }

    public static String rssLogoFolder() {
        return RSS_LOGO_FOLDER;
    }

    public static String cacheFolder() {
        return CACHE_FOLDER;
    }

    public static String videoImageCache() {
        return VIDEO_IMAGE_CACHE;
    }

    public static String migFolder() {
        return MIG_FOLDER;
    }

    public static String mediaFolder() {
        return MEDIA_FOLDER;
    }

    public static String rwFeedsPath() {
        return RW_FEEDS_PATH;
    }

    public static String externalTwitterPath() {
        return TWITTER_PATH;
    }

    public static String externalInstagramPath() {
        return INSTAGRAM_PATH;
    }

    public static String externalFbPath() {
        return FB_PATH;
    }

    public static String externalRssPath() {
        return RSS_PATH;
    }

    public static String dnsCacheFolder() {
        return DNS_CACHE_FOLDER;
    }

    /**
     * Joins the segments in order and ensures the directory exists. Example: base plus "media",
     * "present" gives base/media/present.
     */
    private static String concatAndCreate(String base, String... paths) {
        String mergedPath = base;
        for (String path : paths) {
            mergedPath = FilenameUtils.concat(mergedPath, path);
        }
        try {
            // forceMkdir creates missing parents and fails if a file already occupies the path.
            FileUtils.forceMkdir(new File(mergedPath));
        } catch (IOException e) {
            Log.e(TAG, "Unable to create dir. Trying owner change " + mergedPath, e);
            // On the first failure the data dir owner is changed and the mkdir retried once.
            ZMUtil.changeDataDirOwner();
            try {
                FileUtils.forceMkdir(new File(mergedPath));
            } catch (IOException e1) {
                Log.e(TAG, "Unable to rectify error " + mergedPath, e1);
                // Terminates the process with status 101, because the app cannot run without this
                // directory.
                System.exit(101);
            }
        }
        return mergedPath;
    }

    static String clearDir(String temp) {
        try {
            File dir = new File(temp);
            // Deletes the contents but keeps the directory. A failure is only logged and the path
            // is still returned.
            FileUtils.cleanDirectory(dir);
        } catch (IOException e) {
            Log.e(TAG, "Unable to clear dir " + temp, e);
        }
        return temp;
    }

    public static StatFs getExternalStats() {
        // Reports free and total space for the external base set by init.
        return new StatFs(EXTERNAL_BASE_PATH);
    }

}
