/*
 * Holds one scanned Wi-Fi network (SSID, capability text, signal level, connected flag) and
 * serialises arrays of them into a JSON array, while static helpers summarise the current
 * connection as JSON from a WifiManager. The connected flag starts false and only setConnected
 * changes it, so it must be set before toJsonArray for it to read true.
 */
package com.bravaro.dev.android.zconf;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bravaro.dev.android.LogHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiNetwork {

    private static final String TAG = WifiNetwork.class.getName();

    private String  ssid;
    private String  capability;
    private int     level;
    private boolean connected = false;

    public WifiNetwork(String ssid, String capability, int level) {
        this.ssid = ssid;
        this.capability = capability;
        this.level = level;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public static JSONArray toJsonArray(WifiNetwork[] wifiNetworks) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject;
        // A JSONException on one network is logged and that entry is skipped, so the result can
        // hold fewer elements than the input.
        for (WifiNetwork network : wifiNetworks) {
            try {
                jsonObject = new JSONObject();
                jsonObject.put("ssid", network.ssid);
                jsonObject.put("capability", network.capability);
                jsonObject.put("level", network.level);
                jsonObject.put("connected", network.connected);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                LogHandler.e(TAG, "toJsonArray", "Exception while processing " + network, e);
            }
        }
        return jsonArray;
    }

    public static JSONObject getConnectionInfo(WifiManager wifiMan) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();

        // Android reports UTF-8 SSIDs wrapped in double quotes; replace removes every quote
        // character, including any inside the name.
        jsonObject.put("ssid", wifiInfo.getSSID().replace("\"", ""));
        jsonObject.put("status", "Connected");
        jsonObject.put("link_speed", wifiInfo.getLinkSpeed() + " Mpbs");
        jsonObject.put("signal_strength", signalStrengthToString(wifiInfo.getRssi()));
        jsonObject.put("ip_address", intToInetAddress(wifiInfo.getIpAddress()).getHostAddress());
        return jsonObject;
    }

    private static String signalStrengthToString(int signalStrength) {
        String result;
        // RSSI is in dBm, so higher is stronger: -45 gives Excellent, -55 Good, -70 Fair, -71
        // Weak.
        if (signalStrength >= -50) {
            result = "Excellent";
        } else if (signalStrength < -50 && signalStrength >= -60) {
            result = "Good";
        } else if (signalStrength < -60 && signalStrength >= -70) {
            result = "Fair";
        } else {
            result = "Weak";
        }
        return result;
    }

    // The IPv4 address arrives packed into an int, lowest byte first.
    private static InetAddress intToInetAddress(int hostAddress) {
        // Example: 0x0101A8C0 yields bytes C0, A8, 01, 01, giving 192.168.1.1.
        byte[] addressBytes = {(byte) (0xff & hostAddress),
                (byte) (0xff & (hostAddress >> 8)),
                (byte) (0xff & (hostAddress >> 16)),
                (byte) (0xff & (hostAddress >> 24))};
        try {
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            // getByAddress throws only for an illegal array length, and this array always has four
            // bytes, so this branch cannot be reached.
            throw new AssertionError();
        }
    }
}
