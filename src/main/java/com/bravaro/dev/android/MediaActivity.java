/*
 * Runs the media playback screen. On resume it starts the watchdog, schedules reboot and app
 * update, and registers itself with the MediaRPCImpl singleton; once any previous MediaHandler has
 * finished tearing down, it shows the logo, builds a MediaHandler and power schedule, and starts
 * playback. Other threads change display settings through MediaRPCImpl, which posts each request
 * to the main looper, applies it to the current activity and blocks the caller until the resulting
 * promise settles, handing back any failure. clearResource tears playback down and leaves the
 * destroy promise in a static field, so the next resume waits for it. MemoryBoss, a shared memory
 * callback, schedules a process kill 15 seconds after the app goes to the background and cancels
 * it when the activity returns.
 */
package com.bravaro.dev.android;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.schedule.MediaAgentFactory;
import com.bravaro.dev.android.service.ServiceManager;
import com.bravaro.dev.android.util.ActivityHolder;
import com.bravaro.dev.android.util.AppUpdateRebootManager;
import com.bravaro.dev.android.util.ImageUtil;
import com.bravaro.dev.android.util.MediaRPC;
import com.bravaro.dev.android.util.PooledExecutors;
import com.bravaro.dev.android.util.PowerScheduleHandler;
import com.bravaro.dev.android.util.ScreenState;
import com.bravaro.dev.android.util.TransitionType;
import com.bravaro.dev.android.util.ZMDeferredObject;
import com.bravaro.dev.android.util.ZMUtil;
import com.bravaro.dev.android.vendor.CmdCtrlFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaActivity extends ZMActivity implements LogoManager {

    private static final String TAG = MediaActivity.class.getName();
    /**
     * True once _onResume has run init, so later resumes skip re-initialising; only clearResource
     * sets it back to false.
     */
    private boolean started = false;
    private MediaHandler mHandler;
    private ImageView logoView;
    /**
     * Uptime at creation, used only to log how long the activity ran when clearResource is called.
     */
    private long startTime;
    /**
     * Static so it outlives this instance: it holds the destroy promise of the last torn-down
     * MediaHandler, and the next onResume waits on it before building a new handler.
     */
    private static Promise<Void, Throwable, Void> oldPromise;
    private Handler handler;
    /**
     * Obtained in onStart and registered as a component callback; unregistered in clearResource.
     */
    private MemoryBoss memoryBoss;

    // Forces a GC and reschedules itself every 40 seconds
    private final Runnable gc = new Runnable() {
        @Override
        public void run() {
            ZMUtil.forceGC();
            handler.postDelayed(this, TimeUnit.SECONDS.toMillis(40L));
        }
    };

    @Override
    protected void onCreateSafe(Bundle savedInstanceState) {

        // The stored orientation preference is applied before the layout is set.
        CmdCtrlFactory.getCmdCtrl().setOrientation(this, AgentPref.getInstance().getOrientation());
        startTime = SystemClock.uptimeMillis();
        setContentView(R.layout.activity_media);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogHandler.i(TAG, "onSaveInstanceState", "Called with " + outState + " this " + this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        LogHandler.i(TAG, "onSaveInstanceState", "Called with " + savedInstanceState + " this " + this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 143 is forwarded to AppUpdateRebootManager; every other result stops
        // at the superclass.
        if (requestCode == 143) {
            AppUpdateRebootManager.getInstance().onActivityResult(resultCode);
        }
    }

    private void startWatchDog() {
        ZMUtil.startWatchDog(getApplicationContext(),
                (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE));
    }

    private void scheduleRestartAndAutoUpdate() {
        // The manager is given the RPC singleton, which reaches whichever MediaActivity is
        // currently registered through its weak reference.
        AppUpdateRebootManager.getInstance().setActivityHolder(MediaRPCImpl.INSTANCE);
        AppUpdateRebootManager.getInstance().shcRebootAndAppUpdate();
    }

    /**
     * The logo is shown first, then the MediaHandler is built, and the power schedule is started
     * last with the same display.
     */
    private void init(Display display) throws JSONException, IOException {

        showLogo();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHandler = createMediaHandler(inflater);
        LogHandler.i(TAG, "init", "Created MediaHandler " + mHandler + " for display " + display);
        initPowerSch(display);
    }

    private void initPowerSch(Display display) {
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        PowerScheduleHandler.getInstance().init(display, pm);
    }

    /**
     * The interrupter must exist before the media agent is created, but it can only be bound to
     * the handler after the handler is constructed with that agent, hence the two-step wiring.
     */
    private MediaHandler createMediaHandler(LayoutInflater inflater) throws IOException, JSONException {
        PlayerInterrupterImpl playerInterrupter = new PlayerInterrupterImpl();
        MediaHandler mHandler = new MediaHandler(this, findViewById(R.id.flipper),
                MediaAgentFactory.createMediaAgent(playerInterrupter),
                inflater, this, findViewById(R.id.tickerFrame));
        playerInterrupter.setMediaHandler(mHandler);
        return mHandler;
    }

    MediaHandler getMediaHandler() {
        return mHandler;
    }

    @Override
    public void removeLogo() {
        // The null check makes repeated calls harmless, e.g. showLogo removing an already absent
        // logo.
        if (logoView == null) {
            return;
        }
        logoView.setImageBitmap(null); // free some memory
        ((FrameLayout) findViewById(R.id.mainMediaView)).removeView(logoView);
        logoView = null;
    }

    private FrameLayout.LayoutParams computeLayoutParams(Display.LogoPosition lp, int w, int h, boolean dualLogo) {
        // A dual logo always uses a left-side position, so only the BOTTOM_LEFT and TOP_LEFT cases
        // ever see dualLogo as true.
        if (dualLogo) {
            if (lp == Display.LogoPosition.TOP_RIGHT) {
                lp = Display.LogoPosition.TOP_LEFT;
            }
            if (lp == Display.LogoPosition.BOTTOM_RIGHT) {
                lp = Display.LogoPosition.BOTTOM_LEFT;
            }
        }
        final FrameLayout.LayoutParams lpms;

        // A dual logo spans the parent's width with wrapped height; w and h apply only to a single
        // logo.
        if (dualLogo) {
            lpms = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            lpms = new FrameLayout.LayoutParams(w, h);
        }
        switch (lp) {
            // For a dual logo this gives 70 px margins on both sides and 40 px at the bottom.
            case BOTTOM_LEFT -> {
                lpms.bottomMargin = 40;
                lpms.leftMargin = 70;
                if (dualLogo) {
                    lpms.rightMargin = 70;
                }
                lpms.gravity = Gravity.BOTTOM | Gravity.START;
            }
            case BOTTOM_RIGHT -> {
                lpms.bottomMargin = 40;
                lpms.rightMargin = 70;
                lpms.gravity = Gravity.BOTTOM | Gravity.END;
            }
            case TOP_RIGHT -> {
                lpms.topMargin = 40;
                lpms.rightMargin = 70;
                lpms.gravity = Gravity.TOP | Gravity.END;
            }
            case TOP_LEFT -> {
                // Example: TOP_RIGHT with dualLogo becomes TOP_LEFT with all margins 0 and gravity
                // top-start, while a single TOP_LEFT logo gets a 40 px top and 70 px left margin.
                lpms.topMargin = dualLogo ? 0 : 40;
                lpms.leftMargin = dualLogo ? 0 : 70;
                if (dualLogo) {
                    lpms.rightMargin = 0;
                }
                lpms.gravity = Gravity.TOP | Gravity.START;
            }
            // Any other position leaves zero margins and the default gravity.
            default -> {
            }
        }
        return lpms;
    }

    /**
     * Replaces any existing logo view, so at most one logo image is attached to mainMediaView at a
     * time.
     */
    private void addLogoImgView(Display.LogoPosition lp, boolean dualLogo, int logoSize) {
        if (logoView != null) {
            removeLogo();
        }
        FrameLayout mainMediaViewLayout = findViewById(R.id.mainMediaView);
        ImageView logoImgView = new ImageView(getApplicationContext());
        logoImgView.setScaleType(dualLogo ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
        // For a dual logo the width passed is the screen width minus 140, e.g. 1920 becomes 1780,
        // the same as the 70 px margins on each side; a single logo is a logoSize square.
        logoImgView.setLayoutParams(computeLayoutParams(lp, dualLogo ? Resources.getSystem().getDisplayMetrics().widthPixels - 140 : logoSize, logoSize, dualLogo));
        logoImgView.setId(View.generateViewId());
        logoView = logoImgView;
        mainMediaViewLayout.addView(logoImgView);
    }

    @Override
    public void showLogo() {

        Display display = Display.getDisplay();

        // With no logo id set, any shown logo is removed instead.
        if (display.getLogoId() == null) {
            removeLogo();
            return;
        }

        try {
            boolean dl = display.getDualLogo();
            addLogoImgView(display.getLp(), dl, display.getLogoSize());

            // The view has just been added and not yet laid out, so it usually reports 0 and the
            // 200 px fallback is used as the decode size.
            int w = logoView.getWidth() == 0 ? 200 : logoView.getWidth();
            int h = logoView.getHeight() == 0 ? 200 : logoView.getHeight();
            final int width = dl ? Math.min(logoView.getLayoutParams().width, Resources.getSystem().getDisplayMetrics().widthPixels) : w;
            final int height = h;

            File logoFile = ZMUtil.getLogoFile(display.getLogoId());
            Bitmap logoBitMap = ImageUtil.getResizedImage(logoFile, width, height);
            logoView.setImageBitmap(logoBitMap);

        } catch (Exception e) {
            LogHandler.e(TAG, "showLogo", "Exception while trying to blit logo", e);
        }
    }

    private void startMediaHandler() {
        mHandler.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean isScreenOff = !isScreenOn();
        LogHandler.i(TAG, "onResume", "activity came to resume. ScreenLockConf:" + hasScreenLockConfig() + " inScreenLock:" + isInScreenLock() + " ScreenOff:" + isScreenOff + " Started " + started + " " + this);

        // These steps run on every resume, even when the screen is off, so the RPC singleton
        // always points at the latest resumed activity.
        startWatchDog();
        scheduleRestartAndAutoUpdate();
        MediaRPCImpl.INSTANCE.setMediaActivity(this);
        ServiceManager.getInstance().startService(MediaRPCImpl.INSTANCE);
        ScreenState.getInstance().setScreenOff(isScreenOff);

        // With the screen off, the method returns before the kill is cancelled and before init, so
        // started stays false.
        if (isScreenOff) {
            LogHandler.e(TAG, "onResume", "Screen is in Off state. Not starting MediaHandler");
            return;
        }
        memoryBoss.cameToForeground(this);
        // Already started means the handler from an earlier resume is still running because
        // clearResource has not run since.
        if (started) {
            return;
        }
        // Playback is rebuilt only after the previous handler's destroy promise settles; success
        // and failure both continue to _onResume.
        if (oldPromise != null) {
            LogHandler.i(TAG, "onResume", "Having old promise " + oldPromise);
            // A local copy is needed because the static field is cleared below, possibly before
            // the callbacks run.
            final var oldP = oldPromise;
            oldP.then((DoneCallback<Void>) result -> {
                LogHandler.i(TAG, "onResume", "Resolved old promise " + oldP);
                _onResume();
            }).fail(e -> {
                LogHandler.e(TAG, "onResume", "Exception while clearing previous MediaHandler promise " + oldP, e);
                _onResume();
            });
        } else {
            _onResume();
        }
        // Cleared so a later resume does not wait again on the same promise.
        oldPromise = null;
    }

    /**
     * The old promise can settle after the activity was paused, stopped or destroyed, so the state
     * is checked before building anything.
     */
    private void _onResume() {
        LogHandler.i(TAG, "_onResume", "MediaActivity " + this);
        if (this.getState() == State.STOP || this.getState() == State.PAUSE || this.getState() == State.DESTROY) {
            LogHandler.e(TAG, "_onResume", "can't continue! state " + this.getState() + " " + this, new Exception());
            return;
        }

        try {
            init(Display.getDisplay());
            startMediaHandler();
        } catch (Exception e) {
            LogHandler.e(TAG, "_onResume", "!!! Critical !!! Exception while trying to init", e);
            ZMUtil.sendCriticalError(e);
        }
        // Set even when init fails, so later resumes do not retry until clearResource resets it.
        started = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        boolean isAppInBackground = isAppInBackground();
        LogHandler.i(TAG, "onPause", "activity came to pause. In Background " + isAppInBackground + " " + this);

        // Losing the foreground to another app schedules the delayed kill; a pause while still on
        // top frees playback resources only when the profile asks for it.
        if (isAppInBackground) {
            memoryBoss.triggerScheduledKill();
        } else if (AgentProfile.getInstance().clearResOnPause()) {
            LogHandler.i(TAG, "onPause", "Going to clear resource");
            clearResource();
        }
    }

    /**
     * Reports background only when the top activity of the most recent task belongs to another
     * package; a null manager, an empty task list or any exception all give false.
     */
    private boolean isAppInBackground() {
        try {
            ActivityManager mActivityManager = (ActivityManager) this.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
            if (mActivityManager == null) {
                return false;
            }
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = mActivityManager.getRunningTasks(1);
            if (!runningTaskInfos.isEmpty()) {
                ComponentName runningTopActivity = runningTaskInfos.get(0).topActivity;
                return runningTopActivity != null && !runningTopActivity.getPackageName().equals(this.getApplication().getPackageName());
            }
        } catch (Exception e) {
            LogHandler.e(TAG, "isAppInBackground", "Unable to find if app in background", e);
        }
        return false;
    }

    @Override
    protected void clearResource() {
        LogHandler.i(TAG, "clearResource", "MediaActivity ran for " + ZMUtil.deltaTimeAgo(SystemClock.uptimeMillis() - startTime));

        PowerScheduleHandler.getInstance().destroy();
        unregisterComponentCallbacks(memoryBoss);
        // In-memory playlist state is kept only when the profile wants playback to resume where it
        // stopped.
        if (!AgentProfile.getInstance().playFromWhereItLeft()) {
            PlaylistStateManager.getInstance().clearStateInMem();
        }
        // The field and started flag are reset before destroy is called, so the next resume
        // rebuilds, and the destroy promise is parked in the static oldPromise for that resume to
        // wait on.
        MediaHandler mHandlerTemp = mHandler;
        mHandler = null;
        started = false;
        if (mHandlerTemp != null) {
            oldPromise = mHandlerTemp.destroy();
            LogHandler.i(TAG, "clearResource", "oldPromise " + oldPromise + " mh " + mHandlerTemp + " this " + this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the off state is recorded here; onResume records the screen state in both
        // directions.
        boolean isScreenOff = !isScreenOn();
        if (isScreenOff) {
            ScreenState.getInstance().setScreenOff(true);
        }
        LogHandler.i(TAG, "onStop", "onStop called. ScreenOff " + isScreenOff + " inScreenLock:" + isInScreenLock() + " for " + this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHandler.i(TAG, "onDestroy", "onDestroy called for " + this);
        // Clears the RPC reference only if it still points at this instance.
        MediaRPCImpl.INSTANCE.clearMediaActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogHandler.i(TAG, "onStart", "onStart called for " + this);
        // Runs on every start: getInstance cancels any pending kill and rebinds the shared
        // MemoryBoss to this activity.
        memoryBoss = MemoryBoss.getInstance(this);
        registerComponentCallbacks(memoryBoss);
    }

    /**
     * Builds a fresh media agent whose interrupter is bound to the current handler; on a JSON or
     * IO failure it logs and returns a resolved promise, so the waiting RPC caller is released
     * without an error.
     */
    private Promise<Void, Throwable, Void> restartMediaHandler(Display d) {
        try {
            PlayerInterrupterImpl playerInterrupter = new PlayerInterrupterImpl();
            playerInterrupter.setMediaHandler(mHandler);
            return mHandler.restart(MediaAgentFactory.createMediaAgent(playerInterrupter));
        } catch (JSONException | IOException e) {
            LogHandler.e(TAG, "sync", "Unable to create new MediaAgent for d " + d, e);
        }
        return ZMDeferredObject.getResolvedPromise(null);
    }

    private Promise<Void, Throwable, Void> sync(Display d) {
        // The stored display's media version and channel are updated before the handler restarts
        // with a new agent.
        Display.getDisplay().updateDisplayVersionChannel(d.getMediaVersion(), d.getChannelId(), d.getChannelName());
        return restartMediaHandler(d);
    }

    private void onReqInterrupt(JSONObject interruptPlaylist) {
        mHandler.onReqInterrupt(interruptPlaylist);
    }

    private void updateOrientation(int orientation) {

        Display display = Display.getDisplay();
        // An unchanged orientation does nothing; otherwise it is saved in the display and the
        // preferences, then applied to the activity.
        if (display.getOrientation() == orientation) {
            return;
        }

        display.updateOrientation(orientation);
        AgentPref.getInstance().setOrientation(orientation);
        CmdCtrlFactory.getCmdCtrl().setOrientation(this, orientation);
    }

    private void updateLogo(String id, Display.LogoPosition lp, int logoSize, boolean dualLogo, Long updateTime) {
        Display d = Display.getDisplay();
        // The display stores the new logo settings and showLogo rebuilds the view from them.
        d.updateLogo(id, lp, logoSize, dualLogo, updateTime);
        showLogo();
    }

    private void updateTransition(TransitionType transition) {
        Display display = Display.getDisplay();
        // An unchanged transition skips both the display update and the handler call.
        if (display.getTransitionType() == transition) {
            return;
        }

        display.updateTransition(transition);
        mHandler.setTransition(transition);
    }

    private void updateVolume(int volume) {
        CmdCtrlFactory.getCmdCtrl().setVolume(this, volume);
        Display.getDisplay().updateVolume(volume);
    }

    private void updateDisableBack(boolean disableBack) {
        Display.getDisplay().updateDisableBack(disableBack);
    }

    private void updateInSync(boolean inSync) {
        Display.getDisplay().updateInSync(inSync);
    }

    private Promise<Void, Throwable, Void> updatePowerSchedule(JSONArray schedule) {
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // The display copy of the schedule is updated only after the schedule handler's promise
        // succeeds; a failure reaches the RPC caller.
        return PowerScheduleHandler.getInstance().updateSchedule(schedule, pm)
                .then(result -> {
                    Display.getDisplay().updatePowerSchedule(schedule);
                });
    }

    private void updateTags(JSONArray tags) {
        Display.getDisplay().updateTags(tags);
    }

    private void updateCustomVar(JSONObject customVar) {
        Display.getDisplay().updateCustomVar(customVar);
    }

    private void updateLatLon(double lat, double lon) {
        Display.getDisplay().updateLatLon(lat, lon);
    }

    private void updateShowWelAnim(boolean showWelAnim) {
        Display.getDisplay().updateShowWelAnim(showWelAnim);
    }

    private void updateTimeZone(String timeZone) {
        Display d = Display.getDisplay();
        d.updateTimezone(timeZone);
        // The power schedule is re-initialised with the display after its timezone has been
        // updated.
        initPowerSch(d);
    }

    private void updateLanguage(String language) {
        Display.getDisplay().updateLanguage(language);
    }

    private void updateName(String name) {
        Display.getDisplay().updateName(name);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so an empty options menu is allowed.
        return true;
    }

    /**
     * Lets the media agent interrupt the current item before the MediaHandler exists; the handler
     * is bound afterwards.
     */
    static class PlayerInterrupterImpl implements PlayerInterrupter {
        private MediaHandler mediaHandler;

        private void setMediaHandler(MediaHandler mediaHandler) {
            this.mediaHandler = mediaHandler;
        }

        @Override
        public void interruptCurrent() {
            // Calls made before setMediaHandler do nothing.
            if (mediaHandler != null) {
                mediaHandler.interruptCurrent();
            }
        }
    }

    /**
     * Cross-thread entry point: each update is posted to the main looper as a message, applied to
     * the registered activity in handleMessage, and the calling thread waits in lockCaller until
     * the resulting promise settles, rethrowing any failure.
     */
    private static final class MediaRPCImpl extends Handler implements MediaRPC, ActivityHolder {

        private static final String TAG = MediaActivity.class.getName() + ".MediaRPCImpl";
        private static final MediaRPCImpl INSTANCE = new MediaRPCImpl();
        /**
         * Weak, so the singleton does not keep a destroyed activity alive.
         */
        private WeakReference<MediaActivity> mediaActivityRef;

        private MediaRPCImpl() {
            super(Looper.getMainLooper());
        }

        void clearMediaActivity(MediaActivity act) {
            // Only the registered instance clears the reference: if a new activity has already
            // resumed and registered itself, the old one's onDestroy leaves it in place.
            if (act != null && mediaActivityRef != null && act == mediaActivityRef.get()) {
                LogHandler.i(TAG, "clearMediaActivity", "Going to clear MediaActivityRef " + act);
                mediaActivityRef.clear();
                mediaActivityRef = null;
            }
        }

        void setMediaActivity(MediaActivity mediaActIntent) {
            LogHandler.i(TAG, "setMediaActivity", "Going to init MediaActivityRef " + mediaActIntent);
            mediaActivityRef = new WeakReference<>(mediaActIntent);
        }

        /**
         * Throws ZMRuntimeException when no activity is registered or it has been collected.
         */
        private MediaActivity cagMediaActivity() {
            MediaActivity mediaActivity = mediaActivityRef == null ? null : mediaActivityRef.get();
            if (mediaActivity == null) {
                throw new ExceptionSuit.ZMRuntimeException("MediaActivity is null");
            }
            return mediaActivity;
        }

        /**
         * Copies the window's pixels into a bitmap sized to mainMediaView and writes it as a PNG
         * at quality 100; the promise resolves after the file is written and rejects on a copy
         * failure or IO error.
         */
        private ZMDeferredObject<Void, Throwable, Void> imageSnap(MediaActivity act, File tmpFile) {
            ZMDeferredObject<Void, Throwable, Void> pms = new ZMDeferredObject<>();
            View v1 = act.findViewById(R.id.mainMediaView);
            // A zero width or height, e.g. before layout, makes createBitmap throw
            // IllegalArgumentException, which handleMessage catches and hands back to the caller.
            Bitmap bitmap = Bitmap.createBitmap(v1.getWidth(), v1.getHeight(),
                    Bitmap.Config.ARGB_8888);
            PixelCopy.request(act.getWindow(), bitmap, (copyResult) -> {
                if (copyResult == PixelCopy.SUCCESS) {
                    try (FileOutputStream outputStream = new FileOutputStream(tmpFile)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        pms.resolve(null);
                    } catch (IOException ioe) {
                        pms.reject(ioe);
                    }
                } else {
                    pms.reject(new Exception("Unable to take Snap, Got resp " + copyResult));
                }
            }, PooledExecutors.getUIHandler());
            return pms;
        }

        @Override
        public MediaActivity getCurrentActivity() {
            return mediaActivityRef == null ? null : mediaActivityRef.get();
        }

        @Override
        public void handleMessage(Message msg) {
            ObjHolder objHolder = (ObjHolder) msg.obj;
            Promise<Void, Throwable, Void> returnPms = ZMDeferredObject.getResolvedPromise(null);
            try {
                Object data = objHolder.data;

                MediaActivity act = cagMediaActivity();
                // msg.what is the enum ordinal set by sendMsg, so both sides must use this same
                // enum.
                switch (EventType.values()[msg.what]) {
                    case SYNC_CHANGE -> returnPms = act.sync((Display) data);
                    case NAME_CHANGE -> act.updateName((String) data);
                    case ORIENTATION_CHANGE -> act.updateOrientation((int) data);
                    case LOGO_CHANGE -> {
                        // The array order matches updateLogoChange: id, position, size, dual flag,
                        // update time.
                        Object[] arr = (Object[]) data;
                        act.updateLogo((String) arr[0],
                                (Display.LogoPosition) arr[1],
                                (int) (arr[2]),
                                (boolean) (arr[3]),
                                (Long) (arr[4]));
                    }
                    case VOLUME_CHANGE -> act.updateVolume((int) data);
                    case TRANSITION_CHANGE -> act.updateTransition(
                            (TransitionType) data);
                    case IMAGE_SNAP -> {
                        File tmpFile = (File) data;
                        // PixelCopy.request on a Window needs API 26, so older devices get a
                        // rejected promise.
                        returnPms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                ? imageSnap(act, tmpFile)
                                : ZMDeferredObject.getRejectedPromise(new Exception("Version not supported"));
                    }
                    case POWER_SCHEDULE ->
                            returnPms = act.updatePowerSchedule((JSONArray) data);
                    case TIMEZONE -> act.updateTimeZone((String) data);
                    case LANGUAGE -> act.updateLanguage((String) data);
                    case TAGS -> act.updateTags((JSONArray) data);
                    case DISABLE_BACK_CHANGE -> act.updateDisableBack((boolean) data);
                    case ON_REQ_INTERRUPT -> act.onReqInterrupt((JSONObject) data);
                    case CUSTOM_VAR -> act.updateCustomVar((JSONObject) data);
                    case LATLON_CHANGE -> {
                        Object[] arr = (Object[]) data;
                        act.updateLatLon((Double) arr[0], (Double) arr[1]);
                    }
                    case IN_SYNC -> act.updateInSync((boolean) data);
                    case SHOW_WEL_ANIM -> act.updateShowWelAnim((boolean) data);
                }
            } catch (RuntimeException re) {
                // A resolved promise is substituted so the finally block still releases the
                // caller, which then rethrows the stored exception.
                objHolder.runtimeException = re;
                returnPms = ZMDeferredObject.getResolvedPromise(null);
            } finally {
                // The caller is released when the promise settles, which for sync, snapshots and
                // power schedules can be after this method returns.
                returnPms.done((DoneCallback<Void>) result -> releaseCaller(objHolder))
                        .fail(throwable -> {
                            if (throwable instanceof RuntimeException) {
                                objHolder.runtimeException = (RuntimeException) throwable;
                            } else {
                                objHolder.runtimeException = new RuntimeException(throwable);
                            }
                            releaseCaller(objHolder);
                        });
            }
        }

        private void releaseCaller(ObjHolder objHolder) {
            // The flag is set under the same lock as the wait, so a release that happens first is
            // not lost.
            synchronized (objHolder.lockObj) {
                objHolder.lockObj.notify();
                objHolder.callerReleased = true;
            }
        }

        private void lockCaller(ObjHolder objHolder) {
            synchronized (objHolder.lockObj) {
                try {
                    // Covers a release that ran before the caller took the lock, e.g. a plain
                    // setting update finished on the main thread before the caller reached wait;
                    // without this check the caller would wait forever.
                    if (!objHolder.callerReleased) {
                        objHolder.lockObj.wait();
                    }
                    // Hands a failure from the main thread back to the caller.
                    if (objHolder.runtimeException != null) {
                        throw objHolder.runtimeException;
                    }
                } catch (InterruptedException ie) {
                    throw new ExceptionSuit.ZMRuntimeException("Got interrupted while waiting for lock notify ", ie);
                }
            }
        }

        private void sendMsg(EventType et, Object data) {
            // Checked on the caller thread first, so a missing activity throws immediately instead
            // of posting a message.
            cagMediaActivity();

            ObjHolder objHolder = new ObjHolder(data);
            this.obtainMessage(et.ordinal(), objHolder).sendToTarget();
            lockCaller(objHolder);
        }

        @Override
        public void sync(Display d) {
            sendMsg(EventType.SYNC_CHANGE, d);
        }

        @Override
        public void updateNameChange(String name) {
            sendMsg(EventType.NAME_CHANGE, name);
        }

        @Override
        public void updateLogoChange(String id, Display.LogoPosition lp, int logoSize, boolean dualLogo, Long updateTime) {
            sendMsg(EventType.LOGO_CHANGE, new Object[]{id, lp, logoSize, dualLogo, updateTime});
        }

        @Override
        public void updateVolumeChange(int volume) {
            sendMsg(EventType.VOLUME_CHANGE, volume);
        }

        @Override
        public void updateDisableBack(boolean disableBack) {
            sendMsg(EventType.DISABLE_BACK_CHANGE, disableBack);
        }

        @Override
        public void updateTransitionChange(TransitionType transition) {
            sendMsg(EventType.TRANSITION_CHANGE, transition);
        }

        @Override
        public void updateOrientation(int orientation) {
            sendMsg(EventType.ORIENTATION_CHANGE, orientation);
        }

        @Override
        public void updateTimeZone(String tz) {
            sendMsg(EventType.TIMEZONE, tz);
        }

        @Override
        public void updateLanguage(String language) {
            sendMsg(EventType.LANGUAGE, language);
        }

        @Override
        public void updateTags(JSONArray tags) {
            sendMsg(EventType.TAGS, tags);
        }

        @Override
        public void updateCustomVar(JSONObject customV) {
            sendMsg(EventType.CUSTOM_VAR, customV);
        }

        @Override
        public void updateLatLon(double latDouble, double longDouble) {
            sendMsg(EventType.LATLON_CHANGE, new Object[]{latDouble, longDouble});
        }

        @Override
        public void updateInSync(boolean inSync) {
            sendMsg(EventType.IN_SYNC, inSync);
        }

        @Override
        public void updateShowWelAnim(boolean showWelAnim) {
            sendMsg(EventType.SHOW_WEL_ANIM, showWelAnim);
        }

        @Override
        public void onReqInterrupt(JSONObject customV) {
            sendMsg(EventType.ON_REQ_INTERRUPT, customV);
        }

        @Override
        public void updatePowerSchedule(JSONArray schedule) {
            sendMsg(EventType.POWER_SCHEDULE, schedule);
        }

        @Override
        public void takeImageSnap(File tmpFile) {
            sendMsg(EventType.IMAGE_SNAP, tmpFile);
        }

        @Override
        public String getViewTree() {
            // Reads the view hierarchy directly on the calling thread rather than through the main
            // looper.
            return ZMUtil.getViewHierarchy(cagMediaActivity().getWindow().getDecorView().getRootView());
        }

        @Override
        public String getMemInfo() {
            // Returns "none" without throwing when no activity is registered.
            if (mediaActivityRef == null || mediaActivityRef.get() == null) {
                return "none";
            }
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ((ActivityManager) cagMediaActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);

            final long MB = 1024 * 1024;
            // Bytes are divided down to whole megabytes, e.g. 536870912 bytes becomes 512.
            long availableMem = memoryInfo.availMem / MB;
            long totalMem = memoryInfo.totalMem / MB;

            Runtime runTime = Runtime.getRuntime();
            // Used heap is what the runtime has allocated minus its free part; available heap is
            // the heap ceiling minus that.
            long usedMem = (runTime.totalMemory() - runTime.freeMemory()) / MB;
            final long maxHeapSize = runTime.maxMemory() / MB;
            final long availableHeapSize = maxHeapSize - usedMem;
            return "{'tot' : " + totalMem + "MB, 'av' : " + availableMem + "MB, 'app_tot' : " +
                    maxHeapSize + "MB, 'app_av' :" + availableHeapSize + "MB, 'app_used' :" +
                    usedMem + "}";
        }

        /**
         * Carries one request's data to the main thread and its outcome back: the lock the caller
         * waits on, the release flag, and any exception to rethrow.
         */
        private static class ObjHolder {
            private final Object data;
            private final Object lockObj;
            /**
             * Set when this call is released. It pairs this call's release with its lockCaller.
             */
            private boolean callerReleased = false;
            /**
             * Volatile because it is written on the main thread or a promise callback and read by
             * the waiting caller.
             */
            private volatile RuntimeException runtimeException;

            ObjHolder(Object data) {
                this.data = data;
                this.lockObj = new Object();
            }
        }

        /**
         * Each constant's ordinal is the message code used by sendMsg and decoded in
         * handleMessage.
         */
        private enum EventType {
            SYNC_CHANGE,
            NAME_CHANGE,
            ORIENTATION_CHANGE,
            LOGO_CHANGE,
            VOLUME_CHANGE,
            TRANSITION_CHANGE,
            IMAGE_SNAP,
            POWER_SCHEDULE,
            TIMEZONE,
            LANGUAGE,
            TAGS,
            DISABLE_BACK_CHANGE,
            ON_REQ_INTERRUPT,
            CUSTOM_VAR,
            IN_SYNC,
            LATLON_CHANGE,
            SHOW_WEL_ANIM
        }
    }

    /**
     * Single shared memory callback for whichever MediaActivity last started; it schedules a
     * delayed process kill when the app goes to the background and cancels it when an activity
     * comes back.
     */
    static class MemoryBoss implements ComponentCallbacks2 {

        private static final String TAG = MediaActivity.class.getName() + ".MemoryBoss";

        private WeakReference<MediaActivity> activityRef;

        private final Runnable killRunnable = new Runnable() {
            @Override
            public void run() {

                MediaActivity activity = getActivity();
                // Kills only if an activity is still referenced, it is not playing (never started
                // or cleared), and the power schedule is not in its off state.
                if (activity != null && !activity.started && !PowerScheduleHandler.getInstance().isInOffState()) {
                    final int pid = android.os.Process.myPid();
                    LogHandler.i(TAG, "run", "Going to destroy background activity " + activity + " PID " + pid);
                    // All activities of the task are finished before the process kills itself.
                    activity.finishAffinity();
                    activityRef.clear();
                    android.os.Process.killProcess(pid);
                }
            }
        };

        /**
         * Runs killRunnable 15 seconds after being scheduled, unless cameToForeground removes it
         * first.
         */
        private final PooledExecutors.ZMFutureTask killTask = new PooledExecutors.ZMFutureTask("ActivityCAQ", 15, TimeUnit.SECONDS, killRunnable);

        private static final MemoryBoss INSTANCE = new MemoryBoss();

        private MemoryBoss() {
        }

        private static MemoryBoss getInstance(MediaActivity act) {

            INSTANCE.clearOldAndSetNew(act);
            return INSTANCE;
        }

        private void clearOldAndSetNew(MediaActivity activity) {

            // Any pending kill is cancelled first; the weak reference is replaced only when the
            // activity differs.
            cameToForeground(activity);

            if (activityRef != null && activity == activityRef.get()) {
                // The activity is same, do nothing
                return;
            }

            if (activityRef != null) {
                activityRef.clear();
            }
            activityRef = new WeakReference<>(activity);
        }

        private MediaActivity getActivity() {
            return activityRef == null ? null : activityRef.get();
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
        }

        @Override
        public void onLowMemory() {
            LogHandler.e(TAG, "onLowMemory", "!!! Low Memory !!! " + getActivity());
        }

        private void triggerScheduledKill() {
            LogHandler.i(TAG, "triggerScheduledKill", "Going to destroy background activity in 15 sec " + getActivity());
            PooledExecutors.schedule(killTask);
        }

        @Override
        public void onTrimMemory(int level) {

            MediaActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            LogHandler.i(TAG, "onTrimMemory", MediaRPCImpl.INSTANCE.getMemInfo());

            // Only the UI-hidden level acts, and only while the screen is on; other levels are
            // just logged.
            if (level == TRIM_MEMORY_UI_HIDDEN) {
                boolean isScreenOn = activity.isScreenOn();
                LogHandler.e(TAG, "onTrimMemory", "App went to background " + activity + " isScreenOn " + isScreenOn + " isKeyguardLocked " + activity.isInScreenLock());
                if (isScreenOn) {
                    triggerScheduledKill();
                } else {
                    LogHandler.e(TAG, "onTrimMemory", "Not scheduling background app kill because screen in Off state");
                }
                return;
            }

            LogHandler.i(TAG, "onTrimMemory", "Level - " + level + " App " + activity);
        }

        private void cameToForeground(MediaActivity mediaActivity) {
            LogHandler.e(TAG, "cameToForeground", "App came to foreground old " + getActivity() + " new " + mediaActivity);
            // Removing the task cancels a kill scheduled by onPause or onTrimMemory.
            PooledExecutors.remove(killTask);
        }
    }
}
