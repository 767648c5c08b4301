/*
 * Chooses and remembers a base directory for app data on external storage, with a folder under
 * internal storage as the last resort. getExternalBase returns the path stored in Preference.
 * Unless the agent profile reports consistent storage, it first checks that the stored folder
 * exists and is writable, and otherwise resets via ZMUtil.resetMMjson and chooses again. Choosing
 * asks getStorageList for the primary storage plus extra vfat/fuse mounts, each probed by writing
 * a random token to a check file. It takes getLargest's pick, creates "deezbox" there and saves
 * that path back to Preference.
 */
package com.bravaro.dev.android.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.bravaro.dev.android.AgentProfile;
import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.Preference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class StorageUtil {

    private static final String APPLICATION_ID = "com.bravaro.dev.android";

    /**
     * Doesn't need rights to be read/written
     */
    private static final String STORAGE_PATH_PARTIAL = "Android/data/" + APPLICATION_ID + "/files";

    /**
     * The name of the file to be created or overwritten/re-read to prove mount check
     */
    private static final String MOUNT_CHK_FILE_NAME = "mnt_chk";

    /**
     * For stack trace differentiation
     */
    private static final String TAG = StorageUtil.class.getName();

    /**
     * The app's private files directory, used only when no external folder can be created.
     */
    public static String getInternalBase(Context context) {
        return context.getFilesDir().getPath();
    }

    /**
     * Sends each error both to the Android log and to LogHandler.
     */
    private static void loge(String method, String message, Throwable e) {
        Log.e(TAG, message, e);
        LogHandler.e(TAG, method, message, e);
    }

    public static String getExternalBase(Context context) throws ExceptionSuit.NoStorageException {
        String str = Preference.getInstance().getExternalBase();
        // A null stored path means no base has been chosen yet.
        if (str == null) {
            return findAndSetExternalBase(context);
        } else if (!AgentProfile.getInstance().consistentStorage()) {
            File fe = new File(str);
            if (!fe.exists()) {
                loge("getExternalBase", "Missing external folder " + str, new Exception());
                // The reset runs before a new base is chosen.
                ZMUtil.resetMMjson();

                return findAndSetExternalBase(context);
            } else if (!fe.canWrite()) {
                loge("getExternalBase", "Missing write permission for external folder " + str,
                        new Exception());
                ZMUtil.resetMMjson();
                return findAndSetExternalBase(context);
            }
        }
        return str;
    }

    /**
     * Saving the choice makes later getExternalBase calls take the stored path directly.
     */
    private static String findAndSetExternalBase(Context context)
            throws ExceptionSuit.NoStorageException {
        String ext = createExternalDirectory(context);
        Preference.getInstance().setExternalBase(ext);
        return ext;
    }

    private static String createExternalInInternal(Context context) {
        File fe = null;
        try {
            fe = new File(getInternalBase(context), "deezbox");
            FileUtils.forceMkdir(fe);
        } catch (IOException e) {
            loge("createExternalInInternal", "Unable to create " + fe, e);
            // The process ends with status 100 here, so the return below is reached only when the
            // folder exists.
            System.exit(100);
        }
        return fe.getPath();
    }

    private static String createExternalDirectory(Context context)
            throws ExceptionSuit.NoStorageException {
        List<StorageInfo> lst = getStorageList(context);
        if (lst.isEmpty()) {
            // This is thrown on to getExternalBase's caller.
            throw new ExceptionSuit.NoStorageException("Unable to find any storage");
        }

        // StorageInfo paths already end in the app's "Android/data/.../files" part, so the base
        // becomes that folder plus "deezbox".
        String str = FilenameUtils.concat(getLargest(lst).path, "deezbox");
        try {
            FileUtils.forceMkdir(new File(str));
        } catch (IOException e) {
            loge("createExternalDirectory", "!!! Critical !!! Unable to create external base " + str, e);
            // On failure the base falls back to a folder inside internal storage.
            return createExternalInInternal(context);
        }
        return str;
    }

    /**
     * Starts from the first entry and lets only writable, non-removable entries with more free
     * space replace it. getStorageList marks every entry from /proc/mounts as removable, so with
     * its list the first entry is returned.
     */
    private static StorageInfo getLargest(List<StorageInfo> lst) {
        StorageInfo info = lst.get(0);
        for (StorageInfo inf : lst) {
            if (!inf.readonly && !inf.removable) {
                if (inf.freeSpace > info.freeSpace) {
                    info = inf;
                }
            }
        }
        return info;
    }

    /**
     * Return the list of all available storage locations on the device with extra
     * metadata.
     *
     * @return List of storage locations.
     */
    public static List<StorageInfo> getStorageList(Context context) {

        // Each call draws one token. isWritable writes it into a mount's check file, and isAlias
        // reads it back to spot a mount point that reaches storage already probed in this call.
        Random r = new Random();
        int rand = r.nextInt(Integer.MAX_VALUE);

        List<StorageInfo> list = new ArrayList<StorageInfo>();
        // The result is discarded; the call is kept so the platform creates the app-specific
        // directories.
        context.getExternalFilesDirs(null);

        String defPath = Environment.getExternalStorageDirectory().getPath();
        boolean defPathRemovable = Environment.isExternalStorageRemovable();
        String defPathState = Environment.getExternalStorageState();
        boolean defPathAvailable = defPathState.equals(Environment.MEDIA_MOUNTED)
                || defPathState.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Removable storages are numbered from 1. A removable primary takes 1 and mounts start at
        // 2, while a non-removable primary gets -1.
        int num = 1;

        // Primary storage goes first
        HashSet<String> foundPaths = new HashSet<String>();
        if (defPathAvailable) {
            // This probe also leaves the token in the primary's check file, so a mount that
            // reaches the same storage is later caught by isAlias.
            boolean writable = isWritable(rand, defPath);
            foundPaths.add(defPath);

            int number = -1;
            if (defPathRemovable) {
                number = 1;
                num = 2;
            }
            // Index 0 keeps primary storage first, which is where getLargest starts.
            list.add(0, new StorageInfo(defPath, !writable
                    , defPathRemovable, number, new StatFs(defPath)));
        }

        // Traverse the mounts listed in /proc/mounts and add ones not found yet
        BufferedReader bufReader = null;
        try {
            bufReader = new BufferedReader(new FileReader("/proc/mounts"));
            Log.d(TAG, "/proc/mounts");
            String line;
            while ((line = bufReader.readLine()) != null) {
                Log.d(TAG, line);
                // A mounts line reads device, mount point, file system type and options, separated
                // by spaces; only the first three tokens are consumed.
                if (line.contains("vfat") || line.contains("fuse")) {
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    // device
                    tokens.nextToken();
                    String mountPoint = tokens.nextToken();
                    // This skips the primary path and any mount point already seen.
                    if (foundPaths.contains(mountPoint)) {
                        continue;
                    }
                    // file system type
                    tokens.nextToken();
                    // Only lines from vold block devices or /dev/fuse are kept, and secure, asec,
                    // obb, device-mapper and tmpfs entries are dropped.
                    if (!(line.contains("/dev/block/vold") || line.contains("/dev/fuse")) ||
                            line.contains("/mnt/secure") || line.contains("/mnt/asec") ||
                            line.contains("/mnt/obb") || line.contains("/dev/mapper") || line.contains("tmpfs")) {
                        continue;
                    }
                    // The mount point is recorded before the readability test, so a repeated line
                    // for an unreadable mount is skipped as well.
                    foundPaths.add(mountPoint);

                    StatFs readableInfo = isReadable(mountPoint);
                    if (readableInfo != null) {
                        // isAlias must run before isWritable for this mount, since isWritable
                        // writes the same token and would make the mount match its own file.
                        if (isAlias(rand, mountPoint)) {
                            continue;
                        }
                        boolean writable = isWritable(rand, mountPoint);
                        list.add(new StorageInfo(mountPoint, !writable, true, num++, readableInfo));
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return list;
    }

    /**
     * A handy metadata container. A class that holds some extra information about
     * a storage location such as free space available and if the location is writable.
     */
    static public class StorageInfo {
        public final String path;
        public final boolean readonly;
        public final boolean removable;
        public final int number;
        public final long freeSpace;

        StorageInfo(String path, boolean readonly,
                    boolean removable, int number, StatFs readableInfo) {
            // This avoids appending the app-specific part twice when the caller's path already
            // ends in it.
            if (path.endsWith(STORAGE_PATH_PARTIAL)) {
                this.path = path;
            } else {
                this.path = FilenameUtils.concat(path, STORAGE_PATH_PARTIAL);
            }
            this.readonly = readonly;
            this.removable = removable;
            this.number = number;
            // Free space in bytes is block size times available blocks: for example, 4096 ×
            // 1,000,000 gives 4,096,000,000.
            freeSpace = readableInfo.getBlockSizeLong() * readableInfo.getAvailableBlocksLong();
        }

        @Override
        public String toString() {
            return "StorageInfo{" +
                    "path='" + path + '\'' +
                    ", readonly=" + readonly +
                    ", removable=" + removable +
                    ", number=" + number +
                    ", freeSpace=" + freeSpace +
                    '}';
        }
    }

    /**
     * Returns null when StatFs throws for the path; getStorageList treats null as unreadable.
     */
    private static StatFs isReadable(String path) {
        StatFs stats = null;
        try {
            stats = new StatFs(path);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
        return stats;
    }

    /**
     * Returns true only when the check file exists and its trimmed text equals this call's token.
     * A missing file or a read error counts as no alias.
     */
    private static boolean isAlias(int rand, String mountPath) {
        String test = FilenameUtils.concat(mountPath, STORAGE_PATH_PARTIAL);
        test = FilenameUtils.concat(test, MOUNT_CHK_FILE_NAME);
        File file = new File(test);
        if (!file.exists()) {
            return false;
        } else {
            try {
                return IOUtils.toString(new FileInputStream(file)).trim()
                        .equals(Integer.toString(rand));
            } catch (IOException e) {
                // swallow
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Creates the app-specific folder if needed, then overwrites the check file with the token. A
     * failure to create the folder, open the file or write to it returns false.
     */
    private static boolean isWritable(int rand, String mountPath) {
        String test = FilenameUtils.concat(mountPath, STORAGE_PATH_PARTIAL);
        boolean result = false;
        try {
            if (!new File(test).exists()) {
                FileUtils.forceMkdir(new File(test));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        test = FilenameUtils.concat(test, MOUNT_CHK_FILE_NAME);
        File file = new File(test);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // this point is only reached if writable
            result = true;
            IOUtils.write(Integer.toString(rand), fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }


        return result;
    }

}
