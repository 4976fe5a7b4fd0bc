/*
 * Small replacement for the pre-lollipop-activity-transition library, which no registry here serves.
 * It plays the target view's entry animation (a grow-and-fade-in) when the screen is first created.
 */
package com.kogitune.activity_transition;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

public class ActivityTransition {
    private static final long DURATION = 400;
    private View mToView;

    private ActivityTransition() {
    }

    public static ActivityTransition with(Intent intent) {
        return new ActivityTransition();
    }

    public ActivityTransition to(View toView) {
        mToView = toView;
        return this;
    }

    /** A restored screen (savedInstanceState set) is shown as it is, without the entry animation. */
    public void start(Bundle savedInstanceState) {
        if (savedInstanceState != null || mToView == null) {
            return;
        }
        AnimationSet entry = new AnimationSet(true);
        entry.addAnimation(new ScaleAnimation(0.5f, 1f, 0.5f, 1f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f));
        entry.addAnimation(new AlphaAnimation(0f, 1f));
        entry.setDuration(DURATION);
        mToView.startAnimation(entry);
    }
}
