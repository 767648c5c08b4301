/*
 * Command requesting one resource of an item for a service type; it keeps the item id for callers.
 */
package com.bravaro.dev.android.notification;

class ResourceCommand extends Command {
    private final String resId;

    ResourceCommand(int id, ServiceType serviceType, String resId, String resource) {
        super(id, CommandType.RESOURCE, serviceType, resId, resource);
        this.resId = resId;
    }

    public String getResourceId() {
        return resId;
    }
}
