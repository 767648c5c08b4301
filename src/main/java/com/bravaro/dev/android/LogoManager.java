package com.bravaro.dev.android;

/**
 * Shows and hides the display logo over the media.
 */
public interface LogoManager {
    void showLogo();

    void removeLogo();
}
