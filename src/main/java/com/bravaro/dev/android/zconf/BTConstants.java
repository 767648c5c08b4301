/*
 * Message type codes and data keys shared by handler code reporting state changes, reads, writes,
 * device names and toasts.
 */
package com.bravaro.dev.android.zconf;

public interface BTConstants {

    // Handler message types
    int MESSAGE_STATE_CHANGE = 1;
    int MESSAGE_READ = 2;
    int MESSAGE_WRITE = 3;
    int MESSAGE_DEVICE_NAME = 4;
    int MESSAGE_TOAST = 5;

    // Message data keys
    String BT_DEVICE_NAME = "bt_device_name";
    String TOAST = "toast";
}
