/*
 * Marker type for objects that ChromiumWebView exposes to page script.
 */
package com.bravaro.dev.android.player.util;

public interface ZMWebInterface {

}
