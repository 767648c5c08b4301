/*
 * Checks the server for a newer app build and downloads its APK into a folder under app-specific
 * external storage. With no stored token, public endpoints are used; otherwise the token-based
 * ones are. getNextAvailableVersion returns a version only if it is newer than the running one.
 * downloadBuild empties the folder, streams the APK into a .part file and renames it to the final
 * name. It then compares the file's MD5 with the server's checksum and throws on mismatch. In both
 * methods, the server's "already latest" error becomes null.
 */
package com.bravaro.dev.android.util;

import android.content.Context;
import android.net.Uri;

import com.bravaro.dev.android.BuildConfig;
import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.HTTPJsonException;
import com.bravaro.dev.android.Preference;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BuildDownloadHandler {

    /**
     * Value the server sends in "zm-err" when the running build is already the latest.
     */
    private static final int IN_LATEST_BUILD = 618;

    private static final String BUILD_FOLDER = "signage_build";
    private static final String BUILD_TEMP_NAME = "signageplayer.app" ;
    /**
     * The name embeds the running version; for example, version 2.1.0 gives
     * signageplayer.app_from2.1.0.apk, and the .part name adds ".part".
     */
    private static final String BUILD_FILE_NAME = BUILD_TEMP_NAME + "_from" + BuildConfig.VERSION_NAME + ".apk" ;
    private static final String BUILD_PART_FILE_NAME = BUILD_FILE_NAME + ".part" ;

    private File getBuildDataDir() {
        Context context = ContextHolder.getInstance().getContext() ;
        File file = new File(context.getExternalFilesDir(null), BUILD_FOLDER) ;
        // mkdir creates only the last level, and a failure to create it throws rather than
        // returning a missing folder.
        if(!file.exists() && !file.mkdir()) {
            throw new ExceptionSuit.ZMRuntimeException("Unable to create " + file);
        }
        return file ;
    }

    private File getBuildFile() {
        return new File(getBuildDataDir(), BUILD_FILE_NAME);
    }

    private File getPartBuildFile() {
        return new File(getBuildDataDir(), BUILD_PART_FILE_NAME);
    }

    private final ZMIOUtil.UploadProgress pHandler ;

    public BuildDownloadHandler(ZMIOUtil.UploadProgress progress) {
        this.pHandler = progress ;
    }

    /**
     * Deletes everything in the folder, including earlier APKs and partial downloads.
     */
    private void cleanupOldDownloadBuild() throws IOException {
        FileUtils.cleanDirectory(getBuildDataDir());
    }

    public static String resolveNextVersion(String availableVersion, String currentVersion ) {
        int res = ZMUtil.versionCompare(availableVersion, currentVersion);
        // A compare result of 0 or below gives null; only a positive result returns
        // availableVersion.
        if(res < 1){
            return null ;
        }
        return availableVersion ;
    }

    public static String getNextAvailableVersion() throws JSONException, HTTPException, IOException {
        try {
            JSONObject avObject ;
            // An empty token selects the public endpoint; any other token uses the authenticated
            // one.
            if(Preference.getInstance().getToken().isEmpty()){
                avObject = ZMIOUtil.getJson(RestURL.publicAgentBuildVersion());
            } else {
                avObject= ZMIOUtil.getJson(RestURL.hasNewBuild());
            }
            String nextVersion = avObject.getString("version");
            return resolveNextVersion(nextVersion, BuildConfig.VERSION_NAME);
        } catch (HTTPJsonException e ) {
            JSONObject err = e.getErrJson() ;
            // Only the "already latest" code is turned into null; every other HTTP JSON error is
            // rethrown.
            if(err.has("zm-err") && err.getInt("zm-err") == IN_LATEST_BUILD){
                return null ;
            }
            throw e ;
        }
    }

    public File downloadBuild() throws HTTPException, JSONException, IOException, URISyntaxException {
        // Emptying the folder first leaves at most one downloaded build in it.
        cleanupOldDownloadBuild();
        File partBuild = getPartBuildFile();
        String checkSum, actualCheckSum ;
        boolean isPublicSetup = Preference.getInstance().getToken().isEmpty() ;

        Uri downloadPath ;
        if(isPublicSetup) {
            downloadPath = RestURL.publicAgentBuildPath() ;
        }else {
            downloadPath = RestURL.getDownloadUri() ;
        }
        try {
            // Writing to the .part file means an interrupted download never leaves a file under
            // the final name.
            ZMIOUtil.writeToFile(downloadPath, partBuild, pHandler, null);
        } catch (HTTPJsonException e) {
            JSONObject err = e.getErrJson() ;
            if(err.has("zm-err") && err.getInt("zm-err") == IN_LATEST_BUILD){
                return null ;
            }
            throw e ;
        }
        File buildFile = getBuildFile();
        // The rename happens before the checksum check, so a mismatched file stays in the folder
        // until the next cleanup.
        FileUtils.moveFile(partBuild, buildFile);

        if(isPublicSetup) {
            // The public path reads "chksum" from the version JSON, while the token path asks for
            // the checksum by the running version name.
            checkSum = ZMIOUtil.getJson(RestURL.publicAgentBuildVersion()).getString("chksum");
        }else {
            checkSum = ZMIOUtil.getString(RestURL.getChecksumUri(BuildConfig.VERSION_NAME));
        }
        actualCheckSum = HashUtil.calculateMD5(buildFile);

        // The strings must match exactly, including letter case, with the value calculateMD5
        // returns.
        if(!checkSum.equals(actualCheckSum)) {
            throw new ExceptionSuit.ZMRuntimeException("Checksum error. Expected : " + checkSum + " got : " + actualCheckSum);
        }
        return buildFile ;
    }
}
