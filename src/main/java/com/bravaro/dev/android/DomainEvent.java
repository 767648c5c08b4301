package com.bravaro.dev.android;

/**
 * Display events sent with LogHandler.logDE. M_ are media events, D_ are device and app events.
 */
public enum DomainEvent {
    M_ERROR,
    M_HARDWARE_DEC_NOT_SUPP,
    D_POWER_SCH_ON,
    D_APP_START_UNKNOWN,
    D_APP_START_INSTALLER,
    D_APP_START_WATCHDOG,
    D_APP_FREEZE,
    D_APP_RESTART_FREEZE,
    D_VOLUME_CHANGE_ERROR
}
