package com.bravaro.dev.android.testing;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Leaves ViewAnimator (ViewFlipper, ImageSwitcher) to Android's own code. Robolectric's ShadowViewAnimator keeps
 * the shown child apart from the view's own index, so ViewSwitcher.getNextView() always gives the second child
 * (the one shown every other turn), and it runs no in/out animation.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
