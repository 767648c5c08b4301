/*
 * Sync-service facade: registerSync subscribes an item with an after value, and resource posts a
 * resource request whose replies are ignored.
 */
package com.bravaro.dev.android.notification;

public class SyncNotification extends ZMNotification {

    public SyncNotification() {
        super(ServiceType.A_SYNC);
    }

    public void registerSync(String itemId, After after, Callback callback) {
        register(itemId, after, callback);
    }

    public void resource(String itemId, String resId, boolean rememberInMap) {
        postResource(itemId, resId, rememberInMap);
    }
}
