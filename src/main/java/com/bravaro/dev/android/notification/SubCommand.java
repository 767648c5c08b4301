/*
 * Subscription command for one service; the stored service lets clearSub rebuild its key, and
 * getCommand calls after.after() anew each time, so a backlog replay sends the value current at
 * that moment.
 */
package com.bravaro.dev.android.notification;

class SubCommand extends Command {

    private final String service;
    private final ZMNotification.After after;

    SubCommand(int id, ServiceType serviceType, String service,
               ZMNotification.After after) {
        super(id, CommandType.SUBSCRIBE, serviceType, service, after.after());
        this.service = service;
        this.after = after;
    }

    @Override
    public String getCommand() {
        return createCommand(getId(), getType(), getServiceType(), service, after.after());
    }

    public String getService() {
        return service;
    }

    public ZMNotification.After getAfter() {
        return after;
    }
}
