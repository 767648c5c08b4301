/*
 * Controls the display through a REST API on localhost port 8080. Each command posts JSON to an
 * endpoint with an access token added to the query string. casAccessToken runs first in every
 * command. It keeps the token and its expiry in two fields shared by all calls on the single
 * instance, and requests a new token from the oauth2/token endpoint only when none is held or the
 * expiry has passed. Screen off puts display 0 into standby, reboot posts an empty body, and the
 * image snapshot downloads straight into a file.
 */
package com.bravaro.dev.android.vendor;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;

import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.util.HTTPException;
import com.bravaro.dev.android.util.ZMIOUtil;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class IadeaCmdCtrl extends BaseCmdCtrl {
    private static final String RESTAPI_BASE_URL = "http://localhost:8080/v2/";
    private static final String TOKEN_API = "oauth2/token";
    private static final String DISPLAY_POWER_API = "hardware/display";
    private static final String REBOOT_API = "task/reboot";
    private static final String SNAPSHOT_API = "task/screenshot";
    /**
     * Token appended as access_token to every command URL; null means the next casAccessToken call
     * requests a new one.
     */
    private String accessToken;
    /**
     * Deadline in elapsed-realtime milliseconds after which the token is dropped; it starts at 0,
     * so the first command fetches a token.
     */
    private long expiresIn;
    static IadeaCmdCtrl getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
    private IadeaCmdCtrl() {}
    
    
    /**
     * Returns at once while a token is still valid. If the token request fails, or the response
     * has no access_token, it throws with accessToken left null, so the next command tries again.
     */
    private void casAccessToken() throws JSONException, HTTPException, URISyntaxException, IOException {
        // expiresIn is measured on the elapsed realtime clock, which keeps counting during deep
        // sleep.
        if (expiresIn < SystemClock.elapsedRealtime()) {
            accessToken = null;
        }
        if (accessToken != null) {
            return;
        }
        Uri uri = Uri.parse(RESTAPI_BASE_URL + TOKEN_API);
        JSONObject payload = new JSONObject();
        final String username ="admin";
        final String password="";
        final String grantType ="password";
        payload.put("grant_type", grantType);
        payload.put("username", username);
        payload.put("password", password);
        JSONObject responseJson = ZMIOUtil.postJson(uri, payload);
        accessToken = responseJson.getString("access_token");
        // For example, expires_in 3600 at elapsed realtime 1,000,000 ms gives expiresIn = 1,000,000 +
        // 3,600,000 − 60,000 = 4,540,000.
        long expiresInSec = responseJson.optLong("expires_in", TimeUnit.DAYS.toSeconds(1)); // assume one day
        // Minus a one minute offset
        expiresIn = SystemClock.elapsedRealtime() + (expiresInSec * 1000) - TimeUnit.MINUTES.toMillis(1);
    }
    
    @Override
    public void setScreenOFF(Context context, long nextOn)
            throws HTTPException, JSONException, URISyntaxException, IOException {
        casAccessToken();

        JSONObject payload = new JSONObject();

        final String power = "standby";
        final String id = "0";
        // The token goes into the query string, so casAccessToken must have run before this URI is
        // built.
        Uri uri = Uri.parse(RESTAPI_BASE_URL + DISPLAY_POWER_API + "?access_token=" + accessToken);

        payload.put("id", id);
        payload.put("power", power);
        // The response body is ignored and only a thrown exception marks failure; nextOn is not
        // used, so nothing schedules the display back on.
        ZMIOUtil.postJson(uri, payload);
    }
    
    @Override
    public void reboot(Context context) throws Exception {
        casAccessToken();
        JSONObject payload = new JSONObject();
        Uri uri = Uri.parse(RESTAPI_BASE_URL + REBOOT_API + "?access_token=" + accessToken);
        ZMIOUtil.postJson(uri, payload);
    }
    
    @Override
    public File takeImgSnap(final String prefix)
            throws HTTPException, JSONException, URISyntaxException, IOException {
        casAccessToken();
        Context context = ContextHolder.getInstance().getContext();
        // The snapshot is written to this app's external Downloads directory as prefix plus .png;
        // for example, prefix snap1 gives snap1.png there.
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File snapFile = new File(storageDir, prefix + ".png");
        ZMIOUtil.writeToFile(Uri.parse(RESTAPI_BASE_URL + SNAPSHOT_API + "?access_token=" + accessToken), snapFile);
        // A missing, non-regular or zero-length file after the download counts as failure and is
        // reported as IOException.
        if (!snapFile.exists() || !snapFile.isFile() || snapFile.length() <= 0) {
            throw new IOException("Unable to take image snapshot. Empty or no file at " + snapFile);
        }
        return snapFile;
    }
    
    @Override
    public File takeVideoSnap(final String prefix) {
        throw new ExceptionSuit.ZMRuntimeException("Not supported");
    }
    
    @Override
    public void clearPowerSchedule(Context context) {}
    
    @Override
    public boolean isRooted() {
        return false;
    }
    
    @Override
    public boolean supportsImgSnap() {
        return true;
    }
    
    @Override
    public boolean supportsVideoSnap() {
        return false;
    }
    
    @Override
    public boolean supportsPanelOff() {
        return true;
    }
    
    @Override
    public boolean supportsPowerSchedule() {
        return true;
    }
    
    @Override
    public boolean supportsReboot(){
        return true;
    }
    
    private static class InstanceHolder {
        private static final IadeaCmdCtrl INSTANCE = new IadeaCmdCtrl();
    }
}
