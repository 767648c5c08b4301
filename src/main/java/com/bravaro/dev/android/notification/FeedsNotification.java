/*
 * Eager singleton bound to ServiceType.FEED that keys registrations by the feed's id as a decimal
 * string, e.g. 42 becomes "42". register reorders its arguments into the (key, after, callback)
 * order expected by the parent's register.
 */
package com.bravaro.dev.android.notification;

public class FeedsNotification extends ZMNotification{

    private static final FeedsNotification INSTANCE = new FeedsNotification();

    private FeedsNotification(){
        super(ServiceType.FEED);
    }

    public static FeedsNotification getInstance(){
        return INSTANCE;
    }

    public void register(long id, Callback callback, After after) {
        this.register(Long.toString(id), after, callback);
    }

    public void deRegister(long id, Callback callback) {
        deRegister(Long.toString(id), callback);
    }
}
