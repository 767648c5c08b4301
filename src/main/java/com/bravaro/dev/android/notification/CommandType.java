/*
 * Command verbs, written into command lines by name. Only SUBSCRIBE is flagged as expecting
 * multiple responses.
 */
package com.bravaro.dev.android.notification;

enum CommandType {
    SUBSCRIBE(true),
    UNSUBSCRIBE(false),
    RESOURCE(false);

    private final boolean multiResponse;

    CommandType(boolean multiResponse) {
        this.multiResponse = multiResponse;
    }

    boolean isMultiResponse() {
        return multiResponse;
    }
}
