/*
 * Hands out a new VAST4XMLParser on every call.
 */
package com.bravaro.dev.android.vast;

public class VASTXMLParserFactory {
    public static VASTParser getParser() {
        return new VAST4XMLParser();
    }
}
