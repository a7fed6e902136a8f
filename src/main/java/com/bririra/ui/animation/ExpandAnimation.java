package com.bririra.ui.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens a GONE (or INVISIBLE) view from no height to its own height, or closes a VISIBLE one to
 * no height. The direction is fixed when the animation is built. An opening view is VISIBLE at
 * once; a closing one stays VISIBLE until the animation ends and only then becomes GONE. At the
 * end the view gets back its own layout height.
 */
public class ExpandAnimation extends Animation {

    private final View mView;
    private final boolean mClosing;
    private final int mLayoutHeight;
    private final int mFromHeight;
    private final int mToHeight;
    private boolean mFinished;

    public ExpandAnimation(View view, int durationMs) {
        mView = view;
        setDuration(durationMs);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        mLayoutHeight = params.height;
        mClosing = view.getVisibility() == View.VISIBLE;

        if (mClosing) {
            mFromHeight = view.getHeight();
            mToHeight = 0;
        } else {
            // measured at the parent's inner width, since the view has no size while GONE
            View parent = (View) view.getParent();
            int width = parent == null ? 0
                    : parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            view.measure(View.MeasureSpec.makeMeasureSpec(width,
                            width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
                    mLayoutHeight > 0 ? View.MeasureSpec.makeMeasureSpec(mLayoutHeight, View.MeasureSpec.EXACTLY)
                            : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            mFromHeight = 0;
            mToHeight = view.getMeasuredHeight();
            params.height = 0;
            view.setVisibility(View.VISIBLE);
            view.requestLayout();
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (mFinished) {
            return;
        }
        mView.getLayoutParams().height = mFromHeight + (int) ((mToHeight - mFromHeight) * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        boolean more = super.getTransformation(currentTime, outTransformation);
        // hasEnded() turns true on the last frame, which may still report one more to come
        if (hasEnded() && !mFinished) {
            mFinished = true;
            mView.getLayoutParams().height = mLayoutHeight;
            if (mClosing) {
                mView.setVisibility(View.GONE);
            }
            mView.requestLayout();
        }
        return more;
    }
}
