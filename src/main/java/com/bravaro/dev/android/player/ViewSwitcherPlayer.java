/*
 * Base for players that flip between views in a ViewSwitcher, using the current TransitionType
 * animations. When an in-animation ends, the subclass clears the outgoing view through
 * clearOldView. Two helpers use the elapsed schedule time to pick the starting item and the time
 * left on the current one.
 */
package com.bravaro.dev.android.player;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;

import com.bravaro.dev.android.MediaHandler;
import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.schedule.MediaWrapper;
import com.bravaro.dev.android.schedule.ScheduleUtil;
import com.bravaro.dev.android.util.TransitionType;

abstract class ViewSwitcherPlayer<V extends ViewGroup> extends MediaPlayer<V> {

    private final ViewSwitcher child;
    /**
     * Transition length, added to millisecond durations in the helpers below.
     */
    public final int transitionTime;

    ViewSwitcherPlayer(@NonNull Context context, @NonNull V view, @NonNull ViewSwitcher child,
                       @NonNull MediaHandler.Props ch, @NonNull MediaWrapper mw) {
        super(context, view, ch, mw);
        this.child = child;
        // The first view appears without an animation.
        this.child.setAnimateFirstView(false);
        setAnimation();
        transitionTime = (int) ScheduleUtil.getTransTime(Display.getDisplay().getTransitionType());
    }

    private void setAnimation() {
        Animation inAnim = TransitionType.getCurrent().getInAnimation();
        Animation outAnim = TransitionType.getCurrent().getOutAnimation();

        child.setInAnimation(inAnim);
        inAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the in-animation finishes, getNextView returns the view that just moved
                // out, so that is the view cleared.
                clearOldView(child.getNextView());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        child.setOutAnimation(outAnim);
    }

    protected abstract void clearOldView(View view);

    /**
     * Example: a 10 s duration with a 500 ms transition gives 10500 ms per item, so 25000 ms
     * elapsed selects index 2, capped at listSize - 1. A single item or no elapsed time gives 0.
     */
    protected int getInitialItemIndex(int listSize) {
        if (listSize == 1)
            return 0;

        int diff = (int) mw.getSeekToInMs(true);
        if (diff <= 0)
            return 0;

        int timePerCycle = mw.getDuration() * 1000 + transitionTime;
        int cycleCompleted = diff / timePerCycle;

        return Math.min(cycleCompleted, listSize - 1);
    }

    /**
     * Time left on the current item: with 10500 ms per item and 25000 ms elapsed, 25000 % 10500 =
     * 4000, which leaves 6500 ms.
     */
    protected int calculateImageDur() {
        int elapsedMills = (int) mw.getSeekToInMs(false);
        int mediaPlayDurMills = mw.getDuration() * 1000 + transitionTime;
        int remainingMillis = mediaPlayDurMills - (elapsedMills % mediaPlayDurMills);
        return remainingMillis;
    }
}
