/*
 * Unsubscribe command; its stored service lets processResult rebuild the key of the subscription
 * to drop.
 */
package com.bravaro.dev.android.notification;

class UnSubCommand extends Command {

    private final String service;

    UnSubCommand(int id, ServiceType serviceType, String service) {
        super(id, CommandType.UNSUBSCRIBE, serviceType, service);
        this.service = service;
    }

    public String getService() {
        return service;
    }
}
