package com.bririra.ui.showcaseview;

import android.graphics.Point;
import android.view.View;

/**
 * Factory interface for use with any library that needs to be able to create and run some basic
 * animations, used primarily to animate the transition between showcase positions.
 */
interface AnimationFactory {


    /**
     * Callback fired when a fade-in begins.
     */
    interface AnimationStartListener {
        void onAnimationStart();
    }

    /**
     * Callback fired when a fade-out finishes.
     */
    interface AnimationEndListener {
        void onAnimationEnd();
    }

    void fadeInView(View view, long duration, AnimationStartListener listener);

    void fadeOutView(View view, long duration, final AnimationEndListener listener);

    /**
     * Moves the showcase target of the given view to the point.
     */
    void animateTargetToPoint(ShowcaseView showcaseView, Point point);
}
