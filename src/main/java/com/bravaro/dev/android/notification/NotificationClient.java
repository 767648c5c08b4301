/*
 * Keeps one shared WebSocket connection for notification commands and routes each reply to the
 * callback of the command that caused it. ZMNotification subclasses call subscribe, unSubscribe
 * and resource; these build a Command with a fresh id, usually store it in cmdCallbackMap, and
 * pass it to writeCommand. The first write only opens the connection. Once ZMWSListener reports
 * onConnect, process replays the stored commands and sets canSend, and later commands go straight
 * out. Replies come back through onMessage into processResult, which drops finished commands and
 * closes the connection when none remain; an unexpected disconnect instead queues a reconnect.
 */
package com.bravaro.dev.android.notification;

import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.net.WebSocketClient;
import com.bravaro.dev.android.util.PooledExecutors;
import com.bravaro.dev.android.util.RestURL;

import java.util.concurrent.ConcurrentHashMap;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationClient {

    /**
     * Keep-alive payload sent by writeNoop; the same text arriving in onMessage is ignored rather
     * than parsed.
     */
    private static final String NOOP = "NOOP\r\n";
    /**
     * Shared id counter; incrementAndGet makes the first id 1, so tracked ids are positive and
     * negated ids mark untracked resource commands.
     */
    private static final AtomicInteger ID_GEN = new AtomicInteger();
    private static final String TAG = NotificationClient.class.getCanonicalName();
    private static final NotificationClient INSTANCE = new NotificationClient();

    /**
     * Commands awaiting replies, keyed by id; it is also the backlog replayed on connect, and its
     * emptiness decides when the connection closes.
     */
    private final Map<Integer, CommandCallHolder>
            cmdCallbackMap = new ConcurrentHashMap<>();
    /**
     * Maps a TYPE.service key to the id of its SubCommand, used to reject duplicate subscriptions
     * and to find the holder to remove.
     */
    private final Map<String, Integer> subMap = new ConcurrentHashMap<>();
    /**
     * Set only after a connect has replayed the backlog; reSchedule clears it so writes wait in
     * the map.
     */
    private final AtomicBoolean canSend = new AtomicBoolean(false);
    /**
     * Keeps more than one reconnect from being queued at a time.
     */
    private final AtomicBoolean scheduledRetry = new AtomicBoolean(false);
    private final WebSocketClient client;
    /**
     * True while no connection has been requested, so the next writeCommand connects instead of
     * sending; disconnectIfNoActiveCmd sets it back.
     */
    private boolean firstTime = true;

    private NotificationClient() {
        client = createConn();
        // prevent disconnects
        final PooledExecutors.ZMFutureTask task = new PooledExecutors.ZMFutureTask("NoopSender", 15L, true,
                TimeUnit.SECONDS, this::writeNoop);
        // Runs writeNoop repeatedly with a 15-second delay between runs so an idle connection
        // stays open.
        PooledExecutors.scheduleWithFixedDelay(task, TimeUnit.SECONDS.toMillis(15L));
    }

    public static NotificationClient getInstance() {
        return INSTANCE;
    }

    private WebSocketClient createConn() {
        final WebSocketClient constructedClient;
        try {
            constructedClient = new WebSocketClient(new URI(RestURL.getWsDispEvents().toString()),
                    new ZMWSListener(this), null);
        } catch (URISyntaxException e) {
            LogHandler.e(TAG, "createConn", "Unable to create websocket conn", e);
            return null;
        }
        return constructedClient;
    }

    private void writeNoop() {
        // Locks the singleton, the same monitor the synchronized methods use, so a keep-alive
        // never interleaves with a connect, replay or command write.
        synchronized (NotificationClient.getInstance()) {
            if ((client != null) && !firstTime && (canSend.get())) {
                client.send(NOOP);
            }
        }
    }

    private synchronized void initClient() {
        client.connect();
    }

    private boolean canSend() {
        return canSend.get();
    }

    private synchronized void writeCommand(CommandCallHolder holder) {
        // On the first call this only opens the connection and does not send; a stored command
        // reaches the server when process replays the backlog after onConnect.
        if (firstTime) {
            initClient();
            firstTime = false;
            return;
        }
        final String command = holder.cmd.getCommand();
        // While not connected, stored commands stay in cmdCallbackMap for the next replay;
        // untracked ones, whose id is not positive, are dropped without logging.
        if (!canSend()) {
            // do not log commands whose results are not tracked
            if (holder.cmd.getId() > 0) {
                LogHandler.i(TAG, "writeCommand",
                        "Unable to process holder " + holder + " canSend " + canSend());
            }
            return;
        }
        try {
            client.send(command);
            if (holder.cmd.getId() > 0) {
                LogHandler.i(TAG, "writeCommand", command);
            }
        } catch (Exception e) {
            LogHandler.e(TAG, "writeCommand",
                    "Exception while trying to write command " + holder.cmd, e);
        }
    }

    /**
     * Run by the retry task from reSchedule; scheduledRetry is cleared in both branches so a later
     * failure can queue a new retry.
     */
    private void connect() {
        try {

            initClient();
            scheduledRetry.set(false);

        } catch (Exception e) {
            LogHandler.e(TAG, "process", "exception while trying to init client", e);
            scheduledRetry.set(false);
            clearResourceAndReschedule();
        }
    }

    private void clearBacklog() {
        if (cmdCallbackMap.isEmpty()) {
            return;
        }
        // Sorting resends commands in the order they were issued; an id can vanish before get
        // because processResult may remove it meanwhile.
        final Integer[] cmdIds = cmdCallbackMap.keySet().toArray(new Integer[0]);
        Arrays.sort(cmdIds);
        for (Integer id : cmdIds) {
            final CommandCallHolder holder = cmdCallbackMap.get(id);
            if (null == holder) {
                LogHandler.i(TAG, "clearBacklog", "Unable to process " + id);
                continue;
            }
            final String command = holder.cmd.getCommand();
            client.send(command);
            LogHandler.i(TAG, "clearBacklog", command);
        }
    }

    /**
     * Called on connect. canSend is set only after the replay succeeds, so a failure keeps writes
     * deferred and queues a reconnect; being synchronized, no writeCommand runs between the replay
     * and the flag change.
     */
    private synchronized void process() {
        try {

            clearBacklog();
            // now canSend is true
            canSend.set(true);

        } catch (Exception e) {
            LogHandler.e(TAG, "process", "exception while trying to init client", e);
            clearResourceAndReschedule();
        }
    }

    private void reSchedule() {
        // Only the first caller queues a retry; later ones return until connect clears the flag.
        if (!scheduledRetry.compareAndSet(false, true)) {
            return;
        }
        // Stops direct sends so commands wait in the map until the reconnect replays them.
        canSend.set(false);
        PooledExecutors.schedule(new PooledExecutors.ZMFutureTask("NotificationClient.connect", 20L,
                TimeUnit.SECONDS, this::connect));
    }

    /**
     * Returns true when it closed the connection, which onDisconnect uses to tell an intended
     * close from a drop. Emptiness is checked again under the lock, and firstTime is reset so the
     * next command reconnects.
     */
    private boolean disconnectIfNoActiveCmd() {
        if (cmdCallbackMap.isEmpty()) {
            synchronized (this) {
                if (cmdCallbackMap.isEmpty()) {
                    client.disconnect();
                    firstTime = true;
                    LogHandler.i(TAG, "disconnectIfNoActiveCmd", "no active subscription, so closed" +
                            " connection");
                    return true;
                }
            }
        }
        return false;
    }

    private CommandCallHolder createCommandCallHolder(Command command,
                                                      Callback callback, boolean rememberInMap) {
        final CommandCallHolder holder = new CommandCallHolder(command, callback);
        // Untracked commands are not stored, so they are neither replayed nor matched to a reply.
        if (rememberInMap) {
            cmdCallbackMap.put(command.getId(), holder);
        }
        return holder;
    }

    private String uniqueSubService(ServiceType type, String service) {
        // For example FEED with service "news" gives "FEED.news".
        return type.name() + "." + service;
    }

    private int getNextId() {
        return ID_GEN.incrementAndGet();
    }

    void subscribe(ServiceType type, Callback callback, String service, ZMNotification.After after) {
        final Command command = new SubCommand(getNextId(), type, service, after);
        final String subService = uniqueSubService(type, service);
        // A second subscribe for the same type and service throws before any state changes.
        if (subMap.containsKey(subService)) {
            throw new ExceptionSuit.ZMRuntimeException("Already subscribed for service " + subService);
        }
        final CommandCallHolder holder = createCommandCallHolder(command, callback, true);
        // Records the id so clearSub can later find and remove this holder.
        subMap.put(subService, command.getId());
        writeCommand(holder);
    }

    void unSubscribe(ServiceType type, Callback callback, String service) {
        final Command command = new UnSubCommand(getNextId(), type, service);
        writeCommand(createCommandCallHolder(command, callback, true));
    }

    void resource(ServiceType type, Callback callback, String id,
                  String resource, boolean rememberInMap) {
        int cmdId = getNextId();
        if(!rememberInMap) {
            // Untracked resource commands get a negated id, e.g. 7 becomes -7, which skips logging
            // in writeCommand and makes processResult ignore the reply quietly.
            cmdId *= -1;
        }
        final Command command = new ResourceCommand(cmdId, type, id, resource);
        writeCommand(createCommandCallHolder(command, callback, rememberInMap));
    }

    private void clearResourceAndReschedule() {
        reSchedule();
    }

    /**
     * Removes both the holder and the key; an unknown key is only logged.
     */
    private void clearSub(String key) {
        final Integer cmdId = subMap.get(key);
        if (null == cmdId) {
            LogHandler.e(TAG, "clearSub", "no matching id subscription for service " + key);
            return;
        }
        cmdCallbackMap.remove(cmdId);
        subMap.remove(key);
    }

    private void clearSub(SubCommand command) {
        clearSub(uniqueSubService(command.getServiceType(), command.getService()));
    }

    private void clearSub(UnSubCommand command) {
        clearSub(uniqueSubService(command.getServiceType(), command.getService()));
    }

    private void processResult(Result result) {
        // Replies are matched to commands by id; unmatched ids that are not positive belong to
        // untracked commands and are dropped without logging.
        final CommandCallHolder holder = cmdCallbackMap.get(result.getId());
        if (null == holder) {
            if (result.getId() > 0) {
                LogHandler.e(TAG, "processResult",
                        "unknown command id " + result.getId() + " result " + result);
            }
            return;
        }
        final Command cmd = holder.cmd;
        // A holder stays only while its command type expects more replies and each reply succeeds;
        // a failure or a single-reply command ends it, and a subscription also leaves subMap.
        if (!cmd.getType().isMultiResponse() || !result.isSuccess()) {
            if (cmd instanceof SubCommand) {
                clearSub((SubCommand) cmd);
            } else {
                cmdCallbackMap.remove(cmd.getId());
            }
        }
        // An unsubscribe also removes the matching subscription's entries, found through the same
        // TYPE.service key.
        if (cmd.getType() == CommandType.UNSUBSCRIBE) {
            clearSub((UnSubCommand) cmd);
        }
        holder.callback.onReply(result);
        // Runs after the callback, closing the connection once no command awaits a reply.
        disconnectIfNoActiveCmd();
    }

    /**
     * Turns WebSocket events into client actions: connect triggers the replay, text frames become
     * Results, and drops decide whether to reconnect.
     */
    private static class ZMWSListener implements WebSocketClient.Listener {

        private static final String TAG =
                NotificationClient.class.getCanonicalName() + "." + ZMWSListener.class.getSimpleName();
        private final NotificationClient service;
        private final CommandParser cmdParser;

        private ZMWSListener(NotificationClient service) {
            this.service = service;
            cmdParser = new CommandParser();
        }

        @Override
        public void onConnect() {
            LogHandler.i(TAG, "onConnect", "connected successfully");
            service.process();
        }

        @Override
        public void onMessage(String message) {
            try {
                // Keep-alive echoes carry no result.
                if (message.equals(NOOP)) {
                    return;
                }
                final Result result = cmdParser.parse(message);
                service.processResult(result);
            } catch (ExceptionSuit.ParserException | ExceptionSuit.ZMRuntimeException e) {
                LogHandler.e(TAG, "onMessage", e.getMessage(), e);
            } catch (Exception e) {
                LogHandler.e(TAG, "onMessage", "Exception while processing " + message, e);
            }
        }

        @Override
        public void onMessage(byte[] binary) {
            LogHandler.e(TAG, "onMessage", "got binary message " + new String(binary));
        }

        @Override
        public void onDisconnect(Throwable ex) {
            // A disconnect with no pending commands is expected and ends quietly; otherwise a
            // reconnect is queued, which later replays the backlog.
            if (!service.disconnectIfNoActiveCmd()) {
                LogHandler.e(TAG, "onDisconnect", "Exception", ex);
                service.clearResourceAndReschedule();
            }
        }

        @Override
        public void onError(Exception ex) {
            // Only logs; reconnection is left to onDisconnect.
            LogHandler.e(TAG, "onError", "Unknown exception", ex);
        }
    }

    /**
     * Pairs a command with the callback that receives its replies; toString shows only the
     * command.
     */
    private static class CommandCallHolder {

        private final Command cmd;
        private final Callback callback;

        private CommandCallHolder(Command cmd, Callback callback) {
            this.cmd = cmd;
            this.callback = callback;
        }

        @Override
        public String toString() {
            return "CommandCallHolder{" +
                    "cmd=" + cmd +
                    '}';
        }
    }

}
