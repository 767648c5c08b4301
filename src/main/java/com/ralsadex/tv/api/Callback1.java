/*
 * Receives one result through onMsg; TvApi delivers each SDKResult this way.
 */
package com.ralsadex.tv.api;

public abstract class Callback1<X> {
    public abstract void onMsg(X x);
}
