/*
 * Stages in order: before prepare, prepared, before play, done.
 */
package com.bravaro.dev.android;

enum HandlerState {
    BEFORE_PREPARE,

    PREPARE_DONE,

    BEFORE_PLAY,

    DONE
}
