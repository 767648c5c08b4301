/*
 * Stand-in for com.zalmevik.hotel.IServicesReadyListener (not served): the Hisense SDK's
 * callback for "all services are bound". Only allServicesReady(), which vendor/ZMHisenseManager
 * calls.
 */
package com.zalmevik.hotel;

@FunctionalInterface
public interface IServicesReadyListener {
    void allServicesReady();
}
