/*
 * Pairs an outgoing and an incoming animation resource for each way of switching images. Both are
 * loaded through the context held by ContextHolder, and getCurrent returns the transition chosen
 * on the Display.
 */
package com.bravaro.dev.android.util;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.R;
import com.bravaro.dev.android.media.Display;

/**
 * Transition animations used when rendering images
 */
public enum TransitionType {

    /**
     * Arguments are (out, in): for example, FADE_OUT_SLIDE_LEFT fades the old image out and slides
     * the new one in from the right.
     */
    NO_TRANSITION(R.anim.no_trans_out, R.anim.no_trans_in),
    FADE_OUT_FADE_IN(R.anim.fade_out, R.anim.fade_in),
    SLIDE_LEFT_SLIDE_LEFT(R.anim.slide_out_to_left, R.anim.slide_in_from_right),
    SLIDE_UP_SLIDE_UP(R.anim.slide_out_to_top, R.anim.slide_in_from_bottom),
    FADE_OUT_SLIDE_LEFT(R.anim.fade_out, R.anim.slide_in_from_right),
    FADE_OUT_SLIDE_UP(R.anim.fade_out, R.anim.slide_in_from_bottom);


    private final int outRef;
    private final int inRef;

    TransitionType(int outRef, int inRef) {
        this.outRef = outRef;
        this.inRef = inRef;
    }


    public static TransitionType getCurrent() {
        return Display.getDisplay().getTransitionType();
    }

    /**
     * A new Animation is loaded on each call, so ContextHolder must already hold a context.
     */
    public Animation getInAnimation() {
        return AnimationUtils.loadAnimation(ContextHolder.getInstance().getContext(), inRef);
    }

    public Animation getOutAnimation() {
        return AnimationUtils.loadAnimation(ContextHolder.getInstance().getContext(), outRef);
    }

    public int getInAnimRef() {
        return inRef;
    }

    public int getOutAnimRef() {
        return outRef;
    }
}
