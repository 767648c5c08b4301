package com.bravaro.dev.android.widget;

/**
 * Contract for HDMI-in views: init with a listener and mute flag, destroy, and report whether the
 * surface is active.
 */
public interface HDMIInView {
    interface EventListener {
        void onActive();
        void onError(Throwable ex);
        void destroyed();
    }
    void init(EventListener ev, boolean mute);
    void destroy();
    boolean isSurfaceActive();
}
