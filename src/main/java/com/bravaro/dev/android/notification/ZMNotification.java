/*
 * Base for service-specific facades: each instance fixes one ServiceType and forwards register,
 * deRegister and postResource to the shared NotificationClient. Defaults fill in missing pieces:
 * registering without an After uses one returning null, and resource posts use a callback that
 * ignores replies. The isSubscribed flag is passed on as NotificationClient's rememberInMap.
 */
package com.bravaro.dev.android.notification;

public abstract class ZMNotification {

    private static final After DUMMY_AFTER = () -> null;

    private static final Callback DUMMY_CALLBACK = (result) -> {
    };

    private final ServiceType serviceType;

    ZMNotification(ServiceType type) {
        serviceType = type;
    }

    protected final void register(String service, Callback callback) {
        register(service, DUMMY_AFTER, callback);
    }

    protected final void register(String service, After after, Callback callback) {
        NotificationClient.getInstance().subscribe(serviceType, callback, service, after);
    }

    final void deRegister(String service, Callback callback) {
        NotificationClient.getInstance().unSubscribe(serviceType, callback, service);
    }

    final void postResource(String id, String resource, boolean isSubscribed) {
        NotificationClient.getInstance().resource(serviceType, DUMMY_CALLBACK, id, resource, isSubscribed);
    }

    public interface After {
        String after();
    }

}
