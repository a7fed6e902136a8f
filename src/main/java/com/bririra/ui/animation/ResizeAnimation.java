/*
 * Animates a view's layout height linearly from a start value to an end value over 300 ms, and
 * makes the view visible as soon as the animation is built. On each frame it writes the
 * interpolated height into the view's existing layout params and requests a new layout.
 */
package com.bririra.ui.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates View's size (Height)
 * <p/>
 * <pre class="prettyprint">
 * final ResizeAnimation mResizeAnimation = new ResizeAnimation(mDrawer, 0, 200);
 * mDrawer.startAnimation(mResizeAnimation);
 * </pre>
 */
public class ResizeAnimation extends Animation {
    private float mToHeight;
    private float mFromHeight;
    private View mView;

    public ResizeAnimation(View v, float fromHeight, float toHeight) {
        mToHeight = toHeight;
        mFromHeight = fromHeight;
        mView = v;
        setDuration(300);
        v.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Example: from 0 to 200 at interpolated time 0.25 gives 50; the float is truncated to a
        // whole pixel height.
        float height =
                (mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
        ViewGroup.LayoutParams p = mView.getLayoutParams();
        p.height = (int) height;
        mView.requestLayout();
    }
}
