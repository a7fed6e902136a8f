/*
 * Fades a view in or out with its property animator, reporting the start of a fade in and the end
 * of a fade out; a new showcase point is applied at once.
 */
package com.bririra.ui.showcaseview;

import android.graphics.Point;
import android.view.View;

/**
 * Fades with the view's property animator; the showcase moves to a new point at once.
 */
class FadeAnimationFactory implements AnimationFactory {

    @Override
    public void fadeInView(View view, long duration, final AnimationStartListener listener) {
        // Starting from full transparency makes the fade run even when the view was already
        // showing.
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(duration).withStartAction(new Runnable() {
            @Override
            public void run() {
                listener.onAnimationStart();
            }
        });
    }

    @Override
    public void fadeOutView(View view, long duration, final AnimationEndListener listener) {
        view.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                listener.onAnimationEnd();
            }
        });
    }

    @Override
    public void animateTargetToPoint(ShowcaseView showcaseView, Point point) {
        showcaseView.setShowcasePosition(point);
    }
}
