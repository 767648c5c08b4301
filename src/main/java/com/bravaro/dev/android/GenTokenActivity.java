/*
 * Pairs the device with a server over a WebSocket by showing a server-issued token and waiting
 * until the server reports configuration complete. onResume sets up the spinner screen and opens a
 * socket whose listener carries a connection id, and the shared presentConnectionId counter makes
 * callbacks from superseded sockets be ignored. Replies move configState from NEW to STATUS to
 * COMPLETE. On completion the token and cunique are stored in Preference, the socket is closed and
 * handleNext starts MediaActivity. A disconnect shows a network error and schedules one reconnect,
 * and a background version check may show an update dialog that leads to MainActivity.
 */
package com.bravaro.dev.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.bravaro.dev.android.net.WebSocketClient;
import com.bravaro.dev.android.util.BuildDownloadHandler;
import com.bravaro.dev.android.util.PooledExecutors;
import com.bravaro.dev.android.util.RestURL;
import com.bravaro.dev.android.util.ZMUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class GenTokenActivity extends ZMActivity {
    private static final String TAG = GenTokenActivity.class.getCanonicalName();
    /**
     * Every command sent ends in CR LF, and a heartbeat is skipped only if it matches "NOOP\r\n"
     * exactly.
     */
    private final static String CRLF = "\r\n";
    private final static String NOOP = "NOOP" + CRLF;
    private final static String NEW = "NEW" + CRLF;
    private final static String OK = "OK" + CRLF;
    private final static String SECRET_KEY = "secret";
    private final static String GET_TOKEN_KEY = "gen_token";
    private static final String ORIENTATION = "orientation";
    /**
     * Seconds to wait before reconnecting; triggerReconnect turns 10 into a 10000 ms delay.
     */
    private static final int RETRY_INTERVAL = 10;
    /**
     * Incremented for each new socket and on teardown; a WSListener whose stored id no longer
     * matches treats its socket as stale.
     */
    private final AtomicInteger presentConnectionId = new AtomicInteger(0);
    private WebSocketClient ws;
    /**
     * Holds the last reported state, so networkStateChanged reacts only to transitions and not to
     * repeated reports.
     */
    private boolean networkBroken = false;
    private String secret;
    private String genToken;
    /**
     * Decides what onConnect sends and how onMessage reads replies: NEW until a token is issued,
     * STATUS while waiting, COMPLETE once credentials are stored.
     */
    private ConfigState configState = ConfigState.NEW;
    /**
     * Keeps several disconnects that arrive before the scheduled reconnect runs from stacking up
     * extra reconnects.
     */
    private final AtomicBoolean reconnectScheduled = new AtomicBoolean(false);
    private Handler handler;
    /**
     * Recreated on each init and used as the tag of posted reconnects, so clearResource removes
     * only those callbacks.
     */
    private Object token;
    private AlertDialog dialog;
    private ScheduledFuture<?> updateCheckTask;

    @Override
    protected void onCreateSafe(Bundle savedInstanceState) {
        setContentView(R.layout.gen_token_view);
        // With credentials already stored the activity moves straight on; otherwise only the
        // update check starts here, and onResume builds the pairing screen.
        handleNext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // init must run before process, because a disconnect leads to triggerReconnect, which
        // posts through the handler and token set in init.
        init();
        process();
    }

    @Override
    protected void clearResource() {
        // The connection id is bumped before closing, so the closed socket's onDisconnect is
        // ignored and schedules no reconnect.
        killConn();
        if (handler != null) {
            handler.removeCallbacksAndMessages(token);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Interrupting the pending or running version lookup keeps it from posting a dialog to a
        // stopped screen.
        if (updateCheckTask != null && !updateCheckTask.isDone()) {
            updateCheckTask.cancel(true);
        }
        LogHandler.i(TAG, "onStop", "onStop called " + this);
    }

    private void init() {
        LogHandler.i(TAG, "init", "Init called " + this);
        handler = PooledExecutors.getUIHandler();
        token = new Object();
        setFontFace();
    }

    private void setFontFace() {
        final Typeface font = Typeface.createFromAsset(getAssets(), "www/common/fonts/fontello.ttf");
        ((TextView) findViewById(R.id.genToken)).setTypeface(font);
        showLoading();
    }

    private void showLoading() {
        // Turns the view one full circle every 3 s about its horizontal centre and 42% of its
        // height, repeating until clearTextAnimation cancels it.
        Animation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF
                , 0.5f, Animation.RELATIVE_TO_SELF, 0.42f);
        rotate.setDuration(3000);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        findViewById(R.id.genToken).setAnimation(rotate);
        showText(R.string.fa_cog, R.string.new_display_connecting);
    }

    private void handleNext() {
        // Both values must be non-empty; processCompleteState writes them together before calling
        // here again.
        if (!Preference.getInstance().getCUnique().isEmpty() &&
                !Preference.getInstance().getToken().isEmpty()) {
            startNextActivity(MediaActivity.class);
        } else {
            checkForUpdate();
        }
    }

    private void process() {
        try {
            // The listener gets a fresh id, so every earlier socket's listener now fails
            // isInvalidConn.
            URI uri = new URI(RestURL.configMe().toString());
            ws = new WebSocketClient(uri, new WSListener(presentConnectionId.incrementAndGet()), null);
            LogHandler.i(TAG, "process", "Created WS instance " + ws + " this " + this);
            ws.connect();
        } catch (URISyntaxException e) {
            // With a bad URI no socket exists and no reconnect is scheduled, so the screen stays
            // on the connecting text.
            LogHandler.e(TAG, "process", "Improper config_me uri ", e);
        }
    }

    private void networkStateChanged(boolean broken) {
        // Going broken dismisses any update dialog and shows the error; recovering redisplays the
        // last genToken and reruns the update check on the UI thread.
        if (networkBroken != broken) {
            if (broken) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                showText(R.string.new_display_config_network_err, R.string.new_display_config_network_err_desc);
            } else {
                showGenToken(genToken);
                runOnUiThread(this::checkForUpdate);
            }
            networkBroken = broken;
        }
    }

    private void killConn() {
        // The id is invalidated first so that callbacks raised by the close count as stale.
        presentConnectionId.incrementAndGet();
        closeConnection();
    }

    private void closeConnection() {
        //Disconnect force
        if (ws != null) {
            LogHandler.i(TAG, "closeConnection", "Going to close WS instance " + ws + " this " + this);
            ws.disconnect();
            ws = null;
        }
    }

    private void triggerReconnect() {
        // Only the first caller since the last reconnect ran schedules one; the rest return at
        // once.
        if (!reconnectScheduled.compareAndSet(false, true)) {
            return;
        }
        //Disconnect force
        closeConnection();

        //Schedule to connect
        long now = SystemClock.uptimeMillis();
        long scheduleAt = now + TimeUnit.SECONDS.toMillis(RETRY_INTERVAL);
        // Posted under token so clearResource can remove it; the flag is cleared before process so
        // a later disconnect can schedule again.
        handler.postAtTime(() -> {
            reconnectScheduled.set(false);
            process();
        }, token, scheduleAt);
    }

    private void clearTextAnimation() {
        Animation animation = ((TextView) findViewById(R.id.genToken)).getAnimation();
        if (animation != null) {
            animation.cancel();
            // Cancelling alone leaves the animation attached, so it is also detached from the
            // view.
            findViewById(R.id.genToken).setAnimation(null);
        }
    }

    /**
     * Used for the token text itself, so it always stops the spinner.
     */
    private void showText(String primary, int resDesc) {
        runOnUiThread(() -> {
            clearTextAnimation();
            ((TextView) findViewById(R.id.genToken)).setText(primary);
            ((TextView) findViewById(R.id.desc)).setText(resDesc);
        });
    }

    private void showText(int resPrimary, int resDesc) {
        runOnUiThread(() -> {
            // Only the cog keeps spinning; for example, the network-error text cancels the
            // rotation that showLoading started.
            if (resPrimary != R.string.fa_cog) {
                clearTextAnimation();
            }
            ((TextView) findViewById(R.id.genToken)).setText(resPrimary);
            ((TextView) findViewById(R.id.desc)).setText(resDesc);
        });
    }

    private void showGenToken(String genToken) {
        showText(genToken, R.string.new_display_config_desc);
    }

    /**
     * A "complete" status stores credentials at once; any other status must carry secret and
     * gen_token, which are kept for the STATUS command sent after a reconnect.
     */
    private void processNewState(JSONObject jsonObject) throws JSONException {
        String status = jsonObject.getString("status");
        if (status.equals("complete")) {
            processCompleteState(jsonObject);
        } else {
            secret = jsonObject.getString(SECRET_KEY);
            genToken = jsonObject.getString(GET_TOKEN_KEY);
            showGenToken(genToken);
            configState = ConfigState.STATUS;
        }
    }

    private void processCompleteState(JSONObject jsonObject) throws JSONException {
        // A missing key throws JSONException, which onMessage logs, and configState is left
        // unchanged.
        String token = jsonObject.getString("token");
        String cUnique = jsonObject.getString("cunique");
        // Defaults to 0 when the reply has no orientation.
        int orientation = 0;
        if (jsonObject.has(ORIENTATION)) {
            orientation = jsonObject.getInt(ORIENTATION);
        }
        // Stored before handleNext runs, which needs both values to be non-empty to move on.
        Preference.getInstance().setTokenCUnique(token, cUnique);
        AgentPref.getInstance().setOrientation(orientation);
        JSONObject agentProfileJson = null;
        if (jsonObject.has("agent_profile")) {
            agentProfileJson = jsonObject.getJSONObject("agent_profile");
        }
        if (agentProfileJson != null) {
            AgentProfile.getInstance().updateAgentProfile(agentProfileJson);
        }
        String timeZone = jsonObject.getString("timezone");
        // A failure here is only logged, so pairing still completes.
        createDummyMMJSON(orientation, timeZone);
        // Set before closing, so this socket's onDisconnect returns early instead of showing an
        // error and reconnecting.
        configState = ConfigState.COMPLETE;
        // The server is sent OK, the socket is closed, and handleNext then finds both stored
        // values and starts MediaActivity.
        ws.send(OK);
        closeConnection();
        handleNext();
    }

    private void createDummyMMJSON(int orientation, String timeZone) {
        try {
            ZMUtil.createDummyMMJSON(orientation, timeZone);
            LogHandler.i(TAG, "createDummyDisplay", "Wrote dummyDisplay with orientation " + orientation + " timeZone " + timeZone);
        } catch (Exception e) {
            LogHandler.e(TAG, "createDummyDisplay", "Exception while trying to write dummy display", e);
        }
    }

    private void checkForUpdate() {
        // No update check is made when either ZMUtil check is true.
        if (ZMUtil.isAmazonStick() || ZMUtil.isInstalledFromPlayStore(this)) {
            return;
        }
        String currentVersion = BuildConfig.VERSION_NAME;

        // At most one check is outstanding: a new call cancels an unfinished one.
        if (updateCheckTask != null && !updateCheckTask.isDone()) {
            updateCheckTask.cancel(true);
        }

        // Runs after a 1 second delay on the pool; a null version shows nothing, and a non-null
        // one builds the dialog on the UI thread.
        updateCheckTask = PooledExecutors.schedule(new PooledExecutors.ZMFutureTask("upgradeActivity",
                1, TimeUnit.SECONDS,
                () -> {
                    try {
                        String latestVersion = BuildDownloadHandler.getNextAvailableVersion();
                        if (latestVersion != null) {
                            runOnUiThread(() -> showUpdateDialog(currentVersion, latestVersion));
                        }
                    } catch (Exception e) {
                        LogHandler.e(TAG, "checkForUpdate", "Unable to check the latest version", e);
                    }
                }));
    }

    private void showUpdateDialog(String currentVersion, String latestVersion) {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_dialog_for_update, null);

        TextView messageView = dialogView.findViewById(R.id.toast_message);
        messageView.setText(getString(R.string.app_update_message, currentVersion, latestVersion));

        // Kept in the field so networkStateChanged can dismiss it when the network drops; since it
        // is not cancelable, only its two buttons close it.
        dialog = new AlertDialog.Builder(this, R.style.TransparentDialog)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        dialog.show();

        // The window is adjusted after show() to sit at the bottom centre, offset 50 px up from
        // the bottom edge.
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            layoutParams.x = 0;
            layoutParams.y = 50;
            dialogWindow.setAttributes(layoutParams);
        }

        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        Button btnUpdate = dialogView.findViewById(R.id.btn_update);
        // Update gets the first focus, so key navigation starts on it.
        btnUpdate.requestFocus();

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnUpdate.setOnClickListener(v -> {
            Intent intent = new Intent(GenTokenActivity.this, MainActivity.class);
            // Sends the same upgrade extra that InstallPackagePerCheckerService sets.
            intent.putExtra("upgrade", "needUpgrade");
            startActivity(intent);
            dialog.dismiss();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu items.
        return true;
    }

    /**
     * Each listener is bound to one connection id and checks it against presentConnectionId before
     * acting.
     */
    private class WSListener implements WebSocketClient.Listener {
        private final int connId;

        private WSListener(int connId) {
            this.connId = connId;
        }

        private boolean isInvalidConn() {
            return connId != presentConnectionId.get();
        }

        @Override
        public void onConnect() throws IOException {
            if (isInvalidConn()) {
                // A superseded socket gets an IOException instead of a NEW or STATUS command.
                throw new IOException();
            }
            networkStateChanged(false);
            // A fresh pairing asks for a token; after one is issued, reconnects resume with STATUS
            // plus the stored secret and token.
            if (configState == ConfigState.NEW) {
                ws.send(NEW);
            } else {
                ws.send("STATUS " + secret + " " + genToken + CRLF);
            }
        }


        @Override
        public void onMessage(String s) throws IOException {
            if (isInvalidConn()) {
                throw new IOException();
            }
            try {
                if (s.equals(NOOP)) {
                    return;
                }
                JSONObject jsonObject = new JSONObject(s);
                // COMPLETE has no case, so messages after completion are ignored.
                switch (configState) {
                    case NEW:
                        processNewState(jsonObject);
                        break;
                    case STATUS:
                        String status = jsonObject.getString("status");
                        if (status.equals("complete")) {
                            processCompleteState(jsonObject);
                        } else if (status.equals("new")) {
                            processNewState(jsonObject);
                        } else if (status.equals("pending")) {
                            // Pending only redisplays the current token; any other status is
                            // ignored.
                            showGenToken(genToken);
                        }
                        break;
                }
            } catch (JSONException e) {
                // Malformed or incomplete JSON is logged, and the socket and its state stay as
                // they were.
                LogHandler.e(TAG, "onMessage", "Exception while processing message " + s, e);
            }
        }

        @Override
        public void onMessage(byte[] bytes) {
            LogHandler.e(TAG, "onMessage", "got binary message " + new String(bytes));
        }

        @Override
        public void onDisconnect(Throwable e) {
            if (isInvalidConn()) {
                return;
            }
            // After completion the disconnect is expected, so no error is shown and no reconnect
            // is made.
            if (configState == ConfigState.COMPLETE) {
                return;
            }
            try {
                networkStateChanged(true);
                LogHandler.e(TAG, "onDisconnect", "Connection disconnected", e);
                triggerReconnect();
            }catch (RuntimeException re){
                Log.e(TAG, "Exception while processing disconnect", re);
            }
        }

        @Override
        public void onError(Exception e) {
            if (isInvalidConn()) {
                return;
            }
            LogHandler.e(TAG, "onError", "Unknown exception", e);
        }
    }
}
