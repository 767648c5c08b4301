/*
 * Service kinds; each name prefixes subscription keys such as FEED.news.
 */
package com.bravaro.dev.android.notification;

public enum ServiceType {
    FEED, A_SYNC, HTML_APP
}
