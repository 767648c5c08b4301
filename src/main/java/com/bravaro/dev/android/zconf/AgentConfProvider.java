/*
 * Serves one read-only row of agent configuration (usn, auth token, build version, pending build,
 * last build check time) to the installer app or to this app's own package. Each query first makes
 * sure the shared context holder has a context and, when there was none or no activity is alive
 * and a restart is allowed, starts or restarts the app, recording which kind of caller caused it.
 * Inserts, updates and deletes change nothing.
 */
package com.bravaro.dev.android.zconf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.bravaro.dev.android.AgentPref;
import com.bravaro.dev.android.AgentProfile;
import com.bravaro.dev.android.BuildConfig;
import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.DomainEvent;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.Preference;
import com.bravaro.dev.android.ZMActivity;
import com.bravaro.dev.android.util.ZMUtil;

public class AgentConfProvider extends ContentProvider {
    private static final String TAG = AgentConfProvider.class.getName();
    /**
     * Package of the build configuration class; callers from it are accepted besides the
     * installer.
     */
    private static final String CURRENT_PAC = BuildConfig.class.getPackage().getName();
    /**
     * The authority is the provider's fully qualified class name, so content URIs must use it as
     * their authority.
     */
    private static final String AUTHORITY = AgentConfProvider.class.getCanonicalName();
    private static final String APP_PACKAGE = "com.bravaro.dev.android";

    private static final UriMatcher uriMatcher;
    private static final int SINGLE_AGENTCONF = 1;

    private static final String SINGLE_RECORD_MIME_TYPE =
            "vnd.android.cursor.item/vnd."
                    + APP_PACKAGE
                    + ".agentconf";

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // With or without a numeric id, both paths map to the same single record; the id is never
        // read.
        uriMatcher.addURI(AUTHORITY, "agentconf", SINGLE_AGENTCONF);
        uriMatcher.addURI(AUTHORITY, "agentconf/#", SINGLE_AGENTCONF);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case SINGLE_AGENTCONF:
                return SINGLE_RECORD_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Context context = getContext();
        if (context == null)
            return null;
        String caller = getCallingPackage();

        // Any caller other than the installer package or CURRENT_PAC, including a null one, gets a
        // RuntimeException before any data is read.
        if (caller == null || !caller.equals("com.bravaro.dev.installer.android") && !caller.equals(CURRENT_PAC)) {
            throw new RuntimeException("Not allowed");
        }

        Cursor c;
        switch (uriMatcher.match(uri)) {
            case SINGLE_AGENTCONF:
                try {
                    c = getAgentConfCursor(context, selection);
                    c.setNotificationUri(context.getContentResolver(), uri);
                } catch (Throwable t) {
                    throw new IllegalStateException("Unknown exception while processing", t);
                }
                return c;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * The qs value is only written to the log.
     */
    private void casActivity(Context c, Context old, String caller, String qs) {
        boolean noLiveActivity = ZMActivity.noLiveActivity();

        // Stores the provider's context only when the holder has none yet.
        if (old == null)
            ContextHolder.getInstance().setContext(c);

        boolean canAppRestart = ZMUtil.canAppRestart(noLiveActivity);
        Log.e(TAG, "casActivity PKG : " + caller + " old " + old + " logInit " + LogHandler.isInit() + " caller " + qs
                + " canRestart " + canAppRestart + " hasLiveActivity " + !noLiveActivity
        );
        // Starting happens only when the holder had no context or no activity is alive, and ZMUtil
        // allows a restart; the installer is further gated by the agent profile.
        if ((old == null || noLiveActivity) && canAppRestart) {
            boolean isInstaller = caller != null && caller.equals("com.bravaro.dev.installer.android");
            if (isInstaller && !AgentProfile.getInstance().canInstallerStartAgent())
                return;
            String msg = "Missing context/no live activity, so starting MainActivity with c "
                    + c + " old c " + old + " hasLiveActivity " + !noLiveActivity + " PID " + android.os.Process.myPid();

            Log.e(TAG, msg);
            // A null caller gives D_APP_START_UNKNOWN, the installer gives D_APP_START_INSTALLER,
            // and any other allowed caller gives D_APP_START_WATCHDOG.
            DomainEvent caserr = caller == null ? DomainEvent.D_APP_START_UNKNOWN :
                    (isInstaller ? DomainEvent.D_APP_START_INSTALLER : DomainEvent.D_APP_START_WATCHDOG);
            // A full restart is used only when a context already existed and logging was
            // initialised; otherwise the app is started fresh.
            if (old != null && LogHandler.isInit())
                ZMUtil.restartApp(c, caserr, msg);
            else
                ZMUtil.startApp(c, caserr, msg);
        }
    }

    private MatrixCursor getAgentConfCursor(Context c, String qs) {
        Context old = ContextHolder.getInstance().getContext();
        String caller = getCallingPackage();
        casActivity(c, old, caller, qs);
        String[] columnNames
                = {
                "_id", "usn", "authkey", "buildversion", "hasNewBuild",
                "lastAgentBuildCheck"
        };

        MatrixCursor cursor = new MatrixCursor(columnNames);

        String authkey = Preference.getInstance().getToken();
        String usn = Preference.getInstance().getUSN();
        String hasNewBuild = AgentPref.getInstance().getNextAgentBuild();
        long lastAgentBuildCheck = AgentPref.getInstance().getLastAgentBuildCheck();

        // Each installer query records an installer beep in the agent preferences.
        if (caller != null && caller.equals("com.bravaro.dev.installer.android")) {
            AgentPref.getInstance().setLastInstallerBeep();
        }

        // The _id column is always 1, the SINGLE_AGENTCONF value, whatever id the URI carries.
        cursor.addRow(new Object[]{
                SINGLE_AGENTCONF, usn, authkey, BuildConfig.VERSION_NAME,
                hasNewBuild, lastAgentBuildCheck
        });
        return cursor;
    }

    /**
     * Writes are not supported: delete and update report 0 rows and insert returns null.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
