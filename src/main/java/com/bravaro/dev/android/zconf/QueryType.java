/*
 * Groups the query-type keys as String constants; interface fields are implicitly public, static
 * and final, so each is a compile-time constant usable in switch cases or string comparisons.
 */
package com.bravaro.dev.android.zconf;

public interface QueryType {
    String DEVICE = "device";
    String SYSTEM = "system";
    String INET_CHECK = "inetcheck";
    String REBOOT = "reboot";
    String SHUTDOWN = "shutdown";
    String RESTART = "restart";
    String START_ADB = "startadb";
    String OVERSCAN = "overscan";
    String CONFKEYS = "confkeys";
    String ROTATE = "rotate";
    String PLAYNEXT = "playnext";
    String WIFI = "wifi";
    String WIFI_INFO = "wifiinfo";
    String WIFI_FORGET = "wififorget";
    String WIFIAUTH = "wifiauth";
}
